package com.garmetro.map.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.constants.AppConstants;
import com.garmetro.map.manager.AppConfig;
import com.garmetro.map.manager.WeChatManager;
import com.garmetro.map.network.BaseRequest;
import com.garmetro.map.utils.ApkUtil;
import com.garmetro.map.utils.CKUtil;
import com.garmetro.map.view.AboutItemView;
import com.garmetro.map.view.TextAwesome;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.Calendar;
import java.util.HashMap;

/**
 * One listener instance serves the back icon, the four about rows and the two policy links, and
 * onClick tells them apart by view id.
 */
public class AboutUsActivity extends BaseStatelessActivity implements View.OnClickListener
{
    /**
     * Set once in onInternalCreate and read again in onClick, so the dialog copies exactly the
     * value shown in the row.
     */
    private String weChatAccountId;
    private String feedbackEmail;
    private String businessEmail;

    @Override
    protected void onInternalCreate(Bundle savedInstanceState)
    {
        // Paints the status bar white, passing the true flag on to CKUtil together with the
        // window.
        CKUtil.setStatusBarColor(this.getWindow(), Color.WHITE, true);
        setContentView(R.layout.activity_about_us);

        TextAwesome titleBack = (TextAwesome) findViewById(R.id.awesomeTitleBack);
        TextView textAppVersion = (TextView) findViewById(R.id.textAppVersion);
        AboutItemView aboutItemOfficialAccount = (AboutItemView) findViewById(R.id.aboutItemOfficialAccount);
        AboutItemView aboutItemBusinessCooperation = (AboutItemView) findViewById(R.id.aboutItemBusinessCooperation);
        AboutItemView aboutItemFeedback = (AboutItemView) findViewById(R.id.aboutItemFeedback);
        AboutItemView aboutItemCheckForUpdates = (AboutItemView) findViewById(R.id.aboutItemCheckForUpdates);

        int year = Calendar.getInstance().get(Calendar.YEAR);
        TextView tvCopyRight = (TextView) findViewById(R.id.tvCopyRight);
        tvCopyRight.setText(getResources().getString(R.string.copy_right_text, String.valueOf(year)));

        titleBack.setOnClickListener(this);
        aboutItemOfficialAccount.setOnClickListener(this);
        aboutItemBusinessCooperation.setOnClickListener(this);
        aboutItemFeedback.setOnClickListener(this);
        aboutItemCheckForUpdates.setOnClickListener(this);

        // A null or empty configured id falls back to the built-in default, so the row and the
        // copy dialog never show a blank account.
        weChatAccountId = AppConfig.getWeChatAccountID();
        if (TextUtils.isEmpty(weChatAccountId)) {
            weChatAccountId = "demo_map_official";
        }

        businessEmail = "business@mapapp.example";
        feedbackEmail = "service@mapapp.example";

        textAppVersion.setText(getString(R.string.activity_about_app_version, "5.0.0"));

        aboutItemOfficialAccount.setTextValue(weChatAccountId);
        aboutItemBusinessCooperation.setTextValue(businessEmail);
        aboutItemFeedback.setTextValue(feedbackEmail);

        CharSequence checkUpgradeText;
        // When an upgrade exists, the row shows an underlined latest-version label and the new
        // badge; otherwise it shows plain up-to-date text and clears the badge. The underline span
        // covers the whole label, from 0 to its length.
        if (CKUtil.canUpgradeAppVersion()) {
            String rawText = "最新版本 V" + AppConfig.latestAppVersion();
            checkUpgradeText = new SpannableString(rawText);
            ((SpannableString) checkUpgradeText).setSpan(new UnderlineSpan(), 0, rawText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            aboutItemCheckForUpdates.setHasNew(true);
        } else {
            checkUpgradeText = "当前为最新版";
            aboutItemCheckForUpdates.setHasNew(false);
        }
        aboutItemCheckForUpdates.setTextValue(checkUpgradeText);

        findViewById(R.id.tvPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.tvTermsOfService).setOnClickListener(this);
    }

    @Override
    protected final void onInternalDestroy()
    {

    }

    /**
     * Dispatches on view id; ids not listed reach the default branch and are ignored.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.aboutItemOfficialAccount: {
                // Passes a null image URI, unlike the two mail rows, and adds a post-copy action,
                // so the account id is already on the clipboard when WeChat opens.
                showCopyDialogWithAction(null, "账号信息",
                        AppConfig.getWeChatAccountName(), "微信号", weChatAccountId,
                        "远行地图官方微信号", "复制微信号并打开微信", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                IWXAPI iwxapi = WeChatManager.getWxAPI();
                                // If WeChat is missing, the copy has still happened; a centered
                                // toast only explains that the app cannot be opened.
                                if (iwxapi.isWXAppInstalled()) {
                                    iwxapi.openWXApp();
                                } else {
                                    CKUtil.showCenterShortToast(
                                            AboutUsActivity.this.getApplicationContext(),
                                            AboutUsActivity.this.getApplicationContext()
                                                    .getResources()
                                                    .getString(R.string.we_chat_not_install));
                                }
                            }
                        });
                break;
            }
            case R.id.aboutItemBusinessCooperation:
                showCopyDialog("res://com.garmetro.map/2131230887",
                        "联系人信息", "Ethan是地图哥", "邮箱", businessEmail,
                        "真诚期待与您合作", "复制邮箱地址");
                break;
            case R.id.aboutItemFeedback:
                showCopyDialog("res://com.garmetro.map/2131230889",
                               "联系人信息", "远行地图产品团队", "邮箱", feedbackEmail,
                               "倾听您的建议 让我们做的更好", "复制邮箱地址");
                break;
            // Checks upgrade availability again at tap time; when no upgrade is available, the tap
            // does nothing.
            case R.id.aboutItemCheckForUpdates:
                // check for upgrading
                if (CKUtil.canUpgradeAppVersion()) {
                    ApkUtil.startApkDownloadAndInstall(true);
                }
                break;
            case R.id.awesomeTitleBack:
                this.onBackPressed();
                break;
            case R.id.tvPrivacyPolicy: {
                // Capacity 1 fits the single from entry that getRequestUrl adds to the policy URL.
                HashMap<String, String> paramDict = new HashMap<>(1);
                paramDict.put("from", "about");
                CKWebActivity.startGeneralActivity(this, BaseRequest.getRequestUrl(AppConstants.PRIVACY_POLICY, paramDict), false, null);
                break;
            }
            case R.id.tvTermsOfService: {
                HashMap<String, String> paramDict = new HashMap<>(1);
                paramDict.put("from", "about");
                CKWebActivity.startGeneralActivity(this, BaseRequest.getRequestUrl(AppConstants.TERMS_OF_SERVICE, paramDict), false, null);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shows the same dialog as showCopyDialogWithAction, with no follow-up action after copying.
     */
    private void showCopyDialog(String uri, String title, String subtitle, String copyKey, final String copyValue, String message, String buttonText) {
        showCopyDialogWithAction(uri, title, subtitle, copyKey, copyValue, message, buttonText, null);
    }

    /**
     * Inflates a fresh dialog layout on each call, wires the positive button, then fills the
     * image, title and message before showing. copyValue and postAction are final because the
     * anonymous button listener captures them.
     */
    private void showCopyDialogWithAction(String uri, String title, String subtitle, String copyKey, final String copyValue, String message, String buttonText, final DialogInterface.OnClickListener postAction) {
        View view = View.inflate(this, R.layout.dialog_about_copy_message, null);
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_DeviceDefault_Dialog_Alert)
                .setView(view)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The copy runs first and postAction second, so any follow-up action sees
                        // the value already on the clipboard.
                        CKUtil.copyText(copyValue, null);
                        if (postAction != null) {
                            postAction.onClick(dialog, which);
                        }
                    }
                })
                .create();
        Window w = alertDialog.getWindow();
        // getWindow can return null, hence the check before clearing the dimming.
        if (w != null) {
            w.setDimAmount(0);  // make the window backside lighter.
        }

        SimpleDraweeView simpleDraweeImage = (SimpleDraweeView) view.findViewById(R.id.simpleDraweeImage);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textMessage = (TextView) view.findViewById(R.id.textMessage);

        simpleDraweeImage.setImageURI(uri);
        textTitle.setText(title);

        // The message has three lines: the subtitle, "key: value", then the message. For subtitle
        // "Team" (4 chars), key "Mail", value "a" and message "Hi", the text is "Team\nMail:
        // a\nHi" and pos is 4.
        String value = subtitle + "\n" + copyKey + ": " + copyValue + "\n" + message;
        SpannableString spannableString = new SpannableString(value);
        int pos = subtitle.length();
        // Both spans cover only [0, pos), so only the subtitle line is black and bold.
        // INCLUSIVE_EXCLUSIVE lets text inserted at the span's start join it, but not text
        // inserted at its end.
        spannableString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, pos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, pos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textMessage.setText(spannableString);

        // The dialog is shown through CKUtil rather than by calling alertDialog.show() directly.
        CKUtil.showAlertDialog(alertDialog);
    }
}
