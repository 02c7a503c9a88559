/*
 * Lays tabs side by side with equal weight and tracks the selected index. A click on a tab other
 * than the current one moves the selected state and notifies the listener, while a click on the
 * current tab reports a reselect. Tabs must be added only through addItem, because a tab's
 * position is used as its index in the list.
 */
package com.app.gounanzhen.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal bar of equally wide tabs; the first tab added starts selected.
 */
public class BottomBar extends LinearLayout {

    private List<BottomBarTab> tabs = new ArrayList<>();

    private int currentPosition = 0;

    private OnTabSelectedListener listener;

    public interface OnTabSelectedListener {
        void onTabSelected(int position, int prePosition);

        void onTabUnselected(int position);

        void onTabReselected(int position);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public BottomBar addItem(final BottomBarTab tab) {
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = tab.getTabPosition();
                // Comparing positions, not views, decides between a reselect and a switch.
                if (currentPosition == position) {
                    if (listener != null) {
                        listener.onTabReselected(position);
                    }
                } else {
                    int prePosition = currentPosition;
                    tab.setSelected(true);
                    // prePosition indexes the list directly, which holds because each tab's
                    // position equals its list index.
                    tabs.get(prePosition).setSelected(false);
                    currentPosition = position;
                    if (listener != null) {
                        // The listener hears the new selection before the old tab's unselection;
                        // without a listener the selected state still changes.
                        listener.onTabSelected(position, prePosition);
                        listener.onTabUnselected(prePosition);
                    }
                }
            }
        });
        // The position is the count before adding, so tabs get 0, 1, 2 in the order they are
        // added.
        tab.setTabPosition(tabs.size());
        // Zero width with weight 1 splits the bar evenly: three tabs on a 900 px bar get 300 px
        // each.
        LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        addView(tab, params);
        tabs.add(tab);
        return this;
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        listener = onTabSelectedListener;
    }
}
