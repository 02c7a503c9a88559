/*
 * Builds a shopping tab with a rotating banner fed from AppConfig.banners, a five-column grid of
 * category shortcuts, and a two-column product list that grows by one page each time the user
 * pulls up. On first visibility, onSupportVisible calls loadCategories, and its response handler
 * fills brandTypes and then calls loadCommodities, so products are fetched only after a category
 * reply has been parsed. loadCommodities appends each page through appendCommodities and advances
 * pageIndex, while loadingMore stops the pull-up listener from starting a second request. The
 * jdBanner image and the "1" category shortcut both go through openJdBanner, which has a server
 * convert a link and passes the result to openJdUrlIfInstalled and then openJdUrl. Each onResponse
 * handler reads the raw body with org.json and returns early when the fragment has no activity.
 */
package com.app.gounanzhen.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import com.app.gounanzhen.R;
import com.app.gounanzhen.activity.Activity_Article;
import com.app.gounanzhen.activity.Activity_BrandActivity;
import com.app.gounanzhen.activity.Activity_BrandCommodity;
import com.app.gounanzhen.activity.Activity_OneToOne;
import com.app.gounanzhen.activity.Activity_SkuSearch;
import com.app.gounanzhen.activity.Activity_Video;
import com.app.gounanzhen.activity.Activity_WebPage;
import com.app.gounanzhen.holder.IntHolder;
import com.app.gounanzhen.adapter.BrandAdapter;
import com.app.gounanzhen.adapter.BrandTypeAdapter;
import com.app.gounanzhen.adapter.Model.Article;
import com.app.gounanzhen.adapter.Model.Commodity;
import com.app.gounanzhen.adapter.Model.IndexedTexts;
import com.app.gounanzhen.adapter.Model.TopSpaceDecoration;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.base.BaseMainFragment;
import com.app.gounanzhen.view.BannerImageHolder;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KelperTask;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShengQianGou_Fragment extends BaseMainFragment
{
    /**
     * Holds the task returned by openJDUrlPage; the status callback in openJdUrl clears it for any
     * status other than 1.
     */
    private KelperTask kelperTask;
    private LinearLayout searchLayout;
    private ConvenientBanner banner;
    private ImageView jdBannerView;
    private ImageView ruleView;
    private RecyclerView brandTypeRecycler;
    private RecyclerView commodityRecycler;
    private BrandTypeAdapter brandTypeAdapter;
    private BrandAdapter commodityAdapter;
    private RefreshLayout refreshLayout;

    /**
     * Makes onSupportVisible load categories only once; it is set back to true when the category
     * request fails or returns no body, so the next time the tab becomes visible it retries.
     */
    private boolean firstLoad = true;
    /**
     * This same list object is handed to BrandTypeAdapter in initViews, so adding to it and then
     * calling notifyDataSetChanged is how the grid gets updated.
     */
    private List<IndexedTexts> brandTypes = new ArrayList<>();
    /**
     * Shared by reference with BrandAdapter; appendCommodities only ever appends to it, which
     * keeps the positions given to notifyItemRangeInserted valid.
     */
    private List<Commodity> commodities = new ArrayList<>();

    /**
     * Number of pages the server has accepted so far; loadCommodities requests pageIndex + 1, so
     * the first request asks for page 1.
     */
    private int pageIndex;
    /**
     * Set to true just before a product request is queued and set back to false in both callbacks;
     * the load-more listener checks it so that only one page request runs at a time.
     */
    private boolean loadingMore;
    private String categoryId = "-1";
    private String sortId = "-1";

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // Loads data lazily on the first visibility rather than in onCreateView, so tabs the user
        // never opens issue no requests.
        if(firstLoad) {
            firstLoad = false;
            loadCategories();
        }
    }

    /**
     * Does nothing when AppConfig.banners is null or empty, so that list must be filled before
     * onCreateView runs for any banner to show.
     */
    private void setupBanner() {
        if(AppConfig.banners != null && AppConfig.banners.size() > 0) {
            final List<String> bannerUrls = new ArrayList<>();
            // The URLs are built in the same order as AppConfig.banners, which lets the click
            // position i below index straight back into that list.
            for(Article article : AppConfig.banners) {
                bannerUrls.add(article.imageUrl);
            }
            banner.setPages(new com.bigkoo.convenientbanner.holder.CBViewHolderCreator() {
                @Override
                public BannerImageHolder createHolder(View view) {
                    return new BannerImageHolder(view, null);
                }

                @Override
                public int getLayoutId() {
                    return R.layout.item_networkimage;
                }
            }, bannerUrls).setPointViewVisible(true).startTurning(2000L).setPageIndicator(new int[]{
                    R.mipmap.pagein_off,
                    R.mipmap.pagein_on
            }).setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL).setOnItemClickListener(new com.bigkoo.convenientbanner.listener.OnItemClickListener() {
                @Override
                public void onItemClick(int i) {
                    // articleType picks the screen to open: "1" opens Activity_Article and "2"
                    // opens Activity_Video, both with the same article extras; "3" opens
                    // Activity_WebPage with articleDetail as the url; a null or any other type
                    // does nothing.
                    Article article = AppConfig.banners.get(i);
                    if(article.articleType != null && article.articleType.equalsIgnoreCase("1")) {
                        Intent intent = new Intent();
                        intent.putExtra("articleId", article.articleId);
                        intent.putExtra("articleSrce", article.articleSrce);
                        intent.putExtra("articleUuid", article.articleUuid);
                        intent.putExtra("articleDetail", article.articleDetail);
                        intent.putExtra("banner", article.imageUrl);
                        intent.putExtra("title", article.title);
                        intent.setClass(ShengQianGou_Fragment.this.getActivity(), Activity_Article.class);
                        startActivity(intent);
                    }
                    else if(article.articleType != null && article.articleType.equalsIgnoreCase("2")) {
                        Intent intent = new Intent();
                        intent.putExtra("articleId", article.articleId);
                        intent.putExtra("articleSrce", article.articleSrce);
                        intent.putExtra("articleUuid", article.articleUuid);
                        intent.putExtra("articleDetail", article.articleDetail);
                        intent.putExtra("banner", article.imageUrl);
                        intent.putExtra("title", article.title);
                        intent.setClass(ShengQianGou_Fragment.this.getActivity(), Activity_Video.class);
                        startActivity(intent);
                    }
                    else if(article.articleType != null && article.articleType.equalsIgnoreCase("3")) {
                        Intent intent = new Intent();
                        intent.putExtra("title", article.title);
                        intent.putExtra("url", article.articleDetail);
                        intent.setClass(ShengQianGou_Fragment.this.getActivity(), Activity_WebPage.class);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * A new Retrofit instance is built on every call, and with no converter the reply arrives as a
     * raw ResponseBody that is parsed by hand below.
     */
    private void loadCategories() {
        CategoryApi categoryApi = new Retrofit.Builder()
                .baseUrl("http://www.shop.example/api/")
                .build()
                .create(CategoryApi.class);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        Map<String, Object> params = new HashMap<>();
        categoryApi.getCategory(headers, params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    // The callback can arrive after the fragment has been detached; returning here
                    // avoids using a null context for Toasts or adapters.
                    if (getActivity() == null) return;
                    if(response.body() == null) {
                        // Resets the lazy-load flag so that the next onSupportVisible tries again
                        // after an empty reply.
                        firstLoad = true;
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    BufferedSource bufferedSource = response.body().source();
                    try {
                        // Pulls the whole body into the source's buffer; if an IOException is
                        // thrown, whatever was buffered up to that point is still parsed below.
                        bufferedSource.request(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = bufferedSource.buffer();
                    Charset charset = Charset.forName("utf-8");
                    // When the body has no content type, nothing is parsed and loadCommodities is
                    // never reached, so the product list stays empty.
                    if(response.body().contentType() != null) {
                        // Reads from a clone so the original buffer is left unconsumed.
                        String str = buffer.clone().readString(charset);
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            if(jsonObject.has("success")) {
                                if (jsonObject.getBoolean("success")) {
                                    if (jsonObject.has("data")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        if (jsonArray != null && jsonArray.length() > 0) {
                                            // Three fixed icon entries are placed in front of the
                                            // server categories whenever the data array is
                                            // non-empty, so the grid always starts with these
                                            // icons.
                                            IndexedTexts brandType = new IndexedTexts();
                                            brandType.name = "";
                                            brandType.iconRes = R.mipmap.lingyuanling;
                                            brandType.keyword = "";
                                            brandTypes.add(brandType);
                                            brandType = new IndexedTexts();
                                            brandType.name = "";
                                            brandType.iconRes = R.mipmap.jingdonggou;
                                            brandType.keyword = "";
                                            brandTypes.add(brandType);
                                            brandType = new IndexedTexts();
                                            brandType.name = "";
                                            brandType.iconRes = R.mipmap.jianjiansheng_type;
                                            brandType.keyword = "";
                                            brandTypes.add(brandType);

                                            // Only the first seven server entries are used: with
                                            // ten entries the grid gets 3 + 7 = 10 items, which is
                                            // two full rows of five; with four entries it gets 3 +
                                            // 4 = 7.
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                if (i < 7) {
                                                    JSONObject brandTypeObject = jsonArray.getJSONObject(i);
                                                    brandType = new IndexedTexts();
                                                    // Each field is copied only when its key is present,
                                                    // so a category without KeyWord keeps the
                                                    // IndexedTexts default for keyword.
                                                    if (brandTypeObject.has("DownUrl")) {
                                                        brandType.imageUrl = brandTypeObject.getString("DownUrl");
                                                    }
                                                    if (brandTypeObject.has("CategoryName")) {
                                                        brandType.name = brandTypeObject.getString("CategoryName");
                                                    }
                                                    if (brandTypeObject.has("KeyWord")) {
                                                        brandType.keyword = brandTypeObject.getString("KeyWord");
                                                    }
                                                    brandTypes.add(brandType);
                                                }
                                            }

                                            // notify the adapter of the new items
                                            brandTypeAdapter.notifyDataSetChanged();
                                        }
                                    }
                                } else {
                                    if (jsonObject.has("errorMsg")) {
                                        Toast.makeText(getActivity(), jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            // Runs whether success was true, false or absent, so products still
                            // load after a server error message; a JSON exception thrown earlier
                            // skips it.
                            loadCommodities();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    firstLoad = true;
                }
            });
    }

    private void loadCommodities() {
        SearchItemApi searchItemApi = new Retrofit.Builder()
                .baseUrl("http://api.shop.example:8080")
                .build()
                .create(SearchItemApi.class);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        Map<String, Object> params = new HashMap<>();
        // The page is computed from pageIndex: with pageIndex 0 the request sends "1", and after
        // one accepted page it sends "2".
        params.put("page", "" + (pageIndex + 1));
        params.put("size", "20");
        // Set before enqueue so that a pull-up arriving while this request is in flight is ignored
        // by onLoadMore.
        loadingMore = true;
        searchItemApi.searchItem(headers, params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (getActivity() == null) return;
                    // Cleared before the body check, so an empty reply still allows the next
                    // pull-up to retry.
                    loadingMore = false;
                    if(response.body() == null) {
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    BufferedSource bufferedSource = response.body().source();
                    try {
                        bufferedSource.request(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = bufferedSource.buffer();
                    Charset charset = Charset.forName("utf-8");
                    if(response.body().contentType() != null) {
                        String str = buffer.clone().readString(charset);
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            if(jsonObject.has("success")) {
                                if (jsonObject.getBoolean("success")) {
                                    // Advances only when success is true, even if the data array
                                    // then turns out to be empty; a failed reply leaves pageIndex
                                    // as it is, so the same page is asked for again.
                                    pageIndex++;
                                    if (jsonObject.has("data")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        if (jsonArray != null && jsonArray.length() > 0) {
                                            // Each page is collected into its own list so that
                                            // appendCommodities can report one contiguous inserted
                                            // range.
                                            List<Commodity> commodityList = new ArrayList<>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject commodityObject = jsonArray.getJSONObject(i);
                                                Commodity commodity = new Commodity();
                                                if (commodityObject.has("title")) {
                                                    commodity.title = commodityObject.getString("title");
                                                }
                                                if (commodityObject.has("auctionurl")) {
                                                    commodity.url = commodityObject.getString("auctionurl");
                                                }
                                                if (commodityObject.has("zkprice")) {
                                                    commodity.zkPrice = commodityObject.getString("zkprice");
                                                }
                                                if (commodityObject.has("auctionid")) {
                                                    commodity.auctionId = commodityObject.getString("auctionid");
                                                }
                                                if (commodityObject.has("picturl")) {
                                                    commodity.picUrl = commodityObject.getString("picturl");
                                                }
                                                if (commodityObject.has("couponinfo")) {
                                                    String couponInfo = commodityObject.getString("couponinfo");
                                                    if(!couponInfo.isEmpty() && couponInfo.contains("")) {
                                                        String[] couponInfos = couponInfo.split("");
                                                        if(couponInfos.length == 2) {
                                                            commodity.coupon = couponInfos[1];
                                                            commodity.couponAmount = couponInfos[1].split("")[0];
                                                        }

                                                    }
                                                }
                                                boolean contained = commodityObject.has("");
                                                commodity.nowPrice = contained ? ((new DecimalFormat("#.##").format(Float.parseFloat(commodityObject.getString("")))) + "") : "0";
                                                // Alternates 0, 1, 0, 1 by index within the page,
                                                // which matches the two-column GridLayoutManager set
                                                // up in initViews.
                                                commodity.column = (i % 2 == 0) ? 0 : 1;
                                                commodityList.add(commodity);
                                            }

                                            appendCommodities(commodityList);
                                        } else {
                                            // Shown when the server reports success but returns no
                                            // items, which is the end of the list.
                                            Toast.makeText(getActivity(), "\u6682\u65f6\u6ca1\u6709\u66f4\u591a\u5546\u54c1\u4e86", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } else {
                                    if (jsonObject.has("errorMsg")) {
                                        Toast.makeText(getActivity(), jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                    loadingMore = false;
                }
            });
    }

    /**
     * Sends AppConfig.jdBannerUrl together with AppConfig.openId to AppConfig.transferServer; the
     * "data" string in the reply is the link that is opened.
     */
    private void openJdBanner() {
        TransferUrlApi transferUrlApi = new Retrofit.Builder()
                .baseUrl(AppConfig.transferServer)
                .build()
                .create(TransferUrlApi.class);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        Map<String, Object> params = new HashMap<>();
        params.put("url", AppConfig.jdBannerUrl);
        params.put("wxid", AppConfig.openId);
        params.put("channelId", "1001");

        transferUrlApi.transferUrl(headers, params).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (getActivity() == null) return;
                    if(response.body() == null) {
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    BufferedSource bufferedSource = response.body().source();
                    try {
                        bufferedSource.request(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = bufferedSource.buffer();
                    Charset charset = Charset.forName("utf-8");
                    if(response.body().contentType() != null) {
                        String str = buffer.clone().readString(charset);
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            if (jsonObject.has("data")) {
                                String jdUrl = jsonObject.getString("data");
                                // An empty or missing "data" value opens nothing and shows no
                                // message.
                                if(jdUrl != null && !jdUrl.isEmpty()) {
                                    openJdUrlIfInstalled(jdUrl);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });
    }

    /**
     * Takes the old size before adding so that the inserted range starts there: with 20 items
     * already shown and a page of 20, the adapter is told about positions 20 to 39.
     */
    private void appendCommodities(List<Commodity> commodityList) {
        if(commodityList != null) {
            int oldSize = commodities.size();
            commodities.addAll(commodityList);
            // notify the adapter of the appended range
            commodityAdapter.notifyItemRangeInserted(oldSize, commodityList.size());
        }
    }

    private void initViews(View view) {
        // Registers on an EventBus scoped to the hosting activity; onDestroyView unregisters, and
        // because initViews runs on every onCreateView, each registration is matched by one
        // unregister.
        me.yokeyword.eventbusactivityscope.EventBusActivityScope.getDefault(_mActivity).register(this);

        LinearLayout statusBarView = (LinearLayout) view.findViewById(R.id.statusBarView);
        // Sizes the placeholder view to AppConfig.statusBarHeight so that the content starts below
        // the system status bar.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
        statusBarView.setLayoutParams(params);

        searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Activity_SkuSearch.class);
                    startActivity(intent);
                }
            });

        banner = (ConvenientBanner) view.findViewById(R.id.convenientBanner);

        jdBannerView = (ImageView) view.findViewById(R.id.jdBanner);
        jdBannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openJdBanner();
                }
            });

        ruleView = (ImageView) view.findViewById(R.id.rule);
        ruleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("url", "http://www.shop.example/article/html/6a2479ba-a807-4820-a1b4-0fb9243387a8.html?t=1548311357000&platform=share&wx_id=WX_ID_PLACEHOLDER&code=&from=singlemessage&isappinstalled=0&platform=iOS");
                intent.putExtra("title", "");
                intent.setClass(getActivity(), Activity_WebPage.class);
                startActivity(intent);
            }
        });

        brandTypeRecycler = (RecyclerView) view.findViewById(R.id.recycler_bandtype);
        brandTypeAdapter = new BrandTypeAdapter(getActivity(), brandTypes);
        // Five spans, with vertical scrolling turned off, so the grid lays out every item and the
        // surrounding refresh layout does the scrolling.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(5, LinearLayout.VERTICAL) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        brandTypeRecycler.setLayoutManager(layoutManager);
        layoutManager.setOrientation(StaggeredGridLayoutManager.VERTICAL);
        brandTypeRecycler.setAdapter(brandTypeAdapter);
        brandTypeRecycler.addItemDecoration(new TopSpaceDecoration(getResources().getDimensionPixelSize(R.dimen.master_margin)));
        // The item's keyword chooses the action: "0" opens Activity_BrandActivity, "1" goes
        // through openJdBanner, "2" opens Activity_OneToOne, and any other keyword opens
        // Activity_SkuSearch with that keyword as the search term.
        brandTypeAdapter.setOnItemClickListener(new BrandTypeAdapter.BrandTypeItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    IndexedTexts bandType = brandTypes.get(position);
                    if(bandType.keyword.equalsIgnoreCase("0")) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), Activity_BrandActivity.class);
                        startActivity(intent);
                    }
                    else if(bandType.keyword.equalsIgnoreCase("1")) {
                        openJdBanner();
                    }
                    else if(bandType.keyword.equalsIgnoreCase("2")) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), Activity_OneToOne.class);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), Activity_SkuSearch.class);
                        intent.putExtra("searchKeywords", bandType.keyword);
                        startActivity(intent);
                    }
                }
            });

        commodityRecycler = (RecyclerView) view.findViewById(R.id.recycler);
        // Two columns, matching the column value 0 or 1 that loadCommodities gives each product.
        commodityRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        commodityAdapter = new BrandAdapter(getActivity(), commodities);
        commodityRecycler.setAdapter(commodityAdapter);
        commodityAdapter.setOnItemClickListener(new BrandAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Reads from the same list the adapter shows, so the position maps straight to
                    // the tapped product.
                    Commodity commodity = commodities.get(position);
                    Intent intent = new Intent();
                    intent.putExtra("auctionId", commodity.auctionId);
                    intent.setClass(getActivity(), Activity_BrandCommodity.class);
                    startActivity(intent);
                }
            });

        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableScrollContentWhenRefreshed(false);
        // With auto load-more off, loadCommodities runs only when the user actually pulls up.
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setEnableOverScrollBounce(false);
        refreshLayout.setEnableScrollContentWhenLoaded(false);
        refreshLayout.setEnablePureScrollMode(false);
        // This is a static setter, so it registers a default footer factory for SmartRefreshLayout
        // in general rather than setting up only this layout.
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator() {
                @Override
                public com.scwang.smartrefresh.layout.api.RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                    ClassicsFooter classicsFooter = new ClassicsFooter(context);
                    return classicsFooter.setDrawableMarginRight(20.0F).setTextSizeTitle(14.0F);
                }
            });
        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {

                @Override
                public void onLoadMore(final RefreshLayout refreshlayout) {
                    // Ends the footer animation after 1000 ms whatever happens to the request,
                    // which goes on by itself and adds its items when it returns.
                    refreshlayout.finishLoadMore(1000);
                    // Skips the request when one is already in flight, so pages are never fetched
                    // twice or added out of order.
                    if(!loadingMore) {
                        loadCommodities();
                    }
                }
            });
    }

    /**
     * Opens the link through the Kepler web view service; an exception thrown while starting is
     * printed and nothing else happens.
     */
    public void openJdUrl(final String jdUrl) {
        try {
            kelperTask = KeplerApiManager.getWebViewService().openJDUrlPage(jdUrl, new KeplerAttachParameter(),
                    this.getActivity(), new OpenAppAction() {

                        @Override
                        public void onStatus(final int status) {
                            if (ShengQianGou_Fragment.this.getActivity() == null) return;
                            // The status is handled on the UI thread, and kelperTask is only
                            // changed there.
                            ShengQianGou_Fragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    // Status 1 keeps the task reference; every other status drops
                                    // it.
                                    if (status == 1) {
                                        return;
                                    }

                                    kelperTask = null;
                                }
                            });
                        }
                    }, 15);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by openJdBanner once the converted link has arrived.
     */
    public void openJdUrlIfInstalled(final String jdUrl) {
        boolean hasJdInstalled = false;
        try {
            // getPackageInfo throws when the package is not installed; the empty catch then leaves
            // hasJdInstalled false, so the Toast branch runs.
            hasJdInstalled = getActivity().getPackageManager().getPackageInfo("com.jingdong.app.mall", 0) != null;
        } catch(Exception e) {

        }
        if(hasJdInstalled) {
            openJdUrl(jdUrl);
        }
        else {
            Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Form-encoded POST against the base URL given in loadCategories, with headers and fields
     * passed as maps; loadCategories sends an empty field map.
     */
    public interface CategoryApi {
        @POST(value = "search/getCategory")
        @FormUrlEncoded
        retrofit2.Call<ResponseBody> getCategory(
                @HeaderMap Map<String, String> headers,//添加头部map
                @FieldMap Map<String, Object> params//添加表单field属性
        );
    }

    /**
     * The query string with moduleId is part of the fixed path, and the page and size form fields
     * are added on top of it for each call.
     */
    public interface SearchItemApi {
        @POST(value = "huimai_search_web/searchItem/searchItem.do?moduleId=8888")
        @FormUrlEncoded
        retrofit2.Call<ResponseBody> searchItem(
                @HeaderMap Map<String, String> headers,//添加头部map
                @FieldMap Map<String, Object> params//添加表单field属性
        );
    }

    /**
     * Its base URL comes from AppConfig.transferServer at call time, so that value has to be set
     * before openJdBanner runs.
     */
    public interface TransferUrlApi {
        @POST(value = "sevenjdTransfer/transferUrl.do")
        @FormUrlEncoded
        retrofit2.Call<ResponseBody> transferUrl(
                @HeaderMap Map<String, String> headers,//添加头部map
                @FieldMap Map<String, Object> params//添加表单field属性
        );
    }

    @org.greenrobot.eventbus.Subscribe
    public void onTabSelectedEvent(IntHolder tabIdHolder) {
    }

    /**
     * Sets an empty argument bundle; the fragment reads nothing from it.
     */
    public static ShengQianGou_Fragment newInstance() {
        Bundle args = new Bundle();

        ShengQianGou_Fragment fragment = new ShengQianGou_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_tab_shengqiangou, container, false);

        // initViews must run first: it assigns the banner field that setupBanner uses.
        initViews(view);
        setupBanner();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        me.yokeyword.eventbusactivityscope.EventBusActivityScope.getDefault(_mActivity).unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (banner != null) {
            // Stops auto-scrolling while the fragment is hidden or paused.
            banner.stopTurning();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (banner != null) {
            // onResume runs after onCreateView, so this 3000 ms call comes after the 2000 ms one
            // in setupBanner and sets the interval that stays in effect.
            banner.startTurning(3000L);
        }
    }
}
