/*
 * Builds activity_ticket directly from an intent that carries a JSON array of order lines in
 * listLigneCmd, with empty header, footer and POS name and detection point 5. The tests check
 * which contacts the screen offers and what it queues or sends: one choice per person, no phone
 * field, a refused e-mail address and an SMS that waits for permission.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.daldalin.dagcheckpoint.ihmpos.activity_ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    /**
     * One order line for a 2500 sale of Carte 10 points; only the contact's phone and email
     * change, and they are pasted into the JSON unescaped, so they must not contain quotes.
     */
    static String line(String phone, String email) {
        return "{\"type\":0,\"support\":\"\",\"prixTotal\":2500,\"produit\":\"Carte 10 points\",\"useAssurance\":0,\"assurance\":\"\","
                + "\"event\":\"CO>1>1>01>0>12>2500>2500>0>0>0>0>7>2,2500,0>11-20261218101500_1-2>1>20261218101500>3>0>4>0>5>0>0>1>0>1>0>0>18/12/2026>10:15:00>\","
                + "\"jsoInfoNominatives\":{\"phone\":\"" + phone + "\",\"email\":\"" + email + "\",\"lastName\":\"DUPONT\",\"firstName\":\"Jean\"}}";
    }

    private static activity_ticket start(String lines) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_ticket.class)
                .putExtra("listLigneCmd", lines)
                .putExtra("header", "").putExtra("footer", "").putExtra("posname", "").putExtra("detectionPointID", 5);
        return Robolectric.buildActivity(activity_ticket.class, intent).setup().get();
    }

    @Test
    public void theSamePersonIsOfferedOnce() {
        // Two lines with the same phone and email give one offered contact: choice 1 is shown and
        // choice 2 is gone.
        activity_ticket ticket = start("[" + line("0600000001", "jean@example.com") + "," + line("0600000001", "jean@example.com") + "]");
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.cbxChoice1).getVisibility());
        assertEquals(View.GONE, ticket.findViewById(R.id.cbxChoice2).getVisibility());
    }

    @Test
    public void aContactWithoutPhoneLeavesTheButtonsWorking() {
        // The replace removes the phone key itself, so the contact has no phone field at all
        // rather than an empty one.
        activity_ticket ticket = start("[" + line("", "jean@example.com").replace("\"phone\":\"\",", "") + "]");
        // Even then, imgGotoSelect must still finish the screen.
        ticket.findViewById(R.id.imgGotoSelect).performClick();
        assertTrue(ticket.isFinishing());
    }

    @Test
    public void aRefusedAddressIsNotQueued() {
        activity_ticket ticket = start("[" + line("0600000001", "jean@example.com") + "]");
        ((CheckBox) ticket.findViewById(R.id.cbxChoice1)).setChecked(true);
        ((EditText) ticket.findViewById(R.id.CustomEmail)).setText("pas une adresse");
        ticket.findViewById(R.id.imgSendEmail).performClick();
        TransmissionBDD bdd = new TransmissionBDD(ticket);
        bdd.open();
        assertEquals(1, bdd.getSelectCountRaw("SELECT COUNT(*) FROM transmission WHERE Type = 'BT' AND Trame LIKE '%>1>[\"jean@example.com\"]>0>[]>%'"));
        bdd.close();
    }

    @Test
    public void receiptGoesBySmsOnceAllowed() {
        activity_ticket ticket = start("[" + line("", "") + "]");
        ((EditText) ticket.findViewById(R.id.CustomPhone)).setText("0611223344");
        ticket.findViewById(R.id.imgSendSms).performClick();
        // The first click only asks for SEND_SMS; the message is sent only after the permission is
        // granted and the button is pressed again.
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(ticket).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(ticket.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        ticket.findViewById(R.id.imgSendSms).performClick();
        // The receipt goes out as a multipart message, and its parts are joined before checking.
        ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("0611223344", sms.getDestinationAddress());
        String text = String.join("", sms.getParts());
        // prixTotal 2500 prints as 25.00€, so amounts are in hundredths.
        assertTrue(text.contains("Carte 10 points") && text.contains("Total:25.00€"));
    }
}
