/*
 * Issues or refreshes the transit card from a web request carrying cid and id_ep. These come from
 * extras for non-VIEW intents, or from the URI query for VIEW intents. Once both are present, the
 * reactive service, built without a progress dialog, hands events to handleEvent. handleEvent
 * chooses a new issue or a config save based on the current CardManager instance. Service errors
 * and exceptions share retryCount and restart the service up to five times before a dialog is
 * shown, and closing that dialog finishes the activity. cardId and epId must be set before
 * startProccess, since handleEvent reads them.
 */
package kr.telvimex.tcohce.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.comm.ResponseStatus;
import kr.telvimex.hcecard.network.session.CardConfigSaveTask;
import kr.telvimex.hcecard.network.web.WebCardStatusUpdate;
import kr.telvimex.hcecard.util.FileStorage;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import com.garmetro.map.R;
import kr.telvimex.tcohce.Util.AppLogger;
import kr.telvimex.tcohce.Util.ByteUtil;
import kr.telvimex.tcohce.Util.CardServiceReactiveJava;

public class WEBCardStatusUpdateActivity extends Activity
{
    public static CallbackEvent lastEvent;

    private Activity hostActivity;
    private ResponseStatus cardStatus = ResponseStatus.INIT;
    private String cardId = null;
    private String epId = null;
    private int retryCount = 0;
    CardServiceReactiveJava cardService;

    public WEBCardStatusUpdateActivity()
    {
        super();

        cardService = new CardServiceReactiveJava(this)
                .setNoProgressDialog(true)
                .setCardServiceConsumer(this::handleEvent)
                .setFailConsumer(this::onServiceError)
                .setExceptionConsumer(this::onException);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardactivation);

        hostActivity = this;

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        try
        {
            // A non-VIEW launch must carry both values as extras. No extras gives -1, and a
            // missing value gives -3.
            if (!Intent.ACTION_VIEW.equals(intent.getAction()))
            {
                if (bundle != null)
                {
                    cardId = bundle.getString("cid");
                    epId = bundle.getString("id_ep");

                    AppLogger.debug("Data Received - CID : %s / ID_EP : %s", cardId, epId);

                    if (cardId != null && epId != null)
                    {
                        cardService.startProccess();

                        // Returning here keeps the VIEW branch below from also running for an
                        // extras launch.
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
                // For VIEW, both values come from query parameters, and a missing one gives -2. An
                // intent with no data leaves u null, so the call throws and lands in the -405
                // catch.
                Uri u = intent.getData();

                cardId = u.getQueryParameter("cid");
                epId = u.getQueryParameter("id_ep");

                AppLogger.debug("Data Received - CID : %s / ID_EP : %s", cardId, epId);

                if (cardId != null && epId != null)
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
                ex.printStackTrace();
            }
        }
        catch(Exception ex)
        {
            showMessage("오류 (-404)", "알 수 없는 오류가 발생하였습니다.");
            ex.printStackTrace();
        }
    }

    private void handleEvent(CallbackEvent evt)
    {
        // Both ids are parsed as hex strings into the byte arrays that the network tasks take.
        byte[] reqCardId = ByteUtil.HexStringtoBytes(cardId);
        byte[] reqEpId = ByteUtil.HexStringtoBytes(epId);

        // 이미 만들어진 카드가 있는지 체크하여 분기 처리함
        CardManager manager = CardManager.getInstance();


        // A null instance means no card is stored, so a new issue is requested.
        if (manager != null)
        {
            // The stored counter string is compared with epId. A different value means another
            // card, so local storage is reset before a new issue is requested. A matching value
            // only runs CardConfigSaveTask.
            if (!manager.getCounterString().equals(epId))
            {
                AppLogger.debug("이미 카드 정보가 있지만, 다른 카드 번호이므로 신규 발급 요청을 합니다. (CID : [%s] / ID_EP : [%s]", cardId, epId);

                new FileStorage().reset();
                new WebCardStatusUpdate(reqCardId, reqEpId, evt).execute();

                return;
            }

            AppLogger.debug("이미 카드 정보가 있습니다. 잔액 업데이트를 요청합니다. (CID : [%s] / ID_EP : [%s]", cardId, epId);

            CardConfigSaveTask task = new CardConfigSaveTask(reqCardId, reqEpId, evt);
            task.execute();
        }
        else
        {
            AppLogger.debug("신규 발급 요청 (CID : [%s] / ID_EP : [%s]", cardId, epId);

            new WebCardStatusUpdate(reqCardId, reqEpId, evt).execute();
        }
    }

    private void onServiceError(CardServiceError e)
    {
        // retryCount is shared with onException and post-incremented, so the log shows 0 to 4.
        // When the count has reached 5, the sixth failure overall shows the dialog instead. Each
        // retry reruns startProccess with the same cardId and epId.
        if (retryCount < 5)
        {
            AppLogger.warn("실패하였습니다. 재시도 합니다. (재시도 횟수 : %d)", retryCount++);
            cardService.startProccess();
        }
        else
        {
            showMessage("오류!",
                    "교통카드 발급 중 오류가 발생하였습니다.\n\n" +
                            "오류 코드 : " + e.getErrorCode() + "\n" + e.getErrorMessage()
            );
        }

    }

    private void onException(Exception e)
    {

        // This uses the same budget as onServiceError, so any mix of errors and exceptions stops
        // after five retries in total.
        if (retryCount < 5)
        {
            AppLogger.warn("실패하였습니다. 재시도 합니다. (재시도 횟수 : %d)", retryCount++);
            cardService.startProccess();
        }
        else
        {
            showMessage("오류!", "교통카드 발급 중 예기치 못한 오류가 발생하였습니다.\n\n" + e.toString());
        }
    }

    private void showMessage(String title, String message)
    {
        // Callbacks may come from any thread, so the dialog is routed through runOnUiThread.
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
        // Finishing on close means a retry-exhausted failure needs a fresh launch to try again.
        finish();
    }
}
