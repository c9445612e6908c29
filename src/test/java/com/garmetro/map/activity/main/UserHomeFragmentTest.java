package com.garmetro.map.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.activity.StartTestSupport;
import com.garmetro.map.activity.UserInfoActivity;
import com.garmetro.map.manager.AppPreferences;
import com.garmetro.map.manager.AccountListener;
import com.garmetro.map.manager.account.AccountManager;
import com.garmetro.map.manager.account.BaseLoginHandler;
import com.garmetro.map.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserHomeFragmentTest {

    @Before
    public void setUp() throws Exception {
        StartTestSupport.freshProcess();
    }

    private static MainActivity openUserTab() {
        MainActivity main = StartTestSupport.startToMainScreen(false);
        StartTestSupport.tap(main.findViewById(R.id.btnUserMode));
        return main;
    }

    /** Runs the main looper while the server answers on OkHttp's threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** WeChat answers by starting the app's entry activity, as it does on a phone. */
    private static void letWeChatAnswer() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(answer);
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer).create();
    }

    @Test
    public void loginThroughWeChatFillsTheUserTabAndLogoutClearsIt() throws Exception {
        MainActivity main = openUserTab();
        TextView name = main.findViewById(R.id.userHomeName);
        assertEquals("未登录", name.getText().toString());

        StartTestSupport.tap(main.findViewById(R.id.userHomeHeader));
        letWeChatAnswer();
        waitFor(() -> AccountManager.getInstance().isLoggedIn());

        assertEquals("背包客小林", name.getText().toString());
        assertEquals("查看个人信息", ((TextView) main.findViewById(R.id.userHomeLoginHint)).getText().toString());
        StartTestSupport.tap(main.findViewById(R.id.userHomeHeader));
        Intent info = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());

        // Logout from the user info screen, after confirming.
        UserInfoActivity userInfo = Robolectric.buildActivity(UserInfoActivity.class, info).setup().get();
        assertEquals("背包客小林", ((TextView) userInfo.findViewById(R.id.textNickName)).getText().toString());
        assertEquals("男", ((TextView) userInfo.findViewById(R.id.textSex)).getText().toString());
        StartTestSupport.tap(userInfo.findViewById(R.id.buttonLogout));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !AccountManager.getInstance().isLoggedIn());

        assertTrue(userInfo.isFinishing());
        assertEquals("未登录", name.getText().toString());
    }

    @Test
    public void theAccountSurvivesARestartAndARefreshRenewsItsTokenAndTellsItsListeners() throws Exception {
        MainActivity main = openUserTab();
        StartTestSupport.tap(main.findViewById(R.id.userHomeHeader));
        letWeChatAnswer();
        waitFor(() -> AccountManager.getInstance().isLoggedIn());
        String ckid = AccountManager.getInstance().getUserCKID();

        // A new process reads the account file back.
        StartTestSupport.freshProcess();
        assertEquals(ckid, AccountManager.getInstance().getUserCKID());

        // A refresh asks the server for the user again and stores the new token it issues.
        String oldToken = AccountManager.getInstance().getToken();
        boolean[] refreshed = new boolean[1];
        AccountManager.getInstance().addEventListener(new AccountListener() {
            @Override public void onAccountFailedToLogIn(String m) {}
            @Override public void onAccountFailedToRefreshInfo(String m) {}
            @Override public void onAccountLoggedIn(BaseLoginHandler.LoginPurpose p) {}
            @Override public void onAccountLoggedOut() {}
            @Override public void onAccountRefreshInfo() { refreshed[0] = true; }
        });
        AccountManager.getInstance().refreshUserInfoWithRetry(0);
        waitFor(() -> refreshed[0]);
        assertFalse(oldToken.equals(AccountManager.getInstance().getToken()));
        assertEquals(ckid, AccountManager.getInstance().getUserCKID());
    }

    @Test
    public void withoutWeChatInstalledLoginFailsAndTheTabStaysLoggedOut() {
        WeChatStandIn.setInstalled(false);
        MainActivity main = openUserTab();

        StartTestSupport.tap(main.findViewById(R.id.userHomeHeader));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertTrue(WeChatStandIn.sentRequests().isEmpty());
        assertEquals("未登录", ((TextView) main.findViewById(R.id.userHomeName)).getText().toString());
    }
}
