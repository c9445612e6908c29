package kr.telvimex.hcecard.util;

import android.content.Context;

import com.scottyab.rootbeer.RootBeer;

import kr.telvimex.hcecard.Const.ServerConfig;

public final class RootDetector {
    /**
     * 루팅 여부를 확인한다. 지정된 서버 환경에서는 항상 false.
     *
     * @param context 컨텍스트
     * @return 루팅 여부
     */
    public static boolean isDeviceRooted(Context context) {
        // Environments matching isEnvironment(2, 1, 5) always report not rooted.
        if(ServerConfig.isEnvironment(2, 1, 5) == true) {
           return false;
       }

       // Uses the RootBeer check that skips the BusyBox test.
       return (new RootBeer(context)).isRootedWithoutBusyBoxCheck();
   }
}
