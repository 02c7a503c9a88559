// Stand-in for the Alibaba Baichuan trade SDK 4.x (com.alibaba.baichuan) in this project: the paid orders of a
// trade result.
package com.alibaba.baichuan.trade.biz.context;

import java.util.List;

public class AlibcPayResult {

    public List<String> paySuccessOrders;
}
