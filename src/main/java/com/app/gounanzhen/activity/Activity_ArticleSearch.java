/*
 * Runs a paged article search against a remote JSON endpoint and shows the hits in a RecyclerView
 * list. The first search fires once from onStart. The search button or the keyboard's search
 * action resets the page counter and the list, then searches again, and pulling up the footer
 * fetches the next page until lastPage is set. requestSearch posts through the nested SearchApi
 * interface; its callback parses the reply, updates lastPage and hands parsed ArticleItem objects
 * to appendArticles. The articles field is the list given to ArticleAdapter, so each change to it
 * is followed by a matching notify call, and tapping a row opens Activity_Article with that item's
 * fields as extras.
 */
package com.app.gounanzhen.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.ArticleAdapter;
import com.app.gounanzhen.adapter.Model.ArticleItem;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.LoadingDialog;
import com.app.gounanzhen.view.ETextWithDelete;
import com.google.gson.GsonBuilder;
import com.gyf.barlibrary.ImmersionBar;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.SupportActivity;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_ArticleSearch extends SupportActivity {
    /**
     * Guards onStart so the automatic search runs only on the first start, not each time the
     * activity comes back to the foreground.
     */
    private boolean firstLoad = true;
    private LoadingDialog loadingDialog;
    private ImmersionBar immersionBar;

    private Button backButton;
    private Button searchButton;
    private ETextWithDelete searchEdit;
    private RecyclerView recyclerView;
    private ArticleAdapter adapter;
    private RefreshLayout refreshLayout;

    /**
     * Same list instance passed to ArticleAdapter's constructor; item clicks index into it by
     * adapter position, so edits go through appendArticles or clearResults, which notify the
     * adapter.
     */
    private List<ArticleItem> articles = new ArrayList<>();
    /**
     * Number of the last page requested; 0 means none yet. requestSearch increments it before
     * sending, so the first request asks for page 1, and it also advances when that request fails.
     */
    private int currentPage;
    /**
     * Set by the response parser once the server's totalPage is reached; while true, load-more
     * sends no request.
     */
    private boolean lastPage;

    /**
     * Adds at the end and reports only the new range, so existing rows are not rebound; e.g. with
     * 10 rows shown and 10 new items, positions 10 to 19 are inserted. Null is ignored.
     */
    private void appendArticles(List<ArticleItem> items) {
        if (items != null) {
            int pre = articles.size();
            articles.addAll(items);
            adapter.notifyItemRangeInserted(pre, items.size());
        }
    }

    /**
     * Finds and wires every view; needs setContentView first, and it creates the adapter that
     * appendArticles and clearResults rely on.
     */
    private void initViews() {
        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();


        // Sizes a placeholder view to the status bar height so content starts below the
        // transparent status bar set just above.
        LinearLayout statusBar = (LinearLayout)this.findViewById(R.id.statusBarView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,AppConfig.statusBarHeight);
        statusBar.setLayoutParams(layoutParams);

        searchEdit = (ETextWithDelete)this.findViewById(R.id.content_edit);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same steps as the search button; returning
                // false leaves the event unconsumed.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(Activity_ArticleSearch.this.getWindow().getDecorView().getWindowToken(),0);
                    // Reset before clearing and searching so the next request asks for page 1 and
                    // a previous last-page state does not block later load-more.
                    lastPage = false;
                    currentPage = 0;
                    clearResults();
                    requestSearch();
                }
                return false;
            }
        });

        backButton = (Button)this.findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity_ArticleSearch.this.finish();
            }
        });

        searchButton = (Button)this.findViewById(R.id.search_bt);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(Activity_ArticleSearch.this.getWindow().getDecorView().getWindowToken(),0);
                lastPage = false;
                currentPage = 0;
                clearResults();
                requestSearch();
            }
        });

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ArticleAdapter(this,articles);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new ArticleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Position indexes the shared articles list, so it matches only while list edits
                // and adapter notifications stay in step.
                ArticleItem articleItem = articles.get(position);

                Intent intent = new Intent();
                intent.putExtra("articleDetail",articleItem.articleDetail);
                intent.putExtra("title",articleItem.title);
                intent.putExtra("articleUuid",articleItem.articleUuid);
                intent.putExtra("subTitle",articleItem.subTitle);
                // The detail screen receives the list image under the key banner.
                intent.putExtra("banner",articleItem.imageUrl);
                intent.putExtra("articleId",articleItem.articleId);
                intent.setClass(Activity_ArticleSearch.this, Activity_Article.class);
                startActivity(intent);
            }
        });

        refreshLayout = (RefreshLayout)this.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableScrollContentWhenRefreshed(false);
        refreshLayout.setEnableAutoLoadMore(false);
        refreshLayout.setEnableOverScrollBounce(false);
        refreshLayout.setEnableScrollContentWhenLoaded(false);
        refreshLayout.setEnablePureScrollMode(false);
        // This setter is static on SmartRefreshLayout, so the footer style is a class-wide default
        // rather than a setting on this one layout.
        SmartRefreshLayout.setDefaultRefreshFooterCreator(new DefaultRefreshFooterCreator() {
            @Override
            public RefreshFooter createRefreshFooter(Context context, RefreshLayout layout) {
                return new ClassicsFooter(context).setDrawableMarginRight(20.0F).setTextSizeTitle(14.0F);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Closes the footer after 1000 ms whether or not a request is sent or finishes;
                // when lastPage is true nothing is fetched.
                refreshLayout.finishLoadMore(1000);
                if(!lastPage) {
                    requestSearch();
                }
            }
        });
    }

    /**
     * Size is read before clearing so the removal notice covers every old row; the search handlers
     * call this before requestSearch so new results are inserted from position 0.
     */
    private void clearResults() {
        int len = articles.size();
        articles.clear();
        adapter.notifyItemRangeRemoved(0,len);
    }

    /**
     * Sends one page request: shows the loading dialog, builds headers and a JSON body for page
     * currentPage + 1, and parses the reply in the callback. Each call increments currentPage, so
     * callers reset it to 0 to start a new keyword.
     */
    private void requestSearch() {
        // Created lazily and reused across requests; both callback paths dismiss it.
        if(loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();

        // A new Retrofit client is built on every call with no converter factory, so the body is
        // built as JSON text with Gson below and the raw reply is parsed with org.json in the
        // callback.
        SearchApi searchApi = new Retrofit.Builder()
                .baseUrl("http://www.shop.example/api/")
                .build()
                .create(SearchApi.class);

        String keyword = searchEdit.getText().toString();
        // An empty box falls back to a fixed default keyword, which is what the automatic first
        // search from onStart sends when nothing has been typed.
        if(keyword.isEmpty()){
            keyword = "防晒";
        }

        // Sent through @HeaderMap on top of the fixed headers declared on SearchApi; uid is read
        // from AppConfig at call time.
        Map<String,String> headerMap = new HashMap<>();
        headerMap.put("version","2.6.4");
        headerMap.put("guid","0123456789");
        headerMap.put("uid",AppConfig.uid);
        headerMap.put("Content-Type","application/json;charset=UTF-8");

        Map<String,Object> bodyMap = new HashMap<>();
        bodyMap.put("searchType","4");
        bodyMap.put("sortType","0");
        // Pre-increment: with currentPage 0 after a reset, this sends "1" and leaves currentPage
        // at 1, the value the response handler compares with totalPage. All numeric fields are
        // sent as strings.
        bodyMap.put("currentPage",""+(++currentPage));
        bodyMap.put("recordsPerPage","10");
        bodyMap.put("isAddFilter","0");
        // keywords is a one-element array holding an object with the keyword text and fixed type
        // and id values.
        List<Map<String,String>> keywordList = new ArrayList<>();
        Map<String,String> map = new HashMap<>();
        map.put("keyword",keyword);
        map.put("keywordType","0");
        map.put("keywordId","0");
        keywordList.add(map);
        bodyMap.put("keywords",keywordList);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Gson serializes the nested maps and list into the JSON object posted as the body.
        String bodyJson = gsonBuilder.enableComplexMapKeySerialization().create().toJson(bodyMap);

        // The raw RequestBody carries its own JSON media type.
        Call<ResponseBody> call = searchApi.searchDetail(headerMap,RequestBody.create(MediaType.parse("application/json;charset=UTF-8"),bodyJson));
        // Retrofit delivers enqueue callbacks on Android's main thread, so the toasts and adapter
        // notifications inside run on the UI thread.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse (Call<ResponseBody> call, Response<ResponseBody> response) {
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // Retrofit leaves body() null for non-2xx responses, so HTTP errors end here with
                // the generic error toast.
                if(response.body() == null){
                    Toast.makeText(Activity_ArticleSearch.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // Buffer the whole body so it can be read as a string
                BufferedSource bufferedSource = response.body().source();
                try{
                    // A failure to read the full body is only logged; parsing then works on
                    // whatever was buffered.
                    bufferedSource.request(Long.MAX_VALUE);
                }catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = bufferedSource.buffer();
                Charset charset = Charset.forName("utf-8");
                MediaType contentType = response.body().contentType();
                if(contentType !=null){
                    // clone() reads a copy and leaves the source buffer unread. A response with no
                    // Content-Type is skipped entirely, with no toast.
                    String content = buffer.clone().readString(charset);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // Expected shape: a success flag, then data.pagination.totalPage and
                        // data.pagination's sibling data.matched.articles. A missing success key
                        // does nothing.
                        if(jsonObject.has("success")){
                            boolean success = jsonObject.getBoolean("success");
                            if(success){
                                if(jsonObject.has("data")){
                                    JSONObject _data = jsonObject.getJSONObject("data");
                                    if(_data !=null && _data.length() >0){
                                        if(_data.has("pagination")){
                                            JSONObject _pg = _data.getJSONObject("pagination");
                                            if(_pg !=null && _pg.has("totalPage")){
                                                // totalPage arrives as a string; a non-numeric value
                                                // throws and lands in the catch below.
                                                int totalPage = Integer.valueOf(_pg.getString("totalPage"));
                                                // Example: with totalPage 3, lastPage stays false
                                                // after pages 1 and 2 and becomes true after page 3,
                                                // so load-more stops requesting. totalPage 0 means
                                                // no results and also ends paging.
                                                if(totalPage == currentPage || totalPage == 0) {
                                                    lastPage = true;
                                                }else{
                                                    lastPage = false;
                                                }
                                            }

                                            // matched is read only inside the pagination branch,
                                            // so a reply without pagination shows no articles.
                                            if(_data.has("matched")){
                                                JSONObject _matched = _data.getJSONObject("matched");
                                                if(_matched.has("articles")){
                                                    JSONArray _articles = _matched.getJSONArray("articles");
                                                    // An empty article array appends nothing and shows
                                                    // no message.
                                                    if(_articles !=null && _articles.length() >0){
                                                        // This local list shadows the articles field; it
                                                        // holds only this page's items until appendArticles
                                                        // adds them to the field.
                                                        List<ArticleItem> articles = new ArrayList<>();
                                                        for(int i = 0 ; i < _articles.length() ; i++){
                                                            JSONObject obj = _articles.getJSONObject(i);
                                                            ArticleItem articleItem = new ArticleItem();
                                                            // Each field is copied only when its key is present;
                                                            // a missing key leaves the ArticleItem field at its
                                                            // default.
                                                            if(obj.has("title")){
                                                                // Strip the search highlight markup
                                                                articleItem.title = obj.getString("title").replaceAll("<span class=H>","").replaceAll("</span>","");
                                                            }
                                                            if(obj.has("subTitle")){
                                                                articleItem.subTitle = obj.getString("subTitle");
                                                            }
                                                            if(obj.has("articleDetail")){
                                                                articleItem.articleDetail = obj.getString("articleDetail");
                                                            }
                                                            if(obj.has("articleId")){
                                                                articleItem.articleId = obj.getString("articleId");
                                                            }
                                                            if(obj.has("articleUuid")){
                                                                articleItem.articleUuid = obj.getString("articleUuid");
                                                            }
                                                            if(obj.has("articleSrce")){
                                                                articleItem.articleSrce = obj.getString("articleSrce");
                                                            }
                                                            if(obj.has("author")){
                                                                articleItem.author = obj.getString("author");
                                                            }
                                                            if(obj.has("viewedCnt")){
                                                                articleItem.viewedCnt = obj.getString("viewedCnt");
                                                            }
                                                            if(obj.has("likedCount")){
                                                                articleItem.likedCount = obj.getString("likedCount");
                                                            }
                                                            if(obj.has("articleType")){
                                                                articleItem.articleType = obj.getString("articleType");
                                                            }
                                                            // Only the imageUrl3x variant of each image is kept.
                                                            if(obj.has("imgMeta")){
                                                                JSONObject imgMeta = obj.getJSONObject("imgMeta");
                                                                if(imgMeta.has("imageUrl3x")){
                                                                    articleItem.imageUrl = imgMeta.getString("imageUrl3x");
                                                                }
                                                            }
                                                            if(obj.has("authorImg")){
                                                                JSONObject authorImg = obj.getJSONObject("authorImg");
                                                                if(authorImg.has("imageUrl3x")){
                                                                    articleItem.authorImgUrl = authorImg.getString("imageUrl3x");
                                                                }
                                                            }
                                                            articles.add(articleItem);
                                                        }
                                                        appendArticles(articles);
                                                    }
                                                }
                                            }

                                        }
                                    }

                                }else{
                                    // Reached when success is true but the reply has no data key.
                                    Toast.makeText(Activity_ArticleSearch.this, "没有找到您要的内容，找找其它的吧", Toast.LENGTH_LONG).show();
                                }
                            }else{
                                // A false success flag shows the server's errorMsg when one is
                                // given, otherwise nothing.
                                if(jsonObject.has("errorMsg")){
                                    String errorMsg = jsonObject.getString("errorMsg");
                                    Toast.makeText(Activity_ArticleSearch.this,errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }catch (Exception e) {
                        // Any JSON or number parsing error shows the generic message; items parsed
                        // before the error are dropped, because appendArticles runs only after the
                        // loop completes.
                        Toast.makeText(Activity_ArticleSearch.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure (Call<ResponseBody> call, Throwable tr) {
                // Network or conversion failure: it is only logged and the dialog closed, and
                // currentPage keeps the increment made for this request.
                tr.printStackTrace();
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, which looks up its views.
        setContentView(R.layout.activity_articlesearch);
        Bundle bundle = this.getIntent().getExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(immersionBar !=null){
            immersionBar.destroy();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onCreate, so the views and adapter already exist when the first search
        // runs.
        if (firstLoad) {
            firstLoad = false;
            requestSearch();
        }
    }

    /**
     * Retrofit service for the search endpoint, relative to the base URL given in requestSearch;
     * the fixed headers here are combined with the per-call header map.
     */
    public static interface SearchApi {
        @Headers({
                "Content-Type: application/json",
                "Accept: application/json",
        })
        @POST("search/searchDetail")
        Call<ResponseBody> searchDetail(@HeaderMap Map<String,String> headers, @Body RequestBody body);
    }

}
