/*
 * Shows one promoted item. Its details are fetched from the shop API once, on the first window
 * focus change, then drawn as an image banner, a labeled title, prices, a coupon and commission
 * figures. A userType of "2" sends every branch to the JD endpoints and JD deep linking; any other
 * value, null included, uses the Taobao endpoints and the Alibaba trade SDK. Each network method
 * builds its own Retrofit service, sends the same four headers and an auctionId form field, reads
 * the raw body as UTF-8 JSON and then branches on success, data and errorMsg. The commodity field
 * is set by the item request or by the parcelable passed in the intent, and the share, post and
 * buy flows later read it to build share intents or purchase links.
 */
package com.app.gounanzhen.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.Retrofit;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.callback.AlibcTradeCallback;
import com.alibaba.baichuan.android.trade.model.AlibcShowParams;
import com.alibaba.baichuan.android.trade.model.OpenType;
import com.alibaba.baichuan.trade.biz.applink.adapter.AlibcFailModeType;
import com.alibaba.baichuan.trade.biz.context.AlibcResultType;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.adapter.Model.BrandCommodityModelParcelable;
import com.app.gounanzhen.adapter.Model.ShareInfo;
import com.app.gounanzhen.base.App;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.LoadingDialog;
import com.app.gounanzhen.dialog.PostShareDialog;
import com.app.gounanzhen.view.BannerImageHolder;
import com.app.gounanzhen.view.CommodityImageView;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KelperTask;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the PostShareDialog listener; onPost and onShare are the callbacks it receives
 * from that dialog.
 */
public class Activity_BrandCommodity extends Activity implements PostShareDialog.PostShareListener {

    //沉浸式
    private com.gyf.barlibrary.ImmersionBar immersionBar;
    /**
     * Carousel filled from commodity.smallImages in showCommodity, with any URL containing ".gif"
     * left out.
     */
    private ConvenientBanner banner;
    /**
     * nowPriceView shows the struck-through zkPrice, lastPriceView the final price computed in the
     * item callbacks, sharePriceView the share commission text, and shareGainView the post-coupon
     * commission tkCommFee.
     */
    private TextView titleView, nowPriceView,priceTypeView,lastPriceView,shareGainView,sharePriceView,ticketText;
    private TextView shareGainTipsView;
    private LinearLayout infoLayout;
    /**
     * ticketView is hidden with INVISIBLE rather than GONE when there is no coupon, so the price
     * row keeps its size.
     */
    private LinearLayout priceView,ticketView;
    private LinearLayout shareGainLayout;
    private ImageButton backButton;
    private Button shareButton,buyButton,postButton,ticketButton;
    /**
     * Hidden in initViews and shown only when a coupon amount in yuan is parsed out of couponInfo
     * by one of the item callbacks.
     */
    private RelativeLayout ticketLayout;

    /**
     * One-shot guard, so the item request goes out on the first window focus change only and not
     * on every later refocus.
     */
    private boolean needLoad=true;
    /**
     * Both come from the launching intent's extras and stay null when absent; a userType of "2",
     * compared ignoring case, selects JD in every branch of this class.
     */
    private String auctionId,userType;
    /**
     * Fallback model read from the "model" parcelable extra. It is used when a successful item
     * response has no data field or when parsing the response throws.
     */
    private BrandCommodityModelParcelable passedModel;
    /**
     * The current item. It is null until a load succeeds or the fallback applies, and each
     * successful parse replaces it with a new object instead of updating the old one.
     */
    public BrandCommodityModelParcelable commodity;

    /**
     * Filled by requestShareInfo with the share link, description, title and image.
     */
    private ShareInfo shareInfo=new ShareInfo();
    /**
     * Created lazily by the buy or post handler and then reused. The item load never shows it, so
     * every callback checks it for null before dismissing.
     */
    private LoadingDialog loadingDialog;
    /**
     * Handle returned by the Kepler call in openJdPage. It is dropped when the status listener
     * reports any value other than 1.
     */
    private KelperTask jdOpenTask;

    /**
     * Binds views and click handlers and shows no item data. Every handler set here can run while
     * commodity is still null, before the first load completes.
     */
    private void initViews(){
        //透明状态栏
        immersionBar = com.gyf.barlibrary.ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        LinearLayout statusBarView=(LinearLayout) findViewById(R.id.statusBarView);
        // Gives the placeholder at the top the measured status bar height, so the content below is
        // not drawn under the now transparent bar.
        LinearLayout.LayoutParams statusBarViewLp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,AppConfig.statusBarHeight);
        statusBarView.setLayoutParams(statusBarViewLp);

        backButton=(ImageButton)findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        shareButton=(Button)findViewById(R.id.share_bt);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(commodity==null) return;
                // Type 2 selects Activity_CommodityShare_Type3 in openShareByType.
                openShareByType(2);
            }
        });
        buyButton=(Button)findViewById(R.id.buy_bt);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once and reused, so repeated taps show the same dialog instance instead of
                // stacking new ones.
                if(loadingDialog==null){
                    loadingDialog=new LoadingDialog(Activity_BrandCommodity.this);
                }
                loadingDialog.show();
                // userType "2" requests a JD coupon link; everything else requests a Taobao short
                // link. Both paths dismiss the dialog shown here, at their login gate or in
                // their callbacks.
                if(userType!=null&&userType.equalsIgnoreCase("2")){
                    requestCouponLink();
                }else{
                    requestShortLink();
                }
            }
        });
        postButton=(Button)findViewById(R.id.post_bt);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(loadingDialog==null){
                    loadingDialog=new LoadingDialog(Activity_BrandCommodity.this);
                }
                loadingDialog.show();
                // The response callback dismisses the dialog and, on success, opens the share
                // screen through openShareByType(0).
                requestShareInfo();

            }
        });
        ticketButton=(Button)findViewById(R.id.ticket_bt);
        ticketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(commodity==null) return;
                // Type 1 selects Activity_CommodityShare_Type2.
                openShareByType(1);
            }
        });
        banner=(ConvenientBanner)findViewById(R.id.convenientBanner);
        titleView=(TextView)findViewById(R.id.title);
        priceTypeView=(TextView)findViewById(R.id.nowPriceType);
        nowPriceView=(TextView)findViewById(R.id.nowPrice);
        ticketView=(LinearLayout) findViewById(R.id.ticketView);
        priceView=(LinearLayout)findViewById(R.id.priceView);
        ticketText=(TextView)findViewById(R.id.ticket);
        shareGainView=(TextView)findViewById(R.id.shareGain);
        shareGainTipsView=(TextView)findViewById(R.id.shareGainTips);
        // Optional tip text from the app-wide extended config, with " ¥" appended. If the key is
        // missing or getString throws, the layout's own text stays.
        if(AppConfig.extendParamJson!=null){
            if(AppConfig.extendParamJson.has("postTips")){
                try {
                    String realPostTips=AppConfig.extendParamJson.getString("postTips");
                    shareGainTipsView.setText(realPostTips+" ¥");
                }catch (Exception e){

                }
            }
        }
        sharePriceView=(TextView)findViewById(R.id.sharePrice);
        infoLayout=(LinearLayout)findViewById(R.id.infoLayout);
        shareGainLayout=(LinearLayout)findViewById(R.id.shareGainLayout);
        ticketLayout=(RelativeLayout) findViewById(R.id.ticket_layout);
        // Stays hidden unless a coupon with a yuan amount is parsed later.
        ticketLayout.setVisibility(View.GONE);
        lastPriceView=(TextView)findViewById(R.id.lastPrice);
    }

    /**
     * Draws commodity into the views. It returns at once when commodity or its smallImages is
     * null, and it draws nothing when smallImages is empty. The whole body sits in one try, so an
     * exception part way through leaves the views partly filled and shows no message.
     */
    private void showCommodity(){
        try {


        if(commodity==null) return;
        if(commodity.smallImages==null) return;
        if(commodity.smallImages.length()>0){


            // Example: three image URLs, one of them containing ".gif", give a two-page banner. If
            // every URL is a gif, the banner gets an empty list but the rest of the method still
            // runs.
            List<String> networkImages = new ArrayList<>();
            for(int i=0;i<commodity.smallImages.length();i++){
                String imgUrl=commodity.smallImages.getString(i);
                if(!imgUrl.contains(".gif")){
                    networkImages.add(imgUrl);
                }
            }

            //设置图片加载器
            banner.setPages(new com.bigkoo.convenientbanner.holder.CBViewHolderCreator() {
                @Override
                public BannerImageHolder createHolder(View itemView) {
                    return new BannerImageHolder(itemView, null);
                }

                @Override
                public int getLayoutId() {
                    return R.layout.item_networkimage;
                }
            },networkImages)
                    //设置指示器是否可见
                    .setPointViewVisible(true)
                    //设置指示器圆点
                    .setPageIndicator(new int[]{R.mipmap.pagein_off, R.mipmap.pagein_on})
                    //设置指示器位置（左、中、右）
                    .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                    //设置点击监听事件
                    .setOnItemClickListener(new com.bigkoo.convenientbanner.listener.OnItemClickListener() {

                        @Override
                        public void onItemClick(int position) {

                        }
                    })
            ;
                // The height keeps a 768 to 716 width to height ratio. A 1080 px wide banner gets
                // 1080 / 768 * 716 = 1006.875, truncated by the cast to 1006 px. The width is read
                // before measure is called, so the height follows the width from the last layout,
                // not from this measurement.
                int bannerWidth=banner.getWidth();
                int width= View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int height=View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                banner.measure(width,height);
                ViewGroup.LayoutParams bannerLp=banner.getLayoutParams();
                double bannerHeightDouble=bannerWidth;
                bannerHeightDouble = bannerHeightDouble / 768d * 716d;
                bannerLp.height = (int)bannerHeightDouble;
                banner.setLayoutParams(bannerLp);


            // An ImageSpan icon covers the first two characters, the platform label, and a space
            // follows. The bounds are raw pixels, 31 wide and 30 tall from -2 to 28, at any screen
            // density.
            SpannableString ss;
            if(userType!=null&&userType.equalsIgnoreCase("2")){
                Drawable icon = getResources().getDrawable(R.mipmap.jingdongxiaobiao);
                icon.setBounds(0, -2, 31, 28);
                ImageSpan imageSpan = new ImageSpan(icon);
                ss = new SpannableString("京东" + " " + commodity.title);
                ss.setSpan(imageSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }else{
                Drawable icon = getResources().getDrawable(R.mipmap.tianmaobiao);
                icon.setBounds(0, -2, 31, 28);
                ImageSpan imageSpan = new ImageSpan(icon);
                ss = new SpannableString("天猫" + " " + commodity.title);
                ss.setSpan(imageSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            titleView.setText(ss);
            priceView.setVisibility(View.VISIBLE);
            if(userType!=null&&userType.equalsIgnoreCase("2")){
                priceTypeView.setText("京东原价: "+" ");
            }else{
                priceTypeView.setText("淘宝天猫原价: "+" ");
            }
            // zkPrice is shown here under the original-price label with a strike-through. The
            // price after coupon and commission was already written to lastPriceView by the
            // request callback before it called this method.
            nowPriceView.setText("¥ "+commodity.zkPrice);
            nowPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            // A null or empty coupon makes the row INVISIBLE; a coupon without a yuan amount is
            // still shown as text.
            if(commodity.coupon!=null&&!commodity.coupon.equalsIgnoreCase("")){
                ticketText.setText(commodity.coupon);
                ticketView.setVisibility(View.VISIBLE);
            }else{
                ticketView.setVisibility(View.INVISIBLE);
            }
            shareGainLayout.setVisibility(View.VISIBLE);
            shareGainView.setText(commodity.tkCommFee);
            // Detail images are added only when the model carries them; addImages can throw
            // JSONException, which the outer catch absorbs.
            if(commodity.detailImages!=null&&commodity.detailImages.length()>0){
                infoLayout.setVisibility(View.VISIBLE);
                addImages();
            }

        }
        }catch (Exception e){

        }
    }

    /**
     * Opens the link natively in the Taobao client through the Alibaba trade SDK, with the SDK's
     * download fail mode if the native open fails. The callback only shows a toast on add-to-cart
     * or payment success and ignores failures. The toast uses App.instance as its context rather
     * than this activity.
     */
    private void openTaobaoPage(String openUrl) {
        AlibcShowParams alibcShowParams = new AlibcShowParams();
        // 设置页面打开的方式
        alibcShowParams.setOpenType(OpenType.Native);
        alibcShowParams.setClientType("taobao");
        alibcShowParams.setBackUrl("alisdk://");
        alibcShowParams.setNativeOpenFailedMode(AlibcFailModeType.AlibcNativeFailModeJumpDOWNLOAD);
        AlibcTradeCallback tradeCallback = new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(AlibcTradeResult tradeResult) {
                if (tradeResult.resultType.equals(AlibcResultType.TYPECART)){
                    Toast.makeText(App.instance,"加购成功",Toast.LENGTH_SHORT).show();
                }else if (tradeResult.resultType.equals(AlibcResultType.TYPEPAY)){
                    Toast.makeText(App.instance,"支付成功,成功订单号为"+tradeResult.payResult.paySuccessOrders,Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(int code, String msg) {

            }
        };
        // 打开商品
        AlibcTrade.openByUrl(this,"",openUrl,null,null,null,
                alibcShowParams,null,null,tradeCallback);
    }



    /**
     * Appends one full-width image view per detail URL and stops at ten: with 14 URLs only indices
     * 0 to 9 are added. infoLayout is not cleared first, so each call adds to any views already
     * there.
     */
    private void addImages() throws JSONException {
        for (int i=0;i<commodity.detailImages.length();i++){
            if(i==10) break;
            CommodityImageView commodityImageView=new CommodityImageView(this);
            FrameLayout.LayoutParams cILp=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            commodityImageView.setLayoutParams(cILp);
            commodityImageView.setImageUrl(commodity.detailImages.getString(i));
            infoLayout.addView(commodityImageView);
        }
    }

    /**
     * Form-encoded POST with a raw ResponseBody. The builders below add no converter, so each
     * callback parses the JSON by hand.
     */
    public interface ShareItemService{
        @retrofit2.http.FormUrlEncoded
        @POST("search/shareItem")
        retrofit2.Call<ResponseBody> getShare(@HeaderMap Map<String, String> headers, @retrofit2.http.FieldMap Map<String, Object> params);
    }

    /**
     * Asks for the share link and description of auctionId, adding type=1 for JD items. Retrofit
     * on Android runs these callbacks on the main thread, which the toasts and view updates rely
     * on. On success it copies the link onto commodity and opens the share screen. Because it
     * dereferences commodity inside the try, a post tap before the item loads ends in the generic
     * error toast.
     */
    private void requestShareInfo(){
        ShareItemService service = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/api/")
                .build()
                .create(ShareItemService.class);
        // Every request in this class sends the same four headers; uid is read from the app-wide
        // config at call time.
        Map<String,String> headers=new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid",AppConfig.uid);
        headers.put("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
        Map<String,Object> params=new HashMap<>();
        params.put("auctionId",auctionId);
        if(userType!=null&&userType.equalsIgnoreCase("2")) {
            params.put("type",1);
        }
        service.getShare(headers,params).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if(response.body()==null){
                    Toast.makeText(Activity_BrandCommodity.this, R.string.error_msg,Toast.LENGTH_LONG).show();
                    return;
                }
                // request(Long.MAX_VALUE) pulls the whole body into the source's buffer. An
                // IOException is only printed, and whatever did arrive is still parsed. Reading
                // from a clone leaves the buffer itself untouched.
                okio.BufferedSource source =response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                okio.Buffer buffer = source.buffer();
                Charset charset = Charset.forName("utf-8");
                // The body is decoded as UTF-8 and parsed only when the body has a content type.
                // Otherwise nothing is shown.
                if(response.body().contentType()!=null){
                    String res= buffer.clone().readString(charset);
                    try {
                        JSONObject jsonRoot=new JSONObject(res);
                        // Without a success key nothing else happens, because the dialog is
                        // already dismissed. A false success shows errorMsg only when that key
                        // exists.
                        if(jsonRoot.has("success")){
                            if(jsonRoot.getBoolean("success")){
                                if(jsonRoot.has("data")){
                                    JSONObject data=jsonRoot.getJSONObject("data");
                                    // An empty data object leaves the screen unchanged and opens
                                    // nothing.
                                    if(data!=null&&data.length()>0){
                                        if(data.has("shareUrl")){
                                            // Field mapping as used by the share flow:
                                            // shareInfo.shareUrl and commodity.shareUrl both take
                                            // data.shareUrl, shareInfo.content takes data.desc,
                                            // shareInfo.title takes the title, and
                                            // shareInfo.imageUrl takes itemPic.
                                            shareInfo.shareUrl=data.getString("shareUrl");
                                            commodity.shareUrl=data.getString("shareUrl");
                                        }
                                        if(data.has("desc")){
                                            shareInfo.content=data.getString("desc");
                                        }

                                        shareInfo.title=commodity.title;
                                        shareInfo.imageUrl=commodity.itemPic;
                                        openShareByType(0);
                                    }
                                }
                            }else{
                                if(jsonRoot.has("errorMsg")){
                                    Toast.makeText(Activity_BrandCommodity.this,jsonRoot.getString("errorMsg"),Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }catch (Exception e){
                        Toast.makeText(Activity_BrandCommodity.this, R.string.error_msg,Toast.LENGTH_LONG).show();
                    }
                }
            }
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                t.printStackTrace();
            }
        });
    }

    public interface TbItemService{
        @retrofit2.http.FormUrlEncoded
        @POST("search/getTbItemInfo")
        retrofit2.Call<ResponseBody> getItem(@HeaderMap Map<String, String> headers, @retrofit2.http.FieldMap Map<String, Object> params);
    }
    /**
     * Loads the Taobao item for auctionId and builds a new commodity. It computes the final price
     * for lastPriceView before calling showCommodity. On success with data the item is drawn. On
     * success without a data field it falls back to passedModel, or shows a toast and closes if
     * there is none. On a false success with errorMsg it shows a toast and closes. Any exception
     * takes the same fallback as a missing data field. A network failure always shows a toast and
     * closes.
     */
    private void requestTbItem(){

        TbItemService service = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/api/")
                .build()
                .create(TbItemService.class);
        Map<String,String> headers=new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid",AppConfig.uid);
        headers.put("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
        Map<String,Object> params=new HashMap<>();
        params.put("auctionId",auctionId);
        service.getItem(headers,params).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // The item load itself never shows the dialog. This only closes one that a buy or
                // post tap has opened in the meantime.
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if(response.body()==null){
                    Toast.makeText(Activity_BrandCommodity.this, R.string.error_msg,Toast.LENGTH_LONG).show();
                    return;
                }
                okio.BufferedSource source =response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                okio.Buffer buffer = source.buffer();
                Charset charset = Charset.forName("utf-8");
                if(response.body().contentType()!=null){
                    String res= buffer.clone().readString(charset);
                    try {
                        JSONObject jsonRoot=new JSONObject(res);
                        if(jsonRoot.has("success")){
                            if(jsonRoot.getBoolean("success")) {
                                if(jsonRoot.has("data")){
                                    JSONObject data=jsonRoot.getJSONObject("data");
                                    if(data!=null&&data.length()>0){
                                        // A new object replaces any earlier commodity, so fields
                                        // missing from data are not set by this code.
                                        commodity =new BrandCommodityModelParcelable();
                                        if(data.has("itemId")){
                                            commodity.itemId=data.getString("itemId");
                                        }
                                        if(data.has("title")){
                                            commodity.title=data.getString("title");
                                        }
                                        // DecimalFormat "0.00#" keeps two or three decimals: 12
                                        // becomes "12.00", 3.456 stays "3.456" and 3.4567 rounds
                                        // to "3.457". A price string that is not a number makes
                                        // Double.valueOf throw, and the catch below then takes the
                                        // fallback.
                                        if(data.has("reserve_price")){
                                            double reservePriceDouble=Double.valueOf(data.getString("reserve_price"));
                                            DecimalFormat df=new DecimalFormat("0.00#");
                                            commodity.reservePrice=""+df.format(reservePriceDouble);
                                        }

                                        // lastPrice starts at zkPrice, and the coupon and the
                                        // post-coupon commission are subtracted from it below.
                                        // When zkPrice is missing it starts at 0.
                                        double lastPrice=0D;
                                        if(data.has("zkPrice")){
                                            double zkPriceDouble=Double.valueOf(data.getString("zkPrice"));
                                            lastPrice=zkPriceDouble;
                                            DecimalFormat d2=new DecimalFormat("0.00#");
                                            commodity.zkPrice=""+d2.format(zkPriceDouble);
                                        }

                                        if(data.has("itemPic")){
                                            commodity.itemPic=data.getString("itemPic");
                                        }
                                        if(data.has("volume")){
                                            commodity.volume=data.getString("volume");
                                        }
                                        if(data.has("nick")){
                                            commodity.nick=data.getString("nick");
                                        }
                                        // Defaulted to "0" so that postCouponFee is never null at
                                        // the commission check further down.
                                        commodity.postCouponFee="0";
                                        // Example: couponInfo "满99元减20元" splits on 减 into exactly
                                        // two parts. The second part, "20元", becomes coupon, and
                                        // splitting it on 元 gives "20" as postCouponFee. The
                                        // ticket layout is shown and zkPrice 100 drops to 80. With
                                        // no 减, or more than one, coupon is not set. A second part
                                        // without 元 sets coupon but subtracts nothing.
                                        if(data.has("couponInfo")){
                                            String couponInfo=data.getString("couponInfo");
                                            if(!couponInfo.isEmpty()){
                                                if(couponInfo.contains("减")){
                                                    String[] infoArray=couponInfo.split("减");
                                                    if(infoArray.length==2){
                                                        commodity.coupon=infoArray[1];
                                                        if(commodity.coupon.contains("元")){
                                                            String[] couponFeeFloatArray=commodity.coupon.split("元");
                                                            commodity.postCouponFee=couponFeeFloatArray[0];
                                                            ticketLayout.setVisibility(View.VISIBLE);
                                                            lastPrice=lastPrice-Double.valueOf(commodity.postCouponFee);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // shareTkCommFee only feeds the text of sharePriceView; it
                                        // is not stored on commodity and not subtracted from
                                        // lastPrice.
                                        if(data.has("shareTkCommFee")){
                                            double shareGainPriceDouble=Double.valueOf(data.getString("shareTkCommFee"));
                                            DecimalFormat d2=new DecimalFormat("0.00#");
                                            sharePriceView.setText("¥ "+d2.format(shareGainPriceDouble)+"\n"+"分享再赚");

                                        }
                                        // postCouponFee is always set above, so in practice this
                                        // tests whether zkPrice was present. Continuing the
                                        // example, 5.5 gives tkCommFee "5.50" and lastPrice 80 -
                                        // 5.5 = 74.5, shown as "74.50". Without the key, tkCommFee
                                        // is "0" and nothing is subtracted.
                                        if(data.has("postCouponTkCommFee")){
                                            if(commodity.postCouponFee!=null&&commodity.zkPrice!=null) {
                                                double tkCommFeeDouble = Double.valueOf(data.getString("postCouponTkCommFee"));
                                                DecimalFormat d2 = new DecimalFormat("0.00#");
                                                commodity.tkCommFee = "" + d2.format(tkCommFeeDouble);
                                                lastPrice=lastPrice-tkCommFeeDouble;
                                            }else{
                                                commodity.tkCommFee="0";
                                            }
                                        }else{
                                            commodity.tkCommFee="0";
                                        }

                                        // Without smallImages, showCommodity returns before
                                        // drawing anything, even though lastPriceView has already
                                        // been set just below.
                                        if(data.has("smallImages")){
                                            commodity.smallImages=data.getJSONArray("smallImages");
                                        }
                                        DecimalFormat d2=new DecimalFormat("0.00#");
                                        lastPriceView.setText(""+d2.format(lastPrice));
                                        showCommodity();
                                    }
                                }else{
                                    // The fallback appends itemPic to the passed model's own image
                                    // array, so the banner ends with the main picture. Each
                                    // fallback appends to the array again.
                                    if(passedModel!=null){
                                        commodity =passedModel;
                                        commodity.smallImages.put(commodity.itemPic);
                                        showCommodity();
                                    }else{
                                        Toast.makeText(Activity_BrandCommodity.this,"oh no！宝贝已售罄，试试其它的吧。",Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                }
                            }else{
                                // An empty errorMsg is replaced by a fixed no-offer message, and
                                // in both cases the screen closes. Without an errorMsg key the
                                // screen stays open with no item loaded.
                                if(jsonRoot.has("errorMsg")) {
                                    if (!jsonRoot.getString("errorMsg").isEmpty()) {
                                        Toast.makeText(Activity_BrandCommodity.this, jsonRoot.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(Activity_BrandCommodity.this, "本商品暂无优惠信息", Toast.LENGTH_LONG).show();
                                    }
                                    finish();
                                }

                            }
                        }
                    }catch (Exception e){
                        if(passedModel!=null){
                            commodity =passedModel;
                            commodity.smallImages.put(commodity.itemPic);
                            showCommodity();
                        }else{
                            Toast.makeText(Activity_BrandCommodity.this,"oh no！宝贝已售罄，试试其它的吧。",Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                // Every transport failure is handled like a sold-out item: a toast is shown and
                // the activity finishes.
                Toast.makeText(Activity_BrandCommodity.this,"oh no！宝贝已售罄，试试其它的吧。",Toast.LENGTH_LONG).show();
                finish();
            }
        });

    }
    public interface JdItemService{
        @retrofit2.http.FormUrlEncoded
        @POST("search/getJdItemInfo")
        retrofit2.Call<ResponseBody> getItem(@HeaderMap Map<String, String> headers, @retrofit2.http.FieldMap Map<String, Object> params);
    }

    /**
     * JD version of requestTbItem, with the same coupon and commission arithmetic and the same
     * fallbacks. It differs in four ways. It sets commodity.userType to "2". It builds a
     * one-element image list from itemPic. It reads no reserve_price or nick. On a false success
     * it closes only when errorMsg exists, and shows that message even if it is empty.
     */
    private void requestJdItem(){

        JdItemService service = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/api/")
                .build()
                .create(JdItemService.class);
        Map<String,String> headers=new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid",AppConfig.uid);
        headers.put("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
        Map<String,Object> params=new HashMap<>();
        params.put("auctionId",auctionId);
        service.getItem(headers,params).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if(response.body()==null){
                    Toast.makeText(Activity_BrandCommodity.this, R.string.error_msg,Toast.LENGTH_LONG).show();
                    return;
                }
                okio.BufferedSource source =response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                okio.Buffer buffer = source.buffer();
                Charset charset = Charset.forName("utf-8");
                if(response.body().contentType()!=null){
                    String res= buffer.clone().readString(charset);
                    try {
                        JSONObject jsonRoot=new JSONObject(res);
                        if(jsonRoot.has("success")){
                            if(jsonRoot.getBoolean("success")) {
                                if(jsonRoot.has("data")){
                                    JSONObject data=jsonRoot.getJSONObject("data");
                                    if(data!=null&&data.length()>0) {
                                        commodity =new BrandCommodityModelParcelable();
                                        // Marks the item so that openShareByType and onPost add
                                        // the userType "2" extra to their share intents.
                                        commodity.userType="2";
                                        if(data.has("itemId")){
                                            commodity.itemId=data.getString("itemId");
                                        }
                                        if(data.has("title")){
                                            commodity.title=data.getString("title");
                                        }
                                        double lastPrice=0D;
                                        if(data.has("zkPrice")){
                                            double zkPriceDouble=Double.valueOf(data.getString("zkPrice"));
                                            lastPrice=zkPriceDouble;
                                            DecimalFormat d2=new DecimalFormat("0.00#");
                                            commodity.zkPrice=""+d2.format(zkPriceDouble);
                                        }
                                        if(data.has("itemPic")){
                                            commodity.itemPic=data.getString("itemPic");
                                            // A JD item's banner holds just the main picture. When
                                            // itemPic is missing, smallImages is not set here and
                                            // showCommodity draws nothing.
                                            JSONArray smallImages= new JSONArray();
                                            smallImages.put(commodity.itemPic);
                                            commodity.smallImages=smallImages;
                                        }
                                        if(data.has("volume")){
                                            commodity.volume=data.getString("volume");
                                        }

                                        commodity.postCouponFee="0";
                                        // Same coupon parse as in requestTbItem; the worked
                                        // example there applies unchanged, including the fallback
                                        // on an amount that is not a number.
                                        if(data.has("couponInfo")){
                                            String couponInfo=data.getString("couponInfo");
                                            if(!couponInfo.isEmpty()){
                                                if(couponInfo.contains("减")){
                                                    String[] infoArray=couponInfo.split("减");
                                                    if(infoArray.length==2){
                                                        commodity.coupon=infoArray[1];
                                                        if(commodity.coupon.contains("元")){
                                                            String[] couponFeeFloatArray=commodity.coupon.split("元");
                                                            commodity.postCouponFee=couponFeeFloatArray[0];
                                                            ticketLayout.setVisibility(View.VISIBLE);
                                                            lastPrice=lastPrice-Double.valueOf(commodity.postCouponFee);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        if(data.has("shareTkCommFee")){
                                            double shareGainPriceDouble=Double.valueOf(data.getString("shareTkCommFee"));
                                            DecimalFormat d2=new DecimalFormat("0.00#");
                                            sharePriceView.setText("¥ "+d2.format(shareGainPriceDouble)+"\n"+"分享再赚");

                                        }
                                        // Same commission rule as in requestTbItem: it is
                                        // subtracted only when zkPrice was present, otherwise
                                        // tkCommFee is "0".
                                        if(data.has("postCouponTkCommFee")){
                                            if(commodity.postCouponFee!=null&&commodity.zkPrice!=null) {
                                                double tkCommFeeDouble = Double.valueOf(data.getString("postCouponTkCommFee"));
                                                DecimalFormat d2 = new DecimalFormat("0.00#");
                                                commodity.tkCommFee = "" + d2.format(tkCommFeeDouble);
                                                lastPrice=lastPrice-tkCommFeeDouble;
                                            }else{
                                                commodity.tkCommFee="0";
                                            }
                                        }else{
                                            commodity.tkCommFee="0";
                                        }

                                        DecimalFormat d2=new DecimalFormat("0.00#");
                                        lastPriceView.setText(""+d2.format(lastPrice));
                                        showCommodity();
                                    }
                                }else{
                                    if(passedModel!=null){
                                        commodity =passedModel;
                                        commodity.smallImages.put(commodity.itemPic);
                                        showCommodity();
                                    }else{
                                        Toast.makeText(Activity_BrandCommodity.this,"oh no！宝贝已售罄，试试其它的吧。",Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                }
                            }else{
                                if(jsonRoot.has("errorMsg")) {
                                    Toast.makeText(Activity_BrandCommodity.this, jsonRoot.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                    finish();
                                }

                            }
                        }
                    }catch (Exception e){
                        if(passedModel!=null){
                            commodity =passedModel;
                            commodity.smallImages.put(commodity.itemPic);
                            showCommodity();
                        }else{
                            Toast.makeText(Activity_BrandCommodity.this,"oh no！宝贝已售罄，试试其它的吧。",Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                Toast.makeText(Activity_BrandCommodity.this,"oh no！宝贝已售罄，试试其它的吧。",Toast.LENGTH_LONG).show();
                finish();
            }
        });

    }
    public interface JfLinkService{
        @retrofit2.http.FormUrlEncoded
        @POST("pk/jf/getLinkById")
        retrofit2.Call<ResponseBody> getLink(@HeaderMap Map<String, String> headers, @retrofit2.http.FieldMap Map<String, Object> params);
    }
    /**
     * Fetches the JD promotion link for auctionId, tied to the user's wxid, and passes
     * data.data.item_url to openJdItem.
     */
    private void requestCouponLink() {
        // Buying needs a bound wxid. Without one, the loading dialog shown by the caller is
        // dismissed, the login screen opens and no request is sent.
        if(AppConfig.openId==null||AppConfig.openId.isEmpty()){
            // The buy handler always creates the dialog before calling here, so it is non-null at
            // this point.
            loadingDialog.dismiss();
            Intent intent = new Intent();
            intent.setClass(Activity_BrandCommodity.this, Activity_Login.class);
            startActivity(intent);
            return;
        }
        JfLinkService service = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/api/")
                .build()
                .create(JfLinkService.class);
        Map<String,String> headers=new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid",AppConfig.uid);
        headers.put("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
        Map<String,Object> params=new HashMap<>();
        params.put("auctionId",auctionId);
        params.put("wxid",AppConfig.openId);
        service.getLink(headers,params).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if(response.body()==null){
                    Toast.makeText(Activity_BrandCommodity.this, R.string.error_msg,Toast.LENGTH_LONG).show();
                    return;
                }
                okio.BufferedSource source =response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                okio.Buffer buffer = source.buffer();
                Charset charset = Charset.forName("utf-8");
                if(response.body().contentType()!=null){
                    String res= buffer.clone().readString(charset);
                    try {
                        JSONObject jsonRoot=new JSONObject(res);
                        if(jsonRoot.has("success")){
                            if(jsonRoot.getBoolean("success")) {
                                if(jsonRoot.has("data")){
                                   JSONObject data=jsonRoot.getJSONObject("data");
                                   if(data!=null){
                                       // The link sits one level deeper than in the Taobao
                                       // response, at data.data.item_url. A missing inner data
                                       // object shows a toast saying the offer has ended. A
                                       // missing or empty item_url does nothing more once the
                                       // dialog is closed.
                                       if(data.has("data")){
                                           JSONObject realData=data.getJSONObject("data");
                                           if(realData!=null&&realData.has("item_url")){
                                               final String jdLink=realData.getString("item_url");
                                               if(jdLink!=null&&!jdLink.isEmpty()){
                                                   openJdItem(jdLink);
                                               }
                                           }
                                       }else{
                                         Toast.makeText(Activity_BrandCommodity.this,"此商品优惠暂已结束，看看其它宝贝吧",Toast.LENGTH_SHORT).show();
                                       }
                                   }
                                }

                            }else{
                                if(jsonRoot.has("errorMsg")) {
                                    Toast.makeText(Activity_BrandCommodity.this,jsonRoot.getString("errorMsg"),Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }catch (Exception e){
                        Toast.makeText(Activity_BrandCommodity.this, R.string.error_msg,Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                t.printStackTrace();
            }
        });
    }
    public interface TbkLinkService{
        @retrofit2.http.FormUrlEncoded
        @POST("pk/tbk/getLinkById_V2")
        retrofit2.Call<ResponseBody> getLink(@HeaderMap Map<String, String> headers, @retrofit2.http.FieldMap Map<String, Object> params);
    }
    /**
     * Taobao version of requestCouponLink with the same wxid gate. It asks the V2 endpoint for
     * data.shortLinkUrl and opens it with openTaobaoPage; a missing or empty link does nothing
     * once the dialog is closed.
     */
    private void requestShortLink() {
        if(AppConfig.openId==null||AppConfig.openId.isEmpty()){
            loadingDialog.dismiss();
            Intent intent = new Intent();
            intent.setClass(Activity_BrandCommodity.this, Activity_Login.class);
            startActivity(intent);
            return;
        }
        TbkLinkService service = new Retrofit.Builder()
                .baseUrl("https://www.shop-api.example/api/")
                .build()
                .create(TbkLinkService.class);
        Map<String,String> headers=new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid",AppConfig.uid);
        headers.put("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
        Map<String,Object> params=new HashMap<>();
        params.put("auctionId",auctionId);
        params.put("wxid",AppConfig.openId);
        service.getLink(headers,params).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                if(response.body()==null){
                    Toast.makeText(Activity_BrandCommodity.this, R.string.error_msg,Toast.LENGTH_LONG).show();
                    return;
                }
                okio.BufferedSource source =response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                okio.Buffer buffer = source.buffer();
                Charset charset = Charset.forName("utf-8");
                if(response.body().contentType()!=null){
                    String res= buffer.clone().readString(charset);
                    try {
                        JSONObject jsonRoot=new JSONObject(res);
                        if(jsonRoot.has("success")){
                            if(jsonRoot.getBoolean("success")) {
                                if(jsonRoot.has("data")){
                                    JSONObject data=jsonRoot.getJSONObject("data");
                                    // Only a non-empty shortLinkUrl opens the store; a false
                                    // success shows errorMsg if present, and parse errors show the
                                    // generic error.
                                    if(data!=null&&data.has("shortLinkUrl")){
                                        String taoLink=data.getString("shortLinkUrl");
                                        if(taoLink!=null&&!taoLink.isEmpty()){
                                            openTaobaoPage(taoLink);
                                        }
                                    }
                                }
                            }else{
                                if(jsonRoot.has("errorMsg")) {
                                    Toast.makeText(Activity_BrandCommodity.this,jsonRoot.getString("errorMsg"),Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }catch (Exception e){
                        Toast.makeText(Activity_BrandCommodity.this, R.string.error_msg,Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if(loadingDialog!=null){
                    loadingDialog.dismiss();
                }
                t.printStackTrace();
            }
        });
    }

    /**
     * PostShareDialog callback. It fills the same extras as openShareByType and always opens
     * Activity_CommodityShare, the type 0 target. It reads commodity directly, so it relies on an
     * item having loaded.
     */
    @Override
    public void onPost() {
        Intent intent=new Intent();
        intent.putExtra("num_iid",commodity.itemId);
        intent.putExtra("shareUrl",commodity.shareUrl);
        intent.putExtra("pict_url",commodity.itemPic);
        intent.putExtra("title",commodity.title);
        intent.putExtra("zk_final_price",commodity.zkPrice);
        intent.putExtra("reserve_price",commodity.reservePrice);
        intent.putExtra("volume",commodity.volume);
        intent.putExtra("coupon_info",commodity.coupon);
        intent.putExtra("tkcommfee",commodity.tkCommFee);
        if(commodity.userType!=null&&commodity.userType.equalsIgnoreCase("2")) {
            intent.putExtra("userType", "2");
        }

            intent.setClass(Activity_BrandCommodity.this, Activity_CommodityShare.class);

        startActivity(intent);
    }
    /**
     * Reads commodity directly, so it must not be called before an item has loaded. Buttons wired
     * in initViews can be tapped before the request returns; the share and ticket buttons do
     * nothing until then.
     */
    public void openShareByType(int type){
        // Extras are keyed by field names rather than commodity's names: itemId goes to num_iid,
        // itemPic to pict_url, zkPrice to zk_final_price, coupon to coupon_info and tkCommFee to
        // tkcommfee. The share activities read them under these keys.
        Intent intent=new Intent();
        intent.putExtra("num_iid",commodity.itemId);
        intent.putExtra("shareUrl",commodity.shareUrl);
        intent.putExtra("pict_url",commodity.itemPic);
        intent.putExtra("title",commodity.title);
        intent.putExtra("zk_final_price",commodity.zkPrice);
        intent.putExtra("reserve_price",commodity.reservePrice);
        intent.putExtra("volume",commodity.volume);
        intent.putExtra("coupon_info",commodity.coupon);
        intent.putExtra("tkcommfee",commodity.tkCommFee);
        if(commodity.userType!=null&&commodity.userType.equalsIgnoreCase("2")) {
            intent.putExtra("userType", "2");
        }


        // Callers in this class pass 0 after share info has loaded, 1 from the ticket button and 2
        // from the share button.
        if(type==0){
            intent.setClass(this, Activity_CommodityShare.class);
        }else if(type==1){
            intent.setClass(this, Activity_CommodityShare_Type2.class);
        }else if(type==2){
            intent.setClass(this, Activity_CommodityShare_Type3.class);
        }

        startActivity(intent);
    }

    /**
     * Passes the type chosen in the dialog and the dialog's own ShareInfo to WXShare. The
     * shareInfo field filled by requestShareInfo is not used here.
     */
    @Override
    public void onShare(int type, ShareInfo shareInfo) {
        WXShare wxShare=new WXShare(Activity_BrandCommodity.this);
        wxShare.shareWebpage(type,shareInfo);
    }

    /**
     * Opens the URL through the Kepler web view service, with a new attach parameter and 15 as the
     * last argument. Exceptions from the call are only printed, and no message reaches the user.
     */
    public void openJdPage(String jdUrl){
        try{
            jdOpenTask = KeplerApiManager.getWebViewService().openJDUrlPage(
                    jdUrl,
                    new KeplerAttachParameter(),
                    this,
                    new OpenAppAction() {

                        @Override
                        public void onStatus(final int status) {
                            // The status is handled on the UI thread, so every write to jdOpenTask
                            // happens on that thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any status other than 1 drops the stored task handle; a
                                    // status of 1 keeps it.
                                    if (status != 1) {
                                        jdOpenTask = null;
                                    }
                                }
                            });
                        }

                    },
                    15);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called by requestCouponLink once a non-empty JD link is known; opening depends on the
     * install check below.
     */
    public void openJdItem(final String jdUrl){
        //检查是否已安装京东app
        boolean jdInstalled=false;
        try{
            // JD installation is detected through the package manager. Without the package, only a
            // toast is shown and the link is not opened.
            jdInstalled=getPackageManager().getPackageInfo("com.jingdong.app.mall", 0)!=null;
        }catch (Exception e){

        }
        // getPackageInfo throws when the package is absent, which the empty catch turns into
        // jdInstalled staying false.
        if(jdInstalled) {
            openJdPage(jdUrl);
        }else{
            Toast.makeText(this,"使用前请先安装 京东app",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads auctionId, userType and the fallback model from the intent, then binds the views. The
     * item request waits for onWindowFocusChanged. Missing extras leave the fields null, and with
     * a null auctionId no item is ever requested, so commodity stays null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brandcommodity);
        Bundle bundle=getIntent().getExtras();
        if(bundle!=null) {
            if(bundle.containsKey("auctionId")){
                auctionId=bundle.getString("auctionId");
            }
            if(bundle.containsKey("userType")){
                userType=bundle.getString("userType");
            }
        }
        // Null when no "model" extra was sent. The load fallbacks then show a toast and close
        // instead.
        passedModel=getIntent().getParcelableExtra("model");
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the status bar helper that initViews set up.
        if (immersionBar != null)
            immersionBar.destroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Sends the one-time item load on the first focus change. Since hasFocus is not checked, that
     * can be a loss of focus as well as a gain. Once needLoad is cleared, later focus changes
     * never reload, even if the first request failed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(needLoad){
            needLoad=false;
            if(userType!=null&&userType.equalsIgnoreCase("2")) {
                if(auctionId!=null){
                    requestJdItem();
                }
            }else{
                if(auctionId!=null){
                    requestTbItem();
                }
            }
        }
    }
}
