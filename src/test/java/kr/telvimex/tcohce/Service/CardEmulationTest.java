package kr.telvimex.tcohce.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.garmetro.map.standin.card.CardServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;

import kr.telvimex.hcecard.CardStructure.CardManager;
import kr.telvimex.hcecard.CardStructure.defaults.TransitCardApduHandler;
import kr.telvimex.hcecard.Service.Services.ForegroundService;
import kr.telvimex.hcecard.Service.jobs.AfterPayJobRunner;
import kr.telvimex.hcecard.util.FileStorage;
import kr.telvimex.hcecard.util.crypto.MacGenerator;
import kr.telvimex.tcohce.Model.CallbackEvent;
import kr.telvimex.tcohce.Model.CardServiceError;
import kr.telvimex.tcohce.Model.TCOHCEMessage;
import kr.telvimex.tcohce.TCOHCEInitProvider;
import kr.telvimex.tcohce.Util.ByteUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The card module against the stand-in card server: issuing, online charge, a reader's taps and the
 * checks that guard them (session-key signature, balance, card file integrity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardEmulationTest {

    static final byte[] SELECT_HANPAY = ByteUtil.HexStringtoBytes("00A4040007D4100000230302");

    static class Result implements CallbackEvent {
        volatile boolean done, success;
        volatile byte[] data;
        volatile CardServiceError error;

        @Override
        public void callbackMethod(MESSAGE_TYPE type, boolean isSuccess, byte[] result, CardServiceError err) {
            success = isSuccess;
            data = result;
            error = err;
            done = true;
        }

        Result await() throws InterruptedException {
            long end = System.currentTimeMillis() + 15000;
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue("no answer from the card service", done);
            return this;
        }
    }

    Application app;

    @Before
    public void setUp() {
        CardServer.start();
        app = RuntimeEnvironment.getApplication();
        TCOHCEInitProvider.context = app;
        TCOHCEInitProvider.appContext = app;
    }

    /** Issues a card through the server and loads amount onto it; waits for the session keys. */
    static CardManager issueCardWith(int amount) throws Exception {
        byte[] request = new byte[128];
        byte[] cid = ("cid-" + System.nanoTime()).getBytes("UTF-8");
        System.arraycopy(cid, 0, request, 0, cid.length);
        Result perso = new Result();
        CardService.requestPerso(RuntimeEnvironment.getApplication(), request, new byte[8], null, perso);
        assertTrue(String.valueOf(perso.await().error), perso.success);
        CardManager card = CardManager.getInstance();
        assertNotNull(card);
        Result charge = new Result();
        CardService.requestOnlineCharge(card.getCounterString(), amount, charge);
        assertTrue(String.valueOf(charge.await().error), charge.success);
        assertEquals(amount, ByteUtil.ByteArrayToInt(charge.data));
        long end = System.currentTimeMillis() + 10000;
        while (new FileStorage().loadSession().get(CardManager.getInstance().getCounter() + 1) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return CardManager.getInstance();
    }

    static String sw(TCOHCEMessage m) {
        String hex = ByteUtil.BytesToHexString(m.getSendAPDU());
        return hex.substring(hex.length() - 4);
    }

    /** A reader's pay: start, then finish signed with the session key of the counter the card gave. */
    static TCOHCEMessage[] pay(Application app, String cardNumber, int amount, byte[] signatureOverride) {
        TCOHCEMessage select = TCOHCE.processCommandApdu(app, SELECT_HANPAY);
        byte[] amountBytes = ByteUtil.intToByteArray(amount);
        TCOHCEMessage start = TCOHCE.processCommandApdu(app, ByteUtil.HexStringtoBytes("9002000004" + ByteUtil.BytesToHexString(amountBytes)));
        if (!"9000".equals(sw(start))) return new TCOHCEMessage[]{select, start, null};
        int counter = ByteUtil.ByteArrayToInt(Arrays.copyOfRange(start.getSendAPDU(), 15, 19));
        byte[] terminal = ByteUtil.HexStringtoBytes("0102030405060708");
        byte[] random = ByteUtil.HexStringtoBytes("A1B2C3D4");
        byte[] signature = signatureOverride != null ? signatureOverride
                : MacGenerator.generateDataMac(CardServer.sessionKey(cardNumber, counter), amountBytes, terminal, random, null);
        String finish = "9004000012" + ByteUtil.BytesToHexString(terminal) + ByteUtil.BytesToHexString(random) + "0000" + ByteUtil.BytesToHexString(signature);
        TCOHCEMessage end = TCOHCE.processCommandApdu(app, ByteUtil.HexStringtoBytes(finish));
        return new TCOHCEMessage[]{select, start, end};
    }

    @Test
    public void readerTapIsAnsweredAndLowersTheBalance() throws Exception {
        CardManager card = issueCardWith(10000);
        TCOHCEMessage[] tap = pay(app, card.getCounterString(), 1250, null);
        assertEquals("9000", sw(tap[0]));
        assertEquals(25, tap[1].getSendAPDU().length);
        assertEquals(TCOHCEMessage.APDU_Type.Pay_Finished, tap[2].getType());
        assertEquals("9000", sw(tap[2]));
        assertEquals(8750, tap[2].getBalance());
        assertEquals(8750, CardManager.getInstance().getBalance());
        // the tap's frame waits for upload to the card server
        assertTrue(kr.telvimex.hcecard.storage.ProtocolStorage.saveCardIdentity().size() > 0);
    }

    @Test
    public void wrongSignatureAndShortBalanceAreRefused() throws Exception {
        CardManager card = issueCardWith(1000);
        TCOHCEMessage[] forged = pay(app, card.getCounterString(), 500, new byte[4]);
        assertEquals("910F", sw(forged[2]));
        assertEquals(1000, CardManager.getInstance().getBalance());
        TCOHCEMessage[] tooMuch = pay(app, card.getCounterString(), 5000, null);
        assertEquals("9103", sw(tooMuch[1]));
        assertEquals(1000, CardManager.getInstance().getBalance());
    }

    @Test
    public void tamperedCardFileIsRefused() throws Exception {
        issueCardWith(3000);
        File idep = new File(app.getFilesDir(), "IDEP");
        try (RandomAccessFile f = new RandomAccessFile(idep, "rw")) {
            f.setLength(f.length() - 1);
        }
        assertNull(CardManager.getInstance());
        TCOHCEMessage m = TCOHCE.processCommandApdu(app, SELECT_HANPAY);
        assertEquals(TCOHCEMessage.APDU_Type.Error, m.getType());
        assertEquals("6A82", sw(m));
    }

    @Test
    public void emptySavedSessionLoadsAsNoKeys() {
        FileStorage storage = new FileStorage();
        assertTrue(storage.saveSession(new HashMap<Integer, String>()));
        assertTrue(storage.loadSession().isEmpty());
    }

    @Test
    public void theBalanceOfNoCardIsAnsweredOnTheMainThread() throws Exception {
        assertTrue(CardManager.deleteCard());
        assertNull(CardManager.getInstance());
        final Thread[] answeredOn = new Thread[1];
        Result r = new Result() {
            @Override
            public void callbackMethod(MESSAGE_TYPE type, boolean isSuccess, byte[] result, CardServiceError err) {
                answeredOn[0] = Thread.currentThread();
                super.callbackMethod(type, isSuccess, result, err);
            }
        };
        CardService.getBalanceFast(app, new byte[8], r);
        assertEquals(CardServiceError.NO_CARD, r.await().error);
        assertEquals(Looper.getMainLooper().getThread(), answeredOn[0]);
    }

    @Test
    public void aTransitCardCommandWithNoCardIsAnsweredWithAnErrorStatus() {
        assertTrue(CardManager.deleteCard());
        assertNull(CardManager.getInstance());
        TCOHCEMessage m = new TransitCardApduHandler(app, SELECT_HANPAY).toMessage();
        assertEquals(TCOHCEMessage.APDU_Type.Error, m.getType());
        assertEquals("6A82", sw(m));
    }

    @Test
    public void afterPayRunWithPowerSavingLeavesNoWakeLockHeld() {
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        AfterPayJobRunner.runAfterPayJob(app);
        // the service handles the commands of the run only after it, in the order they were sent
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class).create();
        Intent command;
        int startId = 0;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(command).startCommand(0, ++startId);
        }
        assertTrue(startId > 0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
