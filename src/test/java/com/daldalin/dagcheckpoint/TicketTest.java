package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.daldalin.dagcheckpoint.ihmpos.activity_ticket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    static String line(String phone, String email) {
        return "{\"type\":0,\"support\":\"\",\"prixTotal\":2500,\"produit\":\"Carte 10 points\",\"useAssurance\":0,\"assurance\":\"\","
                + "\"event\":\"CO>1>1>01>0>12>2500>2500>0>0>0>0>7>2,2500,0>11-20261218101500_1-2>1>20261218101500>3>0>4>0>5>0>0>1>0>1>0>0>18/12/2026>10:15:00>\","
                + "\"jsoInfoNominatives\":{\"phone\":\"" + phone + "\",\"email\":\"" + email + "\",\"lastName\":\"DUPONT\",\"firstName\":\"Jean\"}}";
    }

    @Test
    public void theSamePersonIsOfferedOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity_ticket.class)
                .putExtra("listLigneCmd", "[" + line("0600000001", "jean@example.com") + "," + line("0600000001", "jean@example.com") + "]")
                .putExtra("header", "").putExtra("footer", "").putExtra("posname", "").putExtra("detectionPointID", 5);
        activity_ticket ticket = Robolectric.buildActivity(activity_ticket.class, intent).setup().get();
        assertEquals(View.VISIBLE, ticket.findViewById(R.id.cbxChoice1).getVisibility());
        assertEquals(View.GONE, ticket.findViewById(R.id.cbxChoice2).getVisibility());
    }
}
