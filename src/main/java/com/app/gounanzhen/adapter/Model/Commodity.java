package com.app.gounanzhen.adapter.Model;

/**
 * One cell of a 2-column commodity grid.
 */
public class Commodity {
    public String title;
    public String url;
    public String zkPrice;
    public String nowPrice;
    public String auctionId;
    public String picUrl;
    public String coupon;
    public String couponAmount;
    public String channel;
    /**
     * 0 left column, 1 right column.
     */
    public int column;

    /**
     * Every field starts null and column starts 0, so a new cell sits in the left column until
     * set.
     */
    public Commodity() {
    }
}
