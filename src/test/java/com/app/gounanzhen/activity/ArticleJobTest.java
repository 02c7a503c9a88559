/*
 * Drives the article screens end to end through AppHost: the article search list with paging and
 * keyword search, the article page and its product buttons, sharing an article to WeChat as a web
 * page or as a poster, and the products grid of one article. Each test starts an activity from an
 * intent, then polls host.until until the asynchronous loads have landed, and only then checks
 * views, intent extras or the bundles handed to WeChat. Activities started during a test stay on
 * host.stack until close tears them down. The uid set before each test ends up in every share
 * link, hence the uid=u1001 checks.
 */
package com.app.gounanzhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.base.AppConfig;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleJobTest {
    /**
     * UUID and TITLE describe article number 1 of articleIntent, so its banner is art-1.png and
     * its articleId is "5001"; the poster and products tests check QR URLs built from that id.
     */
    private static final String UUID = "a001-3ad6572d3d29", TITLE = "2025防晒霜横评：12款热门防晒实测";
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host, stack and
     * list of outgoing intents.
     */
    private final AppHost host = new AppHost();

    @Before
    public void user() {
        // Share URLs built by the app carry this uid, which the WeChat requests below check as
        // uid=u1001.
        AppConfig.uid = "u1001";
    }

    @After
    public void close() {
        // Walks the stack from the top down, so each activity is paused, stopped and destroyed
        // before the one it was started over.
        for (int i = host.stack.size() - 1; i >= 0; i--) host.stack.get(i).pause().stop().destroy();
    }

    /**
     * Builds the intent a list row would send for article n: detail URL from the uuid, banner
     * art-n.png and articleId 5000 + n; for example n = 17 gives art-17.png and "5017".
     */
    private Intent articleIntent(String uuid, String title, String subTitle, int n) {
        return new Intent(AppHost.app(), Activity_Article.class)
                .putExtra("articleDetail", "http://www.shop.example/article/html/" + uuid + ".html?from=app")
                .putExtra("title", title).putExtra("articleUuid", uuid).putExtra("subTitle", subTitle)
                .putExtra("banner", "http://www.shop.example/img/art-" + n + ".png").putExtra("articleId", String.valueOf(5000 + n));
    }

    /**
     * Acts on whichever activity is on top at call time, so callers first wait for the screen they
     * expect.
     */
    private void click(int id) {
        host.top().findViewById(id).performClick();
    }

    /**
     * The latest dialog may be an earlier one that is already dismissed, so the wait also needs
     * isShowing before the dialog is returned.
     */
    private Dialog dialogShown() {
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Takes the count before waiting so only an intent added after the click ends the wait, then
     * checks it targets the WeChat package and returns its extras, where the SDK request fields
     * sit under their serialised keys.
     */
    private Bundle sentToWeChat() {
        int before = host.outside.size();
        assertTrue(host.until(() -> host.outside.size() > before, 20000));
        Intent sent = host.outside.get(host.outside.size() - 1);
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return sent.getExtras();
    }

    /**
     * Covers attached children only, so rows scrolled off screen are left out; three rows with
     * titles A, B, C give "A | B | C |" after the trailing space is trimmed.
     */
    private String texts(RecyclerView list, int id) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) sb.append(AppHost.texts(list.getChildAt(i).findViewById(id))).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void searchShowsDefaultKeywordPagesAndSearchesTypedText() {
        host.start(new Intent(AppHost.app(), Activity_ArticleSearch.class));
        RecyclerView list = host.top().findViewById(R.id.recycler);
        // The default keyword loads a first page of 10 rows; the list must also have laid out
        // children before row 0 can be read.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 10 && list.getChildCount() > 0, 20000));
        assertEquals("2025防晒霜横评：12款热门防晒实测 | 成膜速度、防水与肤感一次看清 | 美妆课代表 | 喜欢  | 9820 | 阅读  | 120345 |", AppHost.texts(list.getChildAt(0)));
        // Scrolling far past the end asks for the next page, which brings the total to 15.
        list.scrollBy(0, 100000);
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 15, 20000));

        EditText edit = host.top().findViewById(R.id.content_edit);
        edit.requestFocus();
        edit.setText("耳机");
        // Triggers the search from the keyboard's search action, the path used without the search
        // button.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Three hits replace the 15 earlier rows instead of being appended to them.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3, 20000));
        assertEquals("百元真无线耳机降噪对比 | 头戴降噪耳机年度推荐 | 露营音箱怎么选 |", texts(list, R.id.title));

        // The second hit is article 13, so its extras must carry art-13.png and the a013 detail
        // page.
        list.getChildAt(1).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_Article, 5000));
        Bundle extras = host.top().getIntent().getExtras();
        assertEquals("a013-f5a9479e1db4", extras.getString("articleUuid"));
        assertEquals("http://www.shop.example/article/html/a013-f5a9479e1db4.html?from=app", extras.getString("articleDetail"));
        assertEquals("http://www.shop.example/img/art-13.png", extras.getString("banner"));
    }

    @Test
    public void searchWithoutMatchClearsListAndSaysSo() {
        host.start(new Intent(AppHost.app(), Activity_ArticleSearch.class));
        RecyclerView list = host.top().findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 10, 20000));
        ((EditText) host.top().findViewById(R.id.content_edit)).setText("不存在的词");
        // Same search as the keyboard path, this time through the search button.
        click(R.id.search_bt);
        assertTrue(host.until(() -> "没有找到您要的内容，找找其它的吧".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // A search with no hits empties the list as well as showing the toast.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void articleLoadsPageAndProductFlagShowsButtons() {
        host.start(articleIntent(UUID, TITLE, "成膜速度、防水与肤感一次看清", 1));
        // The WebView loads the passed articleDetail with &platform=android appended.
        assertEquals("http://www.shop.example/article/html/" + UUID + ".html?from=app&platform=android",
                shadowOf((android.webkit.WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl());
        // commodity_bt turns visible only once the article's product flag has arrived, so the test
        // waits for it.
        assertTrue(host.until(() -> host.top().findViewById(R.id.commodity_bt).getVisibility() == View.VISIBLE, 20000));
        assertTrue(host.top().findViewById(R.id.product_bt).isEnabled());
        click(R.id.product_bt);
        assertTrue(host.until(() -> host.top() instanceof Activity_SkuPage, 5000));
        Bundle extras = host.top().getIntent().getExtras();
        assertEquals(UUID, extras.getString("articleUuid"));
        assertEquals("http://www.shop.example/img/art-1.png", extras.getString("banner"));
        assertEquals(TITLE, extras.getString("title"));
        // Finishing the products page returns to the article, whose second button must open the
        // same page.
        host.top().finish();
        assertTrue(host.until(() -> host.top() instanceof Activity_Article, 5000));
        click(R.id.commodity_bt);
        // A stack size of 2 shows the first products page was gone when the second one opened.
        assertTrue(host.until(() -> host.top() instanceof Activity_SkuPage && host.stack.size() == 2, 5000));

        // Article 17 has no products: product_bt ends up disabled and commodity_bt INVISIBLE.
        host.start(articleIntent("a017-2feef212d3b0", "防晒指数 SPF 与 PA 到底怎么看", "一文读懂防晒标签", 17));
        assertTrue(host.until(() -> !host.top().findViewById(R.id.product_bt).isEnabled(), 20000));
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.commodity_bt).getVisibility());
    }

    @Test
    public void articleSharesWebPageAndPoster() throws Exception {
        host.start(articleIntent(UUID, TITLE, "成膜速度、防水与肤感一次看清", 1));
        click(R.id.share_bt);
        dialogShown().findViewById(R.id.wexin_bt).performClick();
        // With WeChat not installed, the share shows a toast instead of sending anything.
        assertTrue(host.until(() -> "您还未安装微信客户端".equals(ShadowToast.getTextOfLatestToast()), 5000));

        AppHost.installWeChat();
        click(R.id.more_bt);
        dialogShown().findViewById(R.id.pengyouquan_bt).performClick();
        Bundle req = sentToWeChat();
        // The shared link swaps from=app for platform=share and the current uid.
        assertEquals("http://www.shop.example/article/html/" + UUID + ".html?platform=share&uid=u1001", req.getString("_wxwebpageobject_webpageUrl"));
        assertEquals(TITLE, req.getString("_wxobject_title"));
        assertEquals("成膜速度、防水与肤感一次看清", req.getString("_wxobject_description"));
        assertTrue(req.getByteArray("_wxobject_thumbdata").length > 0);
        // The moments button maps to the Timeline scene; share1_bt below maps to Session.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.getInt("_wxapi_sendmessagetowx_req_scene"));

        click(R.id.share_bt);
        dialogShown().findViewById(R.id.post_bt).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_ArticleShare, 5000));
        Bundle extras = host.top().getIntent().getExtras();
        assertEquals("http://www.shop.example/img/art-1.png", extras.getString("picUrl"));
        // The poster's QR URL is built from articleId 5001 of article 1.
        assertEquals("http://www.shop.example/img/qr-article-5001.png", extras.getString("shareQr"));
        assertEquals("分享海报 | " + TITLE + " | 微信好友 | 朋友圈 |", AppHost.texts(host.top().findViewById(android.R.id.content)));
        assertTrue(((SimpleDraweeView) host.top().findViewById(R.id.image)).hasController());
        assertTrue(((SimpleDraweeView) host.top().findViewById(R.id.qcode)).hasController());
        click(R.id.share1_bt);
        req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(req.getByteArray("_wximageobject_imageData").length > 0);
        click(R.id.share2_bt);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sentToWeChat().getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void productsPageFillsGridOpensDetailAndShares() throws Exception {
        // Opens the products page directly with the same three extras the article page passes to
        // it.
        host.start(new Intent(AppHost.app(), Activity_SkuPage.class).putExtra("articleUuid", UUID)
                .putExtra("banner", "http://www.shop.example/img/art-1.png").putExtra("title", TITLE));
        RecyclerView grid = host.top().findViewById(R.id.recycler);
        // This article has three products, so the grid is complete once three children are
        // attached.
        assertTrue(host.until(() -> grid.getChildCount() == 3, 20000));
        View a = grid.getChildAt(0), b = grid.getChildAt(1), c = grid.getChildAt(2);
        assertEquals("安热沙小金瓶防晒乳 60ml | ¥218 | 满200元减30元 |", AppHost.texts(a));
        // The grid's sibling at index 1 is the header, and the first cell starts right below it.
        assertEquals("文中商品 |", AppHost.texts(((ViewGroup) grid.getParent()).getChildAt(1)));
        assertEquals(((ViewGroup) grid.getParent()).getChildAt(1).getHeight(), a.getTop());
        // Two columns: b sits right of a on the same row, and c starts the next row under a.
        assertTrue(b.getTop() == a.getTop() && b.getLeft() > a.getLeft() && c.getLeft() == a.getLeft() && c.getTop() > a.getTop());
        b.performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_BrandCommodity, 5000));
        // The second cell carries the second product's auctionId.
        assertEquals("6010000002", host.top().getIntent().getStringExtra("auctionId"));
        host.top().finish();
        assertTrue(host.until(() -> host.top() instanceof Activity_SkuPage, 5000));

        AppHost.installWeChat();
        click(R.id.more_bt);
        dialogShown().findViewById(R.id.wexin_bt).performClick();
        Bundle req = sentToWeChat();
        // The products page shares its own sku URL, not the article page, with the uid appended.
        assertEquals("http://www.shop.example/article/sku/" + UUID + ".html?uid=u1001", req.getString("_wxwebpageobject_webpageUrl"));
        assertEquals(TITLE, req.getString("_wxobject_title"));
        assertEquals("文中好物 3 件，领券购买更省钱", req.getString("_wxobject_description"));
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.getInt("_wxapi_sendmessagetowx_req_scene"));
        click(R.id.more_bt);
        dialogShown().findViewById(R.id.post_bt).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_ArticleShare, 5000));
        // A poster opened from the products page gets the sku QR for article 5001, not the article
        // QR.
        assertEquals("http://www.shop.example/img/qr-sku-5001.png", host.top().getIntent().getStringExtra("shareQr"));
    }
}
