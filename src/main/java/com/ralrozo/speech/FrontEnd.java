/*
 * Loads the native ClientFrontEnd library when the class is first initialized and exposes its
 * functions as native methods for connecting, configuring, handling processing steps identified by
 * pID on byte audio buffers, and disconnecting; all behaviour lives in native code.
 */
package com.ralrozo.speech;

public class FrontEnd {

    static {
        System.loadLibrary("ClientFrontEnd");
    }

    public native int ClientFrontEndConnect(String address, String port, int language);

    public native int ClientFrontEndConfiguration(ASRConfiguration ASRConfiguration);

    public native int ClientFEProcRESET(int pID);

    public native int ClientFEProcSTART(int pID, int VAD_status, int timeoutValue, int ASRRunMode, int startMode);

    public native int ClientFEProcRUN(int pID, byte[] inputAudioData, OutputInform outputPtr, byte[] outData, int sizeInputAudio, int sizeOutputBuffer);

    public native int ClientFEProcRELEASE(int pID);

    public native void ClientFrontEndDisconnect();
}
