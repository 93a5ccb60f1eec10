/*
 * Turns several CRLF-separated text payloads into org.json structures kept in fields, and answers
 * lookups against those structures. setprnConfig reads an INI-like text with [Name_Index] headers
 * and key=value lines into prnConfig, and reads the season start date. The other set* methods read
 * tab-separated rows into a product list, a station list, a blacklist and a card map. The getters
 * scan these structures by a key field and return a default ("", 0, "UNKNOWN" or null) when
 * nothing matches. A one-permit semaphore serialises setprnConfig with the readers of prnConfig
 * and with ExtractDAGData, which hands the parsed state to a new DAGTicket.
 */
package com.daldalin.dagcheckpoint;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nothing is loaded by the constructor. Each lookup needs its setter to have run first; otherwise
 * the field access fails inside a try and the lookup's default is returned.
 */
public class DAGFormat {
    /**
     * Set only by setDAGLoaded. No method of this class clears it or checks it before parsing or
     * lookups.
     */
    private boolean DAGFormatLoaded;
    /**
     * Created on the first setprnConfig call and kept afterwards. Later calls replace its keys
     * (product, productID, signalisation, calendrier, pointconfig) one by one with put.
     */
    private JSONObject prnConfig;
    /**
     * Shape: {"blacklist":[{serial,date,reason,DAGNumber}]}. setBlacklist replaces it as a whole
     * once the new object is complete.
     */
    private JSONObject prnBlacklist;
    /**
     * Shape: {"station":[{NumeroPoint,Type,Name,IP,ID}]}. setDetectionPointList stores a new empty
     * object here first and adds the "station" key after its loop.
     */
    private JSONObject prnStation;
    /**
     * Holds {"cartes": Map<String,JSONObject>} keyed by the first column of each row.
     * getCustomerName and getCurrentPrnCarte read the value back by casting get("cartes") to a
     * Map.
     */
    private JSONObject prnCarte;
    /**
     * Shape: {"productlist":[{productNumber,productName}]}, built by setprnProductList and
     * searched by getProductCode.
     */
    private JSONObject prnProductList;
    private String prnApplicationCode;
    private String prnVersion;
    /**
     * Raw dd/MM/yyyy text from the Saison key of the Version section. It becomes a fixed default
     * when that entry is empty.
     */
    private String prnSaison;
    private int nAnnéeDebutSaison;
    /**
     * Zero-based month: a month field of 03 gives 2, matching Calendar's month numbering.
     */
    private int nMoisDébutSaison;
    /**
     * The day field minus one: a day field of 15 gives 14. This value and nMoisDébutSaison are
     * passed to DAGTicket as they are.
     */
    private int nJourDébutSaison;
    /**
     * Midnight of the day before the Saison date, built by setprnConfig.
     */
    private Calendar dDateDebutSaison;

    /**
     * Counts rows stored by the last setCustomerList call, and is reset to 0 when that call
     * starts. Rows with a repeated serial replace each other in the map but are still counted, so
     * the count can exceed the map size.
     */
    public int customerCount = 0;
    /**
     * Used only to pass on to each DAGTicket built by ExtractDAGData.
     */
    private Context ctx;

    /**
     * One permit. It guards prnConfig and the season fields between setprnConfig and the methods
     * that read them. The station, blacklist and card setters and getters do not take it.
     */
    private Semaphore semaphorePrnConfig;
    public DAGFormat(Context context) {
        ctx = context;
        semaphorePrnConfig = new Semaphore(1);
    }


    /**
     * Returns true when the whole text was parsed and every section list was stored in prnConfig.
     * Keys are stored in a fixed order, so a missing section type stops the final assembly at that
     * point. For example, with no Calendrier_Type_Journee section the calendar array is null, the
     * put throws, the result is false, and calendrier and pointconfig keep whatever an earlier
     * call stored.
     */
    public boolean setprnConfig(String prn) {
        boolean rc;

        String item;
        String[] importedArrayList;
        String sSection = "";
        String sIndice;
        String sEntry = "";
        String sEntryValue = "";
        JSONObject produit;
        JSONObject signalisation;
        JSONObject signalisationVisuelle;
        JSONObject signalisationSonore;
        JSONObject calendrier;
        JSONObject point;
        JSONObject signalisationConfig;
        JSONObject produitID;
        JSONArray produits;
        JSONArray signalisations;
        JSONArray signalisationsVisuelles;
        JSONArray signalisationsSonores;
        JSONArray calendriers;
        JSONArray points;
        JSONArray produitIDs;

        // Every array starts null so that the first header of its kind creates it; the current
        // object of each kind starts null so that the first header has nothing to flush.
        produit = null;
        signalisation = null;
        signalisationVisuelle = null;
        signalisationSonore = null;
        calendrier = null;
        point = null;
        signalisationConfig = null;
        produitID = null;
        produits = null;
        signalisations = null;
        signalisationsVisuelles = null;
        signalisationsSonores = null;
        calendriers = null;
        points = null;
        produitIDs = null;

        try {
            // Taken before any parsing so that readers of prnConfig wait until this call ends.
            semaphorePrnConfig.acquire();
            // Only CRLF separates lines, so a text using bare LF stays one long line and is seen
            // as a single entry.
            importedArrayList = prn.split("\\r\\n");
            rc = true;

            for(int i = 0; i < importedArrayList.length; i++) {
                item = importedArrayList[i];
                // Empty lines must be skipped before substring(0,1), which would throw on an empty
                // string.
                if (item.equals("")) {
                    continue;
                }
                if (item.substring(0,1).equals(";") == true) { //Ligne de commentaire
                    continue;
                }
                // Header lines start with "[" and do not fall through to key handling, since every
                // case of the switch below ends in continue.
                if (item.substring(0,1).equals("[") == true) { //Ligne de section
                    // The name runs up to the last underscore, so "[Signalisation_Visuelle_3]"
                    // gives "Signalisation_Visuelle" and index "3". A header with no underscore
                    // makes substring throw, and the outer catch turns that into a false result.
                    sSection = item.substring(item.indexOf("[")+1,item.lastIndexOf("_"));
                    sIndice = item.substring(item.lastIndexOf("_")+1,item.indexOf("]"));
                    // Matching is case-insensitive. sSection stays set for the key lines that
                    // follow, so keys under an unknown section reach the default branch below and
                    // are dropped.
                    switch (sSection.toLowerCase()) {
                        case "produit":
                            if (produits == null)
                                produits = new JSONArray();

                            // The previous Produit object is stored only when the next Produit
                            // header opens a new one; the last one is stored after the loop. Every
                            // other section type below follows the same pattern.
                            if (produit != null)
                                produits.put(produit);
                            produit = new JSONObject();
                            try {
                                // The header index is kept as a string and is the key that the
                                // product lookups compare against.
                                produit.put("NumeroProduit", sIndice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        // ProduitID sections form a separate list, read by
                        // getProductIDDesignation, getProductIDList and getProductIDTempsAvantRDV.
                        case "produitid":
                            if (produitIDs == null)
                                produitIDs = new JSONArray();

                            if (produitID != null)
                                produitIDs.put(produitID);
                            produitID = new JSONObject();
                            try {
                                produitID.put("NumeroProduit", sIndice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        // The Version section opens no object; its keys are copied into fields
                        // below.
                        case "version":
                            continue;

                        case "signalisation":
                            // signalisationConfig only groups the three signalisation arrays under
                            // one key. It is created on the first Signalisation header.
                            if (signalisationConfig == null)
                                signalisationConfig = new JSONObject();

                            if (signalisations == null)
                                signalisations = new JSONArray();

                            if (signalisation != null)
                                signalisations.put(signalisation);
                            signalisation = new JSONObject();
                            try {
                                signalisation.put("NumeroSignalisation", sIndice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        // Visual and sound signalisations share the NumeroSignalisation key.
                        // getProductSoundSignalization follows a signalisation's
                        // Signalisation_Sonore value to a sound entry with that number.
                        case "signalisation_visuelle":
                            if (signalisationsVisuelles == null)
                                signalisationsVisuelles = new JSONArray();

                            if (signalisationVisuelle != null)
                                signalisationsVisuelles.put(signalisationVisuelle);
                            signalisationVisuelle = new JSONObject();
                            try {
                                signalisationVisuelle.put("NumeroSignalisation", sIndice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        case "signalisation_sonore":
                            if (signalisationsSonores == null)
                                signalisationsSonores = new JSONArray();

                            if (signalisationSonore != null)
                                signalisationsSonores.put(signalisationSonore);
                            signalisationSonore = new JSONObject();
                            try {
                                signalisationSonore.put("NumeroSignalisation", sIndice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        case "calendrier_type_journee":
                            if (calendriers == null)
                                calendriers = new JSONArray();

                            if (calendrier != null)
                                calendriers.put(calendrier);
                            // Each day-calendar object is keyed by NumeroCalendrier, and the list
                            // is stored under "calendrier".
                            calendrier = new JSONObject();
                            try {
                                calendrier.put("NumeroCalendrier", sIndice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        // Point objects carry the Interpassage value that getIntertime reads
                        // through the point number.
                        case "point":
                            if (points == null)
                                points = new JSONArray();

                            if (point != null)
                                points.put(point);
                            point = new JSONObject();
                            try {
                                point.put("NumeroPoint", sIndice);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        // Unknown sections still update sSection, which keeps their key lines from
                        // landing in the previous section's object.
                        default:
                            continue;
                    }
                }
                // The line is cut at the first "=", so the value may itself contain "=":
                // "Message=<WAV:a=b>" gives entry "Message" and value "<WAV:a=b>". Lines that are
                // neither header, comment nor key=value are ignored.
                if (item.indexOf("=") >= 0) {
                    sEntry = item.substring(0, item.indexOf("="));
                    sEntryValue = item.substring(item.indexOf("=") + 1, item.length());

                    // Each key goes into the object opened by the latest header. Before any header
                    // sSection is "", so such keys reach the default branch and are dropped.
                    switch (sSection.toLowerCase()) {
                        case "produit":
                            try {
                                // A repeated key within one section replaces the earlier value.
                                produit.put(sEntry,sEntryValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        case "produitid":
                            try {
                                produitID.put(sEntry,sEntryValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        case "version":
                            switch (sEntry.toLowerCase()) {
                                case "version":
                                    prnVersion = sEntryValue;
                                    continue;

                                case "saison":
                                    // Replaces an empty value with a fixed default so that the
                                    // fixed-position parsing below has ten characters to read.
                                    if (sEntryValue.length() == 0) {
                                        sEntryValue = "01/01/2017";
                                    }
                                    prnSaison = sEntryValue;
                                    // Fixed positions: characters 0-1 are the day, 3-4 the month
                                    // and 6-9 the year. A value shorter than ten characters or
                                    // with non-digits there throws, and the outer catch makes the
                                    // result false.
                                    nAnnéeDebutSaison = Integer.valueOf(sEntryValue.substring(6,10));
                                    nMoisDébutSaison = Integer.valueOf(prnSaison.substring(3, 5)) - 1;
                                    nJourDébutSaison = Integer.valueOf(prnSaison.substring(0, 2)) - 1;
                                    // getInstance starts at the current moment, so every field
                                    // down to milliseconds is set explicitly. HOUR_OF_DAY is set
                                    // after HOUR and fixes the hour at 0.
                                    dDateDebutSaison = Calendar.getInstance();
                                    dDateDebutSaison.set(Calendar.YEAR,Integer.valueOf(prnSaison.substring(6,10)));
                                    dDateDebutSaison.set(Calendar.MONTH,Integer.valueOf(prnSaison.substring(3,5))-1);
                                    dDateDebutSaison.set(Calendar.DAY_OF_MONTH,Integer.valueOf(prnSaison.substring(0,2)));
                                    dDateDebutSaison.set(Calendar.HOUR,0);
                                    dDateDebutSaison.set(Calendar.HOUR_OF_DAY,0);
                                    dDateDebutSaison.set(Calendar.MINUTE,0);
                                    dDateDebutSaison.set(Calendar.SECOND,0);
                                    dDateDebutSaison.set(Calendar.MILLISECOND,0);
                                    // Steps back one day, rolling month and year as needed: a day
                                    // field of 01 and month 01 becomes the last day of the
                                    // previous December.
                                    dDateDebutSaison.add(Calendar.DATE, -1);
                                    continue;

                                case "applicationcode":
                                    prnApplicationCode = sEntryValue;
                                    continue;

                                // Other keys of the Version section are ignored.
                                default:
                                    continue;
                            }

                        case "signalisation":
                            try {
                                signalisation.put(sEntry, sEntryValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        case "signalisation_visuelle":
                            try {
                                signalisationVisuelle.put(sEntry, sEntryValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        case "signalisation_sonore":
                            try {
                                signalisationSonore.put(sEntry, sEntryValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        case "calendrier_type_journee":
                            try {
                                calendrier.put(sEntry, sEntryValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        case "point":
                            try {
                                point.put(sEntry, sEntryValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            continue;

                        default:
                            continue;
                    }
                }
            }

            // Only now is prnConfig written. A failure inside the loop therefore leaves the config
            // from the previous call untouched.
            if (prnConfig == null)
                prnConfig = new JSONObject();

            // Stores the last open product. If no Produit section appeared, produits is null; the
            // exception is ignored here, so assembly still continues.
            try {
                produits.put(produit);
            } catch (Exception e) {
            }
            try {
                produitIDs.put(produitID);
            } catch (Exception e) {
            }

            // Each list gets its last open object first and is then stored. The first exception
            // stops the remaining puts and sets the result to false.
            try {
                prnConfig.put("product", produits);
                prnConfig.put("productID", produitIDs);
                signalisations.put(signalisation);
                signalisationsVisuelles.put(signalisationVisuelle);
                signalisationsSonores.put(signalisationSonore);
                signalisationConfig.put("signalisation",signalisations);
                signalisationConfig.put("signalisationVisuelle",signalisationsVisuelles);
                signalisationConfig.put("signalisationSonore",signalisationsSonores);
                prnConfig.put("signalisation",signalisationConfig);
                calendriers.put(calendrier);
                prnConfig.put("calendrier",calendriers);
                points.put(point);
                prnConfig.put("pointconfig",points);
            } catch (Exception e) {
                e.printStackTrace();
                rc = false;
            }
        } catch (Exception e) {
            rc = false;
        }

        // Runs on success and on failure alike, so the permit taken above is given back.
        semaphorePrnConfig.release();

        return rc;
    }

    /**
     * Row format: product number, then an optional tab-separated name; extra columns are ignored.
     * The new empty list object is stored before parsing begins.
     */
    public void setprnProductList(String prn) {
        String[] importedArrayList;
        String[] CSVArrayList;
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();
        prnProductList = new JSONObject();

        importedArrayList = prn.split("\\r\\n");

        for(int i = 0; i < importedArrayList.length; i++) {
            if (importedArrayList[i].equals(""))
                continue;
            if (importedArrayList[i].substring(0,1).equals(";") == true) { //Ligne de commentaire
                continue;
            }

            // String.split drops trailing empty fields, so "12\t" yields one element and the name
            // becomes "undefined".
            CSVArrayList = importedArrayList[i].split("\\t");
            jsonObject = new JSONObject();
            try {
                jsonObject.put("productNumber", CSVArrayList[0]);
                if (CSVArrayList.length > 1)
                    jsonObject.put("productName", CSVArrayList[1]);
                else
                    jsonObject.put("productName", "undefined");
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            prnProductList.put("productlist", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares names with every space removed, so "A B" matches "AB". The first match wins. The
     * result is 0 when nothing matches, the list is not loaded, or the matched number does not
     * parse as an int.
     */
    public int getProductCode(String name) {
        JSONArray jsonArray;
        JSONObject jsonObject;
        String sName;
        int rc = 0;

        try {
            sName = name.replace(" ","");
            jsonArray = prnProductList.getJSONArray("productlist");
            for (int i=0; i<jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString("productName").replace(" ","").equals(sName)) {
                    try {
                        rc = Integer.valueOf(jsonObject.optString("productNumber"));
                    } catch (Exception e) {
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rc;
    }

    /**
     * Only records the state; parsing and lookups in this class never read this flag.
     */
    public void setDAGLoaded() {
        DAGFormatLoaded = true;
    }

    public boolean getDAGLoaded() {
        return DAGFormatLoaded == true;
    }

    /**
     * Each row needs five tab-separated columns: point number, type, name, IP and ID. A shorter
     * row throws ArrayIndexOutOfBoundsException before being added, so it is dropped and parsing
     * continues.
     */
    public void setDetectionPointList(String prn) {
        String[] importedArrayList;
        String[] CSVArrayList;
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();
        prnStation = new JSONObject();

        importedArrayList = prn.split("\\r\\n");

        for(int i = 0; i < importedArrayList.length; i++) {
            if (importedArrayList[i].equals(""))
                continue;
            if (importedArrayList[i].substring(0,1).equals(";") == true) { //Ligne de commentaire
                continue;
            }

            CSVArrayList = importedArrayList[i].split("\\t");
            jsonObject = new JSONObject();
            try {
                jsonObject.put("NumeroPoint", CSVArrayList[0]);
                jsonObject.put("Type", CSVArrayList[1]);
                jsonObject.put("Name", CSVArrayList[2]);
                jsonObject.put("IP", CSVArrayList[3]);
                jsonObject.put("ID", CSVArrayList[4]);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        try {
            prnStation.put("station", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds into a local object and swaps it in only after the loop, so checkBlacklist keeps
     * seeing the old list while parsing runs. Missing trailing columns simply leave their keys
     * absent; a row of only tabs splits to zero fields and adds an empty object.
     */
    public void setBlacklist(String prn) {
        String[] importedArrayList;
        String[] CSVArrayList;
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();
        JSONObject newBlacklist = new JSONObject();

        importedArrayList = prn.split("\\r\\n");

        for(int i = 0; i < importedArrayList.length; i++) {
            if (importedArrayList[i].equals(""))
                continue;
            if (importedArrayList[i].substring(0,1).equals(";") == true) { //Ligne de commentaire
                continue;
            }

            CSVArrayList = importedArrayList[i].split("\\t");
            jsonObject = new JSONObject();
            try {
                if (CSVArrayList.length >= 1)
                    jsonObject.put("serial", CSVArrayList[0]);
                if (CSVArrayList.length >= 2)
                    jsonObject.put("date", CSVArrayList[1]);
                if (CSVArrayList.length >= 3)
                    jsonObject.put("reason", CSVArrayList[2]);
                if (CSVArrayList.length >= 4)
                    jsonObject.put("DAGNumber", CSVArrayList[3]);
                jsonArray.put(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            newBlacklist.put("blacklist", jsonArray);
            prnBlacklist = newBlacklist;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rows are keyed by serial in a HashMap, so a later row with the same serial replaces the
     * earlier one. Column indexes 6 and 7 are skipped, and DTN is read from index 8 only when a
     * row has more than eight columns. The two debug log lines bracket the parse time.
     */
    public void setCustomerList(String prn) {
        String[] importedArrayList;
        String[] CSVArrayList;
        JSONObject jsonObject;
        Map<String,JSONObject> prnCustomerList;

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Log.d("setCustomerList", "START:"+sdf.format(calendar.getTime()));


        prnCustomerList = new HashMap<String, JSONObject>();
        JSONObject newCarte = new JSONObject();
        // customerCount is public and reset here, so a reader during parsing sees a partial count.
        customerCount = 0;

        importedArrayList = prn.split("\\r\\n");

        for(int i = 0; i < importedArrayList.length; i++) {
            if (importedArrayList[i].equals(""))
                continue;
            if (importedArrayList[i].substring(0,1).equals(";") == true) { //Ligne de commentaire
                continue;
            }

            CSVArrayList = importedArrayList[i].split("\\t");
            jsonObject = new JSONObject();
            try {
                if (CSVArrayList.length >= 1)
                    jsonObject.put("serial", CSVArrayList[0]);
                if (CSVArrayList.length >= 2)
                    jsonObject.put("lastname", CSVArrayList[1]);
                if (CSVArrayList.length >= 3)
                    jsonObject.put("firstname", CSVArrayList[2]);

                if (CSVArrayList.length >= 4)
                    jsonObject.put("IDPersonne", CSVArrayList[3]);
                if (CSVArrayList.length >= 5)
                    jsonObject.put("LastModificationDate", CSVArrayList[4]);
                if (CSVArrayList.length >= 6)
                    jsonObject.put("IDPhoto", CSVArrayList[5]);

                if (CSVArrayList.length > 8)
                    jsonObject.put("DTN", CSVArrayList[8]);
                // The key is the serial exactly as written. getCustomerName's direct lookup
                // uppercases the serial, so lowercase serials in the text are not found that way.
                // A row that splits to zero fields throws here and is skipped without being
                // counted.
                prnCustomerList.put(CSVArrayList[0], jsonObject);
                customerCount++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        calendar = Calendar.getInstance();
        sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Log.d("setCustomerList", "PARSE COMPLETE:"+sdf.format(calendar.getTime()));

        try {
            // Swapped in only once the whole map is built, so getCustomerName keeps using the old
            // map during parsing.
            newCarte.put("cartes", prnCustomerList);
            prnCarte = newCarte;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ticket under the config permit so that prnConfig and the season values are not
     * half-rewritten. Returns null if the DAGTicket constructor throws, since the exception is
     * discarded. The year field is not passed; the Calendar carries it.
     */
    public DAGTicket ExtractDAGData(byte[] UID, byte[] rawDAGticket, boolean bProductCounter, String sTypeStation, boolean bCharge) {
        DAGTicket DAGData = null;

        try {
            semaphorePrnConfig.acquire();
            DAGData = new DAGTicket(ctx,dDateDebutSaison, nMoisDébutSaison, nJourDébutSaison, prnConfig, prnBlacklist, prnCarte, UID, rawDAGticket, bProductCounter, sTypeStation, bCharge);
        } catch (Exception e) {
        }
        semaphorePrnConfig.release();
        return DAGData;
    }
    /**
     * Same as the overload above, minus the raw ticket bytes and the product-counter flag.
     */
    public DAGTicket ExtractDAGData(byte[] UID, String sTypeStation, boolean bCharge) {
        DAGTicket DAGData = null;

        try {
            semaphorePrnConfig.acquire();
            DAGData = new DAGTicket(ctx,dDateDebutSaison, nMoisDébutSaison, nJourDébutSaison, prnConfig, prnBlacklist, prnCarte, UID, sTypeStation, bCharge);
        } catch (Exception e) {
        }
        semaphorePrnConfig.release();
        return DAGData;
    }

    /**
     * Returns the NumeroPoint of the first station whose ID equals sID, the same field that
     * getDetectionPointStringID returns. Returns "" when none matches or no station list is
     * loaded.
     */
    public String getDetectionPointNumber(String sID) {
        JSONArray jsonArray;
        JSONObject jsonObject;
        String sRc = "";

        try {
            jsonArray = prnStation.getJSONArray("station");
            for (int i=0; i<jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString("ID").equals(sID)) {
                    sRc = jsonObject.optString("NumeroPoint");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRc;
    }

    /**
     * Two-step lookup: the station ID gives a point number, and that point's Interpassage in
     * prnConfig gives the result. Failures in the second step, such as no matching point or a
     * non-numeric value, leave 0. Only a failure in the station step, such as no station list
     * loaded, gives 10.
     */
    public int getIntertime(String sID) {
        JSONArray jsonArray;
        JSONObject jsonObject;
        String itemPoint;
        int iRc = 0;

        itemPoint = "";
        try {
            jsonArray = prnStation.getJSONArray("station");
            for (int i=0; i<jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString("ID").equals(sID)) {
                    itemPoint = jsonObject.optString("NumeroPoint");
                    break;
                }
            }

            try {
                // Taken only for the prnConfig half; the station list is read without the permit.
                semaphorePrnConfig.acquire();

                jsonArray = prnConfig.getJSONArray("pointconfig");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.optString("NumeroPoint").equals(itemPoint)) {
                        iRc = (Integer.valueOf(jsonObject.optString("Interpassage")));
                        break;
                    }
                }
            } catch (Exception e) {
            }
            semaphorePrnConfig.release();

        } catch (Exception e) {
            e.printStackTrace();
            iRc = 10;
        }
        return iRc;
    }

    public String getDetectionPointStringID(String sID) {
        JSONArray jsonArray;
        JSONObject jsonObject;
        String sRc = "";

        try {
            jsonArray = prnStation.getJSONArray("station");
            for (int i=0; i<jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString("ID").equals(sID)) {
                    sRc = jsonObject.optString("NumeroPoint");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRc;
    }

    /**
     * Same scan as getDetectionPointNumber, returning the station Name column instead.
     */
    public String getDetectionPointName(String sID) {
        JSONArray jsonArray;
        JSONObject jsonObject;
        String sRc = "";

        try {
            jsonArray = prnStation.getJSONArray("station");
            for (int i=0; i<jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString("ID").equals(sID)) {
                    sRc = jsonObject.optString("Name");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRc;
    }

    /**
     * Same scan, returning the IP column; "" when nothing matches.
     */
    public String getDetectionPointIP(String sID) {
        JSONArray jsonArray;
        JSONObject jsonObject;
        String sRc = "";

        try {
            jsonArray = prnStation.getJSONArray("station");
            for (int i=0; i<jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject.optString("ID").equals(sID)) {
                    sRc = jsonObject.optString("IP");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sRc;
    }


    /**
     * Returns a JSON array text with one entry per configured product. codeSite is the first
     * comma-separated element of Produit_Liste_Codes_Stations_Autorise: "12,14" gives "12", and an
     * absent key gives "". A value of only commas splits to zero elements, so that product is left
     * out. If prnConfig is not set, "[]" is returned.
     */
    public String getSaleProductConfig() {
        JSONArray jsonArray1;
        JSONArray jsonArray2;
        JSONObject jsonObject1;
        JSONObject jsonObject2;
        String sIDProduit;
        String sTypeProduit;
        String sQtyProduit;
        String sCreditMaxProduit;
        String sListeStations;
        String[] splitListeStations;

        jsonArray1 = new JSONArray();
        try {
            semaphorePrnConfig.acquire();
            jsonArray2 = prnConfig.getJSONArray("product");
            for (int i=0; i<jsonArray2.length(); i++) {
                jsonObject1 = jsonArray2.getJSONObject(i);

                sIDProduit = jsonObject1.optString("NumeroProduit");
                sTypeProduit = jsonObject1.optString("Produit_Unite");
                sQtyProduit = jsonObject1.optString("Produit_Quantite_Unite");
                sCreditMaxProduit = jsonObject1.optString("Produit_Credit_Max");
                sListeStations = jsonObject1.optString("Produit_Liste_Codes_Stations_Autorise");
                jsonObject2 = new JSONObject();
                jsonObject2.put("idProduct",sIDProduit);
                jsonObject2.put("productType",sTypeProduit);
                jsonObject2.put("productQty", sQtyProduit);
                jsonObject2.put("productCreditmax", sCreditMaxProduit);
                splitListeStations = sListeStations.split(",");
                if (splitListeStations.length > 0) {
                    jsonObject2.put("codeSite", splitListeStations[0]);
                    jsonArray1.put(jsonObject2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphorePrnConfig.release();

        return jsonArray1.toString();
    }

    /**
     * Returns the field itself, so changes the caller makes to this Calendar change the season
     * start used by later ExtractDAGData calls. It is null until a Saison key has been parsed.
     */
    public Calendar getSaleDateDebutSaison() {
        return dDateDebutSaison;
    }

    /**
     * Follows three links: the product's Produit_Signalisation number, that signalisation's
     * Signalisation_Sonore number, and that sound entry's Message. The Message is then stripped of
     * "<WAV:" and ">", so "<WAV:bip.wav>" gives "bip.wav". Any broken link leaves "" as the
     * result.
     */
    public String getProductSoundSignalization(String sIDProduit) {
        JSONArray jsonArray1;
        JSONArray jsonArray2;
        JSONArray jsonArray3;
        JSONObject jsonObject1;
        JSONObject jsonObject2;
        JSONObject jsonObject3;
        String sIDSignalisation;
        String sSonSignalisation;
        String sSonMessage;
        int i;
        int j;
        int k;

        sSonMessage = "";
        try {
            semaphorePrnConfig.acquire();
            jsonArray1 = prnConfig.getJSONArray("product");
            sIDSignalisation = "";
            for (i=0; i<jsonArray1.length(); i++) {
                jsonObject1 = jsonArray1.getJSONObject(i);

                if (jsonObject1.optString("NumeroProduit").equals(sIDProduit)) {
                    sIDSignalisation = jsonObject1.optString("Produit_Signalisation");
                    break;
                }
            }
            jsonObject3 = prnConfig.getJSONObject("signalisation");
            jsonArray2 = jsonObject3.getJSONArray("signalisation");
            sSonSignalisation = "";
            for (j=0; j<jsonArray2.length(); j++) {
                jsonObject2 = jsonArray2.getJSONObject(j);

                if (jsonObject2.optString("NumeroSignalisation").equals(sIDSignalisation)) {
                    sSonSignalisation = jsonObject2.optString("Signalisation_Sonore");
                    break;
                }
            }
            jsonArray3 = jsonObject3.getJSONArray("signalisationSonore");
            for (k=0; k<jsonArray3.length(); k++) {
                jsonObject2 = jsonArray3.getJSONObject(k);
                if (jsonObject2.optString("NumeroSignalisation").equals(sSonSignalisation)) {
                    sSonMessage = jsonObject2.optString("Message");
                    sSonMessage = sSonMessage.replace("<WAV:","");
                    sSonMessage = sSonMessage.replace(">","");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphorePrnConfig.release();
        return sSonMessage;
    }

    /**
     * Returns "UNKNOWN" when no ProduitID entry has this number, and "" when one matches but lacks
     * ProduitID_NomProduit.
     */
    public String getProductIDDesignation(String sIDProduit) {
        JSONArray jsonArray1;
        JSONObject jsonObject1;
        String sDesignationProduit;
        int i;

        sDesignationProduit = "UNKNOWN";
        try {
            semaphorePrnConfig.acquire();
            jsonArray1 = prnConfig.getJSONArray("productID");
            for (i=0; i<jsonArray1.length(); i++) {
                jsonObject1 = jsonArray1.getJSONObject(i);

                if (jsonObject1.optString("NumeroProduit").equals(sIDProduit)) {
                    sDesignationProduit = jsonObject1.optString("ProduitID_NomProduit");
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphorePrnConfig.release();
        return sDesignationProduit;
    }

    /**
     * Copies the two fields into new objects, so changing the returned array does not touch
     * prnConfig. The result is empty if prnConfig is not set.
     */
    public JSONArray getProductIDList() {
        JSONArray jsonArray1;
        JSONArray jsonArray2;
        JSONObject jsonObject1;
        JSONObject jsonObject2;
        int i;

        jsonArray2 = new JSONArray();
        try {
            semaphorePrnConfig.acquire();
            jsonArray1 = prnConfig.getJSONArray("productID");
            for (i=0; i<jsonArray1.length(); i++) {
                jsonObject1 = jsonArray1.getJSONObject(i);

                jsonObject2 = new JSONObject();
                jsonObject2.put("NumeroProduit", jsonObject1.optString("NumeroProduit"));
                jsonObject2.put("ProduitID_NomProduit", jsonObject1.optString("ProduitID_NomProduit"));
                jsonArray2.put(jsonObject2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphorePrnConfig.release();
        return jsonArray2;
    }

    /**
     * Reads ProduitID_TempsAvantRDV of the first matching entry as an int. A missing or
     * non-numeric value throws inside the try, so the result stays 0.
     */
    public Integer getProductIDTempsAvantRDV(String sIDProduit) {
        JSONArray jsonArray1;
        JSONObject jsonObject1;
        Integer iTempsAvantRDV;
        int i;

        iTempsAvantRDV = 0;
        try {
            semaphorePrnConfig.acquire();
            jsonArray1 = prnConfig.getJSONArray("productID");
            for (i=0; i<jsonArray1.length(); i++) {
                jsonObject1 = jsonArray1.getJSONObject(i);

                if (jsonObject1.optString("NumeroProduit").equals(sIDProduit)) {
                    iTempsAvantRDV = Integer.valueOf(jsonObject1.optString("ProduitID_TempsAvantRDV"));
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphorePrnConfig.release();
        return iTempsAvantRDV;
    }


    /**
     * Both sides are uppercased, so serial case in the blacklist text does not matter. Returns the
     * reason of the first matching row. "" is returned both when nothing matches and when the
     * matching row has no reason column.
     */
    public String checkBlacklist(byte[] UID) {
        JSONArray jsonArray;
        JSONObject jsonObject;
        String item;
        String sSerial;

        item = "";
        try {
            sSerial = Common.getHexString(UID).toUpperCase();
            try {
                jsonArray = prnBlacklist.getJSONArray("blacklist");
                for (int i=0; i<jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject.optString("serial").toUpperCase().equals(sSerial)) {
                        item = jsonObject.optString("reason");
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * When sIDPerson is "0", the serial is looked up directly as an uppercased map key. Otherwise
     * the map is scanned in HashMap order and the first entry matching either the person ID or the
     * uppercased serial wins. So if two different entries match, which one is returned is not
     * fixed. The stored object itself is returned, or null.
     */
    public JSONObject getCustomerName(String serial, String sIDPerson) {
        JSONObject jsonObject;
        JSONObject jsonRC;
        Map<String,JSONObject> customerList;
        Set<Map.Entry<String,JSONObject>> set;
        Iterator<Map.Entry<String,JSONObject>> iterator;
        Map.Entry<String,JSONObject> entry;

        jsonRC = null;
        try {
            // Unchecked cast of the Map stored by setCustomerList. If prnCarte is not set, the
            // exception is caught and null is returned.
            customerList = (Map<String,JSONObject>) prnCarte.get("cartes");
            if (!sIDPerson.equals("0")) {
                set = customerList.entrySet();
                iterator = set.iterator();

                while (iterator.hasNext()) {
                    entry = iterator.next();
                    jsonObject = entry.getValue();
                    if (jsonObject.optString("IDPersonne").equals(sIDPerson)) {
                        if (!sIDPerson.equals("0")) {
                            jsonRC = jsonObject;
                            break;
                        }
                    }
                    if (jsonObject.optString("serial").equals(serial.toUpperCase())) {
                        jsonRC = jsonObject;
                        break;
                    }
                }
            } else {
                jsonRC = customerList.get(serial.toUpperCase());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonRC;
    }

    /**
     * Returns the live map held in prnCarte, not a copy; it is null before setCustomerList has
     * run.
     */
    public Map<String,JSONObject> getCurrentPrnCarte() {
        Map<String,JSONObject> customerList = null;

        try {
            customerList = (Map<String,JSONObject>) prnCarte.get("cartes");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customerList;
    }
    /**
     * Serialises the whole card object; null when setCustomerList has not run.
     */
    public String getJSONCurrentPrnCarte() {
        String customerList = null;

        try {
            customerList = prnCarte.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customerList;
    }

}
