package com.app.gounanzhen.base;

import com.app.gounanzhen.adapter.Model.Article;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * App-wide values shared between screens; filled at start-up and login, read everywhere.
 */
public class AppConfig {
    // user
    public static String uid;
    /**
     * Static fields last only as long as the process; once it is recreated they are null again
     * until start-up and login refill them.
     */
    public static String openId;
    public static String unionId;
    public static String nickName;
    public static String headImageUrl;
    /**
     * False until login sets it; statusBarHeight likewise reads 0 until measured.
     */
    public static boolean isLogin;
    public static String adzoneId;
    public static String siteId;
    public static String token;

    // device
    public static String osVersion;
    public static int statusBarHeight;

    // carousel and categories
    public static List<Article> banners;
    public static List<String> level1Names;
    public static List<String> level1Ids;
    public static List<JSONArray> level2Lists;

    // postcard activity
    public static String postcardArticleId;
    public static String postcardUrl;
    public static String qrcodePos;
    public static String activityName;
    public static String brandTag;
    public static String extendParam;

    // remote settings of the "params" activity
    public static JSONObject extendParamJson;
    public static JSONObject articleParamJson;
    public static JSONObject activityRuleJson;
    public static String[] postcardUrls;

    // texts that route a pasted text to the coupon search; not set, readers check for null
    public static String[] keywordMarkers;

    // link behind the JD banner
    public static String jdBannerUrl = "YOUR_JD_BANNER_URL";

    // link transfer server; -Dgounanzhen.transferServer=... points it elsewhere
    public static String transferServer = System.getProperty("gounanzhen.transferServer", "http://203.0.113.10:8888/");
}
