/*
 * Builds a bottom-navigation tab in code: a centered vertical column with a 27dp icon and a 10sp
 * title, plus a badge overlaid in the same FrameLayout. Selecting a tab either swaps to the
 * selected icon resource or, when none was given, tints the single icon, and it also recolors the
 * title. The unread count is stored only as badge text, which setUnreadCount writes and
 * getUnreadCount parses back.
 */
package com.app.gounanzhen.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.gounanzhen.R;

public class BottomBarTab extends FrameLayout {

    /**
     * Stays -1 until setTabPosition is called.
     */
    private int tabPosition = -1;

    private TextView titleView;

    private Context context;
    /**
     * -1 for selectedIconRes means no separate selected image was given, so the icon is tinted
     * instead of swapped.
     */
    private int normalIconRes = -1;
    private int selectedIconRes = -1;
    private ImageView iconView;
    private TextView badgeView;

    public BottomBarTab(Context context, int icon, int checkedIcon, CharSequence title) {
        this(context, null, icon, checkedIcon, title);
    }

    public BottomBarTab(Context context, AttributeSet attrs, int icon, int checkedIcon, CharSequence title) {
        this(context, attrs, 0, icon, checkedIcon, title);
    }

    public BottomBarTab(Context context, AttributeSet attrs, int defStyleAttr, int icon, int checkedIcon, CharSequence title) {
        super(context, attrs, defStyleAttr);

        init(context, icon, checkedIcon, title);
    }

    private int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private void init(Context context, int icon, int checkedIcon, CharSequence title) {

        normalIconRes = icon;
        selectedIconRes = checkedIcon;

        this.context = context;

        // Background
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackgroundBorderless});
        // Uses the theme's borderless ripple as the touch feedback; the TypedArray is recycled
        // after the drawable is read.
        setBackgroundDrawable(ta.getDrawable(0));
        ta.recycle();

        // Container
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        LayoutParams containerLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerLp.gravity = Gravity.CENTER;
        container.setLayoutParams(containerLp);

        // Icon
        iconView = new ImageView(context);
        int iconWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 27, getResources().getDisplayMetrics());
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconWidth, iconWidth);
        iconView.setImageResource(icon);
        iconView.setLayoutParams(iconLp);
        // The starting unselected tint is applied only in tint mode; with two icons, the images
        // keep their own colors.
        if (selectedIconRes == -1) iconView.setColorFilter(ContextCompat.getColor(context, R.color.tab_unselect));
        container.addView(iconView);
        // Title
        titleView = new TextView(context);
        titleView.setText(title);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLp.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        // A plain float size is taken as sp.
        titleView.setTextSize(10);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.tab_unselect));
        titleView.setLayoutParams(titleLp);
        container.addView(titleView);

        addView(container);

        // Badge
        int badgeHeight = dpToPx(context, 20);
        int badgePadding = dpToPx(context, 5);
        badgeView = new TextView(context);
        badgeView.setBackgroundResource(R.drawable.bg_msg_bubble);
        // A minimum width equal to the 20dp height keeps a one-digit badge from being narrower
        // than it is tall.
        badgeView.setMinWidth(badgeHeight);
        badgeView.setTextColor(Color.WHITE);
        badgeView.setPadding(badgePadding, 0, badgePadding, 0);
        badgeView.setGravity(Gravity.CENTER);
        // The badge is centered and then pushed by the margins (17dp left, 14dp bottom), which
        // moves it right of and above the center of the tab.
        LayoutParams badgeLp = new LayoutParams(LayoutParams.WRAP_CONTENT, badgeHeight);
        badgeLp.gravity = Gravity.CENTER;
        badgeLp.leftMargin = dpToPx(context, 17);
        badgeLp.bottomMargin = dpToPx(context, 14);
        badgeView.setLayoutParams(badgeLp);
        badgeView.setVisibility(GONE);
        addView(badgeView);
    }

    public void setTabPosition(int position) {
        tabPosition = position;
        // Only position 0 selects itself here; tabs at other positions keep their current state.
        if (position == 0) {
            setSelected(true);
        }
    }

    public int getTabPosition() {
        return tabPosition;
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            // Two-icon mode swaps images, while tint mode changes the color filter; the title
            // color changes in both modes.
            if (selectedIconRes != -1) {
                iconView.setImageResource(selectedIconRes);
            } else {
                iconView.setColorFilter(ContextCompat.getColor(context, R.color.tab_selected));
            }
            titleView.setTextColor(ContextCompat.getColor(context, R.color.tab_selected));
        } else {
            if (selectedIconRes != -1) {
                iconView.setImageResource(normalIconRes);
            } else {
                iconView.setColorFilter(ContextCompat.getColor(context, R.color.tab_unselect));
            }
            titleView.setTextColor(ContextCompat.getColor(context, R.color.tab_unselect));
        }
    }

    public int getUnreadCount() {
        // Reads back what setUnreadCount wrote: empty or "0" gives 0, "42" gives 42, and "99+"
        // gives 99 even if the real count was higher. Text that cannot be parsed gives 0.
        if (TextUtils.isEmpty(badgeView.getText())) {
            return 0;
        } else if (badgeView.getText().toString().equals("99+")) {
            return 99;
        } else {
            int count = 0;
            try {
                count = Integer.valueOf(badgeView.getText().toString());
            } catch (Exception e) {
                // ignore
            }
            return count;
        }
    }

    public void setUnreadCount(int unreadCount) {
        final int bubbleCount = unreadCount;
        // Example: 0 or -3 stores "0" and hides the badge; 5 shows "5"; 150 shows "99+".
        if (bubbleCount <= 0) {
            badgeView.setText("0");
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            if (bubbleCount > 99) {
                badgeView.setText("99+");
            } else {
                badgeView.setText(String.valueOf(bubbleCount));
            }
        }
    }
}
