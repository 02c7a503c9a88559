/*
 * Receives the WeChat SDK's callbacks and finishes right away. A successful login response hands
 * its code to two chained HTTP calls: the first trades the code for access_token and openid, the
 * second uses both to fetch the profile. Only when both succeed are the ids, nickname and avatar
 * written to AppConfig and a FlagHolder(true) posted on EventBus. Any failure is only printed, so
 * listeners get no event.
 */
package com.app.gounanzhen.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.holder.FlagHolder;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    /**
     * Retrofit turns each map into query parameters; the calls return raw ResponseBody because the
     * builder registers no converter.
     */
    public interface OAuthApi {
        @GET("sns/oauth2/access_token")
        Call<ResponseBody> getAccessToken(@QueryMap Map<String, Object> params);

        @GET("sns/userinfo")
        Call<ResponseBody> getUserInfo(@QueryMap Map<String, Object> params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        // handleIntent returns false for an intent the SDK does not recognise, and the activity
        // then closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of other types, or with any error code such as a cancelled login, skip the
        // token request.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            requestAccessToken(((SendAuth.Resp) resp).code);
        }
        // finish does not cancel the enqueued calls; their callbacks still run after the activity
        // is gone.
        finish();
    }

    //用授权码换取access_token和openid，再取用户信息
    private void requestAccessToken(String code) {
        // A new client is built per login; Retrofit delivers its callbacks on the Android main
        // thread.
        final OAuthApi oAuthApi = new Retrofit.Builder()
                .baseUrl("https://api.weixin.qq.com/")
                .build().create(OAuthApi.class);

        // grant_type authorization_code tells the endpoint that code is a one-time login code.
        Map<String, Object> params = new HashMap<>();
        params.put("appid", "YOUR_WECHAT_APP_ID");
        params.put("secret", "YOUR_WECHAT_APP_SECRET");
        params.put("code", code);
        params.put("grant_type", "authorization_code");

        oAuthApi.getAccessToken(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A response without openid or access_token makes getString throw, which skips
                    // the profile request.
                    JSONObject tokenObject = new JSONObject(response.body().string());
                    final String openId = tokenObject.getString("openid");
                    Map<String, Object> params = new HashMap<>();
                    params.put("access_token", tokenObject.getString("access_token"));
                    params.put("openid", openId);

                    // This call nests in the first callback because it needs the openid and
                    // access_token from that response.
                    oAuthApi.getUserInfo(params).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                JSONObject userObject = new JSONObject(response.body().string());
                                // The fields are assigned in order; if a later key such as unionid
                                // is missing, getString throws, openId is already set and no event
                                // is posted.
                                AppConfig.openId = openId;
                                AppConfig.unionId = userObject.getString("unionid");
                                AppConfig.nickName = userObject.getString("nickname");
                                AppConfig.headImageUrl = userObject.getString("headimgurl");
                                // The event is posted only after all four fields are set.
                                EventBus.getDefault().post(new FlagHolder(true));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }
}
