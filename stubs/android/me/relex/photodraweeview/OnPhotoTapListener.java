// Stand-in for PhotoDraweeView (me.relex.photodraweeview) in this project: only the listener type,
// which the banner holder takes as a constructor parameter (always null) and never calls.
package me.relex.photodraweeview;

public interface OnPhotoTapListener {
}
