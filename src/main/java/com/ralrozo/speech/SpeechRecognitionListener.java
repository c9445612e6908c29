/*
 * Callback interface for speech recognition events: readiness, start and end of speech, level
 * changes, audio buffers, partial and final string results, and errors reported with int codes 2
 * through 8.
 */
package com.ralrozo.speech;

public interface SpeechRecognitionListener {
    int ERROR_NETWORK = 2;
    int ERROR_AUDIO = 3;
    int ERROR_SERVER = 4;
    int ERROR_CLIENT = 5;
    int ERROR_SPEECH_TIMEOUT = 6;
    int ERROR_NO_MATCH = 7;
    int ERROR_SERVER_BUSY = 8;

    void onReadyForSpeech();
    void onBeginningOfSpeech();
    void onRmsChanged(float rmsdB);
    void onBufferReceived(byte[] buffer);
    void onEndOfSpeech();
    void onError(int error);
    void onResults(String results);
    void onPartialResults(String partialResults);
}
