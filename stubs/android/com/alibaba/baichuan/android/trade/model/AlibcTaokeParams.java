// Stand-in for the Alibaba Baichuan trade SDK 4.x (com.alibaba.baichuan) in this project: the affiliate
// parameters type of AlibcTrade.openByUrl (the app passes null).
package com.alibaba.baichuan.android.trade.model;

public class AlibcTaokeParams {
}
