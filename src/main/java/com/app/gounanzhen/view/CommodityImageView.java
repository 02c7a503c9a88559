/*
 * Shows a remote image stretched to the full screen width with its aspect ratio kept. The view
 * inflates commodityimage_layout into itself and keeps its imageView. setImageUrl has Glide decode
 * a Bitmap; when it is ready, computeLayoutParams sizes imageView and scaleBitmap resizes the
 * bitmap to the same size. The context must be an Activity, because the screen width is read
 * through a cast to Activity.
 */
package com.app.gounanzhen.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.app.gounanzhen.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

public class CommodityImageView extends FrameLayout {

    public ImageView imageView;
    Context context;

    public CommodityImageView (Context context) {
        super(context);
        this.context = context;
        initView(context);
    }

    /**
     * The two axes are scaled independently with filtering; for example, 200x100 to 400x200 scales
     * each axis by 2.0.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    private FrameLayout.LayoutParams computeLayoutParams(int bitmapWidth, int bitmapHeight)
    {
        WindowManager wm = ((Activity)context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        // rate is the bitmap width over the screen width, and the height is divided by it.
        // Example: a 540x300 bitmap on a 1080-wide screen gives rate 0.5 and params of 1080x600.
        float rate = (float) (bitmapWidth * 1.0 / (screenWidth * 1.0));
        return new FrameLayout.LayoutParams(screenWidth, (int)(bitmapHeight*1.0/rate));
    }

    private void initView(Context context){
        //加载布局文件
        LayoutInflater.from(context).inflate(R.layout.commodityimage_layout, this);
        //拿到图片控件
        imageView = (ImageView) findViewById(R.id.imageView);
    }

    public void setImageUrl(String url) {

        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>(){
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                        int oriWidth = resource.getWidth();
                        int oriHeight = resource.getHeight();

                        FrameLayout.LayoutParams lp = computeLayoutParams(oriWidth, oriHeight);

                        imageView.setLayoutParams(lp);

                        // Repeats the computeLayoutParams math so that the scaled bitmap matches
                        // the params just set, pixel for pixel.
                        WindowManager wm = ((Activity)context).getWindowManager();
                        Display display = wm.getDefaultDisplay();
                        int screenWidth = display.getWidth();
                        float rate = (float) (oriWidth * 1.0 / (screenWidth * 1.0));
                        Bitmap newBitmap = CommodityImageView.scaleBitmap(resource, screenWidth, (int)(oriHeight*1.0/rate));
                        imageView.setImageBitmap(newBitmap);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
    }
}
