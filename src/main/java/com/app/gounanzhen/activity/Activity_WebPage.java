/*
 * Shows one web page from the "url" intent extra in a WebView with JavaScript on, under a title
 * bar taken from the "title" extra.
 */
package com.app.gounanzhen.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.gounanzhen.R;
import com.app.gounanzhen.base.AppConfig;
import com.gyf.barlibrary.ImmersionBar;

public class Activity_WebPage extends Activity {
    private ImmersionBar immersionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webpage);

        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        LinearLayout statusBarView = findViewById(R.id.statusBarView);
        // Sized to the status bar height so the page starts below the transparent status bar.
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight));

        findViewById(R.id.back_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView titleView = findViewById(R.id.title);
        titleView.setText(getIntent().getStringExtra("title"));

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing the
        // links to another app.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("url");
        // With no url extra the WebView is left blank.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (immersionBar != null) {
            // Releases the status bar setup made in onCreate.
            immersionBar.destroy();
        }
    }
}
