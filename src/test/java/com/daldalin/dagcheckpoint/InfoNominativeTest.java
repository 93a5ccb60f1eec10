/*
 * Checks the local person store and the person form. A record stored without a phone is still
 * found by last name, and committing an unchanged person passed by intent returns at once with an
 * update result.
 */
package com.daldalin.dagcheckpoint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.daldalin.dagcheckpoint.ihmpos.info_nominative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoNominativeTest {

    @Test
    public void aPersonWithoutPhoneIsFound() {
        com.daldalin.dagcheckpoint.ihmpos.InfoNominativeBDD bdd = new com.daldalin.dagcheckpoint.ihmpos.InfoNominativeBDD(RuntimeEnvironment.getApplication());
        bdd.open();
        // The phone argument is null, and filtering on the last name alone must still return one
        // record.
        bdd.insertInfoNominative("anne@example.com", "DURAND", "Anne", "19800101", null, 77, 0);
        assertEquals(1, bdd.filtreInfoNominative("", "DURAND", true, "", false, "", false, "", false).length());
        bdd.close();
    }

    @Test
    public void unchangedPersonWithoutStoredRecordReturnsAtOnce() {
        // The person arrives as a JSON string with id 77, and nothing for it is inserted in the
        // store first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), info_nominative.class).putExtra("infoNominatives",
                "{\"lastName\":\"DURAND\",\"firstName\":\"Anne\",\"phone\":\"0600000003\",\"dateNaissance\":\"19800101\",\"idPersonne\":\"77\",\"email\":\"anne@example.com\",\"photo\":\"\"}");
        info_nominative screen = Robolectric.buildActivity(info_nominative.class, intent).setup().get();
        // Committing without edits must finish with RESULT_OK, action UPDATE and the same id.
        screen.findViewById(R.id.imgCommit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("UPDATE", shadowOf(screen).getResultIntent().getStringExtra("action"));
        assertEquals("77", shadowOf(screen).getResultIntent().getStringExtra("idPersonne"));
    }
}
