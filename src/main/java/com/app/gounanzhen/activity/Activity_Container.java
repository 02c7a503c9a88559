/*
 * Hosts the app's fragment stack. On creation it makes the status bar transparent with dark icons,
 * then loads the homepage container fragment into the frame layout. It also serves as the
 * share-dialog listener, passing the chosen share target and its info to the WeChat sharing
 * helper. Fragment transitions slide horizontally.
 */
package com.app.gounanzhen.activity;

import android.os.Bundle;

import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.adapter.Model.ShareInfo;
import com.app.gounanzhen.dialog.ShareDialog;
import com.app.gounanzhen.fragment.ContainerFragment_Homepage;
import com.gyf.barlibrary.ImmersionBar;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class Activity_Container extends SupportActivity implements ShareDialog.OnShareListener{

    private ImmersionBar immersionBar;

    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        // 根Fragment尚未加载时才加载
        if (findFragment(ContainerFragment_Homepage.class) == null) {
            // The framework puts back saved fragments itself when the activity is recreated.
            // Without the lookup above, each recreation would stack a second homepage fragment on
            // top of the restored one.
            loadRootFragment(R.id.fl_container, ContainerFragment_Homepage.newInstance());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (immersionBar != null)
            immersionBar.destroy();
    }

    @Override
    public void onBackPressedSupport() {
        super.onBackPressedSupport();
    }

    @Override
    public void onShare(int selectedShare, ShareInfo shareInfo) {
        // A new sharing helper is built for each share, with this activity as its context. The
        // selected target and the share info are passed through unchanged.
        new WXShare(this).shareWebpage(selectedShare, shareInfo);
    }
}
