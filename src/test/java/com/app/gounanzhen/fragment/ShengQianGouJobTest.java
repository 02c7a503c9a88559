/*
 * Follows a saved user from launch into tab 0 of the home container and checks its tile row,
 * two-column product grid, banner pager, rule image, search bar and jd banner, including retries
 * after failed loads. tab and grid look up fragments and views only while the container is on top,
 * and return null otherwise. back finishes the current screen and waits for the container to
 * return. The static AppConfig.banners list is nulled before loading, and the banner test reads
 * the list that the load fills.
 */
package com.app.gounanzhen.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.activity.Activity_Article;
import com.app.gounanzhen.activity.Activity_BrandActivity;
import com.app.gounanzhen.activity.Activity_BrandCommodity;
import com.app.gounanzhen.activity.Activity_Container;
import com.app.gounanzhen.activity.Activity_OneToOne;
import com.app.gounanzhen.activity.Activity_SkuSearch;
import com.app.gounanzhen.activity.Activity_Video;
import com.app.gounanzhen.activity.Activity_WebPage;
import com.app.gounanzhen.adapter.Model.Article;
import com.app.gounanzhen.base.AppConfig;
import com.facebook.drawee.view.DraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShengQianGouJobTest {
    private final AppHost host = new AppHost();

    /**
     * Returning null instead of failing lets until conditions call this repeatedly while screens
     * change. The search covers the children of every top-level fragment.
     */
    private <T extends Fragment> T tab(Class<T> cls) {
        if (!(host.top() instanceof Activity_Container)) return null;
        for (Fragment f : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments())
            for (Fragment c : f.getChildFragmentManager().getFragments())
                if (cls.isInstance(c)) return cls.cast(c);
        return null;
    }

    private RecyclerView grid() {
        ShengQianGou_Fragment f = tab(ShengQianGou_Fragment.class);
        // Also null while the fragment has no view yet, so the wait in home never throws.
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.recycler);
    }

    /** A saved user goes from the launcher through the splash to tab 0, which loads its tiles and first page. */
    private View home() {
        AppConfig.banners = null;
        AppHost.app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("userId", "u1001")
                .putString("unionId", "un_alice_184bcbf5").putString("openId", "o_alice_6384e2b2").commit();
        host.launch();
        // Needs both the fragment and a non-empty grid, with up to 40000 ms for launch and the
        // first page.
        assertTrue(host.until(() -> grid() != null && grid().getAdapter().getItemCount() > 0, 40000));
        return tab(ShengQianGou_Fragment.class).getView();
    }

    /** Taps a view, waits for the screen it opens and returns that screen's intent. */
    private Intent open(View v, Class<? extends Activity> screen) {
        v.performClick();
        assertTrue(host.until(() -> screen.isInstance(host.top()), 20000));
        return host.top().getIntent();
    }

    private void back() {
        host.top().finish();
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 10000));
    }

    @Test
    public void tilesThenFirstPageFillTheTwoColumnGrid() {
        View v = home();
        RecyclerView tiles = v.findViewById(R.id.recycler_bandtype);
        assertEquals(10, tiles.getAdapter().getItemCount());
        int[] icons = {R.mipmap.lingyuanling, R.mipmap.jingdonggou, R.mipmap.jianjiansheng_type};
        // The first three tiles show fixed mipmap icons with empty titles, and tiles 3 to 9 load
        // their images through a Drawee controller.
        String[] names = {"", "", "", "防晒", "品牌特卖", "京东好货", "一对一查券", "面膜", "手机", "耳机"};
        for (int i = 0; i < 10; i++) {
            View tile = tiles.getLayoutManager().findViewByPosition(i);
            assertEquals(names[i], ((TextView) tile.findViewById(R.id.title)).getText().toString());
            ImageView image = tile.findViewById(R.id.image);
            if (i < 3) assertEquals(icons[i], shadowOf(image.getDrawable()).getCreatedFromResId());
            else assertTrue(((DraweeView<?>) image).getController() != null);
        }
        RecyclerView grid = grid();
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The first page fills 20 cells over two columns, so positions 0 and 1 are the first row.
        assertEquals(20, grid.getAdapter().getItemCount());
        assertEquals("安热沙小金瓶防晒乳 60ml | ¥218 |", AppHost.texts(grid.getLayoutManager().findViewByPosition(0)));
        assertEquals("怡思丁水感透明防晒喷雾 200ml | ¥189 |", AppHost.texts(grid.getLayoutManager().findViewByPosition(1)));
    }

    @Test
    public void endOfGridAppendsNextPageThenSaysNoMore() {
        home();
        RecyclerView grid = grid();
        grid.scrollBy(0, 100000);
        // Scrolling past the end appends a second page of 2 items, for 22.
        assertTrue(host.until(() -> grid.getAdapter().getItemCount() == 22, 20000));
        int toasts = ShadowToast.shownToastCount();
        // After 1200 ms and a small upward scroll, scrolling down again asks once more. That
        // request finds nothing, shows a toast and leaves 22.
        host.run(1200);
        grid.scrollBy(0, -10);
        grid.scrollBy(0, 100000);
        assertTrue(host.until(() -> ShadowToast.shownToastCount() > toasts, 20000));
        assertEquals("暂时没有更多商品了", ShadowToast.getTextOfLatestToast());
        assertEquals(22, grid.getAdapter().getItemCount());
    }

    @Test
    public void bannerTurnsAndOpensArticleVideoOrWebPageByType() {
        View v = home();
        ViewPager pager = (ViewPager) ((ViewGroup) v.findViewById(R.id.convenientBanner)).getChildAt(0);
        // The pager holds 4 pages, and its current item must reach 1 within 8000 ms without a tap,
        // which shows the banner turns.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(host.until(() -> pager.getCurrentItem() == 1, 8000));
        Class<?>[] screens = {Activity_Article.class, Activity_Video.class, Activity_WebPage.class};
        for (int i = 0; i < 3; i++) {
            Article a = AppConfig.banners.get(i);
            // Banner i has articleType i + 1, and types 1, 2 and 3 open the article, video and web
            // page screens in that order.
            assertEquals(String.valueOf(i + 1), a.articleType);
            pager.setCurrentItem(i, false);
            host.step();
            View page = null;
            // After setCurrentItem without animation and one step, the shown page is the child
            // whose left edge equals the pager's scroll offset.
            for (int c = 0; c < pager.getChildCount(); c++)
                if (pager.getChildAt(c).getLeft() == pager.getScrollX()) page = pager.getChildAt(c);
            @SuppressWarnings("unchecked")
            Intent in = open(page, (Class<? extends Activity>) screens[i]);
            assertEquals(a.title, in.getStringExtra("title"));
            // Only the article and video screens receive the uuid, detail, image and id extras.
            if (i < 2) {
                assertEquals(a.articleUuid, in.getStringExtra("articleUuid"));
                assertEquals(a.articleDetail, in.getStringExtra("articleDetail"));
                assertEquals(a.imageUrl, in.getStringExtra("banner"));
                assertEquals(a.articleId, in.getStringExtra("articleId"));
            }
            if (i == 1) {
                // The video screen plays articleDetail as its URI, and the web page screen loads
                // it as its URL.
                assertEquals(a.articleDetail, shadowOf((VideoView) host.top().findViewById(R.id.videoView)).getVideoURIString());
                assertEquals(a.title, ((TextView) host.top().findViewById(R.id.title)).getText().toString());
            }
            if (i == 2) assertEquals(a.articleDetail, shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl());
            back();
        }
        // Banner 0 keeps its uuid after the three opens and backs, so tapping leaves the shared
        // list as it was.
        assertEquals("a001-3ad6572d3d29", AppConfig.banners.get(0).articleUuid);
    }

    @Test
    public void tilesRouteByKeywordAndSearchBarOpensSearch() {
        View v = home();
        RecyclerView tiles = v.findViewById(R.id.recycler_bandtype);
        // Tile 3 passes its title as the search keyword, while tiles 4 and 6 open their own
        // screens.
        assertEquals("防晒", open(tiles.getLayoutManager().findViewByPosition(3), Activity_SkuSearch.class).getStringExtra("searchKeywords"));
        back();
        open(tiles.getLayoutManager().findViewByPosition(4), Activity_BrandActivity.class);
        back();
        open(tiles.getLayoutManager().findViewByPosition(6), Activity_OneToOne.class);
        back();
        int toasts = ShadowToast.shownToastCount();
        // Tile 5 shows an empty toast and leaves the container on top.
        tiles.getLayoutManager().findViewByPosition(5).performClick();
        assertTrue(host.until(() -> ShadowToast.shownToastCount() > toasts, 20000));
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof Activity_Container);
        Intent in = open(v.findViewById(R.id.search_layout), Activity_SkuSearch.class);
        // The search bar opens the same search screen but sends no keyword extra.
        assertNull(in.getStringExtra("searchKeywords"));
    }

    @Test
    public void ruleImageAndRankingBannerOpenWebPage() {
        View v = home();
        Intent in = open(v.findViewById(R.id.rule), Activity_WebPage.class);
        // Only the rule URL's prefix is fixed. The web page screen loads the exact url extra and
        // shows an empty title.
        assertTrue(in.getStringExtra("url").startsWith("http://www.shop.example/article/html/6a2479ba-a807-4820-a1b4-0fb9243387a8.html?"));
        assertEquals(in.getStringExtra("url"), shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
        back();
        ((ViewGroup) host.top().findViewById(R.id.bottomBar)).getChildAt(2).performClick();
        // The ranking tab must be visible before its banner is tapped.
        assertTrue(host.until(() -> tab(KouBeiBang_Fragment.class).isVisible(), 5000));
        open(tab(KouBeiBang_Fragment.class).getView().findViewById(R.id.banner), Activity_WebPage.class);
        assertEquals("http://www.rank.example/article/html/cms/h5_hui_pk/html/AboutUs/AboutUs.html",
                shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals("RankPro 算法说明", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void gridTapOpensProductDetailWithItsAuctionId() {
        home();
        Intent in = open(grid().getLayoutManager().findViewByPosition(1), Activity_BrandCommodity.class);
        // Position 1 is the second product. Its auctionId is passed, and no userType extra is
        // sent.
        assertEquals("6010000002", in.getStringExtra("auctionId"));
        assertNull(in.getStringExtra("userType"));
    }

    @Test
    public void jdBannerTransfersTheLinkThenChecksForJd() {
        View v = home();
        int toasts = ShadowToast.shownToastCount();
        v.findViewById(R.id.jdBanner).performClick();
        // Before AppHost.installJd, the tap shows an empty toast and no intent leaves the app.
        // Afterwards one ACTION_VIEW intent leaves, whose link carries the openId saved by home.
        assertTrue(host.until(() -> ShadowToast.shownToastCount() > toasts, 20000));
        assertEquals("", ShadowToast.getTextOfLatestToast());
        assertTrue(host.outside.isEmpty());

        AppHost.installJd();
        v.findViewById(R.id.jdBanner).performClick();
        assertTrue(host.until(() -> !host.outside.isEmpty(), 20000));
        assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
        assertEquals("http://www.shop.example/jd/go.html?u=YOUR_JD_BANNER_URL&wx_id=o_alice_6384e2b2&channelId=1001",
                host.outside.get(0).getDataString());
    }

    @Test
    public void failedLoadsAreAskedAgain() throws Exception {
        AppConfig.uid = "u1001";
        AppConfig.banners = null;
        Activity home;
        try (AppHost.CutOff cut = new AppHost.CutOff("www.shop.example")) {
            home = host.start(new Intent(AppHost.app(), Activity_Container.class));
            assertTrue(host.until(() -> cut.failures > 0, 10000));
            host.run(500);
        }
        RecyclerView tiles = tab(ShengQianGou_Fragment.class).getView().findViewById(R.id.recycler_bandtype);
        assertEquals(0, tiles.getAdapter().getItemCount());
        ((ViewGroup) home.findViewById(R.id.bottomBar)).getChildAt(2).performClick();
        ((ViewGroup) home.findViewById(R.id.bottomBar)).getChildAt(0).performClick();
        assertTrue(host.until(() -> grid().getAdapter().getItemCount() == 20, 20000));
        assertEquals(10, tiles.getAdapter().getItemCount());

        RecyclerView grid = grid();
        // Only api.shop.example is cut off for the next page. The grid keeps 20 items until a
        // fresh end-of-list scroll brings 22.
        try (AppHost.CutOff cut = new AppHost.CutOff("api.shop.example")) {
            grid.scrollBy(0, 100000);
            assertTrue(host.until(() -> cut.failures > 0, 10000));
            host.run(1200);
        }
        assertEquals(20, grid.getAdapter().getItemCount());
        grid.scrollBy(0, -10);
        grid.scrollBy(0, 100000);
        assertTrue(host.until(() -> grid.getAdapter().getItemCount() == 22, 20000));
    }
}
