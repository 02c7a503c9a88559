/*
 * Base for top-level fragments where Back must be pressed twice within two seconds to close the
 * activity. A single press only shows a toast.
 */
package com.app.gounanzhen.base;

import android.widget.Toast;

import me.yokeyword.fragmentation.SupportFragment;

public abstract class BaseMainFragment extends SupportFragment {

    /**
     * Starting at 0 makes the first press always fall outside the window, so it only toasts.
     */
    private long lastBackPressTime = 0;

    // 再点一次退出程序时间设置
    private static final long WAIT_TIME = 2000L;
    @Override
    public boolean onBackPressedSupport() {
        // Example: presses at 0 ms and 1500 ms differ by 1500, which is under 2000, so the
        // activity finishes. A press at 2500 ms would instead restart the window and toast.
        // Returning true consumes Back either way.
        if(System.currentTimeMillis() - lastBackPressTime < WAIT_TIME) {
            _mActivity.finish();
        }
        else {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(_mActivity, "再按一次退出本应用", Toast.LENGTH_SHORT).show();
        }
        return true;
    }
}
