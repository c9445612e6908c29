/*
 * Runs one speech-recognition session at a time: startListening opens the network client and a
 * message thread, and once the server signals it is ready, a record thread fills pooled buffers
 * from the microphone and starts a processing thread. The processing thread packs those bytes into
 * full frames, runs them through FrontEnd and streams the encoded output over NetClient. Network
 * callbacks, the recorder and the processor never call result callbacks directly; they queue
 * StateMessage objects that the message thread hands to the listener. A final result or an error
 * ends the message loop and calls close0. The threads coordinate only through volatile flags, the
 * state code and the shared queues.
 */
package com.ralrozo.speech;

import android.content.Context;

import com.ralrozo.speech.sp.EPDStateMessage;
import com.ralrozo.speech.sp.ErrorStateMessage;
import com.ralrozo.speech.sp.NetClient;
import com.ralrozo.speech.sp.NetworkListener;
import com.ralrozo.speech.sp.PartialResStateMessage;
import com.ralrozo.speech.sp.ResultStateMessage;
import com.ralrozo.speech.sp.SAudioRecorder;
import com.ralrozo.speech.sp.SSLSocketListener;
import com.ralrozo.speech.sp.StateMessage;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * @see SpeechRecognitionListener
 */
public class SpeechRecognizer {

    private SpeechRecognizer(Context context, String productCode, int endPauseTime) {
        this.productCode = productCode;
        this.context = context;
        // Values outside 60..80 fall back to 60, so 70 is kept while 90 or 10 both become 60.
        init(endPauseTime >= 60 && endPauseTime <= 80 ? endPauseTime : 60);
    }

    public void setSSL(boolean isSSL) {
        netClient.setSSL(isSSL, sslListener);
    }

    private SSLSocketListener sslListener = new SSLSocketListener() {
        @Override
        public Socket onCreateSSLSocket() throws Exception {
            // Uses the platform's default trust managers to verify the server certificate.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            // The no-argument createSocket returns an unconnected socket, so NetClient must
            // connect it itself.
            return sc.getSocketFactory().createSocket();
        }
    };

    /**
     * 
     * @param language ISO-639-2(kor or eng.)
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public String getProductCode() {
        return productCode;
    }

    /**
     * http header에 key/value 셋팅.
     * @param key non null
     * @param value header value
     * @return false if key is null, otherwise true
     */
    public boolean addHeader(String key, String value) {
        if (key == null)
            return false;
        if (headerMap.size() > 20)
            new IllegalStateException("Header size is over 20!!!");
        headerMap.put(key, value);

        return true;
    }

    /**
     * Called once from the constructor, so the recorder, frame buffer, front end configuration,
     * buffer pool and network listener all live for the life of the singleton.
     */
    private void init(int endPauseTime) {
        audioRecord = new SAudioRecorder(RECORD_MIN_AUDIO_BUFFER);
        // dataBuf is as large as one recorder buffer, so processFrame hands FrontEnd exactly one
        // recorder-sized frame per run.
        dataBuf = ByteBuffer.allocate(audioRecord.getAudioBufferSize());
        dataBuf.order(ByteOrder.LITTLE_ENDIAN);
        writeBuf = ByteBuffer.allocate(audioRecord.getAudioBufferSize());
        writeBuf.order(ByteOrder.LITTLE_ENDIAN);

        mClientFE = new FrontEnd();

        ASRConfiguration conf = new ASRConfiguration();
        conf.EPD_MaxSpeechDur = 2000;
        conf.EPD_MinSpeechDur = 20;
        conf.EPD_MaxWaitTime = 1000;
        conf.EPD_VoicedFrameCountTh = 12;
        conf.EPD_MinEtuCount = 3;

        conf.EPD_StartMargin = 40;
        conf.EPD_EndMargin = 60;

        conf.EPD_SizeMedianFilter = 5;
        conf.EPD_ContinousMode = 1;
        conf.EPD_NumInitialFrame = 0;
        conf.EPD_NumUselessFrame = 0;

        conf.EPD_EndPauseFrameTh = endPauseTime;
        conf.EPD_ResetPauseFrameTh = 20;

        conf.EPD_LowSnrTh = 2.5f;
        conf.EPD_HighSnrTh = 50.0f;

        mClientFE.ClientFrontEndConfiguration(conf);
        mClientFE.ClientFrontEndConnect(null, null, 16000);

        cQue = new CustomQue();
        netClient = new NetClient();
        // The listener is the network side of the session: onOpen sends the speech-start request,
        // onSpeechReady starts the record thread, and the other callbacks turn server events into
        // queued state messages.
        netClient.setNetworkListener(new NetworkListener() {
            @Override
            public void onSpeechReady() {
                start0();
            }
            
            @Override
            public void onOpen() {
                trace("Network connected");
                netClient.sendSpeechStart(productCode, netClient.generateTransactionId(), language, headerMap, 3);
            }

            @Override
            public void onMessage(int messageType, String message) {
                // Type 1 carries the final result. If the front end has not already reported end
                // of speech, an EPD message is queued first, so the listener sees onEndOfSpeech
                // before onResults. An empty result becomes error 7.
                if (messageType == 1){
                    if (!"".equals(message)){
                        if (!isOnEndSpeech){
                            isOnEndSpeech = true;
                            messageQue.add(new EPDStateMessage());
                        }
                        messageQue.add(new ResultStateMessage(message));

                    } else {
                        messageQue.add(new ErrorStateMessage(7));
                    }

                } else if (messageType == 2) {
                    messageQue.add(new PartialResStateMessage(message));

                } else {
                    StringBuilder builder = new StringBuilder();
                    builder.append("[SYS_VR]").append("[SERVER][ERROR][").append(messageType).append("]");
                    // Only server codes -1 and -2 produce a message (errors 6 and 7); any other
                    // negative code queues nothing.
                    switch (messageType) {
                        case -1:
                            messageQue.add(new ErrorStateMessage(6));
                            break;
                        case -2:
                            messageQue.add(new ErrorStateMessage(7));
                            break;
                    }
                }
            }

            @Override
            public void onError(int errorCode) {
                // Errors go straight to the listener on the network callback thread, not through
                // messageQue, because close0 right after clears that queue. Code -1 maps to 8,
                // -9998 maps to 2, and anything else maps to 4.
                if (errorCode == -1){
                    listener.onError(8);
                } else if (errorCode == -9998) {
                    listener.onError(2);
                } else {
                    listener.onError(4);
                }
                close0();

                StringBuilder builder = new StringBuilder();
                builder.append("[SYS_VR]").append("[NET][ERROR][").append(errorCode).append("]");
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                trace("Network disconnected");
                // The last partial result is promoted to a final result when the connection
                // closes. If no partial ever arrived, error 2 is queued instead. startListening
                // clears messageQue, so a message queued after the session already ended is
                // dropped.
                if (!"".equals(lastResult)){
                    messageQue.add(new ResultStateMessage(lastResult));
                } else {
                    messageQue.add(new ErrorStateMessage(2));
                }
            }
        });

        recording = false;
        processingPCM = false;
    }

    /**
     * Changes of server address.
     *
     * @param addr Server IP address:port.
     */
    public void setAddress(String addr) {
        netClient.setUri("ws://" + addr);
    }

    /**
     * Ends the current session and resets its state.
     */
    private void close0() {
        // Clearing these flags ends the record, processing and message loops at their next check.
        // Setting state back to -1 is what lets startListening run again.
        isOnEndSpeech = false;
        messageLoop = false;
        recording = false;
        processingPCM = false;

        messageQue.clear();
        netClient.stop();
        state = -1;

        trace("Session close0");
    }

    /**
     * SpeechRecognizer 객체를 반환한다. 동시에 한개의 객체만 생성한다.
     *
     * @param endPauseTime Speech recognition end detection trailing space length of.
     *                     Default is 60. range is 60~80.
     */
    public synchronized static SpeechRecognizer getSpeechRecognizer(Context context, String productCode, int endPauseTime) {
        // The instance is synchronized and shared: only the first call's context, product code and
        // end-pause time are used, and later calls return that same object. A null product code
        // still throws on every call.
        if (productCode == null) {
            throw new IllegalArgumentException("ProductCode must not be null!");
        }
        if (SpeechRecognizer.recognizer == null) {
            SpeechRecognizer.recognizer = new SpeechRecognizer(context, productCode, endPauseTime);
        }
        return SpeechRecognizer.recognizer;
    }

    /**
     * SpeechRecognizer 객체를 반환한다. 동시에 한개의 객체만 생성한다.
     */
    public synchronized static SpeechRecognizer getSpeechRecognizer(Context context, String productCode) {
        return getSpeechRecognizer(context, productCode, 60);
    }

    /**
     * Void when the speech recognition result listener added.
     */
    public void setSpeechRecognitionListener(final SpeechRecognitionListener listener) {
        this.listener = listener;
    }

    /**
     * Internal audio record buffer size.
     *
     * @return internal audio record buffer size(Byte).
     */
    public int getAudioBufferSize() {
        return this.audioRecord.getAudioBufferSize();
    }

    /**
     * Proceed to speech recognition. <br>
     * While recording from the microphone to recognize the completion of the speech processing.
     * To do this {@link #stopListening()} or {@link #cancel()} is executed, or the end is automatically detected.
     *
     * @see SpeechRecognitionListener
     */
    public void startListening() {
        // A session can start only from state -1. State then moves 0 (before onReadyForSpeech), 1
        // (listening), 3 (end of speech) and 4 (result); fileRead also sets 2. close0 resets it to
        // -1.
        if (state != -1) {
            throw new IllegalStateException("Recognition is Running[" + state + "]");
        }
        // Buffers left queued from a previous session go back to the free pool, so they are not
        // processed as new audio.
        cQue.free();
        state = 0;
        lastResult = "";
        halted = false;
        finished = false;

        // The listener must be set before this call, because it is dereferenced here with no null
        // check.
        listener.onReadyForSpeech();

        state = 1;
        isOnEndSpeech = false;
        messageQue.clear();
        messageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                messageLoop = true;
                do {
                    try {
                        // The queue does not block, so an empty poll sleeps 1 ms and retries until
                        // messageLoop is cleared.
                        StateMessage msg = messageQue.poll();
                        if (msg == null) {
                            Thread.sleep(1);
                            continue;
                        }
                        if (msg instanceof ErrorStateMessage) {
                            try {
                                listener.onError(((ErrorStateMessage) msg).getErrorCode());
                            } finally {
                                messageLoop = false;
                                close0();
                            }

                        } else if (msg instanceof EPDStateMessage) {
                            state = 3;
                            listener.onEndOfSpeech();

                        } else if (msg instanceof PartialResStateMessage) {
                            lastResult = ((PartialResStateMessage) msg).getResult();
                            listener.onPartialResults(((PartialResStateMessage) msg).getResult());

                        } else if (msg instanceof ResultStateMessage) {
                            state = 4;
                            try {
                                listener.onResults(((ResultStateMessage) msg).getResult());
                            } finally {
                                messageLoop = false;
                                close0();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (messageLoop);
            }
        });
        messageThread.setName("MessageThread");
        messageThread.start();

        // New thread objects are made per session because a Thread can be started only once. The
        // record thread is not started here; start0 runs it when the server reports onSpeechReady.
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    record();
                } finally {
                    recording = false;
                }
            }
        });
        recordThread.setName("RecordThread");

        pcmProcessThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    processFrame();
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    processingPCM = false;
                    finished = false;
                }
            }
        });
        pcmProcessThread.setName("ProcessThread");

        // If the network client fails to start, the listener gets error 2 and the method returns
        // before the loop flags are raised.
        try {
            netClient.start();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(2);
            this.close0();
            return;
        }

        // record and processFrame loop while these flags stay true; stopListening, cancel, close0
        // or the processor itself clear them.
        recording = true;
        processingPCM = true;
    }

    private void start0() {
        recordThread.start();
    }

    /**
     * Speech recording is ended, but wait for recognition results.
     */
    public void stopListening() {
        // Setting finished lets the processing thread drain the queued buffers and then send the
        // zero tail and end-of-speech. recording=false stops the microphone loop.
        finished = true;
        recording = false;
    }

    /**
     * Stops all of the current speech recognition from the server request and does not receive results.
     */
    public void cancel() {
        // halted makes both loops exit without sending the tail and keeps record from reporting
        // error 3.
        halted = true;
        close0();
    }

    /**
     * Close the {@link SpeechRecognizer}.
     */
    public synchronized void close() {
        close0();
        if (mClientFE != null) {
            // The front end channel is released and disconnected. Clearing the static instance
            // makes the next getSpeechRecognizer build a fresh recognizer.
            nCLT_STAT = -1;

            if (mFECH >= 0) {
                mClientFE.ClientFEProcRELEASE(mFECH);
            }

            mClientFE.ClientFrontEndDisconnect();
            mFECH = CLIENT_FE_INVALID_CHAN;
        }

        SpeechRecognizer.recognizer = null;
    }

    private void processFrame() {
        byte[] dataBuffer = new byte[audioRecord.getAudioBufferSize()];

        OutputInform oInform = new OutputInform();

        // Output buf
        byte[] eptBuf = new byte[5000];

        if (SPEEX_VOICE_DATA) {
            // Opens a front end channel whose handle mFECH is used by every ClientFEProcRUN call.
            // A negative handle reports error 5 and closes the whole recognizer.
            mFECH = mClientFE.ClientFEProcSTART(0, 3, 1, 20, 20);
            if (mFECH < 0) {

                StringBuilder builder = new StringBuilder();
                builder.append("[SYS_VR]").append("[FrontStart][ERROR][").append(mFECH).append("]");
                listener.onError(5);
                close();
                return;
            }
        }
        try {
            int readCountResult;
            int audioBufferStartIdx;
            int bytesRead = 0;

            DataBuffer buf;
            while (!halted && processingPCM) {
                // This waits up to 500 ms. A null result with finished set means all recorded
                // audio has been consumed, so a 4-byte zero tail is sent as the last chunk.
                buf = cQue.getDataBuffer();

                if (buf == null) {
                    if (finished) {
                        oInform.sizeOutput = 4;

                        //Tail.
                        eptBuf[0] = 0;
                        eptBuf[1] = 0;
                        eptBuf[2] = 0;
                        eptBuf[3] = 0;
                        finishSpeech(oInform, eptBuf);
                        processingPCM = false;
                    }
                    continue;
                }
                trace("processPCM 2");

                readCountResult = buf.len;

                // The bytes are copied out, so the pooled buffer can go back to the recorder at
                // once.
                System.arraycopy(buf.buffer, 0, dataBuffer, 0, buf.len);
                cQue.putFreeBuffer(buf);
                audioBufferStartIdx = 0;

                while (processingPCM && readCountResult > 0) {
                    int remaining = dataBuf.remaining();
                    // This fills dataBuf up to one full frame. With capacity N and a chunk of N
                    // bytes into an empty frame, N is not greater than N, so the else branch
                    // copies all N bytes and the frame runs. With a chunk of 1000 bytes into an
                    // empty frame, all 1000 are stored, remaining stays nonzero, and the loop ends
                    // to wait for the next chunk.
                    if (remaining > readCountResult) {
                        dataBuf.put(dataBuffer, audioBufferStartIdx, readCountResult);
                        readCountResult = 0;
                        audioBufferStartIdx = 0;

                    } else {
                        dataBuf.put(dataBuffer, audioBufferStartIdx, remaining);
                        readCountResult -= remaining;
                        audioBufferStartIdx += remaining;

                        trace("2 readCountResult:" + readCountResult + " audioBufferStartIdx:" + audioBufferStartIdx);
                    }

                    if (dataBuf.remaining() != 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // A flip happens only when the frame is full, so limit equals capacity. The
                    // next put then writes from position 0 without needing clear().
                    dataBuf.flip();

                    trace("2 position:" + dataBuf.position() + " limit:" + dataBuf.limit() + " remian:"
                            + dataBuf.remaining() + " audioBufferStartIdx:" + audioBufferStartIdx + " readCountResult:"
                            + readCountResult);

                    oInform.sizeOutput = 0;
                    nCLT_STAT = mClientFE.ClientFEProcRUN(mFECH, eptBuf, oInform, dataBuf.array(), dataBuf.limit(),
                            0);

                    trace("3 nCLT_STAT:" + nCLT_STAT);
                    // Encoded output is streamed and counted. DONE means the front end detected
                    // the end of speech. END_DATA after stopListening with nothing sent at all
                    // reports error 7. Other statuses are ignored.
                    switch (nCLT_STAT) {
                        case CLIENT_FE_WORK_OUT_DATA:
                            netClient.sendSpeechData(false, eptBuf, oInform.sizeOutput);
                            bytesRead += oInform.sizeOutput;
                            break;
                        case CLIENT_FE_DONE:
                            finishSpeech(oInform, eptBuf);
                            break;
                        case CLIENT_FE_WORK_END_DATA:
                            if (finished && bytesRead == 0) {
                                messageQue.add(new ErrorStateMessage(7));
                            }
                            break;
                    }
                }
            }
        } finally {
            // Releasing the channel and clearing recording here also stops the microphone loop
            // when the front end ends the session first.
            mClientFE.ClientFEProcRELEASE(mFECH);
            mFECH = -1;
            recording = false;

        }
    }

    private void finishSpeech(OutputInform oInform, byte[] eptBuf) {
        // The chunk flagged true is the last one sent. Setting isOnEndSpeech keeps a later server
        // result from queuing a second end-of-speech message.
        netClient.sendSpeechData(true, eptBuf, oInform.sizeOutput);
        processingPCM = false;
        trace("epdEndSpeech detection");
        isOnEndSpeech = true;
        messageQue.add(new EPDStateMessage());
    }

    /**
     * Mirrors record but reads raw PCM from a file, pacing each buffer by 100 ms, and sets state 2
     * on the first buffer.
     */
    private void fileRead() {
        FileInputStream is = null;
        try {
            trace("file reading:" + recording);
            boolean first = true;
            finished = false;

            dataBuf.clear();
            recording = true;

            pcmProcessThread.start();

            is = new FileInputStream("/sdcard/GetFrameSample1.pcm");

            DataBuffer buf = null;
            while (!halted && recording) {
                buf = cQue.getFreeBuffer();

                if (buf == null) {
                    recording = false;
                    break;
                }

                buf.len = is.read(buf.buffer, 0, buf.buffer.length);
                if (buf.len < 0) {
                    recording = false;
                    cQue.putFreeBuffer(buf);
                    continue;
                }

                if (buf.len == 0) {
                    cQue.putFreeBuffer(buf);
                    continue;
                }

                if (first) {
                    first = false;
                    state = 2;
                    listener.onBeginningOfSpeech();
                }

                cQue.putDataBuffer(buf);
                listener.onBufferReceived(buf.buffer);
                listener.onRmsChanged(computeRms(buf.buffer, buf.len));

                trace("1 readCountResult:" + buf.len + " dataQue:" + cQue.dataQue.size() + " freeQue:" + cQue.freeQue.size());
                Thread.sleep(100);
            }

            recording = false;

        } catch (Throwable e) {
            if (!halted)
                messageQue.add(new ErrorStateMessage(3));
        } finally {
            recording = false;
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void record() {
        try {
            audioRecord.startRecording();
            trace("recording:" + recording);
            DataBuffer buf = null;
            dataBuf.clear();

            long s = System.currentTimeMillis();
            // The processing thread starts only after recording has begun, within the thread that
            // onSpeechReady launched.
            pcmProcessThread.start();
            // Counts the first buffers read before onBeginningOfSpeech is reported.
            int noise = 0;
            while (!halted && recording) {
                // A null buffer means the pool is empty and more than 100 buffers are waiting, so
                // recording stops rather than grow without bound.
                buf = cQue.getFreeBuffer();

                if (buf == null) {
                    recording = false;
                    break;
                }

                // A negative read ends recording. A zero read returns the buffer to the pool and
                // reads again.
                buf.len = audioRecord.read(buf.buffer, 0, buf.buffer.length);
                if (buf.len < 0) {
                    recording = false;
                    cQue.putFreeBuffer(buf);
                    continue;
                }

                if (buf.len == 0) {
                    cQue.putFreeBuffer(buf);
                    continue;
                }

                // For noise 0, 1, 2 across the first three buffers, only the third triggers
                // onBeginningOfSpeech, after which noise stays at 3.
                if (noise<2) {
                    ++noise;

                } else if (noise == 2) {
                    ++noise;
                    listener.onBeginningOfSpeech();
                }


                // After 20000 ms this behaves like stopListening. The current buffer is still
                // queued, and the processor sends the tail once the queue drains.
                if (System.currentTimeMillis()-s >= MAX_SPEECH_DURATION) {
                    recording = false;
                    finished = true;
                }

                cQue.putDataBuffer(buf);
                listener.onBufferReceived(buf.buffer);
                listener.onRmsChanged(computeRms(buf.buffer, buf.len));
                trace("1 readCountResult:" + buf.len + " dataQue:" + cQue.dataQue.size() + " freeQue:" + cQue.freeQue.size());
            }

        } catch (Throwable t) {
            if (!halted) {
                messageQue.add(new ErrorStateMessage(3));
            }

        } finally {
            recording = false;
            if (audioRecord != null)
                audioRecord.release();
        }
    }

    /**
     * Computes a level in dB from 16-bit samples. Each sample is scaled to [-1, 1) and squared,
     * and the sum is divided by the constant 1600 whatever readCount is. Example: 1600 samples of
     * 16384 give 0.5 each, so the mean square is 0.25 and the root is 0.5, which is -6.02 dB, plus
     * 55 gives about 48.98. All-zero input gives log10(0), which is negative infinity.
     */
    private float computeRms(byte[] data, int readCount) {
        double sumVinSq = 0;
        short vin;
        double drms;
        int aOfSample;
        // 16-bit little-endian samples
        for (int i = 0; i < readCount; i += 2) {
            // Only the low byte is masked. The high byte keeps its sign through the shift, so the
            // cast to short yields the signed sample.
            aOfSample = (data[i] & 0x000000FF) | (data[i + 1] << 8);

            vin = (short) aOfSample;
            drms = (double) vin / 32768;
            sumVinSq += drms * drms;
        }
        double avgVinSq = sumVinSq / (double) 1600;
        double rmsdb = 20.0 * Math.log10(Math.sqrt(avgVinSq));
        rmsdb = rmsdb + 55;

        return (float) rmsdb;
    }

    /**
     * len is the count of valid bytes; the array itself always has the recorder buffer size.
     */
    class DataBuffer {
        int len;
        byte[] buffer;

        public DataBuffer(byte[] buffer) {

            this.buffer = buffer;
        }
    }

    /**
     * The recorder takes buffers from freeQue and queues them in dataQue; the processor consumes
     * them and returns them. The pool starts with 8, grows when empty, and kept buffers are reused
     * across sessions.
     */
    class CustomQue {
        LinkedBlockingQueue<DataBuffer> dataQue;
        ConcurrentLinkedQueue<DataBuffer> freeQue;

        public CustomQue() {
            freeQue = new ConcurrentLinkedQueue<DataBuffer>();
            dataQue = new LinkedBlockingQueue<DataBuffer>();
            for (int i = 0; i < 8; ++i) {
                freeQue.add(new DataBuffer(new byte[audioRecord.getAudioBufferSize()]));
            }
        }

        public DataBuffer getFreeBuffer() {
            DataBuffer buf = null;
            if (freeQue.isEmpty()) {
                if (dataQue.size() > 100) {
                    return null;
                }
                buf = new DataBuffer(new byte[audioRecord.getAudioBufferSize()]);
            } else {
                buf = freeQue.poll();
            }

            return buf;
        }

        public void putFreeBuffer(DataBuffer buf) {
            freeQue.add(buf);
        }

        public void putDataBuffer(DataBuffer buf) {
            dataQue.add(buf);
        }

        public DataBuffer getDataBuffer() {
            DataBuffer buf = null;
            try {
                // An interrupt is treated as a timeout and returns null.
                buf = dataQue.poll(500, TimeUnit.MILLISECONDS);

            } catch (InterruptedException e) {
            }

            return buf;
        }

        public void free() {
            DataBuffer buf = null;
            while((buf = dataQue.poll()) != null) {
                freeQue.add(buf);
            }
        }
    }

    boolean isPrivateD() {
        return DEBUG && PDEBUG;
    }

    /**
     * The body is empty, so every trace message is discarded.
     */
    private void trace(String msg) {
    }

    public void setConnectionTimeout(int connectionTimeout) {
        // Negative values throw; zero is passed on to NetClient.
        if (connectionTimeout < 0)
            throw new IllegalArgumentException("Invalid value. connectionTimeout > 0");
        netClient.setConnectionTimeout(connectionTimeout);
    }

    public void setReadTimeout(int readTimeout) {
        if (readTimeout < 0)
            throw new IllegalArgumentException("Invalid value. readTimeout > 0");
        netClient.setReadTimeout(readTimeout);
    }

    private Context context;
    private boolean DEBUG = false;
    private boolean PDEBUG = false;

    public static final String LOG_TAG = "SYS_TS";
    private static SpeechRecognizer recognizer;
    private SAudioRecorder audioRecord;
    private static final int RECORD_MIN_AUDIO_BUFFER = 3200;
    /**
     * These volatile flags are the only signals shared among the caller, network, record,
     * processing and message threads.
     */
    private volatile boolean recording;

    private NetClient netClient;
    private ByteBuffer dataBuf;
    private ByteBuffer writeBuf;
    private CustomQue cQue;
    private Thread recordThread;
    private Thread pcmProcessThread;
    private Thread messageThread;
    /**
     * Set only by cancel; it stops both audio loops for the rest of the session until
     * startListening resets it.
     */
    private volatile boolean halted = false;
    /**
     * Set by stopListening or by the recording time limit; it tells processFrame to send the tail
     * once the queue is empty.
     */
    private volatile boolean finished = false;
    private volatile boolean processingPCM = false;
    private volatile boolean messageLoop = false;
    private SpeechRecognitionListener listener;

    private static final int CLIENT_FE_INVALID_CHAN = -1;

    /**
     * Front end channel handle; -1 means no channel is open.
     */
    private int mFECH = CLIENT_FE_INVALID_CHAN;
    private FrontEnd mClientFE = null;
    private int nCLT_STAT = -1;
    private static final boolean SPEEX_VOICE_DATA = true;
    private static final boolean FILE_MODE = false;
    /**
     * Recording limit in milliseconds, compared against elapsed currentTimeMillis.
     */
    private static final int MAX_SPEECH_DURATION = 20000;

    private static final int CLIENT_FE_WORK_NO_DATA = 0;
    private static final int CLIENT_FE_WORK_OUT_DATA = 1;
    private static final int CLIENT_FE_DONE = 2;
    private static final int CLIENT_FE_RESET = 3;
    private static final int CLIENT_FE_WORK_END_DATA = 4;
    private static final int CLIENT_FE_INIT_FAIL = -2;

    /**
     * Filled by network callbacks and the record and processing threads; drained only by the
     * message thread.
     */
    private ConcurrentLinkedQueue<StateMessage> messageQue = new ConcurrentLinkedQueue<StateMessage>();

    /**
     * Holds the latest partial result, which onClose delivers as the final result.
     */
    private String lastResult = "";
    private int state = -1;

    //Server HTTP Headers
    private HashMap<String, String> headerMap = new HashMap<String, String>();
    private String productCode = "";
    private String currentTransactionId = "";
    private String language = "kor";

    /**
     * Prevents a second EPD message when both the front end and the server report the end of
     * speech.
     */
    private Boolean isOnEndSpeech = false;
}
