/*
 * Checks the DAG and OpenPass decoders directly on the sample configuration. It covers a V1 period
 * ticket and its rewritten block 4, product rules from config.prn in both the EPC and the
 * tag-block form, an hour ticket, and OpenPass media with several session codes. The setup loads
 * config.prn and the station list into DAGFormat before calling setDAGLoaded. It gives OpenPass
 * one public key for workstation 5, plus its format, domain and type lists.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.daldalin.dagcheckpoint.host.Devices;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// the decoders the point's control rests on, on the sample configuration
@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    /**
     * PEM public key given to OpenPass as the key of workstation "5".
     */
    static final String KEY = "-----BEGIN PUBLIC KEY-----\nMEwwDQYJKoZIhvcNAQEBBQADOwAwOAIxAJPtbzBlzaNHocydZJG9lbz5O7LlIvh2\nC5KHUj+L9qfBRgM43OX5b7G8jZH80dqJPQIDAQAB\n-----END PUBLIC KEY-----\n";
    /**
     * Medium whose session code, read from byte 6 and the top bit of byte 7, is 12 (0x06 shifted
     * left once). CODE16 carries 16 and matches ControlTest's OPENPASS_MEDIUM.
     */
    static final String CODE12 = "0000000000A006008054412D7AB040D93DE9B867ECB0B50F6944A86B2BAE3F929F26E5C23307F08EA681B9C4DF542E197EA7084889583668";
    static final String CODE16 = "0000000000A008008054412D7AB040D93DE9B867ECB0B50F6944A86B2BAE3F929F26E5C23307F08EA681B9C4DF542E197EA70848895836681B0B4740000000000000000000000000";
    static final byte[] UID = Common.hexStringToByteArray("11223344556604E0");
    private DAGFormat dag;
    private OpenPass openPass;

    @Before
    public void load() throws Exception {
        Devices.sampleData();
        dag = new DAGFormat(RuntimeEnvironment.getApplication());
        dag.setprnConfig(Main.readFile("config.prn"));
        dag.setDetectionPointList(Main.readFile("stations.txt"));
        dag.setDAGLoaded();
        openPass = new OpenPass(RuntimeEnvironment.getApplication());
        openPass.setKeyList(new JSONArray().put(new JSONObject().put("workstationid", "5").put("content", KEY)));
        openPass.setFormatList(new JSONArray(Main.readFile("openpass_formats.json")));
        openPass.setUsageDomainList(new JSONArray(Main.readFile("domaines.json")));
        openPass.setPublicTypeList(new JSONArray(Main.readFile("openpass_types.json")));
    }

    @Test
    public void v1PeriodTicketGivesItsBlock4InBothForms() {
        DAGTicket t = dag.ExtractDAGData(Common.hexStringToByteArray("3310000015050000AA00000201400DB4"), "1", false);
        assertEquals(0, t.getError());
        // getNewBK4 with a zeroed previous block rebuilds block 4 as 00 DB 6D followed by crc8 of
        // 0xDB6D. getNewBK4EPCV2 gives 00 0D B4 00 instead.
        byte[] bk4 = t.getNewBK4(new byte[4], false);
        assertArrayEquals(new byte[]{0x00, (byte) 0xDB, 0x6D, (byte) Common.crc8(0xDB6D)}, bk4);
        assertArrayEquals(new byte[]{0x00, 0x0D, (byte) 0xB4, 0x00}, t.getNewBK4EPCV2());
    }

    // the configured period, hours and stations of product 20 decide, in both tag forms
    @Test
    public void configurationOfTheProductIsChecked() throws Exception {
        String config = Main.readFile("config.prn");
        // Each case moves the end of validity, lists only station 15, or adds station 4 alongside
        // 5. Station 15 being refused shows that 5 is not matched inside 15.
        String[][] cases = {{"Fin_Validite=30/09/2027", "Fin_Validite=01/10/2026", "8"},
                {"Stations_Autorise=5", "Stations_Autorise=15", "10"}, {"Stations_Autorise=5", "Stations_Autorise=4,5", "0"}};
        for (String[] c : cases) {
            dag.setprnConfig(config.replace(c[0], c[1]));
            // "8" expects 0x10000008 and "10" expects 0x10000010, since the code is read as hex
            // and combined with 0x10000000; "0" means accepted.
            int expected = c[2].equals("0") ? 0 : 0x10000000 | Integer.parseInt(c[2], 16);
            // The replacement text is the assertion message, so a failure names its case.
            assertEquals(c[1], expected, dag.ExtractDAGData(Common.hexStringToByteArray("3310000015050000AA00000201400DB4"), "1", false).getError());
            assertEquals(c[1], expected, dag.ExtractDAGData(Common.hexStringToByteArray(ControlTest.DAG_TAG), Common.hexStringToByteArray("E0040150AABBCC04"), false, "1", false).getError());
        }
        // Filling a hex field with non-hex letters must also give an error.
        dag.setprnConfig(config.replace("=00FFFFFFFFFFFFFFFFFFFFFFFF", "=ZZZZZZZZZZZZZZZZZZZZZZZZZZ"));
        assertNotEquals(0, dag.ExtractDAGData(Common.hexStringToByteArray("3310000015050000AA00000201400DB4"), "1", false).getError());
    }

    @Test
    public void hourTicketOfAnotherDayTellsItsStart() {
        // v is 3286400, written as bytes 0x32, 0x25, 0x80 at offsets 16 to 18, after the four
        // header bytes at offsets 12 to 15.
        int v = 100 << 15 | 600 << 4;
        byte[] blocks = new byte[24];
        System.arraycopy(new byte[]{0x01, (byte) 0xF1, 0x60, 0x15, (byte) (v >> 16), (byte) (v >> 8), (byte) v, 0}, 0, blocks, 12, 8);
        DAGTicket t = dag.ExtractDAGData(blocks, new byte[8], true, "1", false);
        assertEquals("08/01/2027 10:00", t.Info_Complementaire_Debut);
    }

    @Test
    public void openPassSessionsOfEveryLength() throws Exception {
        // Codes 10 and 11 are written into the 16-code medium; 11, for example, gives byte 6 0x05
        // and byte 7 0x80. Both must be rejected with null.
        for (int code = 10; code <= 11; code++) {
            byte[] session = Common.hexStringToByteArray(CODE16);
            session[6] = (byte) (code >> 1);
            session[7] = (byte) (code << 7);
            assertNull(openPass.ExtractOpenPassData(session, UID));
        }
        OpenPassTicket t = openPass.ExtractOpenPassData(Common.hexStringToByteArray(CODE12), UID);
        assertNotNull(t);
        // The 12-code session decodes but has no first-entry date, which the 16-code session
        // carries.
        assertNull(t.dRootDateOfFirstEntry);
        t = openPass.ExtractOpenPassData(Common.hexStringToByteArray(CODE16), UID);
        assertEquals("15/12/2026", new JSONObject(t.toString()).getString("dRootDateOfFirstEntry"));
        assertEquals("257 -> 0x101", new JSONObject(t.toString()).getString("identifier"));
    }
}
