/*
 * Base for swipe-to-go-back fragments. While the user swipes, the page underneath moves at half
 * the finger's distance (parallax offset 0.5).
 */
package com.app.gounanzhen.base;

import android.os.Bundle;

import me.yokeyword.fragmentation_swipeback.SwipeBackFragment;

public class BaseBackFragment extends SwipeBackFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setParallaxOffset(0.5f);
    }
}
