/*
 * Runs the launch sequence. After a two-second pause on a background thread, it chains four
 * form-encoded POST requests through Retrofit, each started from the previous one's callback, and
 * ends by sending the user to the login screen, the main screen or an update prompt. The order is
 * carousel, activity list, categories, version check. A failure, null body or parse error in any
 * of the first three still starts the next one, as long as each body has a content type. Results
 * go into static AppConfig fields for later screens; the version answer is kept in this activity's
 * fields for the update dialog, and only that step decides where the user goes.
 */
package com.app.gounanzhen.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;
import android.widget.Toast;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.CommonUtils;
import com.app.gounanzhen.adapter.Model.Article;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.ButtonDialogFragment;
import com.gyf.barlibrary.ImmersionBar;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.Buffer;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own Runnable so onCreate can hand it to a plain Thread for the splash delay;
 * run() then passes control back to the main thread through handler.
 */
public class Activity_Splash extends FragmentActivity implements Runnable{

    // 立即更新
    private String mustUpdate = "0";
    /**
     * Link from the version response, opened with ACTION_VIEW when the user taps the upgrade
     * button; it stays empty if the response has no downloadUrl key.
     */
    private String downloadUrl = "";
    /**
     * Update text shown as the dialog message, filled from the version response's desc key.
     */
    private String desc = "";
    private String platform = "";
    /**
     * Label for the dialog's second button. checkVersion swaps it for the exit label when
     * mustUpdate is "1", and that button's handler then closes the app instead of going home.
     */
    private String laterLabel = "暂不升级";

    /**
     * Released in onDestroy when non-null.
     */
    private ImmersionBar immersionBar;

    // apis
    public interface CarouselApi {
        @FormUrlEncoded
        @POST("listCarousel")
        Call<ResponseBody> fetchCarousel(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);
    }

    /**
     * Same form-encoded POST pattern as CarouselApi; loadCategories calls it with an empty field
     * map.
     */
    public interface CategoryApi {
        @FormUrlEncoded
        @POST("rank/listLvl1Categ")
        Call<ResponseBody> fetchCategories(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);
    }

    /**
     * Same pattern; checkVersion sends the platform and the client version as fields.
     */
    public interface VersionApi {
        @FormUrlEncoded
        @POST("version/checkVersion")
        Call<ResponseBody> fetchVersion(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);
    }

    /**
     * Same pattern; loadActivities asks for the first page with a size of 99.
     */
    public interface ActivityListApi {
        @FormUrlEncoded
        @POST("activity/getActivityList")
        Call<ResponseBody> fetchActivities(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);
    }

    /**
     * Called once from onCreate after the layout is set; its body is empty, so no views are looked
     * up or bound here.
     */
    private void initView() {
    }

    /**
     * Looks up the platform's status_bar_height dimension by name in the android package and
     * returns it in pixels for the current screen density.
     */
    private int getStatusBarHeight() {
        WindowManager wm = this.getWindowManager();
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);

        int width = outSize.x;
        int height = outSize.y;

        // getIdentifier returns 0 when no such resource exists, so the check below falls back to a
        // height of 0. For example, a dimen of 24dp at density 3.0 gives 72 pixels.
        int resourceId = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return getResources().getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }

    }

    /**
     * Restores the saved login fields from the UserInfo preferences into AppConfig, then starts
     * either the login screen or the container screen and closes the splash.
     */
    private void jumpToHome() {
        Intent homeIntent = null;
        // Missing keys read as empty strings. A fresh install, or preferences cleared by the
        // upgrade button, therefore lands on login.
        SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
        if (sp != null) {
            AppConfig.uid = sp.getString("userId", "");
            AppConfig.adzoneId = sp.getString("adzoneId", "");
            AppConfig.siteId = sp.getString("siteId", "");
            AppConfig.unionId = sp.getString("unionId", "");
            AppConfig.openId = sp.getString("openId", "");
            AppConfig.headImageUrl = sp.getString("headIcon", "");
            AppConfig.nickName = sp.getString("nickName", "");


            // A saved session needs both a user id and a union id. For example, uid "42" with an
            // empty unionId still goes to login; the other restored fields do not affect the
            // choice.
            if (AppConfig.uid == null || AppConfig.uid.isEmpty() || AppConfig.unionId == null || AppConfig.unionId.isEmpty()) {
                homeIntent = new Intent();
                homeIntent.setClass(this, Activity_Login.class);
            } else {
                // isLogin is only set to true here; the login branch leaves whatever value it
                // already had.
                AppConfig.isLogin = true;
                homeIntent = new Intent();
                homeIntent.setClass(this, Activity_Container.class);
            }
        } else {
            homeIntent = new Intent();
            homeIntent.setClass(this, Activity_Login.class);
        }
        startActivity(homeIntent);
        // finish() removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish();
    }

    /**
     * First request of the chain. It replaces AppConfig.banners with the carousel items and then
     * calls loadActivities on every path that reaches the end of the callback.
     */
    private void loadCarousel() {
        String BASE_URL = "http://www.app-server.example/api/";
        CarouselApi carouselApi = new Retrofit.Builder().baseUrl(BASE_URL).build().create(CarouselApi.class);
        Map<String, String> header = new HashMap<>();
        // The version and guid headers are built the same way in all four loaders and sent with
        // each request.
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        // Asks for the carousel of page id "1", sent as the form field posPageId.
        params.put("posPageId", "1");

        // enqueue runs the request asynchronously, and Retrofit on Android delivers onResponse and
        // onFailure on the main thread. That is why the callbacks can show Toasts and start
        // activities directly.
        carouselApi.fetchCarousel(header, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null body, as Retrofit gives for an unsuccessful HTTP status, shows the
                // generic error Toast, and the chain still moves on to the activity list.
                if (response.body() == null) {
                    Toast.makeText(Activity_Splash.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    loadActivities();
                    return;
                }
                BufferedSource buffer = response.body().source();
                try {
                    // Pulls the whole body into the source's buffer. If reading fails, the
                    // exception is only logged and whatever bytes arrived are parsed below.
                    buffer.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer bufferCopy = buffer.buffer();
                Charset charset = Charset.forName("utf-8");
                if (response.body().contentType() != null) {
                    // Reading from a clone decodes the bytes as UTF-8 while leaving them in the
                    // original buffer.
                    String result = bufferCopy.clone().readString(charset);
                    try {
                        JSONObject json = new JSONObject(result);
                        // The envelope is a JSON object with a boolean success flag. When success
                        // is false, the server's errorMsg, if present, is shown and AppConfig is
                        // left as it was.
                        if (json.has("success")) {
                            if (json.getBoolean("success")) {
                                if (json.has("data")) {
                                    JSONArray array = json.getJSONArray("data");
                                    // A missing or empty data array leaves the previous
                                    // AppConfig.banners untouched; a non-empty one replaces it
                                    // with a new list in response order.
                                    if (array != null && array.length() > 0) {
                                        AppConfig.banners = new ArrayList<>();
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject json_item = array.getJSONObject(i);
                                            // Each item is mapped key by key, and a missing key
                                            // leaves that Article field at its default. A key
                                            // present with the wrong type, such as imgMeta given
                                            // as a string, throws, and the catch below ends the
                                            // loop.
                                            Article article = new Article();
                                            // img meta
                                            if (json_item.has("imgMeta")) {
                                                JSONObject imgMetaJson = json_item.getJSONObject("imgMeta");
                                                if (imgMetaJson.has("imageUrl3x")) {
                                                    article.imageUrl = imgMetaJson.getString("imageUrl3x");
                                                }
                                            }
                                            // iconImgMeta
                                            if (json_item.has("iconImgMeta")) {
                                                JSONObject iconImgMetaJson = json_item.getJSONObject("iconImgMeta");
                                                if (iconImgMetaJson.has("imageUrl")) {
                                                    article.iconUrl = iconImgMetaJson.getString("imageUrl");
                                                }
                                            }
                                            // authorImg
                                            if (json_item.has("authorImg")) {
                                                JSONObject authorImgMetaJson = json_item.getJSONObject("authorImg");
                                                if (authorImgMetaJson.has("imageUrl3x")) {
                                                    article.authorImageUrl = authorImgMetaJson.getString("imageUrl3x");
                                                }
                                            }
                                            // articleContent
                                            if (json_item.has("articleDetail")) {
                                                article.articleDetail = json_item.getString("articleDetail");
                                            }
                                            // articleType
                                            if (json_item.has("articleType")) {
                                                article.articleType = json_item.getString("articleType");
                                            }
                                            // articleId
                                            if (json_item.has("articleId")) {
                                                article.articleId = json_item.getString("articleId");
                                            }
                                            // getInt accepts a number or a numeric string such as
                                            // "1"; a non-numeric value throws and ends the parse.
                                            if (json_item.has("isAppr")) {
                                                article.isAppr = json_item.getInt("isAppr");
                                            }
                                            if (json_item.has("isFav")) {
                                                article.isFav = json_item.getInt("isFav");
                                            }
                                            if (json_item.has("articleSrce")) {
                                                article.articleSrce = json_item.getString("articleSrce");
                                            }
                                            if (json_item.has("articleUuid")) {
                                                article.articleUuid = json_item.getString("articleUuid");
                                            }
                                            if (json_item.has("title")) {
                                                article.title = json_item.getString("title");
                                            }
                                            if (json_item.has("subTitle")) {
                                                article.subTitle = json_item.getString("subTitle");
                                            }
                                            if (json_item.has("likedCount")) {
                                                article.likedCount = json_item.getString("likedCount");
                                            }
                                            if (json_item.has("viewedCnt")) {
                                                article.viewedCnt = json_item.getString("viewedCnt");
                                            }
                                            if (json_item.has("author")) {
                                                article.author = json_item.getString("author");
                                            }
                                            // Items are added as they are parsed, so after a
                                            // failure partway through, banners keeps the items
                                            // parsed before it.
                                            AppConfig.banners.add(article);
                                        }
                                    }
                                }
                            } else {
                                if (json.has("errorMsg")) {
                                    Toast.makeText(Activity_Splash.this, json.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // malformed response: continue with the next request
                    }
                    // Runs whether or not parsing succeeded, continuing the chain with the
                    // activity list.
                    loadActivities();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a transport failure such as no network, the error is only logged and the
                // chain continues without touching banners.
                t.printStackTrace();
                loadActivities();
            }

        });


    }

    /**
     * Third request. It rebuilds the first-level category lists in AppConfig and then calls
     * checkVersion.
     */
    private void loadCategories() {
        String BASE_URL = "http://www.app-server.example/api/";
        CategoryApi categoryApi = new Retrofit.Builder().baseUrl(BASE_URL).build().create(CategoryApi.class);
        Map<String, String> header = new HashMap<>();
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        // No form fields are sent; the request carries only the headers.
        Map<String, Object> params = new HashMap<>();

        categoryApi.fetchCategories(header, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Same handling as the other loaders: error Toast, then on to the version check.
                if (response.body() == null) {
                    Toast.makeText(Activity_Splash.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    checkVersion();
                    return;
                }
                BufferedSource buffer = response.body().source();
                try {
                    buffer.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer bufferCopy = buffer.buffer();
                Charset charset = Charset.forName("utf-8");
                if (response.body().contentType() != null) {
                    String result = bufferCopy.clone().readString(charset);
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("success")) {
                            if (json.getBoolean("success")) {
                                if (json.has("data")) {
                                    JSONArray array = json.getJSONArray("data");
                                    if (array != null && array.length() > 0) {
                                        // The three lists are replaced together and filled in
                                        // step, so index i in level1Names, level1Ids and
                                        // level2Lists describes the same category. Each item reads
                                        // all three values before any add, so a parse error
                                        // partway through cannot leave the lists at different
                                        // lengths.
                                        AppConfig.level1Names = new ArrayList<>();
                                        AppConfig.level1Ids = new ArrayList<>();
                                        AppConfig.level2Lists = new ArrayList<>();
                                        for (int i = 0; i < array.length(); i++) {
                                            JSONObject json_item = array.getJSONObject(i);
                                            if (json_item != null) {
                                                // Defaults for missing keys are an empty name, the
                                                // id "-1" and an empty sub-list. For example,
                                                // {"lv1Name":"Food","lv1Id":"7"} with no subList
                                                // adds "Food", "7" and an empty JSONArray.
                                                String lv1Name = "";
                                                if (json_item.has("lv1Name")) {
                                                    lv1Name = json_item.getString("lv1Name");
                                                }
                                                String lv1Id = "-1";
                                                if (json_item.has("lv1Id")) {
                                                    lv1Id = json_item.getString("lv1Id");
                                                }

                                                JSONArray subList = new JSONArray();
                                                if (json_item.has("subList")) {
                                                    subList = json_item.getJSONArray("subList");
                                                }

                                                AppConfig.level1Names.add(lv1Name);
                                                AppConfig.level1Ids.add(lv1Id);
                                                // Second-level entries are stored as the raw
                                                // JSONArray, and their contents are not parsed here.
                                                AppConfig.level2Lists.add(subList);
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (json.has("errorMsg")) {
                                    Toast.makeText(Activity_Splash.this, json.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // malformed response: continue with the next request
                    }
                    // Reached after parsing or after any exception the catch swallowed.
                    checkVersion();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure is logged and the version check still runs.
                t.printStackTrace();
                checkVersion();
            }

        });


    }

    /**
     * Last request. Its answer decides between going straight on via jumpToHome, offering an
     * optional update and forcing one.
     */
    private void checkVersion() {
        // Unlike the other three loaders, this one uses an https base URL.
        String BASE_URL = "https://www.app-server.example/api/";
        VersionApi versionApi = new Retrofit.Builder().baseUrl(BASE_URL).build().create(VersionApi.class);
        Map<String, String> header = new HashMap<>();
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        // Sends platform "1" and the same client version string as the version header.
        params.put("platform", "1");
        params.put("version", "2.6.4");

        versionApi.fetchVersion(header, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null body skips the update check and goes straight on.
                if (response.body() == null) {
                    Toast.makeText(Activity_Splash.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    jumpToHome();
                    return;
                }
                BufferedSource buffer = response.body().source();

                try {
                    buffer.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer bufferCopy = buffer.buffer();
                Charset charset = Charset.forName("utf-8");
                if (response.body().contentType() != null) {
                    String result = bufferCopy.clone().readString(charset);
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("success")) {
                            // On success, an empty data object sends the user on, and so does a
                            // missing data key via the else branch below.
                            if (json.getBoolean("success")) {
                                if (json.has("data")) {
                                    JSONObject j = json.getJSONObject("data");
                                    if (j == null || j.length() == 0) {
                                        jumpToHome();
                                    } else {

                                        // Each key overwrites its field only when present, so an
                                        // absent mustUpdate keeps its initial "0".
                                        if (j.has("mustUpdate")) {
                                            mustUpdate = j.getString("mustUpdate");
                                        }

                                        if (j.has("downloadUrl")) {
                                            downloadUrl = j.getString("downloadUrl");
                                        }

                                        if (j.has("desc")) {
                                            desc = j.getString("desc");
                                        }

                                        if (j.has("platform")) {
                                            platform = j.getString("platform");
                                        }

                                        // In the forced case, mustUpdate "1", the second button's
                                        // label becomes the exit label.
                                        if (mustUpdate != null && mustUpdate.equalsIgnoreCase("1")) {
                                            laterLabel = "退出应用";
                                        }

                                        // "2" skips the dialog, and any other value shows it. For
                                        // example, "0" shows the dialog with the default label and
                                        // its second button calls jumpToHome, while "1" shows the
                                        // exit label and the second button calls finish().
                                        if (mustUpdate == null || mustUpdate.equalsIgnoreCase("2")) {
                                            jumpToHome();
                                        } else {
                                            final ButtonDialogFragment versionFragment = new ButtonDialogFragment();
                                            // The dialog is not cancelable, so back or an outside
                                            // tap cannot dismiss it; one of the two buttons must
                                            // be chosen.
                                            versionFragment.setCancelable(false);
                                            versionFragment.showWithButtons("提示", desc, "前往升级", laterLabel, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Before the download link opens, every UserInfo
                                                    // preference is cleared and committed synchronously,
                                                    // so the next launch goes through login.
                                                    SharedPreferences sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = sp.edit();
                                                    editor.clear();
                                                    editor.commit();

                                                    // Opens downloadUrl in whichever app handles the
                                                    // view intent, then closes the splash.
                                                    Uri uri = Uri.parse(downloadUrl);
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    startActivity(intent);
                                                    finish();
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Reads the field at click time; it holds the same
                                                    // value that chose the label above.
                                                    if (mustUpdate.equalsIgnoreCase("1")) {
                                                        finish();
                                                    } else {
                                                        jumpToHome();
                                                    }
                                                }
                                            }, getSupportFragmentManager());
                                        }
                                    }
                                } else {
                                    // success true with no data key also continues to the next
                                    // screen.
                                    jumpToHome();
                                }
                            } else {
                                if (json.has("errorMsg")) {
                                    Toast.makeText(Activity_Splash.this, json.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                }
                                // A server-reported failure shows its message, if present, and
                                // still moves on.
                                jumpToHome();
                            }
                        }
                    } catch (Exception e) {
                        // Any parse error in this response sends the user on rather than leaving
                        // them on the splash.
                        jumpToHome();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure likewise ends at jumpToHome.
                t.printStackTrace();
                jumpToHome();
            }
        });
    }

    /**
     * Second request. It fetches the activity list, stores two kinds of entry in AppConfig and
     * then calls loadCategories.
     */
    private void loadActivities() {
        String BASE_URL = "http://www.app-server.example/api/";
        ActivityListApi activityListApi = new Retrofit.Builder().baseUrl(BASE_URL).build().create(ActivityListApi.class);
        Map<String, String> header = new HashMap<>();
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> params = new HashMap<>();
        // Requests page "1" with size "99" and isAvailable "0", all sent as strings.
        params.put("page", "1");
        params.put("size", "99");
        params.put("isAvailable", "0");

        activityListApi.fetchActivities(header, params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Error Toast, then on to categories.
                if (response.body() == null) {
                    Toast.makeText(Activity_Splash.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    loadCategories();
                    return;
                } else {
                    BufferedSource buffer = response.body().source();
                    try {
                        buffer.request(Long.MAX_VALUE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Buffer bufferCopy = buffer.buffer();
                    Charset charset = Charset.forName("utf-8");
                    if (response.body().contentType() != null) {
                        String result = bufferCopy.clone().readString(charset);
                        try {
                            JSONObject json = new JSONObject(result);

                            if (json.has("success")) {
                                if (json.getBoolean("success")) {
                                    if (json.has("data")) {
                                        JSONObject dataJson = json.getJSONObject("data");
                                        // The list is nested: the top-level data object holds its
                                        // own data array.
                                        if (dataJson != null && dataJson.length() > 0) {
                                            if (dataJson.has("data")) {
                                                JSONArray array = dataJson.getJSONArray("data");
                                                if (array != null && array.length() > 0) {
                                                    // First pass: finds the first item whose
                                                    // activityRemark equals sharePostcard, ignoring
                                                    // case, and copies its postcard fields into
                                                    // AppConfig; the break stops at that match.
                                                    for (int i = 0; i < array.length(); i++) {
                                                        JSONObject jsonItem = array.getJSONObject(i);
                                                        if (jsonItem != null) {
                                                            String activityName = "";
                                                            String articleId = "";
                                                            String postcardUrl = "";
                                                            String qrcodePos = "";
                                                            String activityRemark = "";
                                                            String activitySymbol = "";
                                                            String extendParam = "";

                                                            if (jsonItem.has("activityRemark")) {
                                                                activityRemark = jsonItem.getString("activityRemark");
                                                            }
                                                            // An item without activityRemark keeps "", which
                                                            // never matches. Fields missing from the matched
                                                            // item leave their AppConfig values as they were.
                                                            if (activityRemark != null && activityRemark.equalsIgnoreCase("sharePostcard")) {
                                                                if (jsonItem.has("articleId")) {
                                                                    articleId = jsonItem.getString("articleId");
                                                                    AppConfig.postcardArticleId = articleId;
                                                                }
                                                                if (jsonItem.has("postcardUrl")) {
                                                                    postcardUrl = jsonItem.getString("postcardUrl");
                                                                    AppConfig.postcardUrl = postcardUrl;
                                                                }
                                                                // The server key is qcodePos; its value is stored in
                                                                // AppConfig.qrcodePos.
                                                                if (jsonItem.has("qcodePos")) {
                                                                    qrcodePos = jsonItem.getString("qcodePos");
                                                                    AppConfig.qrcodePos = qrcodePos;
                                                                }

                                                                if (jsonItem.has("activityName")) {
                                                                    activityName = jsonItem.getString("activityName");
                                                                    AppConfig.activityName = activityName;
                                                                }

                                                                // activitySymbol is stored as AppConfig.brandTag.
                                                                if (jsonItem.has("activitySymbol")) {
                                                                    activitySymbol = jsonItem.getString("activitySymbol");
                                                                    AppConfig.brandTag = activitySymbol;
                                                                }

                                                                if (jsonItem.has("extendParam")) {
                                                                    extendParam = jsonItem.getString("extendParam");
                                                                    AppConfig.extendParam = extendParam;
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    // Second pass over the same array: finds the first
                                                    // item with an empty activityRemark and
                                                    // activitySymbol params, again stopping at the
                                                    // match. The two passes require different remarks,
                                                    // so no item can match both.
                                                    for (int i = 0; i < array.length(); i++) {
                                                        JSONObject jsonItem = array.getJSONObject(i);
                                                        if (jsonItem != null) {
                                                            String postcardUrl = "";
                                                            String activityRemark = "";
                                                            String activitySymbol = "";
                                                            String extendParam = "";
                                                            String articleParam = "";
                                                            String activityRule = "";

                                                            if (jsonItem.has("activityRemark")) {
                                                                activityRemark = jsonItem.getString("activityRemark");
                                                            }
                                                            if (jsonItem.has("activitySymbol")) {
                                                                activitySymbol = jsonItem.getString("activitySymbol");
                                                            }
                                                            if (activityRemark.equalsIgnoreCase("") && activitySymbol.equalsIgnoreCase("params")) {
                                                                // json
                                                                if (jsonItem.has("extendParam")) {
                                                                    extendParam = jsonItem.getString("extendParam");
                                                                    if (extendParam != null) {
                                                                        // extendParam, articleParam and activityRule arrive
                                                                        // as strings holding JSON and are parsed into
                                                                        // objects here. A string that is not a JSON object
                                                                        // throws, and the catch below skips the rest of this
                                                                        // item, keeping the values already stored.
                                                                        AppConfig.extendParamJson = new JSONObject(extendParam);
                                                                    }
                                                                }

                                                                if (jsonItem.has("articleParam")) {
                                                                    articleParam = jsonItem.getString("articleParam");
                                                                    if (articleParam != null) {
                                                                        AppConfig.articleParamJson = new JSONObject(articleParam);
                                                                    }
                                                                }

                                                                if (jsonItem.has("activityRule")) {
                                                                    activityRule = jsonItem.getString("activityRule");
                                                                    if (activityRule != null) {
                                                                        AppConfig.activityRuleJson = new JSONObject(activityRule);
                                                                    }
                                                                }

                                                                if (jsonItem.has("postcardUrl")) {
                                                                    postcardUrl = jsonItem.getString("postcardUrl");
                                                                    if (postcardUrl != null) {
                                                                        // The value is a comma-separated list, so
                                                                        // "a.png,b.png" becomes a two-element array.
                                                                        // String.split drops trailing empty strings, so
                                                                        // "a.png," gives one element.
                                                                        AppConfig.postcardUrls = postcardUrl.split(",");
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (json.has("errorMsg")) {
                                        Toast.makeText(Activity_Splash.this, json.getString("errorMsg"), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // malformed response: continue with the next request
                        }
                        // Runs after parsing or after any exception the catch swallowed,
                        // continuing with categories.
                        loadCategories();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A transport failure is logged and categories still load.
                t.printStackTrace();
                loadCategories();
            }
        });
    }

    /**
     * Created on the main thread while the activity is constructed, so this Handler is bound to
     * the main looper. handleMessage runs there even though run() sends from a background thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Skips the request chain if the user left the splash during the delay, so no requests
            // start for a closing activity.
            if (!isFinishing()) loadCarousel();
        }

    };

    /**
     * Records the OS version, shows the layout, stores the status bar height in AppConfig for
     * later screens and starts the delay thread. The network chain begins only after that delay.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.saveOsVersion(this);
        setContentView(R.layout.activity_splash);
        initView();
        AppConfig.statusBarHeight = getStatusBarHeight();
        // The thread runs this activity's run(). onCreate returns at once, so the splash layout
        // draws during the wait.
        Thread th = new Thread(this);
        th.start();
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
    }

    @Override
    public void run() {
        try {
            // Holds the splash for 2000 ms on the background thread while the main thread stays
            // free to draw.
            Thread.sleep(2000);
            Message msg = new Message();
            msg.what = 0;
            // handleMessage does not read the what value; any message starts loadCarousel. If the
            // sleep is interrupted, no message is sent.
            handler.sendMessage(msg);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

}
