/*
 * Shows the balance of the card held by TCOManager and runs the withdrawal flow for it. A tap on
 * the refund button goes to confirmRefund, which stops early when there is no card or no balance
 * and otherwise opens a confirmation dialog. On confirm, the reason picker is shown when
 * TCOManager reports no use since the last charge, and every path ends in requestRefund.
 * requestRefund runs a TcoRefundTask under a progress indicator. On success it writes the new
 * balance back to TCOManager, redraws the balance and records a refund transaction before showing
 * the result dialog.
 */
package com.garmetro.map.activity.nfc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.entity.nfc.TCOTransaction;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.manager.tco.TcoRefundTask;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.utils.nfc.NfcUtil;
import com.garmetro.map.view.BottomDialog;

import java.util.List;

public class KoreanTrafficCardRefundActivity extends BaseKoreanTrafficCardActivity {

    private TextView balanceText;

    /**
     * One listener serves both the back button and the refund button; any other view id falls
     * through with no action.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public final void onSingleClick(View view) {
            int id = view.getId();

            if (id != R.id.awesomeTitleBack) {
                if (id == R.id.tvRefund) {
                    KoreanTrafficCardRefundActivity.this.confirmRefund();
                }
            } else {
                KoreanTrafficCardRefundActivity.this.onBackPressed();
            }
        }
    };

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);
        setContentView(R.layout.activity_korean_traffic_card_refund);

        findViewById(R.id.tvRefund).setOnClickListener(this.clickListener);
        findViewById(R.id.awesomeTitleBack).setOnClickListener(this.clickListener);

        this.balanceText = findViewById(R.id.tvBalance);

        refreshBalance();
    }

    @Override
    public final void onInternalDestroy() {
        super.onInternalDestroy();
    }

    /**
     * Reads the card from TCOManager on each call instead of caching it, so calling it after
     * TCOManager.setCardBalance shows the updated amount; with no card it shows the currency
     * string for 0.
     */
    final void refreshBalance() {
        TCOCard currentCard = TCOManager.getCard();
        if (currentCard == null) {
            this.balanceText.setText(NfcUtil.getCurrencyString(0));
        } else {
            this.balanceText.setText(NfcUtil.getCurrencyString(currentCard.getBalance()));
        }
    }

    private void confirmRefund() {
        TCOCard currentCard = TCOManager.getCard();
        // Only a missing card or a balance of exactly 0 is turned away here with a hud message, so
        // neither dialog nor the refund task starts in those cases.
        if (currentCard == null || currentCard.getBalance() == 0) {
            NfcUtil.showResultHud(this, "无可提现余额");
            return;
        }

        CKUtil.showAlertDialog(CKUtil.createCommonDialog(
                "确认提现",
                "卡内余额将会全部转换为人民币并按充值原路径返还至您的微信零钱或银行卡，是否继续？",
                "取消",
                "确认提现",
                true,
                true,
                KoreanTrafficCardRefundActivity.this,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {

                        // The reason step is asked for only when TCOManager.neverUsedAfterCharge()
                        // is true; otherwise the refund goes out with an empty reason string.
                        if (TCOManager.neverUsedAfterCharge()) {
                            KoreanTrafficCardRefundActivity.this.showReasonDialog();
                        } else {
                            KoreanTrafficCardRefundActivity.this.requestRefund("");
                        }
                    }
                }
        ));
    }

    /**
     * Each option's listener captures its own reason, so tapping an option sends exactly that text
     * to requestRefund.
     */
    private void addReasonOption(BottomDialog.Builder dialogBuilder, final String reason) {
        dialogBuilder.addOption(reason,
                -9978186,
                new BottomDialog.OptionClickListener() {
                    @Override
                    public final void onOptionClick() {
                        KoreanTrafficCardRefundActivity.this.requestRefund(reason);
                    }
                });
    }

    private void showReasonDialog() {
        BottomDialog.Builder dialogBuilder = new BottomDialog.Builder(this);
        dialogBuilder.setTitle("请选择提现原因，我们将努力改善！", getResources().getColor(R.color.text_gray_color));

        // Reasons from AppConfig take precedence; the five built-in entries are used only when
        // that list is empty, and they are added into the list object AppConfig returned.
        List<String> optionaList = AppConfig.getTcoRefundReasons();
        if (optionaList.size() == 0) {
            optionaList.add("刷卡失败");
            optionaList.add("司机拒绝用手机刷卡");
            optionaList.add("尝试是否可以正常提现");
            optionaList.add("行程有变，暂不需要手机交通卡");
            optionaList.add("其他");
        }

        for (String reason : optionaList) {
            addReasonOption(dialogBuilder, reason);
        }

        BottomDialog dialog = dialogBuilder.create();
        // Touches outside the sheet do not close it, so a stray tap cannot drop the user out of
        // the reason step.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void requestRefund(String reason) {
        showProgress("正在申请提现...");

        // The card is read from TCOManager again at this point rather than reusing the one checked
        // in confirmRefund.
        new TcoRefundTask().start(TCOManager.getCard(), reason, new TcoRefundTask.RefundCallback() {
            @Override
            public final void onRefundFinished(String errorMessage, int refundAmount, int newBalance) {

                // The progress indicator is dismissed before either branch, so it closes on
                // failure as well as on success.
                KoreanTrafficCardRefundActivity.this.dismissProgress();

                // A non-null errorMessage marks failure, and refundAmount and newBalance are then
                // ignored.
                if (errorMessage != null) {
                    KoreanTrafficCardRefundActivity.this.showFailureDialog("提现申请失败", errorMessage);
                } else {
                    // The balance must be stored before refreshBalance runs, because
                    // refreshBalance reads it back from TCOManager; the transaction then records
                    // the same newBalance alongside refundAmount.
                    TCOManager.setCardBalance(newBalance);
                    KoreanTrafficCardRefundActivity.this.refreshBalance();

                    TCOTransaction transaction = new TCOTransaction();
                    transaction.setType("refund");
                    transaction.setAmount(refundAmount);
                    transaction.setBalance(newBalance);
                    TCOManager.onTransactionHappen(transaction);

                    String message = "退款将会在 24 小时内返回到您的微信零钱或者银行卡中，敬请留意。\n如有疑问，请联系客服处理";
                    KoreanTrafficCardRefundActivity.this.showSuccessDialog("提现成功", message);
                }

            }
        });

    }
}
