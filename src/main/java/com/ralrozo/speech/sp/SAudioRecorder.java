/*
 * Records microphone audio at 16000 Hz from the voice recognition source. The buffer size is fixed
 * once in the constructor. startRecording creates the recorder, which read, stop and release then
 * use until release discards it.
 */
package com.ralrozo.speech.sp;

import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Audio recorded is set to a frequency of 16000, channel configuration 16 and an encoding of 2.
 */
public class SAudioRecorder
{
    public final static int FREQUENCY = 16000;
    public final static int CHANNEL_CONFIGURATION = 0x10;
    public final static int AUDIO_ENCODING = 2;
    private final int minBufferSize;
    private int audioBufferSize;

    public int getMinBufferSize()
    {
        return minBufferSize;
    }

    public SAudioRecorder(int minBufferSize)
    {
        this.minBufferSize = minBufferSize;
        audioBufferSize = minBufferSize;
        // The platform minimum replaces the value just assigned, then is raised to the requested
        // minimum: platform 1280 with requested 4096 gives 4096, while platform 5120 gives 5120.
        audioBufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL_CONFIGURATION, AUDIO_ENCODING);
        if (audioBufferSize < minBufferSize)
        {
            audioBufferSize = minBufferSize;
        }
    }

    private AudioRecord audioRecord;

    /**
     * Must run before read, stop or release, which all use the recorder created here.
     */
    public void startRecording()
    {
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                FREQUENCY, CHANNEL_CONFIGURATION,
                AUDIO_ENCODING, audioBufferSize);
        audioRecord.startRecording();
    }

    public int read(byte[] buffer, int offset, int length)
    {
        return audioRecord.read(buffer, offset, length);
    }

    public void stop()
    {

        audioRecord.stop();
    }

    public void release()
    {
        // Stops only when getState reports 1 (AudioRecord.STATE_INITIALIZED), then frees the
        // native recorder.
        if (audioRecord.getState() == 1)
        {
            audioRecord.stop();
        }
        audioRecord.release();
        // After this, startRecording must be called again before any further read or stop.
        audioRecord = null;
    }

    public int getAudioBufferSize()
    {
        return audioBufferSize;
    }

}
