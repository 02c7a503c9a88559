// Stand-in for the Alibaba Baichuan trade SDK 4.x (com.alibaba.baichuan) in this project: the trade result
// callback type of AlibcTrade.openByUrl (the stand-in never calls it).
package com.alibaba.baichuan.android.trade.callback;

import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;

public interface AlibcTradeCallback {

    void onTradeSuccess(AlibcTradeResult tradeResult);

    void onFailure(int code, String msg);
}
