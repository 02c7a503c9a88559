/*
 * Shows a share poster built from intent extras: a title, a picture and a QR code image, each set
 * only when its key is present. It sends a snapshot of that poster through the WXShare helper.
 * Both share buttons enable and build the drawing cache of the poster container, wait 100 ms, hand
 * the cached bitmap to shareImage and then destroy the cache; they differ only in the scene
 * constant. The status bar is made transparent, and a placeholder sized to its height pads the
 * layout.
 */
package com.app.gounanzhen.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.base.AppConfig;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class Activity_ArticleShare extends Activity {
    private ImmersionBar immersionBar;

    private ImageButton backButton;
    private Button share1Button;
    private Button share2Button;
    /**
     * Container whose rendered contents become the shared image.
     */
    private FrameLayout drawLayout;
    private TextView titleView;
    private ImageView imageView;
    private ImageView qrImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articleshare);
        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        LinearLayout statusBar = (LinearLayout)this.findViewById(R.id.statusBarView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
        statusBar.setLayoutParams(layoutParams);

        drawLayout = (FrameLayout)this.findViewById(R.id.drawlayout);

        backButton = (ImageButton)this.findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_ArticleShare.this.finish();
            }
        });

        share1Button = (Button)this.findViewById(R.id.share1_bt);
        share1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cache is built here and read 100 ms later from a posted Runnable; the
                // Handler is created in a click callback, so it posts to the main thread.
                drawLayout.setDrawingCacheEnabled(true);
                drawLayout.buildDrawingCache();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = drawLayout.getDrawingCache();
                        WXShare wxShare = new WXShare(Activity_ArticleShare.this);
                        // The first button passes WXSceneSession and the second WXSceneTimeline. This
                        // argument is the only difference between the two buttons.
                        wxShare.shareImage(SendMessageToWX.Req.WXSceneSession, bitmap);
                        // Discards the cache so the next click captures the poster's current
                        // contents.
                        drawLayout.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        share2Button = (Button) this.findViewById(R.id.share2_bt);
        share2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawLayout.setDrawingCacheEnabled(true);
                drawLayout.buildDrawingCache();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = drawLayout.getDrawingCache();
                        WXShare wxShare = new WXShare(Activity_ArticleShare.this);
                        wxShare.shareImage(SendMessageToWX.Req.WXSceneTimeline, bitmap);
                        drawLayout.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        titleView = (TextView)this.findViewById(R.id.title);
        imageView = (ImageView)this.findViewById(R.id.image);
        qrImageView = (ImageView)findViewById(R.id.qcode);

        // The three optional extras are checked separately, so any subset may be supplied.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("shareQr")) {
                String shareQr = bundle.getString("shareQr");
                // The extra is parsed as a URI and loaded with setImageURI, so it must be a URI
                // string the ImageView can resolve.
                qrImageView.setImageURI(Uri.parse(shareQr));
            }
        }

        if (bundle != null) {
            if (bundle.containsKey("picUrl")) {
                String picUrl = bundle.getString("picUrl");
                imageView.setImageURI(Uri.parse(picUrl));
            }
        }

        if (bundle != null) {
            if (bundle.containsKey("title")) {
                String title = bundle.getString("title");
                titleView.setText(title);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ImmersionBar set up in onCreate.
        if(immersionBar !=null){
            immersionBar.destroy();
        }
    }
}
