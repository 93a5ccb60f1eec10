/*
 * Settings screen that shows the account and device values passed in as JSON, lets the user pick
 * the detection point to check, and returns the chosen configuration. onCreate parses the
 * "Settings_value" extra, fills the text fields and builds the detection-point list. The user
 * either edits credential and password by hand or scans a QR code through BarcodeCaptureActivity,
 * whose result onActivityResult stores in the QR* fields. QRCredential is the shared state that
 * decides what btnOK_Click returns: "none" with the manual values and the selected point id under
 * RESULT_OK, or "qrcode" with the scanned values under RESULT_FIRST_USER. Cancel returns "cancel"
 * under RESULT_OK.
 */
package com.daldalin.dagcheckpoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.barcode.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Class: SetupActivity
 * Feature: configuration de l'application
 *
 * Paramètres configurables:
 *   Credential
 *   Password
 *   Point de détection à contrôler
 */

public class SetupActivity extends AppCompatActivity {
    private RadioButton listRadioButton = null;

    public List<DetectionPointItem> detectionPoint = new ArrayList<>();
    public ListView lstDetectionPoint;
    public DetectionPointAdapter detectionPointAdapter;
    JSONArray detectionPointList;
    int listIndex = -1;

    private MediaPlayer OKSound;
    private MediaPlayer errorSound;

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult to
     * recognise the scanner's reply.
     */
    public static final int BARCODE_READER_REQUEST_CODE = 5;
    /**
     * Values decoded from the last scanned QR code. An empty QRCredential means no scan is
     * pending, so btnOK_Click falls back to the manual fields.
     */
    private String QRCredential = "";
    private String QRPassword = "";
    private String QRIdResort = "";
    private String QRDetectionPointId = "";
    private String QRCheckPointId = "";
    private String QRUrloauth = "";
    private String QRUrl = "";

    /**
     * Runs displayPasswordKeyboard with a delay after a scan that had no password.
     */
    private Handler hndQR = new Handler();

    /** handler pour l'affichage du clavier pour le champ de la valeur du mot passe Credential */
    private Runnable displayPasswordKeyboard = new Runnable() {
        public void run() {
            EditText field = (EditText) findViewById(R.id.txtPasswordValue);
            // SHOW_IMPLICIT asks the input method to open for the field that onActivityResult has
            // just focused.
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        lstDetectionPoint = (ListView) findViewById(R.id.lstDetectionPoint);
        detectionPointAdapter = new DetectionPointAdapter(this, detectionPoint);
        detectionPoint.clear();

        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            // The version name is inserted into the R.string.AppVersion format string and shown in
            // txtVersion.
            info = manager.getPackageInfo(this.getPackageName(), 0);
            TextView textViewVersion = (TextView) findViewById(R.id.txtVersion);
            String formatedValue = String.format(getResources().getString(R.string.AppVersion), info.versionName);
            textViewVersion.setText(formatedValue);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        JSONObject obj = null;
        if (extras != null) {
            String Settings_value = extras.getString("Settings_value");
            try {
                // Keys are read in order and each one is required. The first missing key throws,
                // the catch below is reached, and later fields, the list and the action check are
                // skipped. The two values read and discarded still have to be present.
                obj = new JSONObject(Settings_value);
                String Credential = obj.getString("credential");
                String Password = obj.getString("password");
                String companyName = obj.getString("companyname");
                String name = obj.getString("name");
                String firstname = obj.getString("firstname");
                obj.getString("highwayOauthVersion");
                obj.getString("highwayVersion");
                String deviceID = obj.getString("deviceid");
                String deviceMaxDate = obj.getString("devicemaxdate");

                TextView txtCredentialValue = (TextView) findViewById(R.id.txtCredentialValue);
                TextView txtPasswordValue = (TextView) findViewById(R.id.txtPasswordValue);
                TextView txtCompanyName = (TextView) findViewById(R.id.txtCompanyName);
                TextView txtName = (TextView) findViewById(R.id.txtName);
                TextView txtFirstName = (TextView) findViewById(R.id.txtFirstName);
                TextView txtDeviceId = (TextView) findViewById(R.id.txtDeviceId);
                TextView txtDeviceMaxDate = (TextView) findViewById(R.id.txtDeviceMaxDate);

                txtCredentialValue.setText(Credential);
                txtPasswordValue.setText(Password);
                txtCompanyName.setText(companyName);
                txtName.setText(name);
                txtFirstName.setText(firstname);
                txtDeviceId.setText(deviceID);
                txtDeviceMaxDate.setText(deviceMaxDate);

                String settingsValue = obj.getString("detectionpointlist");
                String selectedDetectionPointId;
                selectedDetectionPointId = obj.getString("detectionpointid");
                boolean firstListItem;
                detectionPointList = new JSONArray(settingsValue);
                // An empty detectionpointid makes the first row checked and selected. Otherwise
                // only the row with the equal id is. For example, ids "4","7" with selected "7"
                // select row 1, and with "" they select row 0.
                firstListItem = selectedDetectionPointId.equals("");
                for (int i = 0; i < detectionPointList.length(); i++) {
                    JSONObject jObject = detectionPointList.getJSONObject(i);

                    String id = jObject.getString("id");
                    String pointName = jObject.getString("name");

                    boolean checked;
                    if (firstListItem) {
                        checked = true;
                        firstListItem = false;
                        detectionPointAdapter.setSelectedItem(i);

                    } else {
                        checked = selectedDetectionPointId.equals(id);
                    }
                    // This runs even for the first row, so a match there is selected by both
                    // branches.
                    if (selectedDetectionPointId.equals(id))
                    {
                        detectionPointAdapter.setSelectedItem(i);
                    }
                    DetectionPointItem item = new DetectionPointItem(pointName, id, checked);
                    detectionPoint.add(item);

                    lstDetectionPoint.setAdapter(detectionPointAdapter);
                    detectionPointAdapter.notifyDataSetChanged();
                }

                /*
                 * If action value is "selectDetectionPoint", focus is transferred to the listview
                 * = selection of detection point
                 */
                String action = obj.getString("action");
                // "action" is read after the list is built, so if it is missing the list is kept
                // but focus is not moved.
                if (action.equals("selectDetectionPoint")) {
                    lstDetectionPoint.requestFocus();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Players are created after parsing, are used by onActivityResult for success and error
        // sounds, and are released in onDestroy.
        OKSound = MediaPlayer.create(SetupActivity.this, R.raw.bip_scanner);
        errorSound = MediaPlayer.create(SetupActivity.this, R.raw.error);
    }

    /**********************************
     *      bouton Show Password      *
     **********************************/
    public void btnShow_Click(View v) {

        try {
            EditText password = (EditText) findViewById(R.id.txtPasswordValue);
            ImageView imgShow = (ImageView) findViewById(R.id.imgShowPwd);
            ImageView imgHide = (ImageView) findViewById(R.id.imgHidePwd);

            imgShow.setVisibility(View.INVISIBLE);
            imgHide.setVisibility(View.VISIBLE);

            // HideReturnsTransformationMethod shows the password as plain text; btnHide_Click
            // restores masking and swaps the two icons back.
            password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**********************************
     *      bouton Hide Password      *
     **********************************/
    public void btnHide_Click(View v) {
        try {
            EditText password = (EditText) findViewById(R.id.txtPasswordValue);
            ImageView imgShow = (ImageView) findViewById(R.id.imgShowPwd);
            ImageView imgHide = (ImageView) findViewById(R.id.imgHidePwd);

            imgShow.setVisibility(View.VISIBLE);
            imgHide.setVisibility(View.INVISIBLE);

            password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void btnQRCode_Click(View v) {
        try {
            Intent barcodeReaderIntent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
            startActivityForResult(barcodeReaderIntent, BARCODE_READER_REQUEST_CODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (OKSound != null) {
            OKSound.release();
        }
        if (errorSound != null) {
            errorSound.release();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the scanner's reply with a success status is handled; any other request or status
        // is ignored.
        if (requestCode == BARCODE_READER_REQUEST_CODE && resultCode == CommonStatusCodes.SUCCESS) {
            try {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    String strData = barcode.displayValue;
                    // The barcode text must be a JSON object with required keys C, Rid, Did and
                    // Cid. A missing key or invalid text reaches the outer catch, which plays the
                    // error sound. QR fields assigned before the failure keep their new values.
                    JSONObject obj = new JSONObject(strData);
                    QRCredential = obj.getString("C");
                    QRPassword = "";
                    // P, O and U are optional; each one falls back to "" when it is absent.
                    try {
                        QRPassword = obj.getString("P");
                    } catch (Exception e) {
                    }
                    QRIdResort = obj.getString("Rid");
                    QRDetectionPointId = obj.getString("Did");
                    QRCheckPointId = obj.getString("Cid");
                    QRUrloauth = "";
                    try {
                        QRUrloauth = obj.getString("O");
                    } catch (Exception e) {
                    }
                    QRUrl = "";
                    try {
                        QRUrl = obj.getString("U");
                    } catch (Exception e) {
                    }

                    // When the code carries no password, the credential is shown and the password
                    // field is cleared and focused. The keyboard opens after 500 ms, and
                    // btnOK_Click later takes the QR path using the typed password.
                    if (QRPassword.equals("")) {
                        TextView txtCredentialValue = (TextView) findViewById(R.id.txtCredentialValue);
                        txtCredentialValue.setText(QRCredential);

                        TextView txtPasswordValue = (TextView) findViewById(R.id.txtPasswordValue);
                        EditText editPasswordValue = (EditText) findViewById(R.id.txtPasswordValue);
                        txtPasswordValue.setText("");
                        editPasswordValue.requestFocus();
                        hndQR.postDelayed(displayPasswordKeyboard, 500);

                        OKSound.start();
                    } else {
                        // When the code has a password, the result is returned at once without
                        // pressing OK.
                        Intent intent = new Intent();
                        JSONObject obj2 = new JSONObject();
                        try {
                            obj2.put("result", "qrcode");
                            obj2.put("credential", QRCredential);
                            obj2.put("password", QRPassword);
                            obj2.put("idresort", QRIdResort);
                            obj2.put("detectionpointid", QRDetectionPointId);
                            obj2.put("checkpointid", QRCheckPointId);
                            obj2.put("APIoauthUrl", QRUrloauth);
                            obj2.put("APIUrl", QRUrl);
                            intent.putExtra("Settings_value", obj2.toString());

                            // RESULT_FIRST_USER marks a QR-based result, so the caller can tell it
                            // apart from RESULT_OK.
                            setResult(RESULT_FIRST_USER, intent);
                            OKSound.start();
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            errorSound.start();
                        }
                    }
                } else {
                    // With no data, the shown credentials and all QR fields are cleared, so
                    // btnOK_Click uses the manual path.
                    TextView txtCredentialValue = (TextView) findViewById(R.id.txtCredentialValue);
                    txtCredentialValue.setText("");

                    TextView txtPasswordValue = (TextView) findViewById(R.id.txtPasswordValue);
                    txtPasswordValue.setText("");

                    QRCredential = "";
                    QRPassword = "";
                    QRIdResort = "";
                    QRDetectionPointId = "";
                    QRCheckPointId = "";
                    QRUrloauth = "";
                    QRUrl = "";
                }
            } catch (Exception e) {
                errorSound.start();
            }
        }
    }

    /********************************** Button ************************************************/
    public void btnOK_Click(View v) throws IOException {
        Intent intent = new Intent();

        // An empty QRCredential selects the manual path. Each put below has its own try, so one
        // failure does not stop the others.
        if (QRCredential.equals("")) {
            TextView txtCredential = (TextView) findViewById(R.id.txtCredentialValue);
            String credential = txtCredential.getText().toString();

            TextView txtPassword = (TextView) findViewById(R.id.txtPasswordValue);
            String password = txtPassword.getText().toString();

            JSONObject obj = new JSONObject();
            try {
                obj.put("result", "none");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            try {
                obj.put("credential", credential);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                obj.put("password", password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // The adapter's selected row maps to the same index in detectionPointList. If
                // onCreate never built that list, the id sent is "".
                int idx = detectionPointAdapter.getSelectedItem();
                String newDetectionPointId = "";
                if (detectionPointList != null) {
                    JSONObject jObject = detectionPointList.getJSONObject(idx);
                    newDetectionPointId = jObject.getString("id");
                }

                obj.put("detectionpointid", newDetectionPointId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            intent.putExtra("Settings_value", obj.toString());

            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            JSONObject obj2 = new JSONObject();
            try {
                obj2.put("result", "qrcode");
                obj2.put("credential", QRCredential);

                TextView txtPasswordValue = (TextView) findViewById(R.id.txtPasswordValue);
                // The password comes from the field, not from QRPassword, because a scanned code
                // may have left it for the user to type.
                String QRPassword2 = txtPasswordValue.getText().toString();
                obj2.put("password", QRPassword2);

                obj2.put("idresort", QRIdResort);
                obj2.put("detectionpointid", QRDetectionPointId);
                obj2.put("checkpointid", QRCheckPointId);
                obj2.put("APIoauthUrl", QRUrloauth);
                obj2.put("APIUrl", QRUrl);
                intent.putExtra("Settings_value", obj2.toString());

                setResult(RESULT_FIRST_USER, intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void btnCancel_Click(View v) throws IOException {
        Intent intent = new Intent();
        // Cancel also sends an empty credential and uses RESULT_OK, so the caller must check
        // "result".
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", "cancel");
            obj.put("credential", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Settings_value", obj.toString());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
