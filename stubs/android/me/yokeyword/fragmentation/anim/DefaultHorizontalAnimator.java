// Stand-in for Fragmentation 1.3.x (me.yokeyword.fragmentation) in this project: the horizontal
// transition animator value.
package me.yokeyword.fragmentation.anim;

public class DefaultHorizontalAnimator extends FragmentAnimator {
}
