/*
 * Plays one video whose URL arrives as the "articleDetail" intent extra, under a title bar with a
 * back button, and shows nothing when that extra is absent.
 */
package com.app.gounanzhen.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.gounanzhen.R;
import com.app.gounanzhen.base.AppConfig;
import com.gyf.barlibrary.ImmersionBar;

public class Activity_Video extends Activity {
    private ImmersionBar immersionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        LinearLayout statusBarView = findViewById(R.id.statusBarView);
        // The spacer takes the status bar height so the title bar sits below the transparent
        // status bar.
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight));

        findViewById(R.id.back_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = findViewById(R.id.title);
        titleView.setText(getIntent().getStringExtra("title"));

        VideoView videoView = findViewById(R.id.videoView);
        // The MediaController gives the user play, pause and seek controls over the VideoView.
        videoView.setMediaController(new MediaController(this));
        String videoUrl = getIntent().getStringExtra("articleDetail");
        // Without a URL the view stays empty and playback never starts.
        if (videoUrl != null) {
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the status bar setup made in onCreate.
        if (immersionBar != null) {
            immersionBar.destroy();
        }
    }
}
