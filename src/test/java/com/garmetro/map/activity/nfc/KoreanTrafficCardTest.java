package com.garmetro.map.activity.nfc;

import static com.garmetro.map.activity.post.PostsTestSupport.idle;
import static com.garmetro.map.activity.post.PostsTestSupport.shows;
import static com.garmetro.map.activity.post.PostsTestSupport.signIn;
import static com.garmetro.map.activity.post.PostsTestSupport.tap;
import static com.garmetro.map.activity.post.PostsTestSupport.text;
import static com.garmetro.map.activity.post.PostsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetro.map.R;
import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.entity.nfc.TCOCard;
import com.garmetro.map.manager.tco.TCOManager;
import com.garmetro.map.service.HCE_Service;
import com.garmetro.map.standin.card.CardServer;
import com.garmetro.map.standin.server.StandinServer;
import com.tencent.mm.opensdk.openapi.WeChatStandIn;

import java.util.Arrays;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.Const.ServerConfig;
import kr.telvimex.hcecard.util.crypto.MacGenerator;
import kr.telvimex.tcohce.Util.ByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Korean transit card from the screens to the emulated card: a WeChat-paid charge loads a
 * redeem code onto the card, a reader's taps pay from it and show in the records, a refund empties it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CKMapApplication.class)
public class KoreanTrafficCardTest {

    Application app;

    @Before
    public void setUp() throws Exception {
        com.garmetro.map.activity.post.PostsTestSupport.appStarted();
        CardServer.start();
        app = RuntimeEnvironment.getApplication();
        // the card module's provider, created with the app as on a device
        Robolectric.setupContentProvider(kr.telvimex.tcohce.TCOHCEInitProvider.class, "com.garmetro.map.tcohceinitprovider");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        WeChatStandIn.reset();
        signIn();
    }

    @After
    public void tearDown() {
        WeChatStandIn.reset();
    }

    private Intent found;

    /** Waits for the app to start an activity of the given type (other starts are passed over). */
    Intent started(Class<? extends Activity> type) throws Exception {
        found = null;
        waitUntil(type.getSimpleName() + " started", () -> {
            Intent i;
            while (found == null && (i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) found = i;
            }
            return found != null;
        });
        return found;
    }

    /** Starts the activity an intent names, as the system would. */
    static Activity launch(Intent intent) throws Exception {
        assertNotNull("no activity was started", intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Opens the card's home screen as the map's entrance does, goes to charging (the first product
     * is chosen) and pays with WeChat.
     */
    Activity payForFirstProduct() throws Exception {
        Activity charge = chargeScreen();
        assertTrue(!TCOManager.getRedeemCodeProducts().isEmpty());
        final long asked = payRequests();
        charge.findViewById(R.id.chargeButton).performClick();
        waitUntil("WeChat asked to pay", () -> payRequests() > asked);
        idle();
        // WeChat answers through the app's pay entry activity
        launch(started(com.garmetro.map.wxapi.WXPayEntryActivity.class));
        idle();
        return charge;
    }

    /** The charge screen, opened from the card's home screen as the map's entrance opens it. */
    Activity chargeScreen() throws Exception {
        Intent entrance = new Intent(app, KoreanTrafficCardMainActivity.class).putExtra("from", "main_view");
        final Activity main = Robolectric.buildActivity(KoreanTrafficCardMainActivity.class, entrance).setup().get();
        idle(); // the user taps once the screen shows
        main.findViewById(R.id.do_charge).performClick();
        return launch(started(KoreanTrafficCardChargeActivity.class));
    }

    static long payRequests() {
        return WeChatStandIn.sentRequests().stream().filter(r -> r instanceof com.tencent.mm.opensdk.modelpay.PayReq).count();
    }

    static String sw(byte[] r) {
        String hex = ByteUtil.BytesToHexString(r);
        return hex.substring(hex.length() - 4);
    }

    /** Clicks the last shown view with the text in the latest dialog (its button, not its title). */
    static void clickInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        android.widget.TextView view = null;
        for (android.widget.TextView v : com.garmetro.map.activity.post.PostsTestSupport.views(dialog.getWindow().getDecorView(), android.widget.TextView.class)) {
            if (text.contentEquals(v.getText())) view = v;
        }
        assertNotNull("no " + text + " in the dialog", view);
        view.performClick();
        idle();
    }

    /**
     * The card's life in one run, as the app keeps its card state for the whole process: an unpaid
     * WeChat order changes nothing and gets no code; a paid one redeems a code onto a newly issued
     * card; a reader's taps pay from it and the ride is listed from the server; a refund empties it;
     * a paid code that failed to load is activated from the charge screen.
     */
    @Test
    public void chargeTapAndRefund() throws Exception {
        // unpaid: WeChat answers cancelled, no result screen, nothing on a card
        Activity charge = payForFirstProduct();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertTrue(!KoreanTrafficCardChargeResultActivity.class.getName().equals(next.getComponent().getClassName()));
        }
        assertNull(TCOManager.getCard());
        // nor does the server give a code for the unpaid order when the result screen asks
        String unpaid = ((com.tencent.mm.opensdk.modelpay.PayReq) WeChatStandIn.sentRequests().get(WeChatStandIn.sentRequests().size() - 1)).prepayId;
        KoreanTrafficCardChargeResultActivity.startActivityForResult(charge, 1, unpaid, 0, null);
        Activity refused = launch(started(KoreanTrafficCardChargeResultActivity.class));
        waitUntil("order refused", () -> shows(refused, "订单未支付"));
        assertNull(TCOManager.getCard());

        // paid (the test's own call to WeChat): a code is redeemed onto a card issued for it
        WeChatStandIn.answerPaymentsAsPaid(true);
        payForFirstProduct();
        Activity resultScreen = launch(started(KoreanTrafficCardChargeResultActivity.class));
        final int amount = TCOManager.getRedeemCodeProducts().get(0).amount;
        waitUntil("card charged", () -> TCOManager.getCard() != null && TCOManager.getCard().getBalance() == amount);
        assertEquals(amount, CardManager.getInstance().getBalance());
        assertTrue(shows(resultScreen, com.garmetro.map.utils.nfc.NfcUtil.formatKRPrice(amount) + "韩元"));
        assertTrue(TCOManager.getRedeemCodes().isEmpty());
        waitUntil("session keys", () -> new kr.telvimex.hcecard.util.FileStorage().loadSession().get(CardManager.getInstance().getCounter() + 1) != null);

        // a reader's SELECT and pay APDUs sent to the HCE service
        TCOCard card = TCOManager.getCard();
        HCE_Service service = Robolectric.buildService(HCE_Service.class).create().get();
        assertEquals("9000", sw(service.processCommandApdu(ByteUtil.HexStringtoBytes("00A4040007D4100000230302"), null)));
        byte[] fare = ByteUtil.intToByteArray(1250);
        byte[] start = service.processCommandApdu(ByteUtil.HexStringtoBytes("9002000004" + ByteUtil.BytesToHexString(fare)), null);
        assertEquals("9000", sw(start));
        int counter = ByteUtil.ByteArrayToInt(Arrays.copyOfRange(start, 15, 19));
        byte[] terminal = ByteUtil.HexStringtoBytes("0102030405060708");
        byte[] random = ByteUtil.HexStringtoBytes("A1B2C3D4");
        byte[] sign = MacGenerator.generateDataMac(CardServer.sessionKey(card.getNumber(), counter), fare, terminal, random, null);
        byte[] end = service.processCommandApdu(ByteUtil.HexStringtoBytes("9004000012" + ByteUtil.BytesToHexString(terminal)
                + ByteUtil.BytesToHexString(random) + "0000" + ByteUtil.BytesToHexString(sign)), null);
        assertEquals("9000", sw(end));
        service.onDeactivated(HCE_Service.DEACTIVATION_LINK_LOSS);
        waitUntil("balance lowered", () -> TCOManager.getCard().getBalance() == amount - 1250);

        // the records screen lists the ride from the server, so it was uploaded
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        KoreanTrafficCardTransactionRecordActivity.startActivity(host, KoreanTrafficCardTransactionRecordActivity.RecordType.NFC);
        final Activity records = launch(started(KoreanTrafficCardTransactionRecordActivity.class));
        waitUntil("ride listed", () -> shows(records, "1,250韩元"));

        // a refund empties the balance
        Activity refund = Robolectric.buildActivity(KoreanTrafficCardRefundActivity.class).setup().get();
        refund.findViewById(R.id.tvRefund).performClick();
        idle();
        clickInDialog("确认提现");
        if (TCOManager.neverUsedAfterCharge()) {
            // the reason sheet: pick its last reason
            java.util.List<android.widget.TextView> options = com.garmetro.map.activity.post.PostsTestSupport.views(
                    org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TextView.class);
            options.get(options.size() - 1).performClick();
            idle();
        }
        waitUntil("refunded", () -> TCOManager.getCard().getBalance() == 0);
        assertEquals(0, CardManager.getInstance().getBalance());

        // a paid code that fails to load (the card server can't be reached) stays owned; the charge
        // screen lists it, and activating it there loads it onto the card
        payForFirstProduct();
        int port = ServerConfig.serverPort;
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            ServerConfig.serverPort = closed.getLocalPort();
        }
        try {
            Activity failed = launch(started(KoreanTrafficCardChargeResultActivity.class));
            waitUntil("charge failed", () -> shows(failed, "充值失败"));
        } finally {
            ServerConfig.serverPort = port;
        }
        String code = TCOManager.getRedeemCodes().get(0).code;
        Activity chargeScreen = chargeScreen();
        // the codes follow the products and notes: the user scrolls down to them
        RecyclerView list = chargeScreen.findViewById(R.id.containerRecyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil("owned code listed", () -> shows(chargeScreen, code));
        tap(text(chargeScreen.getWindow().getDecorView(), code));
        clickInDialog("立即激活");
        Activity activated = launch(started(KoreanTrafficCardChargeResultActivity.class));
        waitUntil("code loaded", () -> TCOManager.getCard().getBalance() == amount && shows(activated, "充值成功"));
        assertTrue(TCOManager.getRedeemCodes().isEmpty());
    }

    /** A card holder whose phone has no NFC opens the card's home screen. */
    @Test
    public void aCardHolderWithoutNfcOpensTheCardScreen() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(false);
        TCOManager.setCard(new TCOCard("1", "1", "1000000000000001", "0", "0", 5000));
        try {
            Activity main = Robolectric.buildActivity(KoreanTrafficCardMainActivity.class).setup().get();
            idle();
            assertTrue(!main.isFinishing());
        } finally {
            TCOManager.setCard(null);
        }
    }

}
