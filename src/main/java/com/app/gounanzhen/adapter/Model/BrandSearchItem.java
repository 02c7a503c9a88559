/*
 * Plain data holder whose public fields are set directly; prices, sale count and the platform code
 * are all text, so comparing or adding them needs parsing first.
 */
package com.app.gounanzhen.adapter.Model;

/**
 * One commodity search result; platform "0" Taobao, "1" Tmall, "2" JD.
 */
public class BrandSearchItem {
    public String auctionId;
    public String commodityImage;
    public String title;
    public String nowPrice;
    public String oldPrice;
    public String saleCount;
    public String ticket;
    public String shareGain;
    public String shopName;
    public String platform;

    public BrandSearchItem() {
    }
}
