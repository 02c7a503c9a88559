/*
 * Covers the brand activity screens: the activity list, the detail screen with four tabs (web
 * detail, postcard, ranking, rules), the fans list and the personal postcard reached from the My
 * tab. Tests open screens through AppHost, wait for the network-fed lists and images with
 * host.until, and read rows as joined texts and Fresco image URIs parsed from the controller's
 * toString. openDetail, rows, panelAfterTip, shownWeb and uri are shared helpers, and openDetail
 * always goes through the list screen so the detail gets the same extras a user tap would pass.
 * AppConfig.uid and token are set per test because the ranking, postcard and fans screens depend
 * on who is signed in.
 */
package com.app.gounanzhen.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.BrandRankAdapter;
import com.app.gounanzhen.adapter.Model.BrandRankItem;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.fragment.ContainerFragment_BrandDetail;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.Arrays;

import me.yokeyword.fragmentation.SupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall h2000dp screen lets lists lay out every row at once, which rows() relies on, since it
 * only counts attached children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class BrandActivityJobTest {
    private static final String IMG = "http://www.shop.example/img/";
    private final AppHost host = new AppHost();

    @Test
    public void activityListShowsDatesAndStatusAndOpensDetail() {
        AppConfig.uid = "u1001";
        host.start(new Intent(AppHost.app(), Activity_BrandActivity.class));
        assertArrayEquals(new String[]{
                "夏日防晒季 | 2025-05-01 至 2099-12-31 | 进行中 |",
                "数码焕新周 | 2025-09-01 至 2099-06-30 | 进行中 |",
                "春季美妆节 | 2024-03-01 至 2024-04-30 | 已结束 |",
                "金秋上新 | 2099-09-01 至 2099-10-31 | 未开始 |",
                "我的专属明信片 | 2025-01-01 至 2099-12-31 | 进行中 |"}, rows(5));
        RecyclerView list = host.top().findViewById(R.id.recycler);
        // The list asks for the image with ?w=720&h=300 added to the stored URL.
        assertEquals(IMG + "act-spring2024.png?w=720&h=300", uri(list.getChildAt(2).findViewById(R.id.image)));
        list.getChildAt(2).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_BrandActivityDetail, 5000));
        Bundle x = host.top().getIntent().getExtras();
        // Joins nine extras with '|'; the empty articleParam shows up as "||" between the article
        // id and the title.
        assertEquals("spring2024|2024-03-01|2024-04-30|10|2|a005-98e4e9da1106||春季美妆节|" + IMG + "postcard-spring2024.png?w=600&h=900",
                String.join("|", x.getString("brandTag"), x.getString("startTime"), x.getString("endTime"), "" + x.getInt("rankNumber"),
                        "" + x.getInt("conditionNumber"), x.getString("articleId"), x.getString("articleParam"), x.getString("titleStr"),
                        x.getString("postcardUrl")));
        assertEquals("http://www.brand.example/activity/spring2024/rule.html?from=app", x.getString("ruleUrl"));
    }

    @Test
    public void detailTabsSwitchBetweenWebPages() {
        AppConfig.uid = "u1001";
        SmartTabLayout tabs = openDetail(0);
        // The tab strip's first child holds one view per tab, four in all.
        assertEquals(4, ((ViewGroup) tabs.getChildAt(0)).getChildCount());
        String page = "http://www.brand.example/activity/sun2025/";
        assertEquals(page + "detail.html?from=app&platform=android", shadowOf(shownWeb()).getLastLoadedUrl());
        tabs.getTabAt(3).performClick();
        // Tab 3 swaps the WebView to the rule page, which also gets &platform=android.
        assertTrue(host.until(() -> shownWeb() != null && shadowOf(shownWeb()).getLastLoadedUrl().equals(page + "rule.html?from=app&platform=android"), 5000));
        tabs.getTabAt(2).performClick();
        // The ranking tab has no loaded WebView showing, so shownWeb is null while the user panel
        // is visible.
        assertTrue(host.until(() -> shownWeb() == null && host.top().findViewById(R.id.userpanel_layout).isShown(), 5000));
        tabs.getTabAt(0).performClick();
        assertTrue(host.until(() -> shownWeb() != null && shadowOf(shownWeb()).getLastLoadedUrl().startsWith(page + "detail"), 5000));
    }

    @Test
    public void postcardTabFillsCardAndSharesSnapshotToWeChat() throws Exception {
        AppConfig.uid = "u1001";
        AppHost.installWeChat();
        openDetail(0).getTabAt(1).performClick();
        TextView name = host.top().findViewById(R.id.name);
        // The name line fills in only after the postcard data has loaded, so everything else is
        // read after it.
        assertTrue(host.until(() -> "来自好友小鹿的福利".equals(name.getText().toString()), 20000));
        // The decor view is searched because image and qcode each have a twin id (image2, qcode2),
        // and each pair must carry the same URI.
        View card = host.top().getWindow().getDecorView();
        String qr = IMG + "qr-sun2025-u1001.png", postcard = IMG + "postcard-sun2025.png?w=600&h=900";
        assertArrayEquals(new String[]{postcard, postcard, qr, qr, IMG + "head-alice.png"}, new String[]{uri(card.findViewById(R.id.image)),
                uri(card.findViewById(R.id.image2)), uri(card.findViewById(R.id.qcode)), uri(card.findViewById(R.id.qcode2)), uri(card.findViewById(R.id.headimg))});
        int[] buttons = {R.id.share1_bt, R.id.share2_bt};
        // Button i sends scene i (0 session, 1 timeline), and as no intent has gone out before,
        // the i-th outgoing intent belongs to button i.
        for (int scene = 0; scene < 2; scene++) {
            host.top().findViewById(buttons[scene]).performClick();
            int n = scene + 1;
            assertTrue(host.until(() -> host.outside.size() == n, 5000));
            Intent wx = host.outside.get(scene);
            assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
            assertEquals(scene, wx.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1));
            // More than 1000 bytes of image data shows a real snapshot of the card was encoded,
            // not an empty bitmap.
            assertTrue(wx.getByteArrayExtra("_wximageobject_imageData").length > 1000);
        }
    }

    @Test
    public void rankingShowsMyRankMedalsAndMaskedNamesThenOpensFans() {
        AppConfig.uid = "u1001";
        AppConfig.token = "tk-test";
        openDetail(0).getTabAt(2).performClick();
        // The top three rows carry no rank number text, and every name is cut to its first
        // character followed by ***.
        assertArrayEquals(new String[]{"小*** | 23 |", "阿*** | 12 |", "晴*** | 10 |", "4 | 大*** | 7 |", "5 | 柚*** | 6 |", "6 | 老*** | 4 |",
                "7 | 格*** | 2 |"}, rows(7));
        RecyclerView list = host.top().findViewById(R.id.recycler);
        // Only rows 0 to 2 show the medal image; row 3 shows its rank as text instead.
        for (int i = 0; i < 4; i++) assertEquals(i < 3, list.getChildAt(i).findViewById(R.id.rankimg).isShown());
        View panel = host.top().findViewById(R.id.userpanel_layout);
        // The user's own panel shows the unmasked nickname, rank and fan count.
        assertEquals("1 | 小鹿 | 第1名 | 23 |", AppHost.texts(panel));
        assertEquals(IMG + "head-alice.png", uri(panel.findViewById(R.id.headicon)));
        panel.performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_BrandActivityFans, 5000));
        Bundle x = host.top().getIntent().getExtras();
        assertEquals("sun2025 2025-05-01 2099-12-31", x.getString("brandTag") + " " + x.getString("startTime") + " " + x.getString("endTime"));
    }

    @Test
    public void rankingLeavesOutExcludedUsersAndStopsAtRankNumber() {
        // u1099 has 24 fans but is left out of the list, so 23 still leads and the panel reports
        // the user as not ranked.
        AppConfig.uid = "u1099";
        openDetail(0).getTabAt(2).performClick();
        assertEquals("小*** | 23 |", rows(7)[0]);
        assertEquals("内部测试号 | 暂未上榜 | 24 |", panelAfterTip());
        host.top().finish();
        AppConfig.uid = "u1006";
        // The second activity ranks only five users, so u1006 with 1 fan falls outside and gets
        // the not-ranked panel.
        openDetail(1).getTabAt(2).performClick();
        assertArrayEquals(new String[]{"阿*** | 8 |", "小*** | 5 |", "晴*** | 4 |", "4 | 亨*** | 3 |", "5 | 大*** | 2 |"}, rows(5));
        assertEquals("老方 | 暂未上榜 | 1 |", panelAfterTip());
    }

    @Test
    public void rankingWithoutExcludedUsersListsEveryone() {
        AppConfig.uid = "u1001";
        // Built by hand with four extras only, so the extras the list screen would add are absent;
        // the user with 24 then heads the list, masked, and eight rows appear.
        Intent detail = new Intent(AppHost.app(), Activity_BrandActivityDetail.class).putExtra("brandTag", "sun2025")
                .putExtra("startTime", "2025-05-01").putExtra("endTime", "2099-12-31").putExtra("rankNumber", 10);
        ((SmartTabLayout) host.start(detail).findViewById(R.id.viewpagertab)).getTabAt(2).performClick();
        assertEquals("内*** | 24 |", rows(8)[0]);
    }

    @Test
    public void repliesAfterLeavingTheDetailAreDropped() {
        AppConfig.uid = "u0000";
        SmartTabLayout tabs = openDetail(0);
        tabs.getTabAt(1).performClick();
        tabs.getTabAt(2).performClick();
        ((SupportActivity) host.top()).findFragment(ContainerFragment_BrandDetail.class).getChildFragmentManager().executePendingTransactions();
        // the postcard and ranking requests are out; the screen closes before the looper hands on their replies
        host.top().finish();
        // Taken off the stack and driven to destroyed here, so the run below hands the replies to
        // a destroyed screen.
        host.stack.remove(host.stack.size() - 1).pause().stop().destroy();
        host.run(3000);
        // No toast after three seconds of looper time shows the late replies were not acted on.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void rankRowBoundAgainKeepsNothingOfTheLastUser() {
        // next carries only a rank number, so every other field of its row is null.
        BrandRankItem first = new BrandRankItem(), next = new BrandRankItem();
        first.rankNumber = "4";
        first.headIcon = IMG + "head-alice.png";
        first.userName = "小***";
        first.fansCount = "7";
        next.rankNumber = "5";
        BrandRankAdapter adapter = new BrandRankAdapter(AppHost.app(), Arrays.asList(first, next));
        // A FrameLayout parent gives the row a parent for inflation; view type 0 is passed.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(AppHost.app()), 0);
        adapter.onBindViewHolder(row, 0);
        assertEquals(IMG + "head-alice.png", uri(row.itemView.findViewById(R.id.headicon)));
        adapter.onBindViewHolder(row, 1);
        // Binding next onto the same holder must clear the image and both texts instead of leaving
        // the first user's values.
        assertEquals(null, uri(row.itemView.findViewById(R.id.headicon)));
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.username)).getText().toString());
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.fanscount)).getText().toString());
    }

    /**
     * A small screen shows only part of the first page, so reaching its end takes a scroll, which
     * is what asks for the next page.
     */
    @Config(qualifiers = "w320dp-h470dp")
    @Test
    public void fansNeedTokenThenPageUntilAllLoaded() {
        AppConfig.uid = "u1001";
        AppConfig.token = null;
        Intent fans = new Intent(AppHost.app(), Activity_BrandActivityFans.class)
                .putExtra("brandTag", "sun2025").putExtra("startTime", "2025-05-01").putExtra("endTime", "2099-12-31");
        host.start(fans);
        // With no token the fans screen sends the user to login instead of loading.
        assertTrue(host.until(() -> host.top() instanceof Activity_Login, 5000));
        AppConfig.token = "tk-test";
        host.start(fans);
        RecyclerView list = host.top().findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.getChildCount() > 0, 20000));
        // The first page holds 20 fans; the header shows the total of 23.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("23", ((TextView) host.top().findViewById(R.id.fanscount)).getText().toString());
        assertEquals("静*** | 2025-07-07 |", AppHost.texts(list.getChildAt(0)));
        // The expected head URL is built like the test data: the low 24 bits of the name's
        // hashCode, in hex.
        assertEquals(IMG + "fan-" + Integer.toHexString("静桃273".hashCode() & 0xffffff) + ".png", uri(list.getChildAt(0).findViewById(R.id.headicon)));
        list.scrollToPosition(19);
        // Scrolling to the last loaded row fetches the remaining three.
        assertTrue(host.until(() -> list.getAdapter().getItemCount() == 23, 20000));
        list.scrollToPosition(22);
        // After the last page, scrolling to the end again must not ask for more; 1.5 seconds gives
        // such a request time to land.
        host.run(1500);
        assertEquals(23, list.getAdapter().getItemCount());
        assertEquals("酷*** | 2025-05-02 |", AppHost.texts(list.getChildAt(list.getChildCount() - 1)));
    }

    @Test
    public void personalPostcardFromMyTabShowsStoredActivity() {
        // All four static postcard fields start empty, so what the screen shows comes from its own
        // loading, not leftovers.
        AppConfig.brandTag = AppConfig.postcardArticleId = AppConfig.postcardUrl = AppConfig.activityName = null;
        // Seeds the stored sign-in before launch so the app opens as a signed-in user.
        AppHost.app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("userId", "u1001").putString("unionId", "un_alice_184bcbf5")
                .putString("openId", "o_alice_6384e2b2").putString("nickName", "小鹿").commit();
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 30000));
        ((ViewGroup) host.top().findViewById(R.id.bottomBar)).getChildAt(3).performClick();
        assertTrue(host.until(() -> shownWeb() != null && shadowOf(shownWeb()).getLastLoadedUrl().contains("home.html"), 20000));
        WebView my = shownWeb();
        // Feeds the client the page's own URL with &touch=postcard; returning true means the app
        // handled it itself, here by opening the postcard screen.
        assertTrue(shadowOf(my).getWebViewClient().shouldOverrideUrlLoading(my, shadowOf(my).getLastLoadedUrl() + "&touch=postcard"));
        assertTrue(host.until(() -> host.top() instanceof Activity_BrandActivityPostcard, 5000));
        TextView name = host.top().findViewById(R.id.name);
        assertTrue(host.until(() -> "来自好友小鹿的福利".equals(name.getText().toString()), 20000));
        assertEquals("我的专属明信片", ((TextView) host.top().findViewById(R.id.title)).getText().toString());
        assertEquals(IMG + "postcard-postcard2025.png?w=600&h=900", uri(host.top().findViewById(R.id.image2)));
        assertEquals(IMG + "qr-postcard2025-u1001.png", uri(host.top().findViewById(R.id.qcode)));
    }

    /**
     * Always goes through the list screen and waits for its five rows, so the detail gets the
     * extras a real tap passes.
     */
    private SmartTabLayout openDetail(int row) {
        host.start(new Intent(AppHost.app(), Activity_BrandActivity.class));
        rows(5);
        ((RecyclerView) host.top().findViewById(R.id.recycler)).getChildAt(row).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_BrandActivityDetail, 5000));
        return host.top().findViewById(R.id.viewpagertab);
    }

    /**
     * Waits for a shown list with rows, lets 300 ms pass for late binds, then asserts exactly n
     * attached rows and returns their texts.
     */
    private String[] rows(int n) {
        RecyclerView list = host.top().findViewById(R.id.recycler);
        assertTrue(host.until(() -> list.isShown() && list.getChildCount() > 0, 20000));
        host.run(300);
        String[] out = new String[list.getChildCount()];
        for (int i = 0; i < out.length; i++) out[i] = AppHost.texts(list.getChildAt(i));
        assertEquals(n, out.length);
        return out;
    }

    /**
     * Waits for the tips view to show before reading the panel, since the panel's texts are read
     * only after it appears.
     */
    private String panelAfterTip() {
        View tips = host.top().findViewById(R.id.tips);
        assertTrue(host.until(tips::isShown, 5000));
        return AppHost.texts(host.top().findViewById(R.id.userpanel_layout));
    }

    private WebView shownWeb() {
        return web(host.top().getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first shown WebView that has loaded a URL; returns null when
     * there is none, as on the ranking tab.
     */
    private static WebView web(View v) {
        if (v instanceof WebView && v.isShown() && shadowOf((WebView) v).getLastLoadedUrl() != null) return (WebView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = web(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    /**
     * Cuts the URI out of the controller's toString, between "uri=" and ", cacheChoice"; a missing
     * controller gives "null", which has no "uri=", so the result is null.
     */
    private static String uri(View image) {
        String c = String.valueOf(((SimpleDraweeView) image).getController());
        int i = c.indexOf("uri=");
        return i < 0 ? null : c.substring(i + 4, c.indexOf(", cacheChoice", i));
    }
}
