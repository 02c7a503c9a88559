/*
 * Shows a vertical list of brand activities fetched once from the server, and opens a detail
 * screen for the one that is tapped. onStart calls loadBrands only on its first run. loadBrands
 * posts a form request, parses the JSON reply into BrandItem objects, filters them and sets their
 * status, then hands the batch to appendBrands, which grows brandList and tells the adapter about
 * the new range. initViews must run before a load result arrives, because appendBrands uses the
 * adapter it creates; onCreate calls it before onStart can start the request. A tap reads the item
 * at the clicked position in brandList and copies its fields into Intent extras for
 * Activity_BrandActivityDetail.
 */
package com.app.gounanzhen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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
import com.app.gounanzhen.Utils.CommonUtils;
import com.app.gounanzhen.adapter.BrandActivityAdapter;
import com.app.gounanzhen.adapter.Model.BrandItem;
import com.app.gounanzhen.base.AppConfig;
import com.gyf.barlibrary.ImmersionBar;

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

public class Activity_BrandActivity extends SupportActivity {
    /**
     * Prevents reloading: onStart runs again each time the screen returns to the foreground, but
     * the list is fetched only on the first run.
     */
    private boolean needsLoad = true;

    private ImmersionBar immersionBar;

    /**
     * The adapter is built over this list and click positions index into it; the code here only
     * appends to it, so existing positions do not shift.
     */
    private List<BrandItem> brandList = new ArrayList<BrandItem>();

    private ImageButton backButton;
    private RecyclerView recyclerView;
    private BrandActivityAdapter adapter;

    /**
     * Appends a parsed batch and notifies only the inserted range instead of redrawing everything.
     * The start position is the size before adding: with 3 items present and 5 new ones, positions
     * 3 to 7 are reported. A null batch is ignored.
     */
    private void appendBrands(List<BrandItem> list) {
        if (list != null) {
            int insertStartPosition = brandList.size();
            brandList.addAll(list);
            adapter.notifyItemRangeInserted(insertStartPosition, list.size());
        }
    }

    private void initViews() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();
        LinearLayout statusBarView = (LinearLayout) findViewById(R.id.statusBarView);
        // Sizes the placeholder view to the status bar height kept in AppConfig, because the
        // transparent status bar lets content draw underneath it.
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight));

        backButton = (ImageButton) findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(OrientationHelper.VERTICAL);
        recyclerView.setLayoutManager(manager);
        adapter = new BrandActivityAdapter(this, brandList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BrandActivityAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // pos indexes brandList directly, which holds because the adapter was built over
                // the same list.
                BrandItem item = brandList.get(pos);

                Intent intent = new Intent();
                intent.putExtra("brandTag", item.activitySymbol);
                intent.putExtra("startTime", item.startTime);
                intent.putExtra("endTime", item.endTime);
                intent.putExtra("imgUrl", item.activityImage);
                // topNumber and conditionalNumber are stored as strings; they are converted to
                // Integer here so the detail screen can read them with getInt.
                intent.putExtra("rankNumber", Integer.valueOf(item.topNumber));
                intent.putExtra("conditionNumber", Integer.valueOf(item.conditionalNumber));
                intent.putExtra("articleUrl", item.activityAddress);
                intent.putExtra("ruleUrl", item.activityRule);
                intent.putExtra("activityType", item.activityType);
                intent.putExtra("articleId", item.articleId);
                intent.putExtra("articleParam", item.articleParam);
                intent.putExtra("extendParam", item.extendParam);
                intent.putExtra("postcardUrl", item.postcardUrl);
                intent.putExtra("qcodePos", item.qcodePos);
                // activityImage is sent under both imgUrl and bannerUrl, and the detail screen
                // stores the two separately.
                intent.putExtra("bannerUrl", item.activityImage);
                intent.putExtra("titleStr", item.activityName);
                intent.setClass(Activity_BrandActivity.this, Activity_BrandActivityDetail.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Retrofit interface for the list endpoint; headers and form fields are passed in as maps, so
     * each call builds its own.
     */
    public interface BrandActivityApi {
        @FormUrlEncoded
        @POST("activity/getActivityList")
        Call<ResponseBody> fetchBrandList(@HeaderMap Map<String, String> header, @FieldMap Map<String, Object> map);
    }

    /**
     * Requests a single page of up to 99 activities and appends the usable ones. page is fixed at
     * 1, so entries beyond the first 99 are not fetched.
     */
    private void loadBrands() {
        // A new Retrofit instance is built on each call. No converter is added, so the reply comes
        // back as a raw ResponseBody and is parsed by hand below.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.app-server.example/api/")
                .build();

        BrandActivityApi api = retrofit.create(BrandActivityApi.class);
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("version", "2.6.4");
        headerMap.put("guid", "0123456789");
        headerMap.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        params.put("page", "1");
        params.put("size", "99");
        params.put("isAvailable", "0");
        Call<ResponseBody> call = api.fetchBrandList(headerMap, params);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit gives a null body for non-2xx responses; in that case the generic error
                // toast is shown and parsing stops.
                if (response.body() == null) {
                    Toast.makeText(Activity_BrandActivity.this, R.string.error_msg,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource source = response.body().source();
                try {
                    // Buffers the whole body into the source's buffer. On an IOException only the
                    // stack trace is printed, and parsing continues with whatever was buffered.
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                Charset charset = Charset.forName("utf-8");
                if (response.body().contentType() != null) {
                    // Reads a clone of the buffer, so the buffered bytes themselves are not
                    // consumed. A reply without a content type is skipped and no message is shown.
                    String resultStr = buffer.clone().readString(charset);

                    try {
                        JSONObject resultObj = new JSONObject(resultStr);
                        // A missing success field counts as failure.
                        boolean sucessState = false;
                        if (resultObj.has("success")) {
                            sucessState = resultObj.getBoolean("success");
                        }

                        if (sucessState) {
                            // flushTime is the reference date for the status checks below; it
                            // stays empty if the reply lacks it.
                            String flushTimeStr = "";
                            if (resultObj.has("flushTime")) {
                                flushTimeStr = resultObj.getString("flushTime");
                            }
                            if (resultObj.has("data")) {
                                JSONObject dataObj = resultObj.getJSONObject("data");
                                // The list sits under data.data. An empty object or an empty array
                                // leaves brandList unchanged.
                                if (dataObj != null && dataObj.length() > 0) {
                                    if (dataObj.has("data")) {
                                        JSONArray dataArray = dataObj.getJSONArray("data");

                                        if (dataArray != null && dataArray.length() > 0) {
                                            List<BrandItem> list = new ArrayList<BrandItem>();

                                            for (int i = 0; i < dataArray.length(); i++) {
                                                JSONObject itemObject = dataArray.getJSONObject(i);
                                                if (itemObject != null) {
                                                    BrandItem item = new BrandItem();
                                                    // Items whose activityImage is missing or empty are
                                                    // dropped entirely.
                                                    if (itemObject.has("activityImage")
                                                            && !itemObject.getString("activityImage").equalsIgnoreCase("")) {
                                                        item.activityImage = itemObject.getString("activityImage");

                                                        // Items are also dropped unless activityRemark is
                                                        // present, non-empty and not postcard_share. The
                                                        // comparison ignores case, so POSTCARD_SHARE is
                                                        // dropped as well.
                                                        if (itemObject.has("activityRemark")
                                                                && !itemObject.getString("activityRemark").equalsIgnoreCase("")
                                                                && !itemObject.getString("activityRemark").equalsIgnoreCase("postcard_share")) {
                                                            item.activityRemark = itemObject.getString("activityRemark");

                                                            if (itemObject.has("activityAddress")) {
                                                                item.activityAddress = itemObject.getString("activityAddress");
                                                            }
                                                            if (itemObject.has("activityId")) {
                                                                item.activityId = itemObject.getString("activityId");
                                                            }
                                                            if (itemObject.has("activityName")) {
                                                                item.activityName = itemObject.getString("activityName");
                                                            }
                                                            if (itemObject.has("activityRule")) {
                                                                item.activityRule = itemObject.getString("activityRule");
                                                            }
                                                            if (itemObject.has("activitySymbol")) {
                                                                item.activitySymbol = itemObject.getString("activitySymbol");
                                                            }
                                                            if (itemObject.has("channelId")) {
                                                                item.channelId = itemObject.getString("channelId");
                                                            }
                                                            if (itemObject.has("topNumber")) {
                                                                item.topNumber = itemObject.getString("topNumber");
                                                            }
                                                            if (itemObject.has("conditionalNumber")) {
                                                                item.conditionalNumber = itemObject.getString("conditionalNumber");
                                                            }
                                                            if (itemObject.has("createTime")) {
                                                                item.createTime = itemObject.getString("createTime");
                                                                // createTime is a numeric timestamp string. It is
                                                                // formatted as yyyy-MM-dd and kept both as
                                                                // createDate and as startTime; startTime is the
                                                                // value passed to the detail screen.
                                                                item.createDate = CommonUtils.formatDate(Long.valueOf(item.createTime), "yyyy-MM-dd");
                                                                item.startTime = CommonUtils.formatDate(Long.valueOf(item.createTime), "yyyy-MM-dd");
                                                            }
                                                            if (itemObject.has("invalidTime")) {
                                                                item.invalidTime = itemObject.getString("invalidTime");
                                                                // In the same way, invalidTime becomes both
                                                                // invalidDate and endTime.
                                                                item.invalidDate = CommonUtils.formatDate(Long.valueOf(item.invalidTime), "yyyy-MM-dd");
                                                                item.endTime = CommonUtils.formatDate(Long.valueOf(item.invalidTime), "yyyy-MM-dd");
                                                            }
                                                            if (itemObject.has("activityType")) {
                                                                item.activityType = itemObject.getString("activityType");
                                                            }
                                                            if (itemObject.has("articleId")) {
                                                                item.articleId = itemObject.getString("articleId");
                                                            }
                                                            if (itemObject.has("articleParam")) {
                                                                item.articleParam = itemObject.getString("articleParam");
                                                            }
                                                            if (itemObject.has("extendParam")) {
                                                                item.extendParam = itemObject.getString("extendParam");
                                                            }
                                                            if (itemObject.has("postcardUrl")) {
                                                                item.postcardUrl = itemObject.getString("postcardUrl");
                                                            }
                                                            if (itemObject.has("qcodePos")) {
                                                                item.qcodePos = itemObject.getString("qcodePos");
                                                            }

                                                            // Mark the item's state by comparing its create and invalid dates with the server's flush time
                                                            String createDateString = CommonUtils.formatDate(Long.valueOf(item.createTime), "yyyy-MM-dd");
                                                            // Both sides are formatted with the same yyyy-MM-dd
                                                            // pattern, so the comparisons work by whole days: a
                                                            // create time later on the same day as the flush
                                                            // time gives the same date string.
                                                            String currentDateString = CommonUtils.formatDate(Long.valueOf(flushTimeStr), "yyyy-MM-dd");
                                                            // When isDateNotAfter(create, flush) is false,
                                                            // status becomes 1. Otherwise status becomes 2 only
                                                            // if isDateNotAfter(end, flush) is true; in the
                                                            // remaining case it keeps the BrandItem default.
                                                            if (!CommonUtils.isDateNotAfter(createDateString, currentDateString)) {
                                                                item.status = 1;
                                                            } else {
                                                                String endDateString = CommonUtils.formatDate(Long.valueOf(item.invalidTime), "yyyy-MM-dd");
                                                                if (CommonUtils.isDateNotAfter(endDateString, currentDateString)) {
                                                                    item.status = 2;
                                                                }
                                                            }

                                                            list.add(item);
                                                        }
                                                    }
                                                }
                                            }

                                            // The batch is appended in one step after the loop, so
                                            // an exception partway through discards every item
                                            // from this response.
                                            appendBrands(list);
                                        }
                                    }
                                }
                            }
                        } else {
                            // A server-side failure shows errorMsg only when the reply carries
                            // both success and errorMsg.
                            if (resultObj.has("success") && resultObj.has("errorMsg")) {
                                Toast.makeText(Activity_BrandActivity.this, resultObj.getString("errorMsg"), Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        // Parse and conversion errors are only logged; the list stays as it was
                        // and the user sees no message.
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures are only logged. needsLoad is already false, so nothing retries
                // the load while this activity lives.
                t.printStackTrace();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brandactivity);

        getIntent().getExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the ImmersionBar set up in initViews.
        if (immersionBar != null) {
            immersionBar.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (needsLoad) {
            // Cleared before the call, so a later onStart does not send a second request even
            // while this one is still in flight.
            needsLoad = false;
            loadBrands();
        }
    }
}
