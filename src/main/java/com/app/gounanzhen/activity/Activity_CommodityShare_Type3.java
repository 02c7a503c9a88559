/*
 * Renders a product share card from intent extras and AppConfig, then shares a snapshot of it
 * through WXShare. onCreate fills every view synchronously. When a title extra and a link prefix
 * exist, it starts requestShortUrl, whose callback later draws the QR code. Besides the
 * differences named on the class, the link sent for shortening lacks Type2's "&noreward=yes"
 * suffix, and the request goes through Type2's ShortUrlApi.
 */
package com.app.gounanzhen.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.CommonUtils;
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.LoadingDialog;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONObject;

/**
 * Same card as Activity_CommodityShare_Type2, but with the activity_commodityshare layout, the
 * "postTips" tip text and the postToPageJD/postToPageTB link prefixes.
 */
public class Activity_CommodityShare_Type3 extends Activity {
    private ImmersionBar immersionBar;
    private ImageButton backButton;
    private LoadingDialog loadingDialog;
    private Button share1Button;
    private Button share2Button;
    private FrameLayout shareContainer;
    private LinearLayout ticketLayout;
    private ImageView imageView;
    private ImageView qrCodeView;
    private ImageView headImageView;
    private TextView nameView;
    private TextView titleView;
    private TextView nowPriceInfoView;
    private TextView nowPriceView;
    private TextView lastPriceView;
    private TextView ticketView;
    private TextView shareGainView;
    /**
     * Decides the label, icon and link prefix; only "2", in any case, picks the first set.
     */
    private String userType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commodityshare);

        immersionBar = ImmersionBar.with(this);
        // Makes the status bar transparent with dark icons; statusBarView below is then sized to
        // AppConfig.statusBarHeight so the content sits below the bar.
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        // 留出状态栏的位置
        LinearLayout statusBarView = (LinearLayout) findViewById(R.id.statusBarView);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
        statusBarView.setLayoutParams(params);

        // 需要分享的容器
        shareContainer = findViewById(R.id.drawlayout);

        // 返回
        backButton = findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 分享
        share1Button = (Button) findViewById(R.id.share1_bt);
        // Chat share; the second button below is the timeline variant. Both capture shareContainer
        // as it is currently drawn, so a QR code that is still loading is missing from the image.
        share1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 让控件生成缓存
                shareContainer.setDrawingCacheEnabled(true);
                shareContainer.buildDrawingCache();

                // Waits 100 ms before reading the cache built above. The runnable runs on the main
                // thread because the Handler is created there.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //画布设置
                        shareContainer.setDrawingCacheEnabled(true);
                        Bitmap bitmap = shareContainer.getDrawingCache();

                        WXShare wxshare = new WXShare(Activity_CommodityShare_Type3.this);
                        wxshare.shareImage(SendMessageToWX.Req.WXSceneSession, bitmap);

                        // Frees the cached bitmap that was just passed to shareImage, so that
                        // bitmap must not be used after this. The drawing cache stays enabled.
                        shareContainer.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        share2Button = (Button) findViewById(R.id.share2_bt);
        share2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 让控件生成缓存
                shareContainer.setDrawingCacheEnabled(true);
                shareContainer.buildDrawingCache();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //画布设置
                        shareContainer.setDrawingCacheEnabled(true);
                        Bitmap bitmap = shareContainer.getDrawingCache();

                        WXShare wxshare = new WXShare(Activity_CommodityShare_Type3.this);
                        wxshare.shareImage(SendMessageToWX.Req.WXSceneTimeline, bitmap);

                        shareContainer.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        // 分享内容
        titleView = (TextView) findViewById(R.id.title);
        nowPriceInfoView = (TextView) findViewById(R.id.nowPriceInfo);
        nowPriceView = (TextView) findViewById(R.id.nowPrice);
        lastPriceView = (TextView) findViewById(R.id.lastPrice);
        ticketLayout  = (LinearLayout) findViewById(R.id.ticketView);
        ticketView  = (TextView) findViewById(R.id.ticket);
        shareGainView  = (TextView) findViewById(R.id.shareGain);
        TextView tips = (TextView) findViewById(R.id.shareGainTips);
        // If extendParamJson has no "postTips" entry, the layout's own text stays; any read failure is
        // ignored.
        if(AppConfig.extendParamJson != null && AppConfig.extendParamJson.has("postTips")) {
            try {
                tips.setText(AppConfig.extendParamJson.getString("postTips") + " ¥");
            } catch (Exception e) {}
        }
        imageView = (ImageView) findViewById(R.id.image);
        qrCodeView = (ImageView) findViewById(R.id.qcode);

        // 从页面获取的内容
        final Bundle bundle = getIntent().getExtras();

        // Every extra is optional; a missing key leaves that view as the layout defines it.
        if(bundle != null && bundle.containsKey("pict_url")) {
            final String pict_url = bundle.getString("pict_url");
            imageView.setImageURI(Uri.parse(pict_url));
        }

        if(bundle != null && bundle.containsKey("userType")) {
            userType = bundle.getString("userType");
        }

        if(bundle != null && bundle.containsKey("title")) {
            final String title = bundle.getString("title");
            if(userType!=null && userType.equalsIgnoreCase("2")) {
                Drawable drawable = getResources().getDrawable(R.mipmap.jingdongxiaobiao);
                // Fixed pixel bounds. The ImageSpan over characters 0 to 2 swaps the two-character
                // label for the icon, and the following space stays as a gap before the title.
                drawable.setBounds(0, -2, 31, 28);
                ImageSpan span =  new ImageSpan(drawable);
                SpannableString  spannable = new SpannableString("京东 " + title);
                spannable.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(spannable);
                nowPriceInfoView.setText("京东原价:");

                // 生成二维码链接
                if(AppConfig.extendParamJson != null && AppConfig.extendParamJson.has("postToPageJD")) {
                    try {
                        // With num_iid "123" and openId "o1" this yields prefix + "123&wx_id=o1";
                        // a missing num_iid is concatenated as "null".
                        String goodsUrl = AppConfig.extendParamJson.getString("postToPageJD") + bundle.getString("num_iid") + "&wx_id=" + AppConfig.openId ;

                        // Returns at once, and the QR code arrives later in the callback. An
                        // exception while building the URL skips the request and leaves the QR
                        // view empty.
                        requestShortUrl(goodsUrl);
                    } catch (Exception e) {}
                }
            } else {
                Drawable drawable = getResources().getDrawable(R.mipmap.tianmaobiao);
                drawable.setBounds(0, -2, 31, 28);
                ImageSpan span =  new ImageSpan(drawable);
                SpannableString  spannable = new SpannableString("天猫 " + title);
                spannable.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(spannable);
                nowPriceInfoView.setText("淘宝天猫原价:");

                // 生成二维码链接
                if(AppConfig.extendParamJson != null && AppConfig.extendParamJson.has("postToPageTB")) {
                    try {
                        String goodsUrl = AppConfig.extendParamJson.getString("postToPageTB") + bundle.getString("num_iid") + "&wx_id=" + AppConfig.openId ;

                        requestShortUrl(goodsUrl);
                    } catch (Exception e) {}
                }
            }
        }

        // Starts at 0, so without zk_final_price the shown value is just minus the deductions.
        double lastPrice = 0.0D;
        if(bundle != null && bundle.containsKey("zk_final_price")) {
            String nowPrice = bundle.getString("zk_final_price");
            // zk_final_price must be numeric; a NumberFormatException from Double.valueOf
            // propagates out of onCreate.
            lastPrice = Double.valueOf(nowPrice).doubleValue();
            nowPriceView.setText("¥" + nowPrice);

            // 中间横斜线
            nowPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        }
        if(bundle != null && bundle.containsKey("coupon_info")) {
            String ticket = bundle.getString("coupon_info");

            // Empty coupon text makes the row INVISIBLE, so it still takes space; a missing key
            // keeps the layout's visibility.
            if(ticket != null && !ticket.equalsIgnoreCase("")) {
                ticketLayout.setVisibility(View.VISIBLE);

                // When the pattern below does not match, replaceAll leaves the text as is. A bare
                // "8" then subtracts 8, while coupon text without digits makes Double.valueOf
                // throw out of onCreate.
                ticketView.setText(ticket);

                // Only the last amount before 元 is subtracted. For "10元券" and "满99元减10元" that is 10.
                lastPrice -= Double.valueOf(ticket.replaceAll("^.*?([0-9.]+)元\\D*$", "$1"));
            } else {
                ticketLayout.setVisibility(View.INVISIBLE);
            }
        }
        if(bundle != null && bundle.containsKey("tkcommfee")) {
            String shareGain = bundle.getString("tkcommfee");
            shareGainView.setText(shareGain);

            // Final price = zk_final_price − coupon amount − tkcommfee, e.g. 59.9 − 10 − 2.35 =
            // 47.55.
            lastPrice -= Double.valueOf(shareGain);
        }
        // Prints at least two and at most three decimals, rounding half-even: 47.55 prints
        // "47.55", 30 prints "30.00", and 1.2346 prints "1.235".
        DecimalFormat df = new DecimalFormat("0.00#");
        lastPriceView.setText(df.format(lastPrice) + "");

        // 分享者内容
        headImageView = (ImageView) findViewById(R.id.headimg);
        // The sharer's avatar and nickname come from global AppConfig, not from the extras.
        if(AppConfig.headImageUrl != null && !AppConfig.headImageUrl.isEmpty()) {
            headImageView.setImageURI(Uri.parse(AppConfig.headImageUrl));
        }
        nameView = (TextView) findViewById(R.id.name);
        if(AppConfig.nickName != null && !AppConfig.nickName.isEmpty()) {
            // The red span runs from index 4 to length − 3, covering only the nickname between the
            // four-character prefix and the three-character suffix. Nickname "Li" gives 9
            // characters and a span of 4 to 6.
            SpannableString sp = new SpannableString("来自好友" + AppConfig.nickName + "的福利");
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 4, sp.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(sp);
        }
    }

    /**
     * Same request as Type2's requestShortUrl: a fresh Retrofit with no converters on each call,
     * callbacks on the main thread, and the returned short link rendered as the QR code.
     */
    private void requestShortUrl(final String url) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop-service.example/weixin/")
                .build();

        Activity_CommodityShare_Type2.ShortUrlApi api = retrofit.create(Activity_CommodityShare_Type2.ShortUrlApi.class);

        Map<String, String> headerFields = new HashMap<>();
        headerFields.put("version", "2.6.4");
        headerFields.put("guid", "0123456789");
        // Fixed version and guid headers plus the current AppConfig.uid; the URL goes in the form
        // field "url".
        headerFields.put("uid", AppConfig.uid);
        headerFields.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> postFields = new HashMap<>();
        postFields.put("url", url);
        Call<ResponseBody> call = api.postShortUrl(headerFields, postFields);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }
                // A null body means a non-2xx reply, which is reported with the generic error_msg
                // toast.
                if(response.body() == null){
                    Toast.makeText(Activity_CommodityShare_Type3.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource bufferedSource = response.body().source();
                try {
                    // Buffers the entire body; on IOException it only logs and parses what was
                    // read.
                    bufferedSource.request(Long.MAX_VALUE);//获取全部内容
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = bufferedSource.buffer();
                Charset UTF8 = Charset.forName("utf-8");

                String jsonString;
                //判断内容
                if(response.body().contentType() != null) {
                    // Cloning leaves the source buffer unread; a reply with no Content-Type is
                    // ignored.
                    jsonString = buffer.clone().readString(UTF8);

                    try{
                        JSONObject jsonObject = new JSONObject(jsonString);

                        // A missing success key, invalid JSON or empty data changes nothing on
                        // screen, because exceptions are swallowed.
                        if (jsonObject.has("success")) {
                            if(jsonObject.getBoolean("success")) {
                                if(jsonObject.has("data")) {
                                    String data = jsonObject.getString("data");
                                    if(data != null && !data.isEmpty()) {
                                        // 生成二维码图片
                                        Bitmap qrCodeBitmap = CommonUtils.createQrCode(data, 800, 800, "UTF-8", "H", "1", Color.BLACK, Color.WHITE);
                                        if(qrCodeBitmap != null) {
                                            qrCodeView.setImageBitmap(qrCodeBitmap);
                                        }
                                    }
                                }
                            } else { //错误提示
                                // When success is false, errorMsg is shown only if that key
                                // exists.
                                if(jsonObject.has("errorMsg")) {
                                    Toast.makeText(Activity_CommodityShare_Type3.this, jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Failures only dismiss the dialog, if one exists, and log; the user sees no
                // message.
                if(loadingDialog != null){
                    loadingDialog.dismiss();
                }

                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ImmersionBar initialized in onCreate.
        if (immersionBar != null)
            immersionBar.destroy();
    }
}
