/*
 * Keeps the right compound drawable in step with the text, showing the icon while the text is
 * non-empty and removing it when the text empties. A release on the icon's strip clears the text,
 * which in turn hides the icon through the watcher.
 */
package com.app.gounanzhen.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear (×) icon on the right while it holds text; tapping the icon empties it.
 */
public class ETextWithDelete extends EditText {

    private Drawable deleteDrawable;

    public ETextWithDelete(Context context, AttributeSet attrs) {
        super(context, attrs);
        deleteDrawable = ContextCompat.getDrawable(context, android.R.drawable.ic_delete);
        // Bounds are set by hand because setCompoundDrawables draws each drawable with its own
        // bounds.
        deleteDrawable.setBounds(0, 0, deleteDrawable.getIntrinsicWidth(), deleteDrawable.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDeleteIcon();
            }
        });
        // Needed once here because text from XML is applied in the super constructor, before the
        // watcher exists.
        updateDeleteIcon();
    }

    private void updateDeleteIcon() {
        Drawable[] drawables = getCompoundDrawables();
        // Left, top and bottom drawables pass through unchanged; only the right slot is replaced.
        setCompoundDrawables(drawables[0], drawables[1], length() > 0 ? deleteDrawable : null, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a tap that ends on the icon clears the text
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
                && event.getX() >= getWidth() - getPaddingRight() - deleteDrawable.getBounds().width()) {
            // The hit strip is the icon width plus the right padding from the right edge: width
            // 600, padding 20 and icon 48 give x ≥ 532. Clearing fires the watcher, which removes
            // the icon.
            setText("");
            // Consumes the release so the super class does not also handle this tap.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
