/*
 * Downloads an image over HTTP on a new thread per call and scales it so the longer side is 150
 * px, keeping the aspect ratio. Exactly one of the two callbacks runs per call: onError for any
 * failure during download, decode or scaling, or onLoaded with the thumbnail.
 */
package com.app.gounanzhen.wxapi;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a picture on a worker thread and scales it to a share thumbnail (longer side 150 px,
 * WeChat rejects thumbnails above 32 KB). The callback runs on the worker thread.
 */
public class ImageLoader {
    private static final int THUMB_SIZE = 150;

    public interface ImageLoadCallback {
        void onLoaded(Bitmap bitmap);

        void onError(Exception e);
    }

    public ImageLoader() {
    }

    public void loadBitmap(final String url, final ImageLoadCallback callback) {
        // Each call starts its own thread, so parallel loads are not queued or limited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap thumb;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    InputStream in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    // decodeStream returns null for data that is not an image; turning that into
                    // an exception routes it to onError.
                    if (bitmap == null) {
                        throw new IOException("not a picture: " + url);
                    }
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    if (width >= height) {
                        // Example: 600×400 becomes 150×100 and 300×1200 becomes 37×150. Math.max
                        // keeps a side from reaching 0 for extreme ratios such as 2000×10, which
                        // would give 0 and is raised to 1.
                        thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, Math.max(1, THUMB_SIZE * height / width), true);
                    } else {
                        thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, THUMB_SIZE * width / height), THUMB_SIZE, true);
                    }
                } catch (Exception e) {
                    // onError runs before the finally block disconnects.
                    callback.onError(e);
                    return;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Called outside the try, after disconnecting, so an exception thrown by onLoaded
                // itself is not reported through onError.
                callback.onLoaded(thumb);
            }
        }).start();
    }
}
