/*
 * Drives the Korean transit card home screen: it shows the stored card's balance, the redeem-code
 * badge and NFC setup warnings, and routes taps to charging, refund, records, help pages and card
 * refresh or recovery. Card data lives in TCOManager, and each view is rebuilt from it in onResume
 * and again when EventPublisher posts "NfcCardInfoChanged" or "RedeemCodeStatusChanged". NFC
 * readiness runs in order: register the AID if needed, ask to become the default payment app, then
 * offer the system NFC settings if the reader is off. Recovery may first need a WeChat login,
 * whose result returns through the AccountListener callbacks and restarts recovery.
 */
package com.garmetro.map.activity.nfc;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKWebActivity;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.manager.tco.CardRecoveryTask;
import com.garmetro.map.manager.tco.CardStatusQueryTask;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.manager.tco.TcoRefreshTask;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.network.ReportApi;
import com.garmetro.map.service.HCE_Service;
import com.garmetro.map.thirdPart.Analytics;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.EventObserver;
import com.garmetro.map.utils.EventPublisher;
import com.garmetro.map.utils.FrescoManager;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.BottomDialog;
import com.garmetro.map.view.CkWebMoreOptionView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Service.TCOHCE;

public class KoreanTrafficCardMainActivity extends BaseKoreanTrafficCardActivity implements AccountListener, EventObserver {

    public static final String USER_HOME = "user_home";
    public static final String MAIN_VIEW = "main_view";
    public static final String ROUTE_BANNER = "route_banner";
    public static final String ROUTE_PROMPT = "route_prompt";
    public static final String ROUTE_DETAIL = "route_detail";
    public static final String LOGOUT_PROMPT = "logout_prompt";

    public static final String FROM = "from";
    public static final String LOGIN = "login";

    /**
     * Key for the progress dialog that startCharge opens and dismisses, so both calls target the
     * same dialog.
     */
    private static final String REDEEM_CODE_PROGRESS_ID = "redeem_code_progress_id";

    /**
     * Request code for the charge screen; onActivityResult reacts to no other code.
     */
    private static final int REQUEST_CODE_CHARGE = 9999;

    private TextView balanceText;

    private TextView balanceTitle;

    private View registerDefaultPaymentContainer;
    private View promptEnableNfcContainer;
    private ImageView redeemCodeStatusImage;

    /**
     * Views are rebuilt on every return to the foreground, so changes made on other screens
     * (charging, NFC settings) show up without an event.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateWarningViews();
        refreshBalance();
        updateRedeemCodeStatus();
    }

    /**
     * Layout and listeners are set up first; checkNfcAndPrompt and the intent extras are handled
     * only after the observers are registered.
     */
    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);
        setContentView(R.layout.activity_korean_traffic_card);
        this.balanceTitle = (TextView) findViewById(R.id.tvBalanceTitle);
        this.balanceText = (TextView) findViewById(R.id.balance);
        this.registerDefaultPaymentContainer = findViewById(R.id.registerAsDefaultPaymentContainer);
        this.promptEnableNfcContainer = findViewById(R.id.promptEnableNFCContainer);
        this.redeemCodeStatusImage = (ImageView) findViewById(R.id.redeemCodeStatusImage);

        SimpleDraweeView introImage = (SimpleDraweeView) findViewById(R.id.ivCard);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) introImage.getLayoutParams();
        // Card image keeps a 343:216 aspect ratio
        int imageTotalWidth = CKUtil.getScreenWidth(this) - CKUtil.dip2px(16);
        // Example: with a 1080 px screen and 48 px for the 16 dp margin, the width is 1032 and the
        // height is 1032 / 343 * 216 = 649.89, truncated to 649.
        int imageTotalHeight = (int) (imageTotalWidth / 343d * 216d);
        params.height = imageTotalHeight;
        introImage.setLayoutParams(params);
        FrescoManager.setImageUri(introImage, "http://static.example/image/tco/intro.png", imageTotalWidth, imageTotalHeight, getResources().getDrawable(R.drawable.default_icon), null);

        findViewById(R.id.do_charge).setOnClickListener(clickListener);
        findViewById(R.id.do_refund).setOnClickListener(clickListener);
        findViewById(R.id.get_records).setOnClickListener(clickListener);
        findViewById(R.id.custom_serivce).setOnClickListener(clickListener);
        findViewById(R.id.intro).setOnClickListener(clickListener);
        findViewById(R.id.how_to_use).setOnClickListener(clickListener);
        findViewById(R.id.faq).setOnClickListener(clickListener);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(this.clickListener);
        findViewById(R.id.buttonTitleRight).setOnClickListener(this.clickListener);
        findViewById(R.id.tvRegisterAsDefaultPayment).setOnClickListener(this.clickListener);
        findViewById(R.id.tvPromptEnableNFC).setOnClickListener(this.clickListener);
        // Both registrations must match the removals in onInternalDestroy, or this activity keeps
        // getting account and card events after it is gone.
        AccountManager.getInstance().addEventListener(this);
        EventPublisher.addObserver(this, "NfcCardInfoChanged");
        EventPublisher.addObserver(this, "RedeemCodeStatusChanged");

        checkNfcAndPrompt();

        Intent intent = this.getIntent();
        if (intent != null) {
            // The entry event is logged only for users who have no card yet and arrived with a
            // "from" extra.
            if (TCOManager.getCard() == null && intent.hasExtra(FROM)) {
                String from = intent.getStringExtra(FROM);
                HashMap<String, String> property = new HashMap<>(2);
                property.put(FROM, from);
                Analytics.onEvent("enter_traffic_card_page", property);
            }
            // A true "login" extra opens the refresh/recover menu at once, without a tap on the
            // title button.
            if (intent.getBooleanExtra(LOGIN, false)) {
                showCardOptionsDialog();
            }
        }
    }

    @Override
    public final void onInternalDestroy() {
        // Observers are removed before the superclass teardown, so no event reaches views that are
        // being destroyed.
        EventPublisher.removeObserver(this);
        AccountManager.getInstance().removeEventListener(this);
        super.onInternalDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CHARGE:
                // After a successful charge the card can now have a positive balance, so NFC
                // readiness is checked again. checkNfcAndPrompt skips cards with zero balance.
                if (resultCode == RESULT_OK) {
                    updateWarningViews();
                    checkNfcAndPrompt();
                }
                break;
        }
    }

    /**
     * With no card, 0 is shown and the title stays normal. A card below 2000 turns the title red
     * with a top-up prompt. For example, 1999 shows the warning and 2000 does not.
     */
    private void refreshBalance() {
        TCOCard card = TCOManager.getCard();

        boolean balanceNotEnough = false;
        if (card == null) {
            this.balanceText.setText(NfcUtil.getCurrencyString(0));
        } else {
            int balance = card.getBalance();
            this.balanceText.setText(NfcUtil.getCurrencyString(balance));
            if (balance < 2000) {
                balanceNotEnough = true;
            }
        }

        if (balanceNotEnough) {
            this.balanceTitle.setTextColor(Color.RED);
            this.balanceTitle.setText("余额不足，请及时充值");
        } else {
            this.balanceTitle.setTextColor(Color.BLACK);
            this.balanceTitle.setText("余额");
        }
    }

    private void updateRedeemCodeStatus() {

        // This guard lets the method run safely even if the view was not found in the layout.
        if (this.redeemCodeStatusImage == null) {
            return;
        }

        // The normal-code image takes priority; the gift image shows only when there is no normal
        // code, and the badge hides when there are neither.
        if (TCOManager.hasNormalRedeemCode()) {
            this.redeemCodeStatusImage.setImageResource(R.drawable.traffic_redeem_code_normal);
            this.redeemCodeStatusImage.setVisibility(View.VISIBLE);
        } else if (TCOManager.hasGiftRedeemCodes()) {
            this.redeemCodeStatusImage.setImageResource(R.drawable.traffic_redeem_code_gift);
            this.redeemCodeStatusImage.setVisibility(View.VISIBLE);
        } else {
            this.redeemCodeStatusImage.setVisibility(View.GONE);
        }
    }

    /**
     * At most one warning bar is shown, and the default-payment warning takes priority over the
     * NFC warning.
     */
    private void updateWarningViews() {
        if (NfcUtil.needShowDefaultPaymentWarning()) {
            this.registerDefaultPaymentContainer.setVisibility(View.VISIBLE);
            this.promptEnableNfcContainer.setVisibility(View.GONE);
        } else if (NfcUtil.needShowNFCWarning()) {
            this.registerDefaultPaymentContainer.setVisibility(View.GONE);
            this.promptEnableNfcContainer.setVisibility(View.VISIBLE);
        } else {
            this.registerDefaultPaymentContainer.setVisibility(View.GONE);
            this.promptEnableNfcContainer.setVisibility(View.GONE);
        }
    }

    private void showEnableNfcDialogAgain() {
        this.showEnableNfcDialog();
    }

    /**
     * Unlike checkNfcAndPrompt, this runs whether or not a card exists, because it is started by
     * the user tapping the default-payment prompt.
     */
    private void checkNfcSetup() {
        prepareNfcPayment(new KoreanTrafficCardMainActivity.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                showEnableNfcDialog();
            }
        });
    }

    /**
     * Setup is started automatically only when a card exists with a balance above 0; otherwise
     * nothing is asked of the user.
     */
    private void checkNfcAndPrompt() {
        TCOCard card = TCOManager.getCard();
        if (card == null) {
            return;
        }
        if (card.getBalance() <= 0) {
            return;
        }

        this.prepareNfcPayment(new KoreanTrafficCardMainActivity.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                // The result code is ignored; showEnableNfcDialog decides for itself by checking
                // whether the reader is on.
                showEnableNfcDialog();
            }
        });
    }

    /**
     * Does nothing when the NFC reader is already enabled; otherwise the confirm button opens the
     * system NFC settings screen.
     */
    protected final void showEnableNfcDialog() {
        if (NfcUtil.isNFCReaderEnabled()) {
            return;
        }
        CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                "开启手机 NFC 功能",
                "点击立即开启，将手机 NFC 功能打开，开启后才能正常使用手机交通卡",
                "取消",
                "立即开启",
                true,
                true,
                this,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                        KoreanTrafficCardMainActivity.this.startActivity(intent);
                    }
                }), false);
    }

    /**
     * A failed AID registration is reported with the card number (when there is a card) and shown
     * to the user, but the flow still goes on to the default-payment step. The callback runs
     * either with the result of the system default-payment request or with RESULT_OK straight away
     * when the app is already the default.
     */
    private void prepareNfcPayment(final KoreanTrafficCardMainActivity.ResultCallback callback) {
        if (!NfcUtil.isAIDsRegistered()) {
            if (TCOHCE.registerSelectAID(this, HCE_Service.class) == false) {
                // 提交报告
                final HashMap<String, String> map = new HashMap<>();
                TCOCard card = TCOManager.getCard();
                if (card != null) {
                    map.put("number", card.getNumber());
                }
                ReportApi.reportMessage("nfc error", "Failed to register aid!", map);
                NfcUtil.showResultHud(this, "注册 AID 失败，您可能无法正常使用交通卡，请联系客服。");
            }
        }

        if (!NfcUtil.isDefaultPaymentApp()) {
            TCOHCE.setDefaultPaymentApp(this, HCE_Service.class, new com.gun0912.tedonactivityresult.listener.OnActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    callback.onResult(resultCode);
                }
            });
        } else {
            callback.onResult(RESULT_OK);
        }
    }

    // Balance refreshes within 10 seconds of the last one are skipped
    static long lastRefreshTime = 0;

    /**
     * Example: a refresh succeeds at time T, and a second tap at T+9 s only shows "updated"
     * without any network call. A tap at T+10 s queries again. The timestamp is set only on
     * success, so a failed refresh can be retried at once.
     */
    private void refreshCardBalance() {
        long curTime = Calendar.getInstance().getTimeInMillis();
        if (curTime - lastRefreshTime < 10000) {
            NfcUtil.showResultHud(this, "已更新");
            return;
        }

        // The redeem-code status is re-queried as well. Its result arrives through the
        // "RedeemCodeStatusChanged" event, not here.
        TCOManager.getRedeemCodeStatus(true, null);
        this.showProgress("更新中...");
        TCOCard card = TCOManager.getCard();
        TcoRefreshTask refreshTask = new TcoRefreshTask();
        refreshTask.start(card.getCid(), card.getNumber(), card.getFlag(), new TcoRefreshTask.RefreshCallback() {
            @Override
            public void onRefreshSuccess(int balance) {
                dismissProgress();
                lastRefreshTime = Calendar.getInstance().getTimeInMillis();
                // Storing the new balance in TCOManager is what refreshes the screen, through the
                // card-changed event handled in onObserverEvent.
                TCOManager.setCardBalance(balance);
                NfcUtil.showResultHud(KoreanTrafficCardMainActivity.this, "已更新");
            }

            @Override
            public void onRefreshFailed(CardServiceError error) {
                dismissProgress();
                NfcUtil.showResultHud(KoreanTrafficCardMainActivity.this, "更新失败，请稍后重试\n(错误代码: CR-" + error.getErrorCode() + ")");
            }
        });
    }

    /**
     * When the user is logged out, this only starts a WeChat login tagged Tco. onAccountLoggedIn
     * then dismisses the progress and calls recoverCard again, which takes the logged-in branch.
     */
    private void recoverCard() {
        if (!AccountManager.getInstance().isLoggedIn()) {
            showProgress("正在登录中...");
            AccountManager.getInstance().loginWithWechat(BaseLoginHandler.LoginPurpose.Tco, false);
        } else {
            showProgress("正在恢复中...");
            CardRecoveryTask cardRecoveryTask = new CardRecoveryTask();
            cardRecoveryTask.start(false, new CardRecoveryTask.RecoverCallback() {
                @Override
                public void onNoCardToRecover() {
                    dismissProgress();
                    showSuccessDialog("", "暂无可恢复的卡片");
                }

                @Override
                public void onRecoverFailed(String errorCode, String errorMessage) {
                    dismissProgress();
                    showFailureDialog("恢复失败, 请稍后重试!", "错误代码：" + errorCode);
                }

                @Override
                public void onRecoverSuccess(String cid, String number, String flag, String question, int balance) {
                    dismissProgress();
                    // The recovered card is tied to the current user's CKID and stored as the
                    // active card. The success dialog adds a top-up warning when the balance is
                    // 2000 or less.
                    TCOCard card = new TCOCard(AccountManager.getInstance().getUserCKID(), cid, number, flag, question, balance);
                    TCOManager.setCard(card);
                    String msg = "卡内余额: " + NfcUtil.getCurrencyString(balance);
                    if (balance <= 2000) {
                        msg += "\n当前余额不足，为保证正常使用，请立即充值";
                    }
                    showSuccessDialog("卡片恢复成功", msg);
                    updateWarningViews();
                }
            });
        }
    }

    /**
     * The single option's label follows three cases: refresh the balance when a card exists,
     * recover when logged in, or log in and recover. isRefresh is copied into a final local so the
     * anonymous listener can read it.
     */
    private void showCardOptionsDialog() {
        boolean hasCard = TCOManager.getCard() != null;

        String optionText = hasCard ? "刷新余额" : AccountManager.getInstance().isLoggedIn() ? "恢复卡片" : "登录并恢复卡片";
        final boolean isRefresh = hasCard;
        new BottomDialog.Builder(this)
                .addOption(optionText, 0xFF67BEB6, new BottomDialog.OptionClickListener() {
                    @Override
                    public void onOptionClick() {
                        if (isRefresh) {
                            refreshCardBalance();
                        } else {
                            recoverCard();
                        }
                    }
                })
                .create().show();
    }

    /**
     * A field initializer, so it is built before onInternalCreate attaches it to the views.
     */
    SingleClickListener clickListener = new SingleClickListener(200) {
        @Override
        public void onSingleClick(View view) {
            switch (view.getId()) {
                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                case R.id.buttonTitleRight:
                    showCardOptionsDialog();
                    break;
                case R.id.do_charge:
                    startCharge();
                    break;
                case R.id.do_refund:
                    openRefundPage();
                    break;
                case R.id.get_records:
                    openTransactionRecords();
                    break;
                case R.id.custom_serivce:
                    openAssistantChat();
                    break;
                case R.id.intro:
                    openIntroPage();
                    break;
                case R.id.how_to_use:
                    openHowToUsePage();
                    break;
                case R.id.faq:
                    openFaqPage();
                    break;
                case R.id.tvRegisterAsDefaultPayment:
                    checkNfcSetup();
                    break;
                case R.id.tvPromptEnableNFC:
                    showEnableNfcDialogAgain();
                    break;
            }
        }
    };

    /**
     * The charge screen opens only after a fresh redeem-code status query. If the reply belongs to
     * a different account than the current one, the query is repeated and the progress dialog
     * stays open until a reply for the current user arrives.
     */
    private void startCharge() {
        showProgressDialog(REDEEM_CODE_PROGRESS_ID, null);

        TCOManager.getRedeemCodeStatus(false, new CardStatusQueryTask.CardStatusListener() {
            @Override
            public void onSuccess(RedeemCodeStatusEntity response, String ckid) {
                if (AccountManager.getInstance().isCurrentUserCKID(ckid)) {
                    dismissProgressDialog(REDEEM_CODE_PROGRESS_ID);
                    startActivityForResult(new Intent(KoreanTrafficCardMainActivity.this, KoreanTrafficCardChargeActivity.class), REQUEST_CODE_CHARGE);
                } else {
                    startCharge();
                }
            }

            @Override
            public void onError(String errorCode, String errorMessage, String ckid) {
                if (AccountManager.getInstance().isCurrentUserCKID(ckid)) {
                    dismissProgressDialog(REDEEM_CODE_PROGRESS_ID);
                    NfcUtil.showResultHud(KoreanTrafficCardMainActivity.this, errorMessage);
                } else {
                    startCharge();
                }
            }
        });
    }

    private void openRefundPage() {
        startActivity(new Intent(this, KoreanTrafficCardRefundActivity.class));
    }

    private void openAssistantChat() {
        ChatManager.getInstance().startAssistantChat(this, ChatManager.ChatFrom.NFC);
    }

    private void openTransactionRecords() {
        KoreanTrafficCardTransactionRecordActivity.startActivity(this, KoreanTrafficCardTransactionRecordActivity.RecordType.NFC);
    }

    private void openIntroPage() {
        this.openWebPage(AppConstants.TCO_INTRO_URL, getResources().getString(R.string.tco_intro));
    }

    private void openHowToUsePage() {
        this.openWebPage(AppConstants.TCO_HOW_TO_USE_URL, getResources().getString(R.string.tco_how_to_use));
    }

    private void openFaqPage() {
        this.openWebPage(AppConstants.TCO_FAQ_URL, getResources().getString(R.string.tco_faq));
    }

    /**
     * Every help page opens in the shared web screen with Refresh and CustomService menu entries.
     * The URL first goes through BaseRequest.getRequestUrl with no extra parameters.
     */
    private void openWebPage(String url, String title) {
        List<CkWebMoreOptionView.Type> types = new ArrayList<>(2);
        types.add(CkWebMoreOptionView.Type.Refresh);
        types.add(CkWebMoreOptionView.Type.CustomService);
        CKWebActivity.startGeneralActivity(this, BaseRequest.getRequestUrl(url, null), true, types, title);
    }


    @Override
    public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose purpose) {
        dismissProgress();
        if (purpose == BaseLoginHandler.LoginPurpose.Tco) {
            recoverCard();
        }
    }

    @Override
    public void onAccountFailedToLogIn(String msg) {
        dismissProgress();
        NfcUtil.showResultHud(this, "登录失败，请重新登录");
    }

    @Override
    public void onAccountRefreshInfo() {

    }

    @Override
    public void onAccountFailedToRefreshInfo(String msg) {

    }

    @Override
    public void onAccountLoggedOut() {

    }

    @Override
    public void onObserverEvent(String eventName, Object params) {
        switch (eventName) {
            case "NfcCardInfoChanged":
                if (TCOManager.getCard() != null) {
                    this.refreshBalance();
                }
                break;
            case "RedeemCodeStatusChanged":
                updateRedeemCodeStatus();
                break;
        }
    }

    /**
     * Carries the outcome of prepareNfcPayment: the default-payment request's result code, or
     * RESULT_OK when no request was needed.
     */
    interface ResultCallback {
        void onResult(int resultCode);
    }
}
