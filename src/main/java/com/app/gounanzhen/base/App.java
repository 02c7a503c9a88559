/*
 * Application subclass that sets up process-wide services once in onCreate. It publishes itself
 * through the static instance field, configures the Fresco image pipeline and the Fragmentation
 * library, then starts the WeChat, AlibcTradeSDK and Kepler SDK setup. The last two run
 * asynchronously and report only through their callbacks, so onCreate returns before they finish.
 */
package com.app.gounanzhen.base;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;
import com.app.gounanzhen.R;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.kepler.jd.Listener.AsyncInitListener;
import com.kepler.jd.login.KeplerApiManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import me.yokeyword.fragmentation.Fragmentation;
import me.yokeyword.fragmentation.helper.ExceptionHandler;

public class App extends MultiDexApplication {

    public IWXAPI wxApi;
    /**
     * Set at the start of onCreate, so it is non-null for any code that runs after
     * Application.onCreate.
     */
    public static App instance;

    private void registerWeChat() {
        // The third argument makes the WeChat SDK check the app signature. The same app ID is then
        // registered, so later requests sent through wxApi are accepted.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void initAlibcSdk() {
        AlibcTradeSDK.asyncInit(this, new AlibcTradeInitCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int code, String msg) {
            }
        });
    }

    private void initJdSdk() {
        KeplerApiManager.asyncInitSdk(this, getString(R.string.appkey), getString(R.string.secretkey), new AsyncInitListener() {
            @Override
            public void onSuccess() {
                Log.i("initJDSDK......", "onSuccess ....");
            }

            @Override
            public void onFailure() {
                Log.i("initJDSDK......", "onFailure ....");
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // With downsampling on, Fresco can decode large images at a reduced size to fit their
        // views.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setDownsampleEnabled(true).build());

        // NONE hides the debug stack view. Exceptions reported by Fragmentation go to the handler
        // below, which does nothing with them.
        Fragmentation.builder()
                .stackViewMode(Fragmentation.NONE)
                // 设置 异常回调处理类
                .handleException(new ExceptionHandler() {
                    @Override
                    public void onException(Exception e) {
                    }
                })
                .install();

        registerWeChat();
        initAlibcSdk();
        initJdSdk();
    }
}
