// Stand-in for the Alibaba Baichuan trade SDK 4.x (com.alibaba.baichuan) in this project: the result of
// AlibcTradeSDK.asyncInit.
package com.alibaba.baichuan.android.trade.callback;

public interface AlibcTradeInitCallback {

    void onSuccess();

    void onFailure(int code, String msg);
}
