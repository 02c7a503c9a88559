/*
 * Item decoration that gives every RecyclerView item the same top inset, taken from the
 * constructor value. Rect offsets are in pixels, so callers pass pixels, not dp.
 */
package com.app.gounanzhen.adapter.Model;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class TopSpaceDecoration extends RecyclerView.ItemDecoration {

    private int top;

    public TopSpaceDecoration(int top) {
        this.top = top;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // 每个条目顶部留出固定间距
        outRect.top = top;
    }
}
