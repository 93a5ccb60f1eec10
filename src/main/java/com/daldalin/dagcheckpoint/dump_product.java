/*
 * Looks up the products attached to a card or support and shows them as text. The support can be
 * identified by an NFC-V tag, a scanned barcode, a 10-character number typed by hand, or a UID
 * passed in the launch extras. Every path ends in startConsultDQL. That method either requests an
 * access token first (GetoauthApi) or sends the SQL query text straight away (DQLRequest). Both
 * requests run as RequestTask and report back to onTaskCompleted, which uses dqlState to decide
 * whether the reply is a token or query rows. The query template and the display dictionary are
 * loaded once in onCreate. The visibility of the imgDQAll button doubles as the date-range mode
 * flag.
 */
package com.daldalin.dagcheckpoint;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.barcode.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class dump_product extends Activity implements OnTaskCompleted {
    /**
     * Request code passed to startActivityForResult for the barcode scanner and matched again in
     * onActivityResult.
     */
    public static final int BARCODE_READER_REQUEST_CODE = 5;

    /**
     * Used only to post CheckDQL 100 ms after onCreate when a UID arrives in the extras.
     */
    private Handler hndDQL = new Handler();
    private NfcAdapter mNfcAdapter;
    /**
     * Relaunches this same activity with SINGLE_TOP, so a discovered tag is delivered to
     * onNewIntent instead of creating a new instance; the filter array accepts only
     * ACTION_TAG_DISCOVERED.
     */
    PendingIntent mNfcPendingIntent;
    IntentFilter[] mWriteCardFilters;
    /**
     * Time the current token was obtained. Null means there is no usable token, so the next lookup
     * logs in first. It is cleared when a token request starts and on every error.
     */
    private Calendar HighWAY_Consult_Token_Birth;
    /**
     * Replaces %now in season mode; onCreate overwrites it with the "start" extra.
     */
    private String startDate = "20010101";
    /**
     * Entries read in onTaskCompleted through their key, libelle, position and format fields; the
     * array stays null if neither dictionary source parses.
     */
    private JSONArray jsaDico;
    /**
     * Query template whose %sn, %uid and %now placeholders are filled by DQLRequest.
     */
    private String sqlConsultQuery;
    private String APIUrl;
    private String APIoauthUrl;
    private String Host;
    private String Path;
    private String IDResort;
    private String Credential;
    private String Password;
    private String UserAccessToken;
    /**
     * One of "IDDLE", "WAIT_USER_ACCESS_TOKEN" or "WAIT_DQL_RESULT"; onTaskCompleted ignores
     * replies received in any other state.
     */
    private String dqlState;
    /**
     * Hex serial substituted for %sn; the manual entry path sets it to "unknown".
     */
    private String dqlSN;
    /**
     * Unique number substituted for %uid and echoed in status messages.
     */
    private String dqlUID;
    private String dqlUserID;

    /**
     * Directory expected to hold <userID>.jpg for the photo shown at the top of the screen.
     */
    private String photoPath;
    /**
     * Text prefixed to the no-result and communication-error messages.
     */
    private String resume;

    final Context context = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dump_product);
        getActionBar().setTitle("Détail produit(s)");

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Any exception while reading extras leaves the remaining fields at their declared values.
        // A non-empty token passed in is stamped as born now, so it is reused for up to 90 minutes
        // before a new login.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            try {

                APIUrl = b.getString("APIUrl");
                APIoauthUrl = b.getString("APIoauthUrl");
                Host = b.getString("Host");
                Path = b.getString("Path");
                Credential = b.getString("Credential");
                Password = b.getString("Password");
                IDResort = b.getString("IDResort");
                startDate = b.getString("start");
                UserAccessToken = b.getString("Token");
                if (!UserAccessToken.equals("")) {
                    HighWAY_Consult_Token_Birth = Calendar.getInstance();
                }
                dqlUID = b.getString("UID");
                this.dqlUserID = b.getString("userID");
                this.photoPath = b.getString("photoPath");
                this.resume = b.getString("resume");


                // Serial starts empty, so an automatic lookup from the extras matches on the UID
                // only.
                dqlSN = "";
            } catch (Exception e) {
            }
        }

        // The photo is shown only when the file exists; otherwise the view is removed from the
        // layout with GONE.
        File fVisag = new File (photoPath + File.separator + dqlUserID + ".jpg");
        ImageView visag = (ImageView) findViewById(R.id.ivPhotoBig);

        if (fVisag.exists()) {
            visag.setImageBitmap(BitmapFactory.decodeFile (photoPath + File.separator + dqlUserID + ".jpg"));
            visag.setVisibility(View.VISIBLE);
        }
        else
        {
            visag.setVisibility(View.GONE);
        }

        // A device without NFC returns null here; the filters then stay null and onResume skips
        // foreground dispatch.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mNfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        if (mNfcAdapter != null) {

            IntentFilter discovery = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            mWriteCardFilters = new IntentFilter[] { discovery };
        }


        // All five buttons share one listener that switches on the view id. Showing imgDQAll and
        // hiding imgDQLToday starts the screen in today-only mode.
        ImageButton setUID;
        setUID = (ImageButton) findViewById(R.id.imgStartScan);
        setUID.setOnClickListener(setValueOnClicklistener);

        setUID = (ImageButton) findViewById(R.id.imgDQLRAZ);
        setUID.setOnClickListener(setValueOnClicklistener);

        setUID = (ImageButton) findViewById(R.id.imgStartInput);
        setUID.setOnClickListener(setValueOnClicklistener);

        setUID = (ImageButton) findViewById(R.id.imgDQAll);
        setUID.setOnClickListener(setValueOnClicklistener);
        setUID.setVisibility(View.VISIBLE);

        setUID = (ImageButton) findViewById(R.id.imgDQLToday);
        setUID.setOnClickListener(setValueOnClicklistener);
        setUID.setVisibility(View.INVISIBLE);


        // Enter key-down starts a lookup when the text is exactly 10 characters, upper-cased. In
        // every case the field is hidden and disabled afterwards, and true is returned so the key
        // is consumed.
        final EditText etUID = (EditText) findViewById(R.id.etdql1);
        etUID.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etUID.getWindowToken(), 0);
                    try {
                        if (etUID.getText().length() == 10) {
                            startConsultDQL("unknown", etUID.getText().toString().toUpperCase());
                        } else {
                            afficheResultConsultDQl("Format numéro de carte:" + etUID.getText() + " incorrect!");

                        }
                    } catch (Exception e) {
                    }
                    etUID.setEnabled(false);
                    etUID.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });

        // Scrolling lets long product lists be read inside the single text view.
        TextView titre = (TextView) findViewById(R.id.dumpProduct);
        titre.setMovementMethod(new ScrollingMovementMethod());

        afficheResultConsultDQl("Prêt pour une lecture du support!");

        // An empty template, meaning both sources failed or were empty, falls back to this
        // built-in query. It keeps editions whose DateFin is on or after %now. It returns solde
        // only for duration type 4, and otherwise returns the '<ignore>' literal that result
        // formatting skips.
        loadSQLConsult();

        if (sqlConsultQuery.equals("")) {
            sqlConsultQuery = "SELECT  d.NumeroSerie, d.NumeroUnique, p.Designation, concat(DATE_FORMAT(e.DateDebut, '%d/%m/%Y'),' ' ,if(e.HeureDebut is null,'00:00',DATE_FORMAT(e.HeureDebut, '%H:%i'))) AS DateDebut, concat(DATE_FORMAT(e.DateFin, '%d/%m/%Y'),' ' ,if(e.HeureFin is null,'23:59',DATE_FORMAT(e.HeureFin, '%H:%i'))) AS DateFin, if(duree.TypeDuree=4,e.solde,'<ignore>') as solde, e.ProduitConsomme, l.IDAssurance, concat(pe.Nom,' ',pe.Prenom) as identite "+
                    " FROM dag as d"+
                    " join edition as e on e.IDDag=d.IDDag and e.Statut > 0 and e.DateFin >=%now"+
                    " JOIN LigneCommande as l ON l.IDLigneCommande = e.IDLigneCommande"+
                    " left join personne_dag as pd on pd.IDDag=d.IDDag"+
                    " LEFT JOIN personne AS pe ON (pe.IDPersonne = l.IDPersonne) or (pe.IDPersonne=pd.IDPersonne)"+
                    " JOIN Commande as c ON c.IDCommande = l.IDCommande AND c.Valide = 1"+
                    " JOIN Produit as p ON p.IDProduit = e.IDProduit"+
                    " join duree on duree.IDDuree=p.IDDuree"+
                    " WHERE d.NumeroSerie in(%sn) OR d.numerounique in (%uid) ";

        }

        // The dictionary must be loaded before any reply is formatted; the state starts idle.
        loadDicoConsult();
        dqlState = "IDDLE";

        // A UID from the extras triggers an automatic lookup 100 ms after creation, through
        // CheckDQL.
        if (!dqlUID.equals("")) {
            hndDQL.postDelayed(CheckDQL, 100);
        }

    }


    /**
     * Replaces the whole text and scrolls back to the top, so a new result is never shown partly
     * scrolled.
     */
    private void afficheResultConsultDQl(String strMsg) {
        TextView tv = (TextView) findViewById(R.id.dumpProduct);
        tv.setText(strMsg);
        tv.scrollTo(0, 0);
    }


    /**
     * Prefers DAGCheckPoint/consult.sql on external storage and otherwise reads the sqlconsult raw
     * resource. File lines are joined with a space, so a multi-line query becomes one line. Any
     * failure leaves the template empty, which onCreate then replaces with its built-in query.
     */
    private void loadSQLConsult() {
        sqlConsultQuery = "";
        File sdcard = Environment.getExternalStorageDirectory();
        File folder = new File(sdcard + "/DAGCheckPoint");

        File sqlSDCard = new File(sdcard + "/DAGCheckPoint/consult.sql");

        BufferedReader br = null;
        String text;

        if (folder.exists() && sqlSDCard.exists()) {

            try {
                br = new BufferedReader(new FileReader(sqlSDCard));
                StringBuilder sb = new StringBuilder();
                try {
                    while ((text = br.readLine()) != null) {
                        sb.append(text).append(" ");
                    }
                    sqlConsultQuery = sb.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            try {
                // The buffer is sized from available() and the whole resource is read into it as
                // one string.
                InputStream fileStream = getResources().openRawResource(R.raw.sqlconsult);
                byte[] buffer = new byte[fileStream.available()];
                try {
                    while (fileStream.read(buffer) != -1) {
                        text = new String(buffer);
                        sqlConsultQuery = text;
                    }
                    fileStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Same lookup order as loadSQLConsult, using consult.dic or the dicoconsult raw resource. The
     * content must be a JSON object whose "dictionnaire" value is read as a string and parsed
     * again as an array. On failure jsaDico keeps its previous value.
     */
    private void loadDicoConsult() {
        File sdcard = Environment.getExternalStorageDirectory();
        File folder = new File(sdcard + "/DAGCheckPoint");

        File dicoSDCard = new File(sdcard + "/DAGCheckPoint/consult.dic");

        BufferedReader br = null;
        String text;

        if (folder.exists() && dicoSDCard.exists()) {

            try {
                br = new BufferedReader(new FileReader(dicoSDCard));
                StringBuilder sb = new StringBuilder();
                try {
                    while ((text = br.readLine()) != null) {
                        sb.append(text).append("\r\n");
                    }
                    String strJSON = sb.toString();
                    JSONObject jsoJSON = new JSONObject(strJSON);
                    jsaDico = new JSONArray(jsoJSON.getString("dictionnaire"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            String strJSON = "";
            try {
                InputStream fileStream = getResources().openRawResource(R.raw.dicoconsult);
                byte[] buffer = new byte[fileStream.available()];
                try {
                    while (fileStream.read(buffer) != -1) {
                        text = new String(buffer);
                        strJSON = text;
                    }
                    fileStream.close();
                    JSONObject jsoJSON = new JSONObject(strJSON);
                    jsaDico = new JSONArray(jsoJSON.getString("dictionnaire"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds and launches a request to the auth endpoint. For GET, the function, id, extra fields
     * and current token go in the query string, and the task gets four parameters (method,
     * function, URL, timestamp). For POST, the same pairs form the body sent to APIoauthUrl, and
     * the task gets five parameters with the body fourth. The timestamp uses the ddMMyyyyHHmmssSSS
     * pattern.
     */
    private void GetoauthApi(String strMethod, String strFunction, String strID, String strFields) {
        DateFormat dfm;
        dfm = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
        String strTimeStamp = dfm.format(new Date());

        String strURL;

        if (strMethod.equalsIgnoreCase("GET")) {
            if ((Host == "") && (Path == ""))
                strURL = APIoauthUrl + "?" + strFunction + "=" + strID;
            else strURL = Host + "/" + Path + APIUrl + "?" + strFunction + "=" + strID;


            if (strFields.length() > 0) strURL += "&" + strFields;
            // The current token, even if empty or stale, is always appended.
            strURL += "&useraccesstoken=" + UserAccessToken;

            RequestTask dqlRequest = new RequestTask(this);
            String[] taskParams = {strMethod, strFunction, strURL, strTimeStamp};
            dqlRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
        } else {
            strURL = APIoauthUrl;

            String strBodyParams = strFunction + "=" + strID;
            if (strFields.length() > 0) strBodyParams += "&" + strFields;
            strBodyParams += "&useraccesstoken=" + UserAccessToken;
            RequestTask dqlRequest = new RequestTask(this);
            String[] taskParams = {strMethod, strFunction, strURL, strBodyParams, strTimeStamp};
            dqlRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
        }
        // Dropping the birth time means a lookup started before the reply arrives logs in again.
        // The new state makes onTaskCompleted read the reply as a token.
        HighWAY_Consult_Token_Birth = null;
        dqlState = "WAIT_USER_ACCESS_TOKEN";

    }

    /**
     * Fills the template and posts it as the dql parameter. %now gets startDate in season mode
     * (imgDQAll invisible) and otherwise today's date as eight digits in yyyyMMdd form.
     */
    private void DQLRequest() {
        try {
            String dql = sqlConsultQuery.replace("\r\n", " ").replace("%sn", dqlSN).replace("%uid", dqlUID);

            if (((ImageButton) findViewById(R.id.imgDQAll)).getVisibility() == View.INVISIBLE)
                dql = dql.replace("%now", startDate);
            else {//date du jour

                DateFormat dfm;
                dfm = new SimpleDateFormat("yyyyMMdd");
                String strTimeStamp = dfm.format(Calendar.getInstance().getTime());
                dql = dql.replace("%now", strTimeStamp);
            }

            // The query is percent-encoded before the resort id and token are appended. URLEncoder
            // has already turned any quote in it into %27, so the quote doubling below only
            // touches quotes in IDResort or the token.
            String strParams = "dql=" + URLEncoder.encode(dql, "UTF-8");
            strParams += "&idresort=" + IDResort;

            DateFormat dfm;
            dfm = new SimpleDateFormat("ddMMyyyyHHmmssSSS");
            String strTimeStamp = dfm.format(new Date());

            strParams += "&useraccesstoken=" + UserAccessToken;
            strParams = strParams.replace("'", "''");
            RequestTask dqlRequest = new RequestTask(this);
            // Five parameters, the same order as a POST from GetoauthApi: method, function name
            // "dql", endpoint, body, timestamp.
            String[] taskParams = {"POST", "dql", APIUrl, strParams, strTimeStamp};

            dqlRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taskParams);

            afficheResultConsultDQl("Recherche:" + dqlUID.replace("'", "") + "\r\nInterrogation base de données!");

            // The state must be WAIT_DQL_RESULT when the reply arrives, or onTaskCompleted ignores
            // the rows.
            dqlState = "WAIT_DQL_RESULT";
        } catch (Exception e) {
            highwayError("ERREUR Interrogation base de données!");
        }

    }

    /**
     * Besides showing the message, this drops the token time, so the next lookup starts with a
     * fresh login, and returns to the idle state.
     */
    private void highwayError(String strMSG) {
        afficheResultConsultDQl(strMSG);
        HighWAY_Consult_Token_Birth = null;
        dqlState = "IDDLE";

    }


    /**
     * A transport failure (bError) shows resume plus an error. Otherwise the reply is parsed. If
     * it has an api_error object with a code, it is an error. Otherwise getJSONObject throws and
     * the catch branch handles the reply according to dqlState. Unparseable JSON is swallowed by
     * the outer catch, leaving the last message on screen.
     */
    @Override
    public void onTaskCompleted(Boolean bError, String strFunction, String strResult, String RequestTime) {
        try {
            if (!bError) {
                JSONObject jsoJSON = new JSONObject(strResult);
                try {
                    //voir si c'est une erreur
                    JSONObject jsonError = jsoJSON.getJSONObject("api_error");
                    jsonError.getString("code");


                    highwayError("ERREUR Communication base de données!\r\n" + strResult);


                } catch (Exception e) {
                    JSONArray jsaResult;
                    JSONObject jsoItem;
                    switch (dqlState) {
                        case "WAIT_USER_ACCESS_TOKEN":
                            // An empty access_token triggers another login. A non-empty one is
                            // stamped with the current time and the pending query is sent.
                            UserAccessToken = jsoJSON.getString("access_token");
                            if (UserAccessToken.length() == 0) {
                                GetoauthApi("POST", "getuseraccesstoken", "", "login=" + Credential + "&password=" + Password + "&appname=dagcheckpoint&fields=customerinfo");
                            } else {
                                HighWAY_Consult_Token_Birth = Calendar.getInstance();
                                DQLRequest();
                            }
                            break;
                        case "WAIT_DQL_RESULT":

                            // The "data" value is read as a string and parsed again as the row
                            // array.
                            jsaResult = new JSONArray(jsoJSON.getString("data"));

                            if (jsaResult.length() > 0) {
                                String displayText = "";
                                String displayTextEtiquette = "";
                                // Each row opens a numbered PRODUIT block. Each dictionary entry
                                // pulls the value under its key from the row. Entries with
                                // position "header" go to the shared header, and all others go to
                                // the row's block.
                                for (int p = 0; p < jsaResult.length(); p++) {
                                    displayTextEtiquette += "-------- PRODUIT #" + String.valueOf(p + 1) + " --------\r\n" ;

                                    jsoItem = (JSONObject) jsaResult.get(p);
                                    for (int i = 0; i < jsaDico.length(); i++) {
                                        JSONObject jsoItemDico = (JSONObject) jsaDico.get(i);
                                        String itemKey = jsoItemDico.getString("key");
                                        String itemLibelle = jsoItemDico.getString("libelle");
                                        String itemPosition = jsoItemDico.getString("position");
                                        String itemFormat = jsoItemDico.getString("format");

                                        String itemValue = jsoItem.getString(itemKey);
                                        // Matches the percent-encoded form of the '<ignore>'
                                        // literal, so fields the query marks as not applicable are
                                        // left out entirely.
                                        if (!itemValue.equals("%3Cignore%3E")) {
                                            switch (itemFormat) {
                                                case "text":
                                                    itemValue = itemLibelle + itemValue;
                                                    break;
                                                case "date":
                                                    itemValue = itemLibelle + itemValue;
                                                    break;
                                                case "time":
                                                    itemValue = itemLibelle + itemValue;
                                                    break;
                                                case "yesno":
                                                    switch (itemValue) {
                                                        case "1":
                                                            itemValue = itemLibelle + "oui";
                                                            break;
                                                        default:
                                                            itemValue = itemLibelle + "non";
                                                            break;
                                                    }
                                                    break;
                                                default:
                                                    // unknown format: raw value without label
                                                    break;
                                            }

                                            // A header line is added only if its label is not
                                            // already in the header text. With two products, a
                                            // header field such as the holder's name appears once,
                                            // taken from the first row. An empty label is always
                                            // found at index 0, so its header line is never added.
                                            switch (itemPosition) {
                                                case "header":
                                                    if (displayText.indexOf(itemLibelle) < 0) displayText += itemValue + "\r\n";
                                                    break;
                                                default:
                                                    displayTextEtiquette += itemValue + "\r\n";
                                                    break;
                                            }
                                        }
                                    }

                                }

                                // The title line reflects the same visibility flag that DQLRequest
                                // used to choose the date.
                                if (((ImageButton) findViewById(R.id.imgDQAll)).getVisibility() == View.INVISIBLE)
                                    displayText = "Liste des produits sur la saison.\r\n" + displayText;
                                else
                                    displayText = "Liste des produits valides aujourd'hui.\r\n" + displayText;

                                // Final layout: mode title, header lines, a blank line, then the
                                // per-product blocks.
                                displayText = displayText + "\r\n" + displayTextEtiquette;

                                // Only these percent sequences are turned back into characters;
                                // any other encoded sequence stays as is.
                                displayText = displayText.replace("%20", " ");
                                displayText = displayText.replace("%2B", "+");
                                displayText = displayText.replace("%C3%A9", "é");
                                displayText = displayText.replace("%C3%A8", "è");
                                displayText = displayText.replace("%C3%A0", "à");
                                displayText = displayText.replace("%C3%A7", "ç");
                                displayText = displayText.replace("%C3%B4", "ô");
                                displayText = displayText.replace("%C3%A2", "â");
                                displayText = displayText.replace("%C3%BB", "û");
                                displayText = displayText.replace("%C3%AA", "ê");

                                afficheResultConsultDQl(displayText);
                            }
                            else{
                                // Zero rows gives a message of the UID, resume and a notice; it is
                                // not treated as an error, so the token is kept.
                                afficheResultConsultDQl(dqlUID+resume+ "\n\nAUCUNE INFORMATION DISPONIBLE POUR CE SUPPORT!");
                            }


                            // Both outcomes return to idle, so a late duplicate reply is ignored.
                            dqlState = "IDDLE";
                            break;
                    }
                }
            }
            else{
                highwayError(resume+ "\n\nERREUR Communication base de données!");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads dqlSN and dqlUID when it runs, not when it was posted.
     */
    private Runnable CheckDQL = new Runnable() {
        public void run() {
                startConsultDQL(dqlSN, dqlUID);
        }
    };

    /**
     * Stores the ids first, so the mode buttons can later rerun the same lookup. A token is reused
     * while it is at most 5,400,000 ms old; one born 100 minutes ago (6,000,000 ms) forces a
     * login, whose reply then calls DQLRequest. Exceptions fall back to highwayError, which also
     * drops the token.
     */
    private void startConsultDQL(String strSerialNumber, String strNumeroUnique) {
        dqlSN = strSerialNumber;
        dqlUID = strNumeroUnique;

        try {
            afficheResultConsultDQl("Recherche:" + dqlUID.replace("'", "") + "\r\nConnexion base de données!");

            if (HighWAY_Consult_Token_Birth == null) {
                GetoauthApi("POST", "getuseraccesstoken", "", "login=" + Credential + "&password=" + Password + "&appname=dagcheckpoint&fields=customerinfo");
            } else {
                Calendar HighWAY_Consult_Token_Now = Calendar.getInstance();
                long HighWAY_Consult_Token_Duration = HighWAY_Consult_Token_Now.getTimeInMillis() - HighWAY_Consult_Token_Birth.getTimeInMillis();
                // token considered expired after 90 minutes
                if (HighWAY_Consult_Token_Duration > 5400000L) {
                    GetoauthApi("POST", "getuseraccesstoken", "", "login=" + Credential + "&password=" + Password + "&appname=dagcheckpoint&fields=customerinfo");
                } else {
                    DQLRequest();
                }
            }
        }
        catch (Exception e) {

            highwayError("ERREUR Interrogation base de données!");
        }

    }


    /**
     * DQAll switches to season mode by hiding itself and showing Today, then reruns the last
     * lookup; Today does the reverse. StartScan opens the barcode scanner and hides the photo. RAZ
     * resets the screen through highwayError and hides the input. StartInput shows an empty input
     * field with the keyboard, then falls through to default, which only breaks.
     */
    private View.OnClickListener setValueOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText etDQL = (EditText) findViewById(R.id.etdql1);

            switch (v.getId()) {

                case R.id.imgDQAll:
                    ((ImageButton) findViewById(R.id.imgDQAll)).setVisibility(View.INVISIBLE);
                    ((ImageButton) findViewById(R.id.imgDQLToday)).setVisibility(View.VISIBLE);

                    startConsultDQL(dqlSN, dqlUID);
                    break;
                case R.id.imgDQLToday:
                    ((ImageButton) findViewById(R.id.imgDQAll)).setVisibility(View.VISIBLE);
                    ((ImageButton) findViewById(R.id.imgDQLToday)).setVisibility(View.INVISIBLE);
                    startConsultDQL(dqlSN, dqlUID);
                    break;
                case R.id.imgStartScan:

                    Intent intent = new Intent(getApplicationContext(), BarcodeCaptureActivity.class);
                    startActivityForResult(intent, BARCODE_READER_REQUEST_CODE);
                    ((ImageView) findViewById(R.id.ivPhotoBig)).setVisibility(View.GONE);
                    break;
                case R.id.imgDQLRAZ:

                    highwayError("Prêt pour une lecture du support!");
                    etDQL.setEnabled(false);
                    etDQL.setVisibility(View.GONE);

                    break;

                case R.id.imgStartInput:
                    etDQL.setText("");
                    etDQL.setVisibility(View.VISIBLE);
                    etDQL.setEnabled(true);
                    etDQL.requestFocus();

                    afficheResultConsultDQl("Saisir un numéro de support.");
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etDQL, InputMethodManager.SHOW_IMPLICIT);

                default:
                    break;
            }


        }
    };

    /**
     * Foreground dispatch sends tag discoveries to this activity while it is in front; it needs
     * the pending intent and filters built in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mWriteCardFilters, null);
    }

    /**
     * Only tags that list NfcV among their technologies are read. The tag id gives the hex serial,
     * and Common derives the unique number from the same bytes; then the lookup starts. A connect
     * failure reports an error and returns before any lookup. Tags without NfcV do nothing.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // NfcAdapter.EXTRA_TAG indicates that we've got a tag from a foreground
        // intent

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {

            String action = intent.getAction();

            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                byte[] rfUID = tag.getId();

                String sNumUnique = "";

                for (String tech : tag.getTechList()) {
                    if (tech.equals(NfcV.class.getName())) {
                        NfcV nfcV = NfcV.get(tag);
                        try {
                            nfcV.connect();
                        } catch (IOException e) {
                            afficheResultConsultDQl("ERREUR lecture support RFID!");
                            return;
                        }
                        try {
                            String id = Common.getHexString(rfUID);
                            sNumUnique = Common.getNumeroUnique(rfUID, false);
                            startConsultDQL(id, sNumUnique);
                        } catch (Exception e) {
                            afficheResultConsultDQl("ERREUR lecture support RFID!");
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
     * Handles scanner replies only on SUCCESS; other result codes are ignored. A 10-character code
     * must pass the CRC check. A code longer than 12 characters must split into exactly 7 comma
     * fields, the first holding the card bytes in hex. Codes of 11 or 12 characters, or shorter
     * than 10, are reported as unknown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Point[] p = barcode.cornerPoints;
                    final String st = barcode.displayValue;

                    if (st.length() == 10) {//les codes barres ont 10 caractères

                        //les deux derniers caractères sont le CRC 8 des 8 premiers
                        String uCRC = st.substring(8, 10);
                        // The first 8 characters go through Common.getCRC8, formatted as two
                        // upper-case hex digits (a CRC of 5 becomes "05"), and compared with
                        // characters 8 and 9.
                        String snCRC8 = String.format("%02X", Common.getCRC8(st.substring(0, 8)));
                        if (uCRC.equals(snCRC8)) {//CRC ok
                            try {

                                // The serial is derived from the barcode text with the "UHF"
                                // variant, and the barcode text itself is used as the unique
                                // number.
                                byte[] serial = Common.getSerial(st, "UHF");
                                String serialHex = Common.getHexString(serial);


                                startConsultDQL(serialHex, st);
                            } catch (Exception e) {
                                afficheResultConsultDQl("ERREUR code barre\r\n" + st);
                            }
                        } else {
                            afficheResultConsultDQl("ERREUR CRC code barre\r\n" + st);
                        }
                    } else if (st.length() > 12) {
                        String[] stLog = st.split(",");
                        if (stLog.length == 7) {
                            try {
                                String ST = stLog[0];
                                // The hex field is converted to bytes so the serial can be
                                // re-encoded and the unique number derived the same way as for an
                                // NFC tag.
                                byte[] CartePhysique = Common.hexStringToByteArray(ST);
                                String CartePhysiqueNumUnique = Common.getNumeroUnique(CartePhysique, false);
                                startConsultDQL(Common.getHexString(CartePhysique), CartePhysiqueNumUnique);
                            } catch (Exception e) {
                                afficheResultConsultDQl("ERREUR code barre\r\n" + st);
                            }
                        } else {
                            afficheResultConsultDQl("ERREUR code barre\r\n" + st);
                        }
                    } else {
                        afficheResultConsultDQl("Code barre inconnu\r\n" + st);
                    }
                } else afficheResultConsultDQl("Code barre vide");
            }
        }
    }

}
