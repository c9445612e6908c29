/*
 * Shows the card's transaction records in two tabs, NFC taps and charge/refund, each backed by its
 * own list view. The static startActivity is the entry point. It asks a logged-out user to log in
 * with WeChat instead of opening the screen, and otherwise passes the chosen RecordType as a
 * serializable extra. onInternalCreate reads that extra, binds each list to its fixed type and
 * opens the matching tab. switchRecordType keeps the recordType field, the tab highlight and the
 * visibility of the two lists in step, and tab clicks go through it as well.
 */
package com.garmetro.map.activity.nfc;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garmetro.map.R;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.utils.SingleClickListener;
import com.garmetro.map.view.TextAwesome;
import com.garmetro.map.view.nfc.KoreanTrafficCardTransactionTabView;
import com.garmetro.map.view.nfc.TCOChargeRecordListView;
import com.garmetro.map.view.nfc.TCONfcRecordListView;

import java.io.Serializable;

public class KoreanTrafficCardTransactionRecordActivity
        extends BaseKoreanTrafficCardActivity {

    /**
     * The login check comes before the Intent is built. A logged-out user therefore never reaches
     * this screen from here, and after choosing login this method has already returned without
     * opening it.
     */
    public static void startActivity(final Activity activity, final RecordType recordType) {

        if (!AccountManager.getInstance().isLoggedIn()) { //logout state
            CKUtil.showAlertDialog(
                    CKUtil.createCommonDialog(R.string.tco_record_login_for_msg_dialog_text,
                            R.string.cancel, R.string.wechat_login, true,
                            activity, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is closed before the WeChat login starts, with
                                    // LoginPurpose.TcoRecord identifying why login was requested.
                                    dialog.dismiss();
                                    AccountManager.getInstance()
                                            .loginWithWechat(BaseLoginHandler.LoginPurpose.TcoRecord, true);
                                }
                            })
            );
            return;
        }

        Intent intent = new Intent(activity, KoreanTrafficCardTransactionRecordActivity.class);
        // The enum value travels as a Serializable and is read back in onInternalCreate with
        // getSerializableExtra under the same key.
        intent.putExtra(EXTRA_RECORD_TYPE, recordType);

        activity.startActivity(intent);
    }

    private static final String EXTRA_RECORD_TYPE = "record_type";

    /**
     * The NFC default is overwritten in onInternalCreate by whatever the Intent carries.
     */
    private RecordType recordType = RecordType.NFC;

    private TextAwesome titleBack;

    private TCOChargeRecordListView chargeListView;
    private TCONfcRecordListView nfcListView;
    private KoreanTrafficCardTransactionTabView tabNfc;
    private KoreanTrafficCardTransactionTabView tabRechargeRefund;

    /**
     * Tapping the tab that is already selected still calls switchRecordType, so that list's
     * onShowView runs again.
     */
    private SingleClickListener clickListener = new SingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {

                case R.id.awesomeTitleBack:
                    onBackPressed();
                    break;
                case R.id.tabNFC:
                    KoreanTrafficCardTransactionRecordActivity.this.switchRecordType(RecordType.NFC);
                    break;
                case R.id.tabRechargeRefund:
                    KoreanTrafficCardTransactionRecordActivity.this.switchRecordType(RecordType.CHARGE_REFUND);
                    break;
            }
        }
    };

    @Override
    public void onInternalCreate(Bundle savedInstanceState) {
        super.onInternalCreate(savedInstanceState);

        setContentView(R.layout.activity_korean_traffic_card_transaction_record);

        // If the extra is absent this yields null, and switchRecordType then takes its else branch
        // and shows the charge/refund list.
        this.recordType = (RecordType) getIntent().getSerializableExtra(EXTRA_RECORD_TYPE);

        this.titleBack = findViewById(R.id.awesomeTitleBack);
        this.chargeListView = findViewById(R.id.chargeListView);
        // Each list is bound to its type once, whichever tab starts visible.
        this.chargeListView.setRecordType(RecordType.CHARGE_REFUND);

        this.nfcListView = findViewById(R.id.nfcListView);
        this.nfcListView.setRecordType(RecordType.NFC);

        this.tabNfc = findViewById(R.id.tabNFC);
        this.tabRechargeRefund = findViewById(R.id.tabRechargeRefund);

        // This has to run after all four view fields are assigned, because switchRecordType
        // dereferences the tabs and both lists.
        switchRecordType(this.recordType);

        this.titleBack.setOnClickListener(this.clickListener);
        this.tabNfc.setOnClickListener(this.clickListener);
        this.tabRechargeRefund.setOnClickListener(this.clickListener);
    }

    /**
     * Repeats the view lookup, list binding and tab selection from onInternalCreate, but attaches
     * no listeners. bindListeners does that separately.
     */
    private void initViews() {
        this.titleBack = findViewById(R.id.awesomeTitleBack);
        this.chargeListView = findViewById(R.id.chargeListView);
        this.chargeListView.setRecordType(RecordType.CHARGE_REFUND);

        this.nfcListView = findViewById(R.id.nfcListView);
        this.nfcListView.setRecordType(RecordType.NFC);

        this.tabNfc = findViewById(R.id.tabNFC);
        this.tabRechargeRefund = findViewById(R.id.tabRechargeRefund);

        switchRecordType(this.recordType);
    }

    /**
     * initViews must run first, or these fields may still be null here.
     */
    private void bindListeners() {
        this.titleBack.setOnClickListener(this.clickListener);
        this.tabNfc.setOnClickListener(this.clickListener);
        this.tabRechargeRefund.setOnClickListener(this.clickListener);
    }

    /**
     * Only equality with NFC is tested, so CHARGE_REFUND and null both select the charge/refund
     * tab. Just the list made visible gets onShowView, and the other list is set to GONE so it
     * takes no layout space.
     */
    private void switchRecordType(RecordType type) {
        this.recordType = type;

        if (recordType == RecordType.NFC) {
            this.tabNfc.setItemSelected(true);
            this.tabRechargeRefund.setItemSelected(false);

            this.nfcListView.setVisibility(View.VISIBLE);
            this.chargeListView.setVisibility(View.GONE);
            this.nfcListView.onShowView();
        } else {
            this.tabNfc.setItemSelected(false);
            this.tabRechargeRefund.setItemSelected(true);

            this.nfcListView.setVisibility(View.GONE);
            this.chargeListView.setVisibility(View.VISIBLE);
            this.chargeListView.onShowView();
        }
    }

    /**
     * Each constant carries a lowercase string separate from its name(); for example,
     * CHARGE_REFUND.getValue() returns "charge_refund".
     */
    public enum RecordType implements Serializable {
        NFC("nfc"),
        CHARGE_REFUND("charge_refund");

        private String value;

        RecordType(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }
}
