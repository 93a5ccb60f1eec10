/*
 * Drives the app's screens under Robolectric against a local ApiServer. It covers product
 * consultation, QR code consultation, gift card payment, token renewal and the periodic sending of
 * recorded controls. Each test loads the sample data and writes settings that point the OAuth and
 * API addresses at the local server with point 5, then builds Main. Network answers arrive off the
 * main thread, so waitFor polls while running the main looper. Gift card answers appear as
 * dialogs, read through dialogText and closed through answer.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.host.ApiServer;
import com.daldalin.dagcheckpoint.host.Devices;
import com.daldalin.dagcheckpoint.ihmpos.pay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Local port shared by the OAuth and API addresses written into the settings.
     */
    static final int PORT = 18089;
    // one server for the run, as the app keeps its tokens
    private static ApiServer server;
    private ActivityController<Main> controller;

    @Before
    public void start() throws Exception {
        // Created on the first setup only and kept in the static field, so later tests reuse the
        // same server and the tokens it issued.
        if (server == null) server = new ApiServer(PORT);
        Devices.sounds();
        Devices.sampleData();
        // commit writes synchronously, so the addresses, credentials and point id are stored
        // before Main is built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("APIoauthUrl", "http://127.0.0.1:" + PORT + "/oauth").putString("APIUrl", "http://127.0.0.1:" + PORT + "/api")
                .putString("Credential", "agent").putString("Password", "secret").putString("DetectionPointId", "5").commit();
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    /**
     * Polls up to 400 times, each turn running main looper tasks due within 25 ms and then
     * sleeping 25 ms, so background replies can post their results. The final assertion fails the
     * test if the condition is still false after roughly ten seconds.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(25, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void consultShowsTheProductsOfASupport() throws Exception {
        Devices.nfc(controller.get(), "E0040150AABBCC01", null);
        ListView list = (ListView) controller.get().findViewById(R.id.lstProduct);
        // Without populating, the ListView has no child views and getChildAt(0) would return null.
        shadowOf(list).populateItems();
        // Clicking the first row of the control list starts the consultation screen, which is then
        // built from that started intent.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        final dump_product consult = Robolectric.buildActivity(dump_product.class, intent).setup().get();
        // Waiting for a second product header ensures the whole server answer has been rendered,
        // not only the first product.
        waitFor(() -> text(consult, R.id.dumpProduct).contains("PRODUIT #2"));
        String today = text(consult, R.id.dumpProduct);
        assertTrue(today.contains("Titulaire : DUPONT Jean"));
        assertTrue(today.contains("Produit : Forfait saison"));
        assertTrue(today.contains("Solde : 7"));
        // The default view leaves out the day product that the season view below lists.
        assertFalse(today.contains("Forfait journée"));
        consult.findViewById(R.id.imgDQAll).performClick();
        waitFor(() -> text(consult, R.id.dumpProduct).contains("Produit : Forfait journée"));
        assertTrue(text(consult, R.id.dumpProduct).startsWith("Liste des produits sur la saison."));

        // An unknown UID read on the consultation screen replaces the previous products with the
        // no-information text.
        Devices.nfc(consult, "E0040150AABBCC09", null);
        waitFor(() -> text(consult, R.id.dumpProduct).contains("AUCUNE INFORMATION DISPONIBLE"));
    }

    @Test
    public void consultByQrCodeChecksTheCrc() throws Exception {
        // clickMenuItem returns true only when the menu item was handled, after which the started
        // consultation intent is available.
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_consult));
        final dump_product consult = Robolectric.buildActivity(dump_product.class, shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        // The first code is rejected locally with a CRC message, so no wait is needed. The second,
        // differing only in its last two digits, is accepted and queried.
        SetupActivityTest.scan(consult, R.id.imgStartScan, "AABBCC0100");
        assertTrue(text(consult, R.id.dumpProduct).contains("ERREUR CRC code barre"));
        SetupActivityTest.scan(consult, R.id.imgStartScan, "AABBCC0189");
        waitFor(() -> text(consult, R.id.dumpProduct).contains("Titulaire : DUPONT Jean"));
    }

    private static void answer(String button) {
        // Any label other than "OUI" presses the negative button.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        (button.equals("OUI") ? dialog.getButton(AlertDialog.BUTTON_POSITIVE) : dialog.getButton(AlertDialog.BUTTON_NEGATIVE)).performClick();
        // Idling the looper lets the click handler run before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    // the gift card is checked one second after it is read
    private static String dialogText() throws Exception {
        // The dialog shown before the read is kept so the wait below can tell when a newer dialog
        // replaces it. If no new dialog appears, waitFor fails the test.
        android.app.Dialog shown = ShadowAlertDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        waitFor(() -> ShadowAlertDialog.getLatestDialog() != shown);
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    // the payment of a 30.00 order, no line paid yet
    private pay openPay() {
        // totalPrice is in cents, so 3000 gives 30.00, and "[]" is an empty order line list.
        Intent intent = new Intent(controller.get(), pay.class).putExtra("listLigneCmd", "[]").putExtra("totalPrice", 3000);
        return Robolectric.buildActivity(pay.class, intent).setup().get();
    }

    @Test
    public void giftCardPaysUpToItsBalance() throws Exception {
        pay screen = openPay();
        SetupActivityTest.scan(screen, R.id.imgPayCarteCadeau, "1212121265");
        // The scanned card covers 20 of the 30 due. Accepting it leaves 10, and the payment is not
        // yet marked done.
        assertTrue(dialogText().contains("Solde insuffisant (20"));
        answer("OUI");
        assertTrue(text(screen, R.id.btnResteDU).contains("10"));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imgPayDone).getVisibility());

        // A second card read by NFC pays the remaining 10, which completes the payment with two
        // payment lines listed.
        Devices.nfc(screen, "E0040150AABBCC21", null);
        assertTrue(dialogText().contains("Solde actuel"));
        answer("OUI");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imgPayDone).getVisibility());
        assertEquals(2, ((ListView) screen.findViewById(R.id.lstMoyenPaiementList)).getAdapter().getCount());
    }

    @Test
    public void anExpiredTokenIsFetchedAgain() throws Exception {
        pay screen = openPay();
        SetupActivityTest.scan(screen, R.id.imgPayCarteCadeau, "1212121265");
        assertTrue(dialogText().contains("Solde insuffisant (20"));
        answer("NON");
        // With the server's tokens expired, the same scan still reaches the balance dialog, so the
        // app must obtain a fresh token and retry.
        server.expireTokens();
        SetupActivityTest.scan(screen, R.id.imgPayCarteCadeau, "1212121265");
        assertTrue(dialogText().contains("Solde insuffisant (20"));
    }

    @Test
    public void unknownAndSpentGiftCardsAreRefused() throws Exception {
        pay screen = openPay();
        Devices.nfc(screen, "E0040150AABBCC22", null);
        // refused again with a new token, the card is a communication failure
        assertTrue(dialogText().contains("Echec connexion!\nErreur de commununication."));
        Devices.nfc(screen, "E0040150AABBCC23", null);
        assertTrue(dialogText().contains("Solde épuisé"));
        // Neither refused card adds a payment line.
        assertEquals(0, ((ListView) screen.findViewById(R.id.lstMoyenPaiementList)).getAdapter().getCount());
    }

    @Test
    public void recordedRowsAreSentOnThePeriod() throws Exception {
        // Sending needs the access token obtained at start, so the test waits until it is
        // non-empty.
        waitFor(() -> !Main.UserAccessToken.equals(""));
        Devices.nfc(controller.get(), "E0040150AABBCC03", null);
        Devices.nfc(controller.get(), "E0040150AABBCC02", null);
        // Counts what the server already holds, since the shared server keeps events from earlier
        // tests.
        int before = server.events("0") + server.events("0I");
        controller.get().sendTransmissions();
        // The two controls recorded above arrive as two events of type "0" or "0I".
        waitFor(() -> server.events("0") + server.events("0I") == before + 2);
        TransmissionBDD bdd = new TransmissionBDD(controller.get());
        bdd.open();
        // Nothing left to send or in progress for point 5 means the sending has finished. The row
        // read next must be marked sent with 1.
        waitFor(() -> bdd.getTransmissionToSend("5").equals("") && bdd.getTransmissionInProgress("5").equals(""));
        assertEquals(1, bdd.getTransmissionWithTrame("", "1", "").getEnvoye());
        bdd.close();
    }

    @Test
    public void typedGiftCardNumberIsChecked() throws Exception {
        pay screen = openPay();
        // Pressing btnResteDU first, then the gift card button, shows the number input field.
        screen.findViewById(R.id.btnResteDU).performClick();
        screen.findViewById(R.id.imgPayCarteCadeau).performClick();
        android.widget.EditText number = (android.widget.EditText) screen.findViewById(R.id.txtUIDInput);
        number.setText("1212121265");
        // Pressing Enter submits the typed number, which goes through the same balance check as a
        // scanned one.
        PayTest.enter(number);
        assertTrue(dialogText().contains("Solde insuffisant (20"));
    }
}
