// Stand-in for the Alibaba Baichuan trade SDK 4.x (com.alibaba.baichuan) in this project: a trade result as
// read by the trade callback.
package com.alibaba.baichuan.trade.biz.context;

public class AlibcTradeResult {

    public AlibcResultType resultType;
    public AlibcPayResult payResult;
}
