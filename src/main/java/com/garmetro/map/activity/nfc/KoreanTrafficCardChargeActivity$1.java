package com.garmetro.map.activity.nfc;

import android.content.DialogInterface;

import com.garmetro.map.entity.nfc.RedeemCodeStatusEntity;

/**
 * Confirm listener for activating a redeem code. It opens the result screen with the code entity
 * only, passing no prepay id and a price of zero.
 */
final class KoreanTrafficCardChargeActivity$1 implements DialogInterface.OnClickListener {
    final KoreanTrafficCardChargeActivity activity;
    final int position;

    KoreanTrafficCardChargeActivity$1(KoreanTrafficCardChargeActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The position was range-checked against codeList when the dialog was built.
        RedeemCodeStatusEntity.RedeemCodeEntity entity = activity.codeList.get(position);
        KoreanTrafficCardChargeResultActivity.startActivityForResult(activity, KoreanTrafficCardChargeActivity.chargeRequestCode, null, 0, entity);
    }
}
