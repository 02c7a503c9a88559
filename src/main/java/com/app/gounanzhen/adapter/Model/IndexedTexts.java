package com.app.gounanzhen.adapter.Model;

public class IndexedTexts {
    public String first;
    public String second;
    public String third;
    /**
     * -1 marks that no index has been set yet.
     */
    public int index = -1;

    public IndexedTexts() {
    }
}
