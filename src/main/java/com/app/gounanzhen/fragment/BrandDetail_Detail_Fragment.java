/*
 * Page that shows a URL in a dsbridge DWebView, with a JsBridge exposed to its scripts.
 * onCreateView reads the URL from the arguments, adds a platform parameter, inflates the layout
 * and calls setupViews. setupViews registers on the activity-scoped event bus and loads the page,
 * and onDestroyView unregisters. After each page load, the fragment calls the page's addValue
 * handler.
 */
package com.app.gounanzhen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.gounanzhen.R;
import com.app.gounanzhen.holder.IntHolder;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.Subscribe;

import wendu.dsbridge.DWebView;

public class BrandDetail_Detail_Fragment extends SupportFragment {

    /**
     * Set from the "url" argument with "&platform=android" appended, so "…?id=5" becomes
     * "…?id=5&platform=android". The added text starts with &, so it joins an existing query
     * string.
     */
    public String url;
    private boolean firstVisible = true;
    private DWebView webView;

    private void setupViews(View view) {
        EventBusActivityScope.getDefault(_mActivity).register(this); // 注册到Activity作用域的事件总线
        initWebView(view);
    }

    private void initWebView(View view) {
        final com.app.gounanzhen.base.JsBridge myJsBridge = new com.app.gounanzhen.base.JsBridge();

        webView = (DWebView) view.findViewById(R.id.webView);
        webView.setJavascriptInterface(myJsBridge);
        // Passing true also removes disk-cached files, so each view creation fetches the page
        // fresh.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished page load. It sends 1 and "hello" to the page's
                // addValue handler and ignores the reply.
                webView.callHandler("addValue", new Object[]{1, "hello"}, new wendu.dsbridge.OnReturnValue() {
                    @Override
                    public void onValue(String value) {
                    }
                });
            }
        });
        // When no URL was given, nothing is loaded.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    public static BrandDetail_Detail_Fragment newInstance() {
        Bundle args = new Bundle();
        BrandDetail_Detail_Fragment fragment = new BrandDetail_Detail_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (firstVisible) {
            firstVisible = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if ((bundle != null) &&
                (bundle.getString("url") != null)) {
            url = bundle.getString("url") + "&platform=android";
        }

        View rootView = inflater.inflate(R.layout.fragment_branddetail_detail, container, false);

        setupViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
    }

    @Subscribe
    public void onTabSelectedEvent(IntHolder event) {
    }
}
