/*
 * Tests the start flow from Activity_Splash: bootstrap data, the choice between login and home,
 * update dialogs, and startup against failing servers. The nested Wire takes over one host for a
 * test: it installs itself as the default ProxySelector, receives plain and tunnelled TLS requests
 * on local servers, records them, and answers from its replies map or forwards them. prefs,
 * saveUser and close are shared with the other tests in this package, and reset empties
 * preferences and static AppConfig fields before each test.
 */
package com.app.gounanzhen.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.app.gounanzhen.AppHost;
import com.app.gounanzhen.base.App;
import com.app.gounanzhen.base.AppConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class SplashJobTest {
    private final AppHost host = new AppHost();
    private Wire wire;

    /**
     * Passes one host's calls (http, and https through a CONNECT tunnel that answers with stubs/server's own
     * certificate) on to stubs/server and records them; a version other than null plays an older build,
     * and {@link #replies} answers paths itself.
     */
    static final class Wire extends ProxySelector implements HttpHandler {
        /**
         * One entry per request, "path uid=<uid header> body"; a copy-on-write list, so server
         * threads can add while a test reads it.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();
        /** Replies by path; "" answers an error status without a body. */
        final Map<String, String> replies = new ConcurrentHashMap<>();
        private final String host, version;
        private final HttpServer server;
        private final HttpsServer tls;
        private final ServerSocket tunnel;
        /**
         * The selector in place before construction, put back by close.
         */
        private final ProxySelector before = ProxySelector.getDefault();

        /**
         * Both servers bind to free loopback ports, and the TLS one presents the key from
         * server.p12 kept beside the file named by the javax.net.ssl.trustStore property. Becoming
         * the default selector is the last step, so traffic is redirected only once every listener
         * is running.
         */
        Wire(String host, String version) throws Exception {
            this.host = host;
            this.version = version;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParent(), "server.p12"))) {
                keys.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "changeit".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            tls.setHttpsConfigurator(new HttpsConfigurator(context));
            for (HttpServer s : new HttpServer[]{server, tls}) {
                s.createContext("/", this);
                s.start();
            }
            // Accepts CONNECT requests for https; its local address is what select hands out for
            // that scheme.
            tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            new Thread(this::tunnel).start();
            ProxySelector.setDefault(this);
        }

        /**
         * For each connection it skips the CONNECT header by reading until four line-end bytes in
         * a row: in "...x\r\n\r\n" the count goes 1, 2, 3, 4, and any other byte resets it to 0.
         * It then answers 200 and pipes both directions to the TLS server. Closing the tunnel
         * socket makes accept throw, and the loop stops on the isClosed check.
         */
        private void tunnel() {
            while (!tunnel.isClosed()) {
                try {
                    Socket in = tunnel.accept();
                    InputStream request = in.getInputStream();
                    for (int n = 0, b; n < 4 && (b = request.read()) >= 0; ) n = b == '\r' || b == '\n' ? n + 1 : 0;
                    in.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                    Socket out = new Socket("127.0.0.1", tls.getAddress().getPort());
                    pipe(request, out.getOutputStream());
                    pipe(out.getInputStream(), in.getOutputStream());
                } catch (IOException closed) {
                }
            }
        }

        /**
         * Copies on its own thread until the source ends, then closes the destination so the far
         * side sees end of stream; an IOException just ends the copy.
         */
        private static void pipe(InputStream from, OutputStream to) {
            new Thread(() -> {
                try {
                    from.transferTo(to);
                    to.close();
                } catch (IOException closed) {
                }
            }).start();
        }

        @Override
        public List<Proxy> select(URI uri) {
            if (!host.equals(uri.getHost())) return Arrays.asList(Proxy.NO_PROXY);
            return Arrays.asList(new Proxy(Proxy.Type.HTTP, "https".equals(uri.getScheme()) ? tunnel.getLocalSocketAddress() : server.getAddress()));
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException e) {
        }

        @Override
        public void handle(HttpExchange ex) throws IOException {
            // With a version set, "version=2.6.4" in the body is replaced, so for example "2.5.0"
            // makes the server judge an older build.
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            if (version != null) body = body.replace("version=2.6.4", "version=" + version);
            // Plain proxied requests carry an absolute URI; tunnelled ones carry only the path, so
            // the https scheme and host are put back.
            URL url = ex.getRequestURI().isAbsolute() ? ex.getRequestURI().toURL() : new URL("https://" + host + ex.getRequestURI());
            seen.add(url.getPath() + " uid=" + ex.getRequestHeaders().getFirst("uid") + " " + body);
            String own = replies.get(url.getPath());
            // An empty reply sends status 500 with length -1, meaning no body; a non-empty one
            // sends 200 with length 0, meaning chunked, then the JSON.
            if (own != null) {
                ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
                ex.sendResponseHeaders(own.isEmpty() ? 500 : 200, own.isEmpty() ? -1 : 0);
                ex.getResponseBody().write(own.getBytes(UTF_8));
                ex.close();
                return;
            }
            // Forwards without a proxy so the call does not loop back through this selector; only
            // the first value of each header is copied, and the possibly rewritten body is sent.
            HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(ex.getRequestMethod());
            ex.getRequestHeaders().forEach((k, v) -> c.setRequestProperty(k, v.get(0)));
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
            byte[] reply = c.getInputStream().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", c.getContentType());
            ex.sendResponseHeaders(c.getResponseCode(), reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        }

        /**
         * Puts the earlier selector back first so later connections are no longer redirected, then
         * closes the tunnel socket, which ends the accept loop, and stops both servers at once.
         */
        void close() {
            ProxySelector.setDefault(before);
            try {
                tunnel.close();
            } catch (IOException ignored) {
            }
            server.stop(0);
            tls.stop(0);
        }
    }

    /**
     * All user data lives in the UserInfo preferences, which the tests clear and inspect.
     */
    static SharedPreferences prefs() {
        return AppHost.app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
    }

    /**
     * Clears first, so the file holds only userId u1001 and its unionId, the state of a signed-in
     * user.
     */
    static void saveUser() {
        prefs().edit().clear().putString("userId", "u1001").putString("unionId", "un_alice_184bcbf5").commit();
    }

    /**
     * Destroys the started activities from last to first, taking each through pause, stop and
     * destroy.
     */
    static void close(AppHost host) {
        for (int i = host.stack.size() - 1; i >= 0; i--) host.stack.get(i).pause().stop().destroy();
    }

    /**
     * AppConfig fields are static and outlive a test, so they are reset along with the
     * preferences.
     */
    @Before
    public void reset() {
        prefs().edit().clear().commit();
        AppConfig.uid = AppConfig.brandTag = null;
        AppConfig.isLogin = false;
        AppConfig.banners = null;
        AppConfig.level1Names = null;
        AppConfig.extendParamJson = null;
    }

    @After
    public void tearDown() {
        if (wire != null) wire.close();
        close(host);
    }

    @Test
    public void freshInstallStoresBootstrapAndOpensLogin() throws Exception {
        assertSame(AppHost.app(), App.instance);
        assertTrue(Fresco.hasBeenInitialized());
        // The splash text is read right after launch, before the flow moves on.
        assertEquals("购南针 |", AppHost.texts(host.launch().findViewById(android.R.id.content)));
        assertTrue(host.until(() -> host.top() instanceof Activity_Login, 20000));
        // With no saved user the splash leads straight to login and shows no dialog.
        assertEquals(Arrays.asList("Activity_Splash", "Activity_Login"), host.screens);
        assertNull(ShadowDialog.getLatestDialog());
        // The bootstrap replies end up in AppConfig: banners, first-level categories with ids and
        // second-level lists, the postcard fields and the extend parameters.
        assertEquals(4, AppConfig.banners.size());
        assertEquals("a001-3ad6572d3d29", AppConfig.banners.get(0).articleUuid);
        assertEquals(Arrays.asList("美妆个护", "数码家电"), AppConfig.level1Names);
        assertEquals(Arrays.asList("101", "102"), AppConfig.level1Ids);
        assertEquals("防晒", AppConfig.level2Lists.get(0).getJSONObject(0).getString("lv2Name"));
        assertEquals("postcard2025", AppConfig.brandTag);
        assertEquals("a022-af04114404b3", AppConfig.postcardArticleId);
        assertEquals("我的专属明信片", AppConfig.activityName);
        assertEquals("http://www.shop.example/img/postcard-postcard2025.png?w=600&h=900", AppConfig.postcardUrl);
        assertEquals("分享后好友下单，你可赚", AppConfig.extendParamJson.getString("postTips"));
    }

    @Test
    public void savedUserOpensHomeAndUserWithoutUnionIdLogsInAgain() {
        saveUser();
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 20000));
        assertEquals("u1001", AppConfig.uid);
        assertTrue(AppConfig.isLogin);

        // Without unionId the saved user no longer counts; isLogin is reset by hand because it is
        // static and still true from the first launch.
        prefs().edit().remove("unionId").commit();
        AppConfig.isLogin = false;
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof Activity_Login, 20000));
        assertFalse(AppConfig.isLogin);
    }

    /**
     * Reports the given version instead of 2.6.4 and waits for the update dialog; title, message
     * and positive button are the same in both cases, and only the negative text, passed as later,
     * tells the optional dialog for "2.5.0" from the forced one for "1.9.0".
     */
    private AlertDialog updateDialog(String version, String later) throws Exception {
        saveUser();
        wire = new Wire("www.app-server.example", version);
        host.launch();
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 20000));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("提示", shadowOf(d).getTitle().toString());
        assertEquals("1. 新增夏日防晒季活动\n2. 修复已知问题", shadowOf(d).getMessage().toString());
        assertEquals("前往升级", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(later, d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return d;
    }

    @Test
    public void optionalUpdateLaterGoesOn() throws Exception {
        updateDialog("2.5.0", "暂不升级").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Choosing later goes on to home and keeps the saved user.
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 5000));
        assertEquals("u1001", prefs().getString("userId", ""));
    }

    @Test
    public void upgradeClearsSavedUserAndOpensDownloadLink() throws Exception {
        updateDialog("2.5.0", "暂不升级").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Upgrading closes every activity, clears the preferences and sends a view intent for the
        // download page of version 2.6.4.
        assertTrue(host.until(() -> host.stack.isEmpty(), 5000));
        assertTrue(prefs().getAll().isEmpty());
        Intent view = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.shop.example/download.html?platform=android&v=2.6.4", view.getDataString());
    }

    @Test
    public void forcedUpdateCannotBeDismissedAndExitCloses() throws Exception {
        AlertDialog d = updateDialog("1.9.0", "退出应用");
        // The forced dialog ignores back; its negative button closes the app without opening the
        // download page or clearing the user.
        d.onBackPressed();
        host.run(300);
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.until(() -> host.stack.isEmpty(), 5000));
        assertEquals(Arrays.asList("Activity_Splash"), host.screens);
        assertTrue(host.outside.isEmpty());
        assertEquals("u1001", prefs().getString("userId", ""));
    }

    @Test
    public void startGoesOnWhenServerAnswersErrorsOrIsDown() throws Exception {
        wire = new Wire("www.app-server.example", null);
        // An empty reply makes each of the four startup calls fail with status 500; the start must
        // still reach login and send each call once.
        for (String path : new String[]{"listCarousel", "activity/getActivityList", "rank/listLvl1Categ", "version/checkVersion"})
            wire.replies.put("/api/" + path, "");
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof Activity_Login, 20000));
        assertEquals(4, wire.seen.size());

        saveUser();
        wire.replies.clear();
        // A reply with success false shows its errorMsg as a toast, and a saved user still reaches
        // home.
        wire.replies.put("/api/version/checkVersion", "{\"success\":false,\"errorMsg\":\"版本服务维护中\"}");
        host.launch();
        assertTrue(host.until(() -> host.top() instanceof Activity_Container, 20000));
        assertEquals("版本服务维护中", ShadowToast.getTextOfLatestToast());

        prefs().edit().clear().commit();
        // The wire is closed first so its selector no longer handles the host; under the cut-off
        // all four calls fail and the start still ends on login.
        wire.close();
        wire = null;
        try (AppHost.CutOff cut = new AppHost.CutOff("www.app-server.example")) {
            host.launch();
            assertTrue(host.until(() -> host.top() instanceof Activity_Login, 20000));
            assertEquals(4, cut.failures);
        }
    }
}
