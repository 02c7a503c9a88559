/*
 * Shows the products tied to one article in a two-column grid under a collapsing banner and title.
 * onCreate reads the article id, banner URL and title from the intent and builds the views. The
 * first onStart fetches the product list, turns each JSON entry into a Commodity appended to the
 * list shared with BrandAdapter, and notifies the adapter. The more button fetches share data into
 * one shared ShareInfo and shows a dialog whose callbacks open a poster screen or share through
 * WeChat. Tapping an item opens the brand commodity page with that item's auctionId.
 */
package com.app.gounanzhen.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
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
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.adapter.BrandAdapter;
import com.app.gounanzhen.adapter.Model.Commodity;
import com.app.gounanzhen.adapter.Model.ShareInfo;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.PostShareDialog;
import com.bartoszlipinski.recyclerviewheader.RecyclerViewHeader;
import com.gyf.barlibrary.ImmersionBar;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.Buffer;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

public class Activity_SkuPage extends Activity implements PostShareDialog.PostShareListener{

    private RecyclerView recyclerView;
    private RecyclerViewHeader recyclerViewHeader;
    private ImageButton backButton;
    private ImageButton moreButton;

    /**
     * The same list instance is handed to BrandAdapter in initView and is never replaced. Rows
     * appear by adding to this list and then notifying the adapter.
     */
    private List<Commodity> skuList = new ArrayList<>();
    private BrandAdapter adapter;

    /**
     * A single object that every share request fills in place. The dialog is given it only when
     * the dialog is first created.
     */
    private ShareInfo shareInfo = new ShareInfo();
    private PostShareDialog shareDialog;
    private String articleUuid;
    private String title;
    private String bannerUrl;

    private TextView titleView;

    private ImmersionBar immersionBar;

    /**
     * Makes the product list load only on the first onStart, not again when the user returns from
     * a screen opened here.
     */
    private boolean needsLoad = true;

    /**
     * Reports the whole list as inserted from position 0. That matches the list's contents because
     * the list starts empty and is filled by a single load. For example, 6 parsed items produce
     * inserts at positions 0 to 5. With an empty list, the range has size 0.
     */
    private void refreshAdapter(List<Commodity> dataList){

        if(dataList != null){
            adapter.notifyItemRangeInserted(0, dataList.size());
        }
    }

    private void initView(){
        titleView = findViewById(R.id.title);
        // The title extra is optional. Without it, the view keeps its layout text.
        if(title != null){
            titleView.setText(title);
        }

        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener(){

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset== 0表示完全展开,verticalOffset<0表示正在收缩.
                if(verticalOffset == 0 || Math.abs(verticalOffset)<appBarLayout.getTotalScrollRange()){
                    // 未完全折叠
                    titleView.setVisibility(View.INVISIBLE);
                }else {
                    // 完全折叠
                    titleView.setVisibility(View.VISIBLE);
                }
            }
        });

        LinearLayout statusBarView = findViewById(R.id.statusBarView);
        // The status bar is transparent, so this spacer is sized to AppConfig.statusBarHeight to
        // keep content from drawing under it.
        LinearLayout.LayoutParams statusBarViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight);
        statusBarView.setLayoutParams(statusBarViewLayoutParams);

        backButton = (ImageButton)findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moreButton = (ImageButton)findViewById(R.id.more_bt);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap sends a new share-info request. The dialog opens only after a
                // successful response.
                requestShareInfo();
            }
        });

        ImageView banner = findViewById(R.id.banner);
        if(bannerUrl != null){
            banner.setImageURI(Uri.parse(bannerUrl));
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Two columns per row. The column value set on each item from its index parity is meant to
        // line up with this span count.
        GridLayoutManager manager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(manager);

        adapter = new BrandAdapter(this, skuList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new BrandAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent();
                // position indexes skuList directly to pick the auctionId that is passed on.
                intent.putExtra("auctionId", skuList.get(position).auctionId);
                intent.setClass(Activity_SkuPage.this, Activity_BrandCommodity.class);
                startActivity(intent);
            }
        });

        recyclerViewHeader = RecyclerViewHeader.fromXml(this, R.layout.skuheader);
        // The header is attached only after the layout manager and adapter are set on the
        // RecyclerView.
        recyclerViewHeader.attachTo(recyclerView);
    }

    public interface ShareUrlApi {
        @FormUrlEncoded
        @POST("article/getArticleFlSkuShareUrl")
        Call<ResponseBody> getShareUrl(@HeaderMap Map<String, String> header, @FieldMap Map<String, Object> data);
    }

    /**
     * Copies each share field into shareInfo only when the response contains it. A key missing
     * from a later response therefore keeps the earlier value. The dialog is built once, with this
     * activity as listener; later successful taps just show it again.
     */
    private void requestShareInfo(){
        ShareUrlApi shareUrlApi = new Retrofit.Builder()
                .baseUrl("http://www.shop.example/api/")
                .build().create(ShareUrlApi.class);
        Map<String, String> header = new HashMap<>();
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");
        header.put("uid", AppConfig.uid);
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> data = new HashMap<>();
        data.put("uuid", articleUuid);

        shareUrlApi.getShareUrl(header, data).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body()==null) {
                    Toast.makeText(Activity_SkuPage.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource source = response.body().source();

                try {
                    // Buffers the whole body in memory. An IOException is only printed, and
                    // parsing continues on what was read.
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                // 获取内容
                Charset charset = Charset.forName("utf-8");
                String content = "";
                // With no content type, nothing is parsed and no message is shown.
                if (response.body().contentType() != null) {
                    content = buffer.clone().readString(charset);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        boolean isSucess = false;
                        if (jsonObject.has("success")) {
                            isSucess = jsonObject.getBoolean("success");
                            if (isSucess) {
                                JSONObject dataObject = null;
                                if (jsonObject.has("data")) {
                                    dataObject = jsonObject.getJSONObject("data");
                                    if (dataObject != null && dataObject.length() > 0) {

                                        if(dataObject.has("shareUrl")){
                                            shareInfo.shareUrl = dataObject.getString("shareUrl");
                                        }

                                        if(dataObject.has("desc")){
                                            shareInfo.content = dataObject.getString("desc");
                                        }

                                        if(dataObject.has("title")){
                                            shareInfo.title = dataObject.getString("title");
                                        }

                                        if(dataObject.has("imageUrl")){
                                            shareInfo.imageUrl = dataObject.getString("imageUrl");
                                        }

                                        if(dataObject.has("shareQr")){
                                            // shareQr is stored as the thumbnail URL. onPost later
                                            // passes it to the poster screen.
                                            shareInfo.thumbUrl = dataObject.getString("shareQr");
                                        }

                                        // setShareInfo is called only when the dialog is created,
                                        // with the same shareInfo object that later responses
                                        // update in place.
                                        if(shareDialog == null){
                                            shareDialog = new PostShareDialog(Activity_SkuPage.this);
                                            shareDialog.listener = Activity_SkuPage.this;
                                            shareDialog.setShareInfo(shareInfo);
                                        }

                                        shareDialog.show();
                                    }
                                }

                            } else {
                                if (jsonObject.has("errorMsg")) {
                                    String errorMsg = jsonObject.getString("errorMsg");
                                    Toast.makeText(Activity_SkuPage.this, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Any JSON error shows the generic error toast instead of the raw body.
                        Toast.makeText(Activity_SkuPage.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure gives no message to the user.
                t.printStackTrace();
            }
        });
    }


    public interface SkuListApi {
        @FormUrlEncoded
        @POST("article/getArticleFlSku")
        Call<ResponseBody> getSkuList(@HeaderMap Map<String, String> header, @FieldMap Map<String, Object> data);
    }

    /**
     * Called once per activity, guarded by needsLoad in onStart. It posts the article uuid; a null
     * uuid is added to the map as is. Parsed items are appended to skuList, and the adapter is
     * notified only after the whole array has been processed.
     */
    private void loadSkuList(){
        SkuListApi skuListApi = new Retrofit.Builder()
                .baseUrl("http://www.shop.example/api/")
                .build().create(SkuListApi.class);
        Map<String, String> header = new HashMap<>();
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");
        header.put("uid", AppConfig.uid);
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> data = new HashMap<>();
        data.put("uuid", articleUuid);

        skuListApi.getSkuList(header, data).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response <ResponseBody> response) {
                if (response.body()==null) {
                    Toast.makeText(Activity_SkuPage.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource source = response.body().source();

                try {
                    // Buffers the full body before it is read as UTF-8, as in the share request.
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                // 获取内容
                Charset charset = Charset.forName("utf-8");
                String content = "";
                if (response.body().contentType() != null) {
                    content = buffer.clone().readString(charset);

                    try{
                        JSONObject jsonObject = new JSONObject(content);
                        boolean isSucess = false;
                        if(jsonObject.has("success")){
                            isSucess = jsonObject.getBoolean("success");
                            if(isSucess){
                                JSONArray dataArray = null;
                                if(jsonObject.has("data")){
                                    dataArray = jsonObject.getJSONArray("data");
                                    // Each array element becomes one Commodity. Any key missing
                                    // from an element leaves that field at its default.
                                    if(dataArray != null && dataArray.length() > 0){
                                        for (int i=0; i< dataArray.length(); i++) {
                                            JSONObject temp = dataArray.getJSONObject(i);
                                            Commodity item = new Commodity();

                                            if(temp.has("flSkuName")){
                                                item.title = temp.getString("flSkuName");
                                            }

                                            if(temp.has("flSkuUrl")){
                                                item.url = temp.getString("flSkuUrl");
                                            }

                                            if(temp.has("flSkuPrice")){
                                                item.zkPrice = temp.getString("flSkuPrice");
                                            }

                                            if(temp.has("auctionId")){
                                                item.auctionId = temp.getString("auctionId");
                                            }

                                            if(temp.has("flSkuImage")){
                                                item.picUrl = temp.getString("flSkuImage");
                                            }

                                            // Example: the coupon text "满10减5元" splits on 减 into
                                            // "满10" and "5元", and "5元" splits on 元 into "5", so
                                            // couponAmount becomes "5". Text with two 减 gives
                                            // three parts, and text ending in 减 gives one part;
                                            // both leave couponAmount unset while coupon keeps the
                                            // full text.
                                            if(temp.has("coupon")){
                                                String coupon = temp.getString("coupon");
                                                if(!coupon.isEmpty()){
                                                    item.coupon = coupon;
                                                    if(coupon.contains("减")){
                                                        String value = "";
                                                        String couponPrefix = "减";
                                                        String couponPostfix = "元";
                                                        String line[] = coupon.split(couponPrefix);
                                                        if(line.length == 2){
                                                            String rawStr = line[1];
                                                            line = rawStr.split(couponPostfix);
                                                            value = line[0];
                                                            item.couponAmount = value;
                                                        }
                                                    }
                                                }
                                            }

                                            // The channel defaults to "0" when the element has no
                                            // tkCommfeeChannel.
                                            item.channel = "0";
                                            if(temp.has("tkCommfeeChannel")){
                                                item.channel = temp.getString("tkCommfeeChannel");
                                            }

                                            // Even indexes go to column 0 and odd ones to column
                                            // 1, for example 0→0, 1→1, 2→0. This matches the grid
                                            // because the list starts empty before this single
                                            // load.
                                            if((i%2) == 0){
                                                item.column = 0;
                                            }
                                            else{
                                                item.column = 1;
                                            }

                                            skuList.add(item);
                                        }
                                    }
                                }

                                // Runs on every successful response, even when data is missing or
                                // empty; in that case it reports an insert range of size 0.
                                refreshAdapter(skuList);

                            }
                            else{
                                if(jsonObject.has("errorMsg"))
                                {
                                    String errorMsg = jsonObject.getString("errorMsg");
                                    Toast.makeText(Activity_SkuPage.this, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // A JSON error, including one partway through the array, shows the generic
                        // error toast. Items added before the error are not reported to the
                        // adapter.
                        Toast.makeText(Activity_SkuPage.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skupage);

        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        Bundle bundle = getIntent().getExtras();
        // Each extra is optional. A missing key leaves its field null.
        if(bundle.containsKey("articleUuid")){
            articleUuid = bundle.getString("articleUuid");
        }

        if(bundle.containsKey("banner")){
            bannerUrl = bundle.getString("banner");
        }

        if(bundle.containsKey("title")){
            title = bundle.getString("title");
        }

        // initView reads title and bannerUrl, so it runs only after the extras have been read.
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (immersionBar != null)
            immersionBar.destroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before loading, so later onStart calls (for example, returning from
        // the commodity page) skip the request.
        if(needsLoad){
            needsLoad = false;
            loadSkuList();
        }
    }

    @Override
    public void onPost() {
        Intent intent = new Intent();
        // Passes the banner URL, title, and the QR URL from the last share response to the poster
        // screen. The QR value is null if that response had no shareQr.
        intent.putExtra("picUrl", bannerUrl);
        intent.putExtra("title", title);
        intent.putExtra("shareQr", shareInfo.thumbUrl);
        intent.setClass(Activity_SkuPage.this, Activity_ArticleShare.class);
        startActivity(intent);
    }

    @Override
    public void onShare(int selectedShare, ShareInfo shareInfo) {
        // The share helper is created per share, with this activity as context, and receives the
        // dialog's chosen target and share info.
        new WXShare(this).shareWebpage(selectedShare, shareInfo);
    }
}
