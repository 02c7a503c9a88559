/*
 * Tests WeChat sign-in on Activity_Login. tapLogin checks the authorization request the app sends
 * out, and weChatAnswers delivers a response through the WeChat SDK as if from the WeChat package,
 * so the app's own entry activity receives it. One test lets a Wire forward the shop host's calls
 * and checks the stored user and the relation call; the other covers a missing WeChat app, a
 * denied authorization and incomplete data.
 */
package com.app.gounanzhen.activity;

import static org.junit.Assert.*;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.R;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.holder.FlagHolder;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    private final AppHost host = new AppHost();
    private SplashJobTest.Wire wire;

    /**
     * EventBus keeps its default instance in a static field; clearing it drops subscribers left by
     * earlier tests' activities. Preferences and the static AppConfig user fields are emptied too,
     * uid to null and the WeChat fields to "", the values the second test expects to stay.
     */
    @Before
    public void reset() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        SplashJobTest.prefs().edit().clear().commit();
        AppConfig.uid = null;
        AppConfig.openId = AppConfig.unionId = AppConfig.nickName = AppConfig.headImageUrl = "";
        host.start(new Intent(AppHost.app(), Activity_Login.class));
    }

    @After
    public void tearDown() {
        if (wire != null) wire.close();
        SplashJobTest.close(host);
    }

    /**
     * Returns the first intent the app sent outside; it must target the WeChat package and ask for
     * the snsapi_userinfo scope.
     */
    private Intent tapLogin() {
        host.top().findViewById(R.id.login_bt).performClick();
        assertTrue(host.until(() -> !host.outside.isEmpty(), 5000));
        Intent request = host.outside.get(0);
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        return request;
    }

    /** WeChat's answer, sent from the WeChat package by the SDK's own MMessageActV2. */
    private void weChatAnswers(Intent request, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The state is copied from the request so the response answers that very request.
        resp.state = request.getStringExtra("_wxapi_sendauth_req_state");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = AppHost.app().getPackageName();
        args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        args.bundle = new Bundle();
        resp.toBundle(args.bundle);
        args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The wrapper reports the WeChat package name, so the SDK sends the message as coming from
        // WeChat.
        assertTrue(MMessageActV2.send(new ContextWrapper(AppHost.app()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args));
    }

    @Test
    public void weChatSignInLogsInOpensHomeAndBindsRelation() throws Exception {
        wire = new SplashJobTest.Wire("www.shop.example", null);
        AppHost.installWeChat();
        weChatAnswers(tapLogin(), BaseResp.ErrCode.ERR_OK, "bob");
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 20000));
        assertTrue(host.screens.contains("WXEntryActivity"));
        // Only the container is left on the stack, and WXEntryActivity must have been shown on the
        // way.
        assertEquals(1, host.stack.size());
        assertEquals("o_bob_9f9d51bc", AppConfig.openId);
        assertEquals("un_bob_70ef21ca", AppConfig.unionId);
        assertEquals("阿杰", AppConfig.nickName);
        assertEquals("http://www.shop.example/img/head-bob.png", AppConfig.headImageUrl);
        assertEquals("u1002", AppConfig.uid);
        assertEquals("u1002", SplashJobTest.prefs().getString("userId", ""));
        assertEquals("un_bob_70ef21ca", SplashJobTest.prefs().getString("unionId", ""));
        assertTrue(host.until(() -> wire.seen.toString().contains("/api/pk/tbk/createRelation uid=u1002"), 20000));
        // The relation call must carry the token the login stored in AppConfig.
        assertTrue(wire.seen.toString().contains("newToken=" + AppConfig.token));
    }

    @Test
    public void signInStopsWithoutWeChatOnDenialAndOnRefusal() throws Exception {
        // Without WeChat installed the click only shows a toast and no intent leaves the app.
        host.top().findViewById(R.id.login_bt).performClick();
        assertEquals("没有安装微信，请先去安装再继续", ShadowToast.getTextOfLatestToast());
        assertTrue(host.outside.isEmpty());

        AppHost.installWeChat();
        weChatAnswers(tapLogin(), BaseResp.ErrCode.ERR_AUTH_DENIED, null);
        assertTrue(host.until(() -> host.top() instanceof Activity_Login && host.screens.contains("WXEntryActivity"), 5000));
        host.run(1000);
        assertEquals("", AppConfig.openId);

        // Posting this flag while openId is still empty must end in the incomplete-authorization
        // toast, with the login screen kept open and no uid set.
        EventBus.getDefault().post(new FlagHolder(true));
        assertTrue(host.until(() -> "微信授权信息不完整，请重新登录".equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertTrue(host.top() instanceof Activity_Login);
        assertFalse(host.top().isFinishing());
        assertNull(AppConfig.uid);
    }
}
