package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
    static final String KEY = "-----BEGIN PUBLIC KEY-----\nMEwwDQYJKoZIhvcNAQEBBQADOwAwOAIxAN6hfsUWeH0JH7EqVQ6oisZiOZdRYL6X\nwCx+8FUQING34+d+VzPeE5iKnp3XIwciMwIDAQAB\n-----END PUBLIC KEY-----\n";
    static final String CODE12 = "0000000000A006005A43851293148C5A70E76976E23AEFB5DE683FB2DD8D1582DF9E6A0F90A4498E3E7C38DF8AC9CCA0ADE26F56E778089D";
    static final String CODE16 = "0000000000A008005A43851293148C5A70E76976E23AEFB5DE683FB2DD8D1582DF9E6A0F90A4498E3E7C38DF8AC9CCA0ADE26F56E778089D1B0B4740000000000000000000000000";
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
        byte[] bk4 = t.getNewBK4(new byte[4], false);
        assertArrayEquals(new byte[]{0x00, (byte) 0xDB, 0x6D, (byte) Common.crc8(0xDB6D)}, bk4);
        assertArrayEquals(new byte[]{0x00, 0x0D, (byte) 0xB4, 0x00}, t.getNewBK4EPCV2());
    }

    @Test
    public void hourTicketOfAnotherDayTellsItsStart() {
        int v = 100 << 15 | 600 << 4;
        byte[] blocks = new byte[24];
        System.arraycopy(new byte[]{0x01, (byte) 0xF1, 0x60, 0x15, (byte) (v >> 16), (byte) (v >> 8), (byte) v, 0}, 0, blocks, 12, 8);
        DAGTicket t = dag.ExtractDAGData(blocks, new byte[8], true, "1", false);
        assertEquals("08/01/2027 10:00", t.Info_Complementaire_Debut);
    }

    @Test
    public void openPassSessionsOfEveryLength() throws Exception {
        for (int code = 10; code <= 11; code++) {
            byte[] session = Common.hexStringToByteArray(CODE16);
            session[6] = (byte) (code >> 1);
            session[7] = (byte) (code << 7);
            assertNull(openPass.ExtractOpenPassData(session, UID));
        }
        OpenPassTicket t = openPass.ExtractOpenPassData(Common.hexStringToByteArray(CODE12), UID);
        assertNotNull(t);
        assertNull(t.dRootDateOfFirstEntry);
        t = openPass.ExtractOpenPassData(Common.hexStringToByteArray(CODE16), UID);
        assertEquals("15/12/2026", new JSONObject(t.toString()).getString("dRootDateOfFirstEntry"));
        assertEquals("257 -> 0x101", new JSONObject(t.toString()).getString("identifier"));
    }
}
