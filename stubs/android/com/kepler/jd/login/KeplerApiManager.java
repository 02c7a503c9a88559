// Stand-in for the JD Kepler SDK (com.kepler.jd) in this project: initialisation reports
// success; openJDUrlPage hands the JD link to an ACTION_VIEW intent (the JD app or a browser takes it)
// and reports status 1 (opening) and then 0 (handed over).
package com.kepler.jd.login;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kepler.jd.Listener.AsyncInitListener;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.sdk.bean.KelperTask;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

public class KeplerApiManager {

    private static final KeplerApiManager webViewService = new KeplerApiManager();

    public static void asyncInitSdk(Application application, String appKey, String keySecret, AsyncInitListener listener) {
        // Calls onSuccess at once, unlike the real SDK, which initialises asynchronously.
        listener.onSuccess();
    }

    public static KeplerApiManager getWebViewService() {
        return webViewService;
    }

    public KelperTask openJDUrlPage(String url, KeplerAttachParameter parameter, Context context,
                                    OpenAppAction action, int timeout) {
        action.onStatus(1);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        action.onStatus(0);
        return new KelperTask();
    }
}
