package com.garmetro.map.utils.nfc;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.widget.Toast;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.service.HCE_Service;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kr.telvimex.tcohce.Model.TCOHCEMessage;
import kr.telvimex.tcohce.Service.TCOHCE;

/**
 * NFC state of the device (reader, default payment service, registered AIDs) and the formatting
 * of the transit card's amounts, dates and rides.
 */
public final class NfcUtil {

    private static Context context() {
        return CKMapApplication.getContext();
    }

    private static NfcAdapter adapter() {
        try {
            return NfcAdapter.getDefaultAdapter(context());
        } catch (Exception e) {
            return null;
        }
    }

    /** The device has an NFC controller that can emulate a card. */
    public static boolean hasNFCReader() {
        Context ctx = context();
        if (ctx == null) return false;
        PackageManager pm = ctx.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_NFC)
                && pm.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)
                && adapter() != null;
    }

    public static boolean isNFCReaderEnabled() {
        NfcAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The payment AIDs are registered for HCE_Service. */
    public static boolean isAIDsRegistered() {
        NfcAdapter adapter = adapter();
        if (adapter == null) return false;
        try {
            List<String> aids = CardEmulation.getInstance(adapter).getAidsForService(
                    new ComponentName(context(), HCE_Service.class), CardEmulation.CATEGORY_PAYMENT);
            return aids != null && !aids.isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isDefaultPaymentApp() {
        if (adapter() == null) return false;
        try {
            return TCOHCE.isDefaultPaymentApp(context(), HCE_Service.class);
        } catch (Exception e) {
            return false;
        }
    }

    /** A card is held but taps won't reach it because another app is the default payment service. */
    public static boolean needShowDefaultPaymentWarning() {
        return hasNFCReader() && TCOManager.getCard() != null && isNFCReaderEnabled() && !isDefaultPaymentApp();
    }

    public static boolean needShowNFCWarning() {
        return hasNFCReader() && TCOManager.getCard() != null && !isNFCReaderEnabled();
    }

    public static void showResultHud(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** Won, e.g. "12,500韩元". */
    public static String getCurrencyString(int amount) {
        return formatKRPrice(amount) + "韩元";
    }

    /** Won with thousands separators, e.g. "12,500". */
    public static String formatKRPrice(int amount) {
        return new DecimalFormat("#,##0").format(amount);
    }

    /** A price in fen as yuan, e.g. 1250 gives "12.5" and 1000 gives "10". */
    public static String formatRMBPrice(int fen) {
        return new DecimalFormat("0.##").format(fen / 100.0);
    }

    public static String getDateStr(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ts));
    }

    public static String getDateTimeStr(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }

    public static String getRideKindString(int rideKind) {
        if (rideKind == TCOHCEMessage.RIDE_KIND_GET_ON) return "上车";
        if (rideKind == TCOHCEMessage.RIDE_KIND_GET_OFF) return "下车";
        return "乘车";
    }

    /** Transfers are told on boarding only. */
    public static boolean needTransferInfo(int rideKind) {
        return rideKind == TCOHCEMessage.RIDE_KIND_GET_ON;
    }

    /** Shows the result of a tap: the ride, transfer, time and the amount paid. */
    public static void showNFCPaySuccessResult(int rideKind, boolean transfer, long ts, int amount, boolean fromTap) {
        StringBuilder sb = new StringBuilder(getRideKindString(rideKind)).append("成功");
        if (transfer && needTransferInfo(rideKind)) sb.append("（换乘）");
        sb.append("\n").append(getDateTimeStr(ts));
        sb.append("\n扣款 ").append(getCurrencyString(amount));
        if (TCOManager.getCard() != null) sb.append("\n余额 ").append(getCurrencyString(TCOManager.getCard().getBalance()));
        showResultHud(context(), sb.toString());
    }
}
