/*
 * Plain holder for one article result. ArticleAdapter reads only its image, title, subtitle,
 * author and count fields.
 */
package com.app.gounanzhen.adapter.Model;

/**
 * One article search result.
 */
public class ArticleItem {
    public String title;
    public String subTitle;
    public String articleDetail;
    public String articleId;
    public String articleUuid;
    public String articleSrce;
    public String author;
    public String viewedCnt;
    public String likedCount;
    public String articleType;
    public String imageUrl;
    public String authorImgUrl;

    public ArticleItem() {
    }
}
