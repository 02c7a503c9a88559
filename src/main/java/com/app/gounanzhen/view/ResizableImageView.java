/*
 * A Fresco drawee view whose height follows its width by the aspect ratio of the current drawable;
 * with no drawable it measures as usual.
 */
package com.app.gounanzhen.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

public class ResizableImageView  extends SimpleDraweeView {

    public ResizableImageView(Context context) {
        super(context);

    }

    public ResizableImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();

        if (drawable != null) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is the width times the intrinsic height over the intrinsic width, rounded
            // up. Example: width 1080 with a 400x300 drawable gives ceil(810.0) = 810.
            int height = (int) Math.ceil((float) width * (float) drawable.getIntrinsicHeight()
                    / (float) drawable.getIntrinsicWidth());
            setMeasuredDimension(width, height);
        } else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
