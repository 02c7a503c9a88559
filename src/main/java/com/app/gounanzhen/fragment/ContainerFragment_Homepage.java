/*
 * Hosts four main pages behind a custom bottom bar. onCreateView builds the bar with four icon
 * tabs and a listener. onActivityCreated either creates the four child pages and loads them with
 * the first one shown, or fetches the instances the library restored. Selecting a tab shows its
 * child and hides the previous one, and reselecting a tab posts its index on the activity-scoped
 * event bus.
 */
package com.app.gounanzhen.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.gounanzhen.R;
import com.app.gounanzhen.holder.IntHolder;
import com.app.gounanzhen.view.BottomBar;
import com.app.gounanzhen.view.BottomBarTab;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;
import me.yokeyword.fragmentation.SupportFragment;

public class ContainerFragment_Homepage extends SupportFragment{

    private BottomBar bottomBar;

    /**
     * Children indexed by bottom-bar position. The four addItem calls and the four entries filled
     * in onActivityCreated must stay in the same order.
     */
    private SupportFragment[] fragments = new SupportFragment[5];

    private void initBottomBar(View view) {
        bottomBar = (BottomBar) view.findViewById(R.id.bottomBar);
        // Each tab takes an unselected icon, a selected icon and an empty title.
        bottomBar.addItem(new BottomBarTab(_mActivity, R.mipmap.yincangquan_off, R.mipmap.yincangquan_on,""))
                .addItem(new BottomBarTab(_mActivity, R.mipmap.yiduiyi_off, R.mipmap.yiduiyi_on,""))
                .addItem(new BottomBarTab(_mActivity, R.mipmap.koubeibang_off, R.mipmap.koubeibang_on,""))
                .addItem(new BottomBarTab(_mActivity, R.mipmap.wode_off, R.mipmap.wode_on,""));
        bottomBar.setOnTabSelectedListener(new BottomBar.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(int position) {

            }

            @Override
            public void onTabSelected(int position, int prePosition) {
                // The bar supplies both indices, so no selected position is kept here. For
                // example, moving from tab 1 to tab 3 shows the fourth child and hides the second.
                showHideFragment(fragments[position],fragments[prePosition]);
            }

            @Override
            public void onTabReselected(int position) {
                // The IntHolder carries the reselected tab index for subscribers on this
                // activity's bus.
                EventBusActivityScope.getDefault(_mActivity).post(new IntHolder(position));
            }
        });
    }

    public static ContainerFragment_Homepage newInstance() {
        Bundle args = new Bundle();
        ContainerFragment_Homepage fragment = new ContainerFragment_Homepage();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container_homepage, container, false);
        initBottomBar(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // An existing first child means the library recreated all children after a restore, so
        // they are looked up instead of added again.
        SupportFragment shengQianGou_fragment = findChildFragment(ShengQianGou_Fragment.class);
        if (shengQianGou_fragment == null) {
            fragments[0] = ShengQianGou_Fragment.newInstance();
            fragments[1] = JianJianSheng_Fragment.newInstance();
            fragments[2] = KouBeiBang_Fragment.newInstance();
            fragments[3] = WoDe_Fragment.newInstance();
            // Adds the children to R.id.fl_tab_container with only index 0 visible. The others
            // stay hidden until their tab is selected.
            loadMultipleRootFragment(R.id.fl_tab_container, 0,
                    fragments[0],
                    fragments[1],
                    fragments[2],
                    fragments[3]);
        } else {
            // 这里库已经做了Fragment的重建工作, 所以这里无需额外处理
            fragments[0] = shengQianGou_fragment;
            fragments[1] = findChildFragment(JianJianSheng_Fragment.class);
            fragments[2] = findChildFragment(KouBeiBang_Fragment.class);
            fragments[3] = findChildFragment(WoDe_Fragment.class);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }
}
