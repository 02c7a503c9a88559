/*
 * Provides a two-tab search screen: text typed, submitted with the button, or found on the
 * clipboard is sent to one of two search endpoints, and a single matching result opens a product
 * detail activity. Each request builds its own Retrofit client, posts form fields with a shared
 * header set and parses the raw JSON reply by hand inside an asynchronous callback. A share button
 * fetches share details into a reused model and dialog, and a banner asks a transfer server for a
 * link that the Kepler SDK then opens. onCreateView runs initViews, which registers with the
 * activity-scoped EventBus; onDestroyView unregisters. onSupportVisible depends on searchEdit
 * already being bound. selectedTab and loadingDialog are shared between the listeners and the
 * network callbacks.
 */
package com.app.gounanzhen.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Callback;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import com.app.gounanzhen.R;
import com.app.gounanzhen.activity.Activity_BrandCommodity;
import com.app.gounanzhen.activity.Activity_Container;
import com.app.gounanzhen.activity.Activity_SkuSearch;
import com.app.gounanzhen.activity.Activity_WebPage;
import com.app.gounanzhen.adapter.Model.BrandCommodityModelParcelable;
import com.app.gounanzhen.adapter.Model.ShareInfo;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.base.BaseMainFragment;
import com.app.gounanzhen.dialog.LoadingDialog;
import com.app.gounanzhen.dialog.ShareDialog;
import com.app.gounanzhen.holder.IntHolder;
import com.app.gounanzhen.view.ETextWithDelete;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KelperTask;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields. The search handlers create loadingDialog and show it, and
 * the search callbacks dismiss it, so both sides touch the same object.
 */
public class JianJianSheng_Fragment extends BaseMainFragment {
    private Button searchButton;
    private Button moreButton;
    private ImageView searchIcon;
    private ImageView jdBannerView;
    private ImageView ruleView;
    private ImageView helpImage;
    /**
     * Reused for every share request. Each reply overwrites only the keys it contains, so a field
     * missing from a later reply keeps the value from an earlier one.
     */
    private ShareInfo shareModel = new ShareInfo();
    private SmartTabLayout tabLayout;
    private FragmentPagerItems pagerItems;
    /**
     * The array length sets the tab count, two here. Only tab positions 0 and 1 have branches in
     * the tab click listener.
     */
    private String[] tabTitles = new String[]{"", ""};
    private ETextWithDelete searchEdit;
    /**
     * Index of the current tab. It starts at the int default of 0, which matches the first page.
     * It only changes the icon, the hint and the help image, and adds searchType "1" to the
     * Activity_SkuSearch intent.
     */
    private int selectedTab;

    /**
     * Holds the task returned by openJDUrlPage. The status callback clears it whenever the
     * reported status is not 1.
     */
    private KelperTask kelperTask;
    /**
     * Created on the first successful share reply and reused on later taps. Its listener and share
     * info are set only at that first creation.
     */
    private ShareDialog shareDialog;

    /**
     * Created lazily by the search handlers. Every search callback checks for null before
     * dismissing it, so a search started from checkClipboard, which never creates or shows it, is
     * still handled.
     */
    private LoadingDialog loadingDialog;

    /**
     * Returns a fragment with an empty argument bundle. None of its code reads arguments.
     */
    public static JianJianSheng_Fragment newInstance() {
        Bundle args = new Bundle();
        JianJianSheng_Fragment fragment = new JianJianSheng_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs each time the base class reports the fragment as visible, so clipboard text is picked
     * up whenever the user returns. This needs initViews to have bound searchEdit first.
     */
    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        checkClipboard();
    }

    /**
     * Binds every view and listener. It is called once per view creation from onCreateView.
     */
    private void initViews(View v) {
        // Paired with the unregister in onDestroyView, so each created view registers exactly
        // once. EventBus throws if the same subscriber registers twice while already registered.
        EventBusActivityScope.getDefault(_mActivity).register(this);

        LinearLayout statusBarView = v.findViewById(R.id.statusBarView);
        // Sizes the spacer to AppConfig.statusBarHeight pixels, so the content below starts under
        // the system status bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
        statusBarView.setLayoutParams(layoutParams);

        //搜索框
        searchEdit = v.findViewById(R.id.content_edit);
        // Handles the keyboard's search key. This logic is duplicated in the search button
        // listener and in checkClipboard, so a routing change must be made in all three places.
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Reacts only to IME_ACTION_SEARCH. Other editor actions fall through to the
                // return false below.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘

                    // Blank input does nothing apart from hiding the keyboard.
                    if (!searchEdit.getText().toString().equalsIgnoreCase("")) {
                        boolean enterSkuSearch = false;
                        // Checks the markers in order and stops at the first one the text
                        // contains. For example, with markers {"x", "b"} and the text "abc", the
                        // check at j=0 fails, j=1 matches, and the commodity search is chosen. A
                        // null or empty marker array means the commodity search is never chosen.
                        if (AppConfig.keywordMarkers != null && AppConfig.keywordMarkers.length > 0) {
                            for (int j = 0; j < AppConfig.keywordMarkers.length; j++) {
                                if (searchEdit.getText().toString().contains(AppConfig.keywordMarkers[j])) {
                                    enterSkuSearch = true;
                                    break;
                                }
                            }
                        }

                        // The commodity search path. The dialog is shown before the request, and
                        // the callback dismisses it on both response and failure.
                        if (enterSkuSearch) {
                            if (loadingDialog == null) {
                                loadingDialog = new LoadingDialog(getActivity());
                            }
                            loadingDialog.show();
                            searchBrandCommodity(searchEdit.getText().toString());
                        } else {
                            if (searchEdit.getText().toString().contains("")) {
                                if (loadingDialog == null) {
                                    loadingDialog = new LoadingDialog(getActivity());
                                }
                                loadingDialog.show();
                                // Starts the coupon search. Its callback dismisses the dialog
                                // shown just above.
                                searchAuction(searchEdit.getText().toString());
                            } else {
                                Intent intent = new Intent();
                                if (selectedTab == 1) {
                                    intent.putExtra("searchType", "1");
                                }
                                intent.putExtra("searchKeywords", searchEdit.getText().toString());
                                intent.setClass(getActivity(), Activity_SkuSearch.class);
                                startActivity(intent);
                            }
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the default editor handling
                // still runs after the search.
                return false;
            }
        });


        //搜索按钮
        searchButton = v.findViewById(R.id.button);
        // Behaves like the editor action handler but does not need a specific IME action. The only
        // difference is the order in which the intent extras are added.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘

                if (!searchEdit.getText().toString().equalsIgnoreCase("")) {
                    boolean enterSkuSearch = false;
                    if (AppConfig.keywordMarkers != null && AppConfig.keywordMarkers.length > 0) {
                        for (int j = 0; j < AppConfig.keywordMarkers.length; j++) {
                            if (searchEdit.getText().toString().contains(AppConfig.keywordMarkers[j])) {
                                enterSkuSearch = true;
                                break;
                            }
                        }
                    }

                    if (enterSkuSearch) {
                        if (loadingDialog == null) {
                            loadingDialog = new LoadingDialog(getActivity());
                        }
                        loadingDialog.show();
                        searchBrandCommodity(searchEdit.getText().toString());
                    } else {
                        if (searchEdit.getText().toString().contains("")) {
                            if (loadingDialog == null) {
                                loadingDialog = new LoadingDialog(getActivity());
                            }
                            loadingDialog.show();
                            searchAuction(searchEdit.getText().toString());
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("searchKeywords", searchEdit.getText().toString());
                            if (selectedTab == 1) {
                                intent.putExtra("searchType", "1");
                            }
                            intent.setClass(getActivity(), Activity_SkuSearch.class);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        //分享按钮
        moreButton = (Button) v.findViewById(R.id.more_bt);
        // Each tap sends a new share request. The dialog only appears after a successful reply.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestShareInfo();
            }
        });

        //京东图片
        jdBannerView = (ImageView) v.findViewById(R.id.jdBanner);
        // Each tap asks the transfer server for a fresh link before anything is opened.
        jdBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestJdBanner();
            }
        });

        //攻略
        ruleView = (ImageView) v.findViewById(R.id.rule);
        // Opens Activity_WebPage with a fixed page address passed in the "url" extra and a "title"
        // extra.
        ruleView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent();
                                            intent.putExtra("url", "http://www.shop.example/article/html/6a2479ba-a807-4820-a1b4-0fb9243387a8.html?t=1548311357000&platform=share&wx_id=WX_ID_PLACEHOLDER&code=&from=singlemessage&isappinstalled=0&platform=iOS");
                                            intent.putExtra("title", "");
                                            intent.setClass(getActivity(), Activity_WebPage.class);
                                            startActivity(intent);
                                        }
                                    }
        );

        //帮助图片
        helpImage = (ImageView) v.findViewById(R.id.helpImg);

        //输入框Icon
        searchIcon = (ImageView) v.findViewById(R.id.searchIcon);


        //Tab相关
        pagerItems = FragmentPagerItems.with(_mActivity).create();
        // Adds one BlankFragment page per title. The pages themselves are placeholders; the tab
        // strip is used to drive selectedTab.
        for (int i = 0; i < tabTitles.length; i++) {
            pagerItems.add(FragmentPagerItem.of(tabTitles[i], BlankFragment.class));
        }
        // Uses the hosting activity's support fragment manager rather than this fragment's child
        // manager.
        com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter adapter = new com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter(_mActivity.getSupportFragmentManager(), pagerItems);
        ViewPager viewPager = v.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        tabLayout = v.findViewById(R.id.viewpagertab);
        tabLayout.setViewPager(viewPager);
        // selectedTab is only updated here, from tab clicks.
        tabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int position) {
                // A click on the tab that is already selected is ignored, so the images are not
                // reset.
                if (selectedTab == position) {
                    return;
                }
                selectedTab = position;
                // Position 0 and position 1 each swap the input icon and the help image and clear
                // the hint. Any other position would change only selectedTab.
                if (selectedTab == 0) {
                    searchIcon.setImageResource(R.mipmap.tianmaobiao);
                    searchEdit.setHint("");
                    helpImage.setImageResource(R.mipmap.taobaogonglue);
                } else if (selectedTab == 1) {
                    searchIcon.setImageResource(R.mipmap.jingdongxiaobiao);
                    searchEdit.setHint("");
                    helpImage.setImageResource(R.mipmap.jingdonggonglue);
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses attachToRoot false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.fragment_tab_jianjiansheng, container, false);
        initViews(v);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Must run for every view that initViews registered. Otherwise the activity-scoped bus
        // keeps a reference to this destroyed view's fragment.
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
    }


    @Subscribe
    public void onTabSelectedEvent(IntHolder event) {
    }

    /**
     * Posts an empty form to share/oneonone. On success it copies shareUrl, desc, title and
     * imageUrl into shareModel and shows the share dialog. On a failed reply it shows errorMsg
     * when that key is present.
     */
    private void requestShareInfo() {
        // The Retrofit client is built without a converter, so the reply arrives as a raw
        // ResponseBody and is parsed by hand below.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://www.shop.example/api/").build();
        ShareApi shareApi = retrofit.create(ShareApi.class);
        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        Map<String, Object> params = new HashMap<>();

        Call<ResponseBody> shareCall = shareApi.requestShareInfo(headers, params);
        shareCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The reply is dropped if the fragment is no longer attached, because every step
                // after this needs the activity.
                if (getActivity() == null) return;

                if (response.body() == null) {
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                ResponseBody responseBody = response.body();
                BufferedSource source = responseBody.source();
                try {
                    // Asks for the whole body to be buffered at once. An IOException is only
                    // logged, and whatever was buffered so far is still parsed.
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                Charset UTF8 = Charset.forName("utf-8");
                // The body is parsed only when it declares a content type. Without one, nothing is
                // shown to the user.
                if (response.body().contentType() != null) {
                    // Reading from a clone leaves the original buffer untouched.
                    String netContent = buffer.clone().readString(UTF8);

                    try {
                        JSONObject jsonObject = new JSONObject(netContent);
                        // A reply without a "success" key is ignored silently.
                        if (jsonObject.has("success")) {
                            boolean success = jsonObject.getBoolean("success");

                            if (success) {
                                if (jsonObject.has("data")) {
                                    JSONObject dataObj = jsonObject.getJSONObject("data");

                                    if (dataObj != null) {
                                        if (dataObj.has("shareUrl")) {
                                            shareModel.shareUrl = dataObj.getString("shareUrl");
                                        }

                                        if (dataObj.has("desc")) {
                                            shareModel.content = dataObj.getString("desc");
                                        }

                                        if (dataObj.has("title")) {
                                            shareModel.title = dataObj.getString("title");
                                        }

                                        if (dataObj.has("imageUrl")) {
                                            shareModel.imageUrl = dataObj.getString("imageUrl");
                                        }

                                        if (shareDialog == null) {
                                            shareDialog = new ShareDialog(getActivity());
                                            // The hosting activity must be an Activity_Container.
                                            // Any other host throws ClassCastException, which the
                                            // catch below turns into the generic error toast.
                                            shareDialog.listener = (Activity_Container) getActivity();
                                            shareDialog.setShareInfo(shareModel);
                                        }
                                        shareDialog.show();
                                    }

                                }
                            } else {
                                if (jsonObject.has("errorMsg")) {
                                    Toast.makeText(getActivity(), jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // A network failure is only logged; the user sees nothing.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * Reads the first clipboard item and copies non-empty text into the search box. It then
     * replaces the clip and runs the same marker routing as a typed search, but without showing
     * the loading dialog.
     */
    private void checkClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = clipboard.getPrimaryClip();
        // A missing clip, an empty clip or a non-text item leaves the screen unchanged.
        if (primaryClip != null && primaryClip.getItemCount() > 0) {
            ClipData.Item firstItem = primaryClip.getItemAt(0);
            CharSequence info = firstItem.getText();
            if (info != null) {
                String content = info.toString();
                if (!content.isEmpty()) {
                    searchEdit.setText(content);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0); //强制隐藏键盘
                    // Overwrites the clip, so the next onSupportVisible finds no text and does not
                    // start the same search again.
                    ClipData c = ClipData.newPlainText(null, "");
                    clipboard.setPrimaryClip(c);
                    boolean enterSkuSearch = false;
                    if (AppConfig.keywordMarkers != null && AppConfig.keywordMarkers.length > 0) {
                        for (int j = 0; j < AppConfig.keywordMarkers.length; j++) {
                            if (content.contains(AppConfig.keywordMarkers[j])) {
                                enterSkuSearch = true;
                                break;
                            }
                        }
                    }

                    if (enterSkuSearch) {
                        searchBrandCommodity(content);
                    } else {
                        if (content.contains("")) {
                            searchAuction(content);
                        }
                    }
                }
            }
        }
    }


    //搜索商品
    private void searchBrandCommodity(String keyword) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://www.shop.example/api/").build();
        KeywordSearchApi searchApi = retrofit.create(KeywordSearchApi.class);
        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        Map<String, Object> params = new HashMap<>();
        // Page 1 with one record per page. The reply is only acted on when its array has exactly
        // one element, so zero or several elements do nothing.
        params.put("toPage", "1");
        params.put("recordsPerPage", "1");
        params.put("", keyword);
        params.put("sortType", "0");
        params.put("queryType", "0");
        params.put("showCoupon", "0");
        params.put("orderType", "0");

        Call<ResponseBody> call = searchApi.searchByKeyword(headers, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getActivity() == null) return;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.body() == null) {
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                ResponseBody responseBody = response.body();
                BufferedSource source = responseBody.source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                Charset UTF8 = Charset.forName("utf-8");

                if (response.body().contentType() != null) {
                    String netContent = buffer.clone().readString(UTF8);
                    try {
                        JSONObject jsonObject = new JSONObject(netContent);

                        if (jsonObject.has("success")) {
                            if (jsonObject.getBoolean("success")) {
                                if (jsonObject.has("data")) {
                                    JSONObject dataObj = jsonObject.getJSONObject("data");
                                    // An empty data object shows the not-found toast. A non-empty
                                    // object without an inner array, or with an array whose length
                                    // is not 1, ends silently.
                                    if (dataObj != null && dataObj.length() > 0) {
                                        if (dataObj.has("data")) {
                                            JSONArray dataArray = dataObj.getJSONArray("data");
                                            if (dataArray != null && dataArray.length() == 1) {
                                                JSONObject skuObj = dataArray.getJSONObject(0);
                                                BrandCommodityModelParcelable model = new BrandCommodityModelParcelable();
                                                String auctionId = "";
                                                if (skuObj.has("auctionId")) {
                                                    auctionId = skuObj.getString("auctionId");
                                                }
                                                if (skuObj.has("title")) {
                                                    model.title = skuObj.getString("title");
                                                }
                                                if (skuObj.has("reservePrice")) {
                                                    // Prices arrive as strings. A non-numeric value
                                                    // throws, and the catch below turns that into the
                                                    // generic error. The pattern "0.00#" keeps two to
                                                    // three decimals: 12.5 becomes "12.50", 10 becomes
                                                    // "10.00" and 3.14159 becomes "3.142".
                                                    double skuOriginPrice = Double.valueOf(skuObj.getString("reservePrice"));
                                                    model.reservePrice = new DecimalFormat("0.00#").format(skuOriginPrice) + "";
                                                }


                                                if (skuObj.has("zkPrice")) {
                                                    double discount = Double.valueOf(skuObj.getString("zkPrice"));
                                                    model.zkPrice = new DecimalFormat("0.00#").format(discount) + "";
                                                }

                                                if (skuObj.has("pictUrl")) {
                                                    model.itemPic = skuObj.getString("pictUrl");
                                                }

                                                // Sales volume defaults to "0" when the record does
                                                // not carry it.
                                                String monthSales = "0";
                                                if (skuObj.has("")) {
                                                    monthSales = skuObj.getString("");
                                                }
                                                model.volume = monthSales;

                                                if (skuObj.has("shopTitle")) {
                                                    model.nick = skuObj.getString("shopTitle");
                                                }

                                                // status is set before the commission check, so that
                                                // check's status test always passes. The commission
                                                // therefore depends only on zkPrice having been
                                                // parsed.
                                                model.status = "0";
                                                if (skuObj.has("couponAmount")) {
                                                    String couponValueStr = skuObj.getString("couponAmount");
                                                    // A coupon amount that parses to zero, such as "0"
                                                    // or "0.00", is stored as null, so a null coupon
                                                    // means no coupon. Any other value keeps its
                                                    // original string, for example "5".
                                                    if (Float.valueOf(couponValueStr) == 0) {
                                                        model.coupon = null;
                                                    } else {
                                                        model.coupon = couponValueStr + "";
                                                    }
                                                } else {
                                                    model.coupon = null;
                                                }

                                                // Without tkCommFeeValue, or without zkPrice, the
                                                // commission stays "0". Otherwise it is formatted
                                                // like the prices, so "1.2" becomes "1.20".
                                                String commission = "0";

                                                if (skuObj.has("tkCommFeeValue")) {
                                                    if (model.status != null && model.zkPrice != null) {
                                                        double commissionRate = Double.valueOf(skuObj.getString("tkCommFeeValue"));
                                                        commission = new DecimalFormat("0.00#").format(commissionRate) + "";
                                                    }
                                                }
                                                model.tkCommFee = commission;

                                                // A record without an auctionId opens nothing and
                                                // shows no message.
                                                if (auctionId != null && !auctionId.isEmpty()) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("auctionId", auctionId);
                                                    intent.putExtra("model", model);
                                                    intent.setClass(getActivity(), Activity_BrandCommodity.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "搜索未找到优惠信息,换个词再来试试呗", Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                if (jsonObject.has("errorMsg")) {
                                    Toast.makeText(getActivity(), jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    //SKU搜索
    private void searchAuction(String keyword) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://www.shop.example/api/").build();
        CouponSearchApi searchApi = retrofit.create(CouponSearchApi.class);
        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        Map<String, Object> params = new HashMap<>();
        params.put("pageIndex", "1");
        params.put("pageSize", "1");
        params.put("", keyword);
        params.put("sortName", "price");
        params.put("sort", "");

        Call<ResponseBody> call = searchApi.searchCoupons(headers, params);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getActivity() == null) return;
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (response.body() == null) {
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                ResponseBody responseBody = response.body();
                BufferedSource source = responseBody.source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                Charset UTF8 = Charset.forName("utf-8");
                if (response.body().contentType() != null) {
                    String netContent = buffer.clone().readString(UTF8);
                    try {
                        JSONObject jsonObject = new JSONObject(netContent);
                        if (jsonObject.has("success")) {
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                // A successful reply without "data" ends silently, after the
                                // dialog has already been dismissed.
                                if (!jsonObject.has("data")) {
                                    return;
                                }
                                JSONObject dataJsonObj = jsonObject.getJSONObject("data");
                                if (dataJsonObj != null && dataJsonObj.length() > 0) {
                                    if (dataJsonObj.has("data")) {
                                        JSONArray dataArray = dataJsonObj.getJSONArray("data");
                                        // As in the commodity search, only an array with exactly
                                        // one element leads to navigation.
                                        if (dataArray != null && dataArray.length() == 1) {
                                            JSONObject couponJsonObj = dataArray.getJSONObject(0);

                                            if (couponJsonObj.has("")) {
                                                String skucodeID = couponJsonObj.getString("");
                                                Intent intent = new Intent();
                                                intent.putExtra("auctionId", skucodeID);
                                                intent.putExtra("userType", "2");
                                                intent.setClass(getActivity(), Activity_BrandCommodity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "搜索未找到优惠信息,换个词再来试试呗", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // A failed reply without errorMsg gives the user no feedback.
                                if (!jsonObject.has("errorMsg")) {
                                    return;
                                }
                                Toast.makeText(getActivity(), jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failure still dismisses the dialog, so it cannot stay on screen after a
                // network error.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                t.printStackTrace();
            }
        });
    }

    /**
     * Sends AppConfig.jdBannerUrl with the user's openId and channel 1001 to the transfer server,
     * reusing ShengQianGou_Fragment's TransferUrlApi. Unlike the other requests, it sends no
     * Content-Type header.
     */
    private void requestJdBanner() {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(AppConfig.transferServer).build();
        ShengQianGou_Fragment.TransferUrlApi api = retrofit.create(ShengQianGou_Fragment.TransferUrlApi.class);

        Map<String, String> headers = new HashMap<>();

        String uid = AppConfig.uid;
        String guid = "0123456789";
        String version = "2.6.4";
        headers.put("version", version);
        headers.put("guid", guid);
        headers.put("uid", uid);

        Map<String, Object> params = new HashMap<>();
        params.put("url", AppConfig.jdBannerUrl);
        params.put("wxid", AppConfig.openId);
        params.put("channelId", "1001");

        Call<ResponseBody> call = api.transferUrl(headers, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getActivity() == null) return;
                if (response.body() == null) {
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                ResponseBody responseBody = response.body();
                BufferedSource source = responseBody.source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                Charset UTF8 = Charset.forName("utf-8");

                if (response.body().contentType() != null) {
                    String netContent = buffer.clone().readString(UTF8);
                    try {
                        JSONObject jsonObject = new JSONObject(netContent);
                        // No "success" flag is checked here. Any non-empty "data" string is
                        // treated as the link to open.
                        if (jsonObject.has("data")) {
                            String data = jsonObject.getString("data");
                            if (data != null && !data.isEmpty()) {
                                openInJdApp(data);
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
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
     * Opens the link through the Kepler web view service and stores the returned task. The
     * trailing 15 is passed through unchanged. Exceptions from the SDK call are only logged.
     */
    public void openJdUrl(String jdUrl) {
        try {
            kelperTask = KeplerApiManager.getWebViewService().openJDUrlPage(jdUrl, new KeplerAttachParameter(), getActivity(), new OpenAppAction() {
                @Override
                public void onStatus(final int status) {
                    // The status callback may arrive after the fragment has detached; in that case
                    // it stops here.
                    if (getActivity() == null) return;
                    // Moves to the UI thread before touching kelperTask, so the field is only
                    // written from that thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status != 1) {
                                kelperTask = null;
                            }
                        }
                    });
                }
            }, 15);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the link only when the target package is installed. Otherwise it shows a short toast.
     */
    public void openInJdApp(String jdUrl) {
        //通过包管理器判断是否安装京东
        boolean appExist = true;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed, and
            // the catch below maps that to false.
            appExist = getActivity().getPackageManager().getPackageInfo("com.jingdong.app.mall", 0) != null;
        } catch (Exception e) {
            appExist = false;
        }

        if (appExist) {
            openJdUrl(jdUrl);
        } else {
            Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
        }
    }

    public interface ShareApi {
        @FormUrlEncoded
        @POST("share/oneonone")
        Call<ResponseBody> requestShareInfo(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);
    }

    /**
     * Used by searchBrandCommodity. The headers and form fields come entirely from the caller's
     * maps.
     */
    public interface KeywordSearchApi {
        @FormUrlEncoded
        @POST("")
        Call<ResponseBody> searchByKeyword(@HeaderMap Map<String, String> headers,
                                           @FieldMap Map<String, Object> params);
    }

    /**
     * Used by searchAuction and resolved against the same base URL as the other endpoints.
     */
    public interface CouponSearchApi {
        @FormUrlEncoded
        @POST("pk/jf/search")
        Call<ResponseBody> searchCoupons(@HeaderMap Map<String, String> headers,
                                         @FieldMap Map<String, Object> params);
    }
}
