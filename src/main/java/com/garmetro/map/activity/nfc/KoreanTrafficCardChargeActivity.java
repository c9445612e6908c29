/*
 * Charge screen for the traffic card, showing a three-column product grid, description rows and
 * the user's redeem codes. All three lists come from TCOManager in loadData and share one
 * RecyclerView, whose header holds the product and description lists. Paying runs chargeButton →
 * startCharge (login check, progress) → CardApi.cardPrepay → PrepayCallback →
 * WeChatManager.launchWeChatPay → "WechatOnPayResp" event → KoreanTrafficCardChargeResultActivity,
 * and a successful result closes this screen. Tapping a code asks for confirmation and opens the
 * same result screen with that code instead of a payment. A "RedeemCodeStatusChanged" event
 * reloads every list.
 */
package com.garmetro.map.activity.nfc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garmetro.map.R;
import com.garmetro.map.adapter.TrafficChargeCodeAdapter;
import com.garmetro.map.adapter.TrafficChargeDescAdapter;
import com.garmetro.map.adapter.TrafficChargeProductAdapter;
import com.garmetro.map.entity.WeChatPrepayEntity;
import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.network.CKHTTPJsonResponse;
import com.garmetro.map.network.CardApi;
import com.garmetro.map.thirdPart.okhttp.callback.ResultCallback;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.CustomFontTextView;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.List;

import okhttp3.Request;

public class KoreanTrafficCardChargeActivity extends BaseKoreanTrafficCardActivity
        implements BaseQuickAdapter.OnItemClickListener, AccountListener, EventObserver {

    /**
     * Request code for every launch of the result screen, from both the payment path and the
     * code-activation path; onActivityResult matches it.
     */
    static int chargeRequestCode = 1000;
    /**
     * Package-visible so ActivateCodeConfirmListener can read it; loadData replaces it with the
     * list TCOManager returns.
     */
    List<RedeemCodeStatusEntity.RedeemCodeEntity> codeList;
    private List<RedeemCodeStatusEntity.RedeemCodeProductEntity> productList;
    /**
     * Null until a product is selected; startCharge does nothing while it is null, for example
     * when no products are loaded.
     */
    private RedeemCodeStatusEntity.RedeemCodeProductEntity selectedProduct;
    private CustomFontTextView pricePreviewTextView;
    private TrafficChargeCodeAdapter codeAdapter;
    private TrafficChargeProductAdapter productAdapter;
    private TrafficChargeDescAdapter descAdapter;
    /**
     * One listener handles the title back, title right, charge and pay-method buttons, choosing
     * the action by view id.
     */
    SingleClickListener clickListener = new SingleClickListener(200) {
        @Override
        public final void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;

                case R.id.buttonTitleRight:
                    // Opens the transaction record screen in CHARGE_REFUND mode.
                    KoreanTrafficCardTransactionRecordActivity.startActivity(KoreanTrafficCardChargeActivity.this, KoreanTrafficCardTransactionRecordActivity.RecordType.CHARGE_REFUND);
                    break;

                case R.id.chargeButton:
                    startCharge();
                    break;

                case R.id.payMethodButton:
                    // The pay-method button only shows a toast saying WeChat Pay is the only
                    // supported method.
                    CKUtil.showCenterShortToast(KoreanTrafficCardChargeActivity.this, "目前仅支持微信支付");
                    break;
            }
        }
    };


    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);
        this.setContentView(R.layout.activity_korean_traffic_card_charge);

        // These registrations are paired with the removals in onInternalDestroy; without those,
        // the activity would go on receiving events after it is destroyed.
        EventPublisher.addObserver(this, "WechatOnPayResp");
        EventPublisher.addObserver(this, "RedeemCodeStatusChanged");
        AccountManager.getInstance().addEventListener(this);

        findViewById(R.id.awesomeTitleBack).setOnClickListener(clickListener);
        findViewById(R.id.buttonTitleRight).setOnClickListener(clickListener);
        findViewById(R.id.chargeButton).setOnClickListener(clickListener);

        pricePreviewTextView = findViewById(R.id.pricePreviewTextView);

        RecyclerView recyclerView = findViewById(R.id.containerRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        codeAdapter = new TrafficChargeCodeAdapter();
        // The header is inflated without a parent and added to the code adapter, so the product
        // grid and description rows scroll above the code list.
        View header = View.inflate(this, R.layout.activity_korean_traffic_card_charge_header, null);
        codeAdapter.addHeaderView(header);
        recyclerView.setAdapter(codeAdapter);
        codeAdapter.setOnItemClickListener(this);

        header.findViewById(R.id.payMethodButton).setOnClickListener(clickListener);

        RecyclerView recyclerViewProduct = header.findViewById(R.id.chargeProductsRecycler);
        recyclerViewProduct.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        productAdapter = new TrafficChargeProductAdapter();
        recyclerViewProduct.setAdapter(productAdapter);
        // Both adapters report clicks to this activity, and onItemClick tells them apart by
        // adapter type.
        productAdapter.setOnItemClickListener(this);

        RecyclerView descRecycler = header.findViewById(R.id.chargeDescRecycler);
        descRecycler.setLayoutManager(new LinearLayoutManager(this));
        descAdapter = new TrafficChargeDescAdapter();
        descRecycler.setAdapter(descAdapter);

        // Runs last because loadData calls replaceData on all three adapters and needs them to
        // exist.
        loadData();
    }

    private void initViews() {
        pricePreviewTextView = findViewById(R.id.pricePreviewTextView);

        RecyclerView recyclerView = findViewById(R.id.containerRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        codeAdapter = new TrafficChargeCodeAdapter();
        View header = View.inflate(this, R.layout.activity_korean_traffic_card_charge_header, null);
        codeAdapter.addHeaderView(header);
        recyclerView.setAdapter(codeAdapter);
        codeAdapter.setOnItemClickListener(this);

        header.findViewById(R.id.payMethodButton).setOnClickListener(clickListener);

        RecyclerView recyclerViewProduct = header.findViewById(R.id.chargeProductsRecycler);
        recyclerViewProduct.setLayoutManager(new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL));
        productAdapter = new TrafficChargeProductAdapter();
        recyclerViewProduct.setAdapter(productAdapter);
        productAdapter.setOnItemClickListener(this);

        RecyclerView descRecycler = header.findViewById(R.id.chargeDescRecycler);
        descRecycler.setLayoutManager(new LinearLayoutManager(this));
        descAdapter = new TrafficChargeDescAdapter();
        descRecycler.setAdapter(descAdapter);

        loadData();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        if (adapter instanceof TrafficChargeCodeAdapter) {
            showActivateDialog(position);
        } else if (adapter instanceof TrafficChargeProductAdapter) {
            selectProduct(position);
        }
    }

    private void loadData() {
        // Reads the lists synchronously from TCOManager each time, so a "RedeemCodeStatusChanged"
        // event redraws everything from current data.
        productList = TCOManager.getRedeemCodeProducts();
        codeList = TCOManager.getRedeemCodes();
        List<List<String>> desc = TCOManager.getRedeemCodeDesc();
        codeAdapter.replaceData(codeList);
        productAdapter.replaceData(productList);
        // Resets the selection to the first product on each load; with an empty product list,
        // selectProduct returns early and selectedProduct keeps its earlier value.
        selectProduct(0);
        descAdapter.replaceData(desc);
    }

    private void showActivateDialog(int position) {
        // Ignores positions outside the current code list, so a bad index never reaches the
        // dialog.
        if (position < 0 || codeList == null || position >= codeList.size()) {
            return;
        }

        // Asks "Activate this recharge code?"; the listener stores only the position and reads
        // codeList when the user confirms.
        CKUtil.showAlertDialog(CKUtil.createCommonDialog("", "确定激活该充值码吗？", "取消", "立即激活", true, true, this, null, new ActivateCodeConfirmListener(this, position)), false);
    }

    private void selectProduct(int position) {
        if (position < 0 || productList == null || position >= productList.size()) {
            return;
        }
        selectedProduct = productList.get(position);
        // Passes the list and the chosen index to the product adapter, then shows that product's
        // price.
        productAdapter.replaceData(productList, position);
        setPriceText(selectedProduct.price);
    }

    private void setPriceText(int price) {
        if (pricePreviewTextView == null) {
            return;
        }
        // NfcUtil.formatRMBPrice converts the raw price, and the result is shown between "¥" and
        // "元".
        String p = "¥" + NfcUtil.formatRMBPrice(price) + "元";
        pricePreviewTextView.setText(p);
    }

    @Override
    public final void onInternalDestroy() {
        AccountManager.getInstance().removeEventListener(this);
        EventPublisher.removeObserver(this);
        super.onInternalDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }

        // Closes only when the request code matches, the result code is the result screen's
        // RESULT_CODE and "isSuccess" is true; any other result leaves the screen open so the user
        // can try again.
        if (requestCode == chargeRequestCode && resultCode == KoreanTrafficCardChargeResultActivity.RESULT_CODE && data.getBooleanExtra("isSuccess", false)) {
            finish();
        }
    }

    private void startCharge() {
        if (selectedProduct == null) {
            return;
        }
        // A guest sees a prompt to log in before charging; its confirm button starts the WeChat
        // login through LoginButtonListener.
        if (!AccountManager.getInstance().isLoggedIn()) {
            CKUtil.showAlertDialog(CKUtil.createCommonDialog("",
                    "请登录之后\n进行充值操作", "取消", "立即登录", true, true, this, null, new LoginButtonListener(this)), false);
            return;
        }
        // The empty-text progress stays up until PrepayCallback dismisses it on either error or
        // response.
        showProgress("");
        CardApi.cardPrepay(selectedProduct.pid, new PrepayCallback(this));
    }

    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose loginPurpose) {
        // Only a login with the TCOPay purpose, such as the one LoginButtonListener starts, closes
        // the progress here; logins for other purposes leave it.
        if (loginPurpose != BaseLoginHandler.LoginPurpose.TCOPay) {
            return;
        }
        dismissProgress();
    }

    @Override
    public void onAccountFailedToRefreshInfo(String method) {

    }

    @Override
    public void onAccountFailedToLogIn(String method) {
        // A failed login closes the progress whatever its purpose, so Back works again.
        dismissProgress();
    }

    @Override
    public void onAccountLoggedOut() {

    }

    @Override
    public void onAccountRefreshInfo() {

    }

    @Override
    public void onObserverEvent(String event, Object data) {
        switch (event) {
            case "WechatOnPayResp":
                if (data instanceof PayResp) {
                    PayResp resp = (PayResp) data;
                    // On success, extData is parsed as JSON and its "prepay_id" and "price" go to
                    // the result screen. A user cancel shows "Cancelled", and any other code shows
                    // a retry message with the error code appended.
                    if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                        if (resp.extData != null) {
                            JSONObject json = JSONObject.parseObject(resp.extData);
                            if (json != null) {
                                String changeCode = json.getString("prepay_id");
                                int price = json.getInteger("price");
                                KoreanTrafficCardChargeResultActivity.startActivityForResult(KoreanTrafficCardChargeActivity.this, chargeRequestCode, changeCode, price, null);
                            }
                        }
                    } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        CKUtil.showCenterShortToast(KoreanTrafficCardChargeActivity.this, "已取消");
                    } else {
                        CKUtil.showCenterShortToast(KoreanTrafficCardChargeActivity.this, "充值失败，请稍后重试\n错误码：" + resp.errCode);
                    }
                }
                break;

            case "RedeemCodeStatusChanged":
                // Refreshes codes, products and descriptions, and the reload moves the selection
                // back to the first product.
                loadData();
                break;
        }
    }

    private void handlePayResp(PayResp payResp) {
        if (payResp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (payResp.extData != null) {
                JSONObject json = JSONObject.parseObject(payResp.extData);
                if (json != null) {
                    String changeCode = json.getString("prepay_id");
                    int price = json.getInteger("price");
                    KoreanTrafficCardChargeResultActivity.startActivityForResult(KoreanTrafficCardChargeActivity.this, chargeRequestCode, changeCode, price, null);
                }
            }
        } else if (payResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            CKUtil.showCenterShortToast(KoreanTrafficCardChargeActivity.this, "已取消");
        } else {
            CKUtil.showCenterShortToast(KoreanTrafficCardChargeActivity.this, "充值失败，请稍后重试\n错误码：" + payResp.errCode);
        }
    }

    /**
     * A static nested class that keeps an explicit reference to the activity and the tapped
     * position.
     */
    private static final class ActivateCodeConfirmListener implements DialogInterface.OnClickListener {
        final KoreanTrafficCardChargeActivity activity;
        final int position;

        ActivateCodeConfirmListener(KoreanTrafficCardChargeActivity activity, int position) {
            this.activity = activity;
            this.position = position;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            RedeemCodeStatusEntity.RedeemCodeEntity entity = activity.codeList.get(position);
            // The activation path sends a null change code, a price of 0 and the code entity,
            // while the payment path sends the prepay id and price with a null entity.
            KoreanTrafficCardChargeResultActivity.startActivityForResult(activity, KoreanTrafficCardChargeActivity.chargeRequestCode, null, 0, entity);
        }
    }

    private static final class LoginButtonListener implements DialogInterface.OnClickListener {
        final KoreanTrafficCardChargeActivity activity;

        LoginButtonListener(KoreanTrafficCardChargeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // "Logging in..." stays up until onAccountLoggedIn with TCOPay or
            // onAccountFailedToLogIn dismisses it.
            activity.showProgress("正在登录中...");
            AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.TCOPay, false);
        }
    }

    private static final class PrepayCallback extends ResultCallback<CKHTTPJsonResponse> {
        final KoreanTrafficCardChargeActivity activity;

        PrepayCallback(KoreanTrafficCardChargeActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onError(Request request, Exception e) {
            // Both callback paths dismiss the progress first, so Back is never left blocked after
            // the request ends.
            this.activity.dismissProgress();
            CKUtil.showCenterShortToast(this.activity, "充值失败，请稍后重试");
        }

        @Override
        public final void onResponse(CKHTTPJsonResponse resp) {
            this.activity.dismissProgress();
            if (resp.isRespOK()) {
                // resp.data is mapped to WeChatPrepayEntity; if launchWeChatPay returns false, a
                // generic failure toast is shown, while a server-side error shows the server's msg
                // instead.
                if (!WeChatManager.launchWeChatPay(resp.data.toJavaObject(WeChatPrepayEntity.class))) {
                    CKUtil.showCenterShortToast(this.activity, "充值失败，请稍后重试");
                }
            } else {
                CKUtil.showCenterShortToast(this.activity, resp.msg);
            }
        }
    }
}
