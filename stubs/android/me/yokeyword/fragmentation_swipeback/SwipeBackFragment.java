// Stand-in for Fragmentation swipe-back (me.yokeyword.fragmentation_swipeback) in this project:
// nothing attaches a swipe-back layout, so the parallax offset has no effect.
package me.yokeyword.fragmentation_swipeback;

import me.yokeyword.fragmentation.SupportFragment;

public class SwipeBackFragment extends SupportFragment {

    public void setParallaxOffset(float offset) {
    }
}
