// Stand-in for SmartRefreshLayout 1.1.0 (com.scwang.smartrefresh.layout) in this project: the
// classic footer, a spinner and a "loading" title in a row.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.api.RefreshFooter;

public class ClassicsFooter extends RelativeLayout implements RefreshFooter {

    private final ProgressBar progressView;
    private final TextView titleText;

    public ClassicsFooter(Context context) {
        super(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        progressView = new ProgressBar(context);
        titleText = new TextView(context);
        titleText.setText("正在加载...");
        row.addView(progressView);
        row.addView(titleText);
        LayoutParams rowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rowParams.addRule(CENTER_IN_PARENT);
        int padding = dp(10);
        setPadding(0, padding, 0, padding);
        addView(row, rowParams);
        setDrawableMarginRight(20);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public ClassicsFooter setDrawableMarginRight(float dp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(20), dp(20));
        params.rightMargin = dp(dp);
        progressView.setLayoutParams(params);
        return this;
    }

    public ClassicsFooter setTextSizeTitle(float sp) {
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        return this;
    }
}
