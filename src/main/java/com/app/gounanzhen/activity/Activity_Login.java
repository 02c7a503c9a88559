/*
 * Runs a chained WeChat-based login. Tapping the button sends a WeChat user-info auth request.
 * Separately, a true FlagHolder event delivered over EventBus starts the server login, which posts
 * the profile fields already held in AppConfig. On success it stores the returned ids in AppConfig
 * and the "UserInfo" preferences, opens the container activity and finishes; it then fetches a
 * token, and a non-empty token leads to a relation-binding call. The three requests each build
 * their own Retrofit client with no converter and parse the raw body as JSON by hand.
 */
package com.app.gounanzhen.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import com.ali.auth.third.ui.context.CallbackContext;
import com.app.gounanzhen.R;
import com.app.gounanzhen.holder.FlagHolder;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.dialog.LoadingDialog;
import com.gyf.barlibrary.ImmersionBar;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import okio.Buffer;

import okio.BufferedSource;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class Activity_Login extends Activity{

    private ImageButton loginButton;
    private IWXAPI wxApi;

    private LoadingDialog loadingDialog;

    private ImmersionBar immersionBar;

    /**
     * The buffer is built in three steps, and the final text depends on their order. It starts
     * with this value, onCreate then appends a string resource, and initView then appends a
     * literal. bindRelation sends the result as the unionId field.
     */
    StringBuffer unionIdBuffer = new StringBuffer("oe");

    private void initView(){

        loginButton = (ImageButton)findViewById(R.id.login_bt);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWeChat();
            }
        });

        immersionBar = ImmersionBar.with(this);
        immersionBar.transparentStatusBar().statusBarDarkFont(true).init();

        unionIdBuffer.append("2w");
    }

    private void loginWeChat(){

        // The WeChat API object is created on the first tap and reused on later taps.
        if(wxApi==null){
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        }

        boolean result = wxApi.isWXAppInstalled();
        // If WeChat is not installed, a toast is shown and no auth request is sent.
        if(result == false){
            Toast.makeText(this, "没有安装微信，请先去安装再继续", Toast.LENGTH_SHORT).show();
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state value is a fixed literal, and nothing in this class reads it back.
        req.state = "123";
        wxApi.sendReq(req);
    }

    /**
     * Reads openId, unionId, nickName and headImageUrl from AppConfig at call time, so they must
     * be set before the flag event arrives. The loading dialog shown by onMessageEvent is
     * dismissed on every callback path.
     */
    private void requestAuthLogin(){

        AuthApi authApi = new Retrofit.Builder().baseUrl("https://www.shop.example/api/").build().create(AuthApi.class);

        Map<String, String> header = new HashMap<>();
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");

        Map<String, Object> data = new HashMap<>();
        data.put("platfm", "6");
        data.put("openId", AppConfig.openId);
        data.put("unionId", AppConfig.unionId);
        data.put("nickName", AppConfig.nickName);
        data.put("icon", AppConfig.headImageUrl);

        authApi.authLogin(header, data).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The dialog is dismissed first, so it closes on the error, failure and success
                // paths alike. It is non-null here because onMessageEvent creates it before
                // calling this method.
                loadingDialog.dismiss();

                if (response.body() == null) {
                    Toast.makeText(Activity_Login.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource source = response.body().source();

                try{
                    // Asks the source to buffer the whole body into memory. An IOException is only
                    // printed, and parsing goes on with whatever was buffered.
                    source.request(Long.MAX_VALUE);
                }catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                // 获取内容
                Charset charset = Charset.forName("utf-8");
                String content = "";
                // When the body has no content type, nothing is parsed or shown, and the user
                // stays on the login screen with the dialog closed.
                if (response.body().contentType() != null) {
                    // Reads from a clone so the underlying buffer is not consumed.
                    content = buffer.clone().readString(charset);

                    try{
                        // Expected shape: success true plus a non-empty data object holding uuid,
                        // siteId and adzoneId. If success is false, only errorMsg is shown, and
                        // only when present. A missing success key, or empty data, does nothing.
                        JSONObject jsonObject = new JSONObject(content);
                        boolean isSucess = false;
                        if(jsonObject.has("success")){
                            isSucess = jsonObject.getBoolean("success");
                            if(isSucess){
                                JSONObject dataObject = null;
                                if(jsonObject.has("data")){
                                    dataObject = jsonObject.getJSONObject("data");
                                    if(dataObject != null && dataObject.length() > 0){

                                        // getString throws if any of the three keys is absent.
                                        // Control then jumps to the catch, which toasts the raw
                                        // response, before anything is saved or login is flagged.
                                        AppConfig.uid = dataObject.getString("uuid");
                                        AppConfig.siteId = dataObject.getString("siteId");
                                        AppConfig.adzoneId = dataObject.getString("adzoneId");
                                        SharedPreferences shared = getSharedPreferences("UserInfo", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = shared.edit();
                                        editor.putString("userId", AppConfig.uid);
                                        editor.putString("siteId", AppConfig.siteId);
                                        editor.putString("adzoneId", AppConfig.adzoneId);
                                        editor.putString("unionId", AppConfig.unionId);
                                        editor.putString("openId", AppConfig.openId);
                                        editor.putString("headIcon", AppConfig.headImageUrl);
                                        editor.putString("nickName", AppConfig.nickName);
                                        // commit writes synchronously, so the preferences are
                                        // stored before the activity finishes.
                                        editor.commit();

                                        AppConfig.isLogin = true;

                                        Intent intent = new Intent();
                                        intent.setClass(Activity_Login.this, Activity_Container.class);
                                        startActivity(intent);
                                        // The token request is started before finish. Its
                                        // callbacks run later and touch only AppConfig and the
                                        // network, not this activity's views.
                                        fetchToken();
                                        finish();
                                    }
                                }

                            }
                            else{
                                if(jsonObject.has("errorMsg"))
                                {
                                    String errorMsg = jsonObject.getString("errorMsg");
                                    Toast.makeText(Activity_Login.this, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    catch(Exception ex)
                    {
                        // Any JSON or key error shows the raw response text, or an empty toast if
                        // the body was empty.
                        Toast.makeText(Activity_Login.this, "" + content, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingDialog.dismiss();
                // A network failure closes the dialog with no message to the user.
                t.printStackTrace();
            }

        });
    }

    public interface AuthApi {
        @FormUrlEncoded
        @POST("user/authLogin")
        Call<ResponseBody> authLogin(@HeaderMap Map<String, String> header, @FieldMap Map<String, Object> data);
    }

    /**
     * Second step of the chain. It posts the AppConfig unionId with the uid header to a different
     * base path. Every failure, whether a null body, no content type, a parse error or a network
     * error, is ignored silently.
     */
    private void fetchToken(){
        TokenApi tokenApi = new Retrofit.Builder()
                .baseUrl("https://www.shop.example/weixin/")
                .build().create(TokenApi.class);
        Map<String, String> header = new HashMap<>();
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");
        header.put("uid", AppConfig.uid);
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> data = new HashMap<>();
        data.put("unionId", AppConfig.unionId);

        tokenApi.getToken(header, data).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() == null) {
                    return;
                }
                BufferedSource source = response.body().source();

                try{
                    source.request(Long.MAX_VALUE);
                }catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                // 获取内容
                Charset charset = Charset.forName("utf-8");
                String content = "";
                if (response.body().contentType() != null) {
                    content = buffer.clone().readString(charset);

                    try{
                        JSONObject jsonObject = new JSONObject(content);
                        boolean isSucess = false;
                        if(jsonObject.has("success")){
                            isSucess = jsonObject.getBoolean("success");
                            if(isSucess){

                                if(jsonObject.has("token")){
                                    AppConfig.token = jsonObject.getString("token");
                                    // An empty token stops the chain here, so bindRelation runs
                                    // only after a successful token response with a non-empty
                                    // token.
                                    if(AppConfig.token != null && !AppConfig.token.isEmpty()){
                                        bindRelation();
                                    }
                                }

                            }
                        }
                    }
                    catch(Exception ex)
                    {
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    public interface TokenApi {
        @FormUrlEncoded
        @POST("fanli/getToken")
        Call<ResponseBody> getToken(@HeaderMap Map<String, String> header, @FieldMap Map<String, Object> data);
    }

    /**
     * Third step. It sends AppConfig.token as newToken and the assembled buffer, not
     * AppConfig.unionId, as unionId. Both the response and any failure are ignored.
     */
    private void bindRelation(){
        RelationApi relationApi = new Retrofit.Builder()
                .baseUrl("https://www.shop.example/api/")
                .build().create(RelationApi.class);
        Map<String, String> header = new HashMap<>();
        header.put("version", "2.6.4");
        header.put("guid", "0123456789");
        header.put("uid", AppConfig.uid);
        header.put("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        Map<String, Object> data = new HashMap<>();
        data.put("newToken", AppConfig.token);
        data.put("unionId", unionIdBuffer.toString());

        relationApi.createRelation(header, data).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    public interface RelationApi{
        @FormUrlEncoded
        @POST("pk/tbk/createRelation")
        Call<ResponseBody> createRelation(@HeaderMap Map<String, String> header, @FieldMap Map<String, Object> data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Activity results go only to the third-party auth library's callback context. super is
        // not called here.
        CallbackContext.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This must run before initView so the resource text lands between the initial value and
        // the literal that initView appends.
        unionIdBuffer.append(getResources().getString(R.string.str));
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (immersionBar != null)
            immersionBar.destroy();
    }

    //收到事件标志后发起授权登录
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FlagHolder event) {

        // Only a true flag starts the server login. The dialog is created once and reused, so
        // repeated events re-show the same dialog and start a new request each time.
        if(event.getFlag() == true)
        {

            if(loadingDialog == null)
            {
                loadingDialog = new LoadingDialog(this);
            }

            loadingDialog.show();

            requestAuthLogin();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscriber is registered only between onStart and onStop, so a flag posted while
        // this activity is stopped does not reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


}
