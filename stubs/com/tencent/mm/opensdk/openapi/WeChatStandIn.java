// Stand-in for the WeChat app that the WeChat open SDK talks to (no WeChat on this host). It plays
// a phone with WeChat installed and signed in as one WeChat user, and answers the way WeChat does:
// by starting the app's own entry activity (<package>.wxapi.WXEntryActivity, or
// .wxapi.WXPayEntryActivity for payments) with the answer in the intent, which the activity hands
// to IWXAPI.handleIntent.
// - Sign-in (SendAuth) answers with a one-time auth code "wxcode_<openid>_<nonce>" for the signed-in
//   WeChat user; the stand-in server's login endpoint accepts it.
// - Shares (SendMessageToWX) answer ERR_OK; mini programs open without an answer.
// - WeChat Pay answers unpaid (ERR_USER_CANCEL) unless a test calls answerPaymentsAsPaid(true).
//   The orders it pays are kept in System.getProperties() (as the stand-in server keeps its
//   request log), so the server, outside Robolectric's sandbox class loader, sees them: paid().
// Every request sent is kept in sentRequests() so a test can see what the app asked of WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class WeChatStandIn {
    /** The WeChat user signed in on this phone; the stand-in server knows its profile. */
    public static final String DEFAULT_OPEN_ID = "o_wx_traveller_01";

    private static boolean installed = true;
    private static String signedInOpenId = DEFAULT_OPEN_ID;
    private static boolean paymentsPaid = false;
    private static final List<BaseReq> sent = new ArrayList<>();
    /** Key in System.getProperties() of the set of prepay ids WeChat Pay has paid. */
    private static final String PAID_KEY = "wechat.standin.paid";

    private WeChatStandIn() {
    }

    public static void setInstalled(boolean isInstalled) {
        installed = isInstalled;
    }

    public static void setSignedInOpenId(String openId) {
        signedInOpenId = openId;
    }

    /** Only a test may make WeChat Pay answer paid. */
    public static void answerPaymentsAsPaid(boolean paid) {
        paymentsPaid = paid;
    }

    public static List<BaseReq> sentRequests() {
        return sent;
    }

    public static void reset() {
        installed = true;
        signedInOpenId = DEFAULT_OPEN_ID;
        paymentsPaid = false;
        sent.clear();
    }

    @SuppressWarnings("unchecked")
    private static Set<String> paidOrders() {
        return (Set<String>) System.getProperties().computeIfAbsent(PAID_KEY, k -> Collections.synchronizedSet(new HashSet<String>()));
    }

    /** Whether WeChat Pay has paid the order (the merchant's server asks this). */
    public static boolean paid(String prepayId) {
        return paidOrders().contains(prepayId);
    }

    static BaseResp answer(BaseReq req) {
        if (req instanceof SendAuth.Req) {
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.code = "wxcode_" + signedInOpenId + "_" + UUID.randomUUID().toString().replace("-", "");
            resp.state = ((SendAuth.Req) req).state;
            resp.lang = "zh_CN";
            resp.country = "CN";
            resp.transaction = req.transaction;
            return resp;
        }
        if (req instanceof SendMessageToWX.Req) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_OK;
            resp.transaction = req.transaction;
            return resp;
        }
        if (req instanceof PayReq) {
            PayReq payReq = (PayReq) req;
            PayResp resp = new PayResp();
            resp.errCode = paymentsPaid ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
            if (paymentsPaid) {
                paidOrders().add(payReq.prepayId);
            }
            resp.prepayId = payReq.prepayId;
            resp.extData = payReq.extData;
            resp.transaction = req.transaction;
            return resp;
        }
        return null;
    }

    static BaseResp respFromBundle(Bundle bundle) {
        switch (bundle.getInt("_wxapi_command_type", 0)) {
            case SendAuth.TYPE:
                return new SendAuth.Resp();
            case SendMessageToWX.TYPE:
                return new SendMessageToWX.Resp();
            case PayReq.TYPE:
                return new PayResp();
            default:
                return null;
        }
    }

    static BaseReq reqFromBundle(Bundle bundle) {
        if (bundle.getInt("_wxapi_command_type", 0) == SendAuth.TYPE) {
            return new SendAuth.Req();
        }
        return null;
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    static final class Api implements IWXAPI {
        private final Context context;
        private final String appId;
        private boolean registered;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String id) {
            registered = installed;
            return registered;
        }

        @Override
        public boolean isWXAppInstalled() {
            return installed;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            return installed;
        }

        @Override
        public boolean openWXApp() {
            return installed;
        }

        @Override
        public boolean sendReq(final BaseReq req) {
            if (!installed || req == null || !req.checkArgs()) {
                return false;
            }
            sent.add(req);
            final BaseResp resp = answer(req);
            if (resp == null) {
                return true;
            }
            final String entry = context.getPackageName() + (req instanceof PayReq ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity");
            // WeChat answers later, from its own process: the entry activity is started afterwards.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    resp.toBundle(bundle);
                    bundle.putString("_wxapi_appid", appId);
                    Intent intent = new Intent();
                    intent.setClassName(context.getPackageName(), entry);
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The system starts the entry activity in the app's current process, whatever
                    // context the handle was made with.
                    Context app = currentApplication();
                    (app != null ? app : context).startActivity(intent);
                }
            });
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || intent.getExtras() == null) {
                return false;
            }
            Bundle bundle = intent.getExtras();
            if (bundle.getBoolean("_wxapi_is_resp", false)) {
                BaseResp resp = respFromBundle(bundle);
                if (resp == null) {
                    return false;
                }
                resp.fromBundle(bundle);
                handler.onResp(resp);
                return true;
            }
            BaseReq req = reqFromBundle(bundle);
            if (req == null) {
                return false;
            }
            req.fromBundle(bundle);
            handler.onReq(req);
            return true;
        }
    }
}
