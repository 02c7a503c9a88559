package com.app.gounanzhen.adapter.Model;

/**
 * The brand activity a detail screen shows, taken from the list screen's extras.
 */
public class BrandActivityInfo {
    public String brandTag;
    public String startTime;
    public String endTime;
    public String imgUrl;
    /**
     * Only rankNumber and conditionNumber are ints. Times and every other field stay strings.
     */
    public int rankNumber;
    public int conditionNumber;
    public String articleUrl;
    public String ruleUrl;
    public String activityType;
    public String articleId;
    public String articleParam;
    public String extendParam;
    public String postcardUrl;
    public String qcodePos;
    public String titleStr;
    public String bannerUrl;

    public BrandActivityInfo() {
    }
}
