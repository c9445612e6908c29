/*
 * Shows a share sheet that recommends the app through Weibo or WeChat. onInternalCreate registers
 * the Weibo API, binds the five views, attaches click handlers and subscribes to "WechatOnResp"
 * events; onInternalDestroy detaches the handlers and unsubscribes. The two WeChat buttons differ
 * only in the shareToTimeline flag they set right before calling shareToWeChat, which reads it to
 * pick the chat or timeline scene. WeChat's reply arrives later through onObserverEvent, which
 * closes the sheet on success, while a Weibo request gets no reply handling in this class.
 */
package com.garmetro.map.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garmetro.map.R;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.EventObserver;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Share sheet for Weibo and WeChat. WeChat results arrive as "WechatOnResp" events through
 * EventPublisher.
 */
public class RecommendActivity extends BaseStatelessActivity implements EventObserver {

    private LinearLayout popLayout;
    private TextView tvToSina, tvToWX, tvToWXCircle, tvCancel;

    /**
     * Created and registered once in onInternalCreate and reused for every Weibo share from this
     * screen.
     */
    IWeiboShareAPI weiboApi;

    /**
     * Chooses the WeChat scene: false sends to a chat, true to the timeline. Each WeChat button
     * writes it just before sharing, so its earlier value never matters.
     */
    boolean shareToTimeline = false;

    @Override
    protected void onInternalCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_recommend);

        // Registering at creation rather than per tap lets shareToWeibo send as soon as the button
        // is pressed.
        weiboApi = WeiboShareSDK.createWeiboAPI(CKMapApplication.getContext(), "YOUR_WEIBO_APP_KEY");
        weiboApi.registerApp(); // 注册到新浪微博

        popLayout = (LinearLayout) findViewById(R.id.pop_layout);
        tvToSina = (TextView) findViewById(R.id.tv_toSina);
        tvToWX = (TextView) findViewById(R.id.tv_toWX);
        tvToWXCircle = (TextView) findViewById(R.id.tv_toWXCircle);
        tvCancel = (TextView) findViewById(R.id.cancel);

        // 点击空白区域 activity结束
        popLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 微信
        tvToWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the call because shareToWeChat takes the scene from this field rather
                // than from a parameter.
                shareToTimeline = false;
                shareToWeChat();
            }
        });
        // 微信朋友圈
        tvToWXCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTimeline = true;
                shareToWeChat();
            }
        });
        // 新浪微博
        tvToSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeibo();
            }
        });
        // 取消
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Subscribing here pairs with the removeObserver call in onInternalDestroy, so WeChat
        // responses are received only while this screen exists.
        EventPublisher.addObserver(this, "WechatOnResp");
    }

    @Override
    protected void onInternalDestroy() {
        // 清除所有的点击listener
        popLayout.setOnClickListener(null);
        tvToWX.setOnClickListener(null);
        tvToWXCircle.setOnClickListener(null);
        tvToSina.setOnClickListener(null);
        tvCancel.setOnClickListener(null);

        EventPublisher.removeObserver(this, "WechatOnResp");
    }

    private void bindViews(){
        popLayout = (LinearLayout) findViewById(R.id.pop_layout);
        tvToSina = (TextView) findViewById(R.id.tv_toSina);
        tvToWX = (TextView) findViewById(R.id.tv_toWX);
        tvToWXCircle = (TextView) findViewById(R.id.tv_toWXCircle);
        tvCancel = (TextView) findViewById(R.id.cancel);
    }

    private void setListeners(){
        // 点击空白区域 activity结束
        popLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 微信
        tvToWX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTimeline = false;
                shareToWeChat();
            }
        });
        // 微信朋友圈
        tvToWXCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToTimeline = true;
                shareToWeChat();
            }
        });
        // 新浪微博
        tvToSina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToWeibo();
            }
        });
        // 取消
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 当点击空白区域时，结束activity
        finish();
        // Returning true marks the touch as consumed; an activity gets onTouchEvent only for
        // touches no child view handled, so any such touch closes the sheet.
        return true;
    }

    private void shareToWeibo() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();

        // The same decoded drawable becomes the image object; setHasAlpha(true) marks its pixels
        // as carrying transparency before it is attached.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.garmetro);

        TextObject textObject = new TextObject();
        bitmap.setHasAlpha(true);
        textObject.text = "【发现一个特别实用的出境游app，推荐给你】"
                        + " 用@示例应用，在境外，查景点，找美食，订酒店，查路线，通通都能实现，支持60+城市^-^";

        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);

        weiboMessage.textObject = textObject;
        weiboMessage.imageObject = imageObject;
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds gives each Weibo request its own transaction string.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        // Passing this activity lets the Weibo SDK start its share flow from the current screen.
        weiboApi.sendRequest(this, request); // 分享
    }

    private void shareToWeChat(){
        WXWebpageObject webpage = new WXWebpageObject();
        // The WeChat message is a web page link with a title and description rather than an image
        // post.
        webpage.webpageUrl = "https://app.travelmap.example";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "发现一个特别实用的出境游app，推荐给你";
        msg.description = "用\"示例应用\"，在境外，查景点，找美食，订酒店，查路线，通通都能实现，支持60+城市^-^";
        try {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.garmetro);
            // Scaled to 150x150 for the thumbnail; the full-size bitmap is then recycled because
            // only the scaled copy is attached to the message.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
            bitmap.recycle();
            msg.setThumbImage(scaledBitmap);
        } catch (Exception e) {
            // If decoding or scaling throws, the message is still sent, only without a thumbnail.
            e.printStackTrace();
        }
        // 构建一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // "img" followed by the current time in milliseconds, so repeated shares get distinct
        // transaction strings.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        // 发送到对话：SendMessageToWX.Req.WXSceneSession；或者发送到朋友圈：SendMessageToWX.Req.WXSceneTimeline；收藏：SendMessageToWX.Req.WXSceneFavorite
        req.scene = shareToTimeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        // 调用api接口发送数据到微信
        IWXAPI appRegister = WXAPIFactory.createWXAPI(CKMapApplication.getContext(), "YOUR_WECHAT_APP_ID", true);
        // A WeChat API object is created on every share, built from the application context rather
        // than this activity.
        appRegister.sendReq(req);
    }

    private void initWeiboApi(){
        // 创建微博 SDK 接口实例
        weiboApi = WeiboShareSDK.createWeiboAPI(CKMapApplication.getContext(), "YOUR_WEIBO_APP_KEY");
        // 注册到新浪微博
        weiboApi.registerApp();
    }

    private static String appendTimestamp(String string) {
        return string + System.currentTimeMillis();
    }

    @Override
    public void onObserverEvent(String message, Object param) {
        // Checks the event name and then the payload type, so any other event or payload is
        // ignored.
        if (message.equals("WechatOnResp")) {
            if (param instanceof SendMessageToWX.Resp) {
                SendMessageToWX.Resp resp = (SendMessageToWX.Resp) param;
                switch (resp.errCode) {
                    // Only a successful share shows the success toast and closes the sheet.
                    case BaseResp.ErrCode.ERR_OK: {
                        // 分享成功
                        Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    }
                    case BaseResp.ErrCode.ERR_SENT_FAILED: {
                        // A send failure shows a toast but leaves the sheet open so the user can
                        // pick a target again.
                        Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // Communication errors, unsupported requests and user cancellation end
                    // silently, and an error code not listed matches no case; in all of these the
                    // sheet stays open.
                    case BaseResp.ErrCode.ERR_COMM: {
                        break;
                    }
                    case BaseResp.ErrCode.ERR_UNSUPPORT: {
                        break;
                    }
                    case BaseResp.ErrCode.ERR_USER_CANCEL: {
                        break;
                    }
                }
            }
        }
    }
}
