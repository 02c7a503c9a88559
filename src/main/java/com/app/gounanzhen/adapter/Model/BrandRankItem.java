/*
 * Plain data holder whose public fields are set directly; fansCount and rankNumber are kept as
 * String like every other field, so numeric use needs parsing first.
 */
package com.app.gounanzhen.adapter.Model;

/**
 * One row of a brand activity's fan ranking.
 */
public class BrandRankItem {
    public String coUid;
    public String openid;
    public String userName;
    public String headIcon;
    public String sex;
    public String country;
    public String province;
    public String city;
    public String updateTime;
    public String fansCount;
    public String wxId;
    public String rankNumber;

    public BrandRankItem() {
    }
}
