/*
 * Shows a brand activity postcard and lets the user share a snapshot of it to a WeChat chat or to
 * Moments. onCreate reads brandTag, articleId, postcardUrl and activityName from the intent
 * extras, then initViews binds the views, wires the back button and the two share buttons, and
 * starts a shrink animation on showLayout. The first onStart sends a request for the user's share
 * link, avatar and nickname. A successful reply stores them in fields, and showPostcardImages then
 * fills the images and the line with the nickname in red. Sharing captures the drawing cache of
 * drawLayout, not of the animated showLayout.
 */
package com.app.gounanzhen.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Response;
import retrofit2.Retrofit;

import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.fragment.BrandDetail_Postcard_Fragment;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.SupportActivity;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONObject;

//活动品牌的展示
public class Activity_BrandActivityPostcard extends SupportActivity {
    /**
     * Four of these come from intent extras (brandTag, articleId, postcardUrl, activityName) and
     * three from the server reply (userNick, headImage, shareUrl); the reply overwrites a field
     * only when its key is present.
     */
    private String brandTag, articleId, postcardUrl, activityName, userNick, headImage, shareUrl;
    /**
     * Images and QR codes come in pairs that showPostcardImages fills with the same URI, so both
     * copies show identical content.
     */
    private ImageView image, image2, qcode, qcode2, headImg;
    private TextView nameText;
    /**
     * drawLayout is the view whose drawing cache is shared; showLayout is the view that receives
     * the scale animation.
     */
    private RelativeLayout drawLayout;
    private LinearLayout showLayout;
    private ImmersionBar immersionBar;

    /**
     * Cleared on the first onStart, so the postcard request runs once per activity instance and
     * not again when the activity restarts after being stopped.
     */
    private boolean needsLoad = true; //控制是否需要重新加载

    /**
     * Must run after the intent extras are read, since the title text comes from activityName;
     * showLayout must be bound before startScaleAnimation is called at the end.
     */
    private void initViews(){
        //状态栏
        {
            immersionBar = ImmersionBar.with(this);
            immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

            LinearLayout layout = (LinearLayout) findViewById(R.id.statusBarView);
            // Sizes the placeholder to the status bar height so the content starts below the
            // transparent status bar.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
            layout.setLayoutParams(params);
        }

        // 返回
        ImageButton fanhui_bt = (ImageButton) findViewById(R.id.back_bt);
        fanhui_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(activityName);

        showLayout = (LinearLayout) findViewById(R.id.showlayout);
        drawLayout = (RelativeLayout) findViewById(R.id.drawlayout);

        image = (ImageView) findViewById(R.id.image);
        image2 = (ImageView) findViewById(R.id.image2);
        qcode = (ImageView) findViewById(R.id.qcode);
        qcode2 = (ImageView) findViewById(R.id.qcode2);
        headImg = (ImageView) findViewById(R.id.headimg);
        nameText = (TextView) findViewById(R.id.name);

        Button share1_bt = (Button) findViewById(R.id.share1_bt);
        share1_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cache is built now and read 100 ms later through a Handler on the click's
                // thread; destroyDrawingCache runs after shareImage returns, so the captured
                // bitmap is only valid during that call.
                drawLayout.setDrawingCacheEnabled(true);
                drawLayout.buildDrawingCache();

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap =  drawLayout.getDrawingCache();
                        WXShare wxShare = new WXShare(Activity_BrandActivityPostcard.this);
                        // The first argument is WXSceneSession here and WXSceneTimeline for the second
                        // button; both buttons otherwise send the same captured image.
                        wxShare.shareImage(SendMessageToWX.Req.WXSceneSession, bitmap);
                        drawLayout.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        Button share2_bt = (Button) findViewById(R.id.share2_bt);
        share2_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawLayout.setDrawingCacheEnabled(true);
                drawLayout.buildDrawingCache();

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap =  drawLayout.getDrawingCache();
                        WXShare wxShare = new WXShare(Activity_BrandActivityPostcard.this);
                        wxShare.shareImage(SendMessageToWX.Req.WXSceneTimeline, bitmap);
                        drawLayout.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        startScaleAnimation();
    }

    // 以中心为基准缩小到0.9倍
    private void startScaleAnimation(){
        ScaleAnimation animation_Scale = new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        //设置动画执行的时间
        animation_Scale.setDuration(2000);
        //设置动画在执行后保持动画结束的状态
        animation_Scale.setFillAfter(true);
        //启动动画
        showLayout.setAnimation(animation_Scale);
        animation_Scale.startNow();
    }

    /**
     * Called from the response callback only when shareUrl is non-null; postcardUrl still comes
     * from the intent, and headImage and userNick keep their earlier values if the reply lacked
     * them.
     */
    private void showPostcardImages(){
        Uri uri = Uri.parse(postcardUrl);
        image.setImageURI(uri);
        image2.setImageURI(uri);

        uri = Uri.parse(shareUrl);
        qcode.setImageURI(uri);
        qcode2.setImageURI(uri);

        uri = Uri.parse(headImage);
        headImg.setImageURI(uri);

        //“来自好友XXXX的福利”
        String strTips = "来自好友" + userNick + "的福利";
        SpannableString spannableString = new SpannableString(strTips);
        //ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
        // Colors only the nickname: 4 skips the four-character prefix and length - 3 stops before
        // the three-character suffix, e.g. nick "Tom" gives length 10 and a span of 4..7.
        spannableString.setSpan(foregroundColorSpan, 4, spannableString.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameText.setText(spannableString);
    }

    // 从服务器上个人的明信片的二维码的地址
    private void loadPostcardData(){
        // Reuses the API interface declared in BrandDetail_Postcard_Fragment; no converter is
        // added, so the body arrives as a raw ResponseBody and is parsed by hand below.
        BrandDetail_Postcard_Fragment.PostcardApi api = new Retrofit.Builder()
                .baseUrl("http://www.shop.example/api/")
                .build()
                .create(BrandDetail_Postcard_Fragment.PostcardApi.class);

        // Headers carry client fields and the user id from AppConfig.uid; the params pick the
        // brand (symbol) and the article (uuid).
        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        Map<String, Object> params = new HashMap<>();
        params.put("symbol", brandTag);
        params.put("uuid", articleId);
        retrofit2.Call<ResponseBody> call = api.getActivityQr(headers, params);

        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit leaves body() null for non-2xx statuses, so those are reported with the
                // generic error toast.
                if (response.body() == null) {
                    Toast.makeText(Activity_BrandActivityPostcard.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                } else {
                    BufferedSource source = response.body().source();
                    try {
                        // Pulls the whole body into the source's buffer; clone() below reads a
                        // copy of it, leaving the buffer itself unread.
                        source.request(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = source.buffer();
                    Charset UTF8 = Charset.forName("utf-8");

                    // Without a content type the reply is dropped silently, with no toast and no
                    // update.
                    if (response.body().contentType() != null) {
                        String result = buffer.clone().readString(UTF8);

                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            // A reply with no success key is likewise ignored without any message.
                            if (jsonObject.has("success")) {
                                boolean rlt = jsonObject.getBoolean("success");
                                if (rlt) {
                                    if (jsonObject.has("data")) {
                                        JSONObject dataResult = jsonObject.getJSONObject("data");
                                        // An empty data object leaves every field unchanged and
                                        // nothing is redrawn.
                                        if (dataResult != null && dataResult.length() > 0) {
                                            //获得头像
                                            if (dataResult.has("headImage"))
                                                headImage = dataResult.getString("headImage");

                                            //获得user nickname
                                            if (dataResult.has("userNick"))
                                                userNick = dataResult.getString("userNick");

                                            //获得shareUrl
                                            if (dataResult.has("shareUrl"))
                                                shareUrl = dataResult.getString("shareUrl");

                                            // The images are refreshed only once a share link is
                                            // known.
                                            if (shareUrl != null) {
                                                showPostcardImages();
                                            }
                                        }
                                    }
                                } else {
                                    //errorMsg
                                    if (jsonObject.has("errorMsg"))
                                        Toast.makeText(Activity_BrandActivityPostcard.this, jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }

                            }
                        } catch (Exception ex) {
                            // JSON errors and any exception thrown while filling the views all end
                            // in this same generic toast.
                            Toast.makeText(Activity_BrandActivityPostcard.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                // Network failures are only logged; the postcard stays without its QR code, avatar
                // and nickname.
                t.printStackTrace();
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brandactivitypostcard);

        // Each extra is read only if present; a missing one leaves its field null.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            if(bundle.containsKey("brandTag")){
                brandTag = bundle.getString("brandTag");
            }
            if(bundle.containsKey("articleId")){
                articleId = bundle.getString("articleId");
            }

            if(bundle.containsKey("postcardUrl")){
                postcardUrl = bundle.getString("postcardUrl");
            }

            if(bundle.containsKey("activityName")){
                activityName = bundle.getString("activityName");
            }
        }

        // Views are bound here, but the data request waits for onStart.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ImmersionBar set up in initViews.
        if (immersionBar != null)
            immersionBar.destroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needsLoad) {
            needsLoad = false;
            loadPostcardData();
        }
    }
}
