/*
 * Holds one payment of an order: an amount in cents and a mode code from "1" to "5". It renders
 * the payment as a label, a comma-separated value and a euro amount, and paymentlineAdapter shows
 * the label and amount. Mode "5" also uses idCarteCadeau and uidCarteCdeau, which the two-argument
 * constructor sets to 0 and an empty string.
 */
package com.daldalin.dagcheckpoint.ihmpos;

public class paymentLine {
    private String moyenPaiement;
    private int montant;
    private int idCarteCadeau;
    private String uidCarteCdeau;

    public paymentLine(String moyenPaiement, int montant) {
        this.moyenPaiement = moyenPaiement;
        this.montant = montant;
        this.idCarteCadeau = 0;
        this.uidCarteCdeau = "";
    }


    public paymentLine(String moyenPaiement, int montant, int idCarteCadeau, String uidCarteCadeau) {
        this.moyenPaiement = moyenPaiement;
        this.montant = montant;
        this.idCarteCadeau = idCarteCadeau;
        this.uidCarteCdeau = uidCarteCadeau;
    }


    public int getMontant() {
        return montant;
    }

    public int getIdCarteCadeau() {
        return idCarteCadeau;
    }

    public String getUidCarteCadeau() {
        return uidCarteCdeau;
    }

    public String getMoyenPaiement () {
        String rc="";

        // Maps the code to its label, and for "5" adds the uid on a second line. Any other code
        // gives an empty string.
        switch (this.moyenPaiement) {
            case "1":
                rc = "CB";
                break;
            case "2":
                rc = "ESPECES";
                break;
            case "3":
                rc = "CHEQUE";
                break;
            case "4":
                rc = "CHEQUE VACANCE";
                break;
            case "5":
                rc = "CARTE CADEAU"+"\n"+uidCarteCdeau;
                break;
        }
        return rc;
    }

    public String getValMoyenPaiement () {
        String rc = "";

        // Builds code,amount,id. For example, "1" with montant 500 gives "2,500,0", and "5" with
        // idCarteCadeau 7 gives "11,500,7". The codes "2" to "4" also end in 0, and an unknown
        // code gives an empty string.
        switch (this.moyenPaiement) {
            case "1":
                rc = "2,"+String.valueOf(montant)+",0";
                break;
            case "2":
                rc ="1,"+String.valueOf(montant)+",0";
                break;
            case "3":
                rc ="3,"+String.valueOf(montant)+",0";
                break;
            case "4":
                rc ="4,"+String.valueOf(montant)+",0";
                break;
            case "5":
                rc ="11,"+String.valueOf(montant)+","+Integer.valueOf(idCarteCadeau);
                break;
        }

        return rc;
    }

    /**
     * Uses the same cents-to-euros formatting as orderLine, so 500 becomes 5.00€ with the default
     * locale's decimal separator.
     */
    public String getPrice4Display() {
        Float f;
        f = (float) this.montant;
        f = f / 100;
        return String.valueOf(String.format("%.2f€", f));
    }


}
