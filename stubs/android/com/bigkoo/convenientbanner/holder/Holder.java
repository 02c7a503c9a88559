// Stand-in for ConvenientBanner 2.1.x (com.bigkoo.convenientbanner) in this project: the holder of
// one banner page; initView runs from the constructor, updateUI shows one data item.
package com.bigkoo.convenientbanner.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class Holder<T> extends RecyclerView.ViewHolder {

    public Holder(View itemView) {
        super(itemView);
        initView(itemView);
    }

    protected abstract void initView(View itemView);

    public abstract void updateUI(T data);
}
