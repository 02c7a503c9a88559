/*
 * Shows an article web page in a DWebView under a row of header buttons, and lets the user open
 * the article's product list or share the article. onCreate copies the article URL, uuid, banner,
 * title and id from the launch intent into fields before initViews runs, because the web view
 * loads articleUrl and the button handlers pass articleUuid, banner and title on. On the first
 * onStart, a form POST asks the server whether the article has products, and the reply enables the
 * product button and springs the commodity button into view, or hides it. The share and more
 * buttons post for share data, fill the single shareInfo object and show a PostShareDialog, whose
 * callbacks this activity implements.
 */
package com.app.gounanzhen.activity;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.animation.SpringAnimation;
import android.support.animation.SpringForce;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.adapter.Model.ShareInfo;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.base.JsBridge;
import com.app.gounanzhen.dialog.PostShareDialog;
import com.gyf.barlibrary.ImmersionBar;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONObject;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class Activity_Article extends Activity implements PostShareDialog.PostShareListener {
    private DWebView webView;
    private ImmersionBar statusBar;
    private String articleUrl, articleUuid, banner, title, articleId;
    private Button productButton, backButton, shareButton, moreButton;
    private ImageButton commodityButton;
    /**
     * Keeps onStart from repeating the product-flag request, so it runs once per activity instance
     * and not on every return from another screen.
     */
    private boolean needLoad = true;
    /**
     * Created on the first successful share reply and reused for later ones.
     */
    private PostShareDialog shareDialog;
    /**
     * One object, overwritten field by field by each share reply; onPost reads its thumbUrl.
     */
    private ShareInfo shareInfo = new ShareInfo();

    /**
     * Form-encoded POST relative to the Retrofit base URL, with headers and fields passed as maps;
     * the raw ResponseBody is parsed by hand because no converter is installed.
     */
    public interface CommodityFlagApi {
        @POST("article/flagArticleFlSku")
        @FormUrlEncoded
        Call<ResponseBody> fetchCommodityFlag (
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, Object> params);
    }

    /**
     * Same request shape as CommodityFlagApi, against the share endpoint.
     */
    public interface ShareApi {
        @POST("article/getArticleShareUrl")     //文章分享
        @FormUrlEncoded
        Call<ResponseBody> fetchShareUrl (
                @HeaderMap Map<String, String> headers,
                @FieldMap Map<String, Object> params);
    }

    /**
     * Must run after setContentView, since every view here is looked up by id.
     */
    private void initViews() {
        statusBar = ImmersionBar.with(this);
        statusBar.transparentStatusBar().statusBarDarkFont(true).init();
        initWebView();

        LinearLayout linearLayout = findViewById(R.id.statusBarView);
        // The spacer view is given the status bar's height in pixels, so the content below starts
        // under the now transparent status bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
        linearLayout.setLayoutParams(params);

        // The share and more buttons both send the same share request.
        shareButton = findViewById(R.id.share_bt);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Article.this.loadArticleAndShowDialog();
            }
        });
        // The product and commodity buttons both open Activity_SkuPage with the same three extras;
        // any extra absent from the launch intent is passed on as null.
        productButton = findViewById(R.id.product_bt);
        productButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("articleUuid", articleUuid);
                intent.putExtra("banner", banner);
                intent.putExtra("title", title);
                intent.setClass(Activity_Article.this, Activity_SkuPage.class);
                startActivity(intent);
            }
        });
        backButton = findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Article.this.finish();
            }
        });
        moreButton = findViewById(R.id.more_bt);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_Article.this.loadArticleAndShowDialog();
            }
        });

        commodityButton = findViewById(R.id.commodity_bt);
        commodityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("articleUuid", articleUuid);
                intent.putExtra("banner", banner);
                intent.putExtra("title", title);
                intent.setClass(Activity_Article.this, Activity_SkuPage.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The JsBridge is registered before any URL loads, so the page's scripts can reach it from the
     * start; the cache is cleared so the article is fetched fresh.
     */
    private void initWebView() {
        final JsBridge bridge = new JsBridge();
        webView = findViewById(R.id.webView);

        webView.setJavascriptInterface(bridge);

        webView.clearCache(true);
        // After every page finish, the JavaScript handler addValue is called with 1 and "hello";
        // its returned value is ignored.
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // addValue
                // 通过回调，得到js函数返回结果

                webView.callHandler("addValue", new Object[]{1, "hello"}, new OnReturnValue() {

                    @Override
                    public void onValue(String retValue) {
                    }

                });

            }
        };
        webView.setWebViewClient(client);
        // articleUrl stays null when the launch extras lack articleDetail, and then nothing is
        // loaded.
        if (articleUrl != null && !articleUrl.isEmpty()) {
            webView.loadUrl(articleUrl);
        }
    }

    /**
     * Places the button 1000 px below its spot at zero alpha, then springs translationY back to 0
     * with very low stiffness and low bouncy damping, so it rises slowly and overshoots a little;
     * meanwhile alpha fades from 0 to 1 over 300 ms after a 100 ms delay.
     */
    private void showCommodityButton() {
        commodityButton.setVisibility(View.VISIBLE);
        commodityButton.setTranslationY(1000);
        commodityButton.setAlpha(0F);
        SpringAnimation animation = new SpringAnimation(commodityButton, SpringAnimation.TRANSLATION_Y, 0);
        animation.getSpring().setStiffness(SpringForce.STIFFNESS_VERY_LOW);
        animation.getSpring().setDampingRatio(SpringForce.DAMPING_RATIO_LOW_BOUNCY);

        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(0.0F, 1.0F);
        alphaAnimator.setDuration(300);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float ani = (float) animation.getAnimatedValue();
                commodityButton.setAlpha(ani);
            }
        });
        alphaAnimator.setStartDelay(100);
        alphaAnimator.start();
        animation.start();
    }

    /**
     * Builds a new Retrofit instance on each call; the headers carry a fixed version and guid plus
     * AppConfig.uid, and the single form field is the article uuid.
     */
    private void loadCommodityFlag() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.shop.example/api/")
                .build();

        CommodityFlagApi commodityFlagApi = retrofit.create(CommodityFlagApi.class);
        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", articleUuid);

        Call<ResponseBody> call = commodityFlagApi.fetchCommodityFlag(headers, params);

        // The call runs in the background; Retrofit on Android delivers these callbacks on the
        // main thread, which is why they can touch views and show toasts.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit gives a null body for non-2xx responses, and the generic error message
                // is shown.
                if (response.body() == null) {
                    Toast.makeText(Activity_Article.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                BufferedSource source = response.body().source();
                // request(Long.MAX_VALUE) pulls the whole body into the source's buffer; a read
                // error is only printed, and parsing goes on with whatever was buffered.
                try {
                    // buffer the entire body
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = source.buffer();

                Charset charset = Charset.forName("utf-8");
                // With no declared content type the reply is skipped without any message.
                if (response.body().contentType() != null) {
                    // Reads a clone so the buffer is not consumed; the text is always decoded as
                    // UTF-8, whatever charset the header names.
                    String body = buffer.clone().readString(charset);

                    try {
                        JSONObject bodyObject = new JSONObject(body);
                        // Expected reply: {"success": true, "data": {"flag": "1"}} or {"success":
                        // false, "errorMsg": "..."}; a reply without success, or with empty data
                        // or no flag, changes nothing.
                        if (bodyObject.has("success")) {
                            if (bodyObject.getBoolean("success")) {
                                if (bodyObject.has("data")) {
                                    JSONObject data = bodyObject.getJSONObject("data");
                                    if (data != null && data.length() > 0) {
                                        if (data.has("flag")) {
                                            String flag = data.getString("flag");
                                            // Only "1" counts as having products; for example "0"
                                            // disables the product button and makes the commodity
                                            // button INVISIBLE, which keeps its layout space.
                                            if (flag != null && flag.equalsIgnoreCase("1")) {
                                                productButton.setEnabled(true);
                                                showCommodityButton();
                                            } else {
                                                productButton.setEnabled(false);
                                                commodityButton.setVisibility(View.INVISIBLE);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (bodyObject.has("errorMsg")) {
                                    Toast.makeText(Activity_Article.this, bodyObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Malformed JSON or a field of the wrong type ends up here with the
                        // generic error message.
                        Toast.makeText(Activity_Article.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is only logged, and the buttons keep their current state.
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends the share request on every tap, with the same headers and uuid field as
     * loadCommodityFlag, and parses the reply the same way.
     */
    private void loadArticleAndShowDialog() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.shop.example/api/")
                .build();

        ShareApi api = retrofit.create(ShareApi.class);
        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        Map<String, Object> params = new HashMap<>();
        params.put("uuid", articleUuid);

        Call<ResponseBody> call = api.fetchShareUrl(headers, params);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    Toast.makeText(Activity_Article.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                BufferedSource source = response.body().source();
                try {
                    // buffer the entire body
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = source.buffer();

                Charset charset = Charset.forName("utf-8");
                if (response.body().contentType() != null) {
                    String body = buffer.clone().readString(charset);

                    try {
                        JSONObject bodyObject = new JSONObject(body);
                        if (bodyObject.has("success")) {
                            if (bodyObject.getBoolean("success")) {
                                if (bodyObject.has("data")) {
                                    JSONObject data = bodyObject.getJSONObject("data");
                                    if (data != null && data.length() > 0) {
                                        // Each key present overwrites one shareInfo field; absent
                                        // keys leave values from an earlier reply in place, since
                                        // the same object is reused.
                                        if (data.has("articleDetail")) {
                                            shareInfo.shareUrl = data.getString("articleDetail");
                                        }
                                        if (data.has("subTitle")) {
                                            shareInfo.content = data.getString("subTitle");
                                        }
                                        if (data.has("title")) {
                                            shareInfo.title = data.getString("title");
                                        }
                                        // The image URL sits one level deeper, under
                                        // data.imgMeta.imageUrl.
                                        if (data.has("imgMeta")) {
                                            JSONObject imgMeta = data.getJSONObject("imgMeta");
                                            if (imgMeta != null && imgMeta.has("imageUrl")) {
                                                shareInfo.imageUrl = imgMeta.getString("imageUrl");
                                            }
                                        }
                                        if (data.has("shareQr")) {
                                            shareInfo.thumbUrl = data.getString("shareQr");
                                        }

                                        // The dialog and its listener are set up only once; later
                                        // replies update shareInfo and show the same dialog again.
                                        if (shareDialog == null) {
                                            shareDialog = new PostShareDialog(Activity_Article.this);
                                            shareDialog.listener = Activity_Article.this;
                                            shareDialog.setShareInfo(shareInfo);
                                        }
                                        // Reached only when success is true and data is non-empty,
                                        // so a failed or empty reply never opens the dialog.
                                        shareDialog.show();
                                    }
                                }
                            } else {
                                if (bodyObject.has("errorMsg")) {
                                    Toast.makeText(Activity_Article.this, bodyObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(Activity_Article.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Opens the poster screen with the banner as picUrl, the title, and the shareQr URL from the
     * latest share reply, which is null if no reply has set it.
     */
    @Override
    public void onPost() {
        Intent intent = new Intent();
        intent.putExtra("picUrl", banner);
        intent.putExtra("title", title);
        intent.putExtra("shareQr", shareInfo.thumbUrl);
        intent.setClass(this, Activity_ArticleShare.class);
        startActivity(intent);
    }

    /**
     * Passes the share type and info chosen in the dialog straight to WXShare.shareWebpage.
     */
    @Override
    public void onShare(int shareType, ShareInfo info) {
        new WXShare(this).shareWebpage(shareType, info);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle.containsKey("articleDetail")) {
            articleUrl = bundle.getString("articleDetail");
            // The suffix is appended as one more query parameter; for example, ".../detail?id=5"
            // becomes ".../detail?id=5&platform=android".
            articleUrl += "&platform=android";
        }
        if (bundle.containsKey("articleUuid")) {
            articleUuid = bundle.getString("articleUuid");
        }
        if (bundle.containsKey("banner")) {
            banner = bundle.getString("banner");
        }
        if (bundle.containsKey("title")) {
            title = bundle.getString("title");
        }
        if (bundle.containsKey("articleId")) {
            articleId = bundle.getString("articleId");
        }

        // Runs after all extras are read, because initWebView loads articleUrl and the click
        // handlers capture the other fields.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (statusBar != null) {
            // Releases the ImmersionBar set up in initViews.
            statusBar.destroy();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // First onStart: needLoad goes from true to false and the request is sent; coming back
        // from Activity_SkuPage calls onStart again, but the check now skips it.
        if (needLoad) {
            needLoad = false;
            loadCommodityFlag();
        }
    }
}
