/*
 * Plain holder for one brand activity row with public fields. BrandActivityAdapter reads the
 * image, the name, the create and invalid dates and the status, and shows any status other than 1
 * or 2 with the running label.
 */
package com.app.gounanzhen.adapter.Model;

/**
 * One row of the brand activity list.
 */
public class BrandItem {
    public String activityImage;
    public String activityRemark;
    public String activityAddress;
    public String activityId;
    public String activityName;
    public String activityRule;
    public String activitySymbol;
    public String channelId;
    public String topNumber;
    public String conditionalNumber;
    public String createTime;
    public String createDate;
    public String startTime;
    public String invalidTime;
    public String invalidDate;
    public String endTime;
    public String activityType;
    public String articleId;
    public String articleParam;
    public String extendParam;
    public String postcardUrl;
    public String qcodePos;
    /**
     * 0 running, 1 not started, 2 ended.
     */
    public int status;

    public BrandItem() {
    }
}
