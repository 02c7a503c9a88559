/*
 * Shows the fans of one brand activity, identified by the brandTag, startTime and endTime extras,
 * in a list that loads 20 more rows each time the user pulls up. onStart triggers the first
 * loadFans; later pages come only from the refresh layout's load-more callback, until allLoaded is
 * set. loadFans posts the next page number and parses the reply into TextTriple rows (first: join
 * date, second: nickname passed through maskString, third: image URL), and it records the total
 * from shareNum. appendFans adds the rows and compares the list size with that total to decide
 * when loading stops. Without a login token, loadFans opens the login screen instead of sending a
 * request.
 */
package com.app.gounanzhen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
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
import com.app.gounanzhen.adapter.BrandFansAdapter;
import com.app.gounanzhen.adapter.Model.TextTriple;
import com.app.gounanzhen.base.AppConfig;
import com.gyf.barlibrary.ImmersionBar;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.SupportActivity;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_BrandActivityFans extends SupportActivity {
    /**
     * Total fan count from the latest reply's shareNum; it is 0 until a reply sets it.
     */
    private int fansCount;
    private String brandTag;
    private String startTime;
    private String endTime;

    private boolean needsLoad = true;

    private ImmersionBar immersionBar;

    private List<TextTriple> fansList = new ArrayList<TextTriple>();

    private RecyclerView recyclerView;
    private TextView fansCountView;
    private RefreshLayout refreshLayout;
    /**
     * Last page requested. It starts at 0 and is pre-incremented in loadFans, so the first request
     * asks for page 1. It is never decremented, so a page whose request fails is not requested
     * again.
     */
    private int page;
    /**
     * Set once the list holds at least fansCount rows; from then on, load-more does nothing.
     */
    private boolean allLoaded;
    private BrandFansAdapter fansAdapter;

    private void appendFans(List<TextTriple> list) {
        if (list != null) {
            int insertStartPosition = fansList.size();
            fansList.addAll(list);
            fansAdapter.notifyItemRangeInserted(insertStartPosition, list.size());

            // Example: with shareNum 45 and 20 rows per page, the size goes 20, 40, 45, and the
            // third batch sets allLoaded. If no reply carried shareNum, fansCount is 0 and the
            // first batch sets it at once.
            if (fansList.size() >= fansCount) {
                allLoaded = true;
            }
        }
    }

    private void initViews() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();
        LinearLayout statusBarView = (LinearLayout) findViewById(R.id.statusBarView);
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight));

        ImageButton backButton = (ImageButton) findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_BrandActivityFans.this.finish();
            }
        });

        fansCountView = (TextView) findViewById(R.id.fanscount);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(manager);
        fansAdapter = new BrandFansAdapter(this, fansList);
        recyclerView.setAdapter(fansAdapter);
        fansAdapter.setOnItemClickListener(new BrandFansAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {

            }
        });

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnableScrollContentWhenRefreshed(false);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setEnableOverScrollBounce(false);
        refreshLayout.setEnableScrollContentWhenLoaded(false);
        refreshLayout.setEnablePureScrollMode(false);
        // This setter is static, so the classic footer becomes the default for SmartRefreshLayout
        // in general, not only for this screen.
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                //指定为经典Footer
                return new ClassicsFooter(context).setDrawableMarginRight(20.0F).setTextSizeTitle(14.0F);
            }
        });

        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Ends the load-more animation after a fixed 1000 ms delay, independent of when
                // the request finishes.
                refreshLayout.finishLoadMore(1000);
                // Once allLoaded is true, pulling up only shows the footer and closes it again.
                if (!allLoaded) loadFans();
            }
        });
    }

    public interface FansActivityApi {
        @FormUrlEncoded
        @POST("activity/findActivityFans")
        Call<ResponseBody> fetchFansList(@HeaderMap Map<String, String> header, @FieldMap Map<String, Object> map);
    }

    private void loadFans() {
        // A missing or empty token sends the user to the login screen before page is touched, so
        // the next attempt asks for the same page. onStart has already cleared needsLoad, so
        // returning from login does not reload automatically; a load-more pull does.
        if (AppConfig.token == null || AppConfig.token.isEmpty()) {
            Intent intent = new Intent();
            intent.setClass(this, Activity_Login.class);
            startActivity(intent);
            return;
        }

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.brand.example/baozitou/")
                .build();

        FansActivityApi api = retrofit.create(FansActivityApi.class);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("version", "2.6.4");
        headerMap.put("guid", "0123456789");
        // Unlike the brand list request, this one sends the user's uid as a header.
        headerMap.put("uid", AppConfig.uid);
        headerMap.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        params.put("symbol", brandTag);
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        // ++page increments before the value is used, so page 0 becomes 1 for the first request.
        params.put("page", "" + ++page);
        params.put("size", "20");

        Call<ResponseBody> call = api.fetchFansList(headerMap, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    Toast.makeText(Activity_BrandActivityFans.this, R.string.error_msg,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource source = response.body().source();
                try {
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                Charset charset = Charset.forName("utf-8");
                // Follows the brand list pattern: the body is fully buffered and a clone is
                // decoded as UTF-8. A reply without a content type is ignored and no message is
                // shown.
                if (response.body().contentType() != null) {
                    String resultStr = buffer.clone().readString(charset);

                    try {
                        JSONObject resultObj = new JSONObject(resultStr);
                        boolean sucessState = false;
                        if (resultObj.has("success")) {
                            sucessState = resultObj.getBoolean("success");
                        }

                        if (sucessState) {
                            if (resultObj.has("data")) {
                                JSONObject dataObj = resultObj.getJSONObject("data");
                                if (dataObj != null){
                                    if (dataObj.has("shareNum")) {
                                        // Set before appendFans runs below, so its completeness
                                        // check uses this reply's total; the header text shows the
                                        // same number.
                                        fansCount = Integer.valueOf(dataObj.getString("shareNum"));
                                        fansCountView.setText("" + fansCount);
                                    }

                                    if (dataObj.has("fensUserInfo")) {
                                        JSONArray fansArray = dataObj.getJSONArray("fensUserInfo");
                                        if (fansArray != null && fansArray.length() > 0) {
                                            List<TextTriple> list = new ArrayList<TextTriple>();
                                            for (int i = 0; i < fansArray.length(); i++) {
                                                TextTriple fans = new TextTriple();
                                                JSONObject userInfoObj = fansArray.getJSONObject(i);
                                                // A fan without userInfo or attend_activity_time
                                                // still gets a row, with those TextTriple fields
                                                // left at their defaults.
                                                if (userInfoObj.has("userInfo")) {
                                                    JSONObject userObj = userInfoObj.getJSONObject("userInfo");
                                                    if (userObj.has("wxNickName")) {
                                                        fans.second = userObj.getString("wxNickName");
                                                        fans.second = CommonUtils.maskString(fans.second, 1, fans.second.length());
                                                    }
                                                    if (userObj.has("wxImageUrl")) {
                                                        fans.third = userObj.getString("wxImageUrl");
                                                    }
                                                }

                                                if (userInfoObj.has("attend_activity_time")) {
                                                    fans.first = userInfoObj.getString("attend_activity_time");
                                                    // The join timestamp string is replaced by its
                                                    // yyyy-MM-dd form.
                                                    fans.first = CommonUtils.formatDate(Long.valueOf(fans.first), "yyyy-MM-dd");
                                                }

                                                list.add(fans);
                                            }
                                            appendFans(list);
                                        }
                                    }
                                }
                            }
                        } else {
                            if (resultObj.has("success") && resultObj.has("errorMsg")) {
                                Toast.makeText(Activity_BrandActivityFans.this, resultObj.getString("errorMsg"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        // Unlike the brand list, parse errors here show the generic error toast.
                        Toast.makeText(Activity_BrandActivityFans.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures are only logged; the page counter has already advanced.
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brandactivityfans);

        Bundle bundle = getIntent().getExtras();
        // Each extra may be absent; a missing one leaves its field null for the request
        // parameters.
        if (bundle != null && bundle.containsKey("brandTag")) {
            brandTag = bundle.getString("brandTag");
        }
        if (bundle != null && bundle.containsKey("startTime")) {
            startTime = bundle.getString("startTime");
        }
        if (bundle != null && bundle.containsKey("endTime")) {
            endTime = bundle.getString("endTime");
        }

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (immersionBar != null) {
            immersionBar.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needsLoad) {
            // Cleared first, so only the first onStart triggers a load; later pages come from
            // load-more.
            needsLoad = false;
            loadFans();
        }
    }
}
