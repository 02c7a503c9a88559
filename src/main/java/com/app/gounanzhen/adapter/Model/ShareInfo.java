/*
 * Public fields describing one share: image and thumbnail URLs, title, content text and target
 * URL.
 */
package com.app.gounanzhen.adapter.Model;

public class ShareInfo {
    public String imageUrl;
    public String thumbUrl;
    public String title;
    public String content;
    public String shareUrl;
}
