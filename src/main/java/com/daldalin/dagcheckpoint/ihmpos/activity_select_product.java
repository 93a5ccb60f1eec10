/*
 * Point-of-sale screen that builds a customer order. It lists products parsed from two JSON arrays
 * passed in the launching intent and lets the operator select one, toggle its insurance and pick a
 * validity day. A support can be attached by NFC, UHF inventory or QR scan, and each added line
 * carries encoded card blocks and a pre-formatted event string. Lines accumulate in JSONLigneCmd,
 * with TotalPrice and nbLigneCmd kept in step, and onActivityResult chains the order, payment,
 * edit and receipt screens, each of which rewrites or clears that state. The CardId label text is
 * shared state: branches compare it with the billing-mode marker to tell whether a support is
 * attached. A background InventoryThread polls the UHF reader while startFlag is set, a key
 * broadcast receiver toggles it, and results return to the UI thread through runOnUiThread.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pda.serialport.Tools;

import com.android.hdhe.uhf.readerInterface.TagModel;
import com.daldalin.dagcheckpoint.Common;
import com.daldalin.dagcheckpoint.Main;
import com.daldalin.dagcheckpoint.R;
import com.daldalin.dagcheckpoint.TransmissionBDD;
import com.daldalin.dagcheckpoint.barcode.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity holding the order being built. lastPosition, JSONLigneCmd, TotalPrice and nbLigneCmd
 * together describe that order, and every path that adds, removes or clears lines updates them
 * together.
 */
public class activity_select_product extends Activity  {

    /**
     * Request codes passed to startActivityForResult, on which onActivityResult dispatches, so
     * each value must stay distinct. BARCODE_READER_REQUEST_CODE is the only one checked against
     * CommonStatusCodes.SUCCESS rather than RESULT_OK.
     */
    public final static int RETURN_LIST_CMD        = 1;
    public final static int RETURN_PAY             = 2;
    public final static int RETURN_EDIT            = 3;
    public final static int RETURN_CALENDAR        = 4;
    public final static int BARCODE_READER_REQUEST_CODE = 5;
    public final static int RETURN_INFO_NOMINATIVE = 6;
    public final static int RETURN_TICKET          = 7;

    /**
     * Upper bound checked before each add; at this count the add shows a toast instead of
     * appending a line.
     */
    public final static int NB_MAX_LIGNE_CMD       = 9999;

    /**
     * Billing-mode markers. modeFacturationSupport holds one of them, clearUID and the scanner
     * paths put it back into the CardId label, and many branches compare the label text with it to
     * tell a scanned support from none. The switch statements on the mode need the two values to
     * differ.
     */
    public final static String FACTURATION_SUPPORT_AUTO    = "";
    public final static String FACTURATION_SUPPORT_MANUELLE = " + SUPPORT";


    /**
     * Forwarded to the edit screen after payment; set from the useWriteEPCV2 extra, which also
     * tints the title when true.
     */
    private boolean  bUseWriteEPCV2;

    // caisses
    private String posname;

    /**
     * Season start as dd/MM/yyyy from the extras. onCreate turns it into dtRef, that day at
     * midnight, and saisonEdition, a 5-bit season counter; both feed the card blocks.
     */
    private String debutSaison;
    private Calendar dtRef;
    private int saisonEdition;

    /**
     * Receipt header, footer and point-of-sale name, only forwarded to the receipt screen.
     */
    private String header,footer;
    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;

    /**
     * Operator and accounting-day ids from the extras. idOperateur goes into each event; idJournee
     * goes into events and into signatureAccountDay.
     */
    private int idOperateur;
    private int idJournee;
    /**
     * detectionPointID is only forwarded to other screens. detectionPointAddress goes into each
     * event; it starts as 001.01 and is replaced from the extras when they exist.
     */
    private int detectionPointID;
    private String detectionPointAddress;
    /**
     * Counts add clicks made with no product selected; most other buttons reset it, and more than
     * ten in a row opens activity_sim_pos.
     */
    private int cptSim;
    /**
     * Licence end date text, shown only in the help screen.
     */
    private String CredentialMaxPosDate;

    /**
     * Checkpoint id and name shown in help and journal; checkpointID also prefixes the order alias
     * in each event.
     */
    private String checkpointID;
    private String checkpointName;

    /**
     * Site code read from the first product_config entry, or 0 when that array is empty; getBlocA
     * keeps only its low 6 bits.
     */
    private int codeSite;

    // mode de facturation du support
    private String modeFacturationSupport;

    // gestion timestamp sur evenement appui sur la gachette
    private long timeStampStart, timeStampStop;

    /**
     * Deadline in epoch milliseconds for a timed UHF read. The key receiver writes it on the UI
     * thread and InventoryThread reads it, hence volatile.
     */
    private volatile long InventoryDuration;
    /**
     * With any mode other than 0, InventoryThread never checks the deadline, so reading goes on
     * until one tag is found or the trigger key is pressed again.
     */
    private int RFIDUhfReadMode = 0;            // 0 = lecture limitee en temps
    private int RFIDUhfReadDuration = 5;// reader pendant n secondes

    // gestion rfid
    private  NfcAdapter mNfcAdapter;
    /**
     * Pending intent that brings discovered tags back to this same instance through onNewIntent,
     * since single-top reuses it. The filter list goes with it to enableForegroundDispatch in
     * onResume.
     */
    PendingIntent mNfcPendingIntent;
    IntentFilter[] mWriteCardFilters;

    // sauvegardes parametrage produits et tarifs
    private String configProductList;

    /**
     * Rows shown in lstProduct and rendered by productAdapter, so each row change must be followed
     * by notifyDataSetChanged. lastPosition is the selected row index, or -1 when none is
     * selected.
     */
    public ArrayList<ProductSale> CARDProductList = new ArrayList<ProductSale>();
    public ListView lstProduct;
    public ProductSaleAdapter productAdapter;
    public int lastPosition;
    /**
     * Order lines as JSON objects, one per add. nbLigneCmd counts them and TotalPrice sums their
     * prixTotal in cents.
     */
    private JSONArray JSONLigneCmd = new JSONArray();
    public int TotalPrice;
    private int nbLigneCmd = 0;
    /**
     * Raw product_list JSON from the extras, parsed once in onCreate.
     */
    private String saleProductList;
    /**
     * Last completed order text returned by the edit screen. While it is not empty, clearOrder
     * shows the send button so the receipt can be reopened.
     */
    private String sLastTicket = "";

    /**
     * Sounds for a read, a successful add and a failure; all three are released in onDestroy.
     */
    private MediaPlayer OKSound;
    private MediaPlayer ValidSound;
    private MediaPlayer ErrorSound;

    /**
     * Non-null only once onCreate has set up the UHF reader, so onActivityResult also uses it to
     * decide whether to restart InventoryThread and re-register.
     */
    private KeyReceiver keyReceiver;
    /**
     * runFlag keeps InventoryThread looping and startFlag makes it query the reader. Both are
     * written from the UI thread and read by the worker, hence volatile.
     */
    private volatile boolean runFlag = true;
    private volatile boolean startFlag = false;

    /**
     * idJournee plus the date at screen creation. The add handler rebuilds the same string and
     * refuses sales once it differs.
     */
    private String signatureAccountDay;
    /**
     * Reads the extras, builds the product rows, wires the buttons, then sets up NFC dispatch and,
     * when the reader exists, UHF polling. The extras are read inside one try block, so the first
     * failing read skips every read after it. The product parsing has its own try block with the
     * same effect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int i,j;
        super.onCreate(savedInstanceState);

        // attribution des variables de notre interface
        setContentView(R.layout.activity_select_product);
        getActionBar().setTitle("Commande 1/4");

        // verrouillage ecran portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        cptSim = 0;

        // point de detection de passage unique
        detectionPointAddress = "001.01";

        // mode de facturation Support
        modeFacturationSupport = FACTURATION_SUPPORT_MANUELLE;
        modeFacturationSupport = FACTURATION_SUPPORT_AUTO;

        // disponibilité d'ecriture EPC v2
        bUseWriteEPCV2 = true;

        // recuperation Extras
        Bundle extras = getIntent().getExtras();
        // Without extras, every field keeps its default: ids 0, strings null and bUseWriteEPCV2
        // true.
        if(extras !=null)
        {
            try {
                if(extras.getBoolean("useWriteEPCV2")){
                    bUseWriteEPCV2 = true;
                    getActionBar().setTitle(Html.fromHtml("<span style=\"background-color:cyan\"><span style=\"color:black\">Commande 1/4</span></span>"));
                }
                else
                    bUseWriteEPCV2 = false;

                detectionPointID = extras.getInt("detectionPointID");
                detectionPointAddress = extras.getString("detectionPointAddress");
                idOperateur = extras.getInt("idOperateur");
                idJournee = extras.getInt("accountDay");
                Calendar c = Calendar.getInstance();
                SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
                // With accountDay 42, this gives 42_ followed by today's eight yyyyMMdd digits.
                signatureAccountDay = String.valueOf(idJournee)+"_"+simpleFormat.format(c.getTime());

                header = extras.getString("header");
                footer = extras.getString("footer");
                posname = extras.getString("posname");
                checkpointID = extras.getString("checkPointID");
                checkpointName = extras.getString("checkPointName");
                CredentialMaxPosDate = extras.getString("devicemaxposdate");
                saleProductList = Common.readParameters("product_list", "", extras.getString("product_list"));

                configProductList = extras.getString("product_config");

                debutSaison = extras.getString("dateDebutSaison");
                // Without a dateDebutSaison extra, equals throws, the catch below absorbs it, and
                // dtRef stays unset.
                if(!debutSaison.equals("")){
                    String[] separated = debutSaison.split("/");
                    // The year is first set to 2005 so that only the months are compared with
                    // today; the real season year is set at the end.
                    dtRef = Calendar.getInstance();
                    dtRef.set(Calendar.YEAR, 2005);
                    dtRef.set(Calendar.MONTH, Integer.valueOf(separated[1])-1);
                    dtRef.set(Calendar.DAY_OF_MONTH, Integer.valueOf(separated[0]));
                    dtRef.set(Calendar.HOUR_OF_DAY, 0);
                    dtRef.set(Calendar.MINUTE, 0);
                    dtRef.set(Calendar.SECOND, 0);
                    dtRef.set(Calendar.MILLISECOND, 0);

                    Calendar now = Calendar.getInstance();
                    // Season counter: years elapsed since 2005, minus one while the current month
                    // is before the opening month, masked to 5 bits so that it wraps every 32
                    // years. For a season opening in November, in March the count is the current
                    // year minus 2006, and in December the current year minus 2005. Only months
                    // are compared, so any day of the opening month counts as inside the new
                    // season.
                    if(now.get(Calendar.MONTH) < dtRef.get(Calendar.MONTH))
                        saisonEdition = (now.get(Calendar.YEAR) - dtRef.get(Calendar.YEAR) - 1) & 31;
                    else
                        saisonEdition = (now.get(Calendar.YEAR) - dtRef.get(Calendar.YEAR)) & 31;

                    // The third field gives the real year of the season start, the origin that
                    // daysFromRef measures from.
                    dtRef.set(Calendar.YEAR, Integer.valueOf(separated[2]));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The list starts empty with no selection and a zero total; the JSON parsing below fills
        // CARDProductList.
        lstProduct = findViewById(R.id.lstProductList);

        CARDProductList.clear();
        productAdapter = new ProductSaleAdapter(this, CARDProductList);
        lstProduct.setAdapter(productAdapter);
        lastPosition = -1;
        TotalPrice = 0;

        // ************************* selection d'un produit *******************************
        lstProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {

                int i;

                // Clicking the already selected row skips this reset so that its insurance can
                // toggle.
                if(lastPosition >= 0 && lastPosition != position){
                    CARDProductList.get(lastPosition).setUseInsurance(99);
                    CARDProductList.get(lastPosition).setBackground(0);

                }
                // gestion assurance
                switch (CARDProductList.get(position).getInsuranceUsage()){
                    // The switch reads getInsuranceUsage and writes setUseInsurance: 0 becomes 1,
                    // while 1 and 99, the value a deselected row gets, become 0. Any other value
                    // leaves the row unchanged.
                    case 0:{ // assurance possible mais non choisie
                        CARDProductList.get(position).setUseInsurance(1);
                    }
                    break;
                    case 1:{// assurance choisie
                        CARDProductList.get(position).setUseInsurance(0);
                    }
                    break;
                    case 99:{// assurance impossible
                        CARDProductList.get(position).setUseInsurance(0);
                    }
                    break;
                }

                lastPosition = position;
                TextView cardID = findViewById(R.id.CardId);
                TextView cardSN = findViewById(R.id.CardSN);
                int nb = 0;


                // Manual mode: nb sums getSaleModeRFIDSupport over all rows before they are reset
                // to reload. A selected row that needs a support goes to sale mode only if that
                // sum was non-zero. The displayed support is copied onto the row unless the label
                // still shows the manual marker.
                switch (modeFacturationSupport){
                    case FACTURATION_SUPPORT_MANUELLE:{
                        // reinitialise
                        for(i=0;i<CARDProductList.size();i++) {
                            CARDProductList.get(i).setCardName("");
                            CARDProductList.get(i).setSupportSN("");
                            nb = nb + CARDProductList.get(i).getSaleModeRFIDSupport();
                            CARDProductList.get(i).reloadRFIDSupport();
                        }

                        if(CARDProductList.get(lastPosition).getSupportNeed() == 1){
                            if(nb == 0)
                                CARDProductList.get(lastPosition).reloadRFIDSupport();
                            else
                                CARDProductList.get(lastPosition).saleRFIDSupport();
                        }
                        if(!cardID.getText().equals(FACTURATION_SUPPORT_MANUELLE)) {
                            CARDProductList.get(lastPosition).setCardName(cardID.getText().toString());
                            CARDProductList.get(lastPosition).setSupportSN(cardSN.getText().toString());
                        }
                        else {
                            CARDProductList.get(lastPosition).setCardName("");
                            CARDProductList.get(lastPosition).setSupportSN("");
                        }
                        CARDProductList.get(lastPosition).setBackground(Color.GREEN);
                        productAdapter.notifyDataSetChanged();
                    }
                    break;
                    // Auto mode: every row goes back to selling a support. The selected row takes
                    // the displayed uid and serial and switches to reload only when the label is
                    // not empty.
                    case FACTURATION_SUPPORT_AUTO:{
                        // reinitialise
                        for(i=0;i<CARDProductList.size();i++) {
                            CARDProductList.get(i).setCardName("");
                            CARDProductList.get(i).setSupportSN("");
                            CARDProductList.get(i).saleRFIDSupport();
                        }

                        if(cardID.getText().equals("")) {
                            CARDProductList.get(lastPosition).setCardName("");
                            CARDProductList.get(lastPosition).setSupportSN("");
                        }
                        else{
                            CARDProductList.get(lastPosition).setCardName(cardID.getText().toString());
                            CARDProductList.get(lastPosition).setSupportSN(cardSN.getText().toString());
                            CARDProductList.get(lastPosition).reloadRFIDSupport();
                        }
                        CARDProductList.get(lastPosition).setBackground(Color.GREEN);
                        productAdapter.notifyDataSetChanged();
                    }

                    break;
                }
            }
        });

        try {
            // configProducts is the support configuration (product_config) and saleProducts the
            // sale list (product_list). Every value arrives as a string and is parsed here.
            JSONArray saleProducts, configProducts = new JSONArray(configProductList);
            saleProducts = new JSONArray(saleProductList);
            JSONObject json = new JSONObject();
            String nameProduct,InsuranceName, PackageName, rateName, productPictureUrl;
            int price,cardPrice,InsurancePrice,cardSales,InsuranceByDefault,InsuranceSales;
            int productID,packageID,productCode,rateID,anonymus,dateMode;
            int productTypeDuree, productQteUnite, ProductCreditMax, publishDAG, nbMin, nbMax;

            // codeSite comes from the first configuration entry alone; the later entries only
            // describe support products.
            codeSite = 1;
            if(configProducts.length() > 0) {

                json = (JSONObject) configProducts.get(0);
                codeSite = Integer.parseInt((String) json.get("codeSite"));
            }
            else
                codeSite = 0;


            // Each sale entry becomes at most one row. A missing key, a non-string value or
            // non-numeric text throws and ends the loop, keeping the rows added so far and
            // skipping appliqueFacturationSupportDefaut.
            for (i = 0; i < saleProducts.length(); i++) {
                json = (JSONObject) saleProducts.get(i);
                nameProduct = (String) json.get("name");
                // A name stored as two double-quote characters is read as empty; package, rate,
                // insurance and picture fields follow the same rule.
                if(nameProduct.equals("\"\"")) nameProduct = "";
                productID = Integer.parseInt((String) json.get("productid"));
                packageID = Integer.parseInt((String) json.get("packageid"));
                PackageName = (String) json.get("packagename");
                if(PackageName.equals("\"\"")) PackageName = "";
                nbMin = Integer.parseInt((String) json.get("nbmin"));
                nbMax = Integer.parseInt((String) json.get("nbmax"));
                productCode = Integer.parseInt((String) json.get("productcode"));
                rateID = Integer.parseInt((String) json.get("rateid"));
                rateName = (String) json.get("ratename");
                if(rateName.equals("\"\"")) rateName = "";
                // Decimal points are removed before parsing, so 12.50 becomes 1250, the cent unit
                // that TotalPrice and displayTotalPrice use.
                price = Integer.parseInt(((String) json.get("price")).replace(".", ""));
                cardPrice = Integer.parseInt(((String) json.get("cardprice")).replace(".", ""));
                cardSales = Integer.parseInt((String) json.get("cardsales"));

                InsurancePrice = Integer.parseInt(((String) json.get("insuranceprice")).replace(".", ""));
                InsuranceName = (String) json.get("insurancename");
                if(InsuranceName.equals("\"\"")) InsuranceName = "";
                InsuranceByDefault = Integer.parseInt((String) json.get("insurancebydefault"));
                InsuranceSales = Integer.parseInt((String) json.get("insurancesales"));

                anonymus = Integer.parseInt((String) json.get("anonymus"));
                dateMode = Integer.parseInt((String) json.get("datemode"));
                productPictureUrl = (String) json.get("productpictureurl");
                if(productPictureUrl.equals("\"\"")) productPictureUrl = "";

                publishDAG =  Integer.parseInt((String) json.get("publishdag"));
                // Both ids zero marks a product with no support, added with duration type,
                // quantity and credit max all 0. Entries with a non-zero packageID add no row at
                // all.
                if((packageID == 0) && (productCode==0)){
                    // produit sans support
                    CARDProductList.add(new ProductSale(nameProduct, price, InsuranceName, InsurancePrice, "", cardPrice,
                            publishDAG,productID,packageID,PackageName, nbMin,nbMax,productCode,rateID,rateName,cardSales,InsuranceByDefault,
                            InsuranceSales,anonymus,dateMode,productPictureUrl,0,0,0));

                }
                else{
                    // Support product: the first configuration entry whose idProduct equals
                    // productCode supplies duration type, unit quantity and credit max. Setting j
                    // to the length stops the loop at that match, and with no match the product is
                    // not listed.
                    if(packageID == 0){
                        // rechercche du support
                        for(j=0;j<configProducts.length();j++){
                            json = (JSONObject) configProducts.get(j);
                            if(Integer.parseInt((String) json.get("idProduct")) == productCode || (productCode == 0)){
                                productTypeDuree = Integer.parseInt((String) json.get("productType"));
                                productQteUnite = Integer.parseInt((String) json.get("productQty"));
                                ProductCreditMax = Integer.parseInt((String) json.get("productCreditmax"));
                                CARDProductList.add(new ProductSale(nameProduct, price, InsuranceName, InsurancePrice, "", cardPrice,
                                        publishDAG,productID,packageID,PackageName, nbMin,nbMax,productCode,rateID,rateName,cardSales,
                                        InsuranceByDefault,InsuranceSales,anonymus,dateMode,productPictureUrl,
                                        productTypeDuree,productQteUnite,ProductCreditMax));
                                j = configProducts.length();
                            }
                        }
                    }
                }

            }
            // Once the list is complete, every row is put into the mode's default support billing.
            appliqueFacturationSupportDefaut();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This refresh sits outside the try block, so it runs even when parsing stopped early.
        productAdapter.notifyDataSetChanged();

        ((ImageButton) findViewById(R.id.imgCal)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgAddProduct)).setOnClickListener(setValueOnClicklistener);
        ((ImageButton) findViewById(R.id.imgReadUID)).setOnClickListener(setValueOnClicklistener);

        // The order-list and send buttons stay hidden until a line exists or a receipt is pending.
        // The customer picture stays hidden until nominative info is set.
        ImageButton imgLstCmd = findViewById(R.id.imgListCmd);
        imgLstCmd.setOnClickListener(setValueOnClicklistener);
        imgLstCmd.setVisibility(View.INVISIBLE);

        ImageButton infoNominative = findViewById(R.id.imgInfoNominative);
        infoNominative.setOnClickListener(setValueOnClicklistener);
        infoNominative.setVisibility(View.VISIBLE);

        ImageButton imgSend = findViewById(R.id.imgSend);
        imgSend.setOnClickListener(setValueOnClicklistener);
        imgSend.setVisibility(View.INVISIBLE);

        ImageView imageCustomer = findViewById(R.id.imgInfoNominativeCustomer);
        imageCustomer.setOnClickListener(setValueOnClicklistener);
        imageCustomer.setVisibility(View.INVISIBLE);


        TextView tx = findViewById(R.id.ProductAmount);
        tx.setText("0,00");
        tx.setVisibility(View.INVISIBLE);

        TextView txCardID = findViewById(R.id.CardId);
        // CardId starts on the billing-mode marker, which the later comparisons read as no support
        // attached.
        txCardID.setText(modeFacturationSupport);

        TextView txCardSN = findViewById(R.id.CardSN);
        txCardSN.setText("");


        // clearDate gives dateProduct its first value, today at midnight; the add handler reads
        // it, so it must be set before any add. clearOrder runs with no selection and only resets
        // counters and buttons.
        clearDate();
        clearOrder();

        // sons de lecture, validation et erreur
        OKSound = MediaPlayer.create(this, R.raw.bip_scanner);
        ValidSound = MediaPlayer.create(this, R.raw.valid_sound);
        ErrorSound = MediaPlayer.create(this, R.raw.error);

        // Starts with an empty nominative record, so later reads of its keys find strings.
        clearJSONInfoNominatives();

        // initalisations rfid
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // NFC is optional. Without an adapter, onResume skips foreground dispatch and the filter
        // array stays null.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass())
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        if(mNfcAdapter != null) {

            IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            mWriteCardFilters = new IntentFilter[]{tagDetected};
        }

        // UHF setup runs only when the shared reader exists and accepts the output power call.
        // Only then are the key receiver and the polling thread started, which is why keyReceiver
        // stays null otherwise.
        if(Main.managerUhfReader!=null) {
            if(Main.managerUhfReader.setOutputPower(16)){
                registerReceiver();
                new InventoryThread().start();
                try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
            }
        }

    }

    /**
     * Debounce state for KeyReceiver: the time of the last trigger press, and whether a key
     * release has been seen since the last handled press.
     */
    private long startTime=0;
    private boolean keyUpFalg=true;

    /**
     * setImgUHF touches views, so InventoryThread calls this wrapper, which runs it on the UI
     * thread.
     */
    private void maskLogoReader(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImgUHF();
            }
        });
    }

    /**
     * Shows the reader logo exactly while startFlag is set; a failure to find or change the view
     * is ignored.
     */
    public void setImgUHF() {
        try {
            ImageView img = findViewById(R.id.imgUHF);

            if (startFlag) {
                img.setVisibility(View.VISIBLE);
            } else img.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            ;
        }
    }
    /**
     * Called from InventoryThread with the decoded number. On the UI thread, it stops reading,
     * hides the logo and passes the number, its UHF serial bytes and the source label RFID_UHF to
     * checkReloadUID. Any exception is dropped.
     */
    private void manageUHFUID(final String _UID){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    startFlag = false;
                    setImgUHF();

                    checkReloadUID(_UID, Common.getSerial(_UID, "UHF"), "RFID_UHF");

                } catch (Exception e) {
                    ;
                }
            }
        });
    }
    /**
     * Called when one inventory pass returns more than one tag: reading stops and a toast asks the
     * operator to leave a single tag in the field.
     */
    private void overflowEPC(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    startFlag = false;
                    setImgUHF();

                    Toast.makeText(getApplicationContext(), "Il y a plusieurs titres dans le champ de détection!",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    ;
                }
            }
        });
    }

    /**
     * Foreground dispatch routes tag-discovered intents to this activity while it is resumed, so
     * they arrive in onNewIntent.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mWriteCardFilters, null);
    }
    /**
     * Handles tag-discovered intents only, and among the tag technologies only NfcV. For NfcV it
     * connects, derives the unique number from the UID bytes, passes it with the bytes and their
     * hex form to checkReloadUID, then closes. A failed connect returns silently and an exception
     * from checkReloadUID is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())){

            if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())||NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())){
                Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                byte[] UID  = tagFromIntent.getId();

                for(String tech:tagFromIntent.getTechList()){
                    if(tech.equals(NfcV.class.getName())){
                        NfcV nfcV = NfcV.get(tagFromIntent);
                        try{
                            nfcV.connect();
                        } catch (IOException e) {return;} // nao conectado

                        try{
                            checkReloadUID(Common.getNumeroUnique(UID, false), UID, Common.getHexString(UID));

                        } catch (Exception e) {
                        }
                        try {
                            nfcV.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }
    }

    /**
     * jsoInfoNominatives is the customer record attached to the next added line.
     * jsoInfoNominativesUID holds a record found for a scanned tag while the operator chooses
     * between it and the one being typed.
     */
    private JSONObject  jsoInfoNominatives;
    private JSONObject  jsoInfoNominativesUID;
    /**
     * Resets the record to empty fields with idPersonne -1, and the icons to their no-customer
     * state. The RETURN_LIST_CMD handler builds the same key set for an order line, so the two
     * lists go together.
     */
    private void clearJSONInfoNominatives(){
    jsoInfoNominatives = new JSONObject();
        try {
            jsoInfoNominatives.put("email","");
            jsoInfoNominatives.put("lastName","");
            jsoInfoNominatives.put("firstName","");
            jsoInfoNominatives.put("phone","");
            jsoInfoNominatives.put("idPersonne","-1");
            jsoInfoNominatives.put("dateNaissance","");
            jsoInfoNominatives.put("photo","");

            ((ImageButton)findViewById(R.id.imgInfoNominative)).setVisibility(View.VISIBLE);
            ((ImageView)findViewById(R.id.imgInfoNominativeCustomer)).setVisibility(View.INVISIBLE);
            ((TextView)findViewById(R.id.customer)).setVisibility(View.INVISIBLE);

        } catch (Exception e){}
    }

    /**
     * Inflates the help menu and forces the free and journal items visible.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.pos_help, menu);

        // toutes les fonctions sont actives
        menu.findItem(R.id.action_free).setVisible(true);
        menu.findItem(R.id.action_journal).setVisible(true);

        return true;
    }

    /**
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Free asks for confirmation, then returns action FREE with checkpointid 0 to the caller
        // and closes. Help opens activity_help_pos with an HTML text, and journal totals today's
        // orders by payment code. Free and help reach the final return true; journal returns true
        // itself.
        Intent intent;
        switch (item.getItemId()) {

            case R.id.action_free:{
                alertBuilder = new AlertDialog.Builder(this);
                alertBuilder
                        .setMessage("Voulez-vous libérer ce checkpoint? (plus aucune vente ne sera possible!)");
                alertBuilder.setPositiveButton("OUI",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                Intent intent = new Intent();
                                intent.putExtra("action", "FREE");
                                intent.putExtra("checkpointid", "0");
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                alertBuilder.setNegativeButton("NON",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // rien a faire
                            }
                        });
                alertDialog = alertBuilder.create();
                alertDialog.show();
            }
            break;

            case R.id.action_help:
                intent = new Intent(activity_select_product.this, activity_help_pos.class);
                intent.putExtra("titre", "Aide sélection produits");
                intent.putExtra("infoContent", "Caisse associée au checkpoint : " + checkpointName + " (" + checkpointID + ").<br>" +
                        "Date max licence : " + CredentialMaxPosDate +
                        "<br><h2>Composition commande</h2>" +
                        "<br>Pour sélectionner un produit, cliquer dans la cellule correspondante.<br>Un produit sélectionné est signalé par un fond vert." +
                        "<br><br>Si le produit peut avoir une assurance, chaque nouveau clic dans la cellule ajoute/annule l'assurance.<br>Le prix unitaire du produit évolue en conséquence."+
                        "<br><br>Pour choisir la date de validité du produit, cliquer sur l'icône calendrier et choisir la date."+
                        "<br><br>Pour recharger un support cliquer sur l'icône loupe et scanner un support."+
                        "<br>Pour scanner un support, cliquer sur l'icône édition."+
                        "<br>La caméra s'active. pour scanner un support, il faut présenter le QRCode sous l'objectif afin qu'il soit visible entièrement sur l'écran."+
                        "<br>Un bip signale que le scan est correct."+
                        "<br>Pour annuler/effacer un numéro de support, cliquer sur l'icône édition."+
                        "<br>La caméra s'active. Cliquer sur le bouton retour arrière de votre téléphone."+
                        "<br><h2>Vous ne pouvez pas scanner 2 fois le même support pour une commande.</h2>" +
                        "<br>Le numéro du support est ajouté dans la cellule sélectionnée.<br>Pour annuler la recharge faire un scan sur aucune carte." +
                        "<br><br>Pour ajouter le produit à la commande, cliquer sur l'icône +.<br>Le montant total de la commande et le nombre de produits de la commande se mettent à jour" +
                        "<br><br>Pour consulter le détail de la commande, cliquer sur l'icône caddy."+
                        "<br><br>Pour passer au paiement, il faut cliquer sur l'icône caddy."+
                        "<br><br>Pour revenir à l'interface de contrôle d'accès, cliquer sur le bouton retour arrière de votre téléphone." +
                        "<br><br>Pour associer des informations nominatives à un produit, cliquer sur l'icône perso. L'interface de personnalisation s'affiche." +
                        "<br><h2>les informations nominatives ne sont disponibles que pour un seul produit.</h2>");
                startActivity(intent);

                break;

            case R.id.action_journal:
                // Today's orders arrive as one string: records are separated by '<' and fields by
                // '>'. Field 6 is read as the amount and field 13 as the payment list, the
                // positions where getEvent places %TotalPrice and %cmdMoyenPayment.
                try{
                    TransmissionBDD bdd;
                    bdd = new TransmissionBDD(this);
                    bdd.open();
                    String todayOrder = bdd.getTodayCommandList();
                    bdd.close();
                    int totalEspece=0,totalCheque=0,totalCB=0,totalCarteCadeau=0,totalCVAC=0,grandTotal=0;
                    // An empty order string skips parsing, and the journal then shows every total
                    // at zero.
                    if(!todayOrder.equals("")) {
                        String separated2[];
                        String separated1[],separated3[];
                        String listePaiement = "";
                        String cmdMoyenPayment = "";
                        int montant=0;
                        separated1 = todayOrder.split("<");
                        for (int i = 0; i < separated1.length; i++) {
                            separated3 = separated1[i].split(">");
                            listePaiement = separated3[13];
                            montant = Integer.valueOf(separated3[6]);
                            grandTotal += montant;
                            // The payment list holds code,amount pairs separated by ';', with
                            // amounts in cents. For 1,1500;2,500, cash gets 1500 and card 500. A
                            // code other than 1, 2, 3, 4 or 11 lands in no bucket, but its
                            // record's amount still adds to grandTotal.
                            separated2 = listePaiement.split(";");
                            for(int j=0;j<separated2.length;j++){
                                cmdMoyenPayment = separated2[j].split(",")[0];
                                switch (cmdMoyenPayment){
                                    case "1":{
                                        totalEspece = totalEspece + Integer.valueOf(separated2[j].split(",")[1]);
                                    }
                                    break;
                                    case "2":{
                                        totalCB = totalCB + Integer.valueOf(separated2[j].split(",")[1]);
                                    }
                                    break;
                                    case "3":{
                                        totalCheque = totalCheque + Integer.valueOf(separated2[j].split(",")[1]);
                                    }
                                    break;
                                    case "4":{
                                        totalCVAC = totalCVAC + Integer.valueOf(separated2[j].split(",")[1]);
                                    }
                                    break;
                                    case "11":{
                                        totalCarteCadeau = totalCarteCadeau + Integer.valueOf(separated2[j].split(",")[1]);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    intent = new Intent(activity_select_product.this, activity_help_pos.class);
                    intent.putExtra("titre", "Journal caisse mobile");
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("dd/MM/yyyy");
                     // Amounts are cents divided by 100 and formatted with the default locale, so
                     // 1500 shows as 15.00€ or 15,00€ depending on the device.
                     intent.putExtra("infoContent", "Caisse associée au checkpoint : " + checkpointName + " (" + checkpointID + ").<br><br>Du : "
                    + simpleFormat.format(Calendar.getInstance().getTime())+
                    "<br><br><big><b>CB:</b></big> " + String.format("%.2f\u20ac", (float) totalCB/100) +
                    "<br><big><b>Espèce:</b></big> " + String.format("%.2f\u20ac", (float) totalEspece/100)+
                    "<br><big><b>Chèque:</b></big> " + String.format("%.2f\u20ac", (float) totalCheque/100)+
                    "<br><big><b>Chèque vacance:</b></big> " + String.format("%.2f\u20ac", (float) totalCVAC/100)+
                    "<br><big><b>Carte cadeau:</b></big> " + String.format("%.2f\u20ac", (float) totalCarteCadeau/100)+
                    "<br><br><big><b>TOTAL:</b></big> " + String.format("%.2f\u20ac", (float) grandTotal/100)+ "<br>");

                    startActivity(intent);
                } catch (Exception e) {
                    // Any parse failure, such as a record with fewer than 14 fields, shows the
                    // exception text in a dialog instead of the journal.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity_select_product.this);
                    builder.setMessage("Erreur calcul journal"+"\r\n"+e.toString());
                    builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }});
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Resets every row to the mode's default billing: selling a new support in auto mode,
     * reloading in manual mode. Called whenever the displayed support is detached.
     */
    public void appliqueFacturationSupportDefaut(){
        int i;

        switch (modeFacturationSupport){
            case FACTURATION_SUPPORT_AUTO:{
                for(i=0;i<CARDProductList.size();i++) CARDProductList.get(i).saleRFIDSupport();
            }
            break;
            case FACTURATION_SUPPORT_MANUELLE:{
                for(i=0;i<CARDProductList.size();i++) CARDProductList.get(i).reloadRFIDSupport();
            }
            break;
        }
    }

    /**
     * Layout click handler that opens the payment screen with the current lines and the total in
     * cents. Its result goes through RETURN_PAY, as for the PAY action from the order list.
     */
    public void onPay(View v) {

        Intent intent;
        intent = new Intent(this,pay.class);
        // ajout arguments
        intent.putExtra("listLigneCmd",JSONLigneCmd.toString());

        intent.putExtra("totalPrice",TotalPrice);
        startActivityForResult(intent, RETURN_PAY);
    }


    /**
     * Payment result text from the pay screen; it replaces the %cmdMoyenPayment marker in every
     * line before the edit screen opens.
     */
    private String cmdMoyenPayment;
    /**
     * Packs block A from high to low bits: the product code in bits 31-20, the site code in 19-14,
     * bit 13 set, bits 12 to 5 cleared, and saisonEdition added in bits 4-0. Example: product code
     * 3, site 2 and season 19 give 0x00300000 + 0x8000, then OR 0x2000, then + 19, which is
     * 0x0030A013.
     */
    private int getBlocA(int aIdProduit){
        int blocA;

        blocA = aIdProduit << 20;

        // Only 12 bits survive the shift, so codes above 4095 wrap: 4097 yields the same bits as
        // 1.
        blocA = blocA & 0xFFF00000; // 12 bits du pdtID

        blocA =  blocA + 0x00000000;

        blocA = blocA + ((codeSite << 14) & 0x000FC000); // code site

        blocA = blocA | 0x00002000; // eb
        blocA = blocA & 0xFFFFEFFF;// eb

        blocA = blocA & 0xFFFFF7FF; // codeType
        blocA = blocA & 0xFFFFFBFF; // codeTypeAnnexe
        blocA = blocA & 0xFFFFFC1F; // indice
        // saisonEdition was masked to 0..31 when computed, so this addition fills bits 4-0 without
        // carrying into bit 5.
        blocA = blocA + saisonEdition;
        return blocA;
    }

    // bloc B : dates de validite et compteurs selon le type de duree du produit
    private int getBlocB(String dtStart, int aQtyUnit, int aTypeDuration, int aMaxCredit){
        // Every branch puts the start day, counted by daysFromRef, into bits 23-15 (9 bits), so
        // day counts above 511 keep only their low 9 bits. Duration types other than 0 to 3 return
        // 0.
        int blocB = 0;
        String[] separated;

        // dtStart is dd/MM/yyyy. Both calendars start at that midnight, and only the season branch
        // moves dtDernierEmploi.
        separated = dtStart.split("/");
        Calendar dtDebutValidite = Calendar.getInstance();
        dtDebutValidite.set(Calendar.YEAR, Integer.valueOf(separated[2]));
        dtDebutValidite.set(Calendar.MONTH, Integer.valueOf(separated[1])-1);
        dtDebutValidite.set(Calendar.DAY_OF_MONTH, Integer.valueOf(separated[0]));
        dtDebutValidite.set(Calendar.HOUR_OF_DAY, 0);
        dtDebutValidite.set(Calendar.MINUTE, 0);
        dtDebutValidite.set(Calendar.SECOND, 0);
        dtDebutValidite.set(Calendar.MILLISECOND, 0);

        Calendar dtDernierEmploi = Calendar.getInstance();
        dtDernierEmploi.set(Calendar.YEAR, Integer.valueOf(separated[2]));
        dtDernierEmploi.set(Calendar.MONTH, Integer.valueOf(separated[1])-1);
        dtDernierEmploi.set(Calendar.DAY_OF_MONTH, Integer.valueOf(separated[0]));
        dtDernierEmploi.set(Calendar.HOUR_OF_DAY, 0);
        dtDernierEmploi.set(Calendar.MINUTE, 0);
        dtDernierEmploi.set(Calendar.SECOND, 0);
        dtDernierEmploi.set(Calendar.MILLISECOND, 0);

        switch (aTypeDuration){
            // Season type. Example: start 40 days after dtRef, end 240 and season 19. The start
            // gives 40<<15 = 0x140000, the season (19<<12) & 0x7000 = 0x3000, the end 240<<3 =
            // 0x780, and 19 & 7 = 3. The block is 0x143783.
            case 0: { // saison illimitée
                // date fin de validité : 200 jours apres la date de debut
                dtDernierEmploi.add(Calendar.DATE, 200);

                // date de debut de validité sur 9 bits

                blocB  = ((daysFromRef(dtDebutValidite) << 15) & 0x00FF8000);
                // Only the low 3 bits of saisonEdition fit in bits 14-12, and the same 3 bits
                // close the block again in bits 2-0.
                blocB += (((saisonEdition << 12) & 0x00007000));// saison

                // date fin de validite sur 9 bits (bits 3 a 11)
                blocB += ((daysFromRef(dtDernierEmploi) << 3) & 0x00000FF8);
                // annee courante
                blocB += (saisonEdition & 0x7);
            }
            break;
            // Deduction type: the unit quantity minus one is added to the low bits unmasked, so 10
            // units store 9.
            case 3:{ // avec deduction

                blocB  = ((daysFromRef(dtDebutValidite) << 15) & 0x00FF8000);
                blocB += aQtyUnit-1;
            }
            break;
            // Daily type: a 4-bit credit that is one lower when validity starts today. Credit max
            // 5 stores 4 for today and 5 for a later day, and 0 adds nothing. Values above 15 keep
            // only their low 4 bits.
            case 1:{ // journalier
                blocB  = ((daysFromRef(dtDebutValidite) << 15) & 0x00FF8000);

                // credit diminue de 1 si la validite commence aujourd'hui
                if(aMaxCredit > 0){

                    Calendar c = Calendar.getInstance();
                    if((c.get(Calendar.YEAR) == dtDebutValidite.get(Calendar.YEAR)) &&
                            (c.get(Calendar.MONTH) == dtDebutValidite.get(Calendar.MONTH)) &&
                            (c.get(Calendar.DAY_OF_MONTH) == dtDebutValidite.get(Calendar.DAY_OF_MONTH))){
                        blocB += ((aMaxCredit - 1) & 0x0000000F);
                    }
                    else
                        blocB += (aMaxCredit & 0x0000000F);
                }
            }
            break;
            // Type 2: only when validity starts today are the minutes since midnight added in bits
            // 14-4. At 14:30 that is 870, shifted to 0x3660. The 11-bit field holds up to 2047,
            // above the 1439 minutes of a day.
            case 2:{
                blocB  = ((daysFromRef(dtDebutValidite) << 15) & 0x00FF8000);

                Calendar c = Calendar.getInstance();
                if((c.get(Calendar.YEAR) == dtDebutValidite.get(Calendar.YEAR)) &&
                        (c.get(Calendar.MONTH) == dtDebutValidite.get(Calendar.MONTH)) &&
                        (c.get(Calendar.DAY_OF_MONTH) == dtDebutValidite.get(Calendar.DAY_OF_MONTH))) {
                    Calendar now = Calendar.getInstance();

                    // passage en minutes depuis minuit seulement
                    blocB += ((now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)) << 4) & 0x00007FF0;
                }
            }
            break;

        }

        return blocB;
    }

    // bloc C : option assurance
    private int getBlocC(int assurance){
        int blocC;

        blocC = 0x00000000;

        // Only usage 1 sets bit 20. Usage 0 and the deselected value 99 both give 0, which
        // getEvent prints as 000000 against 100000.
        if(assurance == 1) blocC = blocC + 0x00100000;

        return blocC;
    }
    /**
     * Builds the '>'-separated event for one line. Fields starting with % stay as literal text,
     * and within this class only %cmdMoyenPayment and %TotalPrice are replaced, in RETURN_PAY.
     * Counting from CO as field 0, %TotalPrice is field 6 and %cmdMoyenPayment field 13. Blocks
     * print as uppercase hex: A as 8 digits, B and C as at least 6, so 0x0030A013 prints 0030A013.
     */
    private String getEvent(int aProductID, int aTotalPrice, int aSupportPrice, int insuranceUsage, int aInsurancePrice,
                            int supportUsage, int aIdTarif, int aIdpackage, int blocA,
                            int blocB, int blocC, String InfoNominative){
        String event;

        // les marqueurs prefixes par % sont remplaces ulterieurement
        event = String.format("CO>%s>%s>01>%s>%d>%s>%d>%d>%d>%d>%d>%d>%s>%s>%d>%s>3>%08X>4>%06X>5>%06X>0>%d>%d>%d>%d>0>%s>%s>%s",
                "%numCmd", detectionPointAddress, "%supportSN", aProductID, "%TotalPrice", aTotalPrice,
                aSupportPrice, insuranceUsage, aInsurancePrice, supportUsage,
                idOperateur, "%cmdMoyenPayment", checkpointID + "-%aliasCmd",
                idJournee, "%dateHeureCmd", blocA, blocB, blocC, aIdTarif, aIdpackage, 1, 0,
                "%dateCmd", "%heureCmd", "%infoNominative");

        return event;
    }


    /**
     * Common handler for a support read by NFC, UHF or QR. uid is the number displayed, uid_byte
     * the bytes used for the customer lookup, and sn the serial shown. A uid already used by a
     * line is refused, and the uid currently displayed toggles the support off. Any other uid is
     * displayed, attached to the selected row and may load stored customer info.
     */
    private void checkReloadUID(String uid, byte[] uid_byte, String sn) {
        TextView nfcDevice = findViewById(R.id.CardId);
        TextView nfcSN = findViewById(R.id.CardSN);
        int i;
        boolean exist = false;
        String json_support;
        JSONObject ligneCmd;


            try {
                // The whole order is scanned, and one matching support field is enough to refuse
                // the read.
                for(i=0;i<JSONLigneCmd.length();i++) {
                    ligneCmd = (JSONObject) JSONLigneCmd.get(i);
                    json_support = (String) ligneCmd.get("support");
                    if(json_support.equals(uid))
                        exist = true;
                }
                if(exist == true){
                    toast("Ce support existe deja dans la commande, utilisez un autre support!", 1, R.drawable.cart_64x64);
                }
                else{
                    // Reading the displayed uid again cancels: the support is detached, billing
                    // returns to default and the customer record is emptied.
                    if(nfcDevice.getText().equals(uid)) { // annulation
                        OKSound.start();
                        nfcDevice.setText("");
                        nfcSN.setText("");
                        appliqueFacturationSupportDefaut();
                        clearJSONInfoNominatives();
                        productAdapter.notifyDataSetChanged();
                    }
                    else {
                        OKSound.start();
                        nfcDevice.setText(uid);
                        nfcSN.setText(sn);
                        // With a selected row, that row receives the uid and serial. In auto mode
                        // it also switches to reload while every other row sells a support; in
                        // manual mode every row stays on reload.
                        switch (modeFacturationSupport){
                            case FACTURATION_SUPPORT_AUTO:{
                                for(i=0;i<CARDProductList.size();i++) {
                                    CARDProductList.get(i).setCardName("");
                                    CARDProductList.get(i).setSupportSN("");
                                    CARDProductList.get(i).saleRFIDSupport();
                                }

                                if(lastPosition >= 0) {
                                    CARDProductList.get(lastPosition).setCardName(uid);
                                    CARDProductList.get(lastPosition).setSupportSN(sn);
                                    CARDProductList.get(lastPosition).reloadRFIDSupport();
                                }
                                productAdapter.notifyDataSetChanged();

                            }
                            break;
                            case FACTURATION_SUPPORT_MANUELLE:{
                                for (i = 0; i < CARDProductList.size(); i++) {
                                    CARDProductList.get(i).setCardName("");
                                    CARDProductList.get(i).setSupportSN("");
                                    CARDProductList.get(i).reloadRFIDSupport();
                                }

                                if (lastPosition >= 0) {
                                    CARDProductList.get(lastPosition).setCardName(uid);
                                    CARDProductList.get(lastPosition).setSupportSN(sn);
                                }

                                productAdapter.notifyDataSetChanged();

                            }
                            break;
                        }
                        // recherche des informations nominatives associees au support dans la base
                        InfoNominativeBDD bddInfoNominative;
                        bddInfoNominative = new InfoNominativeBDD(this);
                        bddInfoNominative.open();
                        // The lookup key is the uppercase hex of the bytes, not the displayed uid
                        // text.
                        JSONArray jsa = bddInfoNominative.filtreUID(Common.getHexString(uid_byte).toUpperCase());

                        if(jsa!=null){
                            if(jsa.length()>0){
                                String email = (String) jsoInfoNominatives.get("email");
                                String lastName = (String) jsoInfoNominatives.get("lastName");
                                String firstName = (String) jsoInfoNominatives.get("firstName");
                                String dateNaissance = (String) jsoInfoNominatives.get("dateNaissance");

                                // The stored record is adopted without asking only when nothing
                                // has been typed yet; phone takes no part in this check.
                                if(email.equals("") && lastName.equals("") && firstName.equals("") && dateNaissance.equals("")) {
                                    jsoInfoNominatives = jsa.getJSONObject(0);
                                    // jj/mm/aaaa de la base en aaaammjj, comme dans le dialogue
                                    String _date = jsoInfoNominatives.getString("dateNaissance");
                                    // A birth date of any other length is kept as stored.
                                    if (_date.length() == 10) jsoInfoNominatives.put("dateNaissance", _date.substring(6, 10) + _date.substring(3, 5) + _date.substring(0, 2));
                                    TextView tx = ((TextView) findViewById(R.id.customer));

                                    String emailDAG = (String) jsoInfoNominatives.get("email");
                                    String lastNameDAG = (String) jsoInfoNominatives.get("lastName");
                                    String firstNameDAG = (String) jsoInfoNominatives.get("firstName");
                                    String photoDAG = (String) jsoInfoNominatives.get("photo");

                                    // Without a photo, a generic green icon stands in; with one,
                                    // the Base64 text is decoded into the bitmap shown. Either
                                    // way, the caption then takes the last name, else the first
                                    // name, else the email, else '?', so it always ends visible.
                                    if(photoDAG.equals("")){
                                        (findViewById(R.id.imgInfoNominative)).setVisibility(View.INVISIBLE);
                                        ((ImageView) findViewById(R.id.imgInfoNominativeCustomer)).setImageResource(R.drawable.infonominativegreen_64x64);
                                        ((ImageView) findViewById(R.id.imgInfoNominativeCustomer)).setVisibility(View.VISIBLE);
                                        tx.setVisibility(View.INVISIBLE);
                                    }
                                    else {
                                        ((ImageButton)findViewById(R.id.imgInfoNominative)).setVisibility(View.INVISIBLE);
                                        ImageView imgCustomer = ((ImageView)findViewById(R.id.imgInfoNominativeCustomer));
                                        imgCustomer.setVisibility(View.VISIBLE);

                                        byte[] decodedString = Base64.decode(photoDAG, Base64.DEFAULT);
                                        Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                        imgCustomer.setImageBitmap(decodedByte);
                                    }
                                    if (!lastNameDAG.equals("")) {
                                        tx.setVisibility(View.VISIBLE);
                                        tx.setText(lastNameDAG);
                                    } else if (!firstNameDAG.equals("")) {
                                        tx.setVisibility(View.VISIBLE);
                                        tx.setText(firstNameDAG);
                                    } else if (!emailDAG.equals("")) {
                                        tx.setVisibility(View.VISIBLE);
                                        tx.setText(emailDAG);
                                    } else {
                                        tx.setVisibility(View.VISIBLE);
                                        tx.setText("?");
                                    }
                                }
                                else{
                                    // Info is already being typed, so the found record waits here
                                    // and the dialog decides. The positive button keeps the typed
                                    // info; the negative one copies the stored record and converts
                                    // its date.
                                    jsoInfoNominativesUID = jsa.getJSONObject(0);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity_select_product.this);
                                    String msg = "il y a des informations nominatives en cours de saisie :"+ "\r\n" +
                                            lastName + "\r\n" +
                                            firstName + "\r\n" +
                                            email + "\r\n" +
                                            "LE DAG scanné est associé à des informations nominatives :" + "\r\n" +
                                            (String) jsoInfoNominativesUID.get("lastName") + "\r\n" +
                                            (String) jsoInfoNominativesUID.get("firstName") + "\r\n" +
                                            (String) jsoInfoNominativesUID.get("email") + "\r\n";
                                    builder.setMessage(msg);
                                    builder.setPositiveButton("Conserver les informations nominatives en cours de saisie.",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {
                                                    // on conserve les informations en cours de saisie
                                                }});
                                    builder.setNegativeButton("Charger les informations nominatives associées à ce DAG.",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int i) {

                                                    // on remplace les coordonnees de la transation par celles du tag
                                                    jsoInfoNominatives = jsoInfoNominativesUID;

                                                    // conversion de la date de naissance jj/mm/aaaa en aaaammjj
                                                    try {
                                                        // Here the date is converted without a length check.
                                                        // A shorter value throws, and the catch stops the
                                                        // caption update after jsoInfoNominatives has
                                                        // already been replaced.
                                                        String _date = jsoInfoNominatives.getString("dateNaissance");
                                                        String chaine = _date.substring(6, 10) +
                                                                _date.substring(3, 5) +
                                                                _date.substring(0, 2);
                                                        jsoInfoNominatives.put("dateNaissance",chaine);

                                                        TextView tx = findViewById(R.id.customer);
                                                        String emailDAG = (String) jsoInfoNominatives.get("email");
                                                        String lastNameDAG = (String) jsoInfoNominatives.get("lastName");
                                                        String firstNameDAG = (String) jsoInfoNominatives.get("firstName");
                                                        String photoDAG = (String) jsoInfoNominatives.get("photo");

                                                        if(photoDAG.equals("")){
                                                            (findViewById(R.id.imgInfoNominative)).setVisibility(View.INVISIBLE);
                                                            ((ImageView) findViewById(R.id.imgInfoNominativeCustomer)).setImageResource(R.drawable.infonominativegreen_64x64);
                                                            ((ImageView) findViewById(R.id.imgInfoNominativeCustomer)).setVisibility(View.VISIBLE);
                                                            tx.setVisibility(View.INVISIBLE);
                                                        }
                                                        else {
                                                            ((ImageButton)findViewById(R.id.imgInfoNominative)).setVisibility(View.INVISIBLE);
                                                            ImageView imgCustomer = ((ImageView)findViewById(R.id.imgInfoNominativeCustomer));
                                                            imgCustomer.setVisibility(View.VISIBLE);

                                                            byte[] decodedString = Base64.decode(photoDAG, Base64.DEFAULT);
                                                            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                                            imgCustomer.setImageBitmap(decodedByte);
                                                        }
                                                        if (!lastNameDAG.equals("")) {
                                                            tx.setVisibility(View.VISIBLE);
                                                            tx.setText(lastNameDAG);
                                                        } else if (!firstNameDAG.equals("")) {
                                                            tx.setVisibility(View.VISIBLE);
                                                            tx.setText(firstNameDAG);
                                                        } else if (!emailDAG.equals("")) {
                                                            tx.setVisibility(View.VISIBLE);
                                                            tx.setText(emailDAG);
                                                        } else {
                                                            tx.setVisibility(View.VISIBLE);
                                                            tx.setText("?");
                                                        }

                                                    } catch (Exception e) {
                                                        ;
                                                    }
                                                }});

                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }
                            }
                        }
                        // Reached on the normal path only; the cancel and duplicate branches never
                        // open the database.
                        bddInfoNominative.close();
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a stored record lacking a key, restores the no-support
                // display and default billing.
                nfcDevice.setText(modeFacturationSupport);
                nfcSN.setText("");
                appliqueFacturationSupportDefaut();
                productAdapter.notifyDataSetChanged();
            }
    }

    /**
     * Shared click handler that dispatches on the view id. Add resets cptSim only when a product
     * is selected, send never touches it, and every other button resets it.
     */
    private View.OnClickListener setValueOnClicklistener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                // Adds the selected product as an order line. The checks run in order: same
                // accounting day, a selected row, room below NB_MAX_LIGNE_CMD, then whether the
                // billing mode allows this line.
                case R.id.imgAddProduct:{
                    // controle de coherence de la journee comptable
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd");
                    String dateDuJour = String.valueOf(idJournee)+"_"+simpleFormat.format(calendar.getTime());

                    // A screen opened before midnight and used after it builds a different date
                    // part and refuses every add until it is reopened.
                    if(signatureAccountDay.equals(dateDuJour)) {

                        if (lastPosition >= 0) {
                            cptSim = 0;
                            if (nbLigneCmd < NB_MAX_LIGNE_CMD) {
                                    TextView nfcDevice = findViewById(R.id.CardId);
                                    TextView nfcSN = findViewById(R.id.CardSN);

                                    int insurance = 0;
                                    if (CARDProductList.get(lastPosition).getInsuranceUsage() == 1)
                                        insurance = 1;

                                    boolean sauvegarde = false;

                                    // Auto mode always saves. Manual mode with no support
                                    // displayed saves only when the row is set to sell a support
                                    // (sale mode 1); with a support displayed, it saves.
                                    switch (modeFacturationSupport){
                                        case FACTURATION_SUPPORT_AUTO:{
                                            sauvegarde = true;
                                        }
                                        break;
                                        case FACTURATION_SUPPORT_MANUELLE:{
                                            if(nfcDevice.getText().equals(FACTURATION_SUPPORT_MANUELLE)) {
                                                if(CARDProductList.get(lastPosition).getSaleModeRFIDSupport()==1)
                                                    sauvegarde = true;
                                                else
                                                    sauvegarde = false;
                                            }
                                            else
                                                sauvegarde = true;
                                        }
                                        break;

                                    }

                                    if (sauvegarde) {
                                        JSONObject json = new JSONObject();
                                        try {
                                            // indexProduit is the row position at add time, in
                                            // CARDProductList order.
                                            json.put("indexProduit", lastPosition);

                                            int ProductCode = CARDProductList.get(lastPosition).getProductCode();
                                            json.put("RFIDProductCode", ProductCode);
                                            json.put("RFIDProductTypeDuree", CARDProductList.get(lastPosition).getProductTypeDuree());


                                            json.put("idProduit", CARDProductList.get(lastPosition).getProductID());
                                            json.put("prixTotal", CARDProductList.get(lastPosition).getTotalPrice());
                                            json.put("prixProduit", CARDProductList.get(lastPosition).getValProductPrice());

                                            // A displayed support on a product with a positive
                                            // support code is a reload: the line keeps the uid and
                                            // serial and charges nothing for the support.
                                            // Otherwise the card price is charged and no support
                                            // is recorded.
                                            if (!nfcDevice.getText().equals(modeFacturationSupport) && (ProductCode > 0)) {
                                                json.put("support", nfcDevice.getText().toString());
                                                json.put("supportSN", nfcSN.getText().toString());
                                                String nfcText = nfcDevice.getText().toString();
                                                json.put("prixSupport", 0);
                                            } else {
                                                json.put("support", "");
                                                json.put("supportSN", "");
                                                json.put("prixSupport", CARDProductList.get(lastPosition).getValCardPrice());
                                            }
                                            json.put("useAssurance", insurance);

                                            // infoNominativesDispo is 1 only when email, a name,
                                            // phone or birth date is filled; the record is stored
                                            // in both cases. If reading it fails, an empty string
                                            // is stored and the record is reset.
                                            try {
                                                if (jsoInfoNominatives == null) {
                                                    json.put("infoNominativesDispo", 0);
                                                    clearJSONInfoNominatives();
                                                    json.put("jsoInfoNominatives", "");
                                                } else {
                                                    String email = (String) jsoInfoNominatives.get("email");
                                                    String lastName = (String) jsoInfoNominatives.get("lastName");
                                                    String firstName = (String) jsoInfoNominatives.get("firstName");
                                                    String phone = (String) jsoInfoNominatives.get("phone");
                                                    String dateNaissance = (String) jsoInfoNominatives.get("dateNaissance");
                                                    if (email.equals("") && lastName.equals("") && firstName.equals("") && phone.equals("") && dateNaissance.equals("")) {
                                                        json.put("infoNominativesDispo", 0);
                                                        json.put("jsoInfoNominatives", jsoInfoNominatives);
                                                    } else {
                                                        json.put("infoNominativesDispo", 1);
                                                        json.put("jsoInfoNominatives", jsoInfoNominatives);
                                                    }
                                                }
                                            } catch (Exception e) {
                                                json.put("infoNominativesDispo", 0);
                                                clearJSONInfoNominatives();
                                                json.put("jsoInfoNominatives", "");
                                            }

                                            // type 1 marks a line with a displayed support and a
                                            // non-zero product code; it is also passed to getEvent
                                            // as supportUsage.
                                            int type = 0;
                                            if (!nfcDevice.getText().toString().equals(modeFacturationSupport) && (ProductCode != 0)) {
                                                json.put("type", 1);
                                                // ligne achat support
                                                type = 1;
                                            } else
                                                json.put("type", 0);

                                            // numLigneCmd and lettrage are 1-based: the first line
                                            // gets 1.
                                            json.put("numLigneCmd", nbLigneCmd + 1);
                                            json.put("produit", CARDProductList.get(lastPosition).getProductName());
                                            json.put("assurance", CARDProductList.get(lastPosition).getInsuranceName());
                                            json.put("prixProduit", CARDProductList.get(lastPosition).getValProductPrice());

                                            SimpleDateFormat simpleFormat1 = new SimpleDateFormat("dd/MM/yyyy");
                                            // dateProduct is today unless the calendar screen set
                                            // another day; the same dd/MM/yyyy text feeds
                                            // getBlocB.
                                            json.put("date", simpleFormat1.format(dateProduct.getTime()));

                                            json.put("idTarif", CARDProductList.get(lastPosition).getRateID());

                                            json.put("idPackage", CARDProductList.get(lastPosition).packageID());
                                            json.put("virtuel", 0);
                                            json.put("BK", 0);
                                            json.put("lettrage", nbLigneCmd+1);

                                            int blocA, blocB, blocC;
                                            // Card blocks are computed only for products with a
                                            // positive support code; the others store zeros, which
                                            // the event prints as zero hex.
                                            if(ProductCode > 0){
                                                blocA = getBlocA(CARDProductList.get(lastPosition).getProductCode());
                                                json.put("blocA", blocA);

                                                blocB = getBlocB(simpleFormat1.format(dateProduct.getTime()), CARDProductList.get(lastPosition).getProductQteUnite(), CARDProductList.get(lastPosition).getProductTypeDuree(), CARDProductList.get(lastPosition).getProductCreditMax());
                                                json.put("blocB", blocB);

                                                blocC = getBlocC(CARDProductList.get(lastPosition).getInsuranceUsage());
                                                json.put("blocC", blocC);
                                            }
                                            else{
                                                blocA=0;
                                                blocB=0;
                                                blocC=0;
                                                json.put("blocA", 0);
                                                json.put("blocB", 0);
                                                json.put("blocC", 0);
                                            }
                                            // The event gets the card price as support price only
                                            // when no support is displayed, and 0 otherwise.
                                            if (nfcDevice.getText().equals(modeFacturationSupport)) {
                                                json.put("event", getEvent(CARDProductList.get(lastPosition).getProductID(),
                                                        CARDProductList.get(lastPosition).getValProductPrice(),
                                                        CARDProductList.get(lastPosition).getValCardPrice(), insurance,
                                                        CARDProductList.get(lastPosition).getValInsurancePrice(), type,
                                                        CARDProductList.get(lastPosition).getRateID(), CARDProductList.get(lastPosition).packageID(),
                                                        blocA, blocB, blocC, jsoInfoNominatives.toString()));
                                            } else
                                                json.put("event", getEvent(CARDProductList.get(lastPosition).getProductID(),
                                                        CARDProductList.get(lastPosition).getValProductPrice(), 0, insurance,
                                                        CARDProductList.get(lastPosition).getValInsurancePrice(), type,
                                                        CARDProductList.get(lastPosition).getRateID(), CARDProductList.get(lastPosition).packageID(),
                                                        blocA, blocB, blocC, jsoInfoNominatives.toString()));
                                            // The line is appended before the total and counter
                                            // change, and only if every put above succeeded. A
                                            // failure leaves the order unchanged and plays the
                                            // error sound.
                                            JSONLigneCmd.put(json);
                                            TotalPrice = TotalPrice + CARDProductList.get(lastPosition).getTotalPrice();
                                            displayTotalPrice(View.VISIBLE);
                                            nbLigneCmd++;
                                            displayProductCount(View.VISIBLE);
                                            ((ImageButton) findViewById(R.id.imgListCmd)).setVisibility(View.VISIBLE);
                                            ValidSound.start();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            ErrorSound.start();
                                        }

                                        // nettoie le ticket
                                        sLastTicket = "";
                                        ((ImageButton) findViewById(R.id.imgSend)).setVisibility(View.INVISIBLE);


                                        // Whether or not the add succeeded, the pending receipt is
                                        // dropped and the support and customer record are cleared,
                                        // so each applies to one line only.
                                        clearUID();
                                        clearJSONInfoNominatives();
                                    } else
                                        toast("Le produit n'est associé à aucun support!", 1, R.drawable.cart_64x64);

                            } else
                                toast("Taille maxi de la commande atteint!", 1, R.drawable.cart_64x64);
                        } else {
                            toast("Il faut sélectionner un produit", 1, R.drawable.cart_64x64);
                            // More than ten adds in a row with nothing selected, and no resetting
                            // button pressed in between, opens activity_sim_pos and restarts the
                            // count. The eleventh click triggers it.
                            cptSim++;
                            if (cptSim > 10) {
                                intent = new Intent(activity_select_product.this, activity_sim_pos.class);
                                intent.putExtra("detectionPointID", detectionPointID);
                                startActivity(intent);
                                cptSim = 0;
                           }
                        }
                    }
                    else{
                        ErrorSound.start();
                        toastLong("Journée comptable incohérente!\r\nQuitter l'interface de vente et synchroniser cet équipement.",2,R.drawable.cart_64x64);
                    }
                }
                break;

                // Loupe button; hardware key 134 in onKeyDown calls the same readUID.
                case R.id.imgReadUID: {
                    cptSim = 0;
                    readUID();
                }
                break;

                // The calendar screen receives the current lines, and its result sets dateProduct
                // in RETURN_CALENDAR.
                case R.id.imgCal: {
                    cptSim = 0;
                    intent = new Intent(activity_select_product.this, calendar.class);
                    intent.putExtra("listLigneCmd",JSONLigneCmd.toString());
                    startActivityForResult(intent, RETURN_CALENDAR);
                }
                break;
                // Reopens the last completed receipt, only while one is pending.
                case R.id.imgSend: {
                    if(!sLastTicket.equals("")){
                        intent = new Intent(activity_select_product.this, activity_ticket.class);
                        intent.putExtra("listLigneCmd",sLastTicket);
                        intent.putExtra("totalPrice", TotalPrice);

                        // caisses
                        intent.putExtra("header",header);
                        intent.putExtra("footer",footer);
                        intent.putExtra("posname",posname);

                        intent.putExtra("detectionPointID", detectionPointID);

                        startActivityForResult(intent, RETURN_TICKET);

                    }
                }
                break;

                // Order list screen. The total is passed as the already formatted label text, not
                // in cents.
                case R.id.imgListCmd: {
                    cptSim = 0;
                    intent = new Intent(activity_select_product.this, order.class);
                    intent.putExtra("listLigneCmd",JSONLigneCmd.toString());
                    intent.putExtra("totalPrice",((TextView) findViewById(R.id.ProductAmount)).getText());
                    startActivityForResult(intent, RETURN_LIST_CMD);
                }
                break;
                // Both the empty icon and the customer picture open the nominative form on the
                // current record.
                case R.id.imgInfoNominative:{
                    cptSim = 0;
                    intent = new Intent(activity_select_product.this, info_nominative.class);
                    intent.putExtra("infoNominatives",jsoInfoNominatives.toString());
                    startActivityForResult(intent, RETURN_INFO_NOMINATIVE);
                }
                    break;

                case R.id.imgInfoNominativeCustomer:{
                    cptSim = 0;
                    intent = new Intent(activity_select_product.this, info_nominative.class);
                    intent.putExtra("infoNominatives",jsoInfoNominatives.toString());
                    startActivityForResult(intent, RETURN_INFO_NOMINATIVE);
                }
                break;

            }

        }
    };
    
    
    /**
     * Validity start of the next line, at midnight. clearDate sets it to today and RETURN_CALENDAR
     * to the chosen day.
     */
    Calendar dateProduct;

    /**
     * Dispatches each child screen's result on its request code. The blocks are separate if
     * statements, and only the one whose code matches runs. Order list, payment, edit, calendar,
     * barcode and nominative results each rewrite part of the order state.
     */
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        Intent intent;
        JSONObject jObj;
        int i, j, xInfoNominativesToChange;

        if (requestCode == RETURN_LIST_CMD) {
            if (resultCode == this.RESULT_OK) {
                // Action strings map to numbered cases. An unknown string leaves JA at -1, and
                // nothing happens.
                String Action = data.getStringExtra("Action");
                xInfoNominativesToChange = data.getIntExtra("xInfoNominativesToChange", -1);

                int JA = -1;
                switch (Action) {
                    case "NO_INFO_NOMINATIVES": {
                        JA = 0;
                    }
                    break;
                    case "INFO_NOMINATIVES_DISPO": {
                        JA = 1;
                    }
                    break;
                    case "CLEAR": {
                        JA = 2;
                    }
                    break;
                    case "PAY": {
                        JA = 3;
                    }
                    break;
                }

                switch (JA) {
                    // Replaces the chosen line's customer record with an empty one, then reopens
                    // the order list. The operator stays in the list until paying, or until a
                    // clear with an empty selection.
                    case 0: {
                        // récupérer l'index de la commande et forcer les coordonnees à invalide
                        try {
                            JSONObject obj = new JSONObject(JSONLigneCmd.get(xInfoNominativesToChange).toString());
                            JSONObject infoNominatives = new JSONObject();
                            infoNominatives.put("email", "");
                            infoNominatives.put("lastName", "");
                            infoNominatives.put("firstName", "");
                            infoNominatives.put("phone", "");
                            infoNominatives.put("idPersonne", "-1");
                            infoNominatives.put("dateNaissance", "");
                            infoNominatives.put("photo", "");
                            obj.put("infoNominativesDispo", 0);
                            obj.put("jsoInfoNominatives", infoNominatives);
                            // put with an index overwrites that line in place; the count and total
                            // do not change.
                            JSONLigneCmd.put(xInfoNominativesToChange, obj);
                            intent = new Intent(activity_select_product.this, order.class);
                            intent.putExtra("listLigneCmd", JSONLigneCmd.toString());
                            intent.putExtra("totalPrice", ((TextView) findViewById(R.id.ProductAmount)).getText());
                            startActivityForResult(intent, RETURN_LIST_CMD);
                        } catch (Exception e) {
                            ;
                        }
                    }
                    break;

                    // Same as case 0, but with the record returned by the order screen and the
                    // flag set to 1.
                    case 1: {
                        // récupérer l'index de la commande et mettre à jour les coordonnees
                        try {
                            JSONObject obj = new JSONObject(JSONLigneCmd.get(xInfoNominativesToChange).toString());
                            JSONObject infoNominatives = new JSONObject();
                            infoNominatives.put("email", data.getStringExtra("email"));
                            infoNominatives.put("lastName", data.getStringExtra("lastName"));
                            infoNominatives.put("firstName", data.getStringExtra("firstName"));
                            infoNominatives.put("phone", data.getStringExtra("phone"));
                            infoNominatives.put("idPersonne", data.getStringExtra("idPersonne"));
                            infoNominatives.put("dateNaissance", data.getStringExtra("dateNaissance"));
                            infoNominatives.put("photo", data.getStringExtra("photo"));
                            obj.put("infoNominativesDispo", 1);
                            obj.put("jsoInfoNominatives", infoNominatives);
                            JSONLigneCmd.put(xInfoNominativesToChange, obj);
                            intent = new Intent(activity_select_product.this, order.class);
                            intent.putExtra("listLigneCmd", JSONLigneCmd.toString());
                            intent.putExtra("totalPrice", ((TextView) findViewById(R.id.ProductAmount)).getText());
                            startActivityForResult(intent, RETURN_LIST_CMD);
                        } catch (Exception e) {
                            ;
                        }
                    }
                    break;

                    case 2: {
                        // Liste holds the indexes of the lines to remove, separated by ';'.
                        String indexLigneCmd = data.getStringExtra("Liste");
                        String separated[];
                        if (!indexLigneCmd.equals("")) {
                            separated = indexLigneCmd.split(";");
                            for (i = separated.length - 1; i >= 0; i--) { // descend de la ligne haute vers la basse pour les indices
                                j = Integer.valueOf(separated[i]);
                                JSONLigneCmd.remove(j);
                            }
                            // The counter and total are rebuilt from what remains; the total sums
                            // prixTotal read as int, and a line where that fails is skipped.
                            nbLigneCmd = nbLigneCmd - separated.length;
                            displayProductCount(View.VISIBLE);
                            TotalPrice = 0;
                            for (i = 0; i < JSONLigneCmd.length(); i++) {
                                try {
                                    jObj = (JSONObject) JSONLigneCmd.get(i);
                                    TotalPrice = TotalPrice + (int) jObj.get("prixTotal");
                                } catch (Exception e) {
                                    ;
                                }
                            }
                            displayTotalPrice(View.VISIBLE);
                            // rafraichir
                            intent = new Intent(activity_select_product.this, order.class);
                            intent.putExtra("listLigneCmd", JSONLigneCmd.toString());
                            intent.putExtra("totalPrice", ((TextView) findViewById(R.id.ProductAmount)).getText());
                            startActivityForResult(intent, RETURN_LIST_CMD);
                        } else {
                            // An empty list resets the whole order, the support and the date.
                            clearOrder();
                            clearUID();
                            clearDate();
                        }
                    }
                    break;
                    // Same as onPay.
                    case 3: {
                        intent = new Intent(this, pay.class);
                        // ajout arguments
                        intent.putExtra("listLigneCmd", JSONLigneCmd.toString());
                        intent.putExtra("totalPrice", TotalPrice);
                        startActivityForResult(intent, RETURN_PAY);
                    }
                    break;
                }
            }
        }

        if (requestCode == RETURN_PAY) {
            if (resultCode == this.RESULT_OK) {
                // Payment done: UHF reading and the key receiver stop while the edit screen runs.
                // In every line, the markers are replaced by the payment result and by the order
                // total in cents.
                if(data.getStringExtra("Action").equals("DONE")) {

                    startFlag = false;

                    unregisterReceiver();

                    cmdMoyenPayment = data.getStringExtra("Result");
                    intent = new Intent(activity_select_product.this, edit.class);
                    String listToEdit  = JSONLigneCmd.toString().replace("%cmdMoyenPayment", cmdMoyenPayment).replace("%TotalPrice", String.valueOf(TotalPrice));
                    // caisses
                    intent.putExtra("detectionPointID", detectionPointID);
                    intent.putExtra("listLigneCmd",listToEdit);


                    intent.putExtra("useWriteEPCV2",bUseWriteEPCV2);

                    // Setting runFlag false ends InventoryThread's loop; RETURN_EDIT starts a new
                    // one.
                    runFlag = false;

                    startActivityForResult(intent, RETURN_EDIT);
                    // Runs right after the edit screen is launched, so the support display is
                    // already reset on return.
                    clearUID();
                }
            }
        }

        if (requestCode == RETURN_EDIT) {
            // Reading resumes whatever the edit result, when onCreate set up the reader. The
            // receiver registered at the end of this block pairs with the unregister done before
            // the edit screen.
            runFlag = true;
            startFlag = false;
            if (keyReceiver != null) new InventoryThread().start();
            if (resultCode == this.RESULT_OK) {
                String Action;
                Action = data.getStringExtra("Action");
                // Completed order: its returned text becomes the pending receipt. Only when
                // Main.bSendTicket is set is it parsed and opened at once, and a parse failure
                // drops it. The order is cleared in both cases, and clearOrder shows the send
                // button while a receipt is pending.
                if (Action.equals("DONE")) {

                    try{
                        sLastTicket = data.getStringExtra("Res"); // ticket pour gestion envois email

                        if(Main.bSendTicket) {
                            JSONLigneCmd = new JSONArray(sLastTicket);

                            // on ouvre le ticket si l'envoi des email est permis
                            intent = new Intent(activity_select_product.this, activity_ticket.class);
                            intent.putExtra("listLigneCmd", JSONLigneCmd.toString());
                            intent.putExtra("totalPrice", TotalPrice);

                            // caisses
                            intent.putExtra("header", header);
                            intent.putExtra("footer", footer);
                            intent.putExtra("posname", posname);

                            intent.putExtra("detectionPointID", detectionPointID);

                            startActivityForResult(intent, RETURN_TICKET);
                        }
                    }
                    catch (Exception e){
                        sLastTicket = "";
                    }


                    clearOrder();
                    clearDate();

                }
            }
            if (keyReceiver != null) registerReceiver();
        }

        // A non-empty dd/MM/yyyy date becomes dateProduct at midnight and is shown; an empty one
        // returns to today.
        if (requestCode == RETURN_CALENDAR) {
            if (resultCode == this.RESULT_OK) {
                TextView textDate = findViewById(R.id.useDate);
                String Date = data.getStringExtra("date");
                if(!Date.equals("")) {
                    textDate.setText(Date);
                    String[] separated = Date.split("/");
                    dateProduct = Calendar.getInstance();
                    dateProduct.set(Calendar.YEAR, Integer.valueOf(separated[2]));
                    dateProduct.set(Calendar.MONTH, Integer.valueOf(separated[1])-1);
                    dateProduct.set(Calendar.DAY_OF_MONTH, Integer.valueOf(separated[0]));
                    dateProduct.set(Calendar.HOUR_OF_DAY, 0);
                    dateProduct.set(Calendar.MINUTE, 0);
                    dateProduct.set(Calendar.SECOND, 0);
                    dateProduct.set(Calendar.MILLISECOND, 0);
                }
                else{
                    textDate.setText("");
                    clearDate();
                }
            }
        }

        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    TextView nfcDevice = findViewById(R.id.CardId);
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Point[] p = barcode.cornerPoints;
                    String chaine = barcode.displayValue;

                    // controle longueur et CRC du QR code
                        if (chaine.length() == 10) {
                            // A valid code has 10 characters: 8 of payload, then the CRC-8 of that
                            // payload as two uppercase hex digits. When the CRC is 0x0A, the
                            // suffix must be 0A; 0a is refused because the comparison is
                            // case-sensitive. An accepted code is used whole as the uid, with its
                            // UHF serial bytes and an empty serial label.
                            String checkSum = chaine.substring(8, 10);
                            String chaineSumCheck = chaine.substring(0, 8);
                            if (checkSum.equals(String.format("%02X", Common.getCRC8(chaineSumCheck)))) {
                                // lecture QR code ok
                                checkReloadUID(chaine, Common.getSerial(chaine, "UHF"), "");
                            } else {
                                // A rejected code also detaches any displayed support.
                                nfcDevice.setText(modeFacturationSupport);

                                appliqueFacturationSupportDefaut();
                                productAdapter.notifyDataSetChanged();
                                String msg = "QR code incorrect, ressayez!";
                                toast(msg, 1, R.drawable.cart_64x64);
                            }
                        } else {
                            nfcDevice.setText(modeFacturationSupport);

                            appliqueFacturationSupportDefaut();
                            productAdapter.notifyDataSetChanged();
                            String msg = "QR code incorrect, ressayez!";
                            toast(msg, 1, R.drawable.cart_64x64);
                        }

                } else {
                    // raz support enleve carte
                    TextView nfcDevice = findViewById(R.id.CardId);
                    // nettoie aussi la cellule
                    if (lastPosition >= 0) {
                        // A successful result without data detaches the support, from the selected
                        // row as well as from the labels.
                        CARDProductList.get(lastPosition).setCardName("");
                        CARDProductList.get(lastPosition).setSupportSN("");
                    }

                    nfcDevice.setText(modeFacturationSupport);

                    appliqueFacturationSupportDefaut();
                    productAdapter.notifyDataSetChanged();
                }
            }
        }

        if (requestCode == RETURN_INFO_NOMINATIVE) {

            // UPDATE, NEW and IDEM all load the returned fields, and NONE empties the record.
            // CANCEL and unknown actions change nothing.
            if (resultCode == RESULT_OK) {
               String action = data.getStringExtra("action");
                int idxAction = -1;
                switch(action){
                    case "UPDATE":{ idxAction = 3; } break;
                    case "NEW":{ idxAction = 2; } break;
                    case "IDEM":{ idxAction = 1; } break;
                    case "NONE":{ idxAction = 0; } break;
                    case "CANCEL":{ idxAction = 4; } break;

                }
                switch (idxAction) {
                    case 0:{
                        clearJSONInfoNominatives();
                    }
                    break;
                    case 1:
                    case 2:
                    case 3: {
                        jsoInfoNominatives = new JSONObject();
                        try {
                            jsoInfoNominatives.put("email", data.getStringExtra("email"));
                            jsoInfoNominatives.put("lastName", data.getStringExtra("lastName"));
                            jsoInfoNominatives.put("firstName", data.getStringExtra("firstName"));
                            jsoInfoNominatives.put("phone", data.getStringExtra("phone"));
                            jsoInfoNominatives.put("idPersonne", data.getStringExtra("idPersonne"));
                            jsoInfoNominatives.put("dateNaissance", data.getStringExtra("dateNaissance"));
                            jsoInfoNominatives.put("photo", data.getStringExtra("photo"));
                            TextView tx = (TextView)findViewById(R.id.customer);

                            String photo = data.getStringExtra("photo");
                            // The icon and caption follow the same rules as in checkReloadUID: a
                            // green icon without a photo, the decoded picture with one, and a
                            // caption from the last name, first name, email or '?'.
                            if(photo.equals("")){
                                ((ImageButton)findViewById(R.id.imgInfoNominative)).setVisibility(View.INVISIBLE);
                                ((ImageView)findViewById(R.id.imgInfoNominativeCustomer)).setImageResource(R.drawable.infonominativegreen_64x64);
                                ((ImageView)findViewById(R.id.imgInfoNominativeCustomer)).setVisibility(View.VISIBLE);
                                tx.setVisibility(View.INVISIBLE);
                            }
                            else {
                                ((ImageButton)findViewById(R.id.imgInfoNominative)).setVisibility(View.INVISIBLE);
                                ImageView imgCustomer = ((ImageView)findViewById(R.id.imgInfoNominativeCustomer));
                                imgCustomer.setVisibility(View.VISIBLE);

                                byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
                                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                imgCustomer.setImageBitmap(decodedByte);
                            }

                            String email = (String) jsoInfoNominatives.get("email");
                            String lastName = (String) jsoInfoNominatives.get("lastName");
                            String firstName = (String) jsoInfoNominatives.get("firstName");
                            if (!lastName.equals("")) {
                                tx.setVisibility(View.VISIBLE);
                                tx.setText(lastName);
                            } else if (!firstName.equals("")) {
                                tx.setVisibility(View.VISIBLE);
                                tx.setText(firstName);
                            } else if (!email.equals("")) {
                                tx.setVisibility(View.VISIBLE);
                                tx.setText(email);
                            } else {
                                tx.setVisibility(View.VISIBLE);
                                tx.setText("?");
                            }
                        } catch (Exception e) {
                            ;
                        }
                    }
                    break;
                }
            }
        }

    }

    /**
     * displays the total price
     *
     * @param Visibility Visibility
     */
    private void displayTotalPrice(int Visibility) {
        TextView TextTotalPrice = findViewById(R.id.ProductAmount);
        // TotalPrice is in cents: 1250 shows as 12.50€, with the decimal separator of the default
        // locale.
        TextTotalPrice.setText(String.format("%.2f\u20ac", (float) TotalPrice/100));
        TextTotalPrice.setVisibility(Visibility);
    }
    /**
     * Shows the line count in parentheses, for example (3).
     */
    private void displayProductCount(int Visibility) {
        TextView textProductCount = findViewById(R.id.ProductCount);
        textProductCount.setText("("+String.valueOf(nbLigneCmd)+")");
        textProductCount.setVisibility(Visibility);
    }

    /**
     * initiates the order
     */
    private void clearOrder() {
        // The selected row loses its highlight and insurance flag before the selection is dropped.
        if (lastPosition >= 0){
            CARDProductList.get(lastPosition).setUseInsurance(99);
            CARDProductList.get(lastPosition).setBackground(Color.TRANSPARENT);
            productAdapter.notifyDataSetChanged();
            lastPosition = -1;
        }
        nbLigneCmd = 0;
        JSONLigneCmd = new JSONArray();
        TotalPrice = 0;
        displayTotalPrice(View.INVISIBLE);
        displayProductCount(View.INVISIBLE);
        ((ImageButton) findViewById(R.id.imgListCmd)).setVisibility(View.INVISIBLE);

        ImageButton imgSend = findViewById(R.id.imgSend);
        // The send button outlives a cleared order only while a completed receipt is pending.
        if(!sLastTicket.equals("")) {
            imgSend.setVisibility(View.VISIBLE);
        }
        else imgSend.setVisibility(View.INVISIBLE);
    }

    /**
     * Manual mode: with no support displayed, this opens the scanner; otherwise the same button
     * detaches the support and resets every row to reload. Auto mode always opens the scanner.
     */
    private  void readUID(){
        TextView nfcDevice = findViewById(R.id.CardId);
        switch (modeFacturationSupport){
            case FACTURATION_SUPPORT_MANUELLE:{
                // annule valeur UID si existant
                if(nfcDevice.getText().equals(FACTURATION_SUPPORT_MANUELLE)){
                    Intent i = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                    startActivityForResult(i, BARCODE_READER_REQUEST_CODE);
                }
                else {
                    nfcDevice.setText(FACTURATION_SUPPORT_MANUELLE);
                    for (int i = 0; i < CARDProductList.size(); i++) {
                        CARDProductList.get(i).setCardName("");
                        CARDProductList.get(i).setSupportSN("");
                        CARDProductList.get(i).reloadRFIDSupport();
                    }

                    productAdapter.notifyDataSetChanged();
                }
            }
            break;
            case FACTURATION_SUPPORT_AUTO:{
                Intent i = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                startActivityForResult(i, BARCODE_READER_REQUEST_CODE);
            }
            break;
        }
    }
    /**
     * Detaches the support from every row and from both labels, then reapplies default billing.
     * CardId returns to the mode marker, which the later checks read as no support.
     */
    private void clearUID(){
        int i;

        for (i = 0; i < CARDProductList.size(); i++) {
            CARDProductList.get(i).setCardName("");
            CARDProductList.get(i).setSupportSN("");
        }

        TextView nfcDevice = findViewById(R.id.CardId);
        nfcDevice.setText(modeFacturationSupport);

        TextView nfcSN = findViewById(R.id.CardSN);
        nfcSN.setText("");

        appliqueFacturationSupportDefaut();
        productAdapter.notifyDataSetChanged();
    }
    /**
     * dateProduct becomes today at midnight and the date label empties.
     */
    private void clearDate() {
        dateProduct = Calendar.getInstance();
        dateProduct.set(Calendar.HOUR_OF_DAY,0);
        dateProduct.set(Calendar.MINUTE,0);
        dateProduct.set(Calendar.SECOND,0);
        dateProduct.set(Calendar.MILLISECOND,0);
        TextView textDate = findViewById(R.id.useDate);
        textDate.setText("");
    }

    /**
     * With lines pending, back asks for confirmation before returning CANCEL to the caller; with
     * none, it finishes. Key 134 acts like the loupe button, and key 280 opens the scanner and
     * consumes the event. Every other path, back included, goes on to super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                if (nbLigneCmd > 0) {
                    alertBuilder = new AlertDialog.Builder(this);
                    alertBuilder.setMessage("Il y a une commande en cours, voulez-vous l'abandonner?");
                    alertBuilder.setPositiveButton("OUI",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.putExtra("action", "CANCEL");
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            });
                    alertBuilder.setNegativeButton("NON",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // rien a faire
                                }
                            });
                    alertDialog = alertBuilder.create();
                    alertDialog.show();
                }
                else
                    finish();
            }
            break;
            case 134: {
                readUID();
            }
            break;
            case 280: {
                startActivityForResult(new Intent(getApplicationContext(), BarcodeCaptureActivity.class), BARCODE_READER_REQUEST_CODE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onKeyDown passes back to super, so the framework would still call onBackPressed on key
     * release. The empty body keeps the default finish from closing the screen behind the
     * confirmation dialog.
     */
    @Override
    public void onBackPressed() {} // disable back button

    // whole days from dtRef to the given midnight, rounded so that a summer-time change in between
    // does not cut a day
    private int daysFromRef(Calendar date) {
        // Example: ten midnights apart across a one-hour clock change is 239 hours, 9.96 days,
        // which rounds to 10. A day before dtRef gives -1, of which the 9-bit masks in getBlocB
        // keep 511.
        return (int) Math.round((date.getTimeInMillis() - dtRef.getTimeInMillis()) / (1000 * 86400.0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends InventoryThread and removes the key receiver, then frees the sounds.
        runFlag = false;
        unregisterReceiver();
        OKSound.release();
        ValidSound.release();
        ErrorSound.release();
    }

    /**
     * Each call creates a new receiver for the two key broadcast actions. It runs in onCreate once
     * the reader is set up, and again at the end of RETURN_EDIT, after RETURN_PAY has
     * unregistered.
     */
    private void registerReceiver(){
        this.keyReceiver = new KeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.rfid.FUN_KEY");
        filter.addAction("android.intent.action.FUN_KEY");
        registerReceiver(this.keyReceiver, filter);
    }
    /**
     * The receiver is removed only when onCreate registered one.
     */
    private void unregisterReceiver(){
        if(this.keyReceiver!=null) this.unregisterReceiver(this.keyReceiver);
    }

    /**
     * Turns trigger-key broadcasts into UHF start and stop. A press is handled only after a
     * release and more than 500 ms after the previous press, and only keys 135 and 133 act.
     * Example: a press at 0 ms is handled and the key released at 100. A press at 300 is ignored
     * and moves startTime to 300, and a press at 900 is handled.
     */
    private class KeyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The key code comes from the keyCode extra or, when that is absent or zero, from
            // keycode.
            int keyCode = intent.getIntExtra("keyCode", 0);
            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            if (keyUpFalg && keyDown) {
                if (System.currentTimeMillis() - startTime > 500) {
                    keyUpFalg = false;
                    startTime = System.currentTimeMillis();
                    switch (keyCode) {
                        case 135:case 133:{

                            Calendar c = Calendar.getInstance();
                            timeStampStart = c.getTimeInMillis();

                            // A handled press while reading stops the read and hides the logo.
                            if (startFlag) {
                                startFlag = false;
                                setImgUHF();
                            } else {
                                // Starting a read first detaches any displayed support and
                                // customer record, so the tag found replaces them.
                                TextView nfcDevice = (TextView) findViewById(R.id.CardId);
                                TextView nfcSN = (TextView) findViewById(R.id.CardSN);
                                nfcDevice.setText("");
                                nfcSN.setText("");
                                appliqueFacturationSupportDefaut();

                                clearJSONInfoNominatives();
                                productAdapter.notifyDataSetChanged();

                                // The deadline lies RFIDUhfReadDuration seconds ahead: with 5, it
                                // is the press time plus 5000 ms.
                                InventoryDuration = timeStampStart + RFIDUhfReadDuration * 1000;
                                startFlag = true;
                                setImgUHF();
                            }
                        }
                        break;
                    }
                } else {
                    startTime = System.currentTimeMillis();
                }

            } else {
                if (keyDown) {
                    startTime = System.currentTimeMillis();
                    return;
                }
                keyUpFalg = true;
            }
        }
    }

    /**
     * Polls every 20 ms while runFlag holds, and queries the reader only while startFlag is set.
     * Exactly one tag is accepted; several tags in one pass trigger overflowEPC. In timed mode,
     * reading ends once the clock passes InventoryDuration, with or without a tag.
     */
    class InventoryThread extends Thread {

        private List<TagModel> tagList;

        @Override
        public void run() {
            super.run();
            while (runFlag) {
                if (startFlag) {
                    tagList = Main.managerUhfReader.inventoryRealTime();
                    if (tagList != null && !tagList.isEmpty()) {
                        if(tagList.size()==1) {
                            for(TagModel data : tagList) {
                                if ( data == null) continue;
                                String epc =Tools.Bytes2HexString(data.getmEpcBytes(), data.getmEpcBytes().length);
                                if(epc.length() < 24) continue;

                                if(epc.substring(0, 8).equals("33100000")) {
                                    // The EPC must start with 33100000. Hex characters 12 to 23,
                                    // prefixed with 0000, give 8 bytes: for 331000000001 followed
                                    // by 23456789ABCD, the bytes are 000023456789ABCD.
                                    String NumUnique = Common.getNumeroUnique(Common.hexStringToByteArray("0000" + epc.substring(12, 24)), false);
                                    manageUHFUID(NumUnique);
                                    // Cleared here at once, before the UI-thread handler runs, so
                                    // the next loop does not query the reader again.
                                    startFlag = false;
                                }
                            }
                        }else{
                            // Two or more tags in one pass stop nothing here; overflowEPC clears
                            // startFlag on the UI thread.
                            overflowEPC();
                        }
                        tagList = null;
                    }tagList = null;

                    // In timed mode, passing the deadline stops reading and hides the logo through
                    // the UI thread.
                    if(RFIDUhfReadMode==0){
                        Calendar c = Calendar.getInstance();
                        timeStampStop = c.getTimeInMillis();
                        if(timeStampStop > InventoryDuration){
                            startFlag = false;
                            maskLogoReader();
                        }
                    }
                }
                try {Thread.sleep(20); } catch (InterruptedException e) { e.printStackTrace(); }
            }
        }
    }

    /**
     * Custom short toast. typeToast 1 uses the info background, 2 the error one, and any other
     * value the layout's own. The first Icon resource is shown when positive, otherwise the icon
     * is hidden. The toast sits near the bottom, offset 200 pixels up.
     */
    private void toast(final String msg, final int typeToast, final int ...Icon) {
        Context context = getApplicationContext();
        int Icone = 0;
        if(Icon.length > 0) Icone = Icon[0];
    // Toast est un type de courte duree
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toastinfo,null);
        LinearLayout type = (LinearLayout) layout.findViewById(R.id.type);
        switch(typeToast){
            case 1: type.setBackgroundResource(R.drawable.toast_info);break;
            case 2: type.setBackgroundResource(R.drawable.toast_error);break;
        }
        TextView textView = (TextView)layout.findViewById(R.id.textInfo);
        textView.setText(msg);

        if(Icone>0){
            ImageView image = (ImageView)layout.findViewById(R.id.icon);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(Icone);
        }
        else  ((ImageView)layout.findViewById(R.id.icon)).setVisibility(View.GONE);

        final Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 200);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
    /**
     * Same layout and rules as toast, shown for the long duration.
     */
    private void toastLong(final String msg, final int typeToast, final int ...Icon) {
        Context context = getApplicationContext();
        int Icone = 0;
        if(Icon.length > 0) Icone = Icon[0];
    // Toast de longue duree
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toastinfo,null);
        LinearLayout type = (LinearLayout) layout.findViewById(R.id.type);
        switch(typeToast){
            case 1: type.setBackgroundResource(R.drawable.toast_info);break;
            case 2: type.setBackgroundResource(R.drawable.toast_error);break;
        }
        TextView textView = (TextView)layout.findViewById(R.id.textInfo);
        textView.setText(msg);

        if(Icone>0){
            ImageView image = (ImageView)layout.findViewById(R.id.icon);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(Icone);
        }
        else  ((ImageView)layout.findViewById(R.id.icon)).setVisibility(View.GONE);

        final Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setGravity(Gravity.BOTTOM|Gravity.CENTER, 0, 200);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.show();
    }
}
