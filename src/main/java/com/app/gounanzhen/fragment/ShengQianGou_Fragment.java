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

import b.Callback;
import b.Response;
import b.Retrofit;
import b.a.FieldMap;
import b.a.FormUrlEncoded;
import b.a.HeaderMap;
import b.a.POST;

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
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.io.File;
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
    private KelperTask kelperTask;
    private LinearLayout searchLayout;
    private ConvenientBanner banner;
    private ImageView jdBannerView;
    private ImageView ruleView;
    private RecyclerView brandTypeRecycler;
    private RecyclerView commodityRecycler;
    private BrandTypeAdapter brandTypeAdapter;
    private BrandAdapter commodityAdapter;
    private j refreshLayout;

    private boolean firstLoad = true;
    private List<IndexedTexts> brandTypes = new ArrayList<>();
    private List<Commodity> commodities = new ArrayList<>();

    private int pageIndex;
    private boolean loadingMore;
    private String categoryId = "-1";
    private String sortId = "-1";

    @Override
    public void A() {
        super.A();
        if(firstLoad) {
            firstLoad = false;
            loadCategories();
        }
    }

    private void setupBanner() {
        if(AppConfig.banners != null && AppConfig.banners.size() > 0) {
            final List<String> bannerUrls = new ArrayList<>();
            for(Article article : AppConfig.banners) {
                bannerUrls.add(article.banner);
            }
            banner.a(new com.bigkoo.convenientbanner.c.a_2() {
                @Override
                public BannerImageHolder b(View view) {
                    return new BannerImageHolder(view, null);
                }

                @Override
                public int a() {
                    return R.layout.item_networkimage;
                }
            }, bannerUrls).a(true).a(2000L).a(new int[]{
                    R.mipmap.pagein_off,
                    R.mipmap.pagein_on
            }).a(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL).a(new com.bigkoo.convenientbanner.d.b_2() {
                @Override
                public void a(int i) {
                    Article article = AppConfig.banners.get(i);
                    if(article.type != null && article.type.equalsIgnoreCase("1")) {
                        Intent intent = new Intent();
                        intent.putExtra("articleId", article.articleId);
                        intent.putExtra("articleSrce", article.articleSrc);
                        intent.putExtra("articleUuid", article.articleUuid);
                        intent.putExtra("articleDetail", article.detail);
                        intent.putExtra("banner", article.banner);
                        intent.putExtra("title", article.title);
                        intent.setClass(ShengQianGou_Fragment.this.getActivity(), Activity_Article.class);
                        startActivity(intent);
                    }
                    else if(article.type != null && article.type.equalsIgnoreCase("2")) {
                        Intent intent = new Intent();
                        intent.putExtra("articleId", article.articleId);
                        intent.putExtra("articleSrce", article.articleSrc);
                        intent.putExtra("articleUuid", article.articleUuid);
                        intent.putExtra("articleDetail", article.detail);
                        intent.putExtra("banner", article.banner);
                        intent.putExtra("title", article.title);
                        intent.setClass(ShengQianGou_Fragment.this.getActivity(), Activity_Video.class);
                        startActivity(intent);
                    }
                    else if(article.type != null && article.type.equalsIgnoreCase("3")) {
                        Intent intent = new Intent();
                        intent.putExtra("title", article.title);
                        intent.putExtra("url", article.detail);
                        intent.setClass(ShengQianGou_Fragment.this.getActivity(), Activity_WebPage.class);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    private void loadCategories() {
        CategoryApi categoryApi = new Retrofit.Builder()
                .a("")
                .a()
                .a(CategoryApi.class);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        Map<String, Object> params = new HashMap<>();
        categoryApi.getCategory(headers, params).a(new Callback<ResponseBody>() {
                @Override
                public void a(b.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response.a() == null) {
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    BufferedSource bufferedSource = response.a().c();
                    try {
                        bufferedSource.b(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = bufferedSource.c();
                    Charset charset = Charset.forName("utf-8");
                    if(response.a().a() != null) {
                        String str = buffer.r().a(charset);
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            if(jsonObject.has("success")) {
                                if (jsonObject.getBoolean("success")) {
                                    if (jsonObject.has("data")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        if (jsonArray != null && jsonArray.length() > 0) {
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

                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                if (i < 7) {
                                                    JSONObject brandTypeObject = jsonArray.getJSONObject(i);
                                                    brandType = new IndexedTexts();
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
                                            brandTypeAdapter.e();
                                        }
                                    }
                                } else {
                                    if (jsonObject.has("errorMsg")) {
                                        Toast.makeText(getActivity(), jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            loadCommodities();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void a(b.Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });
    }

    private void loadCommodities() {
        SearchItemApi searchItemApi = new Retrofit.Builder()
                .a("http://api.shop.example:8080")
                .a()
                .a(SearchItemApi.class);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        Map<String, Object> params = new HashMap<>();
        params.put("page", "" + ++pageIndex);
        params.put("size", "20");
        searchItemApi.searchItem(headers, params).a(new Callback<ResponseBody>() {
                @Override
                public void a(b.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response.a() == null) {
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    BufferedSource bufferedSource = response.a().c();
                    try {
                        bufferedSource.b(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = bufferedSource.c();
                    Charset charset = Charset.forName("utf-8");
                    if(response.a().a() != null) {
                        String str = buffer.r().a(charset);
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            if(jsonObject.has("success")) {
                                if (jsonObject.getBoolean("success")) {
                                    if (jsonObject.has("data")) {
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        if (jsonArray != null && jsonArray.length() > 0) {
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
                                                            commodity.couponInfo = couponInfos[1];
                                                            commodity.couponValue = couponInfos[1].split("")[0];
                                                        }

                                                    }
                                                }
                                                boolean contained = commodityObject.has("");
                                                commodity.nowPrice = contained ? ((new DecimalFormat("#.##").format(Float.parseFloat(commodityObject.getString("")))) + "") : "0";
                                                commodity.column = (i % 2 == 0) ? 0 : 1;
                                                commodityList.add(commodity);
                                            }

                                            appendCommodities(commodityList);
                                        } else {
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
                public void a(b.Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });
    }

    private void openJdBanner() {
        TransferUrlApi transferUrlApi = new Retrofit.Builder()
                .a("http://203.0.113.10:8888/")
                .a()
                .a(TransferUrlApi.class);

        Map<String, String> headers = new HashMap<>();
        headers.put("version", "2.6.4");
        headers.put("guid", "0123456789");
        headers.put("uid", AppConfig.uid);
        Map<String, Object> params = new HashMap<>();
        params.put("url", AppConfig.url);
        params.put("wxid", AppConfig.wxId);
        params.put("channelId", "1001");

        transferUrlApi.transferUrl(headers, params).a(new Callback<ResponseBody>() {
                @Override
                public void a(b.Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response.a() == null) {
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    BufferedSource bufferedSource = response.a().c();
                    try {
                        bufferedSource.b(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer buffer = bufferedSource.c();
                    Charset charset = Charset.forName("utf-8");
                    if(response.a().a() != null) {
                        String str = buffer.r().a(charset);
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            if (jsonObject.has("data")) {
                                String jdUrl = jsonObject.getString("data");
                                if(jdUrl != null && !jdUrl.isEmpty()) {
                                    openJdUrlIfInstalled(jdUrl);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                }

                @Override
                public void a(b.Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });
    }

    private void appendCommodities(List<Commodity> commodityList) {
        if(commodityList != null) {
            int oldSize = commodities.size();
            commodities.addAll(commodityList);
            // notify the adapter of the appended range
            commodityAdapter.a(oldSize, commodityList.size());
        }
    }

    private void initViews(View view) {
        me.yokeyword.eventbusactivityscope.a_2.a(c).a(this);

        LinearLayout statusBarView = (LinearLayout) view.findViewById(R.id.statusBarView);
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
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(5, LinearLayout.VERTICAL) {
            @Override
            public boolean g() {
                return false;
            }
        };
        brandTypeRecycler.setLayoutManager(layoutManager);
        layoutManager.b(1);
        brandTypeRecycler.setAdapter(brandTypeAdapter);
        brandTypeRecycler.a(new TopSpaceDecoration(getResources().getDimensionPixelSize(R.dimen.master_margin)));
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
        commodityRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        commodityAdapter = new BrandAdapter(getActivity(), commodities);
        commodityRecycler.setAdapter(commodityAdapter);
        commodityAdapter.setOnItemClickListener(new BrandAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    Commodity commodity = commodities.get(position);
                    Intent intent = new Intent();
                    intent.putExtra("auctionId", commodity.auctionId);
                    intent.setClass(getActivity(), Activity_BrandCommodity.class);
                    startActivity(intent);
                }
            });

        refreshLayout = (j) view.findViewById(R.id.refreshLayout);
        refreshLayout.m(false);
        refreshLayout.i(false);
        refreshLayout.j(false);
        refreshLayout.l(false);
        refreshLayout.k(false);
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new com.scwang.smartrefresh.layout.a.a_2() {
                @Override
                public com.scwang.smartrefresh.layout.a.f a(Context context, j layout) {
                    ClassicsFooter classicsFooter = new ClassicsFooter(context);
                    return classicsFooter.b(20.0F).a(14.0F);
                }
            });
        refreshLayout.b(new com.scwang.smartrefresh.layout.b.b_2() {

                @Override
                public void a(final j refreshlayout) {
                    refreshlayout.d(1000);
                    if(!loadingMore) {
                        loadCommodities();
                    }
                }
            });
    }

    public void openJdUrl(final String jdUrl) {
        try {
            kelperTask = KeplerApiManager.getWebViewService().openJDUrlPage(jdUrl, new KeplerAttachParameter(),
                    this.getActivity(), new OpenAppAction() {

                        @Override
                        public void onStatus(final int status) {
                            ShengQianGou_Fragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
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

    public void openJdUrlIfInstalled(final String jdUrl) {
        boolean hasJdInstalled = false;
        try {
            hasJdInstalled = new File("/data/data/com.jingdong.app.mall").exists();
        } catch(Exception e) {

        }
        if(hasJdInstalled) {
            openJdUrl(jdUrl);
        }
        else {
            Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT).show();
        }
    }

    public interface CategoryApi {
        @POST(value = "search/getCategory")
        @FormUrlEncoded
        b.Call<ResponseBody> getCategory(
                @HeaderMap Map<String, String> maps,//添加头部map
                @FieldMap Map<String, Object> map//添加表单field属性
        );
    }

    public interface SearchItemApi {
        @POST(value = "huimai_search_web/searchItem/searchItem.do?moduleId=8888")
        @FormUrlEncoded
        b.Call<ResponseBody> searchItem(
                @HeaderMap Map<String, String> maps,//添加头部map
                @FieldMap Map<String, Object> map//添加表单field属性
        );
    }

    public interface TransferUrlApi {
        @POST(value = "sevenjdTransfer/transferUrl.do")
        @FormUrlEncoded
        b.Call<ResponseBody> transferUrl(
                @HeaderMap Map<String, String> maps,//添加头部map
                @FieldMap Map<String, Object> map//添加表单field属性
        );
    }

    @org.greenrobot.eventbus.l
    public void onTabSelectedEvent(IntHolder tabIdHolder) {
    }

    public static ShengQianGou_Fragment newInstance() {
        Bundle args = new Bundle();

        ShengQianGou_Fragment fragment = new ShengQianGou_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_shengqiangou, container, false);

        initViews(view);
        setupBanner();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        me.yokeyword.eventbusactivityscope.a_2.a(c).b(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (banner != null) {
            banner.a();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (banner != null) {
            banner.a(3000L);
        }
    }
}
