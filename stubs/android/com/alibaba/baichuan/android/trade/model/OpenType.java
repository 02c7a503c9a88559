// Stand-in for the Alibaba Baichuan trade SDK 4.x (com.alibaba.baichuan) in this project: the page opening mode.
package com.alibaba.baichuan.android.trade.model;

public enum OpenType {
    Native
}
