// Stand-in for DSBridge 2.x (wendu.dsbridge) in this project: a WebView that exposes the registered
// Java object to the page as "_dsbridge".
// Page -> Java: _dsbridge.call(methodName, argJson) runs the object's @JavascriptInterface method
// methodName(JSONObject) and returns {"code":0,"data":<its return value>}; if argJson carries
// "_dscbstub" (the name of a page callback) it runs methodName(JSONObject, CompletionHandler)
// instead, and every value the method sends is evaluated on the page as <_dscbstub>(value)
// (the callback is deleted after complete). An unknown method or a failure returns code -1.
// Java -> page: callHandler evaluates window._handleMessageFromNative({"method","callbackId","data"})
// and the page answers through _dsbridge.returnValue(callbackId, value), which reaches onValue.
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {

    private Object jsb;
    private int callId;
    private final Map<Integer, OnReturnValue> handlerMap = new HashMap<>();

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    public void setJavascriptInterface(Object object) {
        jsb = object;
    }

    public void callHandler(String method, Object[] args, OnReturnValue handler) {
        final int id = callId++;
        handlerMap.put(id, handler);
        String message = "{\"method\":" + JSONObject.quote(method) + ",\"callbackId\":" + id
                + ",\"data\":" + new JSONArray(Arrays.asList(args)) + "}";
        evaluate("window._handleMessageFromNative(" + message + ")");
    }

    private void evaluate(final String script) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(script, null);
            }
        });
    }

    private static void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    private static String result(int code, Object data) {
        return "{\"code\":" + code + ",\"data\":" + JSONObject.quote(data == null ? "" : data.toString()) + "}";
    }

    public class Bridge {

        @JavascriptInterface
        public String call(String methodName, String argStr) {
            try {
                JSONObject arg = argStr == null || argStr.isEmpty() ? new JSONObject() : new JSONObject(argStr);
                final String callback = (String) arg.remove("_dscbstub");
                if (callback == null) {
                    Method method = jsb.getClass().getMethod(methodName, JSONObject.class);
                    if (method.isAnnotationPresent(JavascriptInterface.class)) {
                        return result(0, method.invoke(jsb, arg));
                    }
                } else {
                    Method method = jsb.getClass().getMethod(methodName, JSONObject.class, CompletionHandler.class);
                    if (method.isAnnotationPresent(JavascriptInterface.class)) {
                        method.invoke(jsb, arg, new CompletionHandler() {
                            @Override
                            public void complete(String retValue) {
                                evaluate("window." + callback + "&&window." + callback + "(" + JSONObject.quote(retValue)
                                        + ");delete window." + callback + ";");
                            }

                            @Override
                            public void setProgressData(String value) {
                                evaluate("window." + callback + "&&window." + callback + "(" + JSONObject.quote(value) + ");");
                            }
                        });
                        return result(0, null);
                    }
                }
                return result(-1, "Not a @JavascriptInterface method: " + methodName);
            } catch (Exception e) {
                return result(-1, e.getCause() != null ? e.getCause() : e);
            }
        }

        @JavascriptInterface
        public void returnValue(final int id, final String value) {
            runOnMain(new Runnable() {
                @Override
                public void run() {
                    OnReturnValue handler = handlerMap.remove(id);
                    if (handler != null) {
                        handler.onValue(value);
                    }
                }
            });
        }
    }
}
