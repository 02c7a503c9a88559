/*
 * Shows a paged, category-filtered ranking list: two rows of tabs pick a first-level and
 * second-level category id, and a Retrofit form POST fetches ten items per page for that pair into
 * a RecyclerView. Tab clicks reset the paging state, clear the list and request page 1; pull-up
 * load-more asks for the next page until the server's page count is reached. Each response is
 * checked against the current category ids and page before it is parsed, so replies from an
 * earlier selection are dropped. The first request runs when the fragment first becomes visible,
 * and a failed one re-arms that trigger.
 */
package com.app.gounanzhen.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.app.gounanzhen.activity.Activity_Article;
import com.app.gounanzhen.activity.Activity_ArticleSearch;
import com.app.gounanzhen.activity.Activity_WebPage;
import com.app.gounanzhen.holder.IntHolder;
import com.app.gounanzhen.adapter.Model.RankItem;
import com.app.gounanzhen.adapter.RankAdapter;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.base.BaseMainFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class KouBeiBang_Fragment extends BaseMainFragment {

    /**
     * Returns a fragment with an empty arguments Bundle, so all configuration comes from the
     * static AppConfig lists rather than from arguments.
     */
    public static KouBeiBang_Fragment newInstance(){
        Bundle args = new Bundle();
        KouBeiBang_Fragment fragment = new KouBeiBang_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts true so the first onSupportVisible triggers the initial load; reset to true on a null
     * body or network failure so the next visibility retries.
     */
    private boolean needsLoad = true;

    private AppBarLayout appBar;
    private LinearLayout searchLayout;
    private ImageView bannerView;
    private SmartTabLayout firstTabLayout;
    private SmartTabLayout secondTabLayout;
    private RefreshLayout refreshLayout;
    private RecyclerView rankRecycler;
    private List<RankItem> rankItems = new ArrayList<>();
    private RankAdapter rankAdapter;
    private FragmentPagerItems firstTabItems;
    private FragmentPagerItems secondTabItems;
    private FragmentPagerItemAdapter secondTabAdapter;
    private ViewPager secondPager;

    /**
     * Set once the parsed totalPage says no further pages exist; load-more stops requesting while
     * it is true, and every tab change clears it.
     */
    private boolean lastPage;
    private int firstTabIndex;
    private int secondTabIndex;
    /**
     * Count of pages successfully received for the current category pair, so the next request asks
     * for page currentPage+1 (1-based). Reset to 0 on every tab change.
     */
    private int currentPage;

    /**
     * Pixel heights for the app bar with and without the second tab row, computed from dp in
     * onCreateView before initViews needs them.
     */
    private int expandedHeight;
    private int collapsedHeight;

    /**
     * "-1" is sent as-is when no category has been chosen or the selected second-level entry has
     * no lv2Id.
     */
    private String level1Id = "-1";
    private String level2Id = "-1";

    private void initExtra(){
    }

    /**
     * The old size must be read before clear(), because the removal notice needs the range that
     * existed; with 10 items it sends notifyItemRangeRemoved(0,10).
     */
    private void clearRankList(){
        int n = rankItems.size();
        rankItems.clear();
        rankAdapter.notifyItemRangeRemoved(0,n);
    }

    /**
     * Builds a new Retrofit instance per request with no converter, so the reply arrives as a raw
     * ResponseBody and is parsed by hand with org.json below.
     */
    private void loadRankList(){

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.rank.example/api/")
                .build();

        RankApi apiService = retrofit.create(RankApi.class);

        Map<String,String> headerMap = new HashMap<>();
        headerMap.put("version","2.6.4");
        headerMap.put("guid","0123456789");
        headerMap.put("uid",AppConfig.uid);

        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("lv1Id",level1Id);
        paramMap.put("lv2Id",level2Id);
        // Pages are 1-based on the wire: with currentPage 0 this sends "1", with currentPage 2 it
        // sends "3".
        paramMap.put("currentPage",""+(currentPage+1));
        paramMap.put("recordsPerPage","10");

        // enqueue runs the call off the main thread and delivers onResponse/onFailure later, so
        // the fields read inside the callback may have changed since the request was built.
        Call<ResponseBody> call = apiService.fetchRankList(headerMap,paramMap);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A callback arriving after the fragment is detached has no activity for toasts,
                // so it is ignored.
                if (getActivity() == null) return;
                // 分类已切换或此页已加载过：丢弃这个回复
                if (!level1Id.equals(paramMap.get("lv1Id")) || !level2Id.equals(paramMap.get("lv2Id"))
                        || !paramMap.get("currentPage").equals(""+(currentPage+1))) {
                    return;
                }

                // A null body re-arms needsLoad so the list is fetched again the next time the
                // fragment becomes visible.
                if (response.body() == null) {
                    needsLoad = true;
                    Toast.makeText(getActivity(),
                            R.string.error_msg,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // 第一步：将未来得及读取到的数据结束等待
                BufferedSource source = response.body().source();
                try {
                    // Asks the source to load the whole body into its buffer; an IOException is
                    // only printed and parsing continues with whatever was buffered.
                    source.request(Long.MAX_VALUE); // Buffer large enough for response body.
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // 第二步：取出Buffer
                Buffer buffer = source.buffer();
                // 第三步获取UTF-8编码
                Charset charset = Charset.forName("utf-8");
                // 第四步获取的最后才是返回的 Json 数据
                if (response.body().contentType() != null) {
                    // Reading from a clone leaves the original buffer unconsumed. When
                    // contentType() is null this block is skipped and the reply produces no update
                    // or message.
                    String body = buffer.clone().readString(charset);
                    try {
                        JSONObject rootObj = new JSONObject(body);
                        if (rootObj.has("success")) {
                            boolean success = rootObj.getBoolean("success");
                            if (success) {
                                // The page count advances as soon as success is true, before the
                                // data is read, so a page with no rankData still counts as loaded.
                                currentPage++;
                                if (rootObj.has("data")) {
                                    JSONObject dataObject = rootObj.getJSONObject("data");
                                    if (dataObject != null) {
                                        if (dataObject.has("pagination")) {
                                            JSONObject pObject = dataObject.getJSONObject("pagination");
                                            if (pObject != null) {
                                                if (pObject.has("totalPage")) {
                                                    // totalPage is read as a string and parsed; a
                                                    // non-numeric value throws into the outer catch,
                                                    // which shows the generic error after currentPage
                                                    // has already advanced.
                                                    int totalPage = Integer.valueOf(pObject.getString("totalPage"));
                                                    // Example: with totalPage 3, the third successful
                                                    // reply makes currentPage 3 and sets lastPage;
                                                    // totalPage 0 means an empty result and also ends
                                                    // paging.
                                                    if (totalPage == currentPage || totalPage == 0) {
                                                        lastPage = true;
                                                    } else {
                                                        lastPage = false;
                                                    }
                                                }
                                            }
                                        }
                                        if (dataObject.has("rankData")) {
                                            JSONArray rankList = dataObject.getJSONArray("rankData");
                                            if (rankList != null && rankList.length() > 0) {
                                                // This local list shadows the field of the same
                                                // name; appendRankItems copies it into the field
                                                // through this.rankItems.
                                                List<RankItem> rankItems = new ArrayList<>();
                                                for (int i = 0; i < rankList.length(); i++) {
                                                    JSONObject rankObject = rankList.getJSONObject(i);
                                                    RankItem rankItem = new RankItem();
                                                    // Each field is copied only when its key is present,
                                                    // so missing keys leave the RankItem defaults in
                                                    // place; the nested image objects supply one URL
                                                    // each.
                                                    if (rankObject.has("imgMeta")) {
                                                        JSONObject imgMetaObject = rankObject.getJSONObject("imgMeta");
                                                        if (imgMetaObject.has("imageUrl3x")) {
                                                            rankItem.imageUrl = imgMetaObject.getString("imageUrl3x");
                                                        }
                                                    }
                                                    if (rankObject.has("iconImgMeta")) {
                                                        JSONObject iconImgMetaObject = rankObject.getJSONObject("iconImgMeta");
                                                        if (iconImgMetaObject.has("imageUrl")) {
                                                            rankItem.iconUrl = iconImgMetaObject.getString("imageUrl");
                                                        }
                                                    }
                                                    if (rankObject.has("authorImg")) {
                                                        JSONObject authorImgObject = rankObject.getJSONObject("authorImg");
                                                        if (authorImgObject.has("imageUrl3x")) {
                                                            rankItem.authorImageUrl = authorImgObject.getString("imageUrl3x");
                                                        }
                                                    }
                                                    if (rankObject.has("articleDetail")) {
                                                        rankItem.articleDetail = rankObject.getString("articleDetail");
                                                    }
                                                    if (rankObject.has("articleType")) {
                                                        rankItem.articleType = rankObject.getString("articleType");
                                                    }
                                                    if (rankObject.has("articleId")) {
                                                        rankItem.articleId = rankObject.getString("articleId");
                                                    }
                                                    if (rankObject.has("isAppr")) {
                                                        rankItem.isAppr = rankObject.getInt("isAppr");
                                                    }
                                                    if (rankObject.has("isFav")) {
                                                        rankItem.isFav = rankObject.getInt("isFav");
                                                    }
                                                    if (rankObject.has("articleSrce")) {
                                                        rankItem.articleSrce = rankObject.getString("articleSrce");
                                                    }
                                                    if (rankObject.has("articleUuid")) {
                                                        rankItem.articleUuid = rankObject.getString("articleUuid");
                                                    }
                                                    if (rankObject.has("title")) {
                                                        rankItem.title = rankObject.getString("title");
                                                    }
                                                    if (rankObject.has("subTitle")) {
                                                        rankItem.subTitle = rankObject.getString("subTitle");
                                                    }
                                                    if (rankObject.has("likedCount")) {
                                                        rankItem.likedCount = rankObject.getString("likedCount");
                                                    }
                                                    if (rankObject.has("viewedCnt")) {
                                                        rankItem.viewedCnt = rankObject.getString("viewedCnt");
                                                    }
                                                    if (rankObject.has("author")) {
                                                        rankItem.author = rankObject.getString("author");
                                                    }
                                                    if (rankObject.has("frontCategName")) {
                                                        rankItem.frontCategName = rankObject.getString("frontCategName");
                                                    }
                                                    rankItems.add(rankItem);
                                                }
                                                appendRankItems(rankItems);
                                            }
                                        }
                                    }
                                    // currentPage is 1 only right after the first page of a newly
                                    // selected category, so the list jumps back to the top only on
                                    // a fresh load, not on load-more.
                                    if (currentPage == 1) {
                                        rankRecycler.scrollToPosition(0);
                                    }
                                }
                            } else {
                                // Server-reported failures show the server's errorMsg text if
                                // present; otherwise the failure is silent and currentPage does
                                // not advance.
                                if (rootObj.has("errorMsg")) {
                                    Toast.makeText(getActivity(),
                                            rootObj.getString("errorMsg"),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(),
                                R.string.error_msg,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                needsLoad = true;
            }
        });

    }

    /**
     * New items go after the existing ones, so the insert notice starts at the old size: with 10
     * items shown and 10 new ones it sends notifyItemRangeInserted(10,10).
     */
    private void appendRankItems(List<RankItem> rankItems){
        if (rankItems != null){
            int n = this.rankItems.size();
            this.rankItems.addAll(rankItems);
            rankAdapter.notifyItemRangeInserted(n,rankItems.size());
        }
    }

    private void initViews(View view) {

        // Registers with the activity-scoped event bus; the matching unregister is in
        // onDestroyView.
        EventBusActivityScope.getDefault(_mActivity).register(this);

        LinearLayout statusBarView = (LinearLayout) view.findViewById(R.id.statusBarView);
        // Sizes a spacer view to the status bar height stored in AppConfig.
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                AppConfig.statusBarHeight));

        searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), Activity_ArticleSearch.class);
                startActivity(intent);
            }
        });

        bannerView = (ImageView) view.findViewById(R.id.banner);
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens an in-app web page, passing the page title and address as extras.
                intent.putExtra("title", "RankPro 算法说明");
                intent.putExtra("url", "http://www.rank.example/article/html/cms/h5_hui_pk/html/AboutUs/AboutUs.html");
                intent.setClass(getActivity(), Activity_WebPage.class);
                startActivity(intent);
            }
        });

        appBar = (AppBarLayout) view.findViewById(R.id.appbar);

        // The tab pages are BlankFragment placeholders; the tabs only select categories, while the
        // list lives outside the pager.
        firstTabItems = FragmentPagerItems.with(getActivity()).create();
        if (AppConfig.level1Names != null && AppConfig.level1Names.size() > 0){
            for (String name : AppConfig.level1Names){
                firstTabItems.add(FragmentPagerItem.of(name, BlankFragment.class));
            }
        }
        FragmentPagerItemAdapter firstTabAdapter = new FragmentPagerItemAdapter(getActivity().getSupportFragmentManager(), firstTabItems);

        secondTabItems = FragmentPagerItems.with(getActivity()).create();
        if (AppConfig.level2Lists != null && AppConfig.level2Lists.size() > 0) {
            try {
                // Builds the initial second-row tabs from the lv2Name entries of the list at
                // firstTabIndex (0 at this point); any exception just leaves the row empty.
                JSONArray secondList = AppConfig.level2Lists.get(firstTabIndex);
                if (secondList != null && secondList.length() > 0) {
                    for (int i = 0; i < secondList.length(); i++) {
                        JSONObject secondObject = secondList.getJSONObject(i);
                        if (secondObject != null) {
                            if (secondObject.has("lv2Name")) {
                                String name = secondObject.getString("lv2Name");
                                secondTabItems.add(FragmentPagerItem.of(name, BlankFragment.class));
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        }
        secondTabAdapter = new FragmentPagerItemAdapter(getActivity().getSupportFragmentManager(), secondTabItems);

        ViewPager pager = (ViewPager) view.findViewById(R.id.viewpager);
        pager.setAdapter(firstTabAdapter);
        firstTabLayout = (SmartTabLayout) view.findViewById(R.id.viewpagertab);
        firstTabLayout.setViewPager(pager);
        // secondTabLayout and secondPager are assigned further down in initViews, which is fine
        // because this listener only runs on a later click.
        firstTabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int position) {
                // Clicking the tab already selected does nothing, so it does not clear and reload
                // the same list.
                if (firstTabIndex == position) {
                    return;
                }
                firstTabIndex = position;
                secondTabIndex = 0;
                lastPage = false;
                // Switching category drops back to the first second-level entry: level2Id becomes
                // that entry's lv2Id, or stays "-1" when the entry has none or the list is empty.
                level1Id = AppConfig.level1Ids.get(firstTabIndex);
                level2Id = "-1";
                if (AppConfig.level2Lists != null && AppConfig.level2Lists.size() > 0) {
                    JSONArray secondList = AppConfig.level2Lists.get(firstTabIndex);
                    if (secondList != null && secondList.length() > 0) {
                        try {
                            JSONObject secondObject = secondList.getJSONObject(secondTabIndex);
                            if (secondObject != null) {
                                if (secondObject.has("lv2Id")) {
                                    level2Id = secondObject.getString("lv2Id");
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
                // Resetting the page to 0 before loadRankList makes the request ask for page 1; a
                // late reply for the old category fails the id check in onResponse and is
                // discarded.
                currentPage = 0;
                clearRankList();
                if (AppConfig.level2Lists != null && AppConfig.level2Lists.size() > 0) {
                    JSONArray secondList = AppConfig.level2Lists.get(firstTabIndex);
                    // The same FragmentPagerItems instance backs secondTabAdapter, so it is
                    // cleared and refilled in place rather than replaced.
                    secondTabItems.clear();
                    if (secondList != null && secondList.length() > 0){
                        try {
                            for (int i = 0; i < secondList.length(); i++) {
                                JSONObject secondObject = secondList.getJSONObject(i);
                                if (secondObject != null) {
                                    if (secondObject.has("lv2Name")) {
                                        String name = secondObject.getString("lv2Name");
                                        secondTabItems.add(FragmentPagerItem.of(name, BlankFragment.class));
                                    }
                                }
                            }
                            // With second-level entries the app bar grows to the expanded height
                            // to show the second tab row; the adapter is then reattached so the
                            // tab layout rebuilds its titles.
                            ViewGroup.LayoutParams params = appBar.getLayoutParams();
                            params.height = expandedHeight;
                            appBar.setLayoutParams(params);
                            secondTabAdapter.notifyDataSetChanged();
                            secondTabLayout.setVisibility(View.VISIBLE);
                            secondPager.setAdapter(secondTabAdapter);
                            secondTabLayout.setViewPager(secondPager);
                        } catch (Exception e) {}
                    } else {
                        // Without second-level entries the row is hidden and the app bar shrinks
                        // to the collapsed height.
                        secondTabLayout.setVisibility(View.GONE);
                        ViewGroup.LayoutParams params = appBar.getLayoutParams();
                        params.height = collapsedHeight;
                        appBar.setLayoutParams(params);
                        secondTabAdapter.notifyDataSetChanged();
                    }
                }
                loadRankList();
            }
        });

        secondPager = (ViewPager) view.findViewById(R.id.viewpager_second);
        secondPager.setAdapter(secondTabAdapter);
        secondTabLayout = (SmartTabLayout) view.findViewById(R.id.viewpagertab_second);
        secondTabLayout.setViewPager(secondPager);
        secondTabLayout.setOnTabClickListener(new SmartTabLayout.OnTabClickListener() {
            @Override
            public void onTabClicked(int position) {
                // Same guard as the first row: re-clicking the selected tab does not reload.
                if (secondTabIndex == position) {
                    return;
                }
                secondTabIndex = position;
                lastPage = false;
                clearRankList();
                currentPage = 0;
                // Looks up the clicked entry's lv2Id in the list for the current first-level tab;
                // if the lookup fails, "-1" is sent.
                level2Id = "-1";
                if (AppConfig.level2Lists != null && AppConfig.level2Lists.size() > 0) {
                    JSONArray secondList = AppConfig.level2Lists.get(firstTabIndex);
                    if (secondList != null && secondList.length() > 0) {
                        try {
                            JSONObject secondObject = secondList.getJSONObject(secondTabIndex);
                            if (secondObject != null) {
                                if (secondObject.has("lv2Id")) {
                                    level2Id = secondObject.getString("lv2Id");
                                }
                            }
                        } catch (Exception e) {}
                    }
                }
                loadRankList();
            }
        });
        // Matches the initial layout to the starting category: if its second-level list is empty,
        // the second row is hidden and the app bar collapsed, as the first-tab listener does on a
        // switch.
        if (AppConfig.level2Lists != null && AppConfig.level2Lists.size() > 0) {
            JSONArray secondList = AppConfig.level2Lists.get(firstTabIndex);
            if (secondList == null || secondList.length() <= 0){
                secondTabLayout.setVisibility(View.GONE);
                ViewGroup.LayoutParams params = appBar.getLayoutParams();
                params.height = collapsedHeight;
                appBar.setLayoutParams(params);
            }
        }

        rankRecycler = (RecyclerView) view.findViewById(R.id.xrecycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rankRecycler.setLayoutManager(mLayoutManager);
        // The adapter receives the field list itself, which clearRankList and appendRankItems
        // change in place followed by range notifications.
        rankAdapter = new RankAdapter(getActivity(), rankItems);
        rankRecycler.setAdapter(rankAdapter);
        rankAdapter.setOnItemClickListener(new RankAdapter.RankItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Uses the adapter position directly as an index into the same list the adapter
                // displays, and passes the item's fields to the article screen as extras.
                RankItem rankItem = rankItems.get(position);
                Intent intent = new Intent();
                intent.putExtra("articleDetail", rankItem.articleDetail);
                intent.putExtra("title", rankItem.title);
                intent.putExtra("articleUuid", rankItem.articleUuid);
                intent.putExtra("subTitle", rankItem.subTitle);
                intent.putExtra("banner", rankItem.imageUrl);
                intent.putExtra("articleId", rankItem.articleId);
                intent.setClass(getActivity(), Activity_Article.class);
                getActivity().startActivity(intent);
            }
        });

        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableScrollContentWhenRefreshed(false);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setEnableOverScrollBounce(false);
        refreshLayout.setEnableScrollContentWhenLoaded(false);
        refreshLayout.setEnablePureScrollMode(false);
        // setDefaultRefreshFooterCreator is a static setter on SmartRefreshLayout, so it sets the
        // footer used by default rather than configuring this layout instance alone.
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                return new ClassicsFooter(context).setDrawableMarginRight(20.0F).setTextSizeTitle(14.0F);
            }
        });
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // The footer animation is ended on a fixed one-second delay whether or not a
                // request is made or answered.
                refreshLayout.finishLoadMore(1000);
                // Once lastPage is set, load-more does nothing until a tab change clears it.
                if (!lastPage) {
                    loadRankList();
                }

            }
        });

    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The flag is cleared before the call so repeated visibility does not start duplicate
        // first loads; failure paths set it back.
        if (needsLoad) {
            needsLoad = false;
            //首次调用时加载列表数据
            loadRankList();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_koubeibang, container, false);

        // The heights must exist before initViews, which may apply collapsedHeight to the app bar
        // right away.
        expandedHeight = CommonUtils.dpToPx(getContext(),261f);
        collapsedHeight = CommonUtils.dpToPx(getContext(),221f);

        initViews(view);
        initExtra();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Subscribe
    public void onTabSelectedEvent(IntHolder holder) {}

    /**
     * Retrofit interface: a form-encoded POST where the header map becomes request headers and
     * each parameter entry becomes a form field.
     */
    public interface RankApi {
        @FormUrlEncoded
        @POST(value = "rank/listRank")
        Call<ResponseBody> fetchRankList(@HeaderMap Map<String, String> headers, @FieldMap Map<String,Object> params);
    }

}
