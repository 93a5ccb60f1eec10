/*
 * Shows a form of synchronisation settings prefilled from the launching intent's extras and hands
 * the caller a JSON string under the "Settings_value" extra. Its "result" key tells the outcome:
 * "new" with every field's current text after the MODIFIER confirmation, "raz" after the SUPPRIMER
 * confirmation, or "cancel" straight from the cancel button. All three paths set RESULT_OK and
 * finish, so the caller can tell them apart only by reading that key. Declining either dialog
 * leaves the form open.
 */
package com.daldalin.dagcheckpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_hwy extends Activity {

    /**
     * Shared by the two confirmation handlers; each press builds a fresh builder and dialog and
     * overwrites both fields.
     */
    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hwy);
        getActionBar().setTitle("Détail HIGHWAY");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = getIntent().getExtras();
        // Stays empty when there are no extras or when a failure occurs before the checkpoint
        // field is filled; a missing or null key also yields the "" default given below.
        String checkpointid = "";
        if (bundle != null) {
            // Any exception silently aborts the rest of the filling, so fields set before it keep
            // their values and later ones stay as the layout defines them.
            try {
                ((EditText) findViewById(R.id.etAPIoauthUrl)).setText(bundle.getString("APIoauthUrl"));
                ((EditText) findViewById(R.id.etAPIUrl)).setText(bundle.getString("APIUrl"));
                ((EditText) findViewById(R.id.etCredential)).setText(bundle.getString("Credential"));
                ((EditText) findViewById(R.id.etPassword)).setText(bundle.getString("Password"));
                ((EditText) findViewById(R.id.etIDResort)).setText(bundle.getString("IDResort"));
                ((EditText) findViewById(R.id.etDetectionPointId)).setText(bundle.getString("DetectionPointId"));
                ((EditText) findViewById(R.id.etCheckPointId)).setText(checkpointid = bundle.getString("CheckPointId", ""));
                ((EditText) findViewById(R.id.etPeriodWifi)).setText(bundle.getString("PeriodWifi"));
                ((EditText) findViewById(R.id.etPeriodMobile)).setText(bundle.getString("PeriodMobile"));
            } catch (Exception e) {
                //rien
            }
        }
        EditText control;
        // Focus rule: a checkpoint id of "" or "0" puts the cursor in the checkpoint id field; any
        // other value, for example "12", puts it in the Wi-Fi period field.
        if (checkpointid.equals("") || checkpointid.equals("0")) {
            control = (EditText) findViewById(R.id.etCheckPointId);
        } else {
            control = (EditText) findViewById(R.id.etPeriodWifi);
        }
        control.requestFocus();


    }

    /**
     * Only opens a confirmation dialog; the fields are read inside the positive handler, so they
     * reflect the text at the moment MODIFIER is tapped.
     */
    public void btnOK_Click(View v) throws IOException {
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage("Voulez-vous modifier la configuration des paramètres de synchronisation?");
        alertBuilder.setPositiveButton("MODIFIER", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                String APIoauthUrl = ((EditText) findViewById(R.id.etAPIoauthUrl)).getText().toString();
                String APIUrl = ((EditText) findViewById(R.id.etAPIUrl)).getText().toString();
                String Credential = ((EditText) findViewById(R.id.etCredential)).getText().toString();
                String Password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
                String IDResort = ((EditText) findViewById(R.id.etIDResort)).getText().toString();
                String DetectionPointId = ((EditText) findViewById(R.id.etDetectionPointId)).getText().toString();
                String CheckPointId = ((EditText) findViewById(R.id.etCheckPointId)).getText().toString();
                String PeriodWifi = ((EditText) findViewById(R.id.etPeriodWifi)).getText().toString();
                String PeriodMobile = ((EditText) findViewById(R.id.etPeriodMobile)).getText().toString();
                // Keys mirror the extra names read in onCreate, plus "result" = "new"; values are
                // the raw text with no trimming or validation, so an empty field is sent as "".
                JSONObject object = new JSONObject();
                try {
                    object.put("result", "new");
                    object.put("APIoauthUrl", APIoauthUrl);
                    object.put("APIUrl", APIUrl);
                    object.put("Credential", Credential);
                    object.put("Password", Password);
                    object.put("IDResort", IDResort);
                    object.put("DetectionPointId", DetectionPointId);
                    object.put("CheckPointId", CheckPointId);
                    object.put("PeriodWifi", PeriodWifi);
                    object.put("PeriodMobile", PeriodMobile);
                } catch (JSONException e) {
                    // A failed put is only logged; the object built so far is still returned.
                    e.printStackTrace();
                }

                intent.putExtra("Settings_value", object.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // Closing the dialog is the only effect; the form stays open with its edits intact.
        alertBuilder.setNegativeButton("NE RIEN FAIRE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Same confirmation pattern as btnOK_Click, but the reply carries only "result" = "raz" and
     * none of the field values.
     */
    public void btnRAZ_Click(View v) throws IOException {
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage("Voulez-vous supprimer la configuration des paramètres de synchronisation?");
        alertBuilder.setPositiveButton("SUPPRIMER", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                JSONObject object = new JSONObject();
                try {
                    object.put("result", "raz");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("Settings_value", object.toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        alertBuilder.setNegativeButton("NE RIEN FAIRE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    /**
     * Unlike the other two buttons it asks for no confirmation, so a single tap discards any edits
     * made in the form.
     */
    public void btnCancel_Click(View v) throws IOException {
        Intent intent = new Intent();
        JSONObject object = new JSONObject();
        try {
            object.put("result", "cancel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Settings_value", object.toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
