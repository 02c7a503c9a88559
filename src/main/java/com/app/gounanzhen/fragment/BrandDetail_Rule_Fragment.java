/*
 * Shows a rules page in a DWebView connected to a JsBridge. onCreateView reads the "url" argument
 * and appends a platform parameter, then initViews builds the web view and loads that address.
 * Each time a page finishes loading, the page's "addValue" JavaScript handler is called.
 */
package com.app.gounanzhen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.gounanzhen.R;
import com.app.gounanzhen.base.JsBridge;
import com.app.gounanzhen.holder.IntHolder;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;
import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.Subscribe;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class BrandDetail_Rule_Fragment extends SupportFragment {
    private DWebView webView;

    private boolean firstLoad = true;
    /**
     * Stays null when there is no url argument, and then no page is loaded.
     */
    public String url;
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (firstLoad) {
            firstLoad = false;
        }
    }
    private void initViews(View rootView) {
        EventBusActivityScope.getDefault(_mActivity).register(this);
        initWebView(rootView);
    }

    private void initWebView(View rootView) {

        JsBridge jsBridge = new JsBridge();
        webView = (DWebView) rootView.findViewById(R.id.webView);

        webView.setJavascriptInterface(jsBridge);
        // Clears the cache, including disk files, each time the view is built, so the page is
        // always fetched again.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Runs after every page finish, passing 1 and "hello" to the page; the returned
                // value is ignored.
                webView.callHandler("addValue", new Object[]{1, "hello"}, new OnReturnValue() {
                    @Override
                    public void onValue(String retValue) {

                    }
                });
            }
        });
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }
    }

    public static BrandDetail_Rule_Fragment newInstance() {
        Bundle args = new Bundle();
        BrandDetail_Rule_Fragment fragment = new BrandDetail_Rule_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("url")) {
                url = arguments.getString("url");
                if (url != null) {
                    // The "&" joins an existing query string, so the url argument is expected to
                    // carry one already.
                    url += "&platform=android";
                }
            }
        }

        View view = inflater.inflate(R.layout.fragment_branddetail_detail, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in initViews.
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
    }

    @Subscribe
    public void onTabSelectedEvent(IntHolder param) {
    }
}
