/*
 * Applies a balance update from a web request whose payload is a single data string. It is read
 * from extras for non-VIEW intents, or from the URI query for VIEW intents. When it is present,
 * the reactive service starts without a progress dialog. handleEvent then passes the unchanged
 * string and the CallbackEvent to a WebBalanceUpdate task. There is no retry: the first error or
 * exception is shown in a dialog, and closing any dialog finishes the activity.
 */
package kr.telvimex.tcohce.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import kr.telvimex.hcecard.network.web.WebBalanceUpdate;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import com.garmetro.map.R;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.CardServiceReactiveJava;

public class WEBUpdateActivity extends Activity
{
    public static CallbackEvent lastEvent;

    private String requestData = null;
    CardServiceReactiveJava cardService;

    public WEBUpdateActivity()
    {
        super();

        cardService = new CardServiceReactiveJava(this)
                .setNoProgressDialog(true)
                .setCardServiceConsumer(this::handleEvent)
                .setFailConsumer(this::onServiceError)
                .setExceptionConsumer(this::onException);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardactivation);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        try
        {
            if (!Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                if (bundle != null)
                {
                    // A non-VIEW launch needs a data extra. No extras gives -1, and a null value
                    // gives -3. The returns stop the VIEW branch from also running.
                    requestData = bundle.getString("data");

                    AppLogger.debug("Called (" + requestData + ")");

                    if (requestData != null)
                    {
                        cardService.startProccess();

                        return;
                    }
                    else
                    {
                        showMessage("오류 (-3)", "잘못된 접근 입니다.");
                        return;
                    }
                }
                else
                {
                    showMessage("오류 (-1)", "잘못된 접근 입니다.");
                    return;
                }
            }

            try
            {
                Uri u = intent.getData();
                // A VIEW launch reads the data query parameter, and a missing one gives -2. An
                // intent with no data throws here and is reported as -405.
                requestData = u.getQueryParameter("data");

                if (requestData != null)
                {
                    cardService.startProccess();
                }
                else
                {
                    showMessage("오류 (-2)", "잘못된 접근 입니다.");
                }
            }
            catch(Exception ex)
            {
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
        // Every path that calls startProccess sets requestData first. It is handed over as-is,
        // with no parsing in this class.
        WebBalanceUpdate balanceUpdate = new WebBalanceUpdate(requestData, evt);
        balanceUpdate.execute();
    }

    private void onServiceError(CardServiceError e)
    {
        // The error code and message from the CardServiceError are appended to a fixed
        // charge-failure text.
        showMessage("오류!",
                "교통카드 충전 중 오류가 발생하였습니다.\n\n" +
                "오류 코드 : " + e.getErrorCode() + "\n" + e.getErrorMessage()
        );
    }

    private void onException(Exception e)
    {
        showMessage("오류!", "교통카드 충전 중 예기치 못한 오류가 발생하였습니다.\n\n" + e.toString());
    }

    private void showMessage(String title, String message)
    {
        // runOnUiThread lets callbacks from any thread show the dialog safely on the UI thread.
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
        // Every dialog ends the activity, so a failed update needs a fresh launch to try again.
        finish();
    }
}
