/*
 * Exercises the JavaScript bridge between the app and its web pages on three screens: the article
 * page, the activity detail screen with its detail and rule tabs, and the mine tab of the home
 * container. The bridge object registered as _dsbridge plays the page calling into the app. The
 * last evaluated script, or the full list kept by the PageWebView shadow, is how the app's answers
 * to the page are seen. Each screen helper sets AppConfig.uid before starting its activity, and
 * the mine tab's loaded URL carries that uid. pageLoaded plays the page finishing its load and
 * checks the addValue round trip from the app's side.
 */
package com.app.gounanzhen.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.activity.Activity_Article;
import com.app.gounanzhen.activity.Activity_BrandActivityDetail;
import com.app.gounanzhen.activity.Activity_Container;
import com.app.gounanzhen.fragment.BrandDetail_Detail_Fragment;
import com.app.gounanzhen.fragment.BrandDetail_Rule_Fragment;
import com.app.gounanzhen.fragment.ContainerFragment_BrandDetail;
import com.app.gounanzhen.fragment.ContainerFragment_Homepage;
import com.app.gounanzhen.fragment.WoDe_Fragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.yokeyword.fragmentation.SupportActivity;
import me.yokeyword.fragmentation.SupportFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebBridgeJobTest.PageWebView.class)
public class WebBridgeJobTest {
    /** The page's side: every script the app evaluates on it, in order. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * The list is static, so it holds scripts from every web view and every earlier test.
         * callProgressCountsDownThenAnswersEmpty clears it before it reads, so that load-time
         * scripts are not counted.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on to the base shadow keeps getLastEvaluatedJavascript working for
            // the js helper.
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Tests expect the loaded URL to be this value with &platform=android appended, which fits
     * because it already has a query string.
     */
    private static final String ARTICLE = "http://www.shop.example/article/html/a001-3ad6572d3d29.html?from=app";
    private static final String RULE = "http://www.brand.example/activity/sun2025/rule.html?from=app";
    private final AppHost host = new AppHost();

    private DWebView article() {
        AppConfig.uid = "u1001";
        Intent intent = new Intent(AppHost.app(), Activity_Article.class)
                .putExtra("articleDetail", ARTICLE).putExtra("title", "2025防晒霜横评：12款热门防晒实测")
                .putExtra("articleUuid", "a001-3ad6572d3d29").putExtra("subTitle", "成膜速度、防水与肤感一次看清")
                .putExtra("banner", "http://www.shop.example/img/art-1.png").putExtra("articleId", "5001");
        return host.start(intent).findViewById(R.id.webView);
    }

    /** Opens the activity detail as the activity list does, then the rule tab; returns the detail and rule tabs' web views. */
    private DWebView[] brandTabs() {
        AppConfig.uid = "u1001";
        Intent intent = new Intent(AppHost.app(), Activity_BrandActivityDetail.class)
                .putExtra("brandTag", "sun2025").putExtra("startTime", "2025-05-01").putExtra("endTime", "2099-12-31")
                .putExtra("imgUrl", "http://www.shop.example/img/act-sun2025.png?w=720&h=300")
                .putExtra("rankNumber", 10).putExtra("conditionNumber", 3)
                .putExtra("articleUrl", "http://www.brand.example/activity/sun2025/detail.html?from=app")
                .putExtra("ruleUrl", RULE).putExtra("activityType", "1").putExtra("articleId", "a001-3ad6572d3d29")
                .putExtra("articleParam", "co1099").putExtra("extendParam", "")
                .putExtra("postcardUrl", "http://www.shop.example/img/postcard-sun2025.png?w=600&h=900")
                .putExtra("qcodePos", "420,760,140").putExtra("bannerUrl", "http://www.shop.example/img/act-sun2025.png?w=720&h=300")
                .putExtra("titleStr", "夏日防晒季");
        Activity detail = host.start(intent);
        // Runs 200 ms before tapping tab 3, the rule tab. Its fragment stays hidden until that
        // tap, and the wait below needs it shown within 5000 ms.
        host.run(200);
        ((SmartTabLayout) detail.findViewById(R.id.viewpagertab)).getTabAt(3).performClick();
        ContainerFragment_BrandDetail tabs = ((SupportActivity) detail).findFragment(ContainerFragment_BrandDetail.class);
        BrandDetail_Rule_Fragment rule = tabs.findChildFragment(BrandDetail_Rule_Fragment.class);
        assertTrue(host.until(() -> !rule.isHidden(), 5000));
        // Index 0 is the detail tab's web view and index 1 the rule tab's; the tests rely on this
        // order.
        return new DWebView[]{tabs.findChildFragment(BrandDetail_Detail_Fragment.class).getView().findViewById(R.id.webView),
                rule.getView().findViewById(R.id.webView)};
    }

    private DWebView woDe() {
        AppConfig.uid = "u1001";
        Activity home = host.start(new Intent(AppHost.app(), Activity_Container.class));
        ((ViewGroup) home.findViewById(R.id.bottomBar)).getChildAt(3).performClick();
        SupportFragment tab = ((SupportActivity) home).findFragment(ContainerFragment_Homepage.class)
                .findChildFragment(WoDe_Fragment.class);
        DWebView web = tab.getView().findViewById(R.id.webView);
        // The tab loads its page later, so the test first waits up to 20000 ms for any URL and
        // only then checks the exact one, whose uid comes from AppConfig.uid.
        assertTrue(host.until(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        assertEquals("http://www.shopapp.example/user/home.html?uid=u1001", shadowOf(web).getLastLoadedUrl());
        return web;
    }

    private static String call(DWebView web, String method, String arg) {
        // Plays the page calling the app: call(method, arg) on the _dsbridge object returns the
        // app's reply as a JSON string such as {"code":0,"data":...}.
        return ((DWebView.Bridge) shadowOf(web).getJavascriptInterface("_dsbridge")).call(method, arg);
    }

    private static String js(DWebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static String answer(String cb, String value, boolean last) {
        // Builds the script the app should evaluate to answer page callback cb. The value is
        // JSON-quoted, and only the last answer deletes the callback; answer("dscb0", "5", false)
        // gives window.dscb0&&window.dscb0("5"); with no delete.
        return "window." + cb + "&&window." + cb + "(" + JSONObject.quote(value) + ");" + (last ? "delete window." + cb + ";" : "");
    }

    /** Plays the page finishing its load and the page's addValue handler; returns what the app's handler received. */
    @SuppressWarnings("unchecked")
    private static String pageLoaded(DWebView web) throws Exception {
        // Firing onPageFinished with the last loaded URL is what makes the app send addValue,
        // which shows up as the last evaluated script.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        String script = js(web);
        String prefix = "window._handleMessageFromNative(";
        assertTrue(script, script.startsWith(prefix));
        // Dropping the prefix and the final closing parenthesis leaves the JSON message with
        // method, data and callbackId.
        JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
        assertEquals("addValue", message.getString("method"));
        assertEquals("[1,\"hello\"]", message.getJSONArray("data").toString());
        // handlerMap is private in DWebView and maps callback ids to OnReturnValue handlers, so it
        // is read by reflection.
        Field f = DWebView.class.getDeclaredField("handlerMap");
        f.setAccessible(true);
        Map<Integer, OnReturnValue> handlers = (Map<Integer, OnReturnValue>) f.get(web);
        int id = message.getInt("callbackId");
        OnReturnValue app = handlers.get(id);
        // The handler under this callbackId must be a class from the app's own package, so a
        // handler that is missing or comes from elsewhere fails here.
        assertTrue(String.valueOf(app), app != null && app.getClass().getName().startsWith("com.app.gounanzhen."));
        String[] got = new String[1];
        // The wrapper records the value and still passes it to the app's handler, so the app sees
        // the same answer the page would give.
        handlers.put(id, v -> { got[0] = v; app.onValue(v); });
        ((DWebView.Bridge) shadowOf(web).getJavascriptInterface("_dsbridge")).returnValue(id, "1hello");
        // After the single answer the map must be empty, so a handler left behind by returnValue
        // fails the test.
        assertTrue(handlers.isEmpty());
        // The page's addValue answer is played as 1hello for data [1,"hello"], and callers assert
        // that this value reached the app.
        return got[0];
    }

    @Test
    public void articlePageAndAppTalkThroughTheBridge() throws Exception {
        DWebView web = article();
        assertEquals(ARTICLE + "&platform=android", shadowOf(web).getLastLoadedUrl());
        assertEquals("1hello", pageLoaded(web));
        // The synchronous call answers through call's return value. testAsyn, given a _dscbstub,
        // answers instead by evaluating the dscb0 script checked next.
        assertEquals("{\"code\":0,\"data\":\"防晒［syn call］\"}", call(web, "testSyn", "{\"msg\":\"防晒\"}"));
        call(web, "testAsyn", "{\"msg\":\"防晒\",\"_dscbstub\":\"dscb0\"}");
        assertEquals(answer("dscb0", "防晒 [ asyn call]", true), js(web));
    }

    @Test
    public void syncMethodsReturnTheirValueAndAMissingMsgFails() {
        DWebView web = brandTabs()[1];
        assertEquals(RULE + "&platform=android", shadowOf(web).getLastLoadedUrl());
        assertEquals("{\"code\":0,\"data\":\"testNoArgSyn called [ syn call]\"}", call(web, "testNoArgSyn", "{}"));
        assertEquals("{\"code\":0,\"data\":\"hi［syn call］\"}", call(web, "testSyn", "{\"msg\":\"hi\"}"));
        // Without msg, testSyn answers with code -1 rather than throwing, so only the prefix is
        // checked.
        assertTrue(call(web, "testSyn", "{}").startsWith("{\"code\":-1,"));
    }

    @Test
    public void asyncMethodsAnswerThroughTheirHandler() {
        DWebView web = woDe();
        call(web, "testNoArgAsyn", "{\"_dscbstub\":\"dscb0\"}");
        assertEquals(answer("dscb0", "testNoArgAsyn  called [ asyn call]", true), js(web));
        call(web, "back", "{\"msg\":\"返回\",\"_dscbstub\":\"dscb1\"}");
        assertEquals(answer("dscb1", "返回", true), js(web));
        // back without msg fails with code -1 and evaluates nothing. The last script is therefore
        // still the dscb1 answer, with nothing for dscb2.
        assertTrue(call(web, "back", "{\"_dscbstub\":\"dscb2\"}").startsWith("{\"code\":-1,"));
        assertEquals(answer("dscb1", "返回", true), js(web));
    }

    @Test
    public void callProgressCountsDownThenAnswersEmpty() {
        DWebView web = article();
        PageWebView.scripts.clear();
        // callProgress returns an empty value at once and evaluates its countdown later. The wait
        // below therefore allows up to 40000 ms for the final empty answer.
        assertEquals("{\"code\":0,\"data\":\"\"}", call(web, "callProgress", "{\"_dscbstub\":\"dscb0\"}"));
        assertTrue(host.until(() -> js(web) != null && js(web).startsWith("window.dscb0&&window.dscb0(\"\")"), 40000));
        List<String> expected = new ArrayList<>();
        // Expected sequence: 10 down to 0 without deleting the callback, then an empty value that
        // deletes it, 12 scripts in all.
        for (int i = 10; i >= 0; i--) expected.add(answer("dscb0", i + "", false));
        expected.add(answer("dscb0", "", true));
        // Whole-list equality means nothing else was evaluated after the clear, not even a
        // repeated step.
        assertEquals(expected, PageWebView.scripts);
    }

    @Test
    public void mineTabCallsAddValueAfterLoad() throws Exception {
        assertEquals("1hello", pageLoaded(woDe()));
    }

    @Test
    public void activityDetailAndRuleTabsCallAddValueAfterLoad() throws Exception {
        DWebView[] tabs = brandTabs();
        assertEquals("http://www.brand.example/activity/sun2025/detail.html?from=app&platform=android", shadowOf(tabs[0]).getLastLoadedUrl());
        assertEquals("1hello", pageLoaded(tabs[0]));
        assertEquals("1hello", pageLoaded(tabs[1]));
    }
}
