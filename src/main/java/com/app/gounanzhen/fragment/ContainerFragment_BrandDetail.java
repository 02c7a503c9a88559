/*
 * Shows a brand activity as four switchable child pages under a tab strip. newInstance flattens a
 * BrandActivityInfo into the fragment arguments. onActivityCreated later creates the four
 * children, copies those arguments into each child's own bundle and loads them into one container
 * with the first one visible; after a restore it instead picks up the children the library
 * recreated. The ViewPager holds only blank pages and serves to drive the tab strip. A tab click
 * swaps the visible child with showHideFragment, and clicking the already selected tab posts its
 * index on the activity-scoped event bus instead.
 */
package com.app.gounanzhen.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.Model.BrandActivityInfo;
import com.app.gounanzhen.holder.IntHolder;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;
import me.yokeyword.fragmentation.SupportFragment;

public class ContainerFragment_BrandDetail extends SupportFragment{

    /**
     * Children indexed by tab position: 0 detail, 1 postcard, 2 rank, 3 rule. They are filled in
     * onActivityCreated, and the tab listener indexes this array directly, so this order must
     * match the tab order.
     */
    private SupportFragment[] fragments = new SupportFragment[4];

    private SmartTabLayout tabLayout;
    private FragmentPagerItems pagerItems;
    /**
     * Index of the child currently shown. It starts at 0, matching the show position passed to
     * loadMultipleRootFragment, and names the fragment that is hidden on the next tab switch.
     */
    private int selectedPosition;
    /**
     * One entry per tab. Its length sets how many pager items and tabs initViewPager builds, so it
     * must not exceed the four slots in fragments.
     */
    private String[] tabTitles = {"","","",""};

    /**
     * Each field of the activity info is stored under a key of the same name, so onActivityCreated
     * can pass the fields on to the children. activityInfo must not be null.
     */
    public static ContainerFragment_BrandDetail newInstance(BrandActivityInfo activityInfo) {
        Bundle args = new Bundle();
        ContainerFragment_BrandDetail fragment = new ContainerFragment_BrandDetail();
        args.putString("brandTag",activityInfo.brandTag);
        args.putString("startTime",activityInfo.startTime);
        args.putString("endTime",activityInfo.endTime);
        args.putString("imgUrl",activityInfo.imgUrl);
        args.putInt("rankNumber",activityInfo.rankNumber);
        args.putInt("conditionNumber",activityInfo.conditionNumber);
        args.putString("articleUrl",activityInfo.articleUrl);
        args.putString("ruleUrl",activityInfo.ruleUrl);
        args.putString("activityType",activityInfo.activityType);
        args.putString("articleId",activityInfo.articleId);
        args.putString("articleParam",activityInfo.articleParam);
        args.putString("extendParam",activityInfo.extendParam);
        args.putString("postcardUrl",activityInfo.postcardUrl);
        args.putString("qcodePos",activityInfo.qcodePos);
        args.putString("bannerUrl",activityInfo.bannerUrl);
        args.putString("titleStr",activityInfo.titleStr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container_branddetail, container, false);
        initViewPager(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The detail child acts as a marker. If it already exists, the library has recreated all
        // children after a restore, so new ones must not be added a second time.
        SupportFragment detail_detail_fragment = findChildFragment(BrandDetail_Detail_Fragment.class);
        Bundle bundle = getArguments();
        if (detail_detail_fragment == null) {
            fragments[0] = BrandDetail_Detail_Fragment.newInstance();
            // Writes into the bundle returned by the child's own getArguments, so the child sees
            // the value through its arguments. The detail page only needs the article address,
            // stored under the key url, and gets no url entry if articleUrl is absent.
            Bundle bundle_detail = fragments[0].getArguments();
            if(bundle != null){
                if(bundle.containsKey("articleUrl")){
                    bundle_detail.putString("url",bundle.getString("articleUrl"));
                }
            }
            fragments[1] = BrandDetail_Postcard_Fragment.newInstance();
            Bundle bundle_postcard = fragments[1].getArguments();
            // The postcard and rank pages each get a full copy of every key. An int key missing
            // from the arguments reads as 0.
            if(bundle != null){
                bundle_postcard.putString("brandTag",bundle.getString("brandTag"));
                bundle_postcard.putString("startTime",bundle.getString("startTime"));
                bundle_postcard.putString("endTime",bundle.getString("endTime"));
                bundle_postcard.putString("imgUrl",bundle.getString("imgUrl"));
                bundle_postcard.putInt("rankNumber",bundle.getInt("rankNumber"));
                bundle_postcard.putInt("conditionNumber",bundle.getInt("conditionNumber"));
                bundle_postcard.putString("articleUrl",bundle.getString("articleUrl"));
                bundle_postcard.putString("ruleUrl",bundle.getString("ruleUrl"));
                bundle_postcard.putString("activityType",bundle.getString("activityType"));
                bundle_postcard.putString("articleId",bundle.getString("articleId"));
                bundle_postcard.putString("articleParam",bundle.getString("articleParam"));
                bundle_postcard.putString("extendParam",bundle.getString("extendParam"));
                bundle_postcard.putString("postcardUrl",bundle.getString("postcardUrl"));
                bundle_postcard.putString("qcodePos",bundle.getString("qcodePos"));
                bundle_postcard.putString("bannerUrl",bundle.getString("bannerUrl"));
                bundle_postcard.putString("titleStr",bundle.getString("titleStr"));
            }
            fragments[2] = BrandDetail_Rank_Fragment.newInstance();
            Bundle bundle_rank = fragments[2].getArguments();
            if(bundle != null){
                bundle_rank.putString("brandTag",bundle.getString("brandTag"));
                bundle_rank.putString("startTime",bundle.getString("startTime"));
                bundle_rank.putString("endTime",bundle.getString("endTime"));
                bundle_rank.putString("imgUrl",bundle.getString("imgUrl"));
                bundle_rank.putInt("rankNumber",bundle.getInt("rankNumber"));
                bundle_rank.putInt("conditionNumber",bundle.getInt("conditionNumber"));
                bundle_rank.putString("articleUrl",bundle.getString("articleUrl"));
                bundle_rank.putString("ruleUrl",bundle.getString("ruleUrl"));
                bundle_rank.putString("activityType",bundle.getString("activityType"));
                bundle_rank.putString("articleId",bundle.getString("articleId"));
                bundle_rank.putString("articleParam",bundle.getString("articleParam"));
                bundle_rank.putString("extendParam",bundle.getString("extendParam"));
                bundle_rank.putString("postcardUrl",bundle.getString("postcardUrl"));
                bundle_rank.putString("qcodePos",bundle.getString("qcodePos"));
                bundle_rank.putString("bannerUrl",bundle.getString("bannerUrl"));
                bundle_rank.putString("titleStr",bundle.getString("titleStr"));
            }
            fragments[3] = BrandDetail_Rule_Fragment.newInstance();
            Bundle bundle_rule = fragments[3].getArguments();
            if(bundle != null){
                // Like the detail page, the rule page gets a single url, taken here from ruleUrl.
                // Without that key it gets no url entry.
                if(bundle.containsKey("ruleUrl")){
                    bundle_rule.putString("url",bundle.getString("ruleUrl"));
                }
            }
            // Adds all four children to R.id.container and shows only index 0, the detail page.
            // The rest stay hidden until a tab click.
            loadMultipleRootFragment(R.id.container, 0,
                    fragments[0],
                    fragments[1],
                    fragments[2],
                    fragments[3]);
        } else {
            // 这里库已经做了Fragment的重建工作, 所以这里无需额外处理
            fragments[0] = detail_detail_fragment;
            // Re-links the array to the restored instances so the tab listener switches the
            // fragments that are actually attached.
            fragments[1] = findChildFragment(BrandDetail_Postcard_Fragment.class);
            fragments[2] = findChildFragment(BrandDetail_Rank_Fragment.class);
            fragments[3] = findChildFragment(BrandDetail_Rule_Fragment.class);
        }
    }

    /**
     * Only delegates to the superclass; results are not handled here.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }

    private void initViewPager(View v) {
        // Every tab page is a BlankFragment, so the pager shows nothing of its own. The visible
        // content is whichever child is shown in R.id.container.
        pagerItems = FragmentPagerItems.with(_mActivity)
                .create();
        for (int i = 0; i < tabTitles.length; i++) {
            pagerItems.add(FragmentPagerItem.of(tabTitles[i], BlankFragment.class));
        }
        // The adapter uses the activity's fragment manager, not this fragment's child manager.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                _mActivity.getSupportFragmentManager(), pagerItems);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);

        tabLayout = (SmartTabLayout) v.findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int i) {
                // clicking the current tab again only broadcasts the position
                if(selectedPosition == i){
                    // The IntHolder carries the tab index, for example 2 when the rank tab is
                    // tapped twice in a row.
                    EventBusActivityScope.getDefault(_mActivity).post(new IntHolder(i));
                }else{
                    // Shows the tapped child and hides the previous one before recording the new
                    // index. For example, moving from 0 to 3 shows the rule page and hides the
                    // detail page. Updating selectedPosition first would hide the wrong fragment.
                    showHideFragment(fragments[i],fragments[selectedPosition]);
                    selectedPosition = i;
                }
            }
        });
    }
}
