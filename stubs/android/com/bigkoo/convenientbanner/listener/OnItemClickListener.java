// Stand-in for ConvenientBanner 2.1.x (com.bigkoo.convenientbanner) in this project: a click on a
// page, with the index of its item in the data list.
package com.bigkoo.convenientbanner.listener;

public interface OnItemClickListener {
    void onItemClick(int position);
}
