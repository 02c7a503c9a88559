/*
 * Shows a brand activity's ranking list together with a panel for the current user. The first time
 * the fragment becomes visible, it fetches the user's share count and identity from the fans
 * endpoint. A successful response then triggers the ranking request, which fills the shared
 * entries list and the user panel. Values read from the arguments in onCreateView set the query:
 * brand symbol, time window, rank limit and excluded uids. initViews must have run before any
 * response arrives, because both callbacks write into its views and adapter.
 */
package com.app.gounanzhen.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.app.gounanzhen.activity.Activity_BrandActivityFans;
import com.app.gounanzhen.adapter.BrandRankAdapter;
import com.app.gounanzhen.adapter.Model.BrandRankItem;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.holder.IntHolder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;
import me.yokeyword.fragmentation.SupportFragment;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class BrandDetail_Rank_Fragment extends SupportFragment {
    private RecyclerView recyclerView;
    private BrandRankAdapter adapter;
    private boolean firstLoad = true;
    /**
     * The adapter is built on this same list instance, so rows added here are the rows it
     * displays; the list is never replaced.
     */
    private List<BrandRankItem> entries = new ArrayList<>();

    /**
     * Starts empty so the request size and the filter loop work when no articleParam argument is
     * given; otherwise it holds the comma-separated uids from that argument.
     */
    private String[] excludedUids = new String[0];
    private int conditionNumber;
    /**
     * Maximum number of ranking rows kept; it stays 0 if the rankNumber argument is missing.
     */
    private int rankLimit;
    private String brandTag;
    private String startTime;
    private String endTime;
    private String bannerUrl;
    /**
     * These four values are filled by loadShareInfo and read by loadRankList, both to find the
     * user's own row and to fill the user panel.
     */
    private String myCoUid;
    private String myOpenid;
    private String myNickName;
    private String myImageUrl;
    /**
     * Stays -1 unless the fans response carries shareNum, and in that case the panel shows "-1".
     */
    private int shareCount = -1;
    /**
     * -1 means the user's identity matched none of the kept ranking rows; this value picks which
     * branch updates the user panel.
     */
    private int myRank = -1;

    private ImageView headIcon;
    private TextView userNameView;
    private TextView rankNumberView;
    private TextView rankText;
    private TextView tipsView;
    private TextView fansCountView;
    private LinearLayout userPanelLayout;

    /**
     * Posts a one-item page (page 1, size 1) for the brand and time window to the fans endpoint.
     * On success it stores shareNum and shareUserInfo and then calls loadRankList, so the ranking
     * is requested only after this response parses with a non-empty data object. A network failure
     * is only logged.
     */
    private void loadShareInfo() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.brand.example/baozitou/")
                .build();
        FansApi fansApi = retrofit.create(FansApi.class);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        // The uid header carries AppConfig.uid, which ties the request to the current user;
        // loadRankList sends the same three headers.
        headers.put("uid", AppConfig.uid);

        Map<String, Object> body = new HashMap<>();
        body.put("symbol", brandTag);
        body.put("startTime", startTime);
        body.put("endTime", endTime);
        body.put("page", "1");
        body.put("size", "1");
        Call<ResponseBody> call = fansApi.getFans(headers, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The fragment is detached, so the result is dropped; the Toasts and views below
                // need the activity.
                if (getActivity() == null) return;
                if (response.body() == null) {
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                }
                else {
                    BufferedSource source = response.body().source();
                    try {
                        // Asks the source to buffer the whole body; an IOException is only logged,
                        // and parsing goes on with whatever was buffered.
                        source.request(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = source.buffer();
                    Charset charset = Charset.forName("utf-8");
                    // A body without a content type is ignored silently: there is no toast and the
                    // ranking is never requested.
                    if (response.body().contentType() != null) {
                        // Reads from a clone so the body's own buffer is not consumed.
                        String content = buffer.clone().readString(charset);
                        try {
                            JSONObject element = new JSONObject(content);
                            if (element.has("success")) {
                                boolean success = element.getBoolean("success");
                                if (success) {
                                    if (element.has("data")) {
                                        JSONObject dataObj = element.getJSONObject("data");
                                        if (dataObj != null && dataObj.length() > 0) {
                                            if (dataObj.has("shareNum")) {
                                                String shareNum = dataObj.getString("shareNum");
                                                // A non-numeric shareNum throws here; the catch
                                                // below then shows the generic error and
                                                // loadRankList is not reached.
                                                shareCount = Integer.valueOf(shareNum);
                                            }
                                            if (dataObj.has("shareUserInfo")) {
                                                JSONObject shareUserInfo = dataObj.getJSONObject("shareUserInfo");
                                                if (shareUserInfo != null && shareUserInfo.length() > 0) {
                                                    if (shareUserInfo.has("wxCoUid")) {
                                                        myCoUid = shareUserInfo.getString("wxCoUid");
                                                    }
                                                    if (shareUserInfo.has("wxOpenid")) {
                                                        myOpenid = shareUserInfo.getString("wxOpenid");
                                                    }
                                                    if (shareUserInfo.has("wxNickName")) {
                                                        myNickName = shareUserInfo.getString("wxNickName");
                                                    }
                                                    if (shareUserInfo.has("wxImageUrl")) {
                                                        myImageUrl = shareUserInfo.getString("wxImageUrl");
                                                    }
                                                }
                                            }
                                            loadRankList();
                                        }
                                    }
                                }
                                else {
                                    if (element.has("errorMsg")) {
                                        Toast.makeText(getActivity(), element.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                        }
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
     * Requests ranking rows for the same brand and time window. It drops rows whose wxCoUid is in
     * excludedUids and numbers the rest from 1. It keeps at most rankLimit rows, records the
     * user's own position, fills the user panel and then notifies the adapter. It runs only from
     * loadShareInfo's success path, so the identity fields it compares against are already set.
     */
    private void loadRankList() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.brand.example/baozitou/")
                .build();
        RankingApi rankingApi = retrofit.create(RankingApi.class);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);

        Map<String, Object> body = new HashMap<>();
        body.put("symbol", brandTag);
        body.put("startTime", startTime);
        body.put("endTime", endTime);
        body.put("page", "1");
        // Asks for extra rows to make up for the ones the filter will drop. For example, with
        // rankLimit 10 and articleParam "a,b" the size is "12", and if both uids appear, 10 rows
        // remain.
        body.put("size", "" + (rankLimit + excludedUids.length));
        Call<ResponseBody> call = rankingApi.getRanking(headers, body);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getActivity() == null) return;
                if (response.body() == null) {
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                }
                else {
                    BufferedSource source = response.body().source();
                    try {
                        source.request(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = source.buffer();
                    Charset charset = Charset.forName("utf-8");
                    if (response.body().contentType() != null) {
                        String content = buffer.clone().readString(charset);
                        try {
                            JSONObject element = new JSONObject(content);
                            if (element.has("success")) {
                                boolean success = element.getBoolean("success");
                                if (success) {
                                    if (element.has("data")) {
                                        JSONArray dataArray = element.getJSONArray("data");
                                        if (dataArray != null && dataArray.length() > 0) {
                                            // Counts kept rows only, so rank numbers close up over
                                            // excluded users: if the second row is excluded, the
                                            // third becomes rank 2.
                                            int counter = 0;
                                            for (int i = 0; i < dataArray.length(); i++) {
                                                JSONObject child = dataArray.getJSONObject(i);
                                                BrandRankItem rankItem = new BrandRankItem();
                                                if (child.has("userInfo")) {
                                                    JSONObject userInfo = child.getJSONObject("userInfo");
                                                    if (userInfo != null && userInfo.length() > 0) {
                                                        // users listed in articleParam are left out of the ranking
                                                        boolean isFiltered = false;
                                                        // The comparison ignores case, and a row without
                                                        // wxCoUid is never filtered.
                                                        if (userInfo.has("wxCoUid")) {
                                                            rankItem.coUid = userInfo.getString("wxCoUid");
                                                            if (excludedUids != null && excludedUids.length > 0) {
                                                                for (String uid : excludedUids) {
                                                                    if (rankItem.coUid.equalsIgnoreCase(uid)) {
                                                                        isFiltered = true;
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        if (isFiltered) {
                                                            // Skips the row before counter is incremented and
                                                            // before the row is added, so it takes no rank.
                                                            continue;
                                                        }
                                                        if (userInfo.has("wxOpenid")) {
                                                            rankItem.openid = userInfo.getString("wxOpenid");
                                                        }
                                                        if (userInfo.has("wxNickName")) {
                                                            rankItem.userName = userInfo.getString("wxNickName");
                                                            rankItem.userName = CommonUtils.maskString(rankItem.userName, 1, rankItem.userName.length());
                                                        }
                                                        if (userInfo.has("wxImageUrl")) {
                                                            rankItem.headIcon = userInfo.getString("wxImageUrl");
                                                        }
                                                        if (userInfo.has("sex")) {
                                                            rankItem.sex = userInfo.getString("sex");
                                                        }
                                                        if (userInfo.has("country")) {
                                                            rankItem.country = userInfo.getString("country");
                                                        }
                                                        if (userInfo.has("province")) {
                                                            rankItem.province = userInfo.getString("province");
                                                        }
                                                        if (userInfo.has("city")) {
                                                            rankItem.city = userInfo.getString("city");
                                                        }
                                                        if (userInfo.has("updateTime")) {
                                                            rankItem.updateTime = userInfo.getString("updateTime");
                                                        }
                                                        // A row is the user's own only when both wxCoUid and
                                                        // wxOpenid match the values from loadShareInfo.
                                                        // counter + 1 is the rank this row receives a few
                                                        // lines below.
                                                        if (rankItem.coUid.equalsIgnoreCase(myCoUid) && rankItem.openid.equalsIgnoreCase(myOpenid)) {
                                                            myRank = counter + 1;
                                                        }
                                                    }
                                                }
                                                if (child.has("shareNum")) {
                                                    rankItem.fansCount = child.getString("shareNum");
                                                }
                                                if (child.has("wx_id")) {
                                                    rankItem.wxId = child.getString("wx_id");
                                                }
                                                // Rows without userInfo still take a rank and are
                                                // still added.
                                                counter++;
                                                rankItem.rankNumber = "" + counter;
                                                entries.add(rankItem);
                                                int len = entries.size();
                                                // The check runs after the add, so the list grows
                                                // until it reaches rankLimit and then stops reading
                                                // the array.
                                                if (len >= rankLimit) {
                                                    break;
                                                }
                                            }
                                            // When the user is ranked, the rank number and rank
                                            // label are shown and the tips view is hidden.
                                            // Otherwise the tips are shown and both rank views are
                                            // left unchanged.
                                            if (myRank > -1) {
                                                rankNumberView.setText("" + myRank);
                                                if (myImageUrl != null) {
                                                    Uri uri = Uri.parse(myImageUrl);
                                                    headIcon.setImageURI(uri);
                                                }
                                                rankText.setText("第" + myRank + "名");
                                                userNameView.setText(myNickName);
                                                fansCountView.setText("" + shareCount);
                                                tipsView.setVisibility(View.GONE);
                                            }
                                            else {
                                                if (myImageUrl != null) {
                                                    Uri uri = Uri.parse(myImageUrl);
                                                    headIcon.setImageURI(uri);
                                                }
                                                userNameView.setText(myNickName);
                                                fansCountView.setText("" + shareCount);
                                                tipsView.setVisibility(View.VISIBLE);
                                            }
                                            // Runs only when the data array is non-empty; an empty
                                            // ranking leaves the list and the panel untouched.
                                            notifyAdapter(entries);
                                        }
                                    }
                                }
                                else {
                                    if (element.has("errorMsg")) {
                                        Toast.makeText(getActivity(), element.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        catch (Exception e) {
                            Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                        }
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
     * Reports every row as inserted starting at position 0, which matches how the list is filled
     * from empty in a single load.
     */
    private void notifyAdapter(List<BrandRankItem> entries) {
        if (entries != null) {
            adapter.notifyItemRangeInserted(0, entries.size());
        }
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The guard makes the request chain run only the first time the fragment becomes visible,
        // not each time the tab is shown again.
        if (firstLoad) {
            firstLoad = false;
            loadShareInfo();
        }
    }

    private void initViews(View rootView) {
        // Registers with the activity-scoped event bus; onDestroyView unregisters to match.
        EventBusActivityScope.getDefault(_mActivity).register(this);

        ImageView banner = (ImageView) rootView.findViewById(R.id.banner);
        if (bannerUrl != null) {
            banner.setImageURI(Uri.parse(bannerUrl));
        }

        userPanelLayout = (LinearLayout) rootView.findViewById(R.id.userpanel_layout);
        // Opens the fans screen for the same brand tag and time window that this fragment queries.
        userPanelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("brandTag", brandTag);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime",endTime);
                intent.setClass(getActivity(), Activity_BrandActivityFans.class);
                startActivity(intent);
            }
        });
        rankNumberView = (TextView) rootView.findViewById(R.id.ranknumber);
        headIcon = (ImageView) rootView.findViewById(R.id.headicon);
        userNameView = (TextView) rootView.findViewById(R.id.username);
        rankText = (TextView) rootView.findViewById(R.id.rank);
        tipsView = (TextView) rootView.findViewById(R.id.tips);
        fansCountView = (TextView) rootView.findViewById(R.id.fanscount);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler);
        // Passes in the entries list itself, so rows added by loadRankList appear after
        // notifyAdapter.
        adapter = new BrandRankAdapter(getActivity(), entries);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);  //垂直排列
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * The Bundle starts empty; onCreateView reads brandTag, startTime, endTime, imgUrl,
     * rankNumber, conditionNumber and articleParam from it, so callers must put those keys in
     * before the view is created.
     */
    public static BrandDetail_Rank_Fragment newInstance() {
        Bundle args = new Bundle();
        BrandDetail_Rank_Fragment fragment = new BrandDetail_Rank_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before initViews because initViews uses bannerUrl.
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("articleParam")) {
                String ids = arguments.getString("articleParam", "");
                // A comma-separated string such as "a,b" becomes two excluded uids.
                excludedUids = ids.split(",");
            }
            if (arguments.containsKey("brandTag")) {
                brandTag = arguments.getString("brandTag");
            }
            if (arguments.containsKey("startTime")) {
                startTime = arguments.getString("startTime");
            }
            if (arguments.containsKey("endTime")) {
                endTime = arguments.getString("endTime");
            }
            if (arguments.containsKey("imgUrl")) {
                bannerUrl = arguments.getString("imgUrl");
            }
            if (arguments.containsKey("rankNumber")) {
                rankLimit = arguments.getInt("rankNumber");
            }
            if (arguments.containsKey("conditionNumber")) {
                conditionNumber = arguments.getInt("conditionNumber");
            }
        }
        View view = inflater.inflate(R.layout.fragment_branddetail_rank, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration in initViews.
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
    }

    @Subscribe
    public void onTabSelectedEvent(IntHolder param) {
    }

    /**
     * Form-encoded POST whose headers and form fields come from the maps; it returns the raw
     * ResponseBody so the callback can parse the JSON by hand.
     */
    public interface RankingApi {
        @FormUrlEncoded
        @POST("activity/activityRanking")
        Call<ResponseBody> getRanking(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> body);
    }

    /**
     * Same call shape as RankingApi, but aimed at the fans endpoint that loadShareInfo uses.
     */
    public interface FansApi {
        @FormUrlEncoded
        @POST("activity/findActivityFans")
        Call<ResponseBody> getFans(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> body);
    }
}
