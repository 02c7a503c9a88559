// Stand-in for SmartRefreshLayout 1.1.0 (com.scwang.smartrefresh.layout) in this project: the type
// of the "loading more" footer view shown below the content while a page loads.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter {
}
