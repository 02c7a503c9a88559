// Stand-in for Fragmentation 1.3.x (me.yokeyword.fragmentation) in this project: the transition
// animator value returned by SupportActivity.onCreateFragmentAnimator(); transitions are not animated.
package me.yokeyword.fragmentation.anim;

public class FragmentAnimator {
}
