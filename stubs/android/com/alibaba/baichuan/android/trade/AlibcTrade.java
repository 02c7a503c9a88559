// Stand-in for the Alibaba Baichuan trade SDK 4.x (com.alibaba.baichuan) in this project: opening a Taobao
// link only starts an ACTION_VIEW intent for it (the Taobao app or a browser takes it); no trade
// happens, so the trade callback is never called. Never a payment.
package com.alibaba.baichuan.android.trade;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.AlibcTaokeParams;

import java.util.Map;

public class AlibcTrade {

    public static int openByUrl(Activity activity, String identity, String url, WebView webView,
                                WebViewClient webViewClient, WebChromeClient webChromeClient,
                                AlibcShowParams showParams, AlibcTaokeParams taokeParams,
                                Map<String, String> trackParams, AlibcTradeCallback tradeCallback) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return 0;
    }
}
