/*
 * Takes an order total in cents from the launching intent and lets the operator split it across
 * payment types, adding paymentLine entries to the list while moresteDu counts down to zero. A
 * payment button either books the whole amount still due or, when partial mode (bUseResteDu) is
 * on, opens an amount field whose Enter key books the typed amount. Gift cards arrive by NFC tag,
 * barcode scan or typed number, are checked against the list for reuse, and are then queried on a
 * worker thread through sendRequestPost. sendRequestPost fills static response fields that
 * cardCashless and traiteCashlessReponse read right afterwards, and their dialogs are shown back
 * on the UI thread. payDone returns the joined lines with action DONE, while the back key can
 * return CANCEL instead.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalin.dagcheckpoint.Common;
import com.daldalin.dagcheckpoint.InventoryBuffer;
import com.daldalin.dagcheckpoint.Main;
import com.daldalin.dagcheckpoint.R;
import com.daldalin.dagcheckpoint.barcode.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class pay extends Activity {

    private static String appId;
    private static String appPassword;

    /**
     * Null on devices without NFC. In that case onCreate builds no filters and onResume skips
     * foreground dispatch, so tags only reach onNewIntent when an adapter exists.
     */
    private NfcAdapter mNfcAdapter;
    PendingIntent mNfcPendingIntent;
    IntentFilter[] mWriteCardFilters;

    /**
     * Created in onCreate and released in onDestroy. It is played only when a typed or scanned
     * gift card number passes its checksum.
     */
    private MediaPlayer OKSound;
    /**
     * Sent as the User-Agent header of every request made by sendRequestPost.
     */
    private static String userAgent;
    private static String path;

    /**
     * An empty string means no token is held. cardCashless fetches a token when this is empty and
     * clears it when a retried request still reports an api_error. Being static, the value
     * outlives a single instance of this activity within the process.
     */
    private static String userAccessToken="";
    private static String customerId;

    /**
     * The serial and server id of the last card whose hash matched. The OUI listeners built in
     * traiteCashlessReponse read both only when the operator confirms, so they must still hold
     * that card at click time.
     */
    private static String sUidGiftCard="";
    private static String idGiftcard="0";

    private boolean bAutomaticPublishing;

    private ListView listPaymentLine;
    /**
     * Card balance in cents, parsed from the server's value field. It is compared with moresteDu
     * to choose between the full and the partial confirmation dialog.
     */
    private static int solde;
    private paymentlineAdapter paymentlineAdapter;
    /**
     * Created during field initialisation on the main thread, so a runnable posted here also runs
     * on the main thread.
     */
    private Handler hndCashless = new Handler();

    private AlertDialog.Builder alertBuilder;
    private AlertDialog alertDialog;

    /**
     * Both codes are passed to startActivityForResult and tell the two kinds of result apart in
     * onActivityResult.
     */
    public final static int BARCODE_READER_REQUEST_CODE = 5;
    public final static int RETURN_INFO_NOMINATIVE = 6;

    /**
     * Backing list of paymentlineAdapter. Every change to it is followed by notifyDataSetChanged
     * so that the ListView stays in step.
     */
    private ArrayList<paymentLine> paymentLineList=new ArrayList<paymentLine>();

    /**
     * Error text that cashless shows when no entry succeeds. cardCashless and
     * traiteCashlessReponse overwrite it with a more precise reason on each failure path.
     */
    private String msgErrorCashless;
    private InventoryBuffer.typeDetectionValue typeDetectionCashlessRunning;
    /**
     * Hand-off from startCashless to cashless across the one-second delayed post, because the
     * Runnable takes no arguments.
     */
    private String[] tabCashlessRunning;

    /**
     * Reset at the start of each sendRequestPost and written by it. Callers read them straight
     * after the call, before any other request replaces them.
     */
    private static String codeResponseRequest="";
    private static String typeResponseRequest="";
    private static String messageResponseRequest="";
    private static JSONObject jsonObjectResponseRequest;

    /**
     * Amounts in cents. moresteDu starts at moTotal and only decreases as lines are booked, except
     * when the trash button resets it to moTotal.
     */
    private int moTotal;
    private int moresteDu;
    /**
     * Partial-payment mode. When true, a payment button opens an amount field instead of booking
     * the whole amount still due.
     */
    private boolean bUseResteDu;

    /**
     * Type code chosen by the last payment button. The Enter handler of the amount field uses it
     * to tag the line it books.
     */
    private String paymentPart;
    private String ListLigneCmd;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pay);
        getActionBar().setTitle("Paiement 3/4");
        //forcer l'orientation de l'écran en mode portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        bUseResteDu=false;

        Bundle extras = getIntent().getExtras();
        listPaymentLine=findViewById(R.id.lstMoyenPaiementList);

        paymentLineList.clear();

        paymentlineAdapter=new com.daldalin.dagcheckpoint.ihmpos.paymentlineAdapter(this,paymentLineList);
        listPaymentLine.setAdapter(paymentlineAdapter);

        if (extras!=null) {
            try {

                if (extras.getBoolean("bAutomaticPublishing")) {
                    bAutomaticPublishing = true;
                } else {
                    bAutomaticPublishing = false;
                }

                extras.getInt("totalPrice");//verification si votre variable a été envoyée dans le intent
                // The total is in cents, so 1250 is displayed as 12.50€, with the decimal
                // separator taken from the default locale. If reading the extras throws, the
                // exception is only printed and moTotal stays 0.
                moTotal=extras.getInt("totalPrice");
                moresteDu=moTotal;

                String val=String.format("%.2f€", moTotal / 100.0f);
                TextView moTotalProduct = (TextView) findViewById(R.id.ProductAmount);
                moTotalProduct.setText(val);

                ListLigneCmd=extras.getString("listLigneCmd");

            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        // Click button  et afichage du reste du par défaut
        ((Button) findViewById(R.id.btnResteDU)).setOnClickListener(setValueOnClicklistener);
        // With a zero total, a code "2" line of amount 0 is added and the done button is shown, so
        // the order can be completed without any payment.
        if (moresteDu==0) {
            paymentLineList.add(new paymentLine("2",moresteDu));
            paymentlineAdapter.notifyDataSetChanged();
            ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.VISIBLE);
        }
        // Sets the remaining-due button text for the initial amount and swaps it for the complete
        // label when nothing is due.
        updateResteDu();

        //Bouton RAZ de la liste des moyens de paiements
        ImageButton btnRAZ=((ImageButton) findViewById(R.id.imgPayRAZ));
        btnRAZ.setOnClickListener(setValueOnClicklistener);

        //Différents moyens de paiement
        ImageButton btnPayCB=((ImageButton) findViewById(R.id.imgPayCB));
        btnPayCB.setOnClickListener(setValueOnClicklistener);
        ImageButton btnPayEspece=((ImageButton) findViewById(R.id.imgPayEspece));
        btnPayEspece.setOnClickListener(setValueOnClicklistener);
        ImageButton btnPayCheque=((ImageButton) findViewById(R.id.imgPayCheque));
        btnPayCheque.setOnClickListener(setValueOnClicklistener);
        ImageButton btnPayChequeVacance=((ImageButton) findViewById(R.id.imgPayChequeVacance));
        btnPayChequeVacance.setOnClickListener(setValueOnClicklistener);
        ImageButton btnCarteCadeau=((ImageButton) findViewById(R.id.imgPayCarteCadeau));
        btnCarteCadeau.setOnClickListener(setValueOnClicklistener);
        ImageButton btnDone=((ImageButton) findViewById(R.id.imgPayDone));
        btnDone.setOnClickListener(setValueOnClicklistener);

        // This field has the id txtPassword but receives the partial amount. It is shown and
        // enabled by the payment buttons while partial mode is on.
        final EditText mPwd = findViewById(R.id.txtPassword);
        // validation du montant saisi pour un paiement partiel
        mPwd.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    // masquer le clavier
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mPwd.getWindowToken(), 0);

                    try {
                        TextView moMontantView = (TextView) findViewById(R.id.txtPassword);
                        // The text is parsed as a decimal number of euros and converted to cents,
                        // so "12.5" gives 1250. Math.round turns a float product slightly below a
                        // whole number into that number instead of truncating it. Text that is not
                        // a number throws, and the empty catch below books nothing.
                        int  montant = Math.round(Float.parseFloat(moMontantView.getText().toString()) * 100);
                        // montant de la transaction inférieur ou égale au reste dû
                        if (montant<=moresteDu) {
                            // Example: with 3000 due and "10" typed, a line of 1000 is added and
                            // 2000 remains. An amount equal to what is due brings it to 0 and
                            // shows the done button.
                            paymentLineList.add(new paymentLine(paymentPart, montant));
                            paymentlineAdapter.notifyDataSetChanged();
                            moresteDu=moresteDu-montant;
                            updateResteDu();
                            //si le reste dû est zero afficher button DONE
                            if (moresteDu==0) {
                                ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.VISIBLE);
                                if (bAutomaticPublishing) payDone();
                            }
                        } else {
                            // Code "4" is set only by the imgPayChequeVacance button, and it is
                            // the only type allowed to exceed what is due. With 2000 due and "25"
                            // typed, the line keeps 2500 and moresteDu is forced to 0 instead of
                            // going negative.
                            if (paymentPart.equals("4")) {
                                paymentLineList.add(new paymentLine(paymentPart, montant));
                                paymentlineAdapter.notifyDataSetChanged();
                                moresteDu = 0;
                                updateResteDu();
                                ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.VISIBLE);
                                if (bAutomaticPublishing) payDone();
                            } else {
                                toast("Le montant dépasse le reste du!",1,R.drawable.cart_64x64);
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Whatever the outcome, the field is hidden, the list comes back and partial
                    // mode is turned off. Each further partial amount therefore needs the
                    // remaining-due button pressed again.
                    EditText moPassword= findViewById(R.id.txtPassword);
                    mPwd.setEnabled(false);
                    moPassword.setVisibility(View.INVISIBLE);

                    bUseResteDu=false;
                    Button btnResteDu=((Button) findViewById(R.id.btnResteDU));
                    btnResteDu.setBackgroundColor(Color.TRANSPARENT);

                    listPaymentLine.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });

        // Field for typing a gift card number, shown by the gift card button while partial mode is
        // on.
        final EditText etManualInput=findViewById(R.id.txtUIDInput);

        etManualInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // masquer le clavier
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etManualInput.getWindowToken(), 0);
                    try {
                        TextView moUID = (TextView) findViewById(R.id.txtUIDInput);
                        String moUIDVal = moUID.getText().toString();
                        moUID.setVisibility(View.INVISIBLE);
                        // The number is uppercased before checking so that a lowercase hex
                        // checksum typed by hand still matches the "%02X" output in
                        // checkGiftCardNumber.
                        moUIDVal = moUIDVal.toUpperCase();
                        if (!moUIDVal.equals("")) {
                            // Only 10-character entries go on, which are 8 data characters plus 2
                            // checksum characters. Empty text gets the same invalid-number toast.
                            if (moUIDVal.length() != 10)
                                toast("Le numéro de ce support n'est pas valide!",1,R.drawable.cart_64x64);
                            else checkGiftCardNumber(moUIDVal);
                        } else
                            toast("Le numéro de ce support n'est pas valide!",1,R.drawable.cart_64x64);
                    } catch (Exception e) {
                    }
                    listPaymentLine.setVisibility(View.VISIBLE);
                    return true;
                }
                return false;
            }
        });

        OKSound = MediaPlayer.create(this, R.raw.bip_scanner);

        // récupérer l'adapter NFC
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // FLAG_ACTIVITY_SINGLE_TOP makes a discovered tag come back to this running instance
        // through onNewIntent rather than start a new copy of the activity.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        if (mNfcAdapter != null) {
            mWriteCardFilters = new IntentFilter[]{
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
            };
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            // Foreground dispatch gives this activity priority for ACTION_TAG_DISCOVERED while it
            // is in front. The filter array stays null when there is no adapter, but then this
            // call is skipped.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mWriteCardFilters, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OKSound.release();
    }

    /**
     * A tag is handled only when the device is connected and either uses no Wi-Fi, or uses Wi-Fi
     * while mobile data is off. The same three-flag rule guards the gift card button, the key 280
     * handler and cardCashless; any other state gets the no-connection dialog.
     */
    protected void onNewIntent(Intent intent) {
        boolean isConnected = Main.isConnected(getApplicationContext());
        boolean isConnectedWifi = Main.isConnectedWifi(getApplicationContext());
        boolean isConnectedMobile = Main.isConnectedMobile(getApplicationContext());
        // si connexion wifi sans réseau mobile
        if ((isConnected && isConnectedWifi && !isConnectedMobile) || (isConnected && !isConnectedWifi)) {
            //Réception d'un tag NFC
                if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) &&
                        (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction()))) {

                // Only the first NfcV entry in the tag's tech list is handled, and a tag without
                // NfcV produces no feedback.
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                final byte[] tagUid = tag.getId();
                String sTags[] = tag.getTechList();
                for (String Tag : sTags) {
                    if (Tag.equals(NfcV.class.getName())) {
                        NfcV nfcvTag = NfcV.get(tag);
                        try {
                            // If connecting fails, the loop is left and the tag is ignored.
                            nfcvTag.connect();
                        } catch (IOException e) {
                            break;
                        }
                        try {
                            // The hex UID and the serial derived from the same bytes are joined as
                            // "uid,serial". This is the pair format that startCashless and
                            // cashless split on the comma.
                            String sUID=Common.getHexString(tagUid);
                            String sSerial=Common.getNumeroUnique(tagUid,false);
                            //Traitement du cashless
                            startCashless((sUID+","+sSerial).split(";"),InventoryBuffer.typeDetectionValue.HF_SERIAL_NUMBER);

                        } catch (Exception e) {
                        }
                        // The tag is closed whether or not startCashless threw, because the catch
                        // above is empty.
                        try {
                            nfcvTag.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }
            }

        } else {
            dialogCashlessError("Pas de connexion, paiement par carte cadeau impossible!");
        }
    }

    // numéro de carte cadeau lu (QR code) ou saisi: 8 caractères suivis de leur CRC 8
    private void checkGiftCardNumber(String displayValue) {
                    if (displayValue.length() == 10) {
                        try {
                            // The CRC8 of the first 8 characters is formatted as two uppercase hex
                            // digits. For example, a CRC of 10 gives "0A", so the number must end
                            // in "0A". The comparison below is case sensitive: typed input is
                            // uppercased beforehand, but a scanned value is passed on exactly as
                            // read.
                            String cchecksum = String.format("%02X", Common.getCRC8(displayValue.substring(0, 8)));
                            // The UHF chip id is derived from the number itself, and the full
                            // 10-character value becomes the serial. Together they form the same
                            // "uid,serial" pair that the NFC path builds.
                            byte[] tagUid = Common.getSerial(displayValue,"UHF");
                            String sUidHex=Common.getHexString(tagUid).toUpperCase();
                            if (displayValue.substring(8, 10).equals(cchecksum)) {
                                OKSound.start();
                                startCashless((sUidHex+","+displayValue).split(";"),InventoryBuffer.typeDetectionValue.UHF);
                            } else {
                                toast("Le QRCode de ce support n'est pas valide!",1,R.drawable.cart_64x64);
                            }
                        } catch (Exception e) {
                            // Any exception from the CRC or serial helpers is reported with the
                            // same invalid-QR toast as a checksum mismatch.
                            toast("Le QRCode de ce support n'est pas valide!",1,R.drawable.cart_64x64);
                        }
                    } else {
                        toast("Le QRCode de ce support n'est pas valide!",1,R.drawable.cart_64x64);
                    }
    }

    /**
     * Handles results from the barcode scanner, started by the gift card button outside partial
     * mode or by key 280. A result code other than SUCCESS is ignored without a message.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // retour du scan du code barre
        if (requestCode==BARCODE_READER_REQUEST_CODE) {
            if (resultCode==CommonStatusCodes.SUCCESS) {
                if (data!=null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    Point[] p = barcode.cornerPoints;
                    // Only displayValue is used. It goes through the same length and checksum test
                    // as a typed card number.
                    checkGiftCardNumber(barcode.displayValue);
                } else {
                    toast("Code barre vide!",2,R.drawable.writeerror);
                }
            }
        } else if (requestCode==RETURN_INFO_NOMINATIVE) {
            if (resultCode == RESULT_OK) {
                String action ="";

                action=data.getStringExtra("action");
                switch (action) {
                    case "NEW":
                    case "UPDATE":
                    case "IDEM":
                    case "CANCEL":
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pos_help, menu);
        // The shared pos_help menu is reused here with the journal entry hidden, leaving help as
        // the item handled below.
        menu.findItem(R.id.action_journal).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_help) {
            // Opens the help screen with an HTML text that explains how the remaining-due button
            // switches between full and partial payment.
            Intent activity = new Intent(this, com.daldalin.dagcheckpoint.ihmpos.activity_help_pos.class);
            activity.putExtra("titre","Aide paiement");
            activity.putExtra("infoContent","<h2>Paiement commande</h2>" +
                    "<br>Il existe 4 moyens de paiement disponibles (CB, Espèces, Chèque, Chèque vacance)" +
                    "<br><br>Le champ RESTE DU indique le montant qu'il reste à payer." +
                    "<br><br>Quand le champ RESTE DU est sur fond blanc, cela indique que le prochain moyen de paiement portera sur la totalité du reste dû." +
                    "<br><br>Quand le champ RESTE DU est sur fond rouge, cela indique que le prochain moyen de paiement portera sur une partie du reste dû." +
                    "<br><br>Pour payer choisir de payer tout ou partie du reste dû, cliquer sur le champ RESTE DU pour activer ou non le paiement partiel (fond rouge)." +
                    "<br><br>Si le paiement partiel est en cours, la sélection d'un moyen de paiement ouvre un clavier numérique pour saisir le montant associé." +
                    "<br><br>La liste des moyens de paiement utilisés se met à jour au fur et à mesure de votre sélection." +
                    "<br><br>Pour effacer tous les moyens de paiement, cliquer sur l'icône poubelle." +
                    "<br><br>L'édition des titres n'est autorisée qu'à partir du moment ou le reste dû est égale à 0." +
                    "<br><br>Pour passer à l'édition des titres, cliquer sur l'icône édition" +
                    "<br><br>pour revenir au détail de la commande, cliquer sur le bouton retour arrière de votre téléphone.");
            startActivity(activity);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be called after every change to moresteDu. At 0 it hides the button and shows the
     * payment-complete label, which also stops the operator from toggling partial mode.
     */
    private void updateResteDu() {
        //Mettre à jour le bouton reste du
        Button btnResteDu = ((Button) findViewById(R.id.btnResteDU));
        String val="reste du:"+String.format("%.2f€", moresteDu / 100.0f);
        btnResteDu.setText(val);

        TextView moPaiementComplet = (TextView) findViewById(R.id.PaiementComplet);
        if (moresteDu==0) {
            btnResteDu.setVisibility(View.INVISIBLE);
            moPaiementComplet.setVisibility(View.VISIBLE);
        } else {
            moPaiementComplet.setVisibility(View.INVISIBLE);
            btnResteDu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A single listener serves every button on this screen and dispatches on the view id.
     */
    private View.OnClickListener setValueOnClicklistener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // Turns partial mode on (red background) or off. Turning it off also hides and
                // disables the amount field and shows the list again, in case the field was open.
                case R.id.btnResteDU:
                    Button btnResteDU= ((Button) findViewById(R.id.btnResteDU));
                    if (bUseResteDu) {
                        bUseResteDu=false;
                        btnResteDU.setBackgroundColor(Color.TRANSPARENT);
                        EditText moPassword= findViewById(R.id.txtPassword);
                        moPassword.setEnabled(false);
                        moPassword.setVisibility(View.INVISIBLE);
                        listPaymentLine.setVisibility(View.VISIBLE);
                    } else {
                        bUseResteDu=true;
                        btnResteDU.setBackgroundColor(Color.RED);
                    }
                    break;

                // After confirmation, all lines are dropped, moresteDu goes back to moTotal,
                // partial mode is switched off and the done button is hidden. Only the local list
                // is changed here.
                case R.id.imgPayRAZ:
                    alertBuilder = new AlertDialog.Builder(pay.this);
                    alertBuilder.setMessage("Voulez-vous supprimer tous les moyens de paiement?");
                    alertBuilder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.INVISIBLE);
                            bUseResteDu = false;
                            ((Button) findViewById(R.id.btnResteDU)).setBackgroundColor(Color.TRANSPARENT);
                            moresteDu = moTotal;

                            updateResteDu();
                            paymentLineList.clear();
                            paymentlineAdapter.notifyDataSetChanged();
                        }
                    });

                    alertBuilder.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alertDialog = alertBuilder.create();
                    alertDialog.show();
                    break;

                // Pressing this button when nothing is due does nothing. In partial mode, it opens
                // the amount field tagged "1" and hides the list. Otherwise it books one "1" line
                // for everything due, so 1800 due becomes a single line of 1800.
                case R.id.imgPayCB:
                    if (moresteDu > 0) {
                        paymentPart = "1";
                        if (bUseResteDu) {
                            EditText txtPassword = (EditText) findViewById(R.id.txtPassword);
                            txtPassword.setText("");
                            txtPassword.setVisibility(View.VISIBLE);
                            txtPassword.setEnabled(true);
                            txtPassword.requestFocus();
                            listPaymentLine.setVisibility(View.GONE);

                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(txtPassword, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            paymentLineList.add(new paymentLine(paymentPart, moresteDu));
                            paymentlineAdapter.notifyDataSetChanged();
                            ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.VISIBLE);
                            moresteDu = 0;
                            updateResteDu();
                            // With automatic publishing, completing the payment finishes the
                            // screen at once, without waiting for the done button.
                            if (bAutomaticPublishing) payDone();
                        }
                    }
                    break;

                // Same flow as the card button, with type code "2".
                case R.id.imgPayEspece:
                    if (moresteDu>0) {
                        paymentPart="2";
                        if (bUseResteDu) {
                            EditText txtPassword= findViewById(R.id.txtPassword);
                            txtPassword.setText("");
                            txtPassword.setVisibility(View.VISIBLE);
                            txtPassword.setEnabled(true);
                            txtPassword.requestFocus();
                            listPaymentLine.setVisibility(View.GONE);

                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(txtPassword, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            paymentLineList.add(new paymentLine(paymentPart,moresteDu));
                            paymentlineAdapter.notifyDataSetChanged();
                            ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.VISIBLE);
                            moresteDu=0;
                            updateResteDu();
                            if (bAutomaticPublishing) payDone();
                        }
                    }
                    break;

                // Same flow as the card button, with type code "3".
                case R.id.imgPayCheque:
                    if (moresteDu>0) {
                        paymentPart="3";
                        if (bUseResteDu) {
                            EditText txtPassword= findViewById(R.id.txtPassword);
                            txtPassword.setText("");
                            txtPassword.setVisibility(View.VISIBLE);
                            txtPassword.setEnabled(true);
                            txtPassword.requestFocus();
                            listPaymentLine.setVisibility(View.GONE);

                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(txtPassword, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            paymentLineList.add(new paymentLine(paymentPart,moresteDu));
                            paymentlineAdapter.notifyDataSetChanged();
                            ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.VISIBLE);
                            moresteDu=0;
                            updateResteDu();
                            if (bAutomaticPublishing) payDone();
                        }
                    }
                    break;

                // Partial mode is switched on first, so this type always goes through the amount
                // field. That is where its amount is allowed to exceed what is due.
                case R.id.imgPayChequeVacance:
                    if (moresteDu>0) {
                        bUseResteDu=true;
                        Button btnResteDUChequeVacance= ((Button) findViewById(R.id.btnResteDU));
                        btnResteDUChequeVacance.setBackgroundColor(Color.RED);
                        paymentPart="4";
                        if (bUseResteDu) {
                            EditText txtPassword= findViewById(R.id.txtPassword);
                            txtPassword.setText("");
                            txtPassword.setVisibility(View.VISIBLE);
                            txtPassword.setEnabled(true);
                            txtPassword.requestFocus();
                            listPaymentLine.setVisibility(View.GONE);

                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(txtPassword, InputMethodManager.SHOW_IMPLICIT);
                        } else {
                            paymentLineList.add(new paymentLine(paymentPart,moresteDu));
                            paymentlineAdapter.notifyDataSetChanged();
                            ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.VISIBLE);
                            moresteDu=0;
                            updateResteDu();
                            if (bAutomaticPublishing) payDone();
                        }
                    }
                    break;

                // This button does not check moresteDu itself. The confirmation listeners in
                // traiteCashlessReponse only book a line while something is still due.
                case R.id.imgPayCarteCadeau:

                    boolean isConnected = Main.isConnected(getApplicationContext());
                    boolean isConnectedWifi = Main.isConnectedWifi(getApplicationContext());
                    boolean isConnectedMobile = Main.isConnectedMobile(getApplicationContext());
                    // si connexion wifi sans réseau mobile
                    if ((isConnected && isConnectedWifi && !isConnectedMobile) || (isConnected && !isConnectedWifi)) {
                        // In partial mode the card number is typed in. Otherwise the camera
                        // scanner is started and its result arrives in onActivityResult.
                        if (bUseResteDu) {
                            EditText txtUID=findViewById(R.id.txtUIDInput);
                            txtUID.setText("");
                            txtUID.setVisibility(View.VISIBLE);
                            txtUID.setEnabled(true);
                            txtUID.requestFocus();
                            txtUID.setHint("Numéro de carte");
                            // Forces uppercase entry to match the uppercase hex checksum test in
                            // checkGiftCardNumber.
                            txtUID.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS );
                            listPaymentLine.setVisibility(View.GONE);

                            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(txtUID, InputMethodManager.SHOW_IMPLICIT);

                            txtUID.setText("");
                            txtUID.setSelection(txtUID.getText().length());
                        } else {
                            Intent activity = new Intent(pay.this.getApplicationContext(), BarcodeCaptureActivity.class);
                            startActivityForResult(activity, BARCODE_READER_REQUEST_CODE);
                        }
                    } else {
                        dialogCashlessError("Pas de connexion, paiement par carte cadeau impossible!");
                    }
                    break;

                // Returns the booked lines to the caller. The button is only made visible once
                // moresteDu reaches 0.
                case R.id.imgPayDone:
                    payDone();
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // With at least one line booked, the back key asks first and then returns CANCEL. With
        // none, the default back handling applies and the activity closes without setting a result
        // here.
        if (keyCode ==  KeyEvent.KEYCODE_BACK) {
            if (paymentLineList.size()>0) {
                alertBuilder = new AlertDialog.Builder(pay.this);
                alertBuilder.setMessage("Voulez-vous annuler tous les moyens de paiement, et revenir à la sélection des produits?");
                alertBuilder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("Action", "CANCEL");
                        setResult(RESULT_OK, resultIntent);
                        //finishing activity
                        finish();
                    }
                });

                alertBuilder.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog = alertBuilder.create();
                alertDialog.show();
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }

        // Key code 280 opens the barcode scanner under the same connectivity rule as the gift card
        // button. The key is consumed in both cases.
        if (keyCode == 280) {
            boolean isConnected = Main.isConnected(getApplicationContext());
            boolean isConnectedWifi = Main.isConnectedWifi(getApplicationContext());
            boolean isConnectedMobile = Main.isConnectedMobile(getApplicationContext());
            // si connexion wifi sans réseau mobile
            if ((isConnected && isConnectedWifi && !isConnectedMobile) || (isConnected && !isConnectedWifi)) {
                Intent activity = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                startActivityForResult(activity, BARCODE_READER_REQUEST_CODE);
            } else {
                dialogCashlessError("Pas de connexion, paiement par carte cadeau impossible!");
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the DONE result by joining each line's getValMoyenPaiement with ";". Three lines give
     * "a;b;c", and an empty list gives "". The result is then set and the activity finished.
     */
    private void payDone() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("Action", "DONE");

        String result="";
        for (int i=0;i<paymentLineList.size();i++) {
            if (!result.equals("")) result=result+";";
            result=result+paymentLineList.get(i).getValMoyenPaiement();
        }

        resultIntent.putExtra("Result", result);
        setResult(RESULT_OK, resultIntent);
        //finishing activity
        finish();
    }

    /**
     * typeToast 1 uses the info background and 2 the error background; any other value keeps the
     * layout's own background. The optional first varargs value is an icon resource. It is shown
     * only when positive, otherwise the icon is hidden.
     */
    private void toast(String message,int typeToast,int... ressourceImage) {
        int typeImg=0;
        if (ressourceImage.length>0) typeImg = ressourceImage[0];

        Context context = getApplicationContext();
        View layout = getLayoutInflater().inflate(R.layout.toastinfo, null);
        Toast toast = new Toast(context);
        LinearLayout type = (LinearLayout) layout.findViewById(R.id.type);

        switch (typeToast) {
            case 1:
                type.setBackgroundResource(R.drawable.toast_info);
                break;
            case 2:
                type.setBackgroundResource(R.drawable.toast_error);
                break;
        }

        TextView text = (TextView) layout.findViewById(R.id.textInfo);
        text.setText(message);

        if (typeImg > 0) {
            ImageView icon = (ImageView) layout.findViewById(R.id.icon);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(typeImg);
        } else {
            ImageView icon = (ImageView) layout.findViewById(R.id.icon);
            icon.setVisibility(View.GONE);
        }

        toast.setView(layout);
        // Anchored at the bottom and centred, 200 pixels above the edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }

    //Récupérer le dagcustomerid de l'API
    private static String getDagCustomerId () {
        // Falls back to "1" unless the request returns 3 with a customerid string. A missing key
        // or a non-String value throws, and the empty catch keeps the fallback.
        String customerid = "1";

        try {
            String params = "getdagcustomerid=";
            int resultRequest = sendRequestPost(Main.APIoauthUrl, params);

            if (resultRequest == 3) {
                customerid = (String) jsonObjectResponseRequest.get("customerid");
            }

        } catch (Exception e) {
        }

        return customerid;
    }

    //Récupérer le accesstoken
    private static String getUserAccesstoken() {
        String accessToken = "";
        try {

            String login = Main.Credential;
            String pass = Main.Password;

            // The login, password and device id come from Main. The response is requested with
            // customerinfo fields.
            String params = "getuseraccesstoken=&login=" + login + "&password=" + pass + "&appname=dagcheckpoint&deviceid=" + Main.CredentialDeviceId + "&fields=customerinfo";
            int resultRequest = sendRequestPost(Main.APIoauthUrl, params);

            // Only result 3 yields a token. An api_error (1) or a failed request (0) leaves "",
            // which cardCashless treats as refused authorisation.
            switch (resultRequest) {
                case 1:
                    if (codeResponseRequest.equals("103")) {
                        //paramètre(s) manquant(s)
                    }
                    //mdpincorrect, loginincorrect, comptedesactivé, devicebloque
                    break;

                case 3:
                    //envoi OK
                    accessToken = (String) jsonObjectResponseRequest.get("access_token");
                    break;
            }
        } catch (Exception e) {
        }
        return accessToken;
    }

    // 3 : réponse reçue sans api_error, 1 : api_error renseignée, 0 : échec
    private static int sendRequestPost(String requestUrl, String params) {
        // Returns 0 on any exception or a non-200 status. The static response fields are cleared
        // first, so after a 0 result they read as empty strings.
        int result=0;
        HttpURLConnection conn=null;
        codeResponseRequest="";
        typeResponseRequest="";
        messageResponseRequest="";

        try {
            // The parameters are sent unchanged as a UTF-8 form body. Any encoding of values is up
            // to the caller, and only the credential in cardCashless is URL-encoded.
            byte[] postData = params.getBytes(StandardCharsets.UTF_8);
            URL url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();
            // 30-second connect and read timeouts bound how long the worker thread in cashless can
            // block.
            conn.setConnectTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent",userAgent);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(postData);
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer responseBuffer = new StringBuffer();

                String line;
                // read line by line
                while ((line = reader.readLine()) != null) {
                    responseBuffer.append(line);
                }
                reader.close();

                // A body that is not JSON throws here and the method returns 0. In that case
                // jsonObjectResponseRequest keeps the object from the previous successful call.
                jsonObjectResponseRequest = new JSONObject(responseBuffer.toString());

                try {
                    // For example, {"api_error":"{\"code\":\"103\",...}"} sets code, type and
                    // message and returns 1. A body without api_error, or one missing any of the
                    // three keys, falls to the catch and returns 3. A missing type can leave
                    // codeResponseRequest set while still returning 3.
                    String apiEror = jsonObjectResponseRequest.getString("api_error");

                    JSONObject jsonObjectApiError = new JSONObject(apiEror);

                    codeResponseRequest = jsonObjectApiError.getString("code");
                    typeResponseRequest = jsonObjectApiError.getString("type");
                    messageResponseRequest = jsonObjectApiError.getString("message");
                    result=1;

                } catch (Exception e) {
                    result=3;
                }
            }

        } catch (Exception e) {
        } finally {
            if(conn!=null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Takes entries of the form "uid,serial" and checks the first entry's serial against
     * getUidCarteCadeau of every booked line, so one card is used only once per order. An entry
     * with no comma throws on sIDs[1] and is dropped silently by the catch.
     */
    private void startCashless(String[] tabCashless,InventoryBuffer.typeDetectionValue typeDetection) {
        try {
            String[] sIDs = tabCashless[0].split(",");
            boolean bExisteDeja=false;

            for (int i=0;i<paymentLineList.size();i++) {
                if (paymentLineList.get(i).getUidCarteCadeau().equals(sIDs[1])) bExisteDeja=true;
            }

            if (!bExisteDeja) {
                toast("Interrogation serveur.",1,R.drawable.gift_card_1_128x128);
                tabCashlessRunning = tabCashless;
                typeDetectionCashlessRunning = typeDetection;
                // The check starts after 1000 ms, letting the "Interrogation serveur" toast appear
                // first. It reads the two fields set just above.
                hndCashless.postDelayed(CheckCashless, 1000);
            } else dialogCashlessError("Le support:" + sIDs[1] + " a déjà été utilisé dans cette commande.\nUtilisez un autre moyen de paiement.");
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the main thread via hndCashless. It only starts a worker thread so that the blocking
     * HTTP calls in cashless stay off the UI thread.
     */
    private Runnable CheckCashless = new Runnable() {
        public void run() {
            // the server is asked off the main thread; the dialogs are shown back on it
            new Thread(new Runnable() {
                public void run() {
                    cashless();
                }
            }).start();
        }
    };

    /**
     * Tries each "uid,serial" entry in turn and stops at the first one for which cardCashless
     * reports it handled. Entries that do not split into exactly two parts are skipped. If nothing
     * succeeds, the current msgErrorCashless is shown, which is the connection error text when no
     * entry was tried.
     */
    private void cashless() {
        msgErrorCashless="Erreur connexion serveur!";
        boolean bError=true;
        for (int i=0;i<tabCashlessRunning.length;i++) {
            String[] sIDs = tabCashlessRunning[i].split(",");
            if (sIDs.length==2) {
                if (cardCashless(sIDs[0], sIDs[1],typeDetectionCashlessRunning)) {
                    bError=false;
                    // Setting the index to the length ends the loop after the first handled entry.
                    i=tabCashlessRunning.length;
                }
            }
        }
        if (bError) dialogCashlessError(msgErrorCashless);
    }

    // retourne false si msgErrorCashless doit encore être affiché
    private boolean cardCashless(String sUID,String sSerial,InventoryBuffer.typeDetectionValue typeDetect) {
        // A true result means the card was processed or a dialog was already shown; false leaves
        // msgErrorCashless to be shown by cashless. The connectivity rule is checked again because
        // the device state may have changed since the tag or button press.
        try {
            boolean isConnected = Main.isConnected(getApplicationContext());
            boolean isConnectedWifi = Main.isConnectedWifi(getApplicationContext());
            boolean isConnectedMobile = Main.isConnectedMobile(getApplicationContext());
            // si connexion wifi sans réseau mobile
            if ((isConnected && isConnectedWifi && !isConnectedMobile) || (isConnected && !isConnectedWifi)) {
                sUID=sUID.toUpperCase();
                sSerial=sSerial.toUpperCase();
                // Customer id and token are fetched only when no token is held, so later checks
                // reuse the static token.
                if (userAccessToken.equals("")) {
                    //Récupérer le dagcustomerid
                    customerId = getDagCustomerId();
                    //Récupérer le accesstoken
                    userAccessToken = getUserAccesstoken();
                }

                if (!userAccessToken.equals("")) {
                    // The timestamp goes both into the credential and, through
                    // traiteCashlessReponse, into the hash check of the answer. Both sides must
                    // use this same sNowTime value.
                    SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date nowTime = Calendar.getInstance().getTime();
                    String sNowTime = formater.format(nowTime);

                    StringBuffer sbTmp = new StringBuffer();
                    sbTmp.append(sNowTime + "," + sSerial);

                    // The credential is "time,serial,MD5". The last part is the MD5 of
                    // "time,serial" as uppercase hex, 32 characters, taken from the lowercase
                    // digits produced just below.
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    byte[] digestedBytes = messageDigest.digest(sbTmp.toString().getBytes(StandardCharsets.UTF_8));
                    StringBuilder sb = new StringBuilder();
                    for (byte b : digestedBytes) {
                        sb.append(String.format("%02x", b));
                    }
                    sbTmp.append("," + sb.toString().toUpperCase());

                    // Base64 flag 0 is DEFAULT, which can add line breaks. URL-encoding the result
                    // in the next line keeps the form body intact.
                    String sCredential = Base64.encodeToString(sbTmp.toString().getBytes(StandardCharsets.UTF_8),0);

                    // chiptype is the enum constant's string form, for example HF_SERIAL_NUMBER
                    // for NFC tags and UHF for typed or scanned numbers.
                    String params = "cardcashlessvalue=" + sUID + "&credential=" + URLEncoder.encode(sCredential, "UTF-8") + "&iddetectionpoint=" + Main.DetectionPointId + "&action=check&chiptype=" + typeDetect;

                    int resultRequest = sendRequestPost(Main.APIUrl, params + "&idresort=" + Main.IDResort + "&useraccesstoken=" + userAccessToken);
                    switch (resultRequest) {
                        case 0:
                            // After a 0 result the code, type and message fields are empty,
                            // because sendRequestPost cleared them and only sets them on result 1.
                            msgErrorCashless = "Echec interrogation carte cadeau!\nCode:" + codeResponseRequest + "\nType:" + typeResponseRequest + "\nMessage:" + messageResponseRequest;
                            break;

                        // An api_error is treated as a stale token. The customer id and token are
                        // fetched again and the card request is sent once more with the new token.
                        case 1:
                            //Récupérer le dagcustomerid
                            customerId = getDagCustomerId();
                            //Récupérer le accesstoken
                            userAccessToken = getUserAccesstoken();
                            if (!userAccessToken.equals("")) {
                                //ré-interrogation de la carte
                                int requestResult = sendRequestPost(Main.APIUrl, params + "&idresort=" + Main.IDResort + "&useraccesstoken=" + userAccessToken);
                                switch (requestResult) {
                                    case 0:
                                        msgErrorCashless = "Echec interrogation carte cadeau!\nCode:" + codeResponseRequest + "\nType:" + typeResponseRequest + "\nMessage:" + messageResponseRequest;
                                        break;

                                    case 1:
                                        // A second api_error clears the token, so the next card
                                        // check starts with a fresh authorisation.
                                        userAccessToken = "";
                                        msgErrorCashless = "Echec connexion!\nErreur de commununication.";
                                        break;

                                    case 3:
                                        // The answer is verified with the same serial and
                                        // timestamp that were sent in the credential.
                                        return traiteCashlessReponse(sUID,sSerial,sNowTime);
                                    case 4:
                                        msgErrorCashless = "Echec connexion!\nAucune réponse.";
                                        break;
                                    default:
                                        msgErrorCashless="Echec interrogation carte cadeau!\nresultRequest:"+String.valueOf(requestResult);
                                        break;
                                }
                            } else {
                                dialogCashlessError("Echec connexion!\nAutorisation refusée.");
                                return true;
                            }
                            break;

                        case 3:
                            return traiteCashlessReponse(sUID,sSerial,sNowTime);

                        case 4:
                            msgErrorCashless = "Echec connexion!\nAucune réponse.";
                            break;

                        default:
                            msgErrorCashless="Echec interrogation carte cadeau!\nresultRequest:"+String.valueOf(resultRequest);
                            break;
                    }
                    // Reached on every failure that only set msgErrorCashless, so cashless can try
                    // the next entry or show the message.
                    return false;
                } else {
                    // An empty token after the fetch shows its own dialog and returns true, so
                    // cashless does not show a second one.
                    dialogCashlessError("Echec connexion!\nAutorisation refusée.");
                    return true;
                }
            } else {
                dialogCashlessError("Pas de connexion, paiement par carte cadeau impossible!");
                return true;
            }

        } catch (Exception e) {
            // Any exception, including a missing digest algorithm or an encoding failure, is
            // reported here and then treated as handled by the return below.
            dialogCashlessError("Erreur connexion!\n"+e.toString());
        }
        return true;
    }

    /**
     * Called from both the main thread and the worker thread. It only prepares the builder and
     * leaves creating and showing the dialog to showAlertOnUiThread.
     */
    private void dialogCashlessError(String msg) {
        alertBuilder = new AlertDialog.Builder(pay.this);
        alertBuilder.setMessage(msg);
        alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        showAlertOnUiThread();
    }

    // the gift card check runs off the main thread: the dialog it built is shown on the main thread
    private void showAlertOnUiThread() {
        // Copying alertBuilder into a final local means a later reassignment before the runnable
        // runs cannot change which dialog is shown.
        final AlertDialog.Builder builder = alertBuilder;
        runOnUiThread(new Runnable() {
            public void run() {
                alertDialog = builder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Returns true when the answer's hash matches, even when the balance is 0, because a dialog
     * already explains that case. Returns false with msgErrorCashless set when a key is missing,
     * the value is not an integer or the hash differs.
     */
    private boolean traiteCashlessReponse(String sUID,String sSerial,String sNowTime) {
        boolean bResult=false;
        try {

            // getString throws when any of these keys is absent, so serial, status and
            // currencysymbol are read only to require their presence.
            String wsHash = jsonObjectResponseRequest.getString("Hash");
            jsonObjectResponseRequest.getString("serial");
            jsonObjectResponseRequest.getString("status");

            String wsSolde = jsonObjectResponseRequest.getString("value");
            idGiftcard = jsonObjectResponseRequest.getString("idgiftcard");
            jsonObjectResponseRequest.getString("currencysymbol");

            // The expected hash is the uppercase MD5 of "time,value,serial" with the request's
            // timestamp. This ties the balance to this card and to this particular request.
            String sTmp = sNowTime + "," + wsSolde + "," + sSerial;

            String sHash = Common.convertPassMd5(sTmp).toUpperCase();

            if (wsHash.equals(sHash)) {
                // The balance is in cents. A non-numeric value throws, and the catch reports it.
                solde=Integer.valueOf(wsSolde);
                if (solde == 0) {
                    dialogCashlessError("Solde épuisé pour le support:" + sSerial + "\nUtilisez un autre moyen de paiement.");
                } else {
                    sUidGiftCard=sSerial;
                    // Example: a balance of 5000 with 3000 due books a "5" line of 3000 and brings
                    // the remaining amount to 0. The amount is read at click time, so it reflects
                    // any payment made while the dialog was open.
                    if (solde>=moresteDu) {
                        alertBuilder = new AlertDialog.Builder(pay.this);
                        alertBuilder.setMessage("Solde actuel pour le support:" + sSerial + "\n" + String.format("%.2f€", solde / 100.0f) + "\nVoulez-vous utiliser ce moyen de paiement?");
                        alertBuilder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (moresteDu>0) {
                                    paymentPart="5";
                                    paymentLineList.add(new paymentLine(paymentPart,moresteDu,Integer.valueOf(idGiftcard),sUidGiftCard));
                                    paymentlineAdapter.notifyDataSetChanged();
                                    ((ImageButton) findViewById(R.id.imgPayDone)).setVisibility(View.VISIBLE);
                                    moresteDu=0;
                                    updateResteDu();
                                    // Only the full-payment branch can trigger automatic
                                    // publishing, since only it brings moresteDu to 0.
                                    if (bAutomaticPublishing) payDone();
                                }
                            }
                        });

                        alertBuilder.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        showAlertOnUiThread();
                    } else {
                        // Example: a balance of 1200 with 3000 due books a "5" line of 1200 and
                        // leaves 1800 due. The done button stays hidden until another payment
                        // covers the rest.
                        alertBuilder = new AlertDialog.Builder(pay.this);
                        alertBuilder.setMessage("Solde insuffisant ("+String.format("%.2f€", solde / 100.0f)+") pour le support:" + sSerial + "\n Voulez-vous l'utiliser quand même?");
                        alertBuilder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (moresteDu>0) {
                                    paymentPart="5";
                                    paymentLineList.add(new paymentLine(paymentPart,solde,Integer.valueOf(idGiftcard),sUidGiftCard));
                                    paymentlineAdapter.notifyDataSetChanged();
                                    // The subtraction assumes solde is below moresteDu, as it was
                                    // when the dialog was built. If a smaller amount is due at
                                    // click time, it can go below 0.
                                    moresteDu=moresteDu-solde;
                                    updateResteDu();
                                }
                            }
                        });

                        alertBuilder.setNegativeButton("NON", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        showAlertOnUiThread();
                    }
                }
                bResult=true;
            } else {
                // A hash mismatch leaves the balance unused. The message is shown by cashless once
                // no other entry succeeds.
                msgErrorCashless = "Echec connexion!\nErreur confirmation transaction.";
            }
        } catch (Exception e) {
            msgErrorCashless = "Erreur connexion!\n"+e.toString();
        }
        return bResult;
    }
}
