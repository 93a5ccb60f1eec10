/*
 * Checks that Main can be created, started and resumed as declared in the manifest, and that it
 * shows its product list view.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void mainStartsFromTheManifest() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNotNull(main.findViewById(R.id.lstProduct));
    }
}
