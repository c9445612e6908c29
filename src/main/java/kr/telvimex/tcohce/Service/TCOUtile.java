/*
 * Stores and reads two boolean card settings through PreferenceUtil's secure preference methods.
 * Setters log and return false when the write throws; getters fall back to false when no value is
 * stored.
 */
package kr.telvimex.tcohce.Service;

import android.content.Context;

import kr.telvimex.hcecard.util.PreferenceUtil;
import kr.telvimex.tcohce.Util.AppLogger;

public class TCOUtile {


    public static boolean setCardShow(Context context, boolean isExist){

        boolean result = true;

        try{
            PreferenceUtil.putSecureBoolean(context, "TCO_CARD_SHOW", isExist);
        }catch(Exception e){
            AppLogger.error(e);
            result = false;
        }

        return result;
    }

    public static boolean getCardShow(Context context){

        boolean result = PreferenceUtil.getSecureBoolean(context, "TCO_CARD_SHOW", Boolean.FALSE);

        return result;
    }


    public static boolean setCardVibration(Context context, boolean isVibration){

        boolean result = true;

        try{
            PreferenceUtil.putSecureBoolean(context, "TCO_CARD_VIBRATION", isVibration);
        }catch(Exception e){
            AppLogger.error(e);
            result = false;
        }

        return result;
    }

    public static boolean getCardVibration(Context context){

        // The key must match the one setCardVibration writes, or the stored value is never read.
        boolean result = PreferenceUtil.getSecureBoolean(context, "TCO_CARD_VIBRATION", Boolean.FALSE);

        return result;
    }

}
