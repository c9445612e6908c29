/*
 * Wraps a caller-supplied card-service operation in a chained builder: the setters store the
 * operation, the result handlers and the dialog text, then startProccess runs it. Starting shows a
 * non-cancelable progress dialog unless that is turned off, and hands callbackEvent to the
 * operation. The operation reports back through callbackEvent, which posts to the main looper 500
 * ms later, closes the dialog and calls either the success or the fail handler. Exceptions thrown
 * while starting go to the exception handler instead.
 */
package kr.telvimex.tcohce.Util

import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import java.security.InvalidParameterException
import kr.telvimex.tcohce.Model.CallbackEvent
import kr.telvimex.tcohce.Model.CardServiceError

class CardServiceRequest(
        val context: Context?,
        val timeOut: Long = 10000
) {
    private var cardServiceConsumer: ((CallbackEvent) -> Unit)? = null
    private var successConsumer: ((ByteArray) -> Unit)? = null
    private var failConsumer: ((CardServiceError) -> Unit)? = null
    private var exceptionConsumer: ((Exception) -> Unit)? = null
    private var noProgressDialog = false

    private val progressDialog = ProgressDialog(context)
    /**
     * A null context makes construction throw here.
     */
    private val handler = Handler(context!!.mainLooper)

    private var title = "요청 중..."
    private var message = "처리 중 입니다."

    private val callbackEvent = object : CallbackEvent {
        // The operation must call this to finish the request; until then the dialog stays open.
        override fun callbackMethod(messageType: CallbackEvent.MESSAGE_TYPE?, success: Boolean, data: ByteArray?, error: CardServiceError?) {
            // Results are delivered on the main thread after a short delay
            handler.postDelayed({
                if (!noProgressDialog) {
                    progressDialog.dismiss()
                }
                if (success) {
                    AppLogger.d("Success [Data = '${data.BytesToHexString()}']")
                    // Null data on success reaches the handler as an empty array, so the success
                    // handler never sees null.
                    successConsumer?.invoke(data ?: ByteArray(0))
                } else {
                    // Failure reports must carry a non-null error, or this throws inside the
                    // posted task.
                    AppLogger.w("Fail [Error = '${error!!.errorCode} / ${error.errorMessage}']")
                    failConsumer?.invoke(error)
                }
            }, 500)
        }
    }


    fun setCardServiceMethod(cardServiceConsumer: ((CallbackEvent) -> Unit)): CardServiceRequest {
        this.cardServiceConsumer = cardServiceConsumer; return this
    }

    fun whenSuccess(successConsumer: (ByteArray) -> Unit): CardServiceRequest {
        this.successConsumer = successConsumer; return this
    }

    fun whenFail(failConsumer: (CardServiceError) -> Unit): CardServiceRequest {
        this.failConsumer = failConsumer; return this
    }

    fun whenException(exceptionConsumer: (Exception) -> Unit): CardServiceRequest {
        this.exceptionConsumer = exceptionConsumer; return this
    }

    fun setTitle(title: String): CardServiceRequest { this.title = title; return this }

    fun setMessage(message: String): CardServiceRequest { this.message = message; return this }

    fun setNoProgressDialog(noProgressDialog: Boolean): CardServiceRequest {
        this.noProgressDialog = noProgressDialog; return this
    }

    fun startProccess() {
        AppLogger.d("Start process...")
        try {
            if (cardServiceConsumer == null) {
                // Thrown so that the catch below logs it and routes it to the exception handler
                // like any other start-up error.
                throw InvalidParameterException("CardService consumer is null")
            }
            if (!noProgressDialog) {
                progressDialog.setTitle(title)
                progressDialog.setMessage(message)
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
            // Only exceptions thrown during this call are caught; results that arrive later go
            // through callbackEvent.
            cardServiceConsumer?.invoke(callbackEvent)
        } catch (e: Exception) {
            AppLogger.e(e, "Fail to startProcess")
            if (!noProgressDialog) {
                // The dialog may already be showing when the operation throws.
                progressDialog.dismiss()
            }
            exceptionConsumer?.invoke(e)
        }
    }
}
