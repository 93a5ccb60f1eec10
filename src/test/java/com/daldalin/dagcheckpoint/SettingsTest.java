/*
 * Exercises Main's settings screens the way the app reaches them. open clicks a menu item, checks
 * which activity Main started and builds it from the same intent; the test then edits its views,
 * and back hands the screen's result code and intent to Main. restart rebuilds Main after blanking
 * the static Credential, APIUrl and DetectionPointId, so values of these asserted after a restart
 * must have been reloaded from what Main stored. posOffered reports whether Main's menu shows the
 * POS entry, which the tests tie to a checkpoint being set or released.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.host.Devices;
import com.daldalin.dagcheckpoint.ihmpos.activity_select_product;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<Main> controller;

    @Before
    public void start() throws Exception {
        Devices.sounds();
        Devices.sampleData();
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    private Main main() {
        return controller.get();
    }

    private void restart() {
        // The old Main ends its lifecycle before a new one is built from scratch.
        controller.pause().stop().destroy();
        Main.Credential = Main.APIUrl = Main.DetectionPointId = "";
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    // opens a screen from Main's menu and returns it, started from the intent Main gave
    private <T extends Activity> T open(int menuId, Class<T> screen) {
        // clickMenuItem returns whether Main handled the item, so a menu id that Main ignores
        // fails here.
        assertTrue(shadowOf(main()).clickMenuItem(menuId));
        Intent intent = shadowOf(main()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from Main's own intent, so it sees the extras Main put there.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    // hands the screen's result back to Main
    private void back(Activity screen) {
        // The screen's intent is the one Main started, which lets Robolectric match the pending
        // request; the result code and data are whatever the screen set, which may be nothing.
        shadowOf(main()).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    // Setup from a scanned code, then Main restarted from what it saved
    private void setupByQrCode(String code) throws Exception {
        SetupActivity setup = open(R.id.action_setup, SetupActivity.class);
        // Uses the scan helper shared with SetupActivityTest.
        SetupActivityTest.scan(setup, R.id.btnQRCode, code);
        back(setup);
        restart();
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the effects of the
        // confirmation are in place when the caller continues.
        ShadowLooper.idleMainLooper();
    }

    private boolean posOffered() {
        Menu menu = new PopupMenu(main(), null).getMenu();
        main().onCreateOptionsMenu(menu);
        main().onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_pos).isVisible();
    }

    @Test
    public void setupResultsAreAppliedAndKept() throws Exception {
        SetupActivity setup = open(R.id.action_setup, SetupActivity.class);
        JSONObject sent = new JSONObject(setup.getIntent().getStringExtra("Settings_value"));
        // Main sends the detection point list in Settings_value, and its first entry must be point
        // 5.
        assertEquals("5", new JSONArray(sent.getString("detectionpointlist")).getJSONObject(0).getString("id"));
        ((EditText) setup.findViewById(R.id.txtCredentialValue)).setText("agent");
        ((EditText) setup.findViewById(R.id.txtPasswordValue)).setText("secret");
        setup.findViewById(R.id.btnOK).performClick();
        back(setup);
        // After the restart, the credential, detection point 5 and that point's name must all come
        // back from storage.
        restart();
        assertEquals("agent", Main.Credential);
        assertEquals("5", Main.DetectionPointId);
        assertEquals("Telesiege Nord", ((TextView) main().findViewById(R.id.txtPointName)).getText().toString());

        setup = open(R.id.action_setup, SetupActivity.class);
        // Cancel must leave the stored credential as it was.
        setup.findViewById(R.id.btnCancel).performClick();
        back(setup);
        assertEquals("agent", Main.Credential);

        // From this code, C becomes the credential and U the API address, and with Cid set the POS
        // entry becomes available.
        setupByQrCode("{\"C\":\"qr\",\"P\":\"pw\",\"Rid\":\"9\",\"Did\":\"5\",\"Cid\":\"12\",\"O\":\"http://127.0.0.1:1/o\",\"U\":\"http://127.0.0.1:1/u\"}");
        assertEquals("qr", Main.Credential);
        assertEquals("http://127.0.0.1:1/u", Main.APIUrl);
        assertTrue(posOffered());

        // a code without the server addresses keeps the current ones
        setupByQrCode("{\"C\":\"qr\",\"P\":\"pw\",\"Rid\":\"9\",\"Did\":\"5\",\"Cid\":\"12\"}");
        assertEquals("http://127.0.0.1:1/o", Main.APIoauthUrl);
        assertEquals("http://127.0.0.1:1/u", Main.APIUrl);

        open(R.id.action_setup, SetupActivity.class);
        // A cancelled result without data must not change the settings.
        shadowOf(main()).receiveResult(new Intent(main(), SetupActivity.class), Activity.RESULT_CANCELED, null);
        assertEquals("qr", Main.Credential);
    }

    @Test
    public void checkpointIsChosenAndReleased() throws Exception {
        // Before any checkpoint is chosen, the POS entry is hidden.
        assertFalse(posOffered());
        select_checkpoint screen = open(R.id.action_checkpoint, select_checkpoint.class);
        ListView list = (ListView) screen.findViewById(R.id.lstCheckPoint);
        // populateItems makes the ListView create its child views under Robolectric, which
        // getChildAt needs.
        shadowOf(list).populateItems();
        // Item 1 is chosen; the POS opened later must carry checkpoint 12, Caisse Sud and the
        // season start 30/09/2026.
        list.getChildAt(1).performClick();
        screen.findViewById(R.id.btnOK).performClick();
        back(screen);
        restart();
        assertTrue(posOffered());
        activity_select_product pos = open(R.id.action_pos, activity_select_product.class);
        assertEquals("12", pos.getIntent().getStringExtra("checkPointID"));
        assertEquals("Caisse Sud", pos.getIntent().getStringExtra("checkPointName"));
        assertEquals("30/09/2026", pos.getIntent().getStringExtra("dateDebutSaison"));

        screen = open(R.id.action_checkpoint, select_checkpoint.class);
        // btnFree releases the checkpoint, so after the restart the POS entry is hidden again.
        screen.findViewById(R.id.btnFree).performClick();
        back(screen);
        restart();
        assertFalse(posOffered());
    }

    @Test
    public void syncSettingsAreEditedAndReset() {
        activity_hwy hwy = open(R.id.action_hwy, activity_hwy.class);
        assertEquals("http://127.0.0.1:8089/api", ((EditText) hwy.findViewById(R.id.etAPIUrl)).getText().toString());
        ((EditText) hwy.findViewById(R.id.etCredential)).setText("sync");
        ((EditText) hwy.findViewById(R.id.etCheckPointId)).setText("11");
        ((EditText) hwy.findViewById(R.id.etPeriodWifi)).setText("30");
        // OK asks for confirmation in a dialog, and confirm accepts it before the result goes back
        // to Main.
        hwy.findViewById(R.id.btnOK).performClick();
        confirm();
        back(hwy);
        restart();
        assertEquals("sync", Main.Credential);
        hwy = open(R.id.action_hwy, activity_hwy.class);
        assertEquals("30", ((EditText) hwy.findViewById(R.id.etPeriodWifi)).getText().toString());
        // Setting CheckPointId 11 on this screen is enough for the POS entry to be offered.
        assertTrue(posOffered());
        // btnRAZ, once confirmed, clears these settings: the credential becomes empty and the POS
        // entry is hidden.
        hwy.findViewById(R.id.btnRAZ).performClick();
        confirm();
        back(hwy);
        restart();
        assertEquals("", Main.Credential);
        assertFalse(posOffered());
    }

    @Test
    public void qrProductIsChosen() {
        SelectQRProduct screen = open(R.id.action_qrproduct, SelectQRProduct.class);
        ListView list = (ListView) screen.findViewById(R.id.lstQRProductName);
        shadowOf(list).populateItems();
        // Item 1 is chosen; when the screen is reopened, Main passes 40 as currentID.
        list.getChildAt(1).performClick();
        screen.findViewById(R.id.btnOK).performClick();
        confirm();
        back(screen);
        restart();
        screen = open(R.id.action_qrproduct, SelectQRProduct.class);
        assertEquals(40, screen.getIntent().getIntExtra("currentID", 0));
        // Cancel keeps the stored choice, so the next opening still passes 40.
        screen.findViewById(R.id.btnCancel).performClick();
        back(screen);
        assertEquals(40, open(R.id.action_qrproduct, SelectQRProduct.class).getIntent().getIntExtra("currentID", 0));
    }

    @Test
    public void counterIsSetOnTheKeypad() {
        main().findViewById(R.id.txtCounter).performClick();
        // Clicking the counter starts the keypad; its intent is kept so the result can be matched
        // when it is handed back.
        Intent intent = shadowOf(main()).getNextStartedActivity();
        clavier keypad = Robolectric.buildActivity(clavier.class, intent).setup().get();
        keypad.findViewById(R.id.btnQuatre).performClick();
        keypad.findViewById(R.id.btnDeux).performClick();
        keypad.findViewById(R.id.btnValid).performClick();
        shadowOf(main()).receiveResult(intent, shadowOf(keypad).getResultCode(), shadowOf(keypad).getResultIntent());
        // Keys 4 then 2 give 42.
        assertEquals("42", ((TextView) main().findViewById(R.id.txtCounter)).getText().toString());
    }

    @Test
    public void helpHistoryAndConsultOpen() {
        histo_help help = open(R.id.action_help, histo_help.class);
        assertNotNull(help.getIntent().getStringExtra("infoContent"));
        open(R.id.action_historic, activity_historic.class);
        // The tag is read on Main and row 0 of its list is clicked, which makes Main start
        // dump_product with that tag's details.
        Devices.nfc(main(), "E0040150AABBCC01", null);
        ListView list = (ListView) main().findViewById(R.id.lstProduct);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent consult = shadowOf(main()).getNextStartedActivity();
        assertEquals(dump_product.class.getName(), consult.getComponent().getClassName());
        // The expected UID is the last eight hex digits of the presented id, followed by their
        // Common.getCRC8 value as two upper-case hex digits.
        assertEquals("AABBCC01" + String.format("%02X", Common.getCRC8("AABBCC01")), consult.getStringExtra("UID"));
        assertEquals("42", consult.getStringExtra("userID"));
        assertEquals("20260930", consult.getStringExtra("start"));
    }
}
