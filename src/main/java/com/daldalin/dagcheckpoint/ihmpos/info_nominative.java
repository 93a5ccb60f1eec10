/*
 * Activity for looking up, entering or confirming a person's identity data (email, last name,
 * first name, phone, birth date, photo), which hands its decision back to the caller through
 * setResult with an "action" extra of NONE, IDEM, UPDATE or NEW. onCreate parses the caller's
 * JSON, fills the fields, and wires suggestion lists and keyboard listeners that call check(-1).
 * check queries InfoNominativeBDD using the ignore checkboxes and stores the matches in
 * resInfoPerso, and displayInfoNominative shows the entry at index xResInfoPersoAffichee, which
 * the next and previous buttons move. The commit button compares the fields with the shown match
 * to pick the action. checkDateNaissance validates the birth date and rewrites it as dd/MM/yyyy, a
 * form the commit code later relies on.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalin.dagcheckpoint.Common;
import com.daldalin.dagcheckpoint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class info_nominative extends Activity {

    /**
     * Request code sent with the camera permission request; onRequestPermissionsResult reacts only
     * to this value.
     */
    private final static int MY_CAMERA_PERMISSION_CODE = 100;
    /**
     * Request code for the image capture intent; onActivityResult handles only results carrying
     * this value.
     */
    private static final int CAMERA_REQUEST = 1888;
    /**
     * Bound to R.id.imgPhoto, the same view that is also used as the camera button, so the
     * captured or loaded photo replaces the button's image.
     */
    private ImageView imageView;
    /**
     * Index into resInfoPerso of the match on screen; -1 means no match is shown.
     * displayInfoNominative does nothing below 0, and commit compares against a stored match only
     * when it is 0 or more.
     */
    private int xResInfoPersoAffichee = 0;
    /**
     * Set true only after a camera capture, and reset to false in onCreate and by clear-all;
     * commit reports IDEM only while it is false.
     */
    private boolean bPhotoModifiee = false;

    /**
     * Values parsed from the incoming JSON; the reload button writes them back into the fields.
     */
    private String nomInitial;
    private String prenomInitial;
    private String idPersonneInitial;
    private String emailInitial;
    private String photoInitial;
    /**
     * Folder holding one photo per person, named <idPersonne>.jpg, read in onCreate and in
     * displayInfoNominative.
     */
    private String photoPath;
    private String phoneInitial;
    /**
     * Once parsed this holds the dd/MM/yyyy form, the same as the display value, and it is empty
     * if the stored date could not be read.
     */
    private String dateNaissanceInitial;
    /**
     * Assigned only when the stored date parses, so otherwise it stays null, and onCreate still
     * writes it into the date field.
     */
    private String dateNaissanceInitialDisplay;


    /**
     * Matches returned by the last successful database filter; null until a search finds
     * something, and cleared again by clear-all.
     */
    private JSONArray resInfoPerso;
    /**
     * Base64 of the current photo as PNG bytes, or empty when there is none; commit sends it as
     * the "photo" extra.
     */
    private String PhotoBase64 = "";


    /**
     * Appel de l'activité
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before any findViewById call below can return the
        // widgets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_nominative);

        getActionBar().setTitle("Informations nominatives");

        // With portrait locked, rotation does not recreate the activity, which would rerun
        // onCreate and lose the search state that lives only in fields.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Built from the external storage root; only files named after a person id are read from
        // this folder.
        photoPath = Environment.getExternalStorageDirectory() + "/DAGCheckPoint/Photos";

        // The same id is looked up twice, once as the photo display and once as the button that
        // starts the camera.
        imageView = (ImageView) this.findViewById(R.id.imgPhoto);
        ImageButton imgPhoto = (ImageButton) findViewById(R.id.imgPhoto);
        imgPhoto.setOnClickListener(setValueOnClicklistener);

        ((ImageButton) findViewById(R.id.imgDeleteAll)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgNext)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgprevious)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgCommit)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgReload)).setOnClickListener(setValueOnClicklistener);

        ((ImageButton) findViewById(R.id.imgDeleteEmail)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgDeleteNom)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgDeletePrenom)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgDeleteDateNaissance)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgDeleteTel)).setOnClickListener(setValueOnClicklistener);

        ((CheckBox) findViewById(R.id.cbxIgnoreNom)).setChecked(false);
        ((CheckBox) findViewById(R.id.cbxIgnorePrenom)).setChecked(false);
        ((CheckBox) findViewById(R.id.cbxIgnoreDateNaissance)).setChecked(false);
        ((CheckBox) findViewById(R.id.cbxIgnoreTel)).setChecked(false);

        // Camera permission is requested at runtime only from API 23 up;
        // onRequestPermissionsResult hides the photo button if the user refuses.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, MY_CAMERA_PERMISSION_CODE);
            }
        }

        // Start with no match shown; the lookup below may raise it to 0.
        xResInfoPersoAffichee = -1;

        // Without extras every initial field stays null and no lookup is made.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            try {
                // A malformed JSON string throws here and reaches the outer catch, which resets
                // every initial value.
                String infoNominatives = extras.getString("infoNominatives");

                JSONObject joData = new JSONObject(infoNominatives);

                // Each key is read in its own try, so a missing key or a non-string value only
                // blanks that one field instead of aborting the whole parse.
                try {
                    nomInitial = (String) joData.get("lastName");
                } catch (Exception ez) {
                    nomInitial = "";
                }

                try {
                    prenomInitial = (String) joData.get("firstName");
                } catch (Exception ez) {
                    prenomInitial = "";
                }

                try {
                    phoneInitial = (String) joData.get("phone");
                } catch (Exception ez) {
                    phoneInitial = "";
                }

                try {
                    // The stored date is compact yyyyMMdd; for example "19850314" becomes
                    // "14/03/1985". A value shorter than 8 characters makes substring throw and
                    // leaves the date empty.
                    dateNaissanceInitial = (String) joData.get("dateNaissance");
                    dateNaissanceInitialDisplay = dateNaissanceInitial.substring(6,8) + "/"
                            + dateNaissanceInitial.substring(4,6) + "/"
                            + dateNaissanceInitial.substring(0,4);
                    // Keeps the slash form, which is what the reload button puts back into the
                    // date field.
                    dateNaissanceInitial = dateNaissanceInitialDisplay;
                } catch (Exception ez) {
                    dateNaissanceInitial = "";
                }

                try {
                    idPersonneInitial = (String) joData.get("idPersonne");
                } catch (Exception ez) {
                    // "-1" marks an unknown person; check and commit treat any id of 0 or less as
                    // not yet stored.
                    idPersonneInitial = "-1";
                }

                try {
                    emailInitial = (String) joData.get("email");
                } catch (Exception ez) {
                    emailInitial = "";
                }

                // When the JSON has no photo, the file <photoPath>/<idPersonne>.jpg is used
                // instead and re-encoded as PNG Base64; a missing file or any failure leaves the
                // photo empty.
                try {
                    photoInitial = (String) joData.get("photo");
                } catch (Exception ez) {
                    try {
                        String img_path = photoPath + File.separator + (String) joData.get("idPersonne") + ".jpg";
                        File imgFile = new File(img_path);
                        if (imgFile.exists()) {
                            imageView.setImageBitmap(BitmapFactory.decodeFile(img_path));
                            // The file is decoded a second time so it can be recompressed for
                            // PhotoBase64.
                            Bitmap bitmap = BitmapFactory.decodeFile(img_path);
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                            photoInitial = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
                        } else
                            photoInitial = "";

                    } catch (Exception ez1) {
                        photoInitial = "";
                    }
                }

                // The lookup runs only for a known id with email, both names and birth date
                // present; a non-numeric id makes parseInt throw into the outer catch, which
                // resets all values.
                if (Integer.parseInt(idPersonneInitial) <= 0 || emailInitial.equals("") || nomInitial.equals("") || prenomInitial.equals("") || dateNaissanceInitial.equals("")) {
                } else {

                    // Recherche si la personne existe déjà
                    InfoNominativeBDD infoNominativeBDD = new InfoNominativeBDD(this);
                    infoNominativeBDD.open();
                    // Every flag is passed as true here, in the same positions that check fills
                    // from the four checkboxes.
                    JSONArray res = infoNominativeBDD.filtreInfoNominative(emailInitial, nomInitial, true, prenomInitial, true, dateNaissanceInitial, true,phoneInitial,true);
                    // The matches are kept and index 0 is selected, but nothing is displayed from
                    // them yet: the fields keep the initial values, and commit compares those
                    // values against match 0.
                    if (res.length() > 0) {
                        xResInfoPersoAffichee = 0;
                        resInfoPerso = res;
                    }
                    // The database is opened and closed around the single query.
                    infoNominativeBDD.close();
                }
            } catch (Exception ez) {
                // Any failure falls back to the empty, unknown-person defaults; the display date
                // is not reset here.
                nomInitial = "";
                prenomInitial = "";
                idPersonneInitial = "-1";
                emailInitial = "";
                photoInitial = "";
                phoneInitial = "";
                dateNaissanceInitial = "";
            }
        }

        // Valxue de la date de naissance
        EditText dateNaissance = ((EditText) this.findViewById(R.id.dateNaissance));
        // checkDateNaissance then checks the value and rewrites it in dd/MM/yyyy form.
        dateNaissance.setText(dateNaissanceInitialDisplay);
        checkDateNaissance();

        // Id de la personne initiale
        ((TextView) this.findViewById(R.id.idPersonne)).setText(idPersonneInitial);

        ((TextView) this.findViewById(R.id.count)).setText(String.valueOf(Common.customerCount(this)));

        // Nom Sugestion
        final EditText editTextNom = ((EditText) this.findViewById(R.id.nom));
        editTextNom.setText(nomInitial);
        // The one field text is reused for the last-name, first-name and email suggestion fields
        // in turn, so it ends up pointing at the email field.
        text = ((AutoCompleteTextView) findViewById(R.id.nom));
        // Suggestions come from Common's last-name list; a threshold of 1 shows them after the
        // first typed character.
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, Common.getCustomerLastNameArray());
        text.setAdapter(adapter);
        text.setThreshold(1);
        text.setAdapter(adapter);
        // Picking a suggestion hides the keyboard, ticks the last-name ignore box, runs a new
        // search and records the chosen name in Common's list.
        text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextNom.getWindowToken(),0);
                ((CheckBox) findViewById(R.id.cbxIgnoreNom)).setChecked(true);
                // Every call to check in this file passes -1, so a successful search always shows
                // the first match.
                check(-1);
                Common.updateCustomerLastNameArray(  ((TextView) findViewById(R.id.nom)).getText().toString());
            }
        });
        editTextNom.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter is handled, so the search runs once per key press
                // rather than also on key-up.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextNom.getWindowToken(),0);
                    ((CheckBox) findViewById(R.id.cbxIgnoreNom)).setChecked(true);
                    check(-1);
                    Common.updateCustomerLastNameArray(  ((TextView) findViewById(R.id.nom)).getText().toString());
                    // Returning true consumes Enter; any other key returns false and is typed
                    // normally.
                    return true;
                }
                return false;
            }
        });

        // Prenom Sugestion
        final EditText editTextPrenom = ((EditText) this.findViewById(R.id.prenom));
        editTextPrenom.setText(prenomInitial);

        text = ((AutoCompleteTextView) findViewById(R.id.prenom));
        // The same flow as the last name, with the first-name list and ignore box.
        ArrayAdapter adapterPrenom = new ArrayAdapter(this, android.R.layout.select_dialog_item, Common.getCustomerFisrtNameArray());
        text.setAdapter(adapterPrenom);
        text.setThreshold(1);
        text.setAdapter(adapterPrenom);
        text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextPrenom.getWindowToken(),0);
                ((CheckBox) findViewById(R.id.cbxIgnorePrenom)).setChecked(true);
                check(-1);
                Common.updateCustomerFisrtNameArray(  ((TextView) findViewById(R.id.prenom)).getText().toString());
            }
        });
        // Enter in the first-name field does what picking a first-name suggestion does.
        editTextPrenom.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextPrenom.getWindowToken(),0);
                    ((CheckBox) findViewById(R.id.cbxIgnorePrenom)).setChecked(true);
                    check(-1);
                    Common.updateCustomerFisrtNameArray(  ((TextView) findViewById(R.id.prenom)).getText().toString());
                    return true;
                }
                return false;
            }
        });

        // EMail Sugestion
        final EditText editTextEMail = ((EditText) this.findViewById(R.id.email));
        editTextEMail.setText(emailInitial);

        text = ((AutoCompleteTextView) findViewById(R.id.email));
        ArrayAdapter adapterEMail = new ArrayAdapter(this, android.R.layout.select_dialog_item, Common.getCustomerEmailArray());
        text.setAdapter(adapterEMail);
        text.setThreshold(1);
        text.setAdapter(adapterEMail);

        // The email field has no ignore box; a picked value is added to the suggestions only if
        // Common.isValidEmail accepts it.
        text.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                InputMethodManager imm = (InputMethodManager) getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextEMail.getWindowToken(),0);
                check(-1);
                TextView email = ((TextView) findViewById(R.id.email));
                if (Common.isValidEmail(email.getText().toString()) )
                Common.updateCustomerEmailArray(email.getText().toString());
            }
        });
        // Enter in the email field searches and records the address under the same validity rule.
        editTextEMail.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextEMail.getWindowToken(),0);

                    check(-1);

                    TextView email = ((TextView) findViewById(R.id.email));
                    if (Common.isValidEmail(email.getText().toString()))
                    Common.updateCustomerEmailArray(email.getText().toString());

                    return true;
                }
                return false;
            }
        });

        // Téléphone : validation au clavier
        final EditText editTextPhone = ((EditText) this.findViewById(R.id.tel));
        editTextPhone.setText(phoneInitial);
        // The phone field reacts to the keyboard's Done action instead of Enter, then ticks its
        // ignore box and searches.
        editTextPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) editTextPhone.getContext().getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextPhone.getWindowToken(),0);
                    ((CheckBox) findViewById(R.id.cbxIgnoreTel)).setChecked(true);
                    check(-1);
                    handled = true;
                }
                return handled;
            }
        });

        // Date de naissance : validation au clavier
        final EditText editTextDateNaissance = ((EditText) this.findViewById(R.id.dateNaissance));
        // The birth-date field also searches on Done; check validates and normalises the date
        // before querying.
        editTextDateNaissance.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) editTextDateNaissance.getContext().getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTextDateNaissance.getWindowToken(),0);
                    ((CheckBox) findViewById(R.id.cbxIgnoreDateNaissance)).setChecked(true);
                    check(-1);
                    handled = true;
                }
                return handled;
            }
        });


        // A freshly opened screen has no captured photo, so commit can only report IDEM if the
        // photo stays unchanged.
        bPhotoModifiee = false;
        if (photoInitial.equals("")) {
            PhotoBase64 = "";
        } else {
            PhotoBase64 = photoInitial;
            // The Base64 text is decoded back to bytes and then to a bitmap for display.
            byte[] decodedString = Base64.decode(PhotoBase64, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            imageView.setImageBitmap(decodedByte);
        }

        // Navigation stays hidden at start even when the lookup above found several matches.
        effaceIHMNavigation();
    }

    /**
     * Définition des droits d'accès à la caméra
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked because the request asked for the camera permission
        // alone.
        if (requestCode == MY_CAMERA_PERMISSION_CODE) {
            // An empty result array, as when the request is interrupted, counts as refused.
            boolean bStatus = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);

            ImageButton imgButton = (ImageButton) this.findViewById(R.id.imgPhoto);
            if (bStatus) {
                imgButton.setVisibility(View.VISIBLE);
            } else {
                imgButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Gestion des clics sur les boutons
     *
     */
    private View.OnClickListener setValueOnClicklistener
            = new View.OnClickListener() {
        public void onClick(View view) {
            // A fresh result Intent per click; the dialog handlers below capture it and fill it
            // only when the user confirms.
            Intent data = new Intent();

            // Switch based on clicked button.
            switch (view.getId()) {

                case R.id.imgPhoto: {
                    // Without an output location, the camera app returns a small bitmap in the
                    // "data" extra, which onActivityResult reads.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(cameraIntent, CAMERA_REQUEST);
                    break;
                }

                case R.id.imgDeleteAll: {

                    // Clear-all asks for confirmation first; the negative button does nothing.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(info_nominative.this);

                    alertDialogBuilder.setMessage("Voulez-vous vraiment effacer les valeurs en cours?");
                    alertDialogBuilder.setPositiveButton("Effacer", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            ((EditText) findViewById(R.id.email)).setText("");
                            ((EditText) findViewById(R.id.nom)).setText("");
                            ((EditText) findViewById(R.id.prenom)).setText("");
                            ((EditText) findViewById(R.id.tel)).setText("");
                            ((EditText) findViewById(R.id.dateNaissance)).setText("");

                            // Besides blanking the fields, this drops the search results, hides
                            // navigation, sets the id back to "-1" and unticks every ignore box,
                            // so the next check searches again.
                            imageView.setImageResource(R.drawable.camera_64x64);
                            PhotoBase64 = "";
                            bPhotoModifiee = false;

                            ((ImageButton) findViewById(R.id.imgprevious)).setVisibility(View.INVISIBLE);
                            ((ImageButton) findViewById(R.id.imgNext)).setVisibility(View.INVISIBLE);
                            ((TextView) info_nominative.this.findViewById(R.id.lblIndex)).setVisibility(View.INVISIBLE);

                            // With no match selected, commit goes straight to the id test and
                            // reports NEW.
                            xResInfoPersoAffichee = -1;
                            resInfoPerso = null;

                            ((TextView) findViewById(R.id.idPersonne)).setText("-1");

                            ((CheckBox) findViewById(R.id.cbxIgnoreNom)).setChecked(false);
                            ((CheckBox) findViewById(R.id.cbxIgnorePrenom)).setChecked(false);
                            ((CheckBox) findViewById(R.id.cbxIgnoreDateNaissance)).setChecked(false);
                            ((CheckBox) findViewById(R.id.cbxIgnoreTel)).setChecked(false);

                            ((TextView) info_nominative.this.findViewById(R.id.focus)).requestFocus();
                            // Focus is moved to the email field and the keyboard is offered so
                            // entry can start at once.
                            EditText email = (EditText) info_nominative.this.findViewById(R.id.email);
                            email.requestFocus();

                            InputMethodManager imgr = (InputMethodManager) info_nominative.this.getSystemService(info_nominative.this.INPUT_METHOD_SERVICE);
                            imgr.showSoftInput(email, InputMethodManager.SHOW_IMPLICIT);
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Ne rien faire", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    break;
                }

                // The email field has no ignore box, so only its text is cleared.
                case R.id.imgDeleteEmail: {
                    ((EditText) findViewById(R.id.email)).setText("");
                    break;
                }

                // Clearing a field also unticks its ignore box; the id is not changed, so check
                // still does not search while a stored person is shown.
                case R.id.imgDeleteNom: {
                    ((EditText) findViewById(R.id.nom)).setText("");
                    ((CheckBox) findViewById(R.id.cbxIgnoreNom)).setChecked(false);
                    break;
                }

                case R.id.imgDeletePrenom: {
                    ((EditText) findViewById(R.id.prenom)).setText("");
                    ((CheckBox) findViewById(R.id.cbxIgnorePrenom)).setChecked(false);
                    break;
                }

                case R.id.imgDeleteDateNaissance: {
                    ((EditText) findViewById(R.id.dateNaissance)).setText("");
                    ((CheckBox) findViewById(R.id.cbxIgnoreDateNaissance)).setChecked(false);
                    break;
                }

                case R.id.imgDeleteTel: {
                    ((EditText) findViewById(R.id.tel)).setText("");
                    ((CheckBox) findViewById(R.id.cbxIgnoreTel)).setChecked(false);
                    break;
                }

                // Reload asks for confirmation, then restores the initial values.
                case R.id.imgReload: {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(info_nominative.this);

                    alertDialogBuilder.setMessage("Voulez-vous recharger les valeurs initiales?");
                    alertDialogBuilder.setPositiveButton("Recharger", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            toast("RECUPERATION PERSONNE D'ORIGINE",1,R.drawable.ok_64x64);
                            ((EditText) info_nominative.this.findViewById(R.id.email)).setText(emailInitial);
                            ((EditText) info_nominative.this.findViewById(R.id.nom)).setText(nomInitial);
                            ((EditText) info_nominative.this.findViewById(R.id.prenom)).setText(prenomInitial);
                            ((EditText) info_nominative.this.findViewById(R.id.tel)).setText(phoneInitial);
                            ((EditText) info_nominative.this.findViewById(R.id.dateNaissance)).setText(dateNaissanceInitial);
                            // Normalises the restored date in the field.
                            checkDateNaissance();

                            // The photo comes back from photoInitial, or the camera placeholder
                            // when it is empty; bPhotoModifiee keeps its current value.
                            if (photoInitial.equals("")) {
                                imageView.setImageResource(R.drawable.camera_64x64);
                                PhotoBase64 = "";
                            } else {
                                PhotoBase64 = photoInitial;
                                byte[] decodedString = Base64.decode(PhotoBase64, Base64.DEFAULT);
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                imageView.setImageBitmap(decodedByte);
                            }

                            ((TextView) findViewById(R.id.idPersonne)).setText(idPersonneInitial);

                            ((CheckBox) findViewById(R.id.cbxIgnoreNom)).setChecked(true);
                            ((CheckBox) findViewById(R.id.cbxIgnorePrenom)).setChecked(true);
                            ((CheckBox) findViewById(R.id.cbxIgnoreDateNaissance)).setChecked(true);
                            ((CheckBox) findViewById(R.id.cbxIgnoreTel)).setChecked(true);

                            ((TextView) info_nominative.this.findViewById(R.id.focus)).requestFocus();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Ne rien faire", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                    break;
                }

                // The arrows are shown only when displayInfoNominative finds more than one match;
                // the index is clamped to the last entry, e.g. 4 stays 4 with five matches.
                case R.id.imgNext: {
                    xResInfoPersoAffichee++;
                    if (xResInfoPersoAffichee >= resInfoPerso.length()) {
                        xResInfoPersoAffichee = resInfoPerso.length() - 1;
                    }
                    displayInfoNominative();
                    break;
                }

                // Going back from 0 gives -1, which is clamped to 0.
                case R.id.imgprevious: {
                    xResInfoPersoAffichee--;
                    if (xResInfoPersoAffichee <= 0) {
                        xResInfoPersoAffichee = 0;
                    }
                    displayInfoNominative();
                    break;
                }

                // Validation runs before the fields are read, because checkDateNaissance rewrites
                // the date field, so the value read below is already in dd/MM/yyyy form.
                case R.id.imgCommit: {
                    // Contrôle date de naissance et email
                    String email = ((TextView) info_nominative.this.findViewById(R.id.email)).getText().toString();
                    // An empty email passes; only a non-empty invalid one stops the commit.
                    if (!Common.isValidEmail(email) && !email.equals("")) {
                        toast("Email invalide",2,R.drawable.ko_64x64);
                        break;
                    }
                    if ((checkDateNaissance() == false)) {
                        toast("Date invalide",2,R.drawable.ko_64x64);
                        break;
                    }

                    // Récupérer les données saisies
                    String lastName = ((TextView) info_nominative.this.findViewById(R.id.nom)).getText().toString();
                    String firstName = ((TextView) info_nominative.this.findViewById(R.id.prenom)).getText().toString();
                    String phone = ((TextView) info_nominative.this.findViewById(R.id.tel)).getText().toString();
                    String dateNaissance = ((TextView) info_nominative.this.findViewById(R.id.dateNaissance)).getText().toString();
                    String idPersonne = ((TextView) info_nominative.this.findViewById(R.id.idPersonne)).getText().toString();

                    // When every field and the photo are empty, the user must confirm leaving
                    // without identity data; confirming returns action NONE with id "0".
                    if (email.equals("") && lastName.equals("") && firstName.equals("") && phone.equals("") && dateNaissance.equals("") && PhotoBase64.equals("") && bPhotoModifiee == false) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(info_nominative.this);

                        alertDialogBuilder.setMessage("Aucune information nominative renseignée!");

                        alertDialogBuilder.setTitle("Informations nominatives");
                        alertDialogBuilder.setPositiveButton("Confirmer", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.cancel();
                                toast("AUCUNE INFORMATION NOMINATIVE",1,R.drawable.ok_64x64);

                                data.putExtra("action","NONE");
                                data.putExtra("email","");
                                data.putExtra("lastName","");
                                data.putExtra("firstName","");
                                data.putExtra("phone","");
                                data.putExtra("dateNaissance","");
                                data.putExtra("idPersonne","0");
                                data.putExtra("photo","");

                                info_nominative.this.setResult(Activity.RESULT_OK, data);
                                info_nominative.this.finish();
                            }
                        });
                        alertDialogBuilder.setNeutralButton("Annuler", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        break;
                    }
                    // At least an email or a last name is needed to create or update a person.
                    if (email.equals("") && lastName.equals("")) {
                        toast("Il n'y a pas les informations nominatives minimales (email ou nom)!",2,R.drawable.ko_64x64);
                        break;
                    }

                    // Contrôle correction email
                    if ((Common.isValidEmail(email) == false) && !email.equals("")) {
                        toast("Email invalide",2,R.drawable.ko_64x64);
                        break;
                    }
                    // Contrôle correction date de naissance
                    if ((checkDateNaissance() == false) && !dateNaissance.equals("")) {
                        toast("Date invalide",2,R.drawable.ko_64x64);
                        break;
                    }

                    // A match is selected, so the input is compared with it to choose between
                    // IDEM, UPDATE and NEW.
                    if (xResInfoPersoAffichee >= 0) {
                        boolean bIdentitePersonnePareil = true;
                        boolean bCreerPersonne = false;
                        try {

                            JSONObject xPersonne = resInfoPerso.getJSONObject(xResInfoPersoAffichee);

                            // Only the first group that differs decides: email or names give
                            // update or create; phone alone gives update only; birth date gives
                            // update or create. If both phone and date differ, the phone branch
                            // wins and Create is not offered.
                            if (!email.equals(xPersonne.getString("email")) || !lastName.equals(xPersonne.getString("lastName")) || !firstName.equals(xPersonne.getString("firstName"))) {
                                bIdentitePersonnePareil = false;
                                bCreerPersonne = true;
                            } else if (!phone.equals(xPersonne.getString("phone"))) {
                                bIdentitePersonnePareil = false;
                            } else if (!dateNaissance.equals(xPersonne.getString("dateNaissance"))) {
                                bIdentitePersonnePareil = false;
                                bCreerPersonne = true;
                            }
                        } catch (Exception ez) {
                            // A match missing one of these keys is treated as changed, with Create
                            // not offered.
                            bIdentitePersonnePareil = false;
                            bCreerPersonne = false;
                        }

                        // Identity unchanged and no new photo means IDEM, returned at once without
                        // a dialog.
                        if (bIdentitePersonnePareil == true && bPhotoModifiee == false) {

                            toast("AUCUNE MODIFICATION DE LA PERSONNE", 1, R.drawable.ok_64x64);
                            data.putExtra("action","IDEM");
                            data.putExtra("email",email);
                            data.putExtra("lastName",lastName);
                            data.putExtra("firstName",firstName);
                            data.putExtra("phone",phone);
                            if (!dateNaissance.equals("")) {
                                // Converts the field's dd/MM/yyyy back to the compact stored form,
                                // e.g. "14/03/1985" gives tokens 14, 03, 1985 and then "19850314".
                                String[] tokens = dateNaissance.split("/");
                                data.putExtra("dateNaissance", tokens[2] + tokens[1] + tokens[0]);
                            }
                            else
                                data.putExtra("dateNaissance","");
                            data.putExtra("idPersonne",idPersonne);
                            data.putExtra("photo",PhotoBase64);

                            info_nominative.this.setResult(Activity.RESULT_OK, data);
                            info_nominative.this.finish();
                            break;
                        }

                        // Something changed: Update keeps the shown id, Create (offered only when
                        // bCreerPersonne is set) sends id "0", and the neutral button only closes
                        // the dialog.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(info_nominative.this);

                        alertDialogBuilder.setMessage("Les informations nominatives ont été modifiées.");

                        alertDialogBuilder.setTitle("Informations nominatives");
                        alertDialogBuilder.setPositiveButton("Mettre à jour", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.cancel();
                                toast("MODIFICATION PERSONNE",1,R.drawable.ok_64x64);

                                data.putExtra("action","UPDATE");
                                data.putExtra("email",email);
                                data.putExtra("lastName",lastName);
                                data.putExtra("firstName",firstName);
                                data.putExtra("phone",phone);
                                if (!dateNaissance.equals("")) {
                                    String[] tokens = dateNaissance.split("/");
                                    data.putExtra("dateNaissance", tokens[2] + tokens[1] + tokens[0]);
                                }
                                else
                                    data.putExtra("dateNaissance","");
                                data.putExtra("idPersonne",idPersonne);
                                data.putExtra("photo",PhotoBase64);

                                info_nominative.this.setResult(Activity.RESULT_OK, data);
                                info_nominative.this.finish();
                            }
                        });
                        if (bCreerPersonne==true)
                            alertDialogBuilder.setNegativeButton("Créer", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.cancel();
                                    toast("NOUVELLE PERSONNE",1,R.drawable.ok_64x64);

                                    // Create returns the edited data as a new person, so the id is
                                    // forced to "0" whatever the field holds.
                                    data.putExtra("action","NEW");
                                    data.putExtra("email",email);
                                    data.putExtra("lastName",lastName);
                                    data.putExtra("firstName",firstName);
                                    data.putExtra("phone",phone);
                                    if (!dateNaissance.equals("")) {
                                        String[] tokens = dateNaissance.split("/");
                                        data.putExtra("dateNaissance", tokens[2] + tokens[1] + tokens[0]);
                                    }
                                    else
                                        data.putExtra("dateNaissance","");
                                    data.putExtra("idPersonne","0");
                                    data.putExtra("photo",PhotoBase64);

                                    info_nominative.this.setResult(Activity.RESULT_OK, data);
                                    info_nominative.this.finish();
                                }
                            });
                        alertDialogBuilder.setNeutralButton("Ne rien faire", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                toast("ANNULATION",1,R.drawable.ok_64x64);
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        break;
                    }

                    // No match is selected: an id of 0 or less means a new person, anything else
                    // updates the person whose id is in the field.
                    if (Integer.parseInt(idPersonne) <= 0) {
                        toast("NOUVELLE PERSONNE",1,R.drawable.ok_64x64);

                        data.putExtra("action","NEW");
                        data.putExtra("email",email);
                        data.putExtra("lastName",lastName);
                        data.putExtra("firstName",firstName);
                        data.putExtra("phone",phone);
                        if (!dateNaissance.equals("")) {
                            String[] tokens = dateNaissance.split("/");
                            data.putExtra("dateNaissance", tokens[2] + tokens[1] + tokens[0]);
                        }
                        else
                            data.putExtra("dateNaissance","");
                        // New persons always carry id "0", not the "-1" shown on screen.
                        data.putExtra("idPersonne","0");
                        data.putExtra("photo",PhotoBase64);

                        info_nominative.this.setResult(Activity.RESULT_OK, data);
                        info_nominative.this.finish();
                    }
                    else
                    {
                        toast("MODIFICATION PERSONNE",1,R.drawable.ok_64x64);

                        data.putExtra("action","UPDATE");
                        data.putExtra("email",email);
                        data.putExtra("lastName",lastName);
                        data.putExtra("firstName",firstName);
                        data.putExtra("phone",phone);
                        if (!dateNaissance.equals("")) {
                            String[] tokens = dateNaissance.split("/");
                            data.putExtra("dateNaissance", tokens[2] + tokens[1] + tokens[0]);
                        }
                        else
                            data.putExtra("dateNaissance","");
                        data.putExtra("idPersonne",idPersonne);
                        data.putExtra("photo",PhotoBase64);

                        info_nominative.this.setResult(Activity.RESULT_OK, data);
                        info_nominative.this.finish();
                    }
                    break;
                }

                default: {
                }

            }
        }
    };


    private AutoCompleteTextView text;


    /**
     * Affichage de message d'information
     *
     */
    private void toast(String message, int type, int... resID) {
        // Something to show the message
        int resource = 0;

        // The icon argument is optional; without it resource stays 0 and the icon view is hidden.
        if (resID.length > 0 )
            resource = resID[0];

        Context context = getApplicationContext();
        // A custom layout is inflated so the background and icon can change with the message type.
        View view = getLayoutInflater().inflate(R.layout.toastinfo, null);

        Toast toast = new Toast(context);

        // Type of message
        LinearLayout linearLayout;
        linearLayout = (LinearLayout) view.findViewById(R.id.type);
        // Type 1 uses the info background and type 2 the error background; any other value keeps
        // the layout's default.
        switch(type){
            case 1:
                linearLayout.setBackgroundResource(R.drawable.toast_info);
                break;
            case 2:
                linearLayout.setBackgroundResource(R.drawable.toast_error);
                break;
            default:
                break;
        }

        // The message
        TextView text = (TextView) view.findViewById(R.id.textInfo);
        text.setText(message);

        // Any resource id above 0 is shown as the icon.
        if (resource > 0) {
            ImageView img = (ImageView) view.findViewById(R.id.icon);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(resource);
        }
        else
            ((ImageView) view.findViewById(R.id.icon)).setVisibility(View.GONE);

        toast.setView(view);
        // Anchored at the bottom centre, raised 200 pixels.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Appel par action lors de la recherche d'une informations nominatives
     *
     */
    private void check(int xResfiltre) {
        ((TextView) this.findViewById(R.id.focus)).requestFocus();

        // Contrôle correction email
        String email = ((TextView) this.findViewById(R.id.email)).getText().toString();
        // check stops at the first invalid input with an error toast; an empty email is allowed.
        if ((Common.isValidEmail(email) == false) && !email.equals("")) {
            toast("Email invalide",2,R.drawable.ko_64x64);
            return;
        }
        // An empty date is valid; otherwise the field is rewritten in dd/MM/yyyy form before the
        // query reads it.
        if ((checkDateNaissance() == false)) {
            toast("Date invalide",2,R.drawable.ko_64x64);
            return;
        }

        // The id field holds "-1" for an unknown person or the id of the displayed match.
        int idPersonne = Integer.valueOf(((TextView) findViewById(R.id.idPersonne)).getText().toString());

        // A search runs only while no stored person is selected. Once displayInfoNominative writes
        // a positive id, later calls do nothing until clear-all sets the id back to "-1".
        if (idPersonne <= 0) {

            String lastName = ((TextView) findViewById(R.id.nom)).getText().toString();
            String firstName = ((TextView) findViewById(R.id.prenom)).getText().toString();
            String dateNaissance = ((TextView) findViewById(R.id.dateNaissance)).getText().toString();
            String phone = ((TextView) findViewById(R.id.tel)).getText().toString();

            // Existe t il des infos ?
            if (email.equals("") && lastName.equals("") && firstName.equals("") && phone.equals("") && dateNaissance.equals("")) {
                xResInfoPersoAffichee = -1;
                effaceIHMNavigation();
                imageView.setImageResource(R.drawable.camera_64x64);
                PhotoBase64 = "";

                toast("Aucune information nominative renseignée!",2,R.drawable.ko_64x64);
                return;
            }

            InfoNominativeBDD infoNominativeBDD = new InfoNominativeBDD(this);
            infoNominativeBDD.open();

            CheckBox checkBoxNom = (CheckBox) this.findViewById(R.id.cbxIgnoreNom);
            CheckBox checkBoxPrenom = (CheckBox) this.findViewById(R.id.cbxIgnorePrenom);
            CheckBox checkBoxDateNaissance = (CheckBox) this.findViewById(R.id.cbxIgnoreDateNaissance);
            CheckBox checkBoxTel = (CheckBox) this.findViewById(R.id.cbxIgnoreTel);
            // The email is always passed; each of the other four criteria goes with the state of
            // its ignore checkbox.
            JSONArray res = infoNominativeBDD.filtreInfoNominative(email, lastName, checkBoxNom.isChecked(), firstName, checkBoxPrenom.isChecked(), dateNaissance, checkBoxDateNaissance.isChecked(), phone, checkBoxTel.isChecked());
            // A null or empty result is handled like no match.
            if (res != null && res.length() > 0) {
                // Si nouvelle recherche, prendre le premier élément
                if (xResfiltre >= 0)
                    xResInfoPersoAffichee = xResfiltre;
                else
                    xResInfoPersoAffichee = 0;

                // The new results replace any earlier list before displaying, so the index and the
                // list always refer to the same search.
                resInfoPerso = res;

                displayInfoNominative();
            } else {
                // No match: navigation and photo are reset below; the id and selection are reset
                // only under the two nested conditions.
                TextView textView = (TextView) this.findViewById(R.id.idPersonne);
                if (textView.getText().equals("-1")) {
                    if (resInfoPerso == null || resInfoPerso.length() <= 0) {
                        xResInfoPersoAffichee = -1;
                        textView.setText("-1");
                    }
                }
                effaceIHMNavigation();
                imageView.setImageResource(R.drawable.camera_64x64);
                PhotoBase64 = "";
            }
            // Closed on both paths; the early return above happens before the database is opened.
            infoNominativeBDD.close();
        }
    }

    /**
     * Vérification de la date
     *
     */
    private boolean checkDateNaissance() {
        TextView dateNaissance = (TextView) this.findViewById(R.id.dateNaissance);
        // Dots and dashes become slashes, so "14.3.85" and "14-3-85" are both read as "14/3/85".
        String sDate = dateNaissance.getText().toString().replace(".", "/").replace("-", "/");
        int y = 1970;
        int m = 0;
        // Gives the current year for the range checks and is reused below to build the final date.
        Calendar rightNow = Calendar.getInstance();

        if (!sDate.equals(""))
        {
            boolean bResulat = true;
            String sy = "1970";
            String sm = "01";
            String sd = "01";
            // Non-lenient parsing rejects impossible dates such as 31/02 instead of rolling them
            // into the next month.
            SimpleDateFormat sdfshortyearformatprevious = new SimpleDateFormat("ddMMyy");
            sdfshortyearformatprevious.setLenient(false);
            SimpleDateFormat sdflongyearformatprevious = new SimpleDateFormat("ddMMyyyy");
            sdflongyearformatprevious.setLenient(false);
            SimpleDateFormat sdfshortyearformatdatemonth = new SimpleDateFormat("d/M/yy");
            sdfshortyearformatdatemonth.setLenient(false);
            SimpleDateFormat sdflongyearformatdatemonth = new SimpleDateFormat("d/M/yyyy");
            sdflongyearformatdatemonth.setLenient(false);
            SimpleDateFormat sdfshortyearformatdatemonth2 = new SimpleDateFormat("d/MM/yy");
            sdfshortyearformatdatemonth2.setLenient(false);
            SimpleDateFormat sdflongyearformatdatemonth2 = new SimpleDateFormat("d/MM/yyyy");
            sdflongyearformatdatemonth2.setLenient(false);
            SimpleDateFormat sdfshortyearformatdatemonth3 = new SimpleDateFormat("dd/M/yy");
            sdfshortyearformatdatemonth3.setLenient(false);
            SimpleDateFormat sdflongyearformatdatemonth3 = new SimpleDateFormat("dd/M/yyyy");
            sdflongyearformatdatemonth3.setLenient(false);
            SimpleDateFormat sdfshortyearformatdatemonth4 = new SimpleDateFormat("dd/MM/yy");
            sdfshortyearformatdatemonth4.setLenient(false);
            SimpleDateFormat sdflongyearformatdatemonth4 = new SimpleDateFormat("dd/MM/yyyy");
            sdflongyearformatdatemonth4.setLenient(false);
            // Un format reconnu mais de longueur ou de séparateurs incorrects fait échouer
            // l'extraction et passe au format suivant
            try {
                // The ten layouts are tried in order; within each, the length and separator checks
                // pin the exact layout, and a mismatch empties sDateFormat so that substring
                // throws and moves on to the next layout.
                sdfshortyearformatprevious.parse(sDate);
                String sDateFormat = sDate;
                // For example "14031985" may be accepted by this short pattern, but its length of
                // 8 empties the string, and the next layout then extracts 1985, 03 and 14.
                if (sDate.length() != 6) {
                    sDateFormat = "";
                }
                sy = sDateFormat.substring(4, 6);
                sm = sDateFormat.substring(2, 4);
                sd = sDateFormat.substring(0, 2);
            } catch (Exception e) {
                try {
                    sdflongyearformatprevious.parse(sDate);
                    String sDateFormat = sDate;
                    if (sDate.length() != 8) {
                        sDateFormat = "";
                    }
                    sy = sDateFormat.substring(4, 8);
                    sm = sDateFormat.substring(2, 4);
                    sd = sDateFormat.substring(0, 2);
                } catch (Exception ez) {
                    try {
                        sdfshortyearformatdatemonth.parse(sDate);
                        String sDateFormat = sDate;
                        // One-digit day and month with a two-digit year, e.g. "1/3/85" gives day
                        // "1", month "3", year "85".
                        if (sDate.length() != 6 || !sDate.substring(1, 2).equals("/") || !sDate.substring(3, 4).equals("/")) {
                            sDateFormat = "";
                        }
                        sy = sDateFormat.substring(4, 6);
                        sm = sDateFormat.substring(2, 3);
                        sd = sDateFormat.substring(0, 1);
                    } catch (Exception eh) {
                        try {
                            sdflongyearformatdatemonth.parse(sDate);
                            String sDateFormat = sDate;
                            if (sDate.length() != 8 || !sDate.substring(1, 2).equals("/") || !sDate.substring(3, 4).equals("/")) {
                                sDateFormat = "";
                            }
                            sy = sDateFormat.substring(4, 8);
                            sm = sDateFormat.substring(2, 3);
                            sd = sDateFormat.substring(0, 1);
                        } catch (Exception ej) {
                            try {
                                sdfshortyearformatdatemonth2.parse(sDate);
                                String sDateFormat = sDate;
                                // One-digit day and two-digit month, e.g. "1/03/85": length 7 with
                                // slashes at positions 1 and 4.
                                if (sDate.length() != 7 || !sDate.substring(1, 2).equals("/") || !sDate.substring(4, 5).equals("/")) {
                                    sDateFormat = "";
                                }
                                sy = sDateFormat.substring(5, 7);
                                sm = sDateFormat.substring(2, 4);
                                sd = sDateFormat.substring(0, 1);
                            } catch (Exception ek) {
                                try {
                                    sdflongyearformatdatemonth2.parse(sDate);
                                    String sDateFormat = sDate;
                                    if (sDate.length() != 9 || !sDate.substring(1, 2).equals("/") || !sDate.substring(4, 5).equals("/")) {
                                        sDateFormat = "";
                                    }
                                    sy = sDateFormat.substring(5, 9);
                                    sm = sDateFormat.substring(2, 4);
                                    sd = sDateFormat.substring(0, 1);
                                } catch (Exception el) {
                                    try {
                                        sdfshortyearformatdatemonth3.parse(sDate);
                                        String sDateFormat = sDate;
                                        // Two-digit day and one-digit month, e.g. "14/3/85":
                                        // slashes at positions 2 and 4.
                                        if (sDate.length() != 7 || !sDate.substring(2, 3).equals("/") || !sDate.substring(4, 5).equals("/")) {
                                            sDateFormat = "";
                                        }
                                        sy = sDateFormat.substring(5, 7);
                                        sm = sDateFormat.substring(3, 4);
                                        sd = sDateFormat.substring(0, 2);
                                    } catch (Exception em) {
                                        try {
                                            sdflongyearformatdatemonth3.parse(sDate);
                                            String sDateFormat = sDate;
                                            if (sDate.length() != 9 || !sDate.substring(2, 3).equals("/") || !sDate.substring(4, 5).equals("/")) {
                                                sDateFormat = "";
                                            }
                                            sy = sDateFormat.substring(5, 9);
                                            sm = sDateFormat.substring(3, 4);
                                            sd = sDateFormat.substring(0, 2);
                                        } catch (Exception en) {
                                            try {
                                                sdfshortyearformatdatemonth4.parse(sDate);
                                                String sDateFormat = sDate;
                                                // Full dd/MM/yy, e.g. "14/03/85": length 8 with
                                                // slashes at positions 2 and 5.
                                                if (sDate.length() != 8 || !sDate.substring(2, 3).equals("/") || !sDate.substring(5, 6).equals("/")) {
                                                    sDateFormat = "";
                                                }
                                                sy = sDateFormat.substring(6, 8);
                                                sm = sDateFormat.substring(3, 5);
                                                sd = sDateFormat.substring(0, 2);
                                            } catch (Exception eo) {
                                                try {
                                                    sdflongyearformatdatemonth4.parse(sDate);
                                                    String sDateFormat = sDate;
                                                    // Full dd/MM/yyyy, e.g. "14/03/1985": length 10
                                                    // gives year "1985", month "03", day "14".
                                                    if (sDate.length() != 10 || !sDate.substring(2, 3).equals("/") || !sDate.substring(5, 6).equals("/")) {
                                                        sDateFormat = "";
                                                    }
                                                    sy = sDateFormat.substring(6, 10);
                                                    sm = sDateFormat.substring(3, 5);
                                                    sd = sDateFormat.substring(0, 2);
                                                } catch (Exception ep) {
                                                    // The input fits none of the ten layouts.
                                                    bResulat = false;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (bResulat==true) {
                // Two-digit years pivot on the current year minus 2000, call it t: values from t
                // upward go to the 1900s and lower values to the 2000s, so "85" becomes 1985 and t
                // itself becomes 19t.
                if (sy.length() == 2) {
                    if (Integer.valueOf(sy) >= rightNow.get(Calendar.YEAR)-2000)
                        sy = "19" + sy;
                    else
                        sy = "20" + sy;
                }
                // Years before 1900 or after the current year are rejected.
                if (Integer.valueOf(sy) < 1900 || Integer.valueOf(sy)> rightNow.get(Calendar.YEAR)) {
                    bResulat = false;
                } else {
                    y = Integer.valueOf(sy);
                    bResulat = true;
                }

                // Calendar months count from 0, so "03" becomes 2.
                m = Integer.valueOf(sm) - 1;
            }

            if (bResulat == true) {
                // Only year, month and day are replaced on the current date; the formatted result,
                // e.g. "14/03/1985", is written back into the field, which callers rely on.
                rightNow.set(y, m, Integer.valueOf(sd));
                SimpleDateFormat sdflongyearformat = new SimpleDateFormat("dd/MM/yyyy");
                dateNaissance.setText(sdflongyearformat.format(rightNow.getTime()));
                return true;
            } else {
                return false;
            }
        } else
        {
            // An empty date is accepted and the field is left unchanged.
            return true;
        }
    }

    /**
     * Affichage des informations nominatives
     *
     */
    private void displayInfoNominative() {
        // Any failure, such as a missing key in the match, is swallowed, which can leave the
        // fields only partly filled and the id field unchanged, since the id is written last.
        try {

            ((TextView) this.findViewById(R.id.focus)).requestFocus();
            // Nothing is shown while no match is selected.
            if (xResInfoPersoAffichee >= 0) {
                JSONObject xPersoneRequete = resInfoPerso.getJSONObject(xResInfoPersoAffichee);

                ((AutoCompleteTextView) info_nominative.this.findViewById(R.id.email)).setText(xPersoneRequete.getString("email"));
                ((AutoCompleteTextView) info_nominative.this.findViewById(R.id.nom)).setText(xPersoneRequete.getString("lastName"));
                ((AutoCompleteTextView) info_nominative.this.findViewById(R.id.prenom)).setText(xPersoneRequete.getString("firstName"));
                ((EditText) info_nominative.this.findViewById(R.id.tel)).setText(xPersoneRequete.getString("phone"));
                ((EditText) info_nominative.this.findViewById(R.id.dateNaissance)).setText(xPersoneRequete.getString("dateNaissance"));

                // The photo comes only from <photoPath>/<idPersonne>.jpg and is re-encoded as PNG
                // Base64; without the file the placeholder is shown and PhotoBase64 is cleared.
                String img_path = photoPath + File.separator + (String) xPersoneRequete.get("idPersonne") + ".jpg";
                File imgFile = new File(img_path);
                if (imgFile.exists()) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(img_path));
                    Bitmap bitmap = BitmapFactory.decodeFile(img_path);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

                    PhotoBase64 = Base64.encodeToString(baos.toByteArray(),Base64.DEFAULT);
                } else {
                    imageView.setImageResource(R.drawable.camera_64x64);
                    PhotoBase64 = "";
                }

                // Navigation appears only with two or more matches, with a 1-based label such as
                // "2 / 5" for index 1 of five.
                if (resInfoPerso.length() > 1) {
                    ((ImageButton) info_nominative.this.findViewById(R.id.imgprevious)).setVisibility(View.VISIBLE);
                    ((ImageButton) info_nominative.this.findViewById(R.id.imgNext)).setVisibility(View.VISIBLE);
                    (((TextView) info_nominative.this.findViewById(R.id.lblIndex))).setVisibility(View.VISIBLE);

                    (((TextView) info_nominative.this.findViewById(R.id.lblIndex))).setText((xResInfoPersoAffichee + 1) + " / " + resInfoPerso.length());
                } else {
                    effaceIHMNavigation();
                }
                ((TextView) info_nominative.this.findViewById(R.id.idPersonne)).setText(xPersoneRequete.getString("idPersonne"));
            }
        }
        catch (Exception ez)
        {

        }
    }

    /**
     * Dispasition de l'IHM de navigation
     *
     */
    private void effaceIHMNavigation() {
        ((ImageButton) info_nominative.this.findViewById(R.id.imgprevious)).setVisibility(View.INVISIBLE);
        ((ImageButton) info_nominative.this.findViewById(R.id.imgNext)).setVisibility(View.INVISIBLE);
        (((TextView) info_nominative.this.findViewById(R.id.lblIndex))).setVisibility(View.INVISIBLE);
    }

    /**
     * Evénement sur cliock de checkbox
     *
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();

        // Check which checkbox was clicked
        switch (view.getId()) {
            // Ticking or unticking any of the four ignore boxes reruns the search with the new
            // criteria.
            case R.id.cbxIgnoreDateNaissance:
            case R.id.cbxIgnoreNom:
            case R.id.cbxIgnorePrenom:
            case R.id.cbxIgnoreTel:
                check(-1);
                break;
        }
    }

    /**
     * Récuperation d'une photo
     *
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Check which request we're responding to
        if (requestCode == CAMERA_REQUEST) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                // The camera returns its small bitmap in the "data" extra, since no output file
                // was requested.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                // Scaled to 80 percent of each side with filtering, e.g. 160x120 becomes 128x96.
                Bitmap photoFinal = Bitmap.createScaledBitmap(photo, (int) (photo.getWidth() * 0.8), (int) (photo.getHeight() * 0.8), true);
                imageView.setImageBitmap(photoFinal);
                // Marks the photo as changed so commit cannot report IDEM.
                bPhotoModifiee = true;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument has no effect; these bytes feed both
                // PhotoBase64 and the saved file.
                photoFinal.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes = baos.toByteArray();

                PhotoBase64 = Base64.encodeToString(imageBytes,Base64.DEFAULT);

                try {
                    // A copy is also written to the PhotosNew folder, which is created on first
                    // use.
                    String photo_path = Environment.getExternalStorageDirectory() + "/DAGCheckPoint/PhotosNew";

                    File m_sd_dir = new File(photo_path);
                    if (!m_sd_dir.exists()) {
                        try {
                            m_sd_dir.mkdirs();
                        } catch (Exception ez) {
                        }
                    }

                    // The name is fixed, so each capture overwrites the last one; the bytes
                    // written are the PNG data despite the .jpg name.
                    photo_path += "/1_new.jpg";
                    OutputStream out = null;
                    out = new FileOutputStream(photo_path);

                    // Any write failure is ignored, and PhotoBase64 still carries the photo back
                    // to the caller.
                    out.write(imageBytes, 0, imageBytes.length);
                    out.flush();
                    out.close();
                } catch (Exception ez) {
                }
            }
        }
    }

    /**
     * Création de l'aide
     *
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the help entry from the pos_help menu to the action bar.
        this.getMenuInflater().inflate(R.menu.pos_help, menu);
        return true;
    }

    /**
     * Initialisation des informations d'aide
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_help:
                // Opens the help screen with a title and HTML text passed as extras.
                Intent i = new Intent(info_nominative.this, activity_help_pos.class);
                i.putExtra("titre", "Aide informations nominatives");
                String text = "<h2>informations nominatives</h2><br>" +
                        "Rechercher ou définir les informations nominatives d'une personne associée à une vente.<br>" +
                        "Les informations obligatoires sont :<br>" +
                        "- email<br>" +
                        "- nom<br>" +
                        "- prénom<br>" +
                        "- date de naissance<br>" +
                        "Utiliser les cases à cocher pour définir quel filtre doit être pris en compte.<br>" +
                        "Utiliser le bouton RETOUR ARRIERE pour annuler toute opération.<br>";
                i.putExtra("infoContent", text);
                startActivity(i);
                return true;

            default:
                // Other menu items go to the default Activity handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
