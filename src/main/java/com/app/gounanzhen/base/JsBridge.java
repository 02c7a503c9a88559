/*
 * Methods that JavaScript in a dsbridge DWebView can call by name. The synchronous ones return a
 * string, and the asynchronous ones answer through a CompletionHandler. back() also notifies the
 * optional JsCallback after it replies to the page.
 */
package com.app.gounanzhen.base;

import android.os.CountDownTimer;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBridge {
    public JsCallback callback;

    @JavascriptInterface
    public void back(JSONObject msg, wendu.dsbridge.CompletionHandler handler) throws JSONException {
        // A JSONException is thrown when the argument has no "msg" key, before any reply is sent
        // or the callback runs.
        handler.complete(msg.getString("msg"));
        if (callback != null) {
            callback.onComplete();
        }
    }

    @JavascriptInterface
    public void callProgress(JSONObject args, final wendu.dsbridge.CompletionHandler handler) {
        // Sends progress values 10, 9, 8 and so on, once per second. The post-decrement sends the
        // current count before lowering it. When the 11-second timer ends, it completes with an
        // empty string.
        new CountDownTimer(11000, 1000) {
            int count = 10;

            @Override
            public void onTick(long l) {
                handler.setProgressData(count-- + "");
            }

            @Override
            public void onFinish() {
                handler.complete("");
            }
        }.start();
    }

    @JavascriptInterface
    public String testNoArgSyn(JSONObject arg) {
        return "testNoArgSyn called [ syn call]";
    }

    @JavascriptInterface
    public void testNoArgAsyn(JSONObject arg, wendu.dsbridge.CompletionHandler handler) {
        handler.complete("testNoArgAsyn  called [ asyn call]");
    }

    @JavascriptInterface
    public String testSyn(JSONObject msg) throws JSONException {
        return msg.getString("msg") + "［syn call］";
    }

    @JavascriptInterface
    public void testAsyn(JSONObject msg, wendu.dsbridge.CompletionHandler handler) throws JSONException {
        handler.complete(msg.getString("msg") + " [ asyn call]");
    }

    public interface JsCallback {
        void onComplete();
    }
}
