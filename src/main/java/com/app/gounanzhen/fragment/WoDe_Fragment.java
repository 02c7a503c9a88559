/*
 * Shows a web page inside a tab, with the page's URL fetched from a server, and offers a logout
 * button. onCreateView inflates the layout and calls bindViews, which registers on the
 * activity-scoped EventBus, sets up the DWebView and sizes the status-bar spacer. Each time the
 * tab becomes visible, onSupportVisible runs loadFanliUrl, but only while needsLoad is set. The
 * request runs asynchronously; a good reply loads the returned URL into webView, and an error
 * reply shows a toast. Some links in the page open native activities instead of loading, and
 * logout wipes the stored user data before opening the login screen.
 */
package com.app.gounanzhen.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import com.app.gounanzhen.R;
import com.app.gounanzhen.activity.Activity_BrandActivity;
import com.app.gounanzhen.activity.Activity_BrandActivityPostcard;
import com.app.gounanzhen.activity.Activity_Login;
import com.app.gounanzhen.base.AppConfig;
import com.app.gounanzhen.base.BaseMainFragment;
import com.app.gounanzhen.base.JsBridge;
import com.app.gounanzhen.dialog.ButtonDialogFragment;
import com.app.gounanzhen.holder.IntHolder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import wendu.dsbridge.DWebView;
import wendu.dsbridge.OnReturnValue;

public class WoDe_Fragment extends BaseMainFragment {

    private ImageButton logoutButton;
    private DWebView webView;
    /**
     * True means the next onSupportVisible starts a fetch; it is cleared before the request and
     * set back to true in onFailure and on a null body, so the fetch is retried on the next visit.
     */
    private boolean needsLoad = true;

    /**
     * No converter is added to the Retrofit builder, so the reply comes back as a raw ResponseBody
     * and the JSON is parsed by hand in onResponse.
     */
    public interface FanliService {
        @FormUrlEncoded
        @POST("user/queryFanliUrl")
        Call<ResponseBody> fetchFanliUrl(@HeaderMap Map<String, String> headers, @FieldMap Map<String, Object> params);
    }

    private void loadFanliUrl() {
        FanliService service = new Retrofit.Builder()
                .baseUrl("https://www.shopapp.example/api/")
                .build()
                .create(FanliService.class);

        // uid is read from AppConfig when the call is built, so it carries whatever user is
        // current at that moment.
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("version","2.6.4");
        headers.put("guid","0123456789");
        headers.put("uid",AppConfig.uid);

        // No form fields are sent; the user is identified only through the headers.
        Map<String,Object> params = new HashMap<String,Object>();

        Call<ResponseBody> c = service.fetchFanliUrl(headers, params);

        // On Android, Retrofit delivers these callbacks on the main thread, so the Toast calls and
        // webView.loadUrl below can touch the UI directly.
        c.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The fragment may have been detached while the request was in flight, and the
                // Toast calls need a live activity.
                if (getActivity() == null) return;

                // Retrofit returns a null body for non-2xx replies; needsLoad is re-armed so that
                // showing the tab again retries.
                if (response.body() == null)
                {
                    needsLoad = true;
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource source = response.body().source();
                try {
                    // Asking for Long.MAX_VALUE bytes pulls the whole body into the buffer; on
                    // IOException the code goes on with whatever had arrived.
                    source.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Buffer buffer = source.buffer();
                Charset charset = Charset.forName("utf-8");
                MediaType contentType = response.body().contentType();
                String bodyString = "";
                if (contentType != null) {
                    // Reading from a clone leaves the source buffer unread; the text is always
                    // decoded as UTF-8, and a reply with no content type is dropped without a
                    // message.
                    bodyString = buffer.clone().readString(charset);
                } else
                {
                    return;
                }

                try {

                    // Expected shape: {"success":true,"data":url} loads url, and
                    // {"success":false,"errorMsg":text} toasts text; with no "success" key nothing
                    // happens, and any parse or type error shows the generic error toast.
                    JSONObject jsonObject = new JSONObject(bodyString);
                    if (jsonObject.has("success"))
                    {
                        Boolean s = jsonObject.getBoolean("success");
                        if (s)
                        {
                            if (jsonObject.has("data"))
                            {
                                String url = jsonObject.getString("data");
                                if (url != null && !url.isEmpty())
                                {
                                    if (webView != null)
                                        webView.loadUrl(url);
                                }
                            }
                        }
                        else
                        {
                            if (jsonObject.has("errorMsg"))
                            {
                                Toast.makeText(getActivity(), jsonObject.getString("errorMsg"), Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                }catch (Exception e){
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                // A network failure re-arms the fetch for the next time the tab becomes visible.
                needsLoad = true;
            }
        });

    }

    private void bindViews(View view) {

        // This registration on the activity's scope is undone in onDestroyView, so each created
        // view registers once.
        EventBusActivityScope.getDefault(_mActivity).register(this);

        setupWebView(view);

        // The spacer's height is taken from AppConfig.statusBarHeight.
        LinearLayout statusBarView = (LinearLayout)view.findViewById(R.id.statusBarView);
        statusBarView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, AppConfig.statusBarHeight));

        logoutButton = (ImageButton)view.findViewById(R.id.logout_bt);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutDialog(v);
            }
        });

    }

    private void setupWebView(View view)
    {
        // The bridge object is exposed to the page's JavaScript through DWebView.
        JsBridge jsBridge = new JsBridge();

        webView = (DWebView)view.findViewById(R.id.webView);
        webView.setJavascriptInterface(jsBridge);
        // Passing true also clears the disk cache, so pages are fetched again rather than served
        // from cache.
        webView.clearCache(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // JS需要的数据
                Object[] args = new Object[] { 1, "hello" };
                // Runs after every finished page load, passing 1 and "hello" to the page's
                // "addValue" handler; the returned value is ignored.
                webView.callHandler("addValue", args, new OnReturnValue() {

                    @Override
                    public void onValue(String value) {

                    }
                });


            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matching is by substring anywhere in the URL; returning true stops the WebView
                // from loading it. The postcard activity receives the four AppConfig values as
                // they stand at click time.
                if(url.contains("touch=postcard"))
                {
                    Intent intent = new Intent();
                    intent.putExtra("brandTag", AppConfig.brandTag);
                    intent.putExtra("articleId", AppConfig.postcardArticleId);
                    intent.putExtra("postcardUrl", AppConfig.postcardUrl);
                    intent.putExtra("activityName", AppConfig.activityName);
                    intent.setClass(getActivity(), Activity_BrandActivityPostcard.class);
                    startActivity(intent);

                    return true;
                }
                else if(url.contains("touch=onsale"))
                {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), Activity_BrandActivity.class);
                    startActivity(intent);

                    return true;
                }
                else if(url.contains("https://open.weixin.qq.com/"))
                {
                    return true;
                }

                // False lets the WebView load any other URL itself.
                return false;
            }
        });
    }


    /**
     * 登出
     * @param view
     */
    private void showLogoutDialog(View view)
    {
        // The first listener belongs to the confirm button and the second to the cancel button;
        // cancel does nothing.
        new ButtonDialogFragment().showWithButtons("提示", "是否登出此用户", "去意已决", "容我三思", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // commit() writes synchronously, so every key in "UserInfo" is gone before the
                // login screen starts.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
                editor.clear();
                editor.commit();

                Intent intent = new Intent();
                intent.setClass(getActivity(), Activity_Login.class);
                startActivity(intent);
                // Finishing the host activity keeps Back from returning to the logged-in screens.
                getActivity().finish();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }, getFragmentManager());
    }

    /**
     * The argument bundle is empty; the fragment needs no parameters.
     */
    public static WoDe_Fragment newInstance() {

        Bundle args = new Bundle();

        WoDe_Fragment fragment = new WoDe_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSupportVisible() {

        super.onSupportVisible();

        // Example: on the first visit needsLoad goes from true to false and a fetch starts. After
        // a success it stays false, so later visits do not reload. After onFailure it is true
        // again, so the next visit fetches again.
        if (needsLoad)
        {
            needsLoad = false;
            loadFanliUrl();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_wode, container, false);

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregisters from the same _mActivity scope used in bindViews.
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
    }

    @Subscribe
    public void onTabSelectedEvent(IntHolder holder) {

    }
}
