/*
 * Builds a shareable product card from intent extras and lets the user share a snapshot of it to a
 * WeChat chat or to Moments. onCreate does all the work in one pass. It sets up the status bar
 * spacer and wires the back button and two share buttons that capture drawLayout. It then fills
 * the title with a marketplace icon and shows the struck-through price, coupon, share reward, QR
 * code and product image, and it computes the displayed final price. The avatar and nickname come
 * from AppConfig, not from the extras.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.base.AppConfig;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.text.DecimalFormat;

public class Activity_CommodityShare extends Activity {
    private FrameLayout drawLayout; //绘制界面的布局，代表手机截屏后的图片
    private ImageButton backButton;
    private Button shareButton1;
    private Button shareButton2;
    private TextView titleText;
    private TextView nowPriceInfoText; //京东原价或淘宝天猫原价
    private TextView nowPriceText; //卖家降价后的价格
    private TextView lastPriceText; //用户到手价格
    private LinearLayout ticketLayout; //代表显示优惠券的父类控件
    private TextView ticketText; //显示优惠券的文本
    private TextView shareGainText; //分享图片后所得奖励
    //宝贝图片
    private ImageView image;
    //二维码图片
    private ImageView qcodeImage;
    //头像
    private ImageView headImage;
    private TextView nameText;
    //控制顶部状态栏
    private ImmersionBar immersionBar;
    private String userType; //2代表京东，其余代表淘宝天猫

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_commodityshare);

        //顶部状态栏
        {
            immersionBar = ImmersionBar.with(this);
            immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

            LinearLayout layout = (LinearLayout) findViewById(R.id.statusBarView);
            // Sizes the placeholder to the status bar height so the content starts below the
            // transparent status bar.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
            layout.setLayoutParams(params);
        }

        drawLayout = (FrameLayout) findViewById(R.id.drawlayout);

        backButton = (ImageButton) findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        shareButton1 = (Button) findViewById(R.id.share1_bt);
        shareButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cache is built now and read 100 ms later on the click's thread, and it is
                // destroyed after shareImage returns, so the bitmap is only valid during that
                // call; button 2 repeats this with a different scene.
                drawLayout.setDrawingCacheEnabled(true);
                drawLayout.buildDrawingCache();

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawLayout.setDrawingCacheEnabled(true);
                        Bitmap bitmap = drawLayout.getDrawingCache();
                        WXShare wxShare = new WXShare(Activity_CommodityShare.this);
                        wxShare.shareImage(SendMessageToWX.Req.WXSceneSession, bitmap);
                        drawLayout.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        shareButton2 = (Button) findViewById(R.id.share2_bt);
        shareButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawLayout.setDrawingCacheEnabled(true);
                drawLayout.buildDrawingCache();

                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        drawLayout.setDrawingCacheEnabled(true);
                        Bitmap bitmap =  drawLayout.getDrawingCache();
                        WXShare wxShare = new WXShare(Activity_CommodityShare.this);
                        // WXSceneTimeline posts to Moments, while button 1's WXSceneSession sends
                        // to a chat.
                        wxShare.shareImage(SendMessageToWX.Req.WXSceneTimeline, bitmap);
                        drawLayout.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        titleText = (TextView) findViewById(R.id.title);
        nowPriceInfoText = (TextView) findViewById(R.id.nowPriceInfo);
        nowPriceText = (TextView) findViewById(R.id.nowPrice);
        lastPriceText = (TextView) findViewById(R.id.lastPrice);

        ticketLayout = (LinearLayout) findViewById(R.id.ticketView);
        ticketText = (TextView) findViewById(R.id.ticket);
        shareGainText = (TextView) findViewById(R.id.shareGain);
        TextView shareGainTipsText = (TextView) findViewById(R.id.shareGainTips);
        // The tip label is replaced only when the server-supplied extendParamJson has postTips,
        // with the yen sign appended after the tip; on a JSON error the layout text stays.
        if(AppConfig.extendParamJson != null && AppConfig.extendParamJson.has("postTips")){
            try {
                shareGainTipsText.setText(AppConfig.extendParamJson.getString("postTips") + " \u00A5");
            }catch(Exception ex){ }
        }

        image = (ImageView) findViewById(R.id.image);
        qcodeImage = (ImageView) findViewById(R.id.qcode);

        // Running total for the displayed final price: the final price is added to it, then the
        // coupon amount and the commission are subtracted.
        double lastPrice = 0;

        //二维码
        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey("shareUrl")) {
            String url = bundle.getString("shareUrl");
            qcodeImage.setImageURI(Uri.parse(url));
        }

        //宝贝图片
        if(bundle != null && bundle.containsKey("pict_url")) {
            String url = bundle.getString("pict_url");
            image.setImageURI(Uri.parse(url));
        }

        //获得商品类型
        if(bundle != null && bundle.containsKey("userType")) {
            // userType must be read before the title block, which picks its icon from it; a
            // missing value, or any value other than "2", takes the else branch.
            userType = bundle.getString("userType");
        }

        //获得标题
        if(bundle != null && bundle.containsKey("title")) {
            String title = bundle.getString("title");
            //添加京东或天猫图标
            if(userType!=null && userType.equalsIgnoreCase("2")) { //京东
                Drawable drawable = getResources().getDrawable(R.mipmap.jingdongxiaobiao);
                // The span over 0..2 replaces the two-character word prefixed to the title with
                // the icon, drawn 31×28 px and shifted up 2 px.
                drawable.setBounds(0, -2, 31, 28);
                ImageSpan span = new ImageSpan(drawable);  // Span that replaces text from a drawable resource
                String text = "京东 " + title;
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(span,0,2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setText(spannableString);

                nowPriceInfoText.setText("京东原价:");
            }else { //淘宝
                Drawable drawable = getResources().getDrawable(R.mipmap.tianmaobiao);
                drawable.setBounds(0, -2, 31, 28);
                ImageSpan span = new ImageSpan(drawable);  // Span that replaces text from a drawable resource
                String text = "天猫 " + title;
                SpannableString spannableString = new SpannableString(text);
                spannableString.setSpan(span,0,2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                titleText.setText(spannableString);

                nowPriceInfoText.setText("淘宝天猫原价:");
            }
        }

        //降价后的商品价格
        if(bundle != null && bundle.containsKey("zk_final_price")) {
            String price = bundle.getString("zk_final_price");
            // The price is parsed as a number for the calculation, but the struck-through text
            // shows the raw string exactly as passed.
            lastPrice = Double.valueOf(price);
            nowPriceText.setText("\u00A5" + price);
            //添加删除线条
            nowPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        }

        if(bundle != null && bundle.containsKey("coupon_info")) {
            String coupon = bundle.getString("coupon_info");
            // An empty coupon hides the ticket row but keeps its space (INVISIBLE, not GONE) and
            // leaves lastPrice unchanged.
            if(coupon==null || coupon.equalsIgnoreCase("")) {
                ticketLayout.setVisibility(View.INVISIBLE);
            } else {
                ticketLayout.setVisibility(View.VISIBLE);
                ticketText.setText(coupon);
                // The last amount before 元 is the discount: "10元无条件券" and "满99元减10元" both subtract 10.
                lastPrice -= Double.valueOf(coupon.replaceAll("^.*?([0-9.]+)元\\D*$", "$1"));
            }
        }

        if(bundle != null && bundle.containsKey("tkcommfee")) {
            String commfee = bundle.getString("tkcommfee");
            shareGainText.setText(commfee);
            // Example: price 59.9, coupon "10元无条件券" and commission "3.5" give 59.9 - 10 - 3.5 =
            // 46.4.
            lastPrice -= Double.valueOf(commfee);
        }

        // Pattern 0.00# shows two to three decimals, so 46.4 prints as 46.40 and 46.125 stays
        // 46.125.
        DecimalFormat fm = new DecimalFormat("0.00#");
        lastPriceText.setText(""+ fm.format(lastPrice));

        //头像
        headImage = (ImageView) findViewById(R.id.headimg);
        // With no head image URL configured, the avatar stays as the layout sets it.
        if(AppConfig.headImageUrl != null && !AppConfig.headImageUrl.isEmpty()) {
            headImage.setImageURI(Uri.parse(AppConfig.headImageUrl));
        }
        //来自好友XXXX的福利
        nameText = (TextView) findViewById(R.id.name);
        String strTips = "";
        // The line is only set when a nickname exists; otherwise the layout text stays and strTips
        // is left empty.
        if(AppConfig.nickName != null && !AppConfig.nickName.isEmpty()) {
            strTips = "来自好友" + AppConfig.nickName + "的福利";
            SpannableString spannableString = new SpannableString(strTips);
            //ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#FF0000"));
            // Colors only the nickname: 4 skips the four-character prefix and length - 3 stops
            // before the three-character suffix, e.g. "Ann" gives length 10 and a span of 4..7.
            spannableString.setSpan(foregroundColorSpan, 4, spannableString.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameText.setText(spannableString);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ImmersionBar created in onCreate.
        if (immersionBar != null)
            immersionBar.destroy();
    }
}
