/*
 * Tests the product detail screen and the three poster screens against test data for Tmall, JD,
 * unknown and sold-out items. signIn seeds stored user info and launches the app once per test;
 * detail, open and poster then start screens on that host, and assertSharedImage, scan and resolve
 * check what leaves the app: WeChat image requests, QR codes read back with ZXing, and short links
 * resolved over HTTP to their 302 target. Prices on the card follow the price minus the coupon
 * minus the share gain, which the expected strings check. OPEN_ID from the seeded sign-in turns up
 * as wx_id in every buy and poster link.
 */
package com.app.gounanzhen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.adapter.Model.BrandCommodityModelParcelable;
import com.app.gounanzhen.base.AppConfig;
import com.facebook.drawee.view.DraweeView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommodityJobTest {
    /**
     * OPEN_ID matches the openId that signIn stores, so links check wx_id against it.
     */
    private static final String OPEN_ID = "o_alice_6384e2b2", IMG = "http://www.shop.example/img/item-";
    /**
     * Null until the first signIn or detail call, which then builds and launches it; each test
     * gets a new host.
     */
    private AppHost host;

    @Test
    public void productDetailShowsTmallItem() {
        Activity a = detail("6010000001", null);
        assertEquals("天猫 安热沙小金瓶防晒乳 60ml", text(a, R.id.title));
        // The title starts with an image span whose resource picks the store badge.
        assertEquals(R.mipmap.tianmaobiao, badge(a.findViewById(R.id.title)));
        assertEquals("淘宝天猫原价:  ", text(a, R.id.nowPriceType));
        assertEquals("¥ 218.00", text(a, R.id.nowPrice));
        // The original price is struck through, as the final price is shown separately.
        assertTrue((((TextView) a.findViewById(R.id.nowPrice)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("30元", text(a, R.id.ticket));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ticketView).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ticket_layout).getVisibility());
        assertEquals("分享后好友下单，你可赚 ¥", text(a, R.id.shareGainTips));
        assertEquals("11.28", text(a, R.id.shareGain));
        assertEquals("¥ 13.08\n分享再赚", text(a, R.id.sharePrice));
        // 218.00 minus the 30 coupon minus the 11.28 share gain gives 176.72.
        assertEquals("176.72", text(a, R.id.lastPrice));
        ViewPager pages = (ViewPager) ((ViewGroup) a.findViewById(R.id.convenientBanner)).getChildAt(0);
        assertEquals(3, pages.getAdapter().getCount());
        // Only the first two banner pages are checked; the adapter count asserts all three exist.
        assertEquals(IMG + "6010000001.png", uri(pages.getChildAt(0).findViewById(R.id.ivPost)));
        assertEquals(IMG + "6010000001-2.png", uri(pages.getChildAt(1).findViewById(R.id.ivPost)));
    }

    @Test
    public void jdItemWithoutCouponHasJdLabelsOnDetailAndPoster() throws Exception {
        // userType "2" selects the JD lookup for the same detail screen.
        Activity a = detail("100034567890", "2");
        assertEquals("京东 飞利浦电动牙刷 HX6730", text(a, R.id.title));
        assertEquals(R.mipmap.jingdongxiaobiao, badge(a.findViewById(R.id.title)));
        assertEquals("京东原价:  ", text(a, R.id.nowPriceType));
        assertEquals("¥ 369.00", text(a, R.id.nowPrice));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ticketView).getVisibility());
        // Without a coupon the ticket view turns invisible and its whole row is gone.
        assertEquals(View.GONE, a.findViewById(R.id.ticket_layout).getVisibility());
        // 369.00 minus the 18.45 share gain gives 350.55, with no coupon to take off.
        assertEquals("350.55", text(a, R.id.lastPrice));
        ViewPager pages = (ViewPager) ((ViewGroup) a.findViewById(R.id.convenientBanner)).getChildAt(0);
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(IMG + "100034567890.png", uri(pages.getChildAt(0).findViewById(R.id.ivPost)));

        Activity p = poster(a, R.id.share_bt, Activity_CommodityShare_Type3.class);
        assertEquals("来自好友小鹿的福利 | 京东 飞利浦电动牙刷 HX6730 | 京东原价: | ¥369.00 | 分享后好友下单，你可赚 ¥ | 18.45 | 到手价 ¥ | 350.55 |",
                AppHost.texts(p.findViewById(R.id.drawlayout)));
        assertEquals(R.mipmap.jingdongxiaobiao, badge(p.findViewById(R.id.title)));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.ticketView).getVisibility());
        // The QR holds a short link whose 302 target is the JD goods page with the user's wx_id.
        assertEquals("http://www.shop.example/goods.html?platform=jd&num_iid=100034567890&wx_id=" + OPEN_ID, scan(p));
    }

    @Test
    public void unknownItemsShowTheMessageAndClose() {
        // An unknown id shows the Taobao message without userType and the JD message with "2", and
        // the screen closes in both cases.
        for (String[] c : new String[][]{{null, "本商品暂无优惠信息"}, {"2", "京东商品不存在或已下架"}}) {
            Activity a = detail("7000000000", c[0]);
            assertTrue(host.until(a::isFinishing, 20000));
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void soldOutItemFallsBackToThePassedModel() {
        BrandCommodityModelParcelable m = new BrandCommodityModelParcelable();
        m.title = "小熊多功能电煮锅 1.2L";
        m.reservePrice = "129.00";
        m.zkPrice = "99.00";
        m.itemPic = IMG + "6010000021.png";
        m.volume = "30211";
        m.nick = "小熊电器官方旗舰店";
        // Status "0" with coupon and fee set fills the screen from this model when the live lookup
        // reports the item sold out.
        m.status = "0";
        m.coupon = "15";
        m.tkCommFee = "6.72";
        signIn();
        Activity a = open(new Intent(AppHost.app(), Activity_BrandCommodity.class).putExtra("auctionId", "6010000021").putExtra("model", m));
        assertTrue(host.until(() -> text(a, R.id.title).length() > 0, 20000));
        assertEquals("天猫 小熊多功能电煮锅 1.2L", text(a, R.id.title));
        assertEquals("¥ 99.00", text(a, R.id.nowPrice));
        assertEquals("15", text(a, R.id.ticket));
        assertEquals("6.72", text(a, R.id.shareGain));
        ViewPager pages = (ViewPager) ((ViewGroup) a.findViewById(R.id.convenientBanner)).getChildAt(0);
        assertEquals(1, pages.getAdapter().getCount());
        assertEquals(IMG + "6010000021.png", uri(pages.getChildAt(0).findViewById(R.id.ivPost)));
        assertFalse(a.isFinishing());

        // Without a model the same sold-out item closes the screen with the sold-out toast.
        Activity b = open(new Intent(AppHost.app(), Activity_BrandCommodity.class).putExtra("auctionId", "6010000021"));
        assertTrue(host.until(b::isFinishing, 20000));
        assertEquals("oh no！宝贝已售罄，试试其它的吧。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyOpensTaobaoWithTheUsersLinkAndChecksForJd() throws Exception {
        Activity a = detail("6010000001", null);
        a.findViewById(R.id.buy_bt).performClick();
        assertTrue(host.until(() -> !host.outside.isEmpty(), 20000));
        Intent tb = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, tb.getAction());
        // The buy intent's data is a short link; resolving it yields the Taobao item URL with the
        // user's wx_id.
        assertEquals("http://www.shop.example/item/6010000001.html?platform=tb&wx_id=" + OPEN_ID, resolve(tb.getDataString()));
        // The loading dialog must be gone once buying has finished.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Activity j = detail("100020361231", "2");
        j.findViewById(R.id.buy_bt).performClick();
        assertTrue(host.until(() -> "使用前请先安装 京东app".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // With no JD app installed only the toast appears; the one earlier Taobao intent is still
        // the only one sent.
        assertEquals(1, host.outside.size());
    }

    @Test
    public void buyNeedsWeChatIdAndReportsAnEndedOffer() {
        Activity j = detail("100089234567", "2");
        j.findViewById(R.id.buy_bt).performClick();
        // This JD item's offer has ended, so buying only shows a toast.
        assertTrue(host.until(() -> "此商品优惠暂已结束，看看其它宝贝吧".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Without an openId the buy button sends the user to login instead.
        AppConfig.openId = null;
        j.findViewById(R.id.buy_bt).performClick();
        assertTrue(host.until(() -> host.top() instanceof Activity_Login, 5000));
    }

    @Test
    public void buyHandsTheJdLinkToAnInstalledJdApp() throws Exception {
        // With the JD app installed the full item URL goes out directly, not a short link.
        AppHost.installJd();
        Activity j = detail("100020361231", "2");
        j.findViewById(R.id.buy_bt).performClick();
        assertTrue(host.until(() -> !host.outside.isEmpty(), 20000));
        assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
        assertEquals("http://www.shop.example/item/100020361231.html?platform=jd&wx_id=" + OPEN_ID, host.outside.get(0).getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareAndTicketWaitForTheItem() {
        signIn();
        Activity a = open(new Intent(AppHost.app(), Activity_BrandCommodity.class).putExtra("auctionId", "6010000001"));
        // Both taps land before the item has loaded, and neither may open a poster or close the
        // screen.
        a.findViewById(R.id.share_bt).performClick();
        a.findViewById(R.id.ticket_bt).performClick();
        host.run(300);
        assertTrue(host.top() == a && !a.isFinishing());
        // Once the last price is shown the same button works.
        assertTrue(host.until(() -> text(a, R.id.lastPrice).length() > 0, 20000));
        poster(a, R.id.share_bt, Activity_CommodityShare_Type3.class);
    }

    @Test
    public void postersShowTheCardWithQrAndShareASnapshotToWeChat() throws Exception {
        AppHost.installWeChat();
        Activity a = detail("6010000001", null);
        // The shared card text; %s takes the label line, which differs between the ticket poster
        // and the other two.
        String card = " | 天猫 安热沙小金瓶防晒乳 60ml | 淘宝天猫原价: | ¥218.00 | 券  | 30元 | %s ¥ | 11.28 | 到手价 ¥ | 176.72 |";
        Activity p = poster(a, R.id.post_bt, Activity_CommodityShare.class);
        // The loading dialog from opening the poster must be gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("来自好友小鹿的福利" + String.format(card, "分享后好友下单，你可赚"), AppHost.texts(p.findViewById(R.id.drawlayout)));
        assertEquals(R.mipmap.tianmaobiao, badge(p.findViewById(R.id.title)));
        assertEquals("http://www.shop.example/img/head-alice.png", uri(p.findViewById(R.id.headimg)));
        assertEquals(IMG + "6010000001.png", uri(p.findViewById(R.id.image)));
        assertEquals("http://www.shop.example/img/qr-item-6010000001.png", uri(p.findViewById(R.id.qcode)));
        assertSharedImage(p, R.id.share1_bt, SendMessageToWX.Req.WXSceneSession);

        p = poster(a, R.id.ticket_bt, Activity_CommodityShare_Type2.class);
        assertEquals("来自好友小鹿的福利" + String.format(card, "领券下单立省"), AppHost.texts(p.findViewById(R.id.drawlayout)));
        // The ticket poster's QR target has noreward=yes added.
        assertEquals("http://www.shop.example/ticket.html?platform=tb&num_iid=6010000001&wx_id=" + OPEN_ID + "&noreward=yes", scan(p));
        assertSharedImage(p, R.id.share2_bt, SendMessageToWX.Req.WXSceneTimeline);

        p = poster(a, R.id.share_bt, Activity_CommodityShare_Type3.class);
        assertEquals("来自好友小鹿的福利" + String.format(card, "分享后好友下单，你可赚"), AppHost.texts(p.findViewById(R.id.drawlayout)));
        assertEquals("http://www.shop.example/goods.html?platform=tb&num_iid=6010000001&wx_id=" + OPEN_ID, scan(p));
        assertSharedImage(p, R.id.share1_bt, SendMessageToWX.Req.WXSceneSession);
    }

    @Test
    public void postersSubtractTheDiscountOfAThresholdCoupon() {
        signIn();
        // Each poster with a threshold coupon: 99.00 minus the 10 off minus the 2.50 fee gives
        // 86.50.
        for (Class<?> screen : new Class<?>[]{Activity_CommodityShare.class, Activity_CommodityShare_Type2.class, Activity_CommodityShare_Type3.class}) {
            Activity p = open(new Intent(AppHost.app(), screen).putExtra("num_iid", "6010000001").putExtra("title", "电煮锅")
                    .putExtra("zk_final_price", "99.00").putExtra("coupon_info", "满99元减10元").putExtra("tkcommfee", "2.50"));
            assertTrue(AppHost.texts(p.findViewById(R.id.drawlayout)).contains("| 86.50 |"));
        }
    }

    /**
     * Stores the signed-in user before launch, clears the extend params, then waits for the main
     * container so the sign-in is in effect.
     */
    private void signIn() {
        AppHost.app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("userId", "u1001")
                .putString("unionId", "un_alice_184bcbf5").putString("openId", OPEN_ID).putString("nickName", "小鹿")
                .putString("headIcon", "http://www.shop.example/img/head-alice.png").commit();
        AppConfig.extendParamJson = null;
        host = new AppHost();
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 20000));
    }

    private Activity open(Intent intent) {
        return host.start(intent);
    }

    private Activity detail(String auctionId, String userType) {
        if (host == null) signIn();
        Intent in = new Intent(AppHost.app(), Activity_BrandCommodity.class).putExtra("auctionId", auctionId);
        if (userType != null) in.putExtra("userType", userType);
        Activity a = open(in);
        // The wait's result is not asserted, so an unknown item returns a closing activity and the
        // caller checks the message.
        host.until(() -> text(a, R.id.lastPrice).length() > 0 || a.isFinishing(), 20000);
        return a;
    }

    /**
     * If a poster is on top, goes back to from first, because a click on from only counts while it
     * is the top screen.
     */
    private Activity poster(Activity from, int button, Class<?> screen) {
        if (host.top() != from) {
            host.top().findViewById(R.id.back_bt).performClick();
            assertTrue(host.until(() -> host.top() == from, 5000));
        }
        from.findViewById(button).performClick();
        assertTrue(host.until(() -> screen.isInstance(host.top()), 20000));
        return host.top();
    }

    private void assertSharedImage(Activity p, int button, int scene) {
        // Takes the count first so the new request is the one at index n.
        int n = host.outside.size();
        p.findViewById(button).performClick();
        assertTrue(host.until(() -> host.outside.size() > n, 5000));
        Bundle req = host.outside.get(n).getExtras();
        assertEquals("com.tencent.mm", host.outside.get(n).getComponent().getPackageName());
        assertEquals(scene, req.getInt("_wxapi_sendmessagetowx_req_scene"));
        assertTrue(req.getByteArray("_wximageobject_imageData").length > 0);
    }

    /**
     * Waits for the QR bitmap, hands its pixels to ZXing, expects a shop short link and resolves
     * it to its target.
     */
    private String scan(Activity p) throws Exception {
        ImageView q = p.findViewById(R.id.qcode);
        assertTrue(host.until(() -> q.getDrawable() instanceof BitmapDrawable, 20000));
        Bitmap b = ((BitmapDrawable) q.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertTrue(link.startsWith("http://www.shop.example/s/"));
        return resolve(link);
    }

    /**
     * Redirects are not followed, so the 302 and its Location header can be read as the link's
     * target.
     */
    private static String resolve(String shortLink) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(shortLink).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Only spans in the first two characters are searched, where the badge image sits, and the
     * first one's resource id is returned.
     */
    private static int badge(TextView title) {
        ImageSpan[] spans = ((Spanned) title.getText()).getSpans(0, 2, ImageSpan.class);
        return shadowOf(spans[0].getDrawable()).getCreatedFromResId();
    }

    /**
     * Takes the text after "uri=" up to the next comma; null when the controller has none.
     */
    private static String uri(View drawee) {
        Matcher m = Pattern.compile("uri=([^,]+),").matcher(String.valueOf(((DraweeView<?>) drawee).getController()));
        return m.find() ? m.group(1) : null;
    }
}
