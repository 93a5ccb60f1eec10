/*
 * Tests SetupActivity's QR path. scan clicks the button, checks that it started
 * BarcodeCaptureActivity for a result, builds the scanner from that intent, feeds it text through
 * Devices.qr and delivers the scanner's result back to the caller. The three tests cover a
 * complete settings code, a code without a password and text that is not settings; SettingsTest
 * reuses scan.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.daldalin.dagcheckpoint.barcode.BarcodeCaptureActivity;
import com.daldalin.dagcheckpoint.host.Devices;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    @Before
    public void sounds() {
        Devices.sounds();
    }

    // scans text with the camera from SetupActivity's QR button
    static void scan(Activity caller, int buttonId, String text) throws Exception {
        caller.findViewById(buttonId).performClick();
        // The scanner is built from the started intent, so its result goes back to this caller's
        // request.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<BarcodeCaptureActivity> scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup();
        // The scanner must finish right after reading the text; its result code and data are then
        // delivered as the framework would deliver them.
        Devices.qr(scanner.get(), text);
        assertTrue(scanner.get().isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
    }

    @Test
    public void setupQrCodeReturnsTheScannedSettings() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        scan(setup, R.id.btnQRCode, "{\"C\":\"agent\",\"P\":\"secret\",\"Rid\":\"7\",\"Did\":\"3\",\"Cid\":\"12\",\"O\":\"http://127.0.0.1:8080/oauth\",\"U\":\"http://127.0.0.1:8080/api\"}");
        // A complete code ends the screen with RESULT_FIRST_USER and returns the settings as JSON
        // in Settings_value, with result set to qrcode.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(setup).getResultCode());
        JSONObject res = new JSONObject(shadowOf(setup).getResultIntent().getStringExtra("Settings_value"));
        assertEquals("qrcode", res.getString("result"));
        assertEquals("secret", res.getString("password"));
        assertEquals("12", res.getString("checkpointid"));
        assertEquals("http://127.0.0.1:8080/api", res.getString("APIUrl"));
    }

    @Test
    public void setupQrCodeWithoutPasswordWaitsForIt() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        scan(setup, R.id.btnQRCode, "{\"C\":\"agent\",\"Rid\":\"7\",\"Did\":\"3\",\"Cid\":\"12\"}");
        // Without P, the screen stays open with the credential taken from C and waits for a
        // password to be typed.
        assertFalse(setup.isFinishing());
        assertEquals("agent", ((EditText) setup.findViewById(R.id.txtCredentialValue)).getText().toString());
        ((EditText) setup.findViewById(R.id.txtPasswordValue)).setText("typed");
        setup.findViewById(R.id.btnOK).performClick();
        // OK then returns the typed password in the same kind of result.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(setup).getResultCode());
        assertEquals("typed", new JSONObject(shadowOf(setup).getResultIntent().getStringExtra("Settings_value")).getString("password"));
    }

    @Test
    public void setupQrCodeThatIsNotSettingsIsRefused() throws Exception {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Text that is not settings JSON leaves the screen open with the credential still empty.
        scan(setup, R.id.btnQRCode, "hello");
        assertFalse(setup.isFinishing());
        assertEquals("", ((EditText) setup.findViewById(R.id.txtCredentialValue)).getText().toString());
    }
}
