/*
 * Holds the state of one detection point on an Android device: its identity and inter-passage
 * delay from a DAGFormat, a card list parsed from tab-separated text, a per-order list of QR
 * items, and a short-lived record of recently seen cards. Card text is parsed into JSON by
 * setVirtualitemList, read back as byte blocks by getVirtualItem, changed by updateVirtualItem or
 * insertVirtualItem, and turned back into the same text by getVirtualItemsListToStore. A Handler
 * loop purges the recently-seen maps every 800 ms once the inter-passage time has run out for a
 * card. A one-permit semaphore guards the card list.
 */
package com.daldalin.dagcheckpoint;

import android.os.Handler;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPoint {
    /**
     * Set by setDAGFormat; the detection point's inter-passage time, string ID and name are read
     * from it there.
     */
    public DAGFormat dagFormat;
    /**
     * Array of objects whose "number" field holds a usage domain as text; checkUsagedomain reads
     * it, so setUsageDomainList must run before that check.
     */
    private JSONArray UsageDomainList;
    /**
     * Filled by setConfig with one key, "station", holding an array of parsed config lines.
     */
    private JSONObject detectionPointConfig;
    private String controlPointID;
    private String controlPointName;
    private int detectionCounterValue=0;
    /**
     * Seconds a card stays in the inter-passage maps. It stays 0 until setDAGFormat sets it, and
     * with 0 the next purge pass removes every card.
     */
    private int interPassageTime=0;
    /**
     * Holds one key, "virtualItemList", mapped to the array of card items. It stays null until
     * setVirtualitemList or updateVirtualItem creates it, and every access takes
     * semaphoreVirtualItem.
     */
    private JSONObject virtualItemList;
    /**
     * One permit, so it acts as a mutex around virtualItemList.
     */
    private Semaphore semaphoreVirtualItem;
    /**
     * One permit; setVirtualQRCodeitemList holds it while rebuilding virtualQRCodeItemlist.
     */
    private Semaphore semaphoreVirtualQRCodeItem;
    private JSONObject virtualVersionInfo;
    /**
     * Upper-case hex card ID mapped to the insert time in milliseconds. The purge loop compares
     * these times with the current time.
     */
    private Map<String,Long> InterPassageList=new HashMap<String,Long>();
    /**
     * Same keys as InterPassageList, each mapped to a tab-separated info string that
     * RechercheInfoInterpassage splits by index.
     */
    private Map<String,String> InterPassageListInfo=new HashMap<String,String>();
    //tab regrougant les info des pvqr
    //key = index de commande
    //content = tableau de json avec les champs, date deb, date fin, ligne, stock produit
    private Map<Integer,JSONArray> virtualQRCodeItemlist = new HashMap<Integer, JSONArray>();


    /**
     * Bound to the looper of the thread that runs the constructor, so the purge runs on that
     * thread.
     */
    private Handler hndInterPassage;
    /**
     * Purge task. For every card whose insert time plus interPassageTime seconds has passed, it
     * drops the card from both maps. Example: interPassageTime 3, card inserted at time 10000 ms,
     * so it is removed on the first pass at or after 13000 ms.
     */
    private Runnable interPassageDeamon = new Runnable() {
        @Override
        public void run() {
            try {
                //scan interpassage list to delete item
                Iterator it = InterPassageList.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry)it.next();
                    long tmpTime=(long) pairs.getValue();
                    long currentTime=new GregorianCalendar().getTimeInMillis();

                    // The test uses <=, so a card expires at exactly insert time plus interval,
                    // not one tick later.
                    if ((tmpTime+(interPassageTime*1000))<=currentTime){
                        //delete info
                        Iterator it2 = InterPassageListInfo.entrySet().iterator();
                        while (it2.hasNext()) {
                            Map.Entry pairs2 = (Map.Entry)it2.next();
                            String tmpCardID= (String) pairs2.getKey();
                            String tmpCardID2= (String) pairs.getKey();
                            if (tmpCardID.equals(tmpCardID2)){
                                it2.remove();
                            }

                        }

                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the map.
                        it.remove();
                    }

                }
                // With no timestamps left, any info entry that never had a timestamp is dropped as
                // well.
                if (InterPassageList.size()==0){
                    InterPassageListInfo.clear();
                };

            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            // Reposted after the catch, so a pass that throws does not stop the loop; it runs
            // again 800 ms later.
            hndInterPassage.postDelayed(this, 800);
        }
    };


    public ControlPoint(){
        detectionCounterValue=0;
        interPassageTime=0;

        //start interpassage handler
        hndInterPassage=new Handler();
        // First purge comes 5 seconds after construction, then every 800 ms from the repost at the
        // end of run.
        hndInterPassage.postDelayed(interPassageDeamon, 5000);
        //init semaphore
        semaphoreVirtualItem=new Semaphore(1);
        semaphoreVirtualQRCodeItem=new Semaphore(1);
    }

    public void setDAGFormat(DAGFormat format,String detectionPointID) {
        dagFormat=format;
        // Each of these three values is looked up in the DAGFormat by the same detection point ID.
        interPassageTime=dagFormat.getIntertime(detectionPointID);
        controlPointID=dagFormat.getDetectionPointStringID(detectionPointID);
        controlPointName=dagFormat.getDetectionPointName(detectionPointID);
    }

    public int getInterpassage(){
        return interPassageTime;
    }

    /**
     * Builds virtualVersionInfo with "Name" set to the version as given. "Date" is built from the
     * part before "_" reordered as characters 4-8, then 2-4, then 0-2, followed by the first six
     * characters after "_". Example: "AABBCCCC_DDDDDD" gives "CCCCBBAADDDDDD".
     */
    public void setVirtualVersionInfo(String version,String dateSyncro){
        //version data date
        virtualVersionInfo=new JSONObject();
        // An empty version leaves virtualVersionInfo as an empty object. A version with no "_" or
        // parts that are too short throws an index exception, which is not caught here and reaches
        // the caller.
        if (version.length()>0) {
            try {
                virtualVersionInfo.put("Name", version);
                virtualVersionInfo.put("Date", version.split("_")[0].substring(4, 8) + version.split("_")[0].substring(2, 4) +
                        version.split("_")[0].substring(0, 2) + version.split("_")[1].substring(0, 6));
                // "UpdateDate" is added only when a sync date is given.
                if (dateSyncro.length()>0) {
                    virtualVersionInfo.put("UpdateDate", dateSyncro);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public JSONObject getVirtualVersionInfo(){
        return virtualVersionInfo;
    }

    /**
     * Replaces the card list with the parsed text. Lines split on CRLF and fields split on tabs.
     * Empty lines and lines starting with ";" are skipped. The first nine fields are fixed; after
     * them come key/value pairs of block number and hex content.
     */
    public void setVirtualitemList(String virtualItemListData){
        //virtual item list
        try {
            semaphoreVirtualItem.acquire();
            JSONArray arrayVirtualItemList=new JSONArray();

            // The old list is dropped before parsing, so a failure further on leaves an empty
            // object without the "virtualItemList" key.
            virtualItemList = new JSONObject();
            String[] lines = virtualItemListData.split("\\r\\n");
            for (int i = 0; i < lines.length; i++) {
                if (!lines[i].equals("")) {
                    //check comment
                    //semicolon begin line manage as comment line
                    if (!(lines[i].substring(0,1).equals(";"))) {
                        String[] fields = lines[i].split("\\t");
                        JSONObject virtualItem = new JSONObject();
                        try {
                            virtualItem.put("ID", fields[0]);
                            virtualItem.put("IDDag", fields[1]);
                            virtualItem.put("IDLigneCommande", fields[2]);
                            virtualItem.put("DateDebut", fields[3]);
                            virtualItem.put("HeureDebut", fields[4]);
                            virtualItem.put("DateFin", fields[5]);
                            virtualItem.put("HeureFin", fields[6]);
                            virtualItem.put("NbPoints", fields[7]);
                            virtualItem.put("CodeProduit", fields[8]);
                            //add blocks of virtual item
                            //fields[9]=number of data block
                            JSONObject blkContent = new JSONObject();
                            // Reads fields from 9 on in pairs: key at i, value at i+1. Example:
                            // fields 9 to 12 of "3, A1B2C3, 4, D4E5F6" give blocks
                            // {"3":"A1B2C3","4":"D4E5F6"}. An odd count throws on the last pair,
                            // and the whole line is dropped because nothing is added before the
                            // catch.
                            for (int indexOfBlock = 9; indexOfBlock < fields.length; indexOfBlock += 2) {
                                blkContent.put(fields[indexOfBlock], fields[indexOfBlock + 1]);
                            }
                            // Blocks are stored as a JSON string here, while updateVirtualItem
                            // stores an object. Readers handle both: optString turns an object
                            // into its text, and the export step has a replacement for each form.
                            virtualItem.put("Blocs", blkContent.toString());

                            arrayVirtualItemList.put(virtualItem);
                        } catch (JSONException | IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            virtualItemList.put("virtualItemList",arrayVirtualItemList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphoreVirtualItem.release();
    }

    /**
     * Finds the itemDagNumber-th entry (counting from zero) whose ID equals the upper-cased hex of
     * cardID, and unpacks its blocks into 4-byte groups. If nothing matches or parsing fails, an
     * empty VirtualItem is returned.
     */
    public VirtualItem getVirtualItem(byte[] cardID, int itemDagNumber  ) {
        VirtualItem virtualItem=new VirtualItem();
        try {
            semaphoreVirtualItem.acquire();
            // Stored IDs must be upper-case hex for this comparison to match.
            String cardIDConverted = Common.getHexString(cardID).toUpperCase();
            try {
                if (virtualItemList!=null){
                    int numberOfdag = 0;
                    JSONArray jsonArray = virtualItemList.getJSONArray("virtualItemList");
                    for (int virtualItemNumber = 0; virtualItemNumber < jsonArray.length(); virtualItemNumber++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(virtualItemNumber);
                        //compare card id
                        if (jsonObject.optString("ID").equals(cardIDConverted)) {
                            //virtual item with several dag and
                            // select dag number 0 to several
                            // exit at special dag number
                            if (numberOfdag == itemDagNumber) {
                                //get content of item
                                JSONObject contentItem = new JSONObject(jsonObject.optString("Blocs"));
                                // The first key in the order names() returns is taken as the
                                // lowest block number. The blocks must then run without gaps from
                                // that number.
                                int startOfBlcList = Integer.parseInt(contentItem.names().getString(0));
                                //append four blank bytes per missing block at the begining if block 0 is missing
                                //get the first key of the json list

                                int startOfFirstBlc = 0;
                                // When block 0 is missing, four zero bytes are reserved for each
                                // block below the first one, so that block n starts at byte n*4.
                                // Example: keys 3, 4, 5 give 12 padding bytes and a 24-byte array,
                                // with block 3 at bytes 12-15.
                                if (contentItem.isNull("0")) {
                                    for (int indexOfFirstBlc = 0; indexOfFirstBlc < startOfBlcList; indexOfFirstBlc++) {
                                        //append blank block
                                        startOfFirstBlc += 4;
                                    }
                                }
                                // isNull is also true when the key is absent, which is the case
                                // the padding covers.
                                byte[] blockArray = new byte[startOfFirstBlc + (contentItem.length() * 4)];

                                for (int indexOfBlock = 0; indexOfBlock < contentItem.length(); indexOfBlock++) {
                                    // Each block value is read as hex, two characters per byte. A
                                    // value with 6 characters fills three bytes and the fourth is
                                    // set to 0; a value with 8 characters fills all four. A
                                    // missing block number gives an empty string, and substring
                                    // then throws. The outer catch handles this and the item is
                                    // returned without fields.
                                    blockArray[(indexOfBlock * 4) + startOfFirstBlc] = (byte) Integer.parseInt(contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).substring(0, 2), 16);
                                    blockArray[(indexOfBlock * 4) + startOfFirstBlc + 1] = (byte) Integer.parseInt(contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).substring(2, 4), 16);
                                    blockArray[(indexOfBlock * 4) + startOfFirstBlc + 2] = (byte) Integer.parseInt(contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).substring(4, 6), 16);
                                    if (contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).length() == 8) {
                                        blockArray[(indexOfBlock * 4) + startOfFirstBlc + 3] = (byte) Integer.parseInt(contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).substring(6, 8), 16);
                                    }else {
                                        blockArray[(indexOfBlock * 4) + startOfFirstBlc + 3]=0;
                                    }
                                }
                                virtualItem.setVirtualBlockContent(blockArray);
                                virtualItem.setCardID(jsonObject.optString("ID"));
                                virtualItem.setIdDag(jsonObject.optString("IDDag"));
                                virtualItem.setIdLigneCommande(jsonObject.optString("IDLigneCommande"));
                                virtualItem.setCodeProduit(jsonObject.optString("CodeProduit"));
                                virtualItem.setNbPoints(jsonObject.optString("NbPoints"));
                                virtualItem.setDateDebut(jsonObject.optString("DateDebut"));
                                virtualItem.setDateFin(jsonObject.optString("DateFin"));
                                virtualItem.setHeureDebut(jsonObject.optString("HeureDebut"));
                                virtualItem.setHeureFin(jsonObject.optString("HeureFin"));
                                // Stops at the requested entry, so a later entry with the same ID
                                // and count is never reached.
                                break;
                            }
                            // Counts only entries whose ID matched, so itemDagNumber picks among
                            // one card's entries in list order.
                            numberOfdag++;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphoreVirtualItem.release();
        return virtualItem;
    }

    /**
     * Works like the byte-array overload, but takes the card ID as text and only upper-cases it
     * before comparing.
     */
    public VirtualItem getVirtualItem(String cardID, int itemDagNumber  ) {
        VirtualItem virtualItem=new VirtualItem();
        try {
            semaphoreVirtualItem.acquire();
            String cardIDConverted = cardID.toUpperCase();
            try {
                if (virtualItemList!=null){
                    int numberOfdag = 0;
                    JSONArray jsonArray = virtualItemList.getJSONArray("virtualItemList");
                    for (int virtualItemNumber = 0; virtualItemNumber < jsonArray.length(); virtualItemNumber++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(virtualItemNumber);
                        //compare card id
                        if (jsonObject.optString("ID").equals(cardIDConverted)) {
                            //virtual item with several dag and
                            // select dag number 0 to several
                            // exit at special dag number
                            if (numberOfdag == itemDagNumber) {
                                //get content of item
                                JSONObject contentItem = new JSONObject(jsonObject.optString("Blocs"));
                                int startOfBlcList = Integer.parseInt(contentItem.names().getString(0));
                                //append four blank bytes per missing block at the begining if block 0 is missing
                                //get the first key of the json list

                                int startOfFirstBlc = 0;
                                if (contentItem.isNull("0")) {
                                    for (int indexOfFirstBlc = 0; indexOfFirstBlc < startOfBlcList; indexOfFirstBlc++) {
                                        //append blank block
                                        startOfFirstBlc += 4;
                                    }
                                }
                                byte[] blockArray = new byte[startOfFirstBlc + (contentItem.length() * 4)];

                                for (int indexOfBlock = 0; indexOfBlock < contentItem.length(); indexOfBlock++) {
                                    blockArray[(indexOfBlock * 4) + startOfFirstBlc] = (byte) Integer.parseInt(contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).substring(0, 2), 16);
                                    blockArray[(indexOfBlock * 4) + startOfFirstBlc + 1] = (byte) Integer.parseInt(contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).substring(2, 4), 16);
                                    blockArray[(indexOfBlock * 4) + startOfFirstBlc + 2] = (byte) Integer.parseInt(contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).substring(4, 6), 16);
                                    if (contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).length() == 8) {
                                        blockArray[(indexOfBlock * 4) + startOfFirstBlc + 3] = (byte) Integer.parseInt(contentItem.optString(String.valueOf(startOfBlcList + indexOfBlock)).substring(6, 8), 16);
                                    }else {
                                        blockArray[(indexOfBlock * 4) + startOfFirstBlc + 3]=0;
                                    }
                                }
                                virtualItem.setVirtualBlockContent(blockArray);
                                virtualItem.setCardID(jsonObject.optString("ID"));
                                virtualItem.setIdDag(jsonObject.optString("IDDag"));
                                virtualItem.setIdLigneCommande(jsonObject.optString("IDLigneCommande"));
                                virtualItem.setCodeProduit(jsonObject.optString("CodeProduit"));
                                virtualItem.setNbPoints(jsonObject.optString("NbPoints"));
                                virtualItem.setDateDebut(jsonObject.optString("DateDebut"));
                                virtualItem.setDateFin(jsonObject.optString("DateFin"));
                                virtualItem.setHeureDebut(jsonObject.optString("HeureDebut"));
                                virtualItem.setHeureFin(jsonObject.optString("HeureFin"));
                                break;
                            }
                            numberOfdag++;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphoreVirtualItem.release();
        return virtualItem;
    }

    /**
     * Sets new dates and blocks 3-5 on every entry whose ID matches the card's upper-case hex and
     * whose IDLigneCommande equals orderLigne. Returns true if at least one entry matched. Any
     * exception makes the result false, even if earlier entries were already changed.
     */
    public boolean updateVirtualItem (byte[] cardID, DAGTicket newContentBlocks,String orderLigne ){
        boolean find =false;
        try {
            String cardIDConverted = Common.getHexString(cardID).toUpperCase();
            //get semaphore for update cardlist
            semaphoreVirtualItem.acquire();
            //search id
            if (virtualItemList==null) {
                //a new list is always reported as success
                find=true;
                //add virtual item
                virtualItemList=new JSONObject();
                //insert
                JSONArray arrayVirtualItemList = new JSONArray();
                JSONObject virtualItem = new JSONObject();
                try {
                    virtualItem.put("ID", cardIDConverted);
                    virtualItem.put("IDDag", "0");
                    virtualItem.put("IDLigneCommande", "0");
                    virtualItem.put("DateDebut", "");
                    virtualItem.put("HeureDebut", "");
                    virtualItem.put("DateFin", "");
                    virtualItem.put("HeureFin", "");
                    virtualItem.put("NbPoints", "0");
                    virtualItem.put("CodeProduit", "0");
                    //add blocks of virtual item
                    JSONObject blkContent = new JSONObject();
                    blkContent.put( "3", newContentBlocks.getBK3().toUpperCase());
                    // Block 4 keeps only the first six hex characters, i.e. three bytes;
                    // getVirtualItem then fills the fourth byte with 0.
                    blkContent.put( "4", Common.getHexString(newContentBlocks.getNewBK4(cardID,false)).substring(0,6).toUpperCase());
                    blkContent.put( "5", newContentBlocks.getBK5().toUpperCase());
                    // Stored as a JSON object rather than a string; see the note in
                    // setVirtualitemList.
                    virtualItem.put("Blocs", blkContent);

                    arrayVirtualItemList.put(virtualItem);
                    //insert new element
                    virtualItemList.put("virtualItemList", arrayVirtualItemList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                JSONArray jsonArray =virtualItemList.getJSONArray("virtualItemList");
                for (int virtualItemNumber = 0; virtualItemNumber < jsonArray.length(); virtualItemNumber++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(virtualItemNumber);
                    //compare card id & idLigne
                    if (jsonObject.optString("ID").equals(cardIDConverted) && jsonObject.optString("IDLigneCommande").equals(orderLigne) ) {
                        jsonObject.put("DateDebut",newContentBlocks.getDateDebut());
                        jsonObject.put("HeureDebut",newContentBlocks.getHeureDebut());
                        jsonObject.put("DateFin",newContentBlocks.getDateFin());
                        jsonObject.put("HeureFin",newContentBlocks.getHeureFin());

                        JSONObject blkContent = new JSONObject();
                        blkContent.put( "3", newContentBlocks.getBK3().toUpperCase());
                        blkContent.put( "4", Common.getHexString(newContentBlocks.getNewBK4(cardID,false)).substring(0,6).toUpperCase());
                        blkContent.put( "5", newContentBlocks.getBK5().toUpperCase());

                        //update block
                        jsonObject.put("Blocs",blkContent);
                        Log.d(jsonObject.toString(), "updateVirtualItem: ");

                        find=true;
                    }
                }
            }
        } catch (JSONException e) {
            find=false;
            e.printStackTrace();
        }catch (Exception e){
            find=false;
            e.printStackTrace();
        }
        semaphoreVirtualItem.release();
        return find;

    }

    /**
     * Appends one new entry with IDDag and IDLigneCommande set to "0", without checking for
     * duplicates. cardID is stored as given, so it must be upper case for getVirtualItem to find
     * it. If no list is loaded, getJSONArray on null throws, the catch handles it, and false is
     * returned.
     */
    public boolean insertVirtualItem(String cardID,String DateDebut,String HeureDebut,String DateFin,String HeureFin,String BK3,String BK4,String BK5,String codeProduit,String nbPoints){
        boolean result =false;
        try{
            semaphoreVirtualItem.acquire();
            JSONArray jsonArray =virtualItemList.getJSONArray("virtualItemList");
            JSONObject jsonObject = new JSONObject();
            //insertion de l'élément dans la liste des cartes
            jsonObject.put("ID",cardID);
            jsonObject.put("IDDag","0");
            jsonObject.put("IDLigneCommande","0");
            jsonObject.put("DateDebut",DateDebut);
            jsonObject.put("HeureDebut",HeureDebut);
            jsonObject.put("DateFin",DateFin);
            jsonObject.put("HeureFin",HeureFin);
            jsonObject.put("NbPoints",nbPoints);
            jsonObject.put("CodeProduit",codeProduit);

            JSONObject blkContent = new JSONObject();
            blkContent.put( "3", BK3);
            blkContent.put( "4", BK4);
            blkContent.put( "5", BK5);

            //update block
            jsonObject.put("Blocs",blkContent.toString());
            //add new virtual item
            jsonArray.put(jsonObject);

            //mettre à jour la liste des cartes
           virtualItemList.put("virtualItemList",jsonArray);
            result =true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphoreVirtualItem.release();
        return result;
    }

    /**
     * Turns the card list back into the CRLF/tab text that setVirtualitemList reads, by string
     * replacement on the array's JSON text. An empty string is returned if no list is loaded. The
     * replacements only line up when each item's keys print in the order they were put.
     */
    public String getVirtualItemsListToStore(){
        String virtualItemsListToStore="";
        try {
            //get semaphore for update cardlist
            semaphoreVirtualItem.acquire();
            //convert card list into tab separated list
            try {
                if (virtualItemList!=null){
                    JSONArray jsonArray = virtualItemList.getJSONArray("virtualItemList");
                    virtualItemsListToStore=jsonArray.toString();
                    //convert json to csv
                    //one line per item
                    virtualItemsListToStore=virtualItemsListToStore.replace("},{","\r\n");
                    //escape character begin with \
                    virtualItemsListToStore=virtualItemsListToStore.replace("\\","");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\"ID\":\"","");
                    //replace \", "," by tab
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"IDDag\":\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"IDLigneCommande\":\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"DateDebut\":\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"HeureDebut\":\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"DateFin\":\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"HeureFin\":\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"NbPoints\":\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"CodeProduit\":\"","\t");
                    // Two forms of the blocks opening: a quoted string from setVirtualitemList or
                    // insertVirtualItem, and a bare object from updateVirtualItem. Both become a
                    // single tab.
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"Blocs\":\"{\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"Blocs\":{\"","\t");
                    // Inside blocks, each key/value separator and each pair separator becomes a
                    // tab. Example: {"3":"X","4":"Y"} becomes 3, tab, X, tab, 4, tab, Y, matching
                    // the pairs from field 9 on.
                    virtualItemsListToStore=virtualItemsListToStore.replace("\":\"","\t");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\",\"","\t");
                    // Removes the end of a string-form blocks value; the remaining "} pattern
                    // removes the end of an object form.
                    virtualItemsListToStore=virtualItemsListToStore.replace("\"}\"","");
                    virtualItemsListToStore=virtualItemsListToStore.replace("\"}","");
                    // Drops the array's outer brackets, leaving one tab-separated line per item.
                    virtualItemsListToStore=virtualItemsListToStore.replace("[{","");
                    virtualItemsListToStore=virtualItemsListToStore.replace("}]","");

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }catch (Exception e){
        }
        semaphoreVirtualItem.release();
        return virtualItemsListToStore;
    }

    /**
     * Rebuilds the QR map from CRLF lines of ten tab-separated fields, grouping consecutive lines
     * with the same order ID (field 6) under increasing integer keys. Index 0 always holds the
     * empty array that exists before the first line. Example: orders 7, 7, 9 give {0:[], 1:[7,7],
     * 2:[9]}.
     */
    public void setVirtualQRCodeitemList(String virtualQRCodeItemListData){
        try {
            semaphoreVirtualQRCodeItem.acquire();
            JSONArray arrayVirtualQRCodeItemList=new JSONArray();
            String idCommande="";
            Integer indexCommande=0;
            virtualQRCodeItemlist=new HashMap<Integer, JSONArray>();
            String[] lines = virtualQRCodeItemListData.split("\\r\\n");
            for (int i = 0; i < lines.length; i++) {
                // Lines are not sorted, so an order that appears again after another order gets a
                // second group.
                if (!lines[i].equals("")) {
                    try {
                        String[] fields = lines[i].split("\\t");
                        //recherche de la commande avant de passer à une autre

                        if (!idCommande.equals(fields[6])) {
                            //fin d'une commande, ajout dans la liste
                            idCommande = fields[6];
                            virtualQRCodeItemlist.put(indexCommande, arrayVirtualQRCodeItemList);
                            indexCommande++;
                            //on reinitialise le tableau
                            arrayVirtualQRCodeItemList = new JSONArray();
                        }
                        JSONObject virtualItem = new JSONObject();
                        virtualItem.put("idLigneCommande", Integer.parseInt(fields[0]));
                        // Only the raw date and time text is stored, joined by a space.
                        virtualItem.put("startDate",fields[1]+" "+fields[2]);
                        virtualItem.put("endDate",fields[3]+" "+fields[4]);


                        virtualItem.put("idTarif", Integer.parseInt(fields[5]));
                        virtualItem.put("idCommande", Integer.parseInt(fields[6]));
                        virtualItem.put("idProduit", Integer.parseInt(fields[7]));
                        virtualItem.put("idPersonne", Integer.parseInt(fields[8]));
                        virtualItem.put("idStockProduit", Integer.parseInt(fields[9]));

                        arrayVirtualQRCodeItemList.put(virtualItem);
                    } catch (Exception e) {
                        //invalid line is skipped
                    }

                }
            }

            // Stores the last open group, which the loop never closes itself.
            virtualQRCodeItemlist.put(indexCommande, arrayVirtualQRCodeItemList);

        } catch (Exception e) {
            e.printStackTrace();
        }
        semaphoreVirtualQRCodeItem.release();
    }

    /**
     * Returns the first group, at key idArray or later, whose first line has the given order ID,
     * or an empty array if none does. Groups that are empty or fail to read throw on
     * getJSONObject(0) and are skipped.
     */
    public JSONArray findNumCommandeQR(Integer IDCommande,Integer idArray){
        JSONArray result= new JSONArray();

        boolean foundElem = true;
        // Keys run from 0 to size-1 without gaps, so size() is a valid upper bound.
        while (idArray < virtualQRCodeItemlist.size() && foundElem) {
            try {
                JSONArray valueOfMap = new JSONArray();
                valueOfMap = virtualQRCodeItemlist.get(idArray);
                //selectionne le premier element
                JSONObject firstElem = valueOfMap.getJSONObject(0);
                if ((firstElem.getInt("idCommande") - IDCommande) == 0) {
                    foundElem = false;
                    result = valueOfMap;
                }
            } catch (Exception e) {

            }
            idArray++;
        }
        return result;
    };

    /**
     * Finds the order's group, then the line with idTarif, and returns the idLigneCommande of the
     * line offset places away. Example: lines [ligne 10/tarif 5, ligne 11/tarif 6], tarif 6,
     * offset -1 gives 10. Returns -1 if nothing is found. An offset outside the group throws; the
     * catch moves on to later groups.
     */
    public int findIndexNumCommandeQR(Integer IDCommande,Integer idTarif,Integer offset){
        //if ==-1 unknown
        int result= -1;

        boolean foundElem = true;
        for(int i = 0;i < virtualQRCodeItemlist.size() && foundElem ;i++){
            try {
                JSONArray valueOfMap = new JSONArray();
                valueOfMap = virtualQRCodeItemlist.get(i);
                //selectionne le premier element
                JSONObject firstElem = valueOfMap.getJSONObject(0);
                if ((firstElem.getInt("idCommande") - IDCommande) == 0) {
                    for (int j = 0; j < valueOfMap.length() && foundElem; j++) {
                        JSONObject lineOfmap = valueOfMap.getJSONObject(j);
                        if ((lineOfmap.getInt("idTarif") - idTarif) == 0) {
                            //on a trouvé la ligne du PVQR, il faut récupéré le ligne
                            // de PV en positif ou en negatif
                            lineOfmap = valueOfMap.getJSONObject(j+offset);
                            foundElem = false;
                            result=lineOfmap.getInt("idLigneCommande");
                            foundElem=false;
                        }
                    }

                }
            } catch (Exception e) {

            }
        }
        return result;
    };

    /**
     * Finds the line matching order, tarif and order line, sets its dates as dd/MM/yyyy HH:mm and
     * its stock ID, then moves it to the end of its group. Only the first match is changed.
     * Exceptions are swallowed, and the map then keeps whatever was already done.
     */
    public void UpdatePVQR(Integer idCommande,Integer idTarif,Integer idLigne,Calendar dateDeb,Calendar dateFin,Integer idStockPdt){
        //trouve la ligne de commande du pvqr et modifie les données

        boolean foundElem = true;
        for(int i = 0;i < virtualQRCodeItemlist.size() && foundElem ;i++){
            try {
                JSONArray valueOfMap = new JSONArray();
                valueOfMap = virtualQRCodeItemlist.get(i);
                //recherche dans les produits d'une commande
                //selectionne le premier element
                JSONObject firstElem = valueOfMap.getJSONObject(0);

                if ((firstElem.getInt("idCommande") - idCommande) == 0) {
                    for (int j = 0; j < valueOfMap.length() && foundElem; j++) {
                        JSONObject lineOfmap = valueOfMap.getJSONObject(j);
                        if ((lineOfmap.getInt("idTarif") - idTarif) == 0) {
                            if ((lineOfmap.getInt("idLigneCommande") - idLigne) == 0) {
                                //on a trouvé la ligne de commande du PVQR
                                //modification des données

                                SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy HH:mm");
                                formatter.setLenient(false);

                                lineOfmap.put("startDate", formatter.format(dateDeb.getTimeInMillis()));
                                lineOfmap.put("endDate", formatter.format(dateFin.getTimeInMillis()));
                                lineOfmap.put("idStockProduit", idStockPdt);

                                //suppression de la ligne de commande
                                valueOfMap.remove(j);
                                //ajout de la ligne avec les nouvelles données
                                valueOfMap.put(lineOfmap);
                                // Puts the same array back under the same key, so the group keeps
                                // its index.
                                virtualQRCodeItemlist.remove(i);
                                virtualQRCodeItemlist.put(i,valueOfMap);

                                foundElem = false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Removes the first line matching order, tarif and order line from its group; the group stays
     * at the same key. A group left empty is later skipped by lookups, because reading its first
     * line throws.
     */
    public void DeletePVQR(Integer idCommande,Integer idTarif,Integer idLigne){
        //trouve la ligne de commande du pvqr et la supprime
        boolean foundElem = true;
        for(int i = 0;i < virtualQRCodeItemlist.size() && foundElem ;i++){
            try {
                JSONArray valueOfMap = new JSONArray();
                valueOfMap = virtualQRCodeItemlist.get(i);
                //recherche dans les produits d'une commande
                //selectionne le premier element
                JSONObject firstElem = valueOfMap.getJSONObject(0);

                if ((firstElem.getInt("idCommande") - idCommande) == 0) {
                    for (int j = 0; j < valueOfMap.length() && foundElem; j++) {
                        JSONObject lineOfmap = valueOfMap.getJSONObject(j);
                        if ((lineOfmap.getInt("idTarif") - idTarif) == 0) {
                            if ((lineOfmap.getInt("idLigneCommande") - idLigne) == 0) {
                                //on a trouvé la ligne de commande du PVQR
                                //on supprime la ligne de PVQR

                                //suppression de la ligne de commande
                                valueOfMap.remove(j);
                                virtualQRCodeItemlist.remove(i);
                                //remise du tableau de la commande dans la liste
                                virtualQRCodeItemlist.put(i,valueOfMap);

                                foundElem = false;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    };

    public Integer VerifieAutorisationProduitQR(Integer idProduit){
        return 0;
    };

    public void AddNewPVQR( Integer idCommande,Integer idTarif,Calendar dateDeb,Calendar dateFin,Integer idLigne,Integer idStockPdt,Integer idPersonne){
    };

    public void AppendPanierVirtuelQR(){
    };

    public String getControlPointID(){
        return controlPointID;
    }

    public String getControlPointName(){
        return controlPointName;
    }

    public int getDetectionCounterValue(){
        return detectionCounterValue;
    }

    public void setDetectionCounterValue(int counter){
        detectionCounterValue=counter;
    }

    public void addDetection(){
        detectionCounterValue++;
    }

    public void setUsageDomainList(JSONArray usageDomainList){
        UsageDomainList=usageDomainList;
    }

    /**
     * Returns true if any entry's "number" parses to usageDomain. The list must be set first: a
     * null list or a non-numeric "number" throws something other than JSONException, which reaches
     * the caller.
     */
    public boolean checkUsagedomain(int usageDomain){
        boolean result=false;
        try {
            int i=0;
            while (i< UsageDomainList.length()){
                if (Integer.parseInt(UsageDomainList.getJSONObject(i).optString("number"))==usageDomain){
                    result=true;
                    break;
                }
                i++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
       return result;
    }

    public boolean checkSector(String sectorDomain){
        return false;
    }

    /**
     * Parses CRLF lines of at least five tab-separated fields into objects under "station",
     * skipping empty lines and lines starting with ";". A line with fewer fields throws an index
     * exception that reaches the caller, leaving detectionPointConfig without "station".
     */
    public void setConfig(String Config) {
        JSONArray arrayConfig = new JSONArray();
        detectionPointConfig = new JSONObject();
        String[] lines = Config.split("\\r\\n");
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].equals("")) {
                //check comment
                //semicolon begin line manage as comment line
                if (!(lines[i].substring(0,1).equals(";"))) {
                    String[] fields = lines[i].split("\\t");
                    JSONObject config = new JSONObject();
                    try {
                        config.put("NumeroPoint", fields[0]);
                        config.put("Type", fields[1]);
                        config.put("Name", fields[2]);
                        config.put("IP", fields[3]);
                        config.put("ID", fields[4]);

                        arrayConfig.put(config);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            detectionPointConfig.put("station", arrayConfig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the card from both inter-passage maps right away, without waiting for the purge loop.
     */
    public void removeInterpassage(byte[] CardID) {
        try {
            Iterator it = InterPassageList.entrySet().iterator();
            Iterator it2 = InterPassageListInfo.entrySet().iterator();
            // Keys are upper-case hex, the same form InsertInterPassage uses for byte IDs.
            String cardID= Common.getHexString(CardID).toUpperCase();

            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();
                if (cardID.equals(pairs.getKey())) {
                    it.remove();
                }
            }
            while (it2.hasNext()) {
                Map.Entry pairs2 = (Map.Entry)it2.next();
                if (cardID.equals(pairs2.getKey())) {
                    it2.remove();
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * True while the card's inter-passage time has not yet run out and the purge loop has not
     * removed it.
     */
    public boolean RechercheInterpassage(byte[] CardID) {
        boolean item=false;
        try {
            String cardID= Common.getHexString(CardID).toUpperCase();
            item=InterPassageList.containsKey(cardID);

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return item;
    }

    /**
     * Returns field infonumber (counting from zero) of the card's tab-separated info, or an empty
     * string if the card is unknown or the index is out of range. Example: info "A\tB" with
     * infonumber 1 gives "B".
     */
    public String RechercheInfoInterpassage(byte[] CardID,int infonumber) {
        String item="";
        try {
            String cardID= Common.getHexString(CardID).toUpperCase();
            if (InterPassageListInfo.containsKey(cardID)){
                String[] splitInterpasageInfo=InterPassageListInfo.get(cardID).split("\t");
                item=splitInterpasageInfo[infonumber];
            }


        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return item;
    }

    /**
     * Looks the ID up as given; it must be upper-case hex to find entries made by the byte
     * overload.
     */
    public boolean RechercheInterpassage(String cardID) {
        boolean item=false;
        try {
            item=InterPassageList.containsKey(cardID);

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return item;
    }

    /**
     * Same lookup as the byte overload, using the ID text exactly as given.
     */
    public String RechercheInfoInterpassage(String cardID,int infonumber) {
        String item="";
        try {
            if (InterPassageListInfo.containsKey(cardID)){
                String[] splitInterpasageInfo=InterPassageListInfo.get(cardID).split("\t");
                item=splitInterpasageInfo[infonumber];
            }

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        return item;
    }

    /**
     * Stores the current time and the info under the upper-case hex ID. Inserting a card that is
     * already present restarts its interval and replaces its info.
     */
    public void InsertInterPassage(byte[] CardID,String info) {
        try {
            String cardID= Common.getHexString(CardID).toUpperCase();
            long tmpTime=new GregorianCalendar().getTimeInMillis();
            InterPassageList.put(cardID,tmpTime);
            InterPassageListInfo.put(cardID,info);

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The ID is used as given, not upper-cased, so it only matches string lookups with the same
     * case.
     */
    public void InsertInterPassage(String cardID,String info) {
        try {
            long tmpTime=new GregorianCalendar().getTimeInMillis();
            InterPassageList.put(cardID,tmpTime);
            InterPassageListInfo.put(cardID,info);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
