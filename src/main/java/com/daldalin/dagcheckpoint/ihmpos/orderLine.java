/*
 * Holds one order line and turns it into the display strings that orderLineAdapter puts in each
 * row. Prices are kept as integer cents and formatted with two decimals only when asked for.
 * Customer data sits in a JSON object that is read key by key, and any key that is missing or
 * unreadable is skipped. The edition status starts at PAS_EDITE and changes only through
 * setEditionStatus. The adapter maps that status to a row background colour.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class orderLine {
    /**
     * Each value selects a row background colour in orderLineAdapter: PAS_EDITE is transparent,
     * EDITION_PHYSIQUE is green, EDITION_VIRTUEL is cyan and SELECTION_ANNULATION is red.
     */
    public enum editionStatusValue {PAS_EDITE, EDITION_PHYSIQUE, EDITION_VIRTUEL, SELECTION_ANNULATION};

    private int type;
    private int typeEdition;
    private String alias;
    private String productName;
    private String insuranceName;
    private String cardName;
    private String moyenPaiement;
    private String supportSN;
    private int productPrice;
    private int idProduit;
    private int idPackage;
    private int idJournee;
    private int idTarif;
    private int idGiftCard;
    private int codeSiteOrigine;
    private Calendar dateCommande;
    private int prixTotal;
    private int prixSupport;
    private int offsetRFID;
    private int blocA;
    private int blocB;
    private int blocC;
    private int useInsurance;
    private Calendar productDate;
    private int prixAssurance;
    private String event;
    private editionStatusValue editionStatus;
    private boolean bInfoNominativesDispo;
    private JSONObject jsoInfoNominatives;
    private int RFIDProductCode;
    private int RFIDProductTypeDuree;

    /**
     * Sets only the fields passed in, and the other fields keep their Java defaults of 0 or null.
     * editionStatus always starts at PAS_EDITE.
     */
    public orderLine(String productName, int prixTotal, String insuranceName, int useInsurance, String cardName,
                     Calendar product_date, String event, boolean bInfoNominativesDispo, JSONObject jsoInfoNominatives,
                     String supportSN, int RFIDProductCode, int RFIDProductTypeDuree) {
        this.productName = productName;
        this.prixTotal = prixTotal;
        this.insuranceName = insuranceName;
        this.cardName = cardName;
        this.supportSN = supportSN;
        this.useInsurance = useInsurance;
        this.productDate = product_date;
        this.editionStatus = editionStatusValue.PAS_EDITE;
        this.event = event;
        this.bInfoNominativesDispo = bInfoNominativesDispo;
        this.jsoInfoNominatives = jsoInfoNominatives;
        this.RFIDProductCode = RFIDProductCode;
        this.RFIDProductTypeDuree = RFIDProductTypeDuree;
    }


    public int getTypeDuree() {
        return RFIDProductTypeDuree;
    }

    public String getProductName() {

        return productName;
    }

    /**
     * Divides the cent amount by 100 and formats it with two decimals and a euro sign in the
     * default locale, so 1250 gives 12.50€, or 12,50€ where a comma is the decimal separator.
     */
    public String getTotalPrice4Display() {
        Float f;
        f = (float) prixTotal;
        f = f / 100;
        return String.valueOf(String.format("%.2f€", f));
    }

    public String getInsuranceName() {
        // The adapter hides the insurance view when this returns an empty string, which happens
        // unless useInsurance is exactly 1 and a name is set.
        if ((useInsurance != 1) || insuranceName.equals("")) {
            return "";
        }
        else {
            return insuranceName;
        }
    }


    public void setCardName(String cardName) {
        this.cardName = cardName;
    }

    public String getCardName() {
        if (cardName.equals("")) {
            return "";
        }
        else {
            return cardName;
        }
    }

    public void setSupportSN(String supportSN) {
        this.supportSN = supportSN;
    }

    public String getSupportSN() {
        if (supportSN.equals("")) {
            return "";
        }
        else {
            // Serial numbers are shown in upper case, and an empty one is returned unchanged.
            return supportSN.toUpperCase();
        }
    }

    public String getDate() {
        // productDate is read only when RFIDProductCode is positive and is then formatted as
        // dd/MM/yyyy. A code of 0 or below gives an empty string.
        if (RFIDProductCode > 0) {  // pour l'instant pas de date pour les produit non RFID
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            return sdf.format(productDate.getTime());
        } else {
            return "";
        }
    }


    public boolean getInfoNominativesDispo() {
        return bInfoNominativesDispo;
    }

    public org.json.JSONObject getJSONInfoNominatives() {
        return jsoInfoNominatives;
    }


    // prend tout sauf la photo
    public String getCustomerInfo() {
        // Each key is read in its own try, so a missing key, a non-string value or a null object
        // drops only that piece. The text is lastName, then a space and firstName, then email in
        // parentheses. Only if nothing was gathered does a YYYYMMDD dateNaissance become
        // [YYYY/MM/DD], and if the text is still empty a phone becomes Tel: followed by the
        // number. For example, lastName A, firstName B and an empty email give "A B". With no
        // lastName but firstName B the result is " B", which is not empty, so neither fallback
        // runs.
        String infoNom = "";
        try {
            infoNom = (String)jsoInfoNominatives.get("lastName");
        }
        catch (Exception ex) {}
        try {
            if (!((String)jsoInfoNominatives.get("firstName")).equals(""))  infoNom+= " "+(String)jsoInfoNominatives.get("firstName");
        }
        catch (Exception ex) {}

        try {
            if (!((String)jsoInfoNominatives.get("email")).equals(""))  infoNom+= " ("+(String)jsoInfoNominatives.get("email")+")";
        }
        catch (Exception ex) {}

        // si on n'a rien d'autre on mets la date de naissance...
        try {
            if (infoNom.equals("")) {
                String dateNaissance = (String)jsoInfoNominatives.get("dateNaissance");
                if (!dateNaissance.equals("")) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                    infoNom = "["+dateNaissance.substring(0,4)+"/"+dateNaissance.substring(4,6)+"/"+dateNaissance.substring(6,8)+"]";
                }
            }
        }
        catch (Exception ex) {}

        // si on n'a rien d'autre on mets le téléphone
        try {
            if (infoNom.equals("") && !((String)jsoInfoNominatives.get("phone")).equals("") ) {
                infoNom = "Tel:"+(String)jsoInfoNominatives.get("phone");
            }
        }
        catch (Exception ex) {}


        return infoNom;
    }

    public String getCustomerPhoto() {
        // An absent or unreadable key gives an empty string, which the adapter treats as no photo.
        // A non-empty value is decoded there as Base64 image data.
        String photo = "";
        try {
            photo = (String)jsoInfoNominatives.get("photo");
        }
        catch (Exception ex) {}
        return photo;

    }

    public editionStatusValue getEditionStatus() {
        return editionStatus;
    }


    public void setEditionStatus(editionStatusValue editionStatus) {
        this.editionStatus = editionStatus;
    }

    public String getEvent() {
        return event;
    }


}
