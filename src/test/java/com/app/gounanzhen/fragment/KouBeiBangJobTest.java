/*
 * Walks the ranking tab, bottom-bar tab 2 of the home container, after a launch with a saved user.
 * The tests cover list paging, opening an article, search and the banner, retrying failed loads,
 * and switching category tabs. launchHome seeds the UserInfo preferences and nulls the cached
 * category data in AppConfig, then waits up to 20000 ms for the container. close tears down every
 * started activity, newest first. showTab fills the tab and list fields, so it must run before
 * anything reads them.
 */
package com.app.gounanzhen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.activity.Activity_Article;
import com.app.gounanzhen.activity.Activity_ArticleSearch;
import com.app.gounanzhen.activity.Activity_Container;
import com.app.gounanzhen.activity.Activity_WebPage;
import com.app.gounanzhen.base.AppConfig;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KouBeiBangJobTest {
    private final AppHost host = new AppHost();
    private View tab;
    private RecyclerView list;

    @Before
    public void launchHome() {
        // clear() drops leftovers so only these three values exist, and commit stores them
        // synchronously before host.launch runs.
        AppHost.app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().clear()
                .putString("userId", "u1001").putString("unionId", "un_alice_184bcbf5").putString("openId", "o_alice_6384e2b2").commit();
        // These AppConfig fields are static and outlive a test. Nulling them keeps one test's
        // categories, such as the empty row set in categoryTabsReloadAndRebuildSecondRow, out of
        // the next test.
        AppConfig.level1Names = null;
        AppConfig.level1Ids = null;
        AppConfig.level2Lists = null;
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 20000));
    }

    @After
    public void close() {
        // Walks the stack from the top down, so each activity is paused, stopped and destroyed
        // before the ones beneath it.
        for (int i = host.stack.size() - 1; i >= 0; i--) host.stack.get(i).pause().stop().destroy();
    }

    private void showTab() {
        ((ViewGroup) host.top().findViewById(R.id.bottomBar)).getChildAt(2).performClick();
        // The first fragment of the container is the home fragment, and the ranking tab is found
        // among its children by type.
        Fragment home = ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments().get(0);
        for (Fragment f : home.getChildFragmentManager().getFragments()) if (f instanceof KouBeiBang_Fragment) tab = f.getView();
        list = tab.findViewById(R.id.xrecycler);
    }

    private String titles() {
        StringBuilder sb = new StringBuilder();
        // Reads only rows currently laid out, not every adapter item, so the result reflects what
        // is on screen.
        for (int i = 0; i < list.getChildCount(); i++) sb.append(AppHost.texts(list.getChildAt(i).findViewById(R.id.title))).append(' ');
        return sb.toString().trim();
    }

    private Intent opened(Class<?> screen) {
        // Waits up to 5000 ms for the screen, keeps its intent, then finishes it and waits for the
        // container, so the next step starts from the tab again.
        assertTrue(host.until(() -> screen.isInstance(host.top()), 5000));
        Intent intent = host.top().getIntent();
        host.top().finish();
        host.until(() -> host.top() instanceof Activity_Container, 5000);
        return intent;
    }

    @Test
    public void rankingListPagesAndOpensArticleSearchAndBanner() {
        showTab();
        // The first page holds 10 items, and rows must also be laid out before row 0 is read.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0, 20000));
        View row = list.getChildAt(0);
        assertEquals("防晒总榜 | 2025防晒霜横评：12款热门防晒实测 | 2025防晒霜横评：12款热门防晒实测 | 2025防晒霜横评：12款热门防晒实测 | 美妆课代表 | 喜欢  | 9820 | 阅读  | 120345 |",
                AppHost.texts(row));
        assertTrue(((SimpleDraweeView) row.findViewById(R.id.backgroundImage)).hasController());
        assertTrue(((SimpleDraweeView) row.findViewById(R.id.author_img)).hasController());

        row.performClick();
        Intent article = opened(Activity_Article.class);
        assertEquals("http://www.shop.example/article/html/a001-3ad6572d3d29.html?from=app", article.getStringExtra("articleDetail"));
        assertEquals("a001-3ad6572d3d29", article.getStringExtra("articleUuid"));
        assertEquals("http://www.shop.example/img/art-1.png", article.getStringExtra("banner"));

        // Scrolling far past the end is expected to append the next page, taking the count from 10
        // to 16.
        list.scrollBy(0, 100000);
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 16, 20000));

        tab.findViewById(R.id.search_layout).performClick();
        opened(Activity_ArticleSearch.class);
        tab.findViewById(R.id.banner).performClick();
        assertEquals("http://www.rank.example/article/html/cms/h5_hui_pk/html/AboutUs/AboutUs.html",
                opened(Activity_WebPage.class).getStringExtra("url"));
    }

    @Test
    public void failedLoadsAreAskedAgain() throws Exception {
        try (AppHost.CutOff cut = new AppHost.CutOff("www.rank.example")) {
            showTab();
            assertTrue(host.until(() -> cut.failures > 0, 10000));
            host.run(500);
        }
        ViewGroup bar = host.top().findViewById(R.id.bottomBar);
        // Leaving tab 2 and coming back asks for the failed first page again, which then brings 10
        // items.
        bar.getChildAt(0).performClick();
        bar.getChildAt(2).performClick();
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0, 20000));

        try (AppHost.CutOff cut = new AppHost.CutOff("www.rank.example")) {
            list.scrollBy(0, 100000);
            assertTrue(host.until(() -> cut.failures > 0, 10000));
            host.run(1200);
        }
        // The failed second page leaves 10 items. A small upward scroll before scrolling down
        // again asks once more, and that brings 16.
        assertEquals(10, list.getAdapter().getItemCount());
        list.scrollBy(0, -10);
        list.scrollBy(0, 100000);
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 16, 20000));
    }

    @Test
    public void quickSecondTapShowsOnlyTheLastCategory() {
        showTab();
        SmartTabLayout first = tab.findViewById(R.id.viewpagertab);
        SmartTabLayout second = tab.findViewById(R.id.viewpagertab_second);
        assertTrue(host.until(() -> list.getChildCount() > 0, 20000));
        first.getTabAt(1).performClick();
        // Tapping a second-row tab right after a first-row one starts two loads. After 2000 ms,
        // only the last category's two items may be shown.
        second.getTabAt(2).performClick();
        assertTrue(host.until(() -> list.getAdapter().getItemCount() >= 2, 20000));
        host.run(2000);
        assertEquals("空气炸锅使用一年真实感受 | 早餐神器：破壁机还是豆浆机 |", titles());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void categoryTabsReloadAndRebuildSecondRow() {
        showTab();
        SmartTabLayout first = tab.findViewById(R.id.viewpagertab);
        SmartTabLayout second = tab.findViewById(R.id.viewpagertab_second);
        assertTrue(host.until(() -> list.getChildCount() > 0, 20000));
        assertEquals("美妆个护 | 数码家电 |", AppHost.texts(first));
        assertEquals("防晒 | 护肤 | 彩妆 |", AppHost.texts(second));

        first.getTabAt(1).performClick();
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 3, 20000));
        // Choosing first-row category 1 rebuilds the second row from that category's own list.
        assertEquals("手机 | 耳机音箱 | 厨房电器 |", AppHost.texts(second));
        host.run(300);
        assertEquals("4000元档手机怎么选 | 旗舰机拍照盲测结果公布 |", titles());

        second.getTabAt(2).performClick();
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 2, 20000));
        host.run(300);
        assertEquals("空气炸锅使用一年真实感受 | 早餐神器：破壁机还是豆浆机 |", titles());

        // With category 0's second row emptied, reselecting it shows 8 items and hides the second
        // tab row.
        AppConfig.level2Lists.set(0, new JSONArray());
        first.getTabAt(0).performClick();
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 8, 20000));
        assertEquals(View.GONE, second.getVisibility());
    }
}
