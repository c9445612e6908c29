package kr.telvimex.tcohce.Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.InvalidParameterException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;

/**
 * The Java form of CardServiceRequest (Util/CardServiceRequest.kt) for the module's Java callers:
 * runs one card-service method with a progress dialog and hands its result to the success, fail or
 * exception consumer on the main thread. getResult waits for the result, for callers off the main
 * thread.
 */
public class CardServiceReactiveJava {
    private final Context context;
    private final Handler handler;
    private Consumer<CallbackEvent> cardServiceConsumer;
    private Consumer<byte[]> successConsumer;
    private Consumer<CardServiceError> failConsumer;
    private Consumer<Exception> exceptionConsumer;
    private boolean noProgressDialog = false;
    private ProgressDialog progressDialog;
    private String title = "요청 중...";
    private String message = "처리 중 입니다.";
    private volatile CountDownLatch latch = new CountDownLatch(1);
    private volatile boolean success = false;

    private final CallbackEvent callbackEvent = new CallbackEvent() {
        @Override
        public void callbackMethod(MESSAGE_TYPE msgType, final boolean isSuccess, final byte[] result, final CardServiceError error) {
            success = isSuccess;
            latch.countDown();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!noProgressDialog && progressDialog != null) progressDialog.dismiss();
                    if (isSuccess) {
                        AppLogger.d("Success [Data = '%s']", ByteUtil.BytesToHexString(result));
                        if (successConsumer != null) successConsumer.accept(result == null ? new byte[0] : result);
                    } else {
                        AppLogger.w("Fail [Error = '%d / %s']", error.getErrorCode(), error.getErrorMessage());
                        if (failConsumer != null) failConsumer.accept(error);
                    }
                }
            }, 500);
        }
    };

    public CardServiceReactiveJava(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public CardServiceReactiveJava setCardServiceConsumer(Consumer<CallbackEvent> consumer) { this.cardServiceConsumer = consumer; return this; }

    public CardServiceReactiveJava setSuccessConsumer(Consumer<byte[]> consumer) { this.successConsumer = consumer; return this; }

    public CardServiceReactiveJava setFailConsumer(Consumer<CardServiceError> consumer) { this.failConsumer = consumer; return this; }

    public CardServiceReactiveJava setExceptionConsumer(Consumer<Exception> consumer) { this.exceptionConsumer = consumer; return this; }

    public CardServiceReactiveJava setTitle(String title) { this.title = title; return this; }

    public CardServiceReactiveJava setMessage(String message) { this.message = message; return this; }

    public CardServiceReactiveJava setNoProgressDialog(boolean noProgressDialog) { this.noProgressDialog = noProgressDialog; return this; }

    public CardServiceReactiveJava startProccess() {
        AppLogger.d("Start process...");
        latch = new CountDownLatch(1);
        success = false;
        try {
            if (cardServiceConsumer == null) {
                throw new InvalidParameterException("CardService consumer is null");
            }
            if (!noProgressDialog) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle(title);
                progressDialog.setMessage(message);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
            cardServiceConsumer.accept(callbackEvent);
        } catch (Exception e) {
            AppLogger.e(e, "Fail to startProcess");
            if (!noProgressDialog && progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            latch.countDown();
            if (exceptionConsumer != null) exceptionConsumer.accept(e);
        }
        return this;
    }

    /** Waits up to timeoutMillis for the card service's answer; true when it succeeded. */
    public boolean getResult(long timeoutMillis) {
        try {
            return latch.await(timeoutMillis, TimeUnit.MILLISECONDS) && success;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
