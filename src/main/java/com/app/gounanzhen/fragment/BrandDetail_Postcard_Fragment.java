/*
 * Shows a shareable postcard for one brand article and shares a snapshot of it to WeChat.
 * onCreateView reads brandTag, articleId and postcardUrl from the arguments, builds the views and
 * starts a shrink animation. The first onSupportVisible then posts brandTag and articleId to
 * activity/getActivityQr. A successful response supplies headImage, userNick and shareUrl, which
 * fillPostcard draws. Each share button turns drawLayout into a bitmap for WXShare, aimed at
 * either a chat session or the timeline. The fragment is on the activity-scoped event bus from
 * view creation until onDestroyView.
 */
package com.app.gounanzhen.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

import com.app.gounanzhen.R;
import com.app.gounanzhen.Utils.WXShare;
import com.app.gounanzhen.holder.IntHolder;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.eventbusactivityscope.EventBusActivityScope;
import me.yokeyword.fragmentation.SupportFragment;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class BrandDetail_Postcard_Fragment extends SupportFragment {
    /**
     * Sent as the symbol form field. Read from the brandTag argument.
     */
    private String brandTag;
    /**
     * Sent as the uuid form field. Read from the articleId argument.
     */
    private String articleId;
    /**
     * Image source for both postcard image views. Read from the postcardUrl argument.
     */
    private String postcardUrl;
    /**
     * This and the next two fields are filled only from the response. Each stays null until a
     * successful response contains its key.
     */
    private String headImageUrl;
    private String shareUrl;
    private String userNick;
    private boolean firstVisible = true;
    private ImageView image;
    private ImageView image2;
    private ImageView qrCode;
    private ImageView qrCode2;
    private ImageView headImage;
    private TextView nameText;
    /**
     * The view that is turned into the bitmap the share buttons send.
     */
    private RelativeLayout drawLayout;
    /**
     * The view shrunk by startScaleAnimation.
     */
    private LinearLayout showLayout;

    private void startScaleAnimation() {
        // Shrinks from full size to 90% on both axes, around the view's own centre (pivot 0.5,
        // 0.5), over 2000 ms.
        ScaleAnimation at = new ScaleAnimation(1f,
                0.9f, 1f, 0.9f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        at.setDuration(2000);
        // Keeps the view at 90% after the animation ends instead of springing back.
        at.setFillAfter(true);
        // setAnimation only attaches the animation. startNow starts its clock at once, so it plays
        // over the next frames.
        showLayout.setAnimation(at);
        at.startNow();
    }

    private void fillPostcard() {
        // Uri.parse throws a NullPointerException on null, so postcardUrl, shareUrl and
        // headImageUrl must all be set here. When this runs from onResponse, such an exception
        // lands in that method's catch and shows the error toast.
        Uri postcardUri = Uri.parse(postcardUrl);
        image.setImageURI(postcardUri);
        image2.setImageURI(postcardUri);

        // The response's shareUrl serves as the image source for both QR code views.
        Uri qrcodeUri = Uri.parse(shareUrl);
        qrCode.setImageURI(qrcodeUri);
        qrCode2.setImageURI(qrcodeUri);

        Uri headUri = Uri.parse(headImageUrl);
        headImage.setImageURI(headUri);

        // The fixed prefix is 4 characters and the suffix 3, so the span [4, length-3) colours
        // just the nickname red. For example, nickname "Ann" gives length 10 and span [4, 7). A
        // null nickname appears as the text "null".
        String str = "来自好友" + userNick + "的福利";
        SpannableString sp = new SpannableString(str);
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#FF0000")), 4, sp.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameText.setText(sp);
    }

    /**
     * A new Retrofit instance is built on every load; this runs only once per fragment because of
     * the firstVisible guard in onSupportVisible().
     */
    private void loadPostcardData() {
        PostcardApi api = new Retrofit.Builder()
                .baseUrl("https://api.example/service/")
                .build()
                .create(PostcardApi.class);

        // Header values are read at call time; uid comes from AppConfig.
        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("version", "2.6.4");
        headerMap.put("guid", "0123456789");
        headerMap.put("uid", com.app.gounanzhen.base.AppConfig.uid);

        // These become the form fields of the POST through PostcardApi's @FieldMap: symbol carries
        // brandTag and uuid carries articleId.
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("symbol", brandTag);
        bodyMap.put("uuid", articleId);
        Call<ResponseBody> responseBodyCall = api.getActivityQr(headerMap, bodyMap);
        // On Android, Retrofit runs the request off the main thread and delivers these callbacks
        // on the main thread, so they may update views and show toasts.
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (getActivity() == null) return;
                // A null body shows the generic error toast; a response that arrives after the
                // fragment has been detached is dropped above.
                if (response.body() == null) {
                    Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                BufferedSource bufferedSource = response.body().source();
                try {
                    // Asking for Long.MAX_VALUE bytes buffers the whole body. After an
                    // IOException, whatever was buffered so far is still parsed below.
                    bufferedSource.request(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Buffer buffer = bufferedSource.buffer();
                Charset charset = Charset.forName("utf-8");
                // The body text is only parsed when the body has a content type; otherwise the
                // response is ignored without a message.
                if (response.body().contentType() != null) {
                    // Reading from a clone leaves the original buffer untouched.
                    String s = buffer.clone().readString(charset);
                    try {
                        // Expected shapes are {success: true, data: {headImage, userNick,
                        // shareUrl}} or {success: false, errorMsg}. A body without "success" is
                        // ignored silently.
                        JSONObject object = new JSONObject(s);
                        if (object.has("success")) {
                            boolean isSuccess = object.getBoolean("success");
                            if (isSuccess) {    // true
                                if (object.has("data")) {      // succ, no error msg
                                    JSONObject data = object.getJSONObject("data");
                                    // An empty data object leaves the postcard unchanged.
                                    if ((data != null) && (data.length() > 0)) {

                                        // Each key overwrites its field only when present, so a
                                        // missing key keeps the field's earlier value.
                                        if (data.has("headImage")) {
                                            headImageUrl = data.getString("headImage");
                                        }
                                        if (data.has("userNick")) {
                                            userNick = data.getString("userNick");
                                        }
                                        if (data.has("shareUrl")) {
                                            shareUrl = data.getString("shareUrl");
                                        }

                                        // The postcard is drawn only once a share URL is known.
                                        if (shareUrl != null) {
                                            fillPostcard();
                                        }
                                    }
                                }
                            } else {    // false
                                // A false success without an errorMsg shows nothing.
                                if (object.has("errorMsg")) {      // error, with error msg
                                    String errorMsg = object.getString("errorMsg");

                                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from JSON parsing or from fillPostcard ends here and shows
                        // the generic error message.
                        Toast.makeText(getActivity(), R.string.error_msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failures are only printed; there is no toast or retry.
                t.printStackTrace();
            }
        });
    }

    private void initViews(View view) {
        // Paired with the unregister in onDestroyView. EventBus throws if the same object is
        // registered twice.
        EventBusActivityScope.getDefault(_mActivity).register(this); // 注册到Activity作用域的事件总线

        showLayout = (LinearLayout) view.findViewById(R.id.showlayout);

        drawLayout = (RelativeLayout) view.findViewById(R.id.drawlayout);
        image = (ImageView) view.findViewById(R.id.image);
        image2 = (ImageView) view.findViewById(R.id.image2);
        qrCode = (ImageView) view.findViewById(R.id.qcode);
        qrCode2 = (ImageView) view.findViewById(R.id.qcode2);
        headImage = (ImageView) view.findViewById(R.id.headimg);
        nameText = (TextView) view.findViewById(R.id.name);

        Button weixinButton = (Button) view.findViewById(R.id.share1_bt);
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The drawing cache is enabled and built now, then read 100 ms later on the main
                // thread. The bitmap goes to WXShare, and the cache is destroyed as soon as
                // shareImage returns.
                drawLayout.setDrawingCacheEnabled(true);
                drawLayout.buildDrawingCache();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Bitmap bmp = drawLayout.getDrawingCache();
                        WXShare wxShare = new WXShare(getActivity());
                        // WXSceneSession here and WXSceneTimeline in the second button pick the share target
                        // passed to WXShare.
                        wxShare.shareImage(SendMessageToWX.Req.WXSceneSession, bmp);
                        drawLayout.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        Button friendsButton = (Button) view.findViewById(R.id.share2_bt);
        friendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the first share button, with only the share target differing.
                drawLayout.setDrawingCacheEnabled(true);
                drawLayout.buildDrawingCache();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Bitmap bmp = drawLayout.getDrawingCache();
                        WXShare wxShare = new WXShare(getActivity());
                        wxShare.shareImage(SendMessageToWX.Req.WXSceneTimeline, bmp);
                        drawLayout.destroyDrawingCache();
                    }
                }, 100);
            }
        });

        // Starts as soon as the views exist, before any data arrives.
        startScaleAnimation();
    }

    /**
     * The arguments bundle is empty here. onCreateView reads brandTag, articleId and postcardUrl
     * only when present, so they stay null unless added to it.
     */
    public static BrandDetail_Postcard_Fragment newInstance() {
        Bundle args = new Bundle();

        BrandDetail_Postcard_Fragment fragment = new BrandDetail_Postcard_Fragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        // The network load starts on the first call to onSupportVisible() only, not in onCreateView, so the data
        // is fetched once per fragment instance.
        if (firstVisible) {
            firstVisible = false;
            loadPostcardData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("brandTag")) {
                brandTag = bundle.getString("brandTag");
            }

            if (bundle.containsKey("articleId")) {
                articleId = bundle.getString("articleId");
            }

            if (bundle.containsKey("postcardUrl")) {
                postcardUrl = bundle.getString("postcardUrl");
            }
        }
        View rootView = inflater.inflate(R.layout.fragment_branddetail_postcard, container, false);

        initViews(rootView);
        return rootView;
    }

    /**
     * Form-encoded POST to activity/getActivityQr, resolved against the base URL given in
     * loadPostcardData. Headers and form fields come in as maps.
     */
    public interface PostcardApi {
        @retrofit2.http.FormUrlEncoded
        @POST("activity/getActivityQr")
        Call<ResponseBody> getActivityQr(@HeaderMap Map<String, String> headers,
                                         @retrofit2.http.FieldMap Map<String, Object> params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusActivityScope.getDefault(_mActivity).unregister(this);
    }

    @Subscribe
    public void onTabSelectedEvent(IntHolder event) {
    }
}
