/*
 * Plain data holder whose public fields are set directly; isAppr and isFav are the only int
 * fields, while counts such as likedCount and viewedCnt stay String like the text values.
 */
package com.app.gounanzhen.adapter.Model;

/**
 * One ranked article of the ranking tab.
 */
public class RankItem {
    public String imageUrl;
    public String iconUrl;
    public String authorImageUrl;
    public String articleDetail;
    public String articleType;
    public String articleId;
    public int isAppr;
    public int isFav;
    public String articleSrce;
    public String articleUuid;
    public String title;
    public String subTitle;
    public String likedCount;
    public String viewedCnt;
    public String author;
    public String frontCategName;

    public RankItem() {
    }
}
