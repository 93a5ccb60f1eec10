/*
 * Exercises the payment screen for a 30.00 order with no lines yet. It covers a typed partial card
 * amount, the back key once a payment line exists, and clearing all lines. Confirmation dialogs
 * are answered through their positive button, and the looper is idled so the click handlers run
 * before the assertions.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.host.Devices;
import com.daldalin.dagcheckpoint.ihmpos.pay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private pay screen;

    @Before
    public void start() {
        Devices.sounds();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), pay.class).putExtra("listLigneCmd", "[]").putExtra("totalPrice", 3000);
        screen = Robolectric.buildActivity(pay.class, intent).setup().get();
    }

    /**
     * Sends only a key-down Enter event, which this class and ApiTest use to submit a typed value.
     */
    static void enter(View field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void typedPartialAmountKeepsItsCents() {
        screen.findViewById(R.id.btnResteDU).performClick();
        screen.findViewById(R.id.imgPayCB).performClick();
        EditText amount = (EditText) screen.findViewById(R.id.txtPassword);
        amount.setText("4.99");
        enter(amount);
        // 30.00 minus 4.99 leaves 25.01. The expected text is built with String.format, so its
        // decimal separator follows the default locale.
        assertEquals("reste du:" + String.format("%.2f€", 25.01f), ((TextView) screen.findViewById(R.id.btnResteDU)).getText().toString());
    }

    @Test
    public void backWithPaymentLinesAsksFirst() {
        // Paying in cash adds a payment line, so the back press that follows must ask before
        // leaving.
        screen.findViewById(R.id.imgPayEspece).performClick();
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The activity stays open until the confirmation is accepted.
        assertFalse(screen.isFinishing());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clearAllLeavesPartialMode() {
        screen.findViewById(R.id.btnResteDU).performClick();
        // Clearing all asks for confirmation. Once it is accepted, the remaining-due button shows
        // a transparent background.
        screen.findViewById(R.id.imgPayRAZ).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) screen.findViewById(R.id.btnResteDU).getBackground()).getColor());
    }
}
