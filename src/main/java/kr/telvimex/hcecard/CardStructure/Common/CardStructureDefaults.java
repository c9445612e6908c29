package kr.telvimex.hcecard.CardStructure.Common;

import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.tcohce.BuildConfig;

public class CardStructureDefaults {

    /**
     * Read once from the build configuration when the class loads.
     */
    public static final boolean enabled = BuildConfig.DEFAULT_FLAG;

    public static int getCardVersion() {

        // Environments 0, 1 and 4 use version 2, all others version 1.
        int environment = ServerConfig.ENVIRONMENT;
        if (environment != 0 && environment != 1 && environment != 4) {
            return 1;
        }
        return 2;

    }

    /**
     * Field order of CardRecord's colon-separated identity; CardRecord indexes 0 to 7 follow this
     * order.
     */
    public static String getFieldLayout() {
        return "ID_EP:CARD_HOLDER:DISS:DEXP:BAL_EP:NT_EP:CARD_FLAG:ID_CENTER";
    }
}
