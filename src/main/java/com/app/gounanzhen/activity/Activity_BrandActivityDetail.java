/*
 * Builds the detail screen for one brand activity from the Intent extras written by the item click
 * in Activity_BrandActivity, and hosts it in a ContainerFragment_BrandDetail. onCreate copies each
 * extra that is present into a BrandActivityInfo, sets up the status bar and the back button, then
 * loads the fragment as the root of R.id.container. Fragment transitions use a horizontal
 * animator.
 */
package com.app.gounanzhen.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.Model.BrandActivityInfo;
import com.app.gounanzhen.fragment.ContainerFragment_BrandDetail;
import com.gyf.barlibrary.ImmersionBar;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class Activity_BrandActivityDetail extends SupportActivity {
    private ImmersionBar immersionBar;
    /**
     * Stays null when the Intent has no extras; no fragment is loaded then, and the container
     * stays empty.
     */
    BrandActivityInfo brandDetail;

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    /**
     * Supplies the horizontal slide animation that the Fragmentation library uses for fragment
     * transactions in this activity.
     */
    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.branddetail_container);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            brandDetail = new BrandActivityInfo();
            // Each key is copied only if present, so an absent extra leaves the BrandActivityInfo
            // default in place.
            if (bundle.containsKey("brandTag")) {
                brandDetail.brandTag = bundle.getString("brandTag");
            }
            if (bundle.containsKey("startTime")) {
                brandDetail.startTime = bundle.getString("startTime");
            }
            if (bundle.containsKey("endTime")) {
                brandDetail.endTime = bundle.getString("endTime");
            }
            if (bundle.containsKey("imgUrl")) {
                brandDetail.imgUrl = bundle.getString("imgUrl");
            }
            if (bundle.containsKey("rankNumber")) {
                // Read with getInt because the list screen stores rankNumber and conditionNumber
                // as Integer extras.
                brandDetail.rankNumber = bundle.getInt("rankNumber");
            }
            if (bundle.containsKey("conditionNumber")) {
                brandDetail.conditionNumber = bundle.getInt("conditionNumber");
            }
            if (bundle.containsKey("articleUrl")) {
                brandDetail.articleUrl = bundle.getString("articleUrl");
            }
            if (bundle.containsKey("ruleUrl")) {
                brandDetail.ruleUrl = bundle.getString("ruleUrl");
            }
            if (bundle.containsKey("activityType")) {
                brandDetail.activityType = bundle.getString("activityType");
            }
            if (bundle.containsKey("articleId")) {
                brandDetail.articleId = bundle.getString("articleId");
            }
            if (bundle.containsKey("articleParam")) {
                brandDetail.articleParam = bundle.getString("articleParam");
            }
            if (bundle.containsKey("extendParam")) {
                brandDetail.extendParam = bundle.getString("extendParam");
            }
            if (bundle.containsKey("postcardUrl")) {
                brandDetail.postcardUrl = bundle.getString("postcardUrl");
            }
            if (bundle.containsKey("qcodePos")) {
                brandDetail.qcodePos = bundle.getString("qcodePos");
            }
            if (bundle.containsKey("titleStr")) {
                brandDetail.titleStr = bundle.getString("titleStr");
            }
            if (bundle.containsKey("bannerUrl")) {
                brandDetail.bannerUrl = bundle.getString("bannerUrl");
            }
        }

        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        ImageButton backButton = (ImageButton) findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (brandDetail != null) {
            // After the activity is recreated, for example on rotation, the fragment manager
            // restores the existing fragment; looking it up first avoids stacking a second copy on
            // top.
            ContainerFragment_BrandDetail fragment = findFragment(ContainerFragment_BrandDetail.class);
            if (fragment == null) {
                fragment = ContainerFragment_BrandDetail.newInstance(brandDetail);
                loadRootFragment(R.id.container, fragment);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (immersionBar != null) {
            immersionBar.destroy();
        }
    }
}
