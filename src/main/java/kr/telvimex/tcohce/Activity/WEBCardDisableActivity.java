/*
 * Handles a VIEW intent that disables the transit card. onCreate rejects any other action, then
 * starts the reactive card service built in the constructor, whose consumer passes each
 * CallbackEvent to CardService.WebCardDisable. Success, service error and exception each become a
 * dialog through showMessage. Closing any dialog finishes the activity, so every outcome ends the
 * screen.
 */
package kr.telvimex.tcohce.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import com.garmetro.map.R;
import kr.telvimex.tcohce.Service.CardService;
import kr.telvimex.tcohce.Util.CardServiceReactiveJava;

public class WEBCardDisableActivity extends Activity
{
    CardServiceReactiveJava reactiveService;

    public WEBCardDisableActivity()
    {
        super();

        // The service is built at construction, before onCreate, so onCreate can call
        // startProccess on it directly. Unlike the other web activities, it keeps a progress
        // dialog with its own title and message.
        reactiveService = new CardServiceReactiveJava(this)
                .setCardServiceConsumer(this::handleEvent)
                .setTitle("교통카드 해지")
                .setMessage("교통카드 해지 중 입니다...")
                .setSuccessConsumer(this::onSuccess)
                .setFailConsumer(this::onServiceError)
                .setExceptionConsumer(this::onException)
        ;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardactivation);

        Intent intent = getIntent();

        try
        {
            // Only ACTION_VIEW is accepted. Nothing is read from the intent, so an extras-based
            // launch gets error -1 and ends when its dialog closes.
            if (!Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                showMessage("오류 (-1)", "잘못된 접근 입니다.");
                return;
            }

            try
            {
                reactiveService.startProccess();
            }
            catch(Exception ex)
            {
                // -405 marks a failure while starting the service. The outer -404 catches anything
                // thrown earlier, such as while reading the action.
                showMessage("오류 (-405)", "알 수 없는 오류가 발생하였습니다.");
            }
        }
        catch(Exception ex)
        {
            showMessage("오류 (-404)", "알 수 없는 오류가 발생하였습니다.");
        }
    }

    private void handleEvent(CallbackEvent evt)
    {
        CardService.WebCardDisable(this, evt);
    }

    private void onSuccess(byte[] result)
    {
        showMessage("완료", "성공적으로 교통카드가 비활성화 되었습니다.");
    }

    private void onServiceError(CardServiceError e)
    {
        showMessage("오류!",
                "교통카드 비활성화 중 오류가 발생하였습니다.\n\n" +
                        "오류 코드 : " + e.getErrorCode() + "\n" + e.getErrorMessage()
        );

    }

    private void onException(Exception e)
    {
        showMessage("오류!", "교통카드 비활성화 중 예기치 못한 오류가 발생하였습니다.\n\n" + e.toString());
    }

    private void showMessage(String title, String message)
    {
        // Callbacks may arrive off the main thread. runOnUiThread posts the dialog to the UI
        // thread, or runs it at once if already there.
        runOnUiThread(() -> showAlert(title, message));
    }

    private void showAlert(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("닫기", this::onDialogClose);
        builder.show();
    }

    private void onDialogClose(DialogInterface dialog, int which)
    {
        dialog.dismiss();
        // Because the activity finishes here, every dialog is terminal, including the success one.
        finish();
    }
}
