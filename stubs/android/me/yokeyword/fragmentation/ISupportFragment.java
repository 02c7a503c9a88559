// Stand-in for Fragmentation 1.3.x (me.yokeyword.fragmentation) in this project: the type of the
// fragments handed to loadRootFragment / loadMultipleRootFragment / showHideFragment.
package me.yokeyword.fragmentation;

public interface ISupportFragment {
}
