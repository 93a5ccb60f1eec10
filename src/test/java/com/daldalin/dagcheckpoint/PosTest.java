/*
 * Drives the point-of-sale flow end to end under Robolectric. Each test feeds text commands (menu,
 * click, row, nfc, uhf, qr, trigger, back, dialog) through a Screens host, then inspects the top
 * screen's views, the rows of Main's product list and the app's transmission table. The setup
 * writes detection point 5 and checkpoint 11 into the settings preferences before Screens is
 * built, and the receipt check depends on that checkpoint. The sell helper opens the POS from
 * Main's menu, presents a support, takes the first product and pays cash. A few tests instead
 * build activity_select_product directly from the intent Main started, so they can change its
 * extras.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.host.Devices;
import com.daldalin.dagcheckpoint.host.Screens;
import com.daldalin.dagcheckpoint.ihmpos.activity_help_pos;
import com.daldalin.dagcheckpoint.ihmpos.activity_select_product;
import com.daldalin.dagcheckpoint.ihmpos.activity_ticket;
import com.daldalin.dagcheckpoint.ihmpos.edit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PosTest {
    private Screens screens;

    @Before
    public void start() throws Exception {
        Devices.sounds();
        Devices.sampleData();
        // The preferences are written before Screens is created, so they are in place when it
        // starts the app; the CHK-11- prefix checked on the receipt matches this CheckPointId.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("DetectionPointId", "5").putString("CheckPointId", "11").commit();
        screens = new Screens();
    }

    private void run(String... lines) throws Exception {
        // Runs the commands in the order given, each through Screens.run; an exception from one
        // stops the rest and fails the test.
        for (String line : lines) screens.run(line);
    }

    private String text(int id) {
        // The id must name a TextView on the current top screen; otherwise the lookup returns null
        // or the cast fails.
        return ((TextView) screens.top().findViewById(id)).getText().toString();
    }

    private int count(String type) {
        // Opens the app's transmission database with the top screen as context, counts the rows of
        // one Type, and closes it before returning.
        TransmissionBDD bdd = new TransmissionBDD(screens.top());
        bdd.open();
        int n = bdd.getSelectCountRaw("SELECT COUNT(*) FROM transmission WHERE Type = '" + type + "'");
        bdd.close();
        return n;
    }

    private ProductItem mainRow(int i) {
        // Reads row i from the adapter of lstProduct, so the top screen must be the one that holds
        // that list (Main); otherwise findViewById returns null.
        return (ProductItem) ((ListView) screens.top().findViewById(R.id.lstProduct)).getAdapter().getItem(i);
    }

    // sells the points card on the support that the given commands present, pays cash
    private void sell(String... presentSupport) throws Exception {
        run("menu action_pos");
        run(presentSupport);
        // Takes row 0 of the product list, adds it to the order, pays in cash and confirms;
        // callers check which screen comes next, since that depends on the support.
        run("row lstProductList 0", "click imgAddProduct", "click imgPay", "click imgPayEspece", "click imgPayDone");
    }

    // the receipt of the last sale, then back to Main
    private void receiptAndLeave() throws Exception {
        run("click imgSend", "click imgTicket");
        assertTrue(screens.top() instanceof activity_ticket);
        String ticket = text(R.id.ticket);
        // The expected header uses today's date in the same dd/MM/yyyy form, so it matches only a
        // ticket built on the day the test runs.
        assertTrue(ticket.contains("COMMANDE DU " + new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
        assertTrue(ticket.contains("CMD N° provisoire:CHK-11-"));
        run("click imgGotoSelect", "menu action_journal");
        assertTrue(screens.top() instanceof activity_help_pos);
        // The journal opened from the POS menu is expected to mention the single sale just made.
        assertTrue(text(R.id.infoPos).contains("1"));
        // The first back leaves the journal and the second leaves the POS, which returns to Main.
        run("back", "back");
        assertTrue(screens.top() instanceof Main);
        // One sale of one line is expected to leave exactly one row of each of the types CO, 0 and
        // VI.
        assertEquals(1, count("CO"));
        assertEquals(1, count("0"));
        assertEquals(1, count("VI"));
    }

    @Test
    public void saleOnAnNfcSupportIsWrittenOnTheTag() throws Exception {
        // The tag presented on the POS becomes the support; after payment, the edit screen is
        // expected to wait for it.
        sell("nfc E0040150AABBCC07");
        assertTrue(screens.top() instanceof edit);
        // Presenting the same tag to the edit screen is what lets the sale be written.
        run("nfc E0040150AABBCC07");
        receiptAndLeave();
        // Back on Main, reading the tag shows the sold product as valid in the first row.
        run("nfc E0040150AABBCC07");
        assertTrue(mainRow(0).getIsOK());
        assertEquals("Carte 10 points", mainRow(0).getProductName());
    }

    @Test
    public void saleOnAUhfTagIsWrittenInItsEpc() throws Exception {
        // The EPC is placed in the reader's field before the POS opens, so the trigger inside sell
        // finds this tag.
        run("uhf 331000001505000000AA000100000000");
        sell("trigger", "wait 1");
        receiptAndLeave();
        // The test name says the sale is stored in the tag's EPC, so a new read on Main shows the
        // product.
        run("trigger");
        assertTrue(mainRow(0).getIsOK());
        assertEquals("Carte 10 points", mainRow(0).getProductName());
    }

    @Test
    public void saleOnAQrSupportGoesToTheVirtualList() throws Exception {
        // imgReadUID starts code reading on the POS and the qr command supplies the code; after
        // the receipt, Main's btnScan reads the same code to find the sale.
        sell("click imgReadUID", "qr 1212121265");
        receiptAndLeave();
        run("click btnScan", "qr 1212121265");
        assertTrue(mainRow(0).getIsOK());
        assertEquals("Carte 10 points", mainRow(0).getProductName());
    }

    @Test
    public void backInEditRecordsNothing() throws Exception {
        sell("nfc E0040150AABBCC07");
        // Leaving the edit screen before the tag is presented goes back to product selection: the
        // line is still counted as (1) and no CO row is recorded.
        run("back");
        assertTrue(screens.top() instanceof activity_select_product);
        assertEquals(0, count("CO"));
        assertEquals("(1)", text(R.id.ProductCount));
    }

    @Test
    public void uhfTagReadSeveralTimesKeepsItsSupport() throws Exception {
        run("uhf 331000001505000000AA000100000000", "menu action_pos");
        // The trigger is fired directly, and the test sleeps 300 ms before stepping the main
        // looper by hand.
        Devices.trigger(screens.top());
        Thread.sleep(300);
        // the reads the reader thread posted, one at a time: the support once set stays
        String support = Common.getNumeroUnique(new byte[]{0, 0, 0, 0, 0, (byte) 0xAA, 0, 1}, false);
        boolean set = text(R.id.CardId).equals(support);
        org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        // Runs at most 50 queued tasks. Once CardId has shown the support, every later task must
        // leave it unchanged, so a read that clears or replaces it fails at that task. The final
        // assertion requires that the support was shown at least once, counting the check made
        // before any task ran.
        for (int i = 0; i < 50 && !looper.isIdle(); i++) {
            looper.runOneTask();
            set |= text(R.id.CardId).equals(support);
            if (set) assertEquals(support, text(R.id.CardId));
        }
        assertTrue(set);
    }

    private int keyReceivers() {
        // Counts the receivers still registered for android.rfid.FUN_KEY that have a non-null
        // context. Any class whose name begins with com.daldalin.dagcheckpoint.Main is left out,
        // so a non-zero count means a receiver of another screen stayed registered.
        int n = 0;
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction("android.rfid.FUN_KEY") && w.getContext() != null && !(w.broadcastReceiver.getClass().getName().startsWith("com.daldalin.dagcheckpoint.Main"))) n++;
        return n;
    }

    @Test
    public void saleWithAReaderRefusingPowerOrWithoutReader() throws Exception {
        // powerAccepted belongs to the one instance that getInstance returns, which all tests in
        // the JVM share, so finally puts it back.
        com.android.hdhe.uhf.reader.UhfReader.getInstance().powerAccepted = false;
        try {
            sell("nfc E0040150AABBCC07");
            assertTrue(screens.top() instanceof edit);
        } finally {
            com.android.hdhe.uhf.reader.UhfReader.getInstance().powerAccepted = true;
        }
        run("nfc E0040150AABBCC07", "back");
        // With the static reader manager cleared, the next sale runs without a reader.
        Main.managerUhfReader = null;
        sell("nfc E0040150AABBCC07");
        run("nfc E0040150AABBCC07");
        // A second sale follows on the screen reached after the write, without reopening the POS
        // from Main's menu.
        sell2();
        // Whether the reader refuses power or is absent, no key receiver may remain registered.
        assertEquals(0, keyReceivers());
    }

    /**
     * Sequence: the tag, then row 0, add, cash payment, done, and the tag again for the edit
     * screen.
     */
    private void sell2() throws Exception {
        run("nfc E0040150AABBCC07", "row lstProductList 0", "click imgAddProduct", "click imgPay", "click imgPayEspece", "click imgPayDone", "nfc E0040150AABBCC07");
    }

    @Test
    public void storedBirthDateOfTheSupportShowsAsStored() throws Exception {
        // The tag is read on the POS and its nominative info screen is opened; the date shown must
        // be the birth date stored for that support.
        run("menu action_pos", "nfc E0040150AABBCC01", "click imgInfoNominativeCustomer");
        assertTrue(screens.top() instanceof com.daldalin.dagcheckpoint.ihmpos.info_nominative);
        assertEquals("15/03/1990", text(R.id.dateNaissance));
    }

    @Test
    public void lineThatCannotBeBuiltIsNotCounted() throws Exception {
        // Main's menu is clicked through its shadow, and the intent Main started is reused with
        // dateDebutSaison replaced by an empty string to build the POS directly.
        org.robolectric.Shadows.shadowOf(screens.top()).clickMenuItem(R.id.action_pos);
        android.content.Intent intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity_select_product pos = org.robolectric.Robolectric.buildActivity(activity_select_product.class, intent.putExtra("dateDebutSaison", "")).setup().get();
        ListView list = (ListView) pos.findViewById(R.id.lstProductList);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        pos.findViewById(R.id.imgAddProduct).performClick();
        // The test passes when the counter is hidden or reads (0): the line that cannot be built
        // without a season start date must not be counted.
        assertTrue(pos.findViewById(R.id.ProductCount).getVisibility() != android.view.View.VISIBLE
                || ((TextView) pos.findViewById(R.id.ProductCount)).getText().toString().equals("(0)"));
    }

    @Test
    public void startDayIsCountedAcrossTheSummerTimeChange() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The default time zone is shared by the whole JVM, so it is set to Europe/Paris only for
        // this test and restored in finally.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Paris"));
        try {
            org.robolectric.Shadows.shadowOf(screens.top()).clickMenuItem(R.id.action_pos);
            android.content.Intent intent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity_select_product pos = org.robolectric.Robolectric.buildActivity(activity_select_product.class, intent.putExtra("dateDebutSaison", "01/12/2026")).setup().get();
            Devices.nfc(pos, "E0040150AABBCC07", null);
            pos.findViewById(R.id.imgCal).performClick();
            android.content.Intent calendar = org.robolectric.Shadows.shadowOf(pos).getNextStartedActivity();
            // The calendar that imgCal started gets a result as if 01/06/2027 had been picked.
            org.robolectric.Shadows.shadowOf(pos).receiveResult(calendar, android.app.Activity.RESULT_OK, new android.content.Intent().putExtra("date", "01/06/2027"));
            ListView list = (ListView) pos.findViewById(R.id.lstProductList);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            pos.findViewById(R.id.imgAddProduct).performClick();
            pos.findViewById(R.id.imgPay).performClick();
            // imgPay starts the payment screen and passes the order lines as a JSON string in
            // listLigneCmd.
            String lines = org.robolectric.Shadows.shadowOf(pos).getNextStartedActivity().getStringExtra("listLigneCmd");
            // 182 = 31+31+28+31+30+31, the days from the season start 01/12/2026 to 01/06/2027.
            // Europe/Paris moves to summer time in between, so the span is one hour short of 182
            // days of 24 hours, and dividing milliseconds would give 181. The day count is
            // expected in blocB above its low 15 bits.
            assertEquals(182, new org.json.JSONArray(lines).getJSONObject(0).getInt("blocB") >> 15);
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void releasingTheCheckpointFromThePosClosesIt() throws Exception {
        // action_free is chosen from the POS menu and confirmed with OUI, which brings Main back.
        run("menu action_pos", "menu action_free", "dialog OUI");
        assertTrue(screens.top() instanceof Main);
        // A PopupMenu provides a Menu instance; calling onCreateOptionsMenu and then
        // onPrepareOptionsMenu applies Main's visibility rules the way the framework would.
        android.view.Menu menu = new android.widget.PopupMenu(screens.top(), null).getMenu();
        screens.top().onCreateOptionsMenu(menu);
        screens.top().onPrepareOptionsMenu(menu);
        assertTrue(!menu.findItem(R.id.action_pos).isVisible());
    }

    @Test
    public void backFromThePosKeepsThePassagesAndTheCounter() throws Exception {
        // On Main, the tag is read and the keypad sets the counter to 1000 (keys 1, 0, 0, 0, then
        // valid).
        run("nfc E0040150AABBCC01", "click txtCounter", "click btnUn", "click btnZero", "click btnZero", "click btnZero", "click btnValid");
        // After a round trip through the POS, the same tag is read again; the second read must
        // show as an inter-passage in row 0, and the counter must still be 1000.
        run("menu action_pos", "back", "nfc E0040150AABBCC01");
        assertEquals(0, keyReceivers());
        assertTrue(mainRow(0).getInterPassage());
        assertEquals("1000", text(R.id.txtCounter));
    }

    @Test
    public void eachNfcTagTakesOneLineOfTheOrder() throws Exception {
        // Rows 1 and 2 add two lines to the order for tag AABBCC06.
        run("menu action_pos", "nfc E0040150AABBCC06", "row lstProductList 1", "click imgAddProduct", "row lstProductList 2", "click imgAddProduct");
        // Presenting the same tag twice still leaves the edit screen open, because one tag takes
        // only one line and the second line waits for another tag.
        run("click imgPay", "click imgPayEspece", "click imgPayDone", "nfc E0040150AABBCC06", "nfc E0040150AABBCC06");
        assertTrue(screens.top() instanceof edit);
        // Tag AABBCC08 takes the second line; after back, Main shows one product for each tag.
        run("nfc E0040150AABBCC08", "back", "nfc E0040150AABBCC06");
        assertEquals("Forfait saison", mainRow(0).getProductName());
        run("nfc E0040150AABBCC08");
        assertEquals("Forfait journée", mainRow(0).getProductName());
        assertTrue(mainRow(0).getIsOK() && mainRow(1).getIsOK());
    }
}
