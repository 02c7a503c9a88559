// Stand-in for the Alibaba Baichuan trade SDK 4.x (com.alibaba.baichuan) in this project: initialisation
// always reports success; there is no Taobao service to set up.
package com.alibaba.baichuan.android.trade;

import android.app.Application;

import com.alibaba.baichuan.android.trade.callback.AlibcTradeInitCallback;

public class AlibcTradeSDK {

    public static void asyncInit(Application application, AlibcTradeInitCallback callback) {
        // Calls onSuccess at once, before returning, unlike the real SDK, which initialises
        // asynchronously.
        callback.onSuccess();
    }
}
