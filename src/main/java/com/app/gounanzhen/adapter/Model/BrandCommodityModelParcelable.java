/*
 * Carries one commodity between screens as a Parcelable with public fields. writeToParcel and the
 * Parcel constructor must handle the thirteen strings and then the two image arrays in exactly the
 * same order, because a parcel is read back positionally. The two JSONArray fields travel as their
 * JSON text and are parsed again on arrival.
 */
package com.app.gounanzhen.adapter.Model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A commodity of the detail screen; passed between screens as the "model" extra. The image
 * lists travel through the parcel as JSON strings.
 */
public class BrandCommodityModelParcelable implements Parcelable {
    public String itemId;
    public String title;
    public String reservePrice;
    public String zkPrice;
    public String itemPic;
    public String volume;
    public String nick;
    public String coupon;
    public String postCouponFee;
    public String tkCommFee;
    public String userType;
    public String shareUrl;
    public String status;
    /**
     * Start as empty arrays, so they stay non-null even when the parcel text fails to parse.
     */
    public JSONArray smallImages = new JSONArray();
    public JSONArray detailImages = new JSONArray();

    public BrandCommodityModelParcelable() {
    }

    /**
     * The read order mirrors writeToParcel field by field. Adding a field means adding it at the
     * same point in both methods, or every later field shifts.
     */
    protected BrandCommodityModelParcelable(Parcel in) {
        itemId = in.readString();
        title = in.readString();
        reservePrice = in.readString();
        zkPrice = in.readString();
        itemPic = in.readString();
        volume = in.readString();
        nick = in.readString();
        coupon = in.readString();
        postCouponFee = in.readString();
        tkCommFee = in.readString();
        userType = in.readString();
        shareUrl = in.readString();
        status = in.readString();
        // If the first array fails to parse, both arrays keep their empty initial values. If only
        // the second fails, smallImages is filled and detailImages stays empty.
        try {
            smallImages = new JSONArray(in.readString());
            detailImages = new JSONArray(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The framework uses this to rebuild instances from a parcel or to size arrays of them.
     */
    public static final Creator<BrandCommodityModelParcelable> CREATOR = new Creator<BrandCommodityModelParcelable>() {
        @Override
        public BrandCommodityModelParcelable createFromParcel(Parcel in) {
            return new BrandCommodityModelParcelable(in);
        }

        @Override
        public BrandCommodityModelParcelable[] newArray(int size) {
            return new BrandCommodityModelParcelable[size];
        }
    };

    /**
     * 0 because the object holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(itemId);
        parcel.writeString(title);
        parcel.writeString(reservePrice);
        parcel.writeString(zkPrice);
        parcel.writeString(itemPic);
        parcel.writeString(volume);
        parcel.writeString(nick);
        parcel.writeString(coupon);
        parcel.writeString(postCouponFee);
        parcel.writeString(tkCommFee);
        parcel.writeString(userType);
        parcel.writeString(shareUrl);
        parcel.writeString(status);
        // The arrays are written last as JSON text, matching the order in which the Parcel
        // constructor parses them.
        parcel.writeString(smallImages.toString());
        parcel.writeString(detailImages.toString());
    }
}
