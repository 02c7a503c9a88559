/*
 * Runs a search-and-share screen that turns pasted or typed text into a single product lookup.
 * Text reaches the router from the clipboard on every resume or from the keyboard search action
 * and the search button. The router sends text containing any of AppConfig.keywordMarkers to
 * searchCoupon. Otherwise it calls searchProduct or opens Activity_SkuSearch. Both search calls
 * ask the server for one record and open Activity_BrandCommodity only when exactly one item comes
 * back. The more button fetches share data into shareModel and shows a ShareDialog whose listener
 * is this activity, and the banner asks a server for a URL that openJdApp then opens through the
 * Kepler SDK.
 */
package com.app.gounanzhen.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Retrofit;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.adapter.Model.BrandCommodityModelParcelable;
import com.app.gounanzhen.adapter.Model.ShareInfo;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.LoadingDialog;
import com.app.gounanzhen.dialog.ShareDialog;
import com.app.gounanzhen.fragment.BlankFragment;
import com.app.gounanzhen.fragment.JianJianSheng_Fragment;
import com.app.gounanzhen.fragment.ShengQianGou_Fragment;
import com.app.gounanzhen.view.ETextWithDelete;
import com.gyf.barlibrary.ImmersionBar;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KelperTask;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ShareDialog.OnShareListener so the dialog built in loadShareInfo can call back into
 * onShare when the user picks a share target.
 */
public class Activity_OneToOne extends AppCompatActivity implements ShareDialog.OnShareListener {

    /**
     * Retrofit endpoint for fetching share data: a form-encoded POST to share/oneonone relative to
     * the base URL, with headers supplied as a map per call.
     */
    public interface ShareApi{
        @FormUrlEncoded
        @POST("share/oneonone")
        Call<ResponseBody> shareOneToOne(@HeaderMap Map<String,String> headerParams,
                                         @FieldMap Map<String, Object> params);
    }

    /**
     * Retrofit endpoint used only by searchProduct; it posts the same header map as the other
     * calls and the query fields as a form body.
     */
    public interface SearchApi{
        @FormUrlEncoded
        @POST("pk/jf/search")
        Call<ResponseBody> searchProducts(@HeaderMap Map<String,String> headerParams,
                                          @FieldMap Map<String, Object> params);
    }

    /**
     * Index of the tab last clicked, starting at 0. When it is 1, a plain search to
     * Activity_SkuSearch carries an extra searchType of "1".
     */
    private int selectedTab;
    /**
     * Kept so onDestroy can release the status bar settings that onCreate applied.
     */
    private ImmersionBar immersionBar;
    private FragmentPagerItems pagerItems;
    /**
     * Created lazily by the two search handlers in onCreate, so it stays null until the first
     * typed search. The clipboard path calls the search methods without creating it, which is why
     * every callback null-checks it before dismissing.
     */
    private LoadingDialog loadingDialog;
    private Button searchButton, moreButton;
    private ImageButton backButton;
    /**
     * Built on the first successful share reply and reused afterwards. setShareInfo runs only when
     * the dialog is created; later replies write new values into the same shareModel object
     * instead.
     */
    private ShareDialog shareDialog;
    /**
     * Single instance filled by loadShareInfo. Fields missing from a later reply keep the values
     * from an earlier one.
     */
    private ShareInfo shareModel = new ShareInfo();
    private ETextWithDelete searchEdit;
    private SmartTabLayout tabLayout;
    private ImageView jdBanner;
    private ImageView helpImage, ruleImage;
    private ImageView searchIcon;
    /**
     * Holds the task returned by openJDUrlPage. The status callback clears it on the UI thread
     * whenever the reported status is not 1.
     */
    private KelperTask openedJdTask;

    /**
     * Two entries, so the pager and tab strip get two tabs; the strings only label the tabs.
     */
    private String[] tabTitles = {"", ""};

    /**
     * Looks up one item by keyword through JianJianSheng_Fragment.KeywordSearchApi and builds a
     * BrandCommodityModelParcelable from the first result for the detail screen. A new Retrofit
     * instance is built on every call, and the result arrives asynchronously; Retrofit on Android
     * delivers callbacks on the main thread, so the UI work inside them is allowed.
     */
    private void searchCoupon(String keywords) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://www.shop.example/api/").build();
        JianJianSheng_Fragment.KeywordSearchApi keywordSearchApi = retrofit.create(JianJianSheng_Fragment.KeywordSearchApi.class);

        Map<String, String> headerParams = new HashMap<>();
        // The four headers are rebuilt the same way in every request method of this class; uid is
        // read from AppConfig at call time.
        headerParams.put("version", "2.6.4");
        headerParams.put("guid", "0123456789");
        headerParams.put("uid", AppConfig.uid);
        headerParams.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        // Asking for page 1 with one record per page matches the parser below, which accepts only
        // a one-element array.
        params.put("toPage", "1");
        params.put("recordsPerPage", "1");
        params.put("", keywords);
        params.put("sortType", "0");
        params.put("queryType", "0");
        params.put("showCoupon", "0");
        params.put("orderType", "0");

        retrofit2.Call<ResponseBody> callResult = keywordSearchApi.searchByKeyword(headerParams, params);
        callResult.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Dismissing first means the loading dialog closes on every reply path, including
                // the early returns below.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.body() == null) {
                    Toast.makeText(Activity_OneToOne.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // Pulls the whole body into the source's buffer and then reads from a clone, so
                // the string is read without consuming the original buffer. An IOException while
                // buffering is only logged, and parsing continues with whatever bytes were read.
                BufferedSource source = response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = source.buffer();
                Buffer cloneBuffer = buffer.clone();
                Charset charset = Charset.forName("utf-8");
                // A reply without a content type ends here silently; the loading dialog is already
                // dismissed by this point.
                if(response.body().contentType() == null)
                    return;
                String jsonString = cloneBuffer.readString(charset);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    // Expected shape is {success, data:{data:[item]}, errorMsg}. A reply with no
                    // success key does nothing at all.
                    if(json.has("success")){
                        if(json.getBoolean("success")){
                            if(!json.has("data"))
                                return;
                            JSONObject dataObject = json.getJSONObject("data");
                            // A missing or empty data object falls to the else branch and shows
                            // the no-results toast. A present object whose inner array is missing
                            // makes getJSONArray throw, which ends in the generic error toast.
                            if(dataObject != null && dataObject.length() > 0){
                                JSONArray array = dataObject.getJSONArray("data");
                                // Zero results or more than one both return silently, with no
                                // toast.
                                if(array == null || array.length() != 1)
                                    return;
                                JSONObject obj = array.getJSONObject(0);
                                BrandCommodityModelParcelable brandCommodityModel = new BrandCommodityModelParcelable();
                                String auctionId = "";
                                if(obj.has("auctionId")){
                                    auctionId = obj.getString("auctionId");
                                }
                                if(obj.has("title")){
                                    brandCommodityModel.title = obj.getString("title");
                                }
                                // Prices are parsed as doubles and formatted with at least two and
                                // at most three decimals, for example 12.5 gives "12.50" and
                                // 12.3456 gives "12.346". A non-numeric value throws
                                // NumberFormatException, which the outer catch turns into the
                                // error toast.
                                if(obj.has("reservePrice")){
                                    double price = Double.valueOf(obj.getString("reservePrice"));
                                    String priceStr = new DecimalFormat("0.00#").format(price);
                                    brandCommodityModel.reservePrice = priceStr + "";
                                }
                                if(obj.has("zkPrice")){
                                    double zkPrice = Double.valueOf(obj.getString("zkPrice"));
                                    String zkPriceStr = new DecimalFormat("0.00#").format(zkPrice);
                                    brandCommodityModel.zkPrice = zkPriceStr + "";
                                }
                                if(obj.has("pictUrl")){
                                    brandCommodityModel.itemPic = obj.getString("pictUrl");
                                }
                                String monthSales = "";
                                if(obj.has("")){
                                    monthSales = obj.getString("");
                                }else{
                                    monthSales = "0";
                                }
                                brandCommodityModel.volume = monthSales;
                                if(obj.has("shopTitle")){
                                    brandCommodityModel.nick = obj.getString("shopTitle");
                                }
                                // status is set to "0" before the commission test, so in the
                                // condition below only the presence of tkCommFeeValue and of a
                                // parsed zkPrice decide whether a fee is computed. Without them
                                // the fee stays "0".
                                brandCommodityModel.status = "0";
                                if(obj.has("couponAmount")){
                                    String couponPrice = obj.getString("couponAmount");
                                    // A zero coupon is stored as null rather than a string, for
                                    // example "0.00" parses to 0 and gives null, while "5" is kept
                                    // as "5". A non-numeric amount throws into the outer catch.
                                    if(Float.valueOf(couponPrice) != 0){
                                        brandCommodityModel.coupon = couponPrice + "";
                                    }else{
                                        brandCommodityModel.coupon = null;
                                    }
                                }else{
                                    brandCommodityModel.coupon = null;
                                }
                                String commission = "0";
                                if(obj.has("tkCommFeeValue") && brandCommodityModel.status != null && brandCommodityModel.zkPrice != null){
                                    double fee = Double.valueOf(obj.getString("tkCommFeeValue"));
                                    commission = new DecimalFormat("0.00#").format(fee) + "";
                                }
                                brandCommodityModel.tkCommFee = commission;
                                // Every field is parsed before this check, but without an
                                // auctionId nothing is opened and no message is shown.
                                if(auctionId == null || auctionId.isEmpty()){
                                    return;
                                }

                                // The detail screen receives both the id and the parcelable model
                                // built above.
                                Intent intent = new Intent();
                                intent.putExtra("auctionId", auctionId);
                                intent.putExtra("model", brandCommodityModel);
                                intent.setClass(Activity_OneToOne.this, Activity_BrandCommodity.class);
                                startActivity(intent);
                            }else{
                                Toast.makeText(Activity_OneToOne.this, "搜索未找到优惠信息,换个词再来试试呗", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }else{
                            if(!json.has("errorMsg"))
                                return;
                            Toast.makeText(Activity_OneToOne.this, json.getString("errorMsg"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(Activity_OneToOne.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                }
            }

            // Network failures are only logged and close the loading dialog; the user sees no
            // message.
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Like searchCoupon but through SearchApi, asking for one record sorted by price. It hands the
     * detail screen only an id, with no model.
     */
    private void searchProduct(String keywords) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://www.shop.example/api/").build();
        SearchApi searchApi = retrofit.create(SearchApi.class);

        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("version", "2.6.4");
        headerParams.put("guid", "0123456789");
        headerParams.put("uid", AppConfig.uid);
        headerParams.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        params.put("pageIndex", "1");
        params.put("pageSize", "1");
        params.put("", keywords);
        params.put("sortName", "price");
        params.put("sort", "");

        retrofit2.Call<ResponseBody> callResult = searchApi.searchProducts(headerParams, params);
        callResult.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if (response.body() == null) {
                    Toast.makeText(Activity_OneToOne.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                BufferedSource source = response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = source.buffer();
                Buffer cloneBuffer = buffer.clone();
                Charset charset = Charset.forName("utf-8");
                if(response.body().contentType() == null)
                    return;
                String jsonString = cloneBuffer.readString(charset);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    if(json.has("success")){
                        if(json.getBoolean("success")){
                            if(!json.has("data"))
                                return;
                            JSONObject dataObject = json.getJSONObject("data");
                            if(dataObject != null && dataObject.length() > 0){
                                // Here a missing inner array returns silently; in searchCoupon the
                                // same case throws and ends in the error toast.
                                if(!dataObject.has("data"))
                                    return;
                                JSONArray array = dataObject.getJSONArray("data");
                                if(array == null || array.length() != 1)
                                    return;
                                JSONObject obj = array.getJSONObject(0);
                                if(!obj.has(""))
                                    return;
                                String auctionId = obj.getString("");

                                Intent intent = new Intent();
                                intent.putExtra("auctionId", auctionId);
                                // Passes a userType extra of "2" and no model, so the detail
                                // screen gets only the id and this flag.
                                intent.putExtra("userType", "2");
                                intent.setClass(Activity_OneToOne.this, Activity_BrandCommodity.class);
                                startActivity(intent);
                            }else{
                                Toast.makeText(Activity_OneToOne.this, "搜索未找到优惠信息,换个词再来试试呗", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }else{
                            if(!json.has("errorMsg"))
                                return;
                            Toast.makeText(Activity_OneToOne.this, json.getString("errorMsg"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(Activity_OneToOne.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                t.printStackTrace();
            }
        });
    }

    /**
     * Fetches share data with an empty form body. On success it copies whichever fields are
     * present into shareModel and shows the share dialog.
     */
    private void loadShareInfo() {
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://www.shop.example/api/").build();
        ShareApi shareApi = retrofit.create(ShareApi.class);

        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("version", "2.6.4");
        headerParams.put("guid", "0123456789");
        headerParams.put("uid", AppConfig.uid);
        headerParams.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> params = new HashMap<>();

        retrofit2.Call<ResponseBody> callResult = shareApi.shareOneToOne(headerParams, params);
        callResult.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Unlike the search callbacks, this one never dismisses loadingDialog on normal
                // paths; it only does so in the catch block below.
                if (response.body() == null) {
                    Toast.makeText(Activity_OneToOne.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                BufferedSource source = response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = source.buffer();
                Buffer cloneBuffer = buffer.clone();
                Charset charset = Charset.forName("utf-8");
                if(response.body().contentType() == null)
                    return;
                String jsonString = cloneBuffer.readString(charset);
                try {

                    JSONObject json = new JSONObject(jsonString);
                    if(json.has("success")){
                        if(json.getBoolean("success")){
                            if(!json.has("data"))
                                return;
                            JSONObject data = json.getJSONObject("data");
                            if(data == null)
                                return;
                            if(data.has("shareUrl")){
                                shareModel.shareUrl = data.getString("shareUrl");
                            }
                            if(data.has("desc")){
                                shareModel.content = data.getString("desc");
                            }
                            if(data.has("title")){
                                shareModel.title = data.getString("title");
                            }
                            if(data.has("imageUrl")){
                                shareModel.imageUrl = data.getString("imageUrl");
                            }

                            // Created only once, with this activity as listener; a second tap on
                            // the more button reuses it.
                            if(shareDialog == null){
                                shareDialog = new ShareDialog(Activity_OneToOne.this);
                                shareDialog.listener = Activity_OneToOne.this;
                                shareDialog.setShareInfo(shareModel);
                            }
                            // Shown on every successful reply, so each tap of the more button
                            // needs its own round trip before the dialog appears.
                            shareDialog.show();
                        }else{
                            if(!json.has("errorMsg"))
                                return;
                            Toast.makeText(Activity_OneToOne.this, json.getString("errorMsg"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                }
            }

            // Failures are only logged; the share dialog simply does not appear.
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Runs from onResume, so it fires each time the screen returns to the foreground. Only the
     * first clip item is used, and only if it has non-empty text.
     */
    private void checkClipboard() {
        // 粘贴板
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // 剪贴的数据
        ClipData primaryClip = clipboardManager.getPrimaryClip();
        // 判断非空
        if (primaryClip != null && primaryClip.getItemCount() > 0) {
            // 取第0个数据的文字
            CharSequence text = primaryClip.getItemAt(0).getText();
            if (text != null) {
                String inputStr = text.toString();
                if (!inputStr.isEmpty()) {
                    // Puts the clipboard text into the search box so the user sees what is being
                    // searched, then hides the keyboard.
                    searchEdit.setText(inputStr);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                    // Replaces the clipboard content with a new plain-text clip so the text just
                    // read is not picked up again on the next resume.
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(null, ""));

                    // The flag is set by the first marker found in the text, and the loop stops
                    // there. A null or empty marker array leaves it false.
                    boolean isBQJ = false;
                    if (AppConfig.keywordMarkers != null && AppConfig.keywordMarkers.length > 0) {
                        for (int i = 0; i < AppConfig.keywordMarkers.length; i++){
                            String searchWord = AppConfig.keywordMarkers[i];
                            if (inputStr.contains(searchWord)){
                                isBQJ = true;
                                break;
                            }
                        }
                    }
                    // Unlike the typed-search handlers, this path starts the request without
                    // showing a loading dialog, and it never falls back to Activity_SkuSearch.
                    if (isBQJ){
                        searchCoupon(inputStr);
                    } else if (inputStr.contains("")) {
                        searchProduct(inputStr);
                    }
                }
            }
        }
    }

    /**
     * Asks the server at AppConfig.transferServer to return a URL for AppConfig.jdBannerUrl,
     * sending the openId and a fixed channelId. It reuses the ShengQianGou_Fragment.TransferUrlApi
     * interface with a fresh Retrofit instance.
     */
    private void requestJdBanner() {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppConfig.transferServer).build();
        ShengQianGou_Fragment.TransferUrlApi api = retrofit.create(ShengQianGou_Fragment.TransferUrlApi.class);

        Map<String, String> headerParams = new HashMap<>();
        headerParams.put("version", "2.6.4");
        headerParams.put("guid", "0123456789");
        headerParams.put("uid", AppConfig.uid);

        Map<String, Object> params = new HashMap<>();
        params.put("url", AppConfig.jdBannerUrl);
        params.put("wxid", AppConfig.openId);
        params.put("channelId", "1001");
        retrofit2.Call<ResponseBody> callResult = api.transferUrl(headerParams, params);
        callResult.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                if (response.body() == null) {
                    Toast.makeText(Activity_OneToOne.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                BufferedSource source = response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = source.buffer();
                Buffer cloneBuffer = buffer.clone();
                Charset charset = Charset.forName("utf-8");
                if(response.body().contentType() == null)
                    return;
                String jsonString = cloneBuffer.readString(charset);
                try {
                    JSONObject json = new JSONObject(jsonString);
                    // The returned URL is read from the top-level data field, with no success
                    // check. A missing field does nothing, and an empty string returns before
                    // openJdApp is called.
                    if(json.has("data")){
                        String jdUrl = json.getString("data");
                        if(jdUrl == null || jdUrl.isEmpty())
                            return;
                        openJdApp(jdUrl);
                    }
                } catch (Exception e) {
                    Toast.makeText(Activity_OneToOne.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                }
            }

            // Failures are only logged; tapping the banner then appears to do nothing.
            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Called by ShareDialog through the listener set in loadShareInfo. It forwards the chosen
     * share type and the data to WXShare.
     */
    @Override
    public void onShare(int type, ShareInfo info) {
        new WXShare(this).shareWebpage(type, info);
    }

    /**
     * Opens the URL through the Kepler SDK web-view service and keeps the returned task in
     * openedJdTask. Any exception thrown while opening is logged and swallowed.
     */
    public void openJdUrl(String jdUrl) {
        try {
            openedJdTask = KeplerApiManager.getWebViewService().openJDUrlPage(
                    jdUrl,
                    new KeplerAttachParameter(),
                    Activity_OneToOne.this,
                    new OpenAppAction() {
                        @Override
                        public void onStatus(final int i) {
                            // The status callback is posted to the UI thread so openedJdTask is
                            // only ever written there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (i != 1) {
                                        openedJdTask = null;
                                    }
                                }
                            });
                        }
                    },
                    15);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getPackageInfo throws when the named package is not installed, and the catch turns that into
     * false. Only an installed package leads to openJdUrl; otherwise a short toast is shown.
     */
    public void openJdApp(String jdUrl) {
        boolean isInstalled = false;
        try {
            isInstalled = getPackageManager().getPackageInfo("com.jingdong.app.mall", 0) != null;
        } catch (Exception e) {
            isInstalled = false;
        }

        if (isInstalled){
            openJdUrl(jdUrl);
        }else{
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the screen and wires the routing. The keyboard search action and the search button
     * run the same three-way routing, the more button loads share data, the banner runs the URL
     * request, the rule image opens a web page, and tab clicks restyle the search bar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_tab_jianjiansheng);
        immersionBar = ImmersionBar.with(this);
        // The status bar is made transparent, so the layout draws under it. The spacer view sized
        // below pushes the content down by AppConfig.statusBarHeight.
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();
        LinearLayout statusBarView = (LinearLayout)findViewById(R.id.statusBarView);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
        statusBarView.setLayoutParams(lp);

        searchEdit = (ETextWithDelete)findViewById(R.id.content_edit);
        // Reacts only to IME_ACTION_SEARCH and always returns false, leaving the event unconsumed
        // for any default handling.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                    // Only non-empty text is routed; the routing below is the same as in the
                    // search button handler.
                    if(!searchEdit.getText().toString().equalsIgnoreCase("")){
                        boolean isBQJ = false;
                        if (AppConfig.keywordMarkers != null && AppConfig.keywordMarkers.length > 0) {
                            for (int i = 0; i < AppConfig.keywordMarkers.length; i++) {
                                String searchWord = AppConfig.keywordMarkers[i];
                                if (searchEdit.getText().toString().contains(searchWord)) {
                                    isBQJ = true;
                                    break;
                                }
                            }
                        }
                        // In both request branches the loading dialog is created on first use and
                        // shown before the request starts; the request's callback dismisses it.
                        if (isBQJ) {
                            if (loadingDialog == null) {
                                loadingDialog = new LoadingDialog(Activity_OneToOne.this);
                            }
                            loadingDialog.show();

                            searchCoupon(searchEdit.getText().toString());
                        } else if (searchEdit.getText().toString().contains("")) {
                            if (loadingDialog == null) {
                                loadingDialog = new LoadingDialog(Activity_OneToOne.this);
                            }
                            loadingDialog.show();

                            searchProduct(searchEdit.getText().toString());
                        } else {

                            // The fallback opens the general search screen with the typed
                            // keywords, and adds searchType "1" when the second tab is selected.
                            Intent intent = new Intent();
                            if (selectedTab == 1) {
                                intent.putExtra("searchType", "1");
                            }
                            intent.putExtra("searchKeywords", searchEdit.getText().toString());
                            intent.setClass(Activity_OneToOne.this, Activity_SkuSearch.class);
                            startActivity(intent);
                        }
                    }
                }
                return false;
            }
        });
        // Runs the same routing as the keyboard action. This handler hides the keyboard before
        // checking the text, so it closes even when the box is empty.
        searchButton = (Button)findViewById(R.id.button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

                if(!searchEdit.getText().toString().isEmpty()){
                    boolean isBQJ = false;
                    if (AppConfig.keywordMarkers != null && AppConfig.keywordMarkers.length > 0) {
                        for (int i = 0; i < AppConfig.keywordMarkers.length; i++) {
                            String searchWord = AppConfig.keywordMarkers[i];
                            if (searchEdit.getText().toString().contains(searchWord)) {
                                isBQJ = true;
                                break;
                            }
                        }
                    }
                    if (isBQJ) {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(Activity_OneToOne.this);
                        }
                        loadingDialog.show();

                        searchCoupon(searchEdit.getText().toString());
                    } else if (searchEdit.getText().toString().contains("")) {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(Activity_OneToOne.this);
                        }
                        loadingDialog.show();

                        searchProduct(searchEdit.getText().toString());
                    } else {

                        Intent intent = new Intent();
                        intent.putExtra("searchKeywords", searchEdit.getText().toString());
                        if (selectedTab == 1) {
                            intent.putExtra("searchType", "1");
                        }
                        intent.setClass(Activity_OneToOne.this, Activity_SkuSearch.class);
                        startActivity(intent);
                    }
                }
            }
        });
        // The share dialog appears only after loadShareInfo gets a successful reply, never
        // straight from the click.
        moreButton = (Button)findViewById(R.id.more_bt);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadShareInfo();
            }
        });

        backButton = (ImageButton)findViewById(R.id.back_bt);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each tap sends a new URL request; there is no guard against repeated taps while one is
        // pending.
        this.jdBanner = (ImageView)findViewById(R.id.jdBanner);
        this.jdBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestJdBanner();
            }
        });

        // Opens Activity_WebPage with a fixed article URL and a title extra.
        this.ruleImage = (ImageView)findViewById(R.id.rule);
        this.ruleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("url", "http://www.shop.example/article/html/6a2479ba-a807-4820-a1b4-0fb9243387a8.html?t=1548311357000&platform=share&wx_id=sample_wx_id&code=&from=singlemessage&isappinstalled=0&platform=iOS");
                intent.putExtra("title", "");
                intent.setClass(Activity_OneToOne.this, Activity_WebPage.class);
                startActivity(intent);
            }
        });

        // Has no click listener; onTabClicked only swaps its image.
        this.helpImage = (ImageView)findViewById(R.id.helpImg);

        this.searchIcon = (ImageView)findViewById(R.id.searchIcon);

        // Adds one BlankFragment page per entry in tabTitles. The pages themselves are blank; the
        // tab selection only changes the search bar's look and the searchType extra.
        pagerItems = FragmentPagerItems.with(this).create();
        for(int i = 0; i < tabTitles.length; i++) {
            String title = tabTitles[i];
            FragmentPagerItem item = FragmentPagerItem.of(title, BlankFragment.class);
            pagerItems.add(item);
        }
        FragmentPagerItemAdapter pagerItemAdapter = new FragmentPagerItemAdapter(getSupportFragmentManager(), pagerItems);

        ViewPager pager = (ViewPager)findViewById(R.id.viewpager);
        pager.setAdapter(pagerItemAdapter);

        this.tabLayout = (SmartTabLayout)findViewById(R.id.viewpagertab);
        this.tabLayout.setViewPager(pager);

        // A click on the current tab returns early. Only positions 0 and 1 change the search icon,
        // the hint and the help image.
        this.tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int position) {
                if(selectedTab == position)
                    return;
                selectedTab = position;
                if(selectedTab == 0){
                    searchIcon.setImageResource(R.mipmap.tianmaobiao);
                    searchEdit.setHint("");
                    helpImage.setImageResource(R.mipmap.taobaogonglue);
                }else if(selectedTab == 1){
                    searchIcon.setImageResource(R.mipmap.jingdongxiaobiao);
                    searchEdit.setHint("");
                    helpImage.setImageResource(R.mipmap.jingdonggonglue);
                }
            }
        });
    }

    /**
     * Releases the ImmersionBar set up in onCreate, if it was created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(immersionBar != null)
            immersionBar.destroy();
    }

    /**
     * onResume always follows onCreate, so searchEdit is already bound when checkClipboard writes
     * to it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkClipboard();
    }
}
