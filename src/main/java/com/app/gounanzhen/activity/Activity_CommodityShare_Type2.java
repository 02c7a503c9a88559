/*
 * Shows a product share card built from intent extras and global AppConfig values, and lets the
 * user send a screenshot of that card through WXShare. onCreate fills the title, price, coupon and
 * sharer views synchronously. When both the title extra and a link prefix are present, it calls
 * requestShortUrl, whose asynchronous callback later puts a QR code into qrCodeView. The share
 * buttons snapshot shareContainer from its drawing cache, so the image shows whatever the views
 * hold at click time, with or without the QR code. ShortUrlApi is the Retrofit interface that both
 * this class and Activity_CommodityShare_Type3 use.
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
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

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

public class Activity_CommodityShare_Type2 extends Activity {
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
     * Read from the "userType" extra before the title is rendered. A value of "2", in any case,
     * selects the first label, icon and link prefix; any other value, or a missing extra, selects
     * the second set.
     */
    private String userType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commodityshare_type2);

        immersionBar = ImmersionBar.with(this);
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
        // Sends the card to a single WeChat chat (WXSceneSession); share2Button differs only in
        // using WXSceneTimeline.
        share1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 让控件生成缓存
                shareContainer.setDrawingCacheEnabled(true);
                shareContainer.buildDrawingCache();

                // The no-argument Handler binds to the main looper here, so the snapshot runs on
                // the UI thread 100 ms after the click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //画布设置
                        shareContainer.setDrawingCacheEnabled(true);
                        // This bitmap belongs to the drawing cache, which destroyDrawingCache
                        // releases right after, so shareImage must be done with it when it
                        // returns. The next click rebuilds the cache.
                        Bitmap bitmap = shareContainer.getDrawingCache();

                        WXShare wxshare = new WXShare(Activity_CommodityShare_Type2.this);
                        wxshare.shareImage(SendMessageToWX.Req.WXSceneSession, bitmap);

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

                        WXShare wxshare = new WXShare(Activity_CommodityShare_Type2.this);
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
        // If extendParamJson has no "attentionTips" entry, the layout's own text stays; a read failure is
        // ignored the same way.
        if(AppConfig.extendParamJson != null && AppConfig.extendParamJson.has("attentionTips")) {
            try {
                tips.setText(AppConfig.extendParamJson.getString("attentionTips") + " ¥");
            } catch (Exception e) {}
        }
        imageView = (ImageView) findViewById(R.id.image);
        qrCodeView = (ImageView) findViewById(R.id.qcode);

        // 从页面获取的内容
        final Bundle bundle = getIntent().getExtras();

        if(bundle != null && bundle.containsKey("pict_url")) {
            final String pict_url = bundle.getString("pict_url");
            imageView.setImageURI(Uri.parse(pict_url));
        }

        // This has to run before the title block below, which branches on userType.
        if(bundle != null && bundle.containsKey("userType")) {
            userType = bundle.getString("userType");
        }

        if(bundle != null && bundle.containsKey("title")) {
            final String title = bundle.getString("title");
            if(userType!=null && userType.equalsIgnoreCase("2")) {
                Drawable drawable = getResources().getDrawable(R.mipmap.jingdongxiaobiao);
                // The bounds are fixed in pixels. The ImageSpan over characters 0 to 2 replaces
                // the two-character label with the icon, and the following space stays as a gap
                // before the title.
                drawable.setBounds(0, -2, 31, 28);
                ImageSpan span =  new ImageSpan(drawable);
                SpannableString  spannable = new SpannableString("京东 " + title);
                spannable.setSpan(span, 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleView.setText(spannable);
                nowPriceInfoView.setText("京东原价:");

                // 生成二维码链接
                if(AppConfig.extendParamJson != null && AppConfig.extendParamJson.has("postToTicketPageJD")) {
                    try {
                        // The URL is prefix + num_iid + "&wx_id=" + openId + "&noreward=yes". For
                        // example, num_iid "123" and openId "o1" give prefix +
                        // "123&wx_id=o1&noreward=yes". A missing num_iid is concatenated as
                        // "null".
                        String goodsUrl = AppConfig.extendParamJson.getString("postToTicketPageJD")
                                + bundle.getString("num_iid") + "&wx_id=" + AppConfig.openId + "&noreward=yes";

                        // Returns immediately, and the QR code appears only when the reply
                        // arrives. Any exception while building the URL skips the request and
                        // leaves qrCodeView empty.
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
                if(AppConfig.extendParamJson != null && AppConfig.extendParamJson.has("postToTicketPageTB")) {
                    try {
                        String goodsUrl = AppConfig.extendParamJson.getString("postToTicketPageTB")
                                + bundle.getString("num_iid") + "&wx_id=" + AppConfig.openId + "&noreward=yes";

                        requestShortUrl(goodsUrl);
                    } catch (Exception e) {}
                }
            }
        }

        // Running total for the final price: it starts as zk_final_price, then the coupon amount
        // and tkcommfee are subtracted. Without zk_final_price it starts at 0 and ends as minus
        // the deductions.
        double lastPrice = 0.0D;
        if(bundle != null && bundle.containsKey("zk_final_price")) {
            String nowPrice = bundle.getString("zk_final_price");
            // zk_final_price must parse as a double, e.g. "99.00"; otherwise a
            // NumberFormatException propagates out of onCreate.
            lastPrice = Double.valueOf(nowPrice).doubleValue();
            nowPriceView.setText("¥" + nowPrice);

            // 中间横斜线
            nowPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG|Paint.ANTI_ALIAS_FLAG);
        }
        if(bundle != null && bundle.containsKey("coupon_info")) {
            String ticket = bundle.getString("coupon_info");

            // Empty coupon text makes the row INVISIBLE, so it still takes up space. A missing
            // coupon_info key leaves the row as the layout sets it.
            if(ticket != null && !ticket.equalsIgnoreCase("")) {
                ticketLayout.setVisibility(View.VISIBLE);

                // The replaceAll below matches only when the text has digits followed by 元 with no
                // digits after that. Otherwise it returns the text unchanged, and Double.valueOf
                // then works only for a bare number: "15" subtracts 15, and any other text throws.
                ticketView.setText(ticket);

                // The last amount before 元 is subtracted. For "20元优惠券" and "满99元减20元" that is 20.
                lastPrice -= Double.valueOf(ticket.replaceAll("^.*?([0-9.]+)元\\D*$", "$1"));
            } else {
                ticketLayout.setVisibility(View.INVISIBLE);
            }
        }
        if(bundle != null && bundle.containsKey("tkcommfee")) {
            String shareGain = bundle.getString("tkcommfee");
            shareGainView.setText(shareGain);

            lastPrice -= Double.valueOf(shareGain);
        }
        // The pattern prints at least two and at most three decimals. 99 − 20 − 3.5 = 75.5 shows
        // "75.50", 12.3456 shows "12.346", and price 10 with a 20 coupon shows "-10.00".
        DecimalFormat df = new DecimalFormat("0.00#");
        lastPriceView.setText(df.format(lastPrice) + "");

        // 分享者内容
        headImageView = (ImageView) findViewById(R.id.headimg);
        if(AppConfig.headImageUrl != null && !AppConfig.headImageUrl.isEmpty()) {
            headImageView.setImageURI(Uri.parse(AppConfig.headImageUrl));
        }
        nameView = (TextView) findViewById(R.id.name);
        if(AppConfig.nickName != null && !AppConfig.nickName.isEmpty()) {
            SpannableString sp = new SpannableString("来自好友" + AppConfig.nickName + "的福利");
            // The span runs from index 4 to length − 3. It skips the four-character prefix and the
            // three-character suffix, so only the nickname is red. For nickname "Ann" the text has
            // 10 characters and the span is 4 to 7.
            sp.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 4, sp.length() - 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(sp);
        }
    }

    /**
     * Asks the server to shorten url and, on success, draws the returned data string as the QR
     * code. Retrofit is built on each call with no converter, so the reply is read as a raw
     * ResponseBody. On Android, enqueue delivers callbacks on the main thread, which is why the
     * callbacks update views directly.
     */
    private void requestShortUrl(final String url) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://www.shop-service.example/weixin/")
                .build();

        ShortUrlApi api = retrofit.create(ShortUrlApi.class);

        Map<String, String> headerFields = new HashMap<>();
        headerFields.put("version", "2.6.4");
        headerFields.put("guid", "0123456789");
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
                // Retrofit gives a null body for non-2xx replies, so any HTTP error shows the
                // generic error_msg toast.
                if(response.body() == null){
                    Toast.makeText(Activity_CommodityShare_Type2.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource bufferedSource = response.body().source();
                try {
                    // request(Long.MAX_VALUE) pulls the whole body into the buffer; it returns
                    // false at end of stream. An IOException is only logged, and parsing continues
                    // with whatever was buffered.
                    bufferedSource.request(Long.MAX_VALUE);//获取全部内容
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = bufferedSource.buffer();
                Charset UTF8 = Charset.forName("utf-8");

                String jsonString;
                //判断内容
                if(response.body().contentType() != null) {
                    jsonString = buffer.clone().readString(UTF8);

                    try{
                        // If success is true and data is a non-empty string, the QR code is drawn.
                        // If success is false, errorMsg is shown when present. A missing success
                        // key, invalid JSON or a failed QR build changes nothing on screen.
                        JSONObject jsonObject = new JSONObject(jsonString);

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
                                if(jsonObject.has("errorMsg")) {
                                    Toast.makeText(Activity_CommodityShare_Type2.this, jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {}
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network and conversion failures only dismiss the dialog, if one exists, and log
                // the error. No message is shown, and the QR view stays empty.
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
        if (immersionBar != null)
            immersionBar.destroy();
    }

    /**
     * Form-encoded POST to fanli/shortUrl under the base URL given in requestShortUrl, carrying
     * caller-supplied headers and fields.
     */
    public interface ShortUrlApi {
        @FormUrlEncoded
        @POST("fanli/shortUrl")
        Call<ResponseBody> postShortUrl(@HeaderMap Map<String, String> header, @FieldMap Map<String, Object> params);
    }
}
