package com.app.gounanzhen.adapter.Model;

public class IndexedTexts {
    public String imageUrl;
    public String name;
    public String keyword;
    /**
     * -1 marks that no icon resource has been set yet.
     */
    public int iconRes = -1;

    public IndexedTexts() {
    }
}
