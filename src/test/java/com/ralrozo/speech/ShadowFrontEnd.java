package com.ralrozo.speech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native ClientFrontEnd library (libClientFrontEnd.so, a device library that can't
 * be had on the JVM), as a Robolectric shadow of FrontEnd: the audio passes through unchanged and
 * the end of speech is found by level, once the configured pause (EPD_EndPauseFrameTh, in 10 ms
 * frames) follows voiced audio. As SpeechRecognizer calls it, the second argument of
 * ClientFEProcRUN is the output buffer and the fourth the input audio.
 */
@Implements(FrontEnd.class)
public class ShadowFrontEnd {
    private static final int WORK_OUT_DATA = 1;
    private static final int DONE = 2;

    private int endPauseFrames = 60;
    private boolean voiceSeen;
    private int pauseMs;

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("ClientFrontEnd")
    }

    @Implementation
    protected int ClientFrontEndConnect(String address, String port, int language) {
        return 0;
    }

    @Implementation
    protected int ClientFrontEndConfiguration(ASRConfiguration conf) {
        if (conf.EPD_EndPauseFrameTh > 0) endPauseFrames = conf.EPD_EndPauseFrameTh;
        return 0;
    }

    @Implementation
    protected int ClientFEProcRESET(int pID) {
        voiceSeen = false;
        pauseMs = 0;
        return 0;
    }

    @Implementation
    protected int ClientFEProcSTART(int pID, int vadStatus, int timeoutValue, int asrRunMode, int startMode) {
        ClientFEProcRESET(pID);
        return 0;
    }

    @Implementation
    protected int ClientFEProcRUN(int pID, byte[] output, OutputInform outputInform, byte[] input, int inputSize, int outputSize) {
        int n = Math.min(inputSize, output.length) & ~1;
        System.arraycopy(input, 0, output, 0, n);
        outputInform.sizeOutput = n;
        double squares = 0;
        for (int i = 0; i + 1 < n; i += 2) {
            short v = (short) ((input[i] & 0xFF) | (input[i + 1] << 8));
            squares += (v / 32768.0) * (v / 32768.0);
        }
        boolean voiced = n > 0 && 10 * Math.log10(squares / (n / 2) + 1e-12) > -40;
        int ms = n / 32; // 16 kHz, 2 bytes a sample
        if (voiced) {
            voiceSeen = true;
            pauseMs = 0;
        } else if (voiceSeen) {
            pauseMs += ms;
        }
        return voiceSeen && pauseMs >= endPauseFrames * 10 ? DONE : WORK_OUT_DATA;
    }

    @Implementation
    protected int ClientFEProcRELEASE(int pID) {
        return 0;
    }

    @Implementation
    protected void ClientFrontEndDisconnect() {
    }
}
