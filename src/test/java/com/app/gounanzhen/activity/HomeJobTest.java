/*
 * Drives the home screen (Activity_Container) under Robolectric through AppHost, which starts
 * activities, runs time and waits on conditions. Most tests begin with home(), which saves a
 * signed-in user and starts the container, then reach the four tab fragments through tabs() and
 * tab(). Together they check that tab pages load when shown, the reselect event, the double back
 * press, the links of the fourth tab's web page, a retry after a failed request and logout.
 * tearDown destroys every started activity, so each test begins with an empty stack.
 */
package com.app.gounanzhen.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.fragment.*;
import com.app.gounanzhen.holder.IntHolder;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.*;
import java.util.regex.*;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {
    private final AppHost host = new AppHost();

    /**
     * Collects the value of every IntHolder posted on the bus it is registered with; the first
     * test registers it on the home activity's scoped bus to learn which tab index a reselect
     * sends.
     */
    public static class Reselects {
        final List<Integer> got = new ArrayList<>();

        @Subscribe
        public void on(IntHolder holder) {
            got.add(holder.value);
        }
    }

    /**
     * Saves user u1001 in preferences and AppConfig.uid, starts the container directly, and runs
     * 300 ms so the tab fragments are attached before a test reads them.
     */
    private Activity home() {
        SplashJobTest.saveUser();
        AppConfig.uid = "u1001";
        Activity home = host.start(new Intent(AppHost.app(), Activity_Container.class));
        host.run(300);
        return home;
    }

    /**
     * The tab fragments are children of the fragment placed in fl_container, not of the activity,
     * so the lookup goes through that fragment's child manager; the list order follows the bottom
     * bar.
     */
    private static List<Fragment> tabs(Activity home) {
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.fl_container).getChildFragmentManager().getFragments();
    }

    /**
     * Clicks the i-th bottom bar item and returns the root view of the i-th tab fragment, so i
     * must be valid for both the bar and the fragment list.
     */
    private static ViewGroup tab(Activity home, int i) {
        ViewGroup tab = (ViewGroup) ((ViewGroup) home.findViewById(R.id.bottomBar)).getChildAt(i);
        tab.performClick();
        return (ViewGroup) tabs(home).get(i).getView();
    }

    /**
     * Requires exactly one visible tab: index shown must not be hidden and every other index must
     * be; the message names the tab that failed.
     */
    private static void assertShown(List<Fragment> tabs, int shown) {
        for (int i = 0; i < tabs.size(); i++) assertEquals("tab " + i, i != shown, tabs.get(i).isHidden());
    }

    @After
    public void tearDown() {
        SplashJobTest.close(host);
    }

    @Test
    public void tabsShowTheirPagesLoadOnFirstShowAndReselectBroadcasts() {
        Activity home = home();
        host.run(700);
        List<Fragment> tabs = tabs(home);
        Class<?>[] kinds = {ShengQianGou_Fragment.class, JianJianSheng_Fragment.class, KouBeiBang_Fragment.class, WoDe_Fragment.class};
        for (int i = 0; i < 4; i++) assertSame(kinds[i], tabs.get(i).getClass());
        assertShown(tabs, 0);
        RecyclerView rank = tabs.get(2).getView().findViewById(R.id.xrecycler);
        WebView mine = tabs.get(3).getView().findViewById(R.id.webView);
        // Before their tabs are shown the ranking list has no rows and the web view has loaded
        // nothing, which the later steps use to prove that loading happens on show.
        assertEquals(0, rank.getAdapter().getItemCount());
        assertNull(shadowOf(mine).getLastLoadedUrl());

        tab(home, 2);
        assertTrue(host.until(() -> rank.getAdapter().getItemCount() > 0, 20000));
        assertShown(tabs, 2);
        // Showing tab 2 must not also load tab 3's page.
        assertNull(shadowOf(mine).getLastLoadedUrl());
        tab(home, 3);
        assertTrue(host.until(() -> shadowOf(mine).getLastLoadedUrl() != null, 20000));
        assertShown(tabs, 3);

        // Registered only now, after tabs 2 and 3 were each shown once, so only the next clicks
        // count; clicking the current tab 3 again posts its index, while switching to tab 0 posts
        // nothing, giving exactly [3].
        Reselects reselects = new Reselects();
        EventBusActivityScope.getDefault(home).register(reselects);
        tab(home, 3);
        tab(home, 0);
        host.run(200);
        assertEquals(Arrays.asList(3), reselects.got);
        assertShown(tabs, 0);
    }

    @Test
    public void backTwiceWithinTwoSecondsCloses() {
        Activity home = home();
        // The first press only shows the toast; waiting 2100 ms, past the two-second window, makes
        // the next press a first press again, so the activity stays open and a new toast object
        // appears; the third press falls inside the window and finishes.
        home.onBackPressed();
        Toast first = ShadowToast.getLatestToast();
        assertEquals("再按一次退出本应用", ShadowToast.getTextOfLatestToast());
        host.run(2100);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        assertNotSame(first, ShadowToast.getLatestToast());
        assertEquals("再按一次退出本应用", ShadowToast.getTextOfLatestToast());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void minePageLoadsAndItsLinksOpenPostcardAndActivities() throws Exception {
        SplashJobTest.saveUser();
        // These AppConfig fields are cleared so the postcard extras checked below can only come
        // from what this launch loads.
        AppConfig.uid = AppConfig.brandTag = AppConfig.postcardArticleId = AppConfig.postcardUrl = AppConfig.activityName = null;
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 20000));
        WebView web = tab(host.top(), 3).findViewById(R.id.webView);
        assertTrue(host.until(() -> shadowOf(web).getLastLoadedUrl() != null, 20000));
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://www.shopapp.example/user/home.html?uid=u1001", page);
        // Reads the same page the web view loaded and collects each href, turning &amp; back into
        // & so the links match what the client is handed.
        Matcher href = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(new URL(page).openStream().readAllBytes(), "UTF-8"));
        List<String> links = new ArrayList<>();
        while (href.find()) links.add(href.group(1).replace("&amp;", "&"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        for (String link : links) {
            boolean postcard = link.contains("touch=postcard"), onsale = link.contains("touch=onsale");
            // Only links with touch=postcard or touch=onsale are taken over;
            // getNextStartedActivity also removes the intent it returns, so each link is checked
            // against only the activity it started, and the rest must start none.
            assertEquals(link, postcard || onsale, client.shouldOverrideUrlLoading(web, link));
            Intent opened = shadowOf(AppHost.app()).getNextStartedActivity();
            assertEquals(postcard ? Activity_BrandActivityPostcard.class.getName() : onsale ? Activity_BrandActivity.class.getName() : null,
                    opened == null ? null : opened.getComponent().getClassName());
            if (postcard) {
                assertEquals("postcard2025", opened.getStringExtra("brandTag"));
                assertEquals("a022-af04114404b3", opened.getStringExtra("articleId"));
                assertEquals("http://www.shop.example/img/postcard-postcard2025.png?w=600&h=900", opened.getStringExtra("postcardUrl"));
                assertEquals("我的专属明信片", opened.getStringExtra("activityName"));
            }
        }
        assertEquals(3, links.size());
        // A WeChat authorization URL is taken over as well, yet starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://open.weixin.qq.com/connect/oauth2/authorize?appid=x"));
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void mineTabLoadsAgainWhenShownAfterAFailedRequest() throws Exception {
        Activity home = home();
        WebView mine = tabs(home).get(3).getView().findViewById(R.id.webView);
        // While the cut-off blocks the page host, showing tab 3 must fail at least once; the extra
        // 500 ms lets the failure settle before the block is lifted.
        try (AppHost.CutOff cut = new AppHost.CutOff("www.shopapp.example")) {
            tab(home, 3);
            assertTrue(host.until(() -> cut.failures > 0, 10000));
            host.run(500);
        }
        assertNull(shadowOf(mine).getLastLoadedUrl());
        // Leaving tab 3 and showing it again must retry, so a failed first request does not use up
        // the load.
        tab(home, 0);
        tab(home, 3);
        assertTrue(host.until(() -> shadowOf(mine).getLastLoadedUrl() != null, 20000));
        assertEquals("http://www.shopapp.example/user/home.html?uid=u1001", shadowOf(mine).getLastLoadedUrl());
    }

    @Test
    public void logoutAsksAndLeavesOnlyOnConfirm() {
        Activity home = home();
        ViewGroup mine = tab(home, 3);
        mine.findViewById(R.id.logout_bt).performClick();
        host.run(300);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提示", shadowOf(ask).getTitle().toString());
        assertEquals("是否登出此用户", shadowOf(ask).getMessage().toString());
        assertEquals("去意已决", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("容我三思", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button only closes the dialog; user u1001 stays saved.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(300);
        assertFalse(ask.isShowing());
        assertFalse(home.isFinishing());
        assertEquals("u1001", SplashJobTest.prefs().getString("userId", ""));

        // Confirming must leave the login screen as the only activity and empty the UserInfo
        // preferences.
        mine.findViewById(R.id.logout_bt).performClick();
        host.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_Login, 5000));
        assertEquals(1, host.stack.size());
        assertTrue(SplashJobTest.prefs().getAll().isEmpty());
    }
}
