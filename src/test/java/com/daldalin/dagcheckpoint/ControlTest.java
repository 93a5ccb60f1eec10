/*
 * Exercises pass control on Main with the sample data. It covers NFC reads with and without tag
 * blocks, UHF inventory reads, QR codes, the virtual card file, the history screen and the frames
 * stored for transmission. Each test starts with point 5 and a QRProduct setting, and reads
 * results from the product list, whose first row is the newest control. Tests that append to the
 * virtual file destroy and rebuild Main before reading a card.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.daldalin.dagcheckpoint.host.Devices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    /**
     * Tag blocks read with the UID ending in CC04. Decoded with that UID as key, they give an
     * active season product.
     */
    static final String DAG_TAG = "000000000000000000000000E1456145E0DF6C79E00401500000000000000000";
    /**
     * The same blocks with one hex digit changed. Read with the UID ending in CC05, they are
     * refused as not active.
     */
    static final String INACTIVE_TAG = "000000000000000000000000E1457145E0DF6C79E00401500000000000000000";
    /**
     * OpenPass medium blocks, identical to DecoderTest's CODE16.
     */
    static final String OPENPASS_MEDIUM = "0000000000A008008054412D7AB040D93DE9B867ECB0B50F6944A86B2BAE3F929F26E5C23307F08EA681B9C4DF542E197EA70848895836681B0B4740000000000000000000000000";
    private ActivityController<Main> controller;

    @Before
    public void start() throws Exception {
        Devices.sounds();
        Devices.sampleData();
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("DetectionPointId", "5").putInt("QRProduct", 40).commit();
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    /**
     * Item i of the product list adapter; index 0 holds the latest control.
     */
    private ProductItem row(int i) {
        return (ProductItem) ((ListView) controller.get().findViewById(R.id.lstProduct)).getAdapter().getItem(i);
    }

    private int rows() {
        return ((ListView) controller.get().findViewById(R.id.lstProduct)).getAdapter().getCount();
    }

    @Test
    public void virtualPointsCardIsDebitedAndKeptAfterRestart() {
        // Card CC03 is a ten-point card from the virtual file, and one control takes it from 10 to
        // 9.
        Devices.nfc(controller.get(), "E0040150AABBCC03", null);
        assertTrue(row(0).getIsOK());
        assertEquals("Carte 10 points", row(0).getProductName());
        assertEquals(9, row(0).getProductQty().intValue());
        // Destroying and rebuilding Main shows the debit was stored: the next read gives 8, and
        // the counter counts both controls.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Main.class).setup();
        Devices.nfc(controller.get(), "E0040150AABBCC03", null);
        assertTrue(row(0).getIsOK());
        assertEquals(8, row(0).getProductQty().intValue());
        assertEquals("2", ((android.widget.TextView) controller.get().findViewById(R.id.txtCounter)).getText().toString());
    }

    @Test
    public void aMalformedVirtualLineLeavesTheOthers() throws Exception {
        // Appends a line holding only a UID and one field. After the restart, the well-formed
        // entry for CC03 must still load.
        java.nio.file.Files.write(Main.dataFile(Main.VIRTUAL_FILE).toPath(), "E0040150AABBCC09\t1\r\n".getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Main.class).setup();
        Devices.nfc(controller.get(), "E0040150AABBCC03", null);
        assertEquals("Carte 10 points", row(0).getProductName());
    }

    @Test
    public void blacklistedCardIsRefused() {
        Devices.nfc(controller.get(), "E0040150AABBCC02", null);
        assertFalse(row(0).getIsOK());
        assertTrue(row(0).getProductDetail().contains("Carte volée"));
    }

    @Test
    public void secondPassInsideInterPassageShowsAlreadyPassed() {
        Devices.nfc(controller.get(), "E0040150AABBCC01", null);
        assertTrue(row(0).getIsOK());
        assertEquals("DUPONT Jean", row(0).getUserInfo());
        Devices.nfc(controller.get(), "E0040150AABBCC01", null);
        assertEquals(2, rows());
        // The second read of the same card adds a new row marked as already passed instead of
        // replacing the first.
        assertTrue(row(0).getInterPassage());
    }

    @Test
    public void tagBlocksAreDecodedWithTheUidAsKey() {
        Devices.nfc(controller.get(), "E0040150AABBCC04", DAG_TAG);
        assertTrue(row(0).getIsOK());
        assertEquals("Forfait saison", row(0).getProductName());
        Devices.nfc(controller.get(), "E0040150AABBCC05", INACTIVE_TAG);
        assertFalse(row(0).getIsOK());
        assertTrue(row(0).getProductDetail().contains("Produit non actif"));
    }

    @Test
    public void openPassMediumIsDecoded() {
        // This UID, read together with the OpenPass blocks, must be flagged as an OpenPass medium
        // and accepted.
        Devices.nfc(controller.get(), "11223344556604E0", OPENPASS_MEDIUM);
        assertTrue(row(0).getOpenPass());
        assertTrue(row(0).getIsOK());
    }

    @Test
    public void uhfTriggerControlsTheEpcAndWritesThePointsBack() {
        // Two EPCs sharing the same product part. The one ending in 0A is the one debited, as the
        // written-back suffix below shows.
        Devices.uhf("331000001505000012345678" + "00C2780A", "331000001505000087654321" + "00C27800");
        Devices.trigger(controller.get());
        assertEquals(2, rows());
        // The test does not rely on the order of the two rows, so it picks them by their result.
        ProductItem ok = row(0).getIsOK() ? row(0) : row(1);
        ProductItem refused = row(0).getIsOK() ? row(1) : row(0);
        assertEquals(9, ok.getProductQty().intValue());
        assertFalse(refused.getIsOK());
        // The inventory now holds an EPC whose last byte went from 0A to 09, the same drop from
        // ten to nine as the row's quantity.
        assertTrue(com.android.hdhe.uhf.reader.UhfReader.getInstance().inventoryRealTime().stream()
                .anyMatch(t -> Devices.hex(t.getmEpcBytes()).endsWith("00C27809")));
    }

    @Test
    public void qrCodesAreControlled() throws Exception {
        // Each scan adds a new first row, so row(0) always shows the result of the last code.
        SetupActivityTest.scan(controller.get(), R.id.btnScan, "555");
        assertTrue(row(0).getIsOK());
        assertEquals("Entrée piscine", row(0).getProductName());
        SetupActivityTest.scan(controller.get(), R.id.btnScan, "600");
        assertFalse(row(0).getIsOK());
        SetupActivityTest.scan(controller.get(), R.id.btnScan, "1A2B3C4DF5");
        assertTrue(row(0).getIsOK());
        assertEquals("Forfait saison", row(0).getProductName());
    }

    @Test
    public void historyListsTheControls() {
        Devices.nfc(controller.get(), "E0040150AABBCC03", null);
        Devices.nfc(controller.get(), "E0040150AABBCC02", null);
        controller.get().findViewById(R.id.lstProduct);
        // The history screen is opened from the menu and built from the intent Main started.
        shadowOf(controller.get()).clickMenuItem(R.id.action_historic);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        activity_historic historic = Robolectric.buildActivity(activity_historic.class, started).setup().get();
        ListView list = (ListView) historic.findViewById(R.id.lstHistoric);
        // Both controls are listed, and the KO filter keeps only the refused blacklisted card.
        assertEquals(2, list.getAdapter().getCount());
        historic.findViewById(R.id.imgFilterByItemKO).performClick();
        assertEquals(1, list.getAdapter().getCount());
        // arming a filter shows the list its next pages continue
        historic.findViewById(R.id.imgFilterByName).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Arming the KO and custom filters and then cancelling brings back the full list of two.
        historic.findViewById(R.id.imgFilterByItemKO).performClick();
        historic.findViewById(R.id.imgFilterCustom).performClick();
        historic.findViewById(R.id.btnCancelFilter).performClick();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void uhfPeriodTicketShowsItsDates() {
        // A single EPC carrying a period product, whose row detail gives its validity range.
        Devices.uhf("3310000015050000AA00000201400DB4");
        Devices.trigger(controller.get());
        assertTrue(row(0).getIsOK());
        assertTrue(row(0).getProductDetail().contains("Valide du 01/10/2026 au 30/09/2027"));
        // the frame carries the ticket's block 4 as the V2 reader decodes it
        TransmissionBDD bdd = new TransmissionBDD(controller.get());
        bdd.open();
        // The frame fields are separated by ">". Reading index 6 requires at least seven fields.
        String frame = bdd.getTransmissionWithTrame("", "1", "").getTrame();
        bdd.close();
        assertEquals("00DB6D00", frame.split(">")[6]);
    }

    @Test
    public void dayCreditUsedStoresItsNewDates() throws Exception {
        java.io.File virtual = Main.dataFile(Main.VIRTUAL_FILE);
        // Appends a tab-separated entry for CC08 whose fields 3 and 5 hold its start and end
        // dates.
        java.nio.file.Files.write(virtual.toPath(), "E0040150AABBCC08\t127\t460\t10/10/2026\t00:00\t10/10/2026\t23:59\t0\t30\t3\t01E16015\t4\t050003\t5\t000000\r\n"
                .getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Main.class).setup();
        Devices.nfc(controller.get(), "E0040150AABBCC08", null);
        assertTrue(row(0).getIsOK());
        String today = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        // After the accepted control, the entry in the file must carry today in both date fields,
        // in dd/MM/yyyy like the stored values.
        for (String line : Main.readFile(Main.VIRTUAL_FILE).split("\r\n"))
            if (line.startsWith("E0040150AABBCC08")) {
                assertEquals(today, line.split("\t")[3]);
                assertEquals(today, line.split("\t")[5]);
            }
    }
}
