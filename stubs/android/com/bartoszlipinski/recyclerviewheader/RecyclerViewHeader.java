// Stand-in for RecyclerViewHeader 1.2.x (com.bartoszlipinski.recyclerviewheader) in this project: a
// header view laid over the top of a vertical RecyclerView; the list's first row is pushed down by the
// header's height and the header moves up with the list as it scrolls.
package com.bartoszlipinski.recyclerviewheader;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class RecyclerViewHeader extends RelativeLayout {

    private RecyclerView recycler;

    private RecyclerViewHeader(Context context) {
        super(context);
    }

    public static RecyclerViewHeader fromXml(Context context, int layoutRes) {
        RecyclerViewHeader header = new RecyclerViewHeader(context);
        LayoutInflater.from(context).inflate(layoutRes, header, true);
        return header;
    }

    public void attachTo(final RecyclerView recycler) {
        this.recycler = recycler;
        // The list is wrapped in a FrameLayout that takes its place, with the header on top.
        ViewGroup parent = (ViewGroup) recycler.getParent();
        int index = parent.indexOfChild(recycler);
        ViewGroup.LayoutParams params = recycler.getLayoutParams();
        parent.removeViewAt(index);
        FrameLayout frame = new FrameLayout(getContext());
        frame.addView(recycler, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        parent.addView(frame, index, params);

        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                RecyclerView.LayoutManager manager = parent.getLayoutManager();
                int firstRow = manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
                if (parent.getChildAdapterPosition(view) < firstRow) {
                    outRect.top = getHeight();
                }
            }
        });
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                setTranslationY(-recyclerView.computeVerticalScrollOffset());
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (recycler != null) {
            recycler.post(new Runnable() {
                @Override
                public void run() {
                    recycler.invalidateItemDecorations();
                }
            });
        }
    }
}
