/*
 * Exposes card operations to JavaScript running in a WebView. addJavascriptInterface registers one
 * instance under a fixed name, and page script then calls its annotated methods. Each method logs
 * the request; the card methods also build a fresh CardServiceTasks on the stored Context and
 * return its boolean result unchanged. removeJavascriptInterface detaches the bridge by the same
 * name.
 */
package kr.telvimex.tcohce.Interface;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import kr.telvimex.hcecard.Service.Services.CardServiceTasks;
import kr.telvimex.tcohce.Util.AppLogger;

public final class TCOWebappInterface {
    /**
     * Registration and removal both use this name, so page script reaches the bridge as
     * window.TCOAppCard.
     */
    final private static String INTERFACE_NAME = "TCOAppCard";
    private Context context = null;

    public static void addJavascriptInterface(WebView appView, Context context) {
        appView.addJavascriptInterface(new TCOWebappInterface(context), INTERFACE_NAME);
        String debugMessage = "WebappInterface Created\n" +
                "User Agent : [%s]";
        AppLogger.debug(debugMessage, appView.getSettings().getUserAgentString());
    }

    public static void removeJavascriptInterface(WebView appView) {
        appView.removeJavascriptInterface(INTERFACE_NAME);
    }

    /**
     * Private, so the only instance comes from addJavascriptInterface, which hands it the Context
     * that every later bridge call uses.
     */
    private TCOWebappInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public final String test(final String message) {
        AppLogger.debug("Webapp : " + message);
        Toast.makeText(context, "Hello, " + message, Toast.LENGTH_SHORT).show();
        return "Hello Examplesoft";
    }

    @JavascriptInterface
    public final boolean check() {
        AppLogger.debug("Webapp : Module Check Received");
        return true;
    }

    @JavascriptInterface
    public final boolean beforeCharge() {
        AppLogger.debug("Webapp : Before Charge Request Received");
        // A new CardServiceTasks is made on every call, so no task instance is reused between
        // bridge calls.
        return new CardServiceTasks(context).checkPendingSync();
    }

    @JavascriptInterface
    public final boolean chargeBalance(String cardData) {
        AppLogger.debug("Webapp : Balance Update Request Received : [%s]", cardData);
        return new CardServiceTasks(context).charge(cardData);
    }

    @JavascriptInterface
    public final boolean cardDisable() {
        AppLogger.debug("Webapp : Card Disable Request Received");
        return new CardServiceTasks(context).delete();
    }

    @JavascriptInterface
    public final boolean cardActivate(String CID, String cardNumber) {
        AppLogger.debug("Webapp : Card Activate Request Received\n" +
                "CID : [%s] / CardNumber : [%s]", CID, cardNumber);
        return new CardServiceTasks(context).issueCard(CID, cardNumber);
    }
}
