/*
 * Sends content to WeChat through an IWXAPI instance created once from the given context and
 * reused for every request. shareImage builds and sends an image request at once, while
 * shareWebpage first downloads a thumbnail in the background and then builds and sends the request
 * on the UI thread, so the context must be an Activity. Both return null when the client is not
 * installed, or this otherwise, allowing chained calls. Response is a Parcelable result type whose
 * fields are written and read in one fixed order.
 */
package com.app.gounanzhen.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.app.gounanzhen.adapter.Model.ShareInfo;
import com.app.gounanzhen.wxapi.ImageLoader;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXShare {
    private final Context context;
    private final IWXAPI api;

    public WXShare(Context context) {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID");
        this.context = context;
    }

    private String createTransactionId(String type) {
        // The id is the prefix followed by the current milliseconds, or only the milliseconds when
        // no prefix is given.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public WXShare shareImage(int scene, Bitmap bitmap) {
        // 检查是否安装微信，返回false：表示未安装微信
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            // The null return breaks call chaining, so callers need a null check before using the
            // result.
            return null;
        }

        // 初始化一个 WXImageObject 对象
        WXImageObject imgObj = new WXImageObject(bitmap);

        // 初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // 构造一个 Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = createTransactionId("imgshareappdata");  // 用于唯一标示一个请求
        req.message = msg;
        req.scene = scene;
        // 调用 api 接口，发送数据到微信
        api.sendReq(req);
        return this;
    }

    //scene： 0 微信会话，其他值 朋友圈
    public WXShare shareWebpage(final int scene, final ShareInfo shareInfo) {
        // 检查是否安装微信，返回false：表示未安装微信
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "您还未安装微信客户端", Toast.LENGTH_SHORT).show();
            return null;
        }
        ImageLoader imageLoader = new ImageLoader();
        // Loading is asynchronous, so the request is sent only after the thumbnail arrives and
        // never if loading fails.
        imageLoader.loadBitmap(shareInfo.imageUrl, new ImageLoader.ImageLoadCallback() {
            @Override
            public void onLoaded(final Bitmap bitmap) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 初始化一个 WXWebpageObject 对象,填写url
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = shareInfo.shareUrl;
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = shareInfo.title;
                        msg.description = shareInfo.content;
                        msg.setThumbImage(bitmap);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        // This transaction value is fixed, unlike the time-based id used for image
                        // shares.
                        req.transaction = "webpage";
                        req.message = msg;
                        // Only the session value is kept as is; any other scene value, such as 1
                        // or 2, is sent as the timeline.
                        req.scene = scene == SendMessageToWX.Req.WXSceneSession ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                        // 调用 api 接口，发送数据到微信
                        api.sendReq(req);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // A failed thumbnail load only prints the trace: nothing is sent and the caller is
                // not told.
                e.printStackTrace();

            }
        });

        // Returns before the download finishes, so a non-null result does not mean the share was
        // sent.
        return this;
    }

    public IWXAPI getApi() {
        return api;
    }

    public static class Response extends BaseResp implements Parcelable {

        public int code;
        public String title;
        public String url;
        public String description;

        private int type;
        private boolean argsValid;

        /**
         * Reads fields in the same order writeToParcel writes them; changing either order alone
         * would corrupt every unparceled value.
         */
        protected Response(Parcel in) {
            code = in.readInt();
            title = in.readString();
            url = in.readString();
            description = in.readString();
            type = in.readInt();
            // Any nonzero byte becomes true, matching the 1 or 0 written for the flag.
            argsValid = in.readByte() != 0;
        }

        /**
         * Both methods delegate to the helpers below, which call the parcel constructor or
         * allocate an empty array of the requested size.
         */
        public static final Creator<Response> CREATOR = new Creator<Response>() {
            @Override
            public Response createFromParcel(Parcel in) {
                return parseResponse(in);
            }

            @Override
            public Response[] newArray(int size) {
                return newResponseArray(size);
            }

            public Response parseResponse(Parcel in) {
                return new Response(in);
            }

            public Response[] newResponseArray(int size) {
                return new Response[size];
            }
        };

        @Override
        public int getType() {
            // Returns the type read from the parcel rather than a constant, so it is only
            // meaningful on instances built from a parcel.
            return type;
        }

        @Override
        public boolean checkArgs() {
            // Reports the stored flag instead of checking the other fields.
            return argsValid;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(code);
            parcel.writeString(title);
            parcel.writeString(url);
            parcel.writeString(description);
            parcel.writeInt(type);
            parcel.writeByte((byte) (argsValid ? 1 : 0));
        }
    }
}
