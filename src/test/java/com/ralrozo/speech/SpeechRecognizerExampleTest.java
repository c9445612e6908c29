package com.ralrozo.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.garmetro.map.standin.speech.SpeechServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The speech library's example: a recognizer streams audio read from a file (through Robolectric's
 * AudioRecord shadow) to the stand-in recognition server and prints its partial and final results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowFrontEnd.class)
public class SpeechRecognizerExampleTest {

    /** 16 kHz 16-bit mono: 0.3 s silence, 0.5 s tone, 0.4 s pause, 0.6 s tone, 1 s silence. */
    static File writeSampleFile() throws IOException {
        File f = File.createTempFile("speech-sample", ".pcm");
        double[][] parts = {{0.3, 0}, {0.5, 0.3}, {0.4, 0}, {0.6, 0.5}, {1.0, 0}};
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            long t = 0;
            for (double[] p : parts) {
                for (int i = 0; i < (int) (p[0] * 16000); i++, t++) {
                    short v = (short) (p[1] * 32767 * Math.sin(2 * Math.PI * 440 * t / 16000.0));
                    out.writeByte(v & 0xFF);
                    out.writeByte((v >> 8) & 0xFF);
                }
            }
        }
        return f;
    }

    @Test
    public void recognizesAudioFromAFile() throws Exception {
        SpeechServer server = SpeechServer.startServer();
        File sample = writeSampleFile();
        final InputStream audio = new FileInputStream(sample);
        // the microphone: Robolectric's AudioRecord reads the file, then silence
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                    int n = audio.read(data, offset, size);
                    if (n <= 0) {
                        java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
                        return size;
                    }
                    return n;
                } catch (Exception e) {
                    return -1;
                }
            }
        });

        final List<String> partials = new ArrayList<>();
        final String[] result = new String[1];
        final int[] error = {0};
        final CountDownLatch done = new CountDownLatch(1);
        SpeechRecognizer recognizer = SpeechRecognizer.getSpeechRecognizer(RuntimeEnvironment.getApplication(), "EXAMPLE");
        recognizer.setAddress(server.address());
        recognizer.setSpeechRecognitionListener(new SpeechRecognitionListener() {
            @Override public void onReadyForSpeech() { System.out.println("ready for speech"); }
            @Override public void onBeginningOfSpeech() { System.out.println("speech begins"); }
            @Override public void onRmsChanged(float rms) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { System.out.println("speech ends"); }
            @Override public void onError(int code) { error[0] = code; System.out.println("error " + code); done.countDown(); }
            @Override public void onPartialResults(String partial) { partials.add(partial); System.out.println("partial: " + partial); }
            @Override public void onResults(String text) { result[0] = text; System.out.println("final: " + text); done.countDown(); }
        });
        recognizer.startListening();
        assertTrue("no result in time", done.await(30, TimeUnit.SECONDS));
        recognizer.close();
        server.stop();
        ShadowAudioRecord.clearSource();

        assertEquals(0, error[0]);
        assertFalse(partials.isEmpty());
        // computed from the audio: two tones make two voiced parts; at least the 1.1 s of tone arrived
        assertTrue(result[0], result[0].contains("2 voiced parts"));
        double seconds = Double.parseDouble(result[0].substring(0, result[0].indexOf('s')));
        assertTrue(result[0], seconds >= 1.1 && seconds < 3.0);
    }
}
