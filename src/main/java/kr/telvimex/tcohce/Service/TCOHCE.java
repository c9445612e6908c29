/*
 * Bridges the host card emulation service and the card logic. Each incoming APDU goes to a fresh
 * ApduDispatcher and its response message is returned; NFC registration and default checks for the
 * module's application identifiers happen in the payment category. A static started flag ties the
 * session calls together: processStart sets it, processCommandApdu calls processStart when it is
 * unset, and processFinish clears it. Registration and all default checks take their identifiers
 * from getAIDList, so they always cover the same set.
 */
package kr.telvimex.tcohce.Service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.cardemulation.HostApduService;

import com.gun0912.tedonactivityresult.TedOnActivityResult;

import java.util.ArrayList;
import java.util.List;

import kr.telvimex.hcecard.APDU.ApduDispatcher;
import kr.telvimex.hcecard.Service.Services.ForegroundService;
import kr.telvimex.tcohce.Model.TCOHCEMessage;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.PowerSaverHelper;

public class TCOHCE {

    /**
     * Read on each APDU to decide whether session setup must run first; set by processStart and
     * cleared by processFinish.
     */
    private static boolean started = false;

    public static void processStart(Context context) {
        AppLogger.debug("processStart Called");

        // The foreground service is requested only while power saving is on; otherwise the session
        // is simply marked started.
        if ( PowerSaverHelper.getPowerSaveState(context) == PowerSaverHelper.PowerSaveState.ON) {
            ForegroundService.requestForeground(context);
        }

        started = true;
    }

    public static TCOHCEMessage processCommandApdu(Context context, byte[] data) {

        if( !started ) {
            processStart(context);
        }

        try {
            long tick = System.currentTimeMillis();

            AppLogger.debug("APDU REV <<< " + ByteUtil.BytesToHexString(data));

            // A new dispatcher is built for every APDU, so no dispatcher object is reused between
            // commands.
            ApduDispatcher handler = new ApduDispatcher(context);
            TCOHCEMessage msg = handler.dispatch(data);

            // Elapsed milliseconds for the dispatch, logged next to the response.
            long diff = System.currentTimeMillis() - tick;
            AppLogger.debug("APDU SND >>> " + ByteUtil.BytesToHexString(msg.getSendAPDU()) + " (" + diff + ")");

            return msg;
        }
        catch (Exception e) {
            // Any failure, including a null message from dispatch making getSendAPDU throw, yields
            // an Error-type message instead of an exception, so the caller always gets a message
            // back.
            AppLogger.error(e);
            return new TCOHCEMessage(TCOHCEMessage.APDU_Type.Error);
        }
    }

    public static void processFinish(Context ctx){
        final Intent stInt = new Intent(ctx, ForegroundService.class);
        stInt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        stInt.putExtra("FLAG_FOREGROUND", 2);
        ctx.startService(stInt);

        // Announces the end of the payment session to receivers of this action.
        Intent broad = new Intent("com.tcodevice.card.pay.finish");
        ctx.sendBroadcast(broad);

        // Cleared last, so the next APDU runs processStart again.
        started = false;
        AppLogger.debug("APDU kr.telvimex.tcohce.Service Finished");
    }


    /**
     * Register the AIDs of this module for the given service in the payment category.
     *
     * @param ctx
     * @param clazz
     *
     * @return true if the registration succeeded
     */
    public static boolean registerSelectAID(Context ctx, Class<? extends HostApduService> clazz) {
        AppLogger.info("TCOHCE.registerSelectAID() Called :" + clazz.getCanonicalName());

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(ctx);
        // A device without NFC has no default adapter, so registration is reported as failed.
        if (adapter == null)
            return false;
        CardEmulation cardEmulation = CardEmulation.getInstance(adapter);
        // Registers the whole list at once for the component; the platform replaces any AIDs
        // previously registered dynamically for that component and category.
        boolean result = cardEmulation.registerAidsForService(new ComponentName(ctx, clazz.getCanonicalName())
                ,CardEmulation.CATEGORY_PAYMENT, getAIDList());

        if( !result )
            AppLogger.warn("Register AID FAIL");

        return result;
    }

    public static boolean isDefaultSelectAID(Context ctx, Class<? extends HostApduService> clazz) {
        AppLogger.info("TCOHCE.isDefaultSelectAID() Called :" + clazz.getCanonicalName());

        boolean result = true;

        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(ctx);
        if (adapter == null)
            return false;
        CardEmulation cardEmulation = CardEmulation.getInstance(adapter);
        ComponentName cn = new ComponentName(ctx, clazz.getCanonicalName());

        // Every AID is checked even after a miss so each non-default one is logged; result stays
        // true only if all AIDs are default for the component.
        for (String aid : getAIDList()) {
            boolean isdefault = cardEmulation.isDefaultServiceForAid(cn,aid);

            if (!isdefault) {
                AppLogger.warn("This AID is not default in this app : " + aid);
                result = false;
            }
        }

        return result;
    }

    public static boolean isDefaultPaymentApp(Context ctx , Class<? extends HostApduService> clazz) {
        AppLogger.info("TCOHCE.isDefaultPaymentApp() Called :" + clazz.getCanonicalName());

        ComponentName cn = new ComponentName(ctx, clazz.getCanonicalName());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(ctx);
        if (adapter == null)
            return false;
        CardEmulation cardEmulation = CardEmulation.getInstance(adapter);

        // Checks the component as default for the whole payment category, not per AID as
        // isDefaultSelectAID does.
        boolean result = cardEmulation.isDefaultServiceForCategory(cn, CardEmulation.CATEGORY_PAYMENT);

        return result;
    }

    public static void setDefaultPaymentApp(Context ctx , Class<? extends HostApduService> clazz, com.gun0912.tedonactivityresult.listener.OnActivityResultListener callback) {
        AppLogger.info("TCOHCE.setDefaultPaymentApp() Called :" + clazz.getCanonicalName());

        ComponentName cn = new ComponentName(ctx, clazz.getCanonicalName());
        // Opens the system prompt asking the user to make this service the default payment
        // service. TedOnActivityResult starts it for result and delivers the user's choice to
        // callback.
        Intent intent = new Intent(CardEmulation.ACTION_CHANGE_DEFAULT);
        intent.putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT);
        intent.putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, cn);

        TedOnActivityResult.with(ctx)
                .setIntent(intent)
                .setListener(callback)
                .startActivityForResult();
    }


    /**
     * Builds a new mutable list on every call; because registration and the default checks both
     * read it, adding an AID here affects all of them.
     */
    private static List<String> getAIDList() {
        List<String> selectableAIDs = new ArrayList<String>();

        selectableAIDs.add("A0000004520001");
        selectableAIDs.add("D4100000030001");
        selectableAIDs.add("D4100000140001");
        selectableAIDs.add("D4106590100020");
        selectableAIDs.add("D410000029000001");
        selectableAIDs.add("D4100000230302");
        selectableAIDs.add("D4100000230304");
        selectableAIDs.add("D4100000260001");
        selectableAIDs.add("D4106509900020");
        selectableAIDs.add("D2760000850101");
        selectableAIDs.add("D4100000238302");

        return selectableAIDs;
    }

    public static int getModuleBuildCode(){
        return 1908062323;
    }

    public static String getModuleBuildName(){
        return "101006";
    }

}
