/*
 * Plain data holder with public fields and no logic. Each string starts as null and both int flags
 * start at 0, so readers must check for null before use.
 */
package com.app.gounanzhen.adapter.Model;

/**
 * A carousel article from listCarousel; articleType "1" article, "2" video, "3" web page.
 */
public class Article {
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

    public Article() {
    }
}
