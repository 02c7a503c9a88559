// Stand-in for SmartRefreshLayout 1.1.0 (com.scwang.smartrefresh.layout) in this project: called
// once when the content reaches its end, again only after finishLoadMore.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnLoadMoreListener {
    void onLoadMore(RefreshLayout refreshLayout);
}
