/*
 * Banner page holder that shows one image: updateUI takes the page's data as a URL string, parses
 * it to a Uri and sets it on the ivPost image view.
 */
package com.app.gounanzhen.view;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.app.gounanzhen.R;
import com.bigkoo.convenientbanner.holder.Holder;

import me.relex.photodraweeview.OnPhotoTapListener;

public class BannerImageHolder extends Holder {

    private ImageView imageView;

    public BannerImageHolder(View itemView, OnPhotoTapListener listener) {
        super(itemView);



    }

    @Override
    protected void initView(View itemView) {

        imageView = (ImageView)itemView.findViewById(R.id.ivPost);

    }

    public void setImageUrl(String imageUrl)
    {
        Uri uri = Uri.parse(imageUrl);
        imageView.setImageURI(uri);
    }

    @Override
    public void updateUI(Object dataObject) {
        // The data must be a String; any other type throws ClassCastException here.
        String url = (String)dataObject;
        setImageUrl(url);
    }
}
