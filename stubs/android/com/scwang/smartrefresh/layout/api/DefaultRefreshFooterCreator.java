// Stand-in for SmartRefreshLayout 1.1.0 (com.scwang.smartrefresh.layout) in this project: makes the
// footer for layouts that have none.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

public interface DefaultRefreshFooterCreator {
    RefreshFooter createRefreshFooter(Context context, RefreshLayout layout);
}
