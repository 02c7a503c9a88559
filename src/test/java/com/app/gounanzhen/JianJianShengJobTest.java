/*
 * Tests the coupon search on the homepage tab and on the one-to-one screen through AppHost: pasted
 * text searched on open or resume, typed searches by button and keyboard, platform tabs, sharing
 * to WeChat, and the JD banner and rule page. Long waits of up to 20 s cover the requests these
 * screens make before results, toasts or new activities appear.
 */
package com.app.gounanzhen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.app.gounanzhen.activity.Activity_BrandCommodity;
import com.app.gounanzhen.activity.Activity_Container;
import com.app.gounanzhen.activity.Activity_OneToOne;
import com.app.gounanzhen.activity.Activity_WebPage;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.ShareDialog;
import com.app.gounanzhen.fragment.ContainerFragment_Homepage;
import com.app.gounanzhen.fragment.JianJianSheng_Fragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JianJianShengJobTest {
    /**
     * Toast text the screens show when a search finds nothing; it asks the user to try another
     * word.
     */
    private static final String NONE = "搜索未找到优惠信息,换个词再来试试呗";
    /**
     * Item page link whose numeric path is the auctionId that the detail screen should receive.
     */
    private static final String IPHONE = "https://item.jd.com/100012043978.html";
    /**
     * JUnit builds a new instance per test, so each test starts with an empty stack and outside
     * list.
     */
    private final AppHost host = new AppHost();

    @Before
    public void signedIn() {
        AppConfig.uid = "u1001";
        AppConfig.openId = "o_alice_6384e2b2";
        AppConfig.keywordMarkers = null;
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) AppHost.app().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Clicks the second bottom-bar child and waits 300 ms so the nested fragments attach; the
     * lookup needs both fragments added with their class names as tags.
     */
    private View homeTab() {
        FragmentActivity home = (FragmentActivity) host.start(new Intent(AppHost.app(), Activity_Container.class));
        ((ViewGroup) home.findViewById(R.id.bottomBar)).getChildAt(1).performClick();
        host.run(300);
        return home.getSupportFragmentManager().findFragmentByTag(ContainerFragment_Homepage.class.getName())
                .getChildFragmentManager().findFragmentByTag(JianJianSheng_Fragment.class.getName()).getView();
    }

    private View oneToOne() {
        host.start(new Intent(AppHost.app(), Activity_OneToOne.class));
        host.run(300);
        return host.top().getWindow().getDecorView();
    }

    /**
     * ime chooses between the keyboard search action and the search button, so both paths can be
     * checked with the same inputs.
     */
    private void search(View root, String text, boolean ime) {
        EditText box = root.findViewById(R.id.content_edit);
        box.requestFocus();
        box.setText(text);
        if (ime) box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        else root.findViewById(R.id.button).performClick();
    }

    /**
     * The count guard ignores toasts shown before the action, even if one had the same text.
     */
    private boolean toastAfter(int count, String text) {
        return host.until(() -> ShadowToast.shownToastCount() > count && text.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private void opensJdDetail(String auctionId) {
        assertTrue(host.until(() -> host.top() instanceof Activity_BrandCommodity, 20000));
        assertEquals(auctionId, host.top().getIntent().getStringExtra("auctionId"));
        // userType 2 is the same code that marks JD results in BrandSearchItem.
        assertEquals("2", host.top().getIntent().getStringExtra("userType"));
    }

    private static int resId(View root, int id) {
        // Robolectric records the resource a drawable was built from, which lets icons be compared
        // by resource id.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private ShareDialog openShare(View root) {
        root.findViewById(R.id.more_bt).performClick();
        // Waits for the latest dialog to be a showing ShareDialog, since the click may show it
        // only on a later looper pass.
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() instanceof ShareDialog && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return (ShareDialog) ShadowDialog.getLatestDialog();
    }

    private Bundle sentToWeChat(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        // Only outside.get(0) is checked, so the test must not send any other outside intent
        // before this.
        assertTrue(host.until(() -> !host.outside.isEmpty(), 20000));
        Intent wx = host.outside.get(0);
        assertEquals("com.tencent.mm", wx.getComponent().getPackageName());
        Bundle req = wx.getExtras();
        // The bundle keys are the SDK's serialised request fields; uid u1001 in the URL comes from
        // signedIn.
        assertEquals("http://www.shop.example/invite.html?uid=u1001", req.getString("_wxwebpageobject_webpageUrl"));
        assertEquals("小鹿邀请你一起用够南针省钱", req.getString("_wxobject_title"));
        assertEquals("复制淘宝、京东商品链接，一对一帮你查隐藏优惠券", req.getString("_wxobject_description"));
        assertTrue(req.getByteArray("_wxobject_thumbdata").length > 0);
        return req;
    }

    @Test
    public void tabPastedTextIsSearchedAndOpensJdDetail() {
        // The clipboard is filled before the tab opens, so the tab searches the pasted link by
        // itself, copies it into the box and empties the clipboard.
        clipboard().setPrimaryClip(ClipData.newPlainText(null, IPHONE));
        View tab = homeTab();
        opensJdDetail("100012043978");
        assertEquals(IPHONE, ((EditText) tab.findViewById(R.id.content_edit)).getText().toString());
        assertEquals("", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void typedSearchOnTabAndOneToOne() {
        View tab = homeTab();
        int toasts = ShadowToast.shownToastCount();
        // Empty input through either path must do nothing: no toast, no new screen and no loading
        // dialog within 1500 ms.
        search(tab, "", false);
        search(tab, "", true);
        host.run(1500);
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(host.top() instanceof Activity_Container);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        search(tab, "不存在的宝贝", false);
        assertTrue(toastAfter(toasts, NONE));
        search(tab, "戴森吹风机", true);
        // A typed product name leads to the JD detail of the auctionId this search returns.
        opensJdDetail("100045612378");

        View screen = oneToOne();
        toasts = ShadowToast.shownToastCount();
        search(screen, "不存在的宝贝", true);
        assertTrue(toastAfter(toasts, NONE));
        // After a search with no result the one-to-one screen has dismissed its loading dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A bare item number is searched like text and opens that item's detail.
        search(screen, "100056781234", false);
        opensJdDetail("100056781234");
    }

    @Test
    public void oneToOneSearchesPastedTextOnResumeOnce() {
        clipboard().setPrimaryClip(ClipData.newPlainText(null, "不存在的宝贝"));
        View screen = oneToOne();
        assertTrue(toastAfter(0, NONE));
        assertEquals("不存在的宝贝", ((EditText) screen.findViewById(R.id.content_edit)).getText().toString());
        assertEquals("", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
        Activity first = host.top();
        // stack.get(0) is the one-to-one screen, the only activity started; pause and resume
        // repeat what happens when the user returns to it.
        host.stack.get(0).pause().resume();
        host.run(1500);
        // Still one toast: the first search emptied the clipboard, so resuming again finds nothing
        // to search.
        assertEquals(1, ShadowToast.shownToastCount());
        clipboard().setPrimaryClip(ClipData.newPlainText(null, IPHONE));
        host.stack.get(0).pause().resume();
        opensJdDetail("100012043978");
        host.top().finish();
        // Finishing the detail must bring back the same one-to-one instance.
        assertTrue(host.until(() -> host.top() == first, 5000));
    }

    @Test
    public void platformTabsSwitchIconAndHelp() {
        // Both screens are created before the loop, so the homepage tab is checked while
        // one-to-one is on top; clicks still reach its views.
        for (View root : new View[]{homeTab(), oneToOne()}) {
            SmartTabLayout tabs = root.findViewById(R.id.viewpagertab);
            assertEquals(R.mipmap.tianmaobiao, resId(root, R.id.searchIcon));
            // Tab 1 switches the search icon and help image to the second set; tab 0 switches both
            // back.
            tabs.getTabAt(1).performClick();
            assertEquals(R.mipmap.jingdongxiaobiao, resId(root, R.id.searchIcon));
            assertEquals(R.mipmap.jingdonggonglue, resId(root, R.id.helpImg));
            tabs.getTabAt(0).performClick();
            assertEquals(R.mipmap.tianmaobiao, resId(root, R.id.searchIcon));
            assertEquals(R.mipmap.taobaogonglue, resId(root, R.id.helpImg));
        }
    }

    @Test
    public void tabShareSendsWebPageToWeChatChat() throws Exception {
        AppHost.installWeChat();
        Bundle req = sentToWeChat(openShare(homeTab()), R.id.wexin_bt);
        // The chat button sends to a single conversation.
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void oneToOneShareSendsWebPageToTimeline() throws Exception {
        AppHost.installWeChat();
        Bundle req = sentToWeChat(openShare(oneToOne()), R.id.pengyouquan_bt);
        // The moments button sends to the timeline scene instead.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.getInt("_wxapi_sendmessagetowx_req_scene"));
    }

    @Test
    public void shareDialogClosesAndWithoutWeChatToasts() {
        View tab = homeTab();
        ShareDialog dialog = openShare(tab);
        dialog.findViewById(R.id.cancel_bt).performClick();
        assertFalse(dialog.isShowing());
        // Reopening returns the same instance, so the screen keeps one dialog and shows it again.
        assertEquals(dialog, openShare(tab));
        // A tap on the backdrop view closes the dialog like cancel does.
        dialog.findViewById(R.id.dialog).performClick();
        assertFalse(dialog.isShowing());
        openShare(tab).findViewById(R.id.wexin_bt).performClick();
        // Without the WeChat package installed the share only toasts, and after 1 s no intent has
        // left the app.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());
        host.run(1000);
        assertTrue(host.outside.isEmpty());
    }

    /**
     * Without the JD app, tapping the banner ends in a toast with empty text; the rule button then
     * opens the rule article in the web page screen.
     */
    private void jdBannerAndRule(View root, String wxId) {
        Activity screen = host.top();
        int toasts = ShadowToast.shownToastCount();
        root.findViewById(R.id.jdBanner).performClick();
        assertTrue(toastAfter(toasts, ""));
        root.findViewById(R.id.rule).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_WebPage, 5000));
        // Fixed article URL with the screen's wx_id spliced in; the same string must be the intent
        // extra and the WebView's last loaded URL.
        String url = "http://www.shop.example/article/html/6a2479ba-a807-4820-a1b4-0fb9243387a8.html?t=1548311357000&platform=share&wx_id="
                + wxId + "&code=&from=singlemessage&isappinstalled=0&platform=iOS";
        assertEquals(url, host.top().getIntent().getStringExtra("url"));
        assertEquals("", host.top().getIntent().getStringExtra("title"));
        assertEquals(url, shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl());
        host.top().finish();
        // Finishing the web page must return to the screen that opened it.
        assertTrue(host.until(() -> host.top() == screen, 5000));
    }

    @Test
    public void jdBannerOpensJdWhenInstalled() {
        AppHost.installJd();
        View[] screens = {homeTab(), oneToOne()};
        for (int i = 0; i < screens.length; i++) {
            // n copies i because the lambda needs an effectively final value.
            int n = i;
            screens[i].findViewById(R.id.jdBanner).performClick();
            // Each screen's tap must add exactly one outside intent, so the i-th intent belongs to
            // the i-th screen.
            assertTrue(host.until(() -> host.outside.size() > n, 20000));
            assertEquals(Intent.ACTION_VIEW, host.outside.get(i).getAction());
            // The URL combines jdBannerUrl, the signed-in openId and channel 1001.
            assertEquals("http://www.shop.example/jd/go.html?u=YOUR_JD_BANNER_URL&wx_id=o_alice_6384e2b2&channelId=1001",
                    host.outside.get(i).getDataString());
        }
    }

    @Test
    public void jdBannerRulePageAndBack() {
        // The two screens put different wx_id values into the rule URL, so each is checked with
        // its own.
        jdBannerAndRule(homeTab(), "WX_ID_PLACEHOLDER");
        jdBannerAndRule(oneToOne(), "sample_wx_id");
        // The back button on one-to-one returns to the container underneath.
        host.top().findViewById(R.id.back_bt).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 5000));
    }
}
