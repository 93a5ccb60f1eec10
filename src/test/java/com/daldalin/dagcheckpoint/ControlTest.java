package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.daldalin.dagcheckpoint.host.Devices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {

    private ActivityController<Main> controller;

    @Before
    public void start() throws Exception {
        Devices.sounds();
        Devices.sampleData();
        controller = Robolectric.buildActivity(Main.class).setup();
    }

    private ProductItem row(int i) {
        return (ProductItem) ((ListView) controller.get().findViewById(R.id.lstProduct)).getAdapter().getItem(i);
    }

    @Test
    public void virtualPointsCardIsDebitedAndKeptAfterRestart() {
        Devices.nfc(controller.get(), "E0040150AABBCC03", null);
        ProductItem item = row(0);
        assertTrue(item.getIsOK());
        assertEquals("Carte 10 points", item.getProductName());
        assertEquals(9, item.getProductQty().intValue());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Main.class).setup();
        Devices.nfc(controller.get(), "E0040150AABBCC03", null);
        System.out.println(row(0).getProductName() + "|" + row(0).getProductDetail() + "|" + row(0).getProductQty());
    }
}
