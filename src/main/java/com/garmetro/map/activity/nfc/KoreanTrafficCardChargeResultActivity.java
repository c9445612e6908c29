/*
 * Turns a payment or an existing redeem code into a top-up of the stored transport card, then
 * shows the outcome. A caller opens it through startActivityForResult with a prepay id, a redeem
 * code, or both. startProcess first has verifyPayment exchange the prepay id for a redeem code.
 * recharge then makes sure a card exists, recovering one if none is stored, and rechargeCard
 * redeems the code against it. Each async callback either re-enters startProcess, moves to the
 * next step, or ends in showFailure or showSuccess, which set the shared state field that gates
 * the bottom button and back navigation.
 */
package com.garmetro.map.activity.nfc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.garmetro.map.R;
import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.entity.nfc.TCOTransaction;
import com.garmetro.map.manager.ChatManager;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.tco.CardRecoveryTask;
import com.garmetro.map.manager.tco.RedeemCodeQueryTask;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.manager.tco.TcoRedeemTask;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.CustomFontTextView;

public class KoreanTrafficCardChargeResultActivity extends BaseKoreanTrafficCardActivity {


    /**
     * Values for the state field: LOADING blocks back navigation and the bottom button, FAILED
     * offers retry and a confirm-exit dialog, and SUCCESS lets the screen close directly.
     */
    static final class ChargeState {

        public static final int LOADING = 1;
        public static final int FAILED = 2;
        public static final int SUCCESS = 3;
    }

    /**
     * Intent extra keys written by startActivityForResult and read back in onInternalCreate, so
     * both sides must use the same constants.
     */
    private static String EXTRA_PREPAY_ID = "prepay_id";
    private static String EXTRA_PRICE = "price";
    private static String EXTRA_CODE = "code";


    /**
     * Passed to setResult on every exit, success or not; callers tell outcomes apart by the
     * isSuccess extra added in finishWithResult.
     */
    public static int RESULT_CODE = 1000;
    private View resultContainer;
    private ImageView statusIcon;
    private CustomFontTextView resultText;

    private View successContainer;
    private CustomFontTextView chargePriceText;
    private TextView chargeAmountText;
    private TextView balanceText;

    private View failedContainer;
    private CustomFontTextView failedStatusCodeText;
    private TextView failedMessageText;
    private TextView bottomButton;

    /**
     * Holds a redeem task only after a failure its callback marked as retryable, and is cleared on
     * success or on a non-retryable failure; the bottom button uses it to choose between this task
     * and a full restart.
     */
    private TcoRedeemTask redeemTask;
    /**
     * Last failure code, forwarded to the assistant chat and reset to null on success.
     */
    private String errorCode;


    private int state = ChargeState.LOADING;

    private String prepayId;
    private int price;
    /**
     * Comes from the launch intent or from a successful payment verification; showSuccess reads
     * its name when price is 0.
     */
    private RedeemCodeStatusEntity.RedeemCodeEntity redeemCode;

    public static void startActivityForResult(final Activity context, final int requestCode, final String prepayId, final int price, final RedeemCodeStatusEntity.RedeemCodeEntity redeemCode) {
        // With neither a prepay id nor a redeem code there is nothing to process, so the screen is
        // not opened; an empty id with a null code also returns here.
        if (TextUtils.isEmpty(prepayId) && redeemCode == null) {
            return;
        }

        final Intent intent = new Intent(context, KoreanTrafficCardChargeResultActivity.class);
        intent.putExtra(EXTRA_PREPAY_ID, prepayId);
        intent.putExtra(EXTRA_PRICE, price);
        intent.putExtra(EXTRA_CODE, redeemCode);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);

        this.setContentView(R.layout.activity_korean_traffic_card_charge_result);
        // This binds the view fields. It must run after setContentView and before
        // bindListeners, which reads bottomButton.
        this.initViews();
        this.bindListeners();

        Intent intent = getIntent();
        this.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
        // A missing price extra defaults to 0, which showSuccess treats as a redeem-code top-up
        // and labels with the code name instead of an amount.
        this.price = intent.getIntExtra(EXTRA_PRICE, 0);
        this.redeemCode = (RedeemCodeStatusEntity.RedeemCodeEntity) intent.getSerializableExtra(EXTRA_CODE);

        // Starts the async chain at once; state is already LOADING, so back presses are ignored
        // until a result arrives.
        this.startProcess();
    }

    private void initViews() {
        this.resultContainer = this.findViewById(R.id.resultContainer);
        this.statusIcon = (ImageView) this.findViewById(R.id.ivChargeResultIcon);
        this.resultText = (CustomFontTextView) this.findViewById(R.id.tvChargeResultText);

        this.successContainer = this.findViewById(R.id.successContainer);
        this.chargePriceText = (CustomFontTextView) this.findViewById(R.id.chargePrice);
        this.chargeAmountText = (TextView) this.findViewById(R.id.tvChargeAmountNum);
        this.balanceText = (TextView) this.findViewById(R.id.tvBalanceNum);

        this.failedContainer = this.findViewById(R.id.failedContainer);
        this.failedStatusCodeText = (CustomFontTextView) this.findViewById(R.id.tvFailedStatusCode);
        this.failedMessageText = (TextView) this.findViewById(R.id.tvFailedMessage);

        this.bottomButton = (TextView) this.findViewById(R.id.bottomBtn);
    }

    private void bindListeners() {
        this.findViewById(R.id.awesomeTitleBack).setOnClickListener(this.clickListener);
        this.findViewById(R.id.tvAssistantText).setOnClickListener(this.clickListener);
        this.findViewById(R.id.taAssistantIcon).setOnClickListener(this.clickListener);
        this.bottomButton.setOnClickListener(this.clickListener);
    }

    /**
     * One listener serves all four clickable views and dispatches on the view id.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(final View v) {
            switch (v.getId()) {
                case R.id.awesomeTitleBack:
                    KoreanTrafficCardChargeResultActivity.this.onBackPressed();
                    return;
                case R.id.bottomBtn:
                    // startProcess hides this button while loading, and this check also stops a
                    // click from starting a second chain during that time.
                    if (KoreanTrafficCardChargeResultActivity.this.state == ChargeState.LOADING) {
                        // ignore
                        return;
                    } else if (KoreanTrafficCardChargeResultActivity.this.state == ChargeState.FAILED) {
                        // With no kept task, the failure came from verification, card recovery or
                        // a non-retryable redeem, so the whole chain restarts; otherwise the kept
                        // task's finishTask is called instead of starting over.
                        if (KoreanTrafficCardChargeResultActivity.this.redeemTask == null) {
                            KoreanTrafficCardChargeResultActivity.this.startProcess();
                        } else {
                            KoreanTrafficCardChargeResultActivity.this.redeemTask.finishTask();
                        }
                    } else {
                        KoreanTrafficCardChargeResultActivity.this.onBackPressed();
                    }
                    return;
                case R.id.taAssistantIcon:
                case R.id.tvAssistantText:
                    // The last error code is sent as the chat's opening text after a fixed label.
                    ChatManager.getInstance().startAssistantChat(KoreanTrafficCardChargeResultActivity.this, ChatManager.ChatFrom.TCO_CHARGE_FAILED, "充值错误码：" + errorCode);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Picks the next step from whichever input remains. Example: launched with a prepay id and no
     * code, it calls verifyPayment; on success the id is nulled and redeemCode is set, so the
     * second call takes the recharge branch. With neither input the activity just finishes.
     */
    private void startProcess() {
        this.setState(ChargeState.LOADING);
        // Hides the result views from any earlier attempt, so a retry starts from a blank screen.
        this.bottomButton.setVisibility(View.GONE);
        this.resultContainer.setVisibility(View.GONE);

        // 先校验支付
        if (!TextUtils.isEmpty(this.prepayId)) {
            this.verifyPayment(this.prepayId);
            return;
        }

        // 已有兑换码，直接充值
        if (this.redeemCode != null) {
            this.recharge(this.redeemCode.code);
            return;
        }

        this.finish();
    }

    /**
     * 验证支付
     */
    private void verifyPayment(String prepayId) {
        this.showProgress("支付校验中...");

        new RedeemCodeQueryTask().start(prepayId, new RedeemCodeQueryTask.RedeemCodeListener() {

            @Override
            public void onFinishFailed(String errorCode, String message) {
                KoreanTrafficCardChargeResultActivity.this.dismissProgress();
                KoreanTrafficCardChargeResultActivity.this.showFailure(errorCode, message);
            }

            @Override
            public void onFinishSuccess(RedeemCodeStatusEntity.RedeemCodeEntity redeemCode) {
                // Clearing the prepay id stops the re-entered startProcess from verifying the same
                // payment again, and a later retry goes straight to recharge with the obtained
                // code.
                KoreanTrafficCardChargeResultActivity.this.prepayId = null;
                KoreanTrafficCardChargeResultActivity.this.redeemCode = redeemCode;
                KoreanTrafficCardChargeResultActivity.this.startProcess();
            }
        });
    }

    /**
     * 充值
     */
    private void recharge(String code) {
        this.showProgress("开卡中...");

        // A null card means no card is stored locally yet.
        final TCOCard card = TCOManager.getCard();

        // 如果没有开过韩国卡，先开卡
        if (card == null) {

            // The recovered card is saved through TCOManager.setCard before redeeming, so later
            // runs find it and take the else branch.
            new CardRecoveryTask().start(true, new CardRecoveryTask.RecoverCallback() {
                @Override
                public void onRecoverSuccess(String qrCode, String cardSn, String cardAlias, String channel, int balance) {
                    KoreanTrafficCardChargeResultActivity.this.dismissProgress();

                    // The new card is tied to the current account's id together with the recovered
                    // fields.
                    TCOCard card = new TCOCard(AccountManager.getInstance().getUserCKID(), qrCode, cardSn,
                            cardAlias, channel, balance);
                    TCOManager.setCard(card);

                    // 充值
                    KoreanTrafficCardChargeResultActivity.this.rechargeCard(card, code);
                }

                @Override
                public void onNoCardToRecover() {

                }

                @Override
                public void onRecoverFailed(String errorCode, String message) {
                    KoreanTrafficCardChargeResultActivity.this.dismissProgress();
                    KoreanTrafficCardChargeResultActivity.this.showFailure(errorCode, message);
                }
            });
        } else {
            this.rechargeCard(card, code);
        }
    }

    private void rechargeCard(TCOCard card, String code) {
        this.showProgress("充值中...");

        // Kept in a final local so the failure callback can hand this same instance to redeemTask
        // for a retry.
        final TcoRedeemTask task = new TcoRedeemTask();
        task.start(card, code, new TcoRedeemTask.RedeemCallback() {
            @Override
            public void onRedeemSuccess(RedeemCodeStatusEntity.RedeemCodeEntity redeemCode, int balance, int chargeAmount) {
                KoreanTrafficCardChargeResultActivity.this.dismissProgress();

                KoreanTrafficCardChargeResultActivity.this.redeemTask = null;
                // 更新余额
                TCOManager.setCardBalance(balance);

                // 添加一条充值流水
                TCOTransaction transaction = new TCOTransaction();
                transaction.setType("charge");
                transaction.setAmount(chargeAmount);
                transaction.setBalance(balance);
                // The extra JSON keeps the redeemed code and its name under the keys code and
                // code_name, stored as a string on the transaction.
                JSONObject extra = new JSONObject();
                extra.put("code", redeemCode.code);
                extra.put("code_name", redeemCode.name);
                transaction.setExtra(extra.toJSONString());

                TCOManager.onTransactionHappen(transaction);

                KoreanTrafficCardChargeResultActivity.this.showSuccess(chargeAmount, balance);
            }

            @Override
            public void onRedeemFailed(String errorCode, String message, boolean canRetry) {
                KoreanTrafficCardChargeResultActivity.this.dismissProgress();

                // canRetry decides whether the bottom button later resumes this task or restarts
                // the whole process.
                if (canRetry) {
                    KoreanTrafficCardChargeResultActivity.this.redeemTask = task;
                } else {
                    KoreanTrafficCardChargeResultActivity.this.redeemTask = null;
                }

                KoreanTrafficCardChargeResultActivity.this.showFailure(errorCode, message);
            }
        });
    }

    private void showFailure(String errorCode, String message) {
        this.setState(ChargeState.FAILED);
        this.errorCode = errorCode;

        this.resultContainer.setVisibility(View.VISIBLE);
        this.successContainer.setVisibility(View.GONE);
        this.failedContainer.setVisibility(View.VISIBLE);


        this.statusIcon.setImageResource(R.drawable.tco_charge_status_failed);
        this.resultText.setText("充值失败");

        // bottom
        this.bottomButton.setVisibility(View.VISIBLE);
        this.bottomButton.setText("重试");
        this.bottomButton.setBackgroundResource(R.drawable.tco_charge_status_bottom_retry);

        this.failedStatusCodeText.setText("错误码 " + errorCode);
        // Hidden when the code is null or empty, so a failure that has only a message shows no
        // error-code line.
        this.failedStatusCodeText.setVisibility(TextUtils.isEmpty(errorCode) ? View.GONE : View.VISIBLE);

        this.failedMessageText.setText(message);
        // An empty message likewise hides its line, leaving only the icon and the failure title.
        this.failedMessageText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    private void showSuccess(int amount, int balance) {
        this.setState(ChargeState.SUCCESS);
        this.errorCode = null;

        this.resultContainer.setVisibility(View.VISIBLE);
        this.failedContainer.setVisibility(View.GONE);
        this.successContainer.setVisibility(View.VISIBLE);

        this.statusIcon.setImageResource(R.drawable.tco_charge_status_success);
        this.resultText.setText("充值成功");

        // bottom
        this.bottomButton.setVisibility(View.VISIBLE);
        this.bottomButton.setText(this.getResources().getString(R.string.finish));
        this.bottomButton.setBackgroundResource(R.drawable.tco_charge_status_bottom_finish);

        StringBuilder priceText = new StringBuilder();
        // A price of 0 marks a redeem-code top-up, so the code name is shown; otherwise NfcUtil
        // formats the price between a yuan sign and suffix. Amount and balance are formatted as
        // won.
        if (this.price == 0) {
            // 兑换码
            priceText.append(this.redeemCode.name);
        } else {
            priceText.append("¥");
            priceText.append(NfcUtil.formatRMBPrice(this.price));
            priceText.append("元");
        }
        this.chargePriceText.setText(priceText);
        this.chargeAmountText.setText(NfcUtil.formatKRPrice(amount) + "韩元");
        this.balanceText.setText(NfcUtil.formatKRPrice(balance) + "韩元");
    }

    private void setState(final int state) {
        this.state = state;
    }

    @Override
    public void onBackPressed() {
        // While loading, back is ignored, so the user cannot leave mid-verification or mid-redeem;
        // the title back button also routes here.
        if (this.state == ChargeState.LOADING) {
            return;
        }

        if (this.state == ChargeState.FAILED) {
            // On failure, leaving needs confirmation: only the confirm button has a listener that
            // finishes, and cancel leaves the screen open.
            CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                    "",
                    "充值未成功，确认退出吗？",
                    "取消",
                    "确认",
                    true,
                    true,
                    this,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            KoreanTrafficCardChargeResultActivity.this.finishWithResult();
                        }
                    }
            ));
            return;
        }

        this.finishWithResult();
    }

    private void finishWithResult() {
        Intent intent = getIntent();
        // Reuses the launching intent, so the caller gets its original extras back plus the
        // isSuccess flag.
        intent.putExtra("isSuccess", this.state == ChargeState.SUCCESS);
        setResult(KoreanTrafficCardChargeResultActivity.RESULT_CODE, intent);
        finish();
    }

}
