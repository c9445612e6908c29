/*
 * Runs card operations (charge, delete, and issue or update) through CardServiceReactiveJava with
 * its progress dialog turned off, then blocks in getResult(10000) and returns that result. When
 * the card service callback fires, each operation starts a matching network or session task with
 * the callback event. Failures and exceptions become alert dialogs built on the stored context,
 * with a Korean message that names the operation. checkPendingSync first reports unsent protocols
 * and then syncs data through BackgroundService.
 */
package kr.telvimex.hcecard.Service.Services;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Service.BackgroundService;
import kr.telvimex.hcecard.network.session.CardConfigSaveTask;
import kr.telvimex.hcecard.network.web.WebBalanceUpdate;
import kr.telvimex.hcecard.network.web.WebCardDisable;
import kr.telvimex.hcecard.network.web.WebCardStatusUpdate;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.CardServiceReactiveJava;

public class CardServiceTasks {
    private Context context;
    private int retryCount = 0;

    public CardServiceTasks(Context context) { this.context = context; }

    /**
     * Returns true when nothing is pending or when both steps succeed. If sending fails, the data
     * sync is skipped and the result is false. If sending works but the sync fails, the result is
     * also false.
     */
    public boolean checkPendingSync() {
        boolean result = true;
         // 보고되지 않은 프로토콜이 있다.
        if(BackgroundService.isProtocolSendReady())
        {
            // 보고되지 않은 프로토콜을 보고 처리한다.
            if (!BackgroundService.sendProtocol()){
                AppLogger.e( "Fail to report unsent protocols retry...");
                result = false;
            }else{
                // 처리결과 동기 처리한다.
                if (!BackgroundService.syncData()){
                    AppLogger.e( "Fail to sync card data retry...");
                    result = false;
                }
            }
        }
        return result;
    }

    public boolean charge(String cardData) {
        CardServiceReactiveJava proccess = new CardServiceReactiveJava(context);
        return proccess.setNoProgressDialog(true)
                .setCardServiceConsumer((CallbackEvent event) -> {
                    // The balance update runs inside the card service callback, so it starts only
                    // once that callback fires. cardData is passed on unchanged.
                    new WebBalanceUpdate(cardData, event).execute();
                })
                .setFailConsumer((CardServiceError f) -> reportChargeError(f))
                .setExceptionConsumer((Exception e) -> reportChargeException(e))
                .startProccess()
                .getResult(10000);
    }

    /**
     * Each report helper passes a fixed Korean operation label to the shared alert builders, so
     * the same dialog text layout serves every operation.
     */
    private void reportChargeError(@NonNull CardServiceError failResult) {
        showCardError("충전", failResult);
    }

    private void reportChargeException(@NonNull Exception exception){
        showCardException("충전", exception);
    }

    /**
     * Uses the same pipeline as charge, but a successful callback starts WebCardDisable with only
     * the event, and no card data is sent.
     */
    public boolean delete(){
        CardServiceReactiveJava proccess = new CardServiceReactiveJava(context);

        return proccess.setNoProgressDialog(true)
                .setCardServiceConsumer( (CallbackEvent event) -> {
                    new WebCardDisable(event).execute();
                })
                .setFailConsumer((CardServiceError f) -> reportDeleteError(f))
                .setExceptionConsumer((Exception e) -> reportDeleteException(e) )
                .startProccess()
                .getResult(10000);
    }

    private void reportDeleteError(@NonNull CardServiceError failResult) {
        showCardError("삭제", failResult);
    }

    private void reportDeleteException(@NonNull Exception exception) {
        showCardException("삭제", exception);
    }

    /**
     * Both hex strings are converted before branching because either branch's callback captures
     * the binary forms. The stored card's counter string is compared to id_ep. A match updates the
     * config, a mismatch deletes the stored card and issues a new one, and no stored card at all
     * also means issue. For example, a stored counter "0A01" with id_ep "0a01" fails equals, which
     * is case-sensitive, so the card is deleted and reissued.
     */
    public boolean issueCard(String cid, String id_ep) {
        byte [] cid_binary = ByteUtil.HexStringtoBytes(cid);
        byte [] id_ep_binary = ByteUtil.HexStringtoBytes(id_ep);

        // 카드정보가 없거나 다른 카드 번호인 경우 신규 발급을 진행
        boolean bIssue = false;
        CardManager card_manager;

        card_manager = CardManager.getInstance();
        if (card_manager != null) {
            if (card_manager.getCounterString().equals(id_ep)) {
                AppLogger.d(  "이미 카드 정보가 있습니다. 상태 업데이트를 요청합니다. (CID : [%s] / ID_EP : [%s]", cid, id_ep);
            } else {
                AppLogger.d(  "이미 카드 정보가 있지만, 다른 카드 번호이므로 신규 발급 요청을 합니다. (CID : [%s] / ID_EP : [%s]", cid, id_ep);
                // The deletion happens before the card service process starts, so the old card is
                // already gone by the time the issue request runs, whatever its outcome.
                CardManager.deleteCard();
                bIssue = true;
            }
        } else {
            AppLogger.d( "신규 발급 요청 (CID : [%s] / ID_EP : [%s]", cid, id_ep);
            bIssue = true;
        }

        // The issue path sends both binary values to WebCardStatusUpdate, and its errors are
        // labelled as issuance.
        if (bIssue) {
            CardServiceReactiveJava proccess = new CardServiceReactiveJava(context);

            return proccess.setNoProgressDialog(true)
                    .setCardServiceConsumer((CallbackEvent event) -> {
                        new WebCardStatusUpdate(cid_binary, id_ep_binary, event).execute();
                    })
                    .setFailConsumer((CardServiceError f) -> reportIssueError(f))
                    .setExceptionConsumer((Exception e) -> reportIssueException(e))
                    .startProccess()
                    .getResult(10000);
        }
        else {
            // The update path keeps the existing card and saves config through CardConfigSaveTask,
            // with errors labelled as an information update.
            CardServiceReactiveJava proccess = new CardServiceReactiveJava(context);

            return proccess.setNoProgressDialog(true)
                    .setCardServiceConsumer((CallbackEvent event) -> {
                        new CardConfigSaveTask(cid_binary, id_ep_binary, event).execute();
                    })
                    .setFailConsumer((CardServiceError f) -> reportUpdateError(f))
                    .setExceptionConsumer((Exception e) -> reportUpdateException(e))
                    .startProccess()
                    .getResult(10000);
        }
    }

    private void reportIssueError(@NonNull CardServiceError failResult) {
        showCardError("발급", failResult);
    }

    private void reportIssueException(@NonNull Exception exception) {
        showCardException("발급", exception);
    }

    private void reportUpdateError(@NonNull CardServiceError failResult) {
        showCardError("정보 업데이트", failResult);
    }

    private void reportUpdateException(@NonNull Exception exception) {
        showCardException("정보 업데이트", exception);
    }

    /**
     * The message combines the operation label, the error code and the error message on separate
     * lines. A null label would be printed as "null".
     */
    private void showCardError(@Nullable String function, @NonNull CardServiceError failResult) {
        String message = "교통카드 " + function + " 중 오류가 발생하였습니다.\n\n"
                + "오류 코드 : " + failResult.getErrorCode() + "\n"
                + failResult.getErrorMessage();
        showAlert("오류!", message);
    }

    /**
     * toString on the exception gives its class name plus its message, so the dialog shows the
     * exception type even when the message is empty.
     */
    private void showCardException(@Nullable String function, Exception exception) {
        String message = "교통카드 " + function + " 중 예기치 못한 오류가 발생하였습니다.\n\n"
                + exception.toString();
        showAlert ("오류!", message);
    }

    /**
     * show() both creates and displays the dialog. The only button closes it through
     * dismissDialog.
     */
    private void showAlert(@Nullable String title, @NonNull String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("닫기", CardServiceTasks::dismissDialog);
        builder.show();
    }

    /**
     * The signature matches DialogInterface.OnClickListener, which allows it to be passed as a
     * method reference. The button id is ignored.
     */
    static private void dismissDialog(DialogInterface dialog,int id){
        dialog.dismiss();
    }
}
