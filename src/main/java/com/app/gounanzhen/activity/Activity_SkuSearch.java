/*
 * Runs a paged keyword search for goods and lists the results, opening a detail screen when a row
 * is tapped. The keyword and a search type come in as intent extras. Type "1" picks one backend
 * and response layout and any other value picks the other; that choice also sets each row's
 * platform tag and whether the detail screen gets an extra user type. A new search hides the
 * keyboard, empties the shared items list and restarts paging, while reaching the end of the list
 * asks for the next page. Each response is parsed into BrandSearchItem objects that are appended
 * to the list the adapter renders, and the adapter is then told which range was inserted.
 */
package com.app.gounanzhen.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.BrandSearchAdapter;
import com.app.gounanzhen.adapter.Model.BrandSearchItem;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.LoadingDialog;
import com.app.gounanzhen.fragment.JianJianSheng_Fragment;
import com.app.gounanzhen.fragment.ShengQianGou_Fragment;
import com.app.gounanzhen.view.ETextWithDelete;
import com.gyf.barlibrary.ImmersionBar;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_SkuSearch extends Activity {
    private ImmersionBar immersionBar;
    private ETextWithDelete searchEdit;
    private BrandSearchAdapter adapter;
    private LoadingDialog loadingDialog;

    /**
     * Shared by reference with the adapter. Code here only appends to it or clears it, and each
     * change is followed by a notify call for the affected range.
     */
    private List<BrandSearchItem> items = new ArrayList<>();
    private String keyword;
    /**
     * Read once from the intent. "1" selects the backend whose list sits under data.data; any
     * other value, null included, selects the flat one.
     */
    private String searchType;
    /**
     * The last page requested. requestSearch increments it before sending, so 0 means nothing has
     * been fetched yet and the first request asks for page 1.
     */
    private int pageIndex;

    /**
     * Must run after keyword is read, since it copies keyword into the search box. It also builds
     * the adapter that the request callback later notifies.
     */
    private void initViews() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        LinearLayout statusBarView = findViewById(R.id.statusBarView);
        // The spacer is given the status bar height so the content starts below the transparent
        // status bar set up just above.
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight));

        findViewById(R.id.back_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchEdit = findViewById(R.id.content_edit);
        searchEdit.setText(keyword);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    newSearch();
                }
                // Returning false leaves the action unconsumed, so the editor's own handling still
                // runs after the search starts.
                return false;
            }
        });
        findViewById(R.id.search_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newSearch();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BrandSearchAdapter(this, items);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BrandSearchAdapter.BrandSearchItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent();
                intent.putExtra("auctionId", items.get(position).auctionId);
                // Type "1" results also send a user type of "2" to the detail screen; other types
                // send only the auction id.
                if ("1".equals(searchType)) {
                    intent.putExtra("userType", "2");
                }
                intent.setClass(Activity_SkuSearch.this, Activity_BrandCommodity.class);
                startActivity(intent);
            }
        });

        RefreshLayout refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // finishLoadMore(1000) ends the footer's loading state after a one-second delay,
                // whether or not the request below has returned.
                refreshLayout.finishLoadMore(1000);
                requestSearch();
            }
        });
    }

    /**
     * Starts over from the box's current text. The keyboard is hidden first so the results are not
     * covered.
     */
    private void newSearch() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        keyword = searchEdit.getText().toString();
        // Reset to 0 so that the pre-increment in requestSearch sends page 1.
        pageIndex = 0;
        // The size is taken before clearing because the removal notice needs the old count; for
        // example, 40 rows give notifyItemRangeRemoved(0, 40).
        int count = items.size();
        items.clear();
        adapter.notifyItemRangeRemoved(0, count);
        requestSearch();
    }

    /**
     * A null or empty keyword sends nothing and shows no dialog. Opening the screen without the
     * searchKeywords extra therefore leaves the list empty until the user searches.
     */
    private void requestSearch() {
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        // The dialog is created once and reused for every later page.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();

        // Fixed per request and final so the callback parses the response with the same branch
        // that built the request.
        final boolean jd = "1".equals(searchType);
        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        Map<String, Object> params = new HashMap<>();
        Call<ResponseBody> call;
        if (jd) {
            // The pre-increment happens before the string is built, so the first call after
            // newSearch sends "1" and the next sends "2".
            params.put("pageIndex", "" + ++pageIndex);
            params.put("pageSize", "20");
            params.put("", keyword);
            params.put("sortName", "price");
            params.put("sort", "");
            call = new Retrofit.Builder().baseUrl("http://www.shop.example/api/").build()
                    .create(JianJianSheng_Fragment.CouponSearchApi.class).searchCoupons(headers, params);
        } else {
            params.put("page", "" + ++pageIndex);
            params.put("size", "20");
            params.put("keyword", keyword);
            call = new Retrofit.Builder().baseUrl("http://api.shop.example:8080").build()
                    .create(ShengQianGou_Fragment.SearchItemApi.class).searchItem(headers, params);
        }

        // Retrofit on Android delivers these callbacks on the main thread, so the list and adapter
        // can be changed here directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Dismissed first so that every path below, including the early returns, closes
                // the dialog.
                loadingDialog.dismiss();
                // Retrofit gives a null body for unsuccessful HTTP statuses, so those only show
                // the generic error.
                if (response.body() == null) {
                    Toast.makeText(Activity_SkuSearch.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // The list size before parsing marks where the new rows begin for the insert
                // notice at the end.
                int start = items.size();
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    if (jsonObject.has("success")) {
                        if (jsonObject.getBoolean("success")) {
                            // Type "1" nests the list under data.data and the other type keeps it
                            // at top-level data. optJSONArray returns null for a missing or
                            // non-array key, and the check below treats that like an empty list.
                            JSONArray array = jd ? jsonObject.getJSONObject("data").optJSONArray("data") : jsonObject.optJSONArray("data");
                            if (array == null || array.length() == 0) {
                                // pageIndex has already been incremented, so 1 means the first
                                // page of a search found nothing; later pages get the
                                // no-more-items text. The early return skips the notice, but no
                                // rows were added.
                                Toast.makeText(Activity_SkuSearch.this, pageIndex == 1 ? "搜索未找到优惠信息,换个词再来试试呗" : "暂时没有更多商品了", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                BrandSearchItem item = new BrandSearchItem();
                                item.title = obj.optString("title", null);
                                if (jd) {
                                    item.auctionId = obj.optString("", null);
                                    item.commodityImage = obj.optString("pictUrl", null);
                                    item.nowPrice = obj.optString("zkPrice", null);
                                    item.platform = "2";
                                } else {
                                    item.auctionId = obj.optString("auctionid", null);
                                    item.commodityImage = obj.optString("picturl", null);
                                    item.oldPrice = obj.optString("zkprice", null);
                                    item.nowPrice = obj.optString("", null);
                                    // optString without a default returns an empty string for a
                                    // missing key, so the contains check below always has a string
                                    // to test.
                                    String couponInfo = obj.optString("couponinfo");
                                    // The coupon text is cut between the first 减 and the next 元:
                                    // "满20元减5元" splits to "5元" and then "5". Text without 减 leaves
                                    // ticket unset.
                                    if (couponInfo.contains("减")) {
                                        item.ticket = couponInfo.split("减")[1].split("元")[0];
                                    }
                                    item.platform = "0";
                                }
                                items.add(item);
                            }
                        } else if (jsonObject.has("errorMsg")) {
                            Toast.makeText(Activity_SkuSearch.this, jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                }
                // This runs after the catch, so rows parsed before an exception are still
                // announced. If nothing was added, the count is 0.
                adapter.notifyItemRangeInserted(start, items.size() - start);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network or conversion failures are only logged and close the dialog; pageIndex
                // keeps the value it was incremented to.
                t.printStackTrace();
                loadingDialog.dismiss();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skusearch);
        // Both extras are read before initViews, which puts keyword into the search box.
        keyword = getIntent().getStringExtra("searchKeywords");
        searchType = getIntent().getStringExtra("searchType");
        initViews();
        // Runs after initViews because the response callback needs the adapter to exist.
        requestSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (immersionBar != null) {
            immersionBar.destroy();
        }
    }
}
