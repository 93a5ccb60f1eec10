/*
 * Decodes the validity data of a ticket tag, checks it against a JSON product configuration, a
 * blacklist and the current time, and prepares the block 4 value to write back. The EPCV1
 * constructor pulls fields from fixed bit positions of a 16-byte array, re-packs them as 32-bit
 * block 3 and block 4 values and passes them to checkProduct. The EPCV2 constructor XORs blocks 3
 * to 5 with the first four key bytes (unless bSansChiffrement), decodes them and runs a parallel
 * set of checks inline. Every check ORs a flag into causeErreur and appends a line to InfoProduit;
 * a granted pass also fills newBlock4Value and its action flag. The public getters read what the
 * constructor left behind, so getError, getInfoProduit and getNewBK4 mean something only once
 * construction has returned.
 */
package com.daldalin.dagcheckpoint;

import android.content.Context;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one decoded ticket: the tag fields, the product settings copied from prnConfig, the check
 * results and the values to write back. Everything is computed in the constructors, and no method
 * loads another tag into an existing instance, so each tag read needs a new object.
 */
public class DAGTicket {

    private Context ctx;
    private String nomProduit;
    private String numeroProduit;
    /**
     * Product kind from Produit_Unite, which steers every switch: 0 period, 1 by day, 2 by time, 3
     * by points, 4 time band, as the case labels say. It is -1 while the product number is missing
     * from the config, and every switch sends that value to its default branch.
     */
    private int typeProduit;
    /**
     * Produit_Quantite_Unite: days of validity for type 1 and minutes of the window for type 2. It
     * stays 1 when the product is not found and becomes 0 when the field is not an integer.
     */
    private int quantiteUnite;
    /**
     * Minimum points a type-3 product must hold to pass, and the amount taken off per pass; always
     * 1 in the shown code.
     */
    private int Nb_Point_Portique;
    /**
     * When true, a type-3 pass is still evaluated and reported but Nb_Points_RFID is not reduced,
     * so the new block 4 keeps the count it read.
     */
    private boolean bConsult;
    /**
     * produitBonus is a percentage of quantiteUnite added to a type-2 window whose start hour is
     * below produitHeureMaxBonus; 0 disables it.
     */
    private int produitBonus;
    private int produitHeureMaxBonus;

    /**
     * Patterns come from string resources, so every date and time text built here follows the
     * patterns defined in the app's resources.
     */
    private SimpleDateFormat DagDateFormat;
    private SimpleDateFormat DagHeureFormat;
    private SimpleDateFormat DagHeureOnlyFormat;

    /**
     * prnConfig must hold a "product" array, plus a "calendrier" array when products use
     * calendars; prnBlacklist holds a "blacklist" array of objects with "serial"; prnCarte holds
     * the "cartes" entry read by getCustomerInfo.
     */
    private JSONObject prnCarte;
    private JSONObject prnConfig;
    private JSONObject prnBlacklist;

    private String numCheckPoint;

    /**
     * dDateDebutSaison is the reference for the day indexes written back, counted as whole days
     * since it. nMoisDébutSaison is 0-based, as GregorianCalendar takes it, and with
     * nJourDébutSaison it fixes the date getDAGDate counts tag offsets from.
     */
    private Calendar dDateDebutSaison;
    private int nMoisDébutSaison;
    private int nJourDébutSaison;

    /**
     * Report for display, one line per check outcome, appended in the order the checks run.
     */
    public String InfoProduit;

    /**
     * Validity start and end as read from the tag, later replaced by the granted validity. Both
     * first point to the same "now" object, so an add on one before it is replaced would move the
     * other as well.
     */
    private Calendar dDate_Debut_Validite_RFID;
    private Calendar dDate_Fin_Validite_RFID;

    /**
     * block3Value is 32 bits in both paths; block4Value is the 32-bit form in the EPCV1 path and a
     * 24-bit value after the shift in the EPCV2 path. The hex strings are what getBK3, getBK4 and
     * getBK5 return.
     */
    private long block3Value;
    private long block4Value;
    private String block3HexValue;
    private String block4HexValue;
    private String block5HexValue;

    /**
     * Flags ORed in by the checks; every error flag also carries 0x10000000. The bit 0x80000000 is
     * added when a new block 4 was prepared, and 0xFFFFFF replaces everything for an unknown
     * product.
     */
    private int causeErreur;

    /**
     * Points held by a type-3 tag: 11 bits in the EPCV1 layout and 15 bits in the EPCV2 one;
     * reduced in place on a pass.
     */
    private int Nb_Points_RFID;

    private byte[] decryptBlock;

    /**
     * First the whole 24-hex-digit allowed-hours string for today, then cut down to the digit of
     * the current hour. Heure_Autorisee_Decimale holds that digit's value, one bit per quarter
     * hour.
     */
    private String Heure_Autorisee;
    public String Erreur_Complementaire_Horaire_Validite;
    private int Heure_Autorisee_Decimale;

    /**
     * Comma-separated codes; the tag's station code must equal one entry exactly.
     */
    private String listeCodesStationsAutorise;
    public String Erreur_Complementaire_Periode_Validite;

    /**
     * The Info_* strings carry start, end and initial values for display. The public
     * Erreur_Complementaire_* strings carry the detail that belongs with a given error.
     */
    public String Info_Complementaire_Debut;
    public String Info_Complementaire_Fin;
    public String Erreur_Complementaire_Solde_Point;
    public String Info_Complementaire_Initiale;

    /**
     * 24-bit next block 4: day index since dDateDebutSaison in bits 15-23, minute of day in bits
     * 4-14 and a 4-bit counter in bits 0-3, or points in bits 0-14 for type 3. newBlock4ValueEPCV2
     * packs the same data into 20 bits: day in bits 11-19, quarter hour in bits 4-10, counter in
     * bits 0-3 (points in bits 0-10). Type 0 copies the tag's own date fields instead.
     */
    private long newBlock4Value;
    private long newBlock4ValueEPCV2;

    /**
     * Action code left by a granted pass: 10 for a new day stamp, 15 for a time window or a day
     * credit with uses left, 16 for a points decrement, 0 when the last day credit was just used.
     */
    private int nFlagActionAccusePanierVirtuel;

    /**
     * Produit_Accepte_Mode_Sans_Date: a value above 0 lets a tag with no stored date be stamped
     * with the current day or time on first use.
     */
    private int accepteModeSansDate;

    public String Erreur_Complementaire_A_Partir_Du;

    /**
     * Start and end of the validity granted by this pass. They are set only by the branches that
     * compute a new validity and stay null otherwise.
     */
    private Calendar dNewDateDebut;
    private Calendar dNewDateFin;

    /**
     * End of the type-2 time window; getSoldeTime counts the minutes from now until it.
     */
    private Calendar dDate_Limite_RFID;
    public String Erreur_Complementaire_Plage_Horaire;

    public String Erreur_Complementaire_Date_Validite;

    /**
     * Product sale period from the config: the start at 00:00 and the end at 23:59:59. Both are
     * filled by getDateAutorise.
     */
    private Calendar dateDebutValidite;
    private Calendar dateFinValidite;

    /**
     * Builds the ticket from EPCV1 bytes. Indexes up to 15 are read, so EPCV1_KEY3 needs at least
     * 16 bytes. The fields are re-packed into block 3 and block 4 values laid out the way the
     * EPCV2 constructor reads them, then checkProduct runs every check against one "now".
     */
    public DAGTicket(Context context, Calendar dDateDebutSaison, int nMoisDébutSaison, int nJourDébutSaison, JSONObject prnConfig, JSONObject prnBlacklist, JSONObject prnCarte, byte[] EPCV1_KEY3, String numCheckPoint, boolean bConsult) {
        this.nomProduit = "";
        this.numeroProduit = "";
        this.typeProduit = -1;
        this.quantiteUnite = 1;
        this.Nb_Point_Portique = 1;
        this.listeCodesStationsAutorise = "";

        this.ctx = context;
        this.bConsult = bConsult;

        // Each pattern is read from resources once per ticket and reused for every text below.
        this.DagDateFormat = new SimpleDateFormat(ctx.getResources().getString(R.string.DateFormat));
        this.DagHeureFormat = new SimpleDateFormat(ctx.getResources().getString(R.string.TimeFormat));
        this.DagHeureOnlyFormat = new SimpleDateFormat(ctx.getResources().getString(R.string.TimeOnlyFormat));

        this.numCheckPoint = numCheckPoint;

        this.prnConfig = prnConfig;
        this.prnBlacklist = prnBlacklist;
        this.prnCarte = prnCarte;

        this.dDateDebutSaison = dDateDebutSaison;
        this.nMoisDébutSaison = nMoisDébutSaison;
        this.nJourDébutSaison = nJourDébutSaison;

        InfoProduit = "";

        // Single instant used as "now" by the checks, so comparisons made a few milliseconds apart
        // agree. getHeureAutorise and getSoldeTime each take their own new instant instead.
        Calendar dCalendarNow = new GregorianCalendar();

        this.dDate_Debut_Validite_RFID = dCalendarNow;
        this.dDate_Fin_Validite_RFID = dCalendarNow;

        String sDate = DagDateFormat.format(new Date());
        String sDateDebut;

        this.block3Value = 0;
        this.block4Value = 0;

        int nTag_Product_Num = 0;
        int nTag_Product_Comc = 0;
        int nTag_Date_Validite_Min_Number = 0;
        boolean bTag_Suspect = false;

        int nTag_Date_Validite_Annee = 0;
        int nTag_Date_Validite_Jour = 0;
        int nTag_Date_Validite_Heure = 0;

        //Algo inverse
        nTag_Product_Num = (EPCV1_KEY3[12] << 4 & 0xFF0) + (EPCV1_KEY3[13] >> 4 & 0x0F);
        // Product number: the 12 bits formed by byte 12 and the high nibble of byte 13. Bytes 0x12
        // and 0x3A give 0x123 = 291. It goes to bits 20-31 of block 3, where the EPCV2 path reads
        // it back.
        this.block3Value = (nTag_Product_Num & 0xFFF) << 20;
        this.numeroProduit = String.valueOf(nTag_Product_Num);

        // The station code is the 6 low bits of byte 5 and goes to bits 14-19 of block 3.
        nTag_Product_Comc = EPCV1_KEY3[5] & 0x3F;
        this.block3Value |= ((long) (nTag_Product_Comc << 14));
        // Bit 13 (0x2000) tells the EPCV2 reader the code is 6 bits wide rather than 3. Bit 12
        // stays clear, which that reader takes as an active tag.
        this.block3Value |= 0x000002000;

        // The year offset for getDAGDate is the low 5 bits of byte 4, stored in bits 0-4.
        nTag_Date_Validite_Annee = EPCV1_KEY3[4] & 0x1F;

        this.block3Value |= nTag_Date_Validite_Annee;

        int i = 0;
        // Splits the low 32 bits big-endian into 4 bytes, so 0x12348005 becomes 12 34 80 05 for
        // Common.getHexString. If that call throws, the zero string set just before is kept.
        block3HexValue = "00000000";
        try {
            byte[] b = new byte[4];
            long value = block3Value;
            for (i = 3; i >= 0; i--) {
                b[i] = (byte) (value & 255); // 0xFF
                value >>= 8;
            }
            block3HexValue = Common.getHexString(b);
        } catch (Exception e) {
            // la valeur par défaut est conservée
        }

        // Must run before the switch: it sets typeProduit and the settings every later step reads
        // (quantiteUnite, accepteModeSansDate, bonus and bonus hour).
        this.getTypeProduit(nTag_Product_Num); //remplie la var typeProduit

        switch (typeProduit) {
            case 0: //A une période
                // Start day: 9 bits from the low nibble of byte 13 and the top 5 bits of byte 14.
                // It goes to bits 23-31 of block 4, with the year's low 3 bits in bits 20-22.
                nTag_Date_Validite_Jour = (EPCV1_KEY3[13] << 5 & 0x1E0) + (EPCV1_KEY3[14] >> 3 & 0x1F);

                this.block4Value = (nTag_Date_Validite_Jour & 511) << 23;
                this.block4Value |= (nTag_Date_Validite_Annee & 7) << 20;

                dDate_Fin_Validite_RFID = dDate_Debut_Validite_RFID;
                // Day offsets count from the season start in the tag's year. A year offset of 5
                // with day 20 gives the season start moved five years on and then 20 days later.
                this.dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, 0);
                sDateDebut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());

                // End day: 9 bits from the low 3 bits of byte 14 and the top 6 bits of byte 15. It
                // goes to bits 11-19, with the year's low 3 bits again in bits 8-10.
                nTag_Date_Validite_Jour = (EPCV1_KEY3[14] << 6 & 0x1C0) + (EPCV1_KEY3[15] >> 2 & 0x3F);
                this.block4Value |= ((nTag_Date_Validite_Jour & 511) << 11) | (((nTag_Date_Validite_Annee & 7) << 8));
                this.dDate_Fin_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, 0);
                sDate = DagDateFormat.format(this.dDate_Fin_Validite_RFID.getTime());
                break;

            case 1: //Par journée

                // When the low nibble of byte 13, all of byte 14 and the high nibble of byte 15
                // are zero, the tag holds no date. block 4 stays 0 and now stands in as the start;
                // checkProduct later sees day 0 and hour 0 and takes its dateless branch.
                if ((EPCV1_KEY3[13] & 0x0F) == 0 && (EPCV1_KEY3[14] & 0xFF) == 0 && (EPCV1_KEY3[15] & 0xF0) == 0)//pas de soldes
                {
                    this.block4Value = 0;

                    this.dDate_Debut_Validite_RFID = dCalendarNow;
                    sDateDebut = DagDateFormat.format(new Date());

                    nTag_Date_Validite_Jour = 0;
                    nTag_Date_Validite_Heure = 0;
                } else {
                    nTag_Date_Validite_Jour = (EPCV1_KEY3[13] << 5 & 0x1E0) + (EPCV1_KEY3[14] >> 3 & 0x1F);

                    this.block4Value = (nTag_Date_Validite_Jour & 511) << 23;

                    // 7-bit time field from the low 3 bits of byte 14 and the high nibble of byte
                    // 15. The all-ones value 127 is the balance marker.
                    nTag_Date_Validite_Heure = (EPCV1_KEY3[14] << 4 & 0x70) + (EPCV1_KEY3[15] >> 4 & 0x0F);

                    if (nTag_Date_Validite_Heure == 127)//si soldes
                    {
                        // 0x7FF000 sets bits 12-22, the 11-bit minute field of the 32-bit form.
                        // This matches the 0x7FF0 test the EPCV2 path applies to its 24-bit value.
                        this.block4Value |= 0x7FF000;
                    } else //si pas de soldes
                    {
                        this.block4Value |= nTag_Date_Validite_Heure << 12;
                    }

                    this.dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, 0);
                    sDateDebut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                }

                // The low nibble of byte 15 is the remaining-use counter, kept in bits 8-11.
                nTag_Date_Validite_Min_Number = EPCV1_KEY3[15] & 0x0F;

                this.block4Value |= (nTag_Date_Validite_Min_Number << 8);

                break;

            case 2://A une heure

                if ((EPCV1_KEY3[13] & 0x0F) == 0 && (EPCV1_KEY3[14] & 0xFF) == 0 && (EPCV1_KEY3[15] & 0xF0) == 0)//pas de soldes
                {
                    this.block4Value = 0;

                    this.dDate_Debut_Validite_RFID = dCalendarNow;
                    sDateDebut = DagDateFormat.format(new Date());
                    nTag_Date_Validite_Jour = 0;
                    nTag_Date_Validite_Heure = 0;
                } else {
                    nTag_Date_Validite_Jour = (EPCV1_KEY3[13] << 5 & 0x1E0) + (EPCV1_KEY3[14] >> 3 & 0x1F);

                    this.block4Value = (nTag_Date_Validite_Jour & 511) << 23;

                    nTag_Date_Validite_Heure = (EPCV1_KEY3[14] << 4 & 0x70) + (EPCV1_KEY3[15] >> 4 & 0x0F);

                    if (nTag_Date_Validite_Heure == 127)//si soldes
                    {
                        this.block4Value |= 0x7FF000;
                        // A balance carries no start time, so the start becomes 00:00 of the
                        // stored day.
                        nTag_Date_Validite_Heure = 0;
                    } else //si pas de soldes
                    {
                        // For this type the 7-bit field counts quarter hours, so it is turned into
                        // minutes: 40 gives 600, which is 10:00 on the start day.
                        nTag_Date_Validite_Heure *= 15;
                        this.block4Value |= nTag_Date_Validite_Heure << 12;
                    }

                    this.dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, nTag_Date_Validite_Heure);
                    sDateDebut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                }

                nTag_Date_Validite_Min_Number = EPCV1_KEY3[15] & 0x0F;
                // Bit 3 of byte 15 marks the dateless mode with an active balance. It is passed on
                // as bTag_Suspect and stored as bit 8, which is bit 0 of the 24-bit form and the
                // bit the EPCV2 path tests.
                if ((EPCV1_KEY3[15] & 0x08) != 0)//mode sans date
                {
                    bTag_Suspect = true;
                    this.block4Value |= 0x100;
                }

                break;

            case 3://Par points

                nTag_Date_Validite_Jour = (EPCV1_KEY3[13] << 5 & 0x1E0) + (EPCV1_KEY3[14] >> 3 & 0x1F);

                this.block4Value = (nTag_Date_Validite_Jour & 511) << 23;
                this.dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, 0, 0);
                sDateDebut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());

                // 11-bit point count from the low 3 bits of byte 14 and all of byte 15, so 0x02
                // and 0x10 give 528. The start is the season start of the tag's year.
                Nb_Points_RFID = (EPCV1_KEY3[14] << 8 & 0x700) + (EPCV1_KEY3[15] & 0xFF);

                this.block4Value |= ((Nb_Points_RFID) << 8);

                break;

            // Products this switch has no case for, including type 4, stop here with causeErreur
            // 0xFFFFFF. No check runs and both new block 4 values stay 0.
            default://Produit inconnu
                this.block4HexValue = "00000000";
                this.block5HexValue = "00000000";
                this.causeErreur = 0xFFFFFF;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotFound)) + "\n";

                return;
        }

        // Same big-endian split as block 3, now applied to the packed block 4.
        this.block4HexValue = "00000000";
        try {
            byte[] b = new byte[4];
            long value = block4Value;
            for (i = 3; i >= 0; i--) {
                b[i] = (byte) (value & 255); // 0xFF
                value >>= 8;
            }
            block4HexValue = Common.getHexString(b);
        } catch (Exception e) {
            // la valeur par défaut est conservée
        }

        // Bit 7 of byte 5 only chooses the text getBK5 reports; no check reads it.
        if ((EPCV1_KEY3[5] & 0x80) == 0)// Tag normal
        {
            this.block5HexValue = "00000000";
        } else // Tag suspect
        {
            this.block5HexValue = "10000000";
        }

        this.causeErreur = 0;
        // This path always passes true for bTag_Actif, so the not-active check never fires for
        // EPCV1 tags. sDateDebut and sDate are the formatted start and end used for display.
        this.checkProduct(nTag_Product_Num, nTag_Product_Comc, true, nTag_Date_Validite_Min_Number, nTag_Date_Validite_Jour, nTag_Date_Validite_Heure, bTag_Suspect, sDateDebut,
                sDate, dCalendarNow);
    }

    /**
     * Builds the ticket from EPCV2 bytes 12-15, 16-19 and 20-23 (blocks 3, 4 and 5) and runs the
     * checks inline. Compared with checkProduct, block 4 states are read from the stored bits,
     * type-2 windows mostly end 1 minute after the paid time instead of 15, type 4 is evaluated,
     * the blacklist is tested, and newBlock4ValueEPCV2 is never filled.
     */
    public DAGTicket(Context context, Calendar dDateDebutSaison, int nMoisDébutSaison, int nJourDébutSaison, JSONObject prnConfig, JSONObject prnBlacklist, JSONObject prnCarte, byte[] EPCV2,
                     byte[] Key_Dynamique, boolean bSansChiffrement, String numCheckPoint, boolean bConsult) {
        this.nomProduit = "";
        this.numeroProduit = "";
        this.typeProduit = -1;
        this.quantiteUnite = 1;
        this.Nb_Point_Portique = 1; //un point par passage
        this.listeCodesStationsAutorise = "";

        this.ctx = context;
        this.bConsult = bConsult;

        this.DagDateFormat = new SimpleDateFormat(ctx.getResources().getString(R.string.DateFormat));
        this.DagHeureFormat = new SimpleDateFormat(ctx.getResources().getString(R.string.TimeFormat));
        this.DagHeureOnlyFormat = new SimpleDateFormat(ctx.getResources().getString(R.string.TimeOnlyFormat));

        this.numCheckPoint = numCheckPoint;

        this.prnConfig = prnConfig;
        this.prnBlacklist = prnBlacklist;
        this.prnCarte = prnCarte;

        this.dDateDebutSaison = dDateDebutSaison;
        this.nMoisDébutSaison = nMoisDébutSaison;
        this.nJourDébutSaison = nJourDébutSaison;

        InfoProduit = "";

        Calendar dCalendarNow = new GregorianCalendar();

        // Arrays.copyOfRange pads with zero bytes past the end of the source, so a key shorter
        // than 4 bytes is zero-padded. An EPCV2 array shorter than 20 bytes makes one of the
        // copies throw.
        byte[] bKey = Arrays.copyOfRange(Key_Dynamique, 0, 4);
        byte[] bBlock3 = Arrays.copyOfRange(EPCV2, 12, 16);
        byte[] bBlock4 = Arrays.copyOfRange(EPCV2, 16, 20);
        byte[] bBlock5 = Arrays.copyOfRange(EPCV2, 20, 24);

        // With bSansChiffrement the block is used as copied. Otherwise it is combined with the key
        // bytes through Common.xor, and the same four key bytes are used for all three blocks.
        if (!bSansChiffrement) {
            decryptBlock = Common.xor(bBlock3, bKey);
        } else {
            decryptBlock = bBlock3;
        }

        try {
            // The hex string is taken before the reversal, so getBK3 shows the bytes in tag order.
            block3HexValue = Common.getHexString(decryptBlock);

            // Reverses the 4 bytes in place before Common.getUInt32, so the value is built from
            // the bytes in reverse tag order.
            for (int i = 0, j = decryptBlock.length - 1; i <= j; i++, j--) {
                byte tmp = decryptBlock[i];
                decryptBlock[i] = decryptBlock[j];
                decryptBlock[j] = tmp;
            }

            block3Value = Common.getUInt32(decryptBlock);

            bKey = Arrays.copyOfRange(Key_Dynamique, 0, 4);

            if (!bSansChiffrement) {
                decryptBlock = Common.xor(bBlock4, bKey);
            } else {
                decryptBlock = bBlock4;
            }

            block4HexValue = Common.getHexString(decryptBlock);

            for (int i = 0, j = decryptBlock.length - 1; i <= j; i++, j--) {
                byte tmp = decryptBlock[i];
                decryptBlock[i] = decryptBlock[j];
                decryptBlock[j] = tmp;
            }

            block4Value = Common.getUInt32(decryptBlock);
            // Drops the low byte. Every block 4 field below is then read from this 24-bit value:
            // day at bit 15, time at bit 4, and the counter or flag bits at the bottom.
            block4Value >>= 8;

            bKey = Arrays.copyOfRange(Key_Dynamique, 0, 4);

            if (!bSansChiffrement) {
                decryptBlock = Common.xor(bBlock5, bKey);
            } else {
                decryptBlock = bBlock5;
            }
            block5HexValue = Common.getHexString(decryptBlock);

            for (int i = 0, j = decryptBlock.length - 1; i <= j; i++, j--) {
                byte tmp = decryptBlock[i];
                decryptBlock[i] = decryptBlock[j];
                decryptBlock[j] = tmp;
            }

            // Now is the default start and end; the type cases replace them with dates from the
            // tag.
            this.dDate_Debut_Validite_RFID = dCalendarNow;
            this.dDate_Fin_Validite_RFID = dCalendarNow;

            String sDate = DagDateFormat.format(new Date());
            String sDateDebut;

            // Block 3 layout: product in bits 20-31, station code in bits 14-19, width flag at bit
            // 13, inactive flag at bit 12, year in bits 0-4. For 0x12348005: product 0x123, bit 13
            // clear so the code is 3 bits wide and equals 2, bit 12 clear so the tag is active,
            // year 5.
            int nTag_Product_Num = (int) ((block3Value >> 20) & 0xFFF);
            this.numeroProduit = String.valueOf(nTag_Product_Num);

            int nTag_Product_Comc;
            // With bit 13 clear only 3 code bits are kept; the EPCV1 path always sets this bit so
            // that all 6 are kept.
            if ((block3Value & 0x2000) == 0) {
                nTag_Product_Comc = (int) ((block3Value >> 14) & 7);
            } else {
                nTag_Product_Comc = (int) ((block3Value >> 14) & 0x3F);
            }

            boolean bTag_Actif = (block3Value & 0x1000) == 0;

            int nTag_Date_Validite_Annee = (int) (block3Value & 0x1F);
            int nTag_Date_Validite_Jour;
            int nTag_Date_Validite_Min_Number;

            this.getTypeProduit(nTag_Product_Num); //remplie la var typeProduit

            switch (typeProduit) {
                case 0://A une période
                    dDate_Fin_Validite_RFID = dDate_Debut_Validite_RFID;

                    // Start day in bits 15-23 and end day in bits 3-11. For 0x0A0290 these give
                    // days 20 and 82, both counted from the season start of the tag's year.
                    nTag_Date_Validite_Jour = (int) ((block4Value >> 15) & 511);
                    dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, 0);
                    sDateDebut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());

                    nTag_Date_Validite_Jour = (int) ((block4Value >> 3) & 511);
                    dDate_Fin_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, 0);
                    sDate = DagDateFormat.format(dDate_Fin_Validite_RFID.getTime());

                    nTag_Date_Validite_Min_Number = 0;
                    break;

                case 1://Par journée
                    // A zero block 4 means no date stored yet. Now stands in as the start, and the
                    // dateless branch further down decides the outcome.
                    if (block4Value != 0) {
                        nTag_Date_Validite_Jour = (int) ((block4Value >> 15) & 511);
                        dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, 0);
                        sDateDebut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
                    } else {
                        dDate_Debut_Validite_RFID = dCalendarNow;
                        sDateDebut = DagDateFormat.format(new Date());
                    }

                    // The low 4 bits are the remaining-use counter.
                    nTag_Date_Validite_Min_Number = (int) (block4Value & 15);
                    break;

                case 2://A une heure
                    if (block4Value != 0) {
                        nTag_Date_Validite_Jour = (int) ((block4Value >> 15) & 511);
                        // 11-bit minute of day in bits 4-14. 20<<15 + 600<<4 = 664960 reads as day
                        // 20 at 10:00.
                        int nTag_Date_Validite_Min = (int) ((block4Value >> 4) & 2047);

                        // 2047 is the balance marker and counts as 00:00.
                        if (nTag_Date_Validite_Min == 2047)//si soldes
                        {
                            nTag_Date_Validite_Min = 0;
                        }

                        dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, nTag_Date_Validite_Min);
                        sDateDebut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
                    } else {
                        dDate_Debut_Validite_RFID = dCalendarNow;
                        sDateDebut = DagDateFormat.format(new Date());
                    }

                    nTag_Date_Validite_Min_Number = (int) (block4Value & 15);
                    break;

                case 3://Par points
                    dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, 0, 0);
                    sDateDebut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());

                    // 15-bit point count in bits 0-14, just below the day field.
                    Nb_Points_RFID = (int) (block4Value & 32767);

                    nTag_Date_Validite_Min_Number = 0;
                    break;

                case 4://Plage horaire
                    // Time band: start day in bits 15-23, start quarter in bits 8-14 and end
                    // quarter in bits 1-7, each multiplied by 15 to give minutes. Quarters 36 and
                    // 68 give 09:00 to 17:00.
                    nTag_Date_Validite_Jour = (int) ((block4Value >> 15) & 511);
                    dDate_Debut_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, (int) ((block4Value >> 8) & 127) * 15);
                    sDateDebut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());

                    //la fin de plage peut tomber le lendemain
                    if ((block4Value & 1) != 0) {
                        // Bit 0 moves the end to the next day, for bands that run past midnight
                        // such as 22:00 to 02:00.
                        nTag_Date_Validite_Jour++;
                    }
                    dDate_Fin_Validite_RFID = getDAGDate(nTag_Date_Validite_Annee, nTag_Date_Validite_Jour, (int) ((block4Value >> 1) & 127) * 15);

                    nTag_Date_Validite_Min_Number = 0;
                    break;

                // Same early stop as in the EPCV1 path; the blacklist test is skipped as well.
                default://Produit inconnu
                    this.causeErreur = 0xFFFFFF;
                    this.block4HexValue = "00000000";
                    this.block5HexValue = "00000000";
                    this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotFound)) + "\n";

                    return;
            }

            this.causeErreur = 0;

            // Calendar rule. For a by-day ticket with uses left whose start is not today, only
            // today needs to be an allowed day. Otherwise the pass fails only when neither the
            // start day nor today is allowed. CheckCalendrier returns 0 for a day that is not
            // allowed.
            if ((this.typeProduit == 1) && (nTag_Date_Validite_Min_Number > 0)
                    && ((this.dDate_Debut_Validite_RFID.get(GregorianCalendar.MONTH) != dCalendarNow.get(GregorianCalendar.MONTH)) || (this.dDate_Debut_Validite_RFID.get(GregorianCalendar.DATE) != dCalendarNow.get(GregorianCalendar.DATE)))) {
                if (CheckCalendrier(nTag_Product_Num, dCalendarNow) == 0) {
                    this.causeErreur |= 0x10000001;
                    this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedToday)) + "\n";
                }
            } else if (CheckCalendrier(nTag_Product_Num, this.dDate_Debut_Validite_RFID) == 0 && CheckCalendrier(nTag_Product_Num, dCalendarNow) == 0) {
                this.causeErreur |= 0x10000001;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedToday)) + "\n";
            }

            // The product must list this checkpoint in Produit_Passage_Autorise.
            if (!checkProduitAutorise(nTag_Product_Num)) {
                this.causeErreur |= 0x10000040;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedOnDetectionPoint)) + "\n";
            }

            // Today's allowed hours: 24 hex digits, one per hour. Within a digit, bit 0x8 covers
            // minutes 00-14 and bit 0x1 covers minutes 45-59.
            this.Heure_Autorisee = getHeureAutorise(nTag_Product_Num);

            int nCompteurHeure = 0;

            // Fixed date used only as a clock that starts at 00:00; only its time of day is
            // formatted. 24 digits of 4 bits advance it 96 times by 15 minutes, through one whole
            // day.
            Calendar dCalendarHeure = new GregorianCalendar(2013, 04, 1, 0, 0, 0);
            int nEtat = 0;

            this.Erreur_Complementaire_Horaire_Validite = "";

            // Turns the bit grid into time ranges. Each change from 0 to 1 writes a start, and
            // each change from 1 to 0 writes " > end" and a line break. Digit C at hour 8 gives
            // "08:00 > 08:30". A range still open at the last quarter of the day gets no end text.
            while (nCompteurHeure < 24) {
                int nValeurHeure = 0;
                try {
                    // A string shorter than 24 characters makes substring throw, and that
                    // exception leaves this constructor. A non-hex character only leaves that hour
                    // at 0.
                    nValeurHeure = Integer.valueOf(Heure_Autorisee.substring(nCompteurHeure, nCompteurHeure + 1), 16);
                } catch (NumberFormatException nfe) {
                    // caractère non hexadécimal : aucun quart d'heure autorisé
                }

                for (int nParcoursBits = 8; nParcoursBits != 0; nParcoursBits >>= 1) {
                    if ((nValeurHeure & (nParcoursBits)) == 0) {
                        if (nEtat != 0) {
                            Erreur_Complementaire_Horaire_Validite += " > " + DagHeureOnlyFormat.format(dCalendarHeure.getTime()) + "\n";
                            nEtat = 0;
                        }
                    } else {
                        if (nEtat != 1) {
                            Erreur_Complementaire_Horaire_Validite += DagHeureOnlyFormat.format(dCalendarHeure.getTime());
                            nEtat = 1;
                        }
                    }

                    dCalendarHeure.add(Calendar.MINUTE, 15);
                }

                nCompteurHeure++;
            }
            // Empty after the loop means no quarter hour of today is allowed.
            if (Erreur_Complementaire_Horaire_Validite == "") {
                Erreur_Complementaire_Horaire_Validite = "jamais";
            }

            nCompteurHeure = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY);

            Heure_Autorisee = Heure_Autorisee.substring(nCompteurHeure, nCompteurHeure + 1);
            Heure_Autorisee_Decimale = Integer.valueOf(Heure_Autorisee, 16);
            nCompteurHeure = dCalendarNow.get(GregorianCalendar.MINUTE);

            // Tests the current quarter against the current hour's digit. At 10:40, minute/15 = 2
            // selects mask 0x02, so digit C (1100) refuses the pass. Unlike the loop, a non-hex
            // digit here throws out of the constructor.
            if (((Heure_Autorisee_Decimale) & (0x08 >> (nCompteurHeure / 15))) == 0) {
                this.causeErreur |= 0x10000004;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.TimeNotAllowed)) + "\n";
            }

            // Fills dateDebutValidite and dateFinValidite. If the product has no entry they stay
            // null, and the comparison below then throws.
            getDateAutorise(nTag_Product_Num);

            if ((dCalendarNow.getTimeInMillis() < this.dateDebutValidite.getTimeInMillis())
                    || (dCalendarNow.getTimeInMillis() > this.dateFinValidite.getTimeInMillis()))//Pas dans la validité temporelle
            {
                this.causeErreur |= 0x10000008;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.PeriodNotAllowed)) + "\n";
            }

            // The sale period text is filled whether or not the check failed.
            Erreur_Complementaire_Periode_Validite = DagDateFormat.format(dateDebutValidite.getTime()) + " > " + DagDateFormat.format(dateFinValidite.getTime());

            // Exact match of the tag's code against the comma-separated list: "3,12" accepts 12
            // but not 1, and an empty list accepts nothing.
            getCodeSiteAutorise(nTag_Product_Num);

            if (Arrays.asList(listeCodesStationsAutorise.split(",")).contains(String.valueOf(nTag_Product_Comc)) == false)//Si produit ne correspond pas à la station
            {
                this.causeErreur |= 0x10000010;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedOnResort)) + "\n";
            }

            // Bit 12 of block 3, when set, marks the tag inactive.
            if (!bTag_Actif) {
                this.causeErreur |= 0x10000200;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotActive)) + "\n";
            }

            // Per-type checks that also build the next block 4. A branch that grants a pass sets
            // newBlock4Value, the action flag and bit 0x80000000; a refusing branch only adds
            // error flags and texts.
            switch (typeProduit) {
                case 0://A une période
                    // The stored end is 00:00 of the end day, and any later instant counts as past
                    // it.
                    if ((dCalendarNow.getTimeInMillis() < this.dDate_Debut_Validite_RFID.getTimeInMillis()) || (dCalendarNow.getTimeInMillis() > this.dDate_Fin_Validite_RFID.getTimeInMillis())) {
                        causeErreur |= 0x10000020;
                        InfoProduit += String.format(ctx.getResources().getString(R.string.ProductOutOfValidityDate)) + "\n";
                    }

                    Info_Complementaire_Debut = sDateDebut;
                    Info_Complementaire_Fin = sDate;
                    Erreur_Complementaire_Date_Validite = Info_Complementaire_Debut + " > " + Info_Complementaire_Fin;
                    // A period ticket is written back unchanged, in its 24-bit form.
                    newBlock4Value = block4Value;
                    InfoProduit += String.format(ctx.getResources().getString(R.string.ValidFromTo), Info_Complementaire_Debut, Info_Complementaire_Fin) + "\n";

                    break;

                case 1://Par journée
                    // No date stored. With accepteModeSansDate the day is stamped now with counter
                    // 0; otherwise the pass is refused without adding an InfoProduit line.
                    if (block4Value == 0) //mode sans date
                    {
                        if (accepteModeSansDate > 0) {
                            // Whole days since dDateDebutSaison, truncated, so 45.6 days gives 45.
                            // At 14:30 nMinuteJour is 870, and 45<<15 + 870<<4 = 0x16B660. The
                            // 0xFF8000 mask keeps 9 bits, so the day index wraps after 511.
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());

                            nFlagActionAccusePanierVirtuel = 10;
                            causeErreur |= 0x80000000;
                        } else {
                            causeErreur |= 0x10000100;
                        }
                    } else if ((block4Value & 0x7FF0) == 32752) //solde
                    {
                        // Balance: usable from the stored start onward. The day is stamped now and
                        // one use is taken from the counter when any is left.
                        if (dCalendarNow.getTimeInMillis() >= this.dDate_Debut_Validite_RFID.getTimeInMillis()) {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);

                            if (nTag_Date_Validite_Min_Number != 0)//Y a-t-il des soldes?
                            {
                                // (counter - 1) & 15: a counter of 3 is written back as 2.
                                newBlock4Value += (nTag_Date_Validite_Min_Number - 1) & 15;
                            }
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());

                            nFlagActionAccusePanierVirtuel = 10;
                            causeErreur |= 0x80000000;
                        } else {
                            causeErreur |= 0x10004000;//non.valide.qu.a.partir.de
                        }
                    } else//si pas soldes
                    {
                        // No balance: the stored day grants quantiteUnite days from its 00:00, so
                        // 3 days from day D cover D 00:00 to D+3 00:00. dNewDateFin and
                        // dDate_Fin_Validite_RFID are the same object here, so the add moves both.
                        dNewDateFin = new GregorianCalendar();
                        dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                        this.dDate_Fin_Validite_RFID = dNewDateFin;
                        this.dDate_Fin_Validite_RFID.add(Calendar.DATE, quantiteUnite);

                        if ((dCalendarNow.getTimeInMillis() < this.dDate_Debut_Validite_RFID.getTimeInMillis()) || (dCalendarNow.getTimeInMillis() > this.dDate_Fin_Validite_RFID.getTimeInMillis())) {
                            // Outside that window, a use left on the counter restarts the validity
                            // today with the counter reduced by one. Without one the pass is
                            // refused.
                            if (nTag_Date_Validite_Min_Number == 0) {
                                causeErreur |= 0x10000020;
                                InfoProduit += String.format(ctx.getResources().getString(R.string.NoMoreDayCredit)) + "\n";
                            } else {
                                int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                                int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                                newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                                newBlock4Value += (nTag_Date_Validite_Min_Number - 1) & 15;
                                this.dDate_Debut_Validite_RFID = dCalendarNow;
                                dNewDateDebut = new GregorianCalendar();
                                dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                dNewDateFin = new GregorianCalendar();
                                dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                this.dDate_Fin_Validite_RFID = dNewDateFin;

                                // Flag 0 when the use just taken was the last one, 15 otherwise.
                                if ((nTag_Date_Validite_Min_Number - 1) == 0) {
                                    nFlagActionAccusePanierVirtuel = 0;
                                } else {
                                    nFlagActionAccusePanierVirtuel = 15;
                                }

                                causeErreur |= 0x80000000;
                            }
                        }
                    }

                    // Display shows the start day alone, or, when quantiteUnite > 1, the start to
                    // start + quantiteUnite - 1 days, so 3 days from D shows D to D+2. In that
                    // case dDate_Fin_Validite_RFID is reset to the last day.
                    Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
                    Info_Complementaire_Fin = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());

                    if (quantiteUnite > 1) {
                        dNewDateFin = new GregorianCalendar();
                        dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                        this.dDate_Fin_Validite_RFID = dNewDateFin;
                        this.dDate_Fin_Validite_RFID.add(Calendar.DATE, quantiteUnite - 1);

                        Info_Complementaire_Fin = DagDateFormat.format(this.dDate_Fin_Validite_RFID.getTime());

                        InfoProduit += String.format(ctx.getResources().getString(R.string.ValidFromTo), Info_Complementaire_Debut, Info_Complementaire_Fin) + "\n";
                    } else {
                        InfoProduit += String.format(ctx.getResources().getString(R.string.ValidOn), Info_Complementaire_Debut) + "\n";
                    }

                    // Any new end computed above is moved to 23:59:59 of its day, making that
                    // whole day valid.
                    if (dNewDateFin != null) {
                        dNewDateFin = new GregorianCalendar(dNewDateFin.get(GregorianCalendar.YEAR), dNewDateFin.get(GregorianCalendar.MONTH), dNewDateFin.get(GregorianCalendar.DATE), 23, 59, 59);
                    }

                    Erreur_Complementaire_Date_Validite = Info_Complementaire_Debut;

                    Erreur_Complementaire_A_Partir_Du = Info_Complementaire_Debut;

                    break;

                case 2://A une heure
                    // By-time ticket. The window runs quantiteUnite minutes plus one from its
                    // start, so 120 from 10:00 ends at 12:01. A dateless tag starts the window now
                    // when accepteModeSansDate allows; otherwise it is refused with a message.
                    if (block4Value == 0) //mode sans date
                    {
                        if (accepteModeSansDate > 0) {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                            dNewDateFin.add(Calendar.MINUTE, 1);

                            dDate_Limite_RFID = new GregorianCalendar();
                            dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                            nFlagActionAccusePanierVirtuel = 15;
                            causeErreur |= 0x80000000;

                            this.dDate_Fin_Validite_RFID = dNewDateFin;

                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Info_Complementaire_Fin = getSoldeTime();
                        } else {
                            causeErreur |= 0x10000100;
                            InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAcceptZeroDayMode)) + "\n";
                        }
                    } else if ((block4Value & 1) == 1) //mode sans date (solde actif)
                    {
                        // Bit 0 set means dateless with an active balance. The window restarts now
                        // once now has reached the stored start. Before that, the window from the
                        // stored start is still computed for display and the pass is refused as
                        // not yet valid.
                        if ((dCalendarNow.getTimeInMillis() >= dDate_Debut_Validite_RFID.getTimeInMillis())) //Date actuelle après la date de début du produit
                        {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                            dNewDateFin.add(Calendar.MINUTE, 1);

                            dDate_Limite_RFID = new GregorianCalendar();
                            dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                            nFlagActionAccusePanierVirtuel = 15;
                            causeErreur |= 0x80000000;

                            this.dDate_Fin_Validite_RFID = dNewDateFin;

                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Info_Complementaire_Fin = getSoldeTime();
                        } else {
                            causeErreur |= 0x10004000;//non.valide.qu.a.partir.de
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                            dNewDateFin.add(Calendar.MINUTE, 1);

                            dDate_Limite_RFID = new GregorianCalendar();
                            dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                            this.dDate_Fin_Validite_RFID = dNewDateFin;

                            Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(dDate_Debut_Validite_RFID.getTime());
                            Erreur_Complementaire_A_Partir_Du = Info_Complementaire_Debut;
                            Info_Complementaire_Fin = DagDateFormat.format(dNewDateFin.getTime()) + " " + DagHeureFormat.format(dNewDateFin.getTime());

                            this.InfoProduit += String.format(ctx.getResources().getString(R.string.NotRightDay)) + "\n";
                        }
                    } else if ((block4Value & 0x7FF0) == 32752) //solde
                    {
                        // Balance: the window restarts now, but only on the stored start day; both
                        // DAY_OF_YEAR and YEAR must match.
                        if (dCalendarNow.get(GregorianCalendar.DAY_OF_YEAR) == this.dDate_Debut_Validite_RFID.get(GregorianCalendar.DAY_OF_YEAR) && dCalendarNow.get(GregorianCalendar.YEAR) == this.dDate_Debut_Validite_RFID.get(GregorianCalendar.YEAR)) {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                            dNewDateFin.add(Calendar.MINUTE, 1);

                            nFlagActionAccusePanierVirtuel = 15;
                            causeErreur |= 0x80000000;

                            dDate_Limite_RFID = new GregorianCalendar();
                            dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                            this.dDate_Fin_Validite_RFID = dNewDateFin;

                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Info_Complementaire_Fin = getSoldeTime();
                        } else {
                            causeErreur |= 0x10004000;//non.valide.qu.a.partir.de

                            Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
                            Info_Complementaire_Fin = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
                            //On set la variable spéciale Heure pour que le test d'entrée dans le panier , visuellement, puisse afficher l'heure de début de panier
                            Erreur_Complementaire_A_Partir_Du = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());

                            this.InfoProduit += String.format(ctx.getResources().getString(R.string.NotRightDay)) + "\n";
                        }
                    } else //Mode référencé avec dates
                    {
                        // Dated ticket, usable only on its stored day. A start of exactly 00:00 is
                        // handled like the dateless mode and restarts the window now.
                        if (dCalendarNow.get(GregorianCalendar.DAY_OF_YEAR) == this.dDate_Debut_Validite_RFID.get(GregorianCalendar.DAY_OF_YEAR) && dCalendarNow.get(GregorianCalendar.YEAR) == this.dDate_Debut_Validite_RFID.get(GregorianCalendar.YEAR)) {
                            int nHourStart = dDate_Debut_Validite_RFID.get(GregorianCalendar.HOUR_OF_DAY);
                            int nMinStart = dDate_Debut_Validite_RFID.get(GregorianCalendar.MINUTE);

                            if ((nHourStart == 0) && (nMinStart == 0)) //mode sans date (possible avec solde actif en plus ?)
                            {
                                int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                                int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                                newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                                this.dDate_Debut_Validite_RFID = dCalendarNow;
                                dNewDateDebut = new GregorianCalendar();
                                dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                dNewDateFin = new GregorianCalendar();
                                dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                                dNewDateFin.add(Calendar.MINUTE, 1);

                                this.dDate_Fin_Validite_RFID = dNewDateFin;

                                dDate_Limite_RFID = new GregorianCalendar();
                                dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                                Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                                Info_Complementaire_Fin = quantiteUnite + " minutes";
                                Erreur_Complementaire_Plage_Horaire = Info_Complementaire_Debut;

                                nFlagActionAccusePanierVirtuel = 15;
                                causeErreur |= 0x80000000;
                            } else {
                                // Start still ahead today: refused, with dDate_Limite_RFID set for
                                // display and without the extra minute.
                                if (this.dDate_Debut_Validite_RFID.getTimeInMillis() > dCalendarNow.getTimeInMillis()) {
                                    dDate_Limite_RFID = new GregorianCalendar();
                                    dDate_Limite_RFID.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                    dDate_Limite_RFID.add(Calendar.MINUTE, quantiteUnite);

                                    causeErreur |= 0x10001000;
                                    Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(dDate_Debut_Validite_RFID.getTime());
                                    Erreur_Complementaire_Plage_Horaire = Info_Complementaire_Debut;
                                } else {
                                    dDate_Limite_RFID = new GregorianCalendar();
                                    dDate_Limite_RFID.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                    dDate_Limite_RFID.add(Calendar.MINUTE, quantiteUnite);

                                    // Bonus example: with produitBonus 25 and produitHeureMaxBonus
                                    // 12, a 120-minute window starting at 09:00 gets 120*25/100 =
                                    // 30 more minutes and ends at 11:31 once the extra minute is
                                    // added. A start at 12:00 or later gets no bonus, and the
                                    // integer division drops fractions.
                                    if (produitBonus != 0) {
                                        if (this.dDate_Debut_Validite_RFID.get(Calendar.HOUR_OF_DAY) < produitHeureMaxBonus) {
                                            dDate_Limite_RFID.add(Calendar.MINUTE, quantiteUnite * produitBonus / 100);
                                        }
                                    }

                                    dDate_Limite_RFID.add(Calendar.MINUTE, 1);

                                    // Past the limit the pass is refused and the over-dated text
                                    // is built. Otherwise the pass is allowed and the minutes left
                                    // are shown, but no new block 4 is prepared.
                                    if (dDate_Limite_RFID.getTimeInMillis() < dCalendarNow.getTimeInMillis()) {
                                        causeErreur |= 0x10001000;//produit.hors.du.lapse.de.temps
                                        this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductOutOfTime)) + "\n";
                                        Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
                                        Info_Complementaire_Fin = DagDateFormat.format(dDate_Limite_RFID.getTime()) + " " + DagHeureOnlyFormat.format(dDate_Limite_RFID.getTime());
                                        Erreur_Complementaire_Plage_Horaire = String.format(ctx.getResources().getString(R.string.OverDatedTimeProduct), DagDateFormat.format(dDate_Debut_Validite_RFID.getTime()),
                                                DagHeureOnlyFormat.format(dDate_Debut_Validite_RFID.getTime()), DagHeureOnlyFormat.format(dDate_Limite_RFID.getTime()));
                                    } else {
                                        Info_Complementaire_Fin = getSoldeTime();
                                        Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
                                    }
                                }
                            }
                        } else {
                            causeErreur |= 0x10001000;
                            Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(dDate_Debut_Validite_RFID.getTime());
                            Erreur_Complementaire_Plage_Horaire = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
                            this.InfoProduit += String.format(ctx.getResources().getString(R.string.NotRightDay)) + "\n";
                        }
                    }

                    // The success text appears only when no bit other than 0x80000000 is set. It
                    // formats dDate_Limite_RFID, which every branch ending without an error has
                    // set.
                    if ((causeErreur == 0) || (causeErreur == 0x80000000)) {
                        InfoProduit += String.format(ctx.getResources().getString(R.string.ValidOnTime), Info_Complementaire_Debut, DagHeureOnlyFormat.format(dDate_Limite_RFID.getTime()), Info_Complementaire_Fin) + "\n";
                    } else {
                        InfoProduit += Erreur_Complementaire_Plage_Horaire + "\n";
                    }
                    break;

                case 3://Produit par point
                    Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());

                    // Points ticket: needs a start not before dDateDebutSaison and at least
                    // Nb_Point_Portique points. The value 0x90000400 also carries bit 31.
                    if (dDate_Debut_Validite_RFID.getTimeInMillis() >= dDateDebutSaison.getTimeInMillis())//Si la date est postérieure au début de saison
                    {
                        if (Nb_Points_RFID < Nb_Point_Portique) //Il n'y a plus de crédit de point disponible
                        {
                            if (Nb_Points_RFID < 2) {
                                Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " point";
                            } else {
                                Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " points";
                            }

                            Erreur_Complementaire_Solde_Point = Info_Complementaire_Fin;

                            InfoProduit += String.format(ctx.getResources().getString(R.string.NoMorePointLeft)) + "\n";
                            causeErreur |= 0x90000400; // plus de crédit de point
                        } else //il reste des points
                        {
                            if (Nb_Points_RFID < 2) {
                                Info_Complementaire_Initiale = String.valueOf(Nb_Points_RFID) + " point";
                            } else {
                                Info_Complementaire_Initiale = String.valueOf(Nb_Points_RFID) + " points";
                            }

                            InfoProduit += String.format(ctx.getResources().getString(R.string.NumberOfPointBefore)) + Info_Complementaire_Initiale + "\n";

                            if (!bConsult) {
                                Nb_Points_RFID -= Nb_Point_Portique; //On décrémente du nombre de points au niveau du micro-calculateur
                            }

                            // New block 4: today's day index in bits 15-23 with the remaining
                            // points below. 528 points read on day 45 are written back as 45<<15 +
                            // 527.
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            newBlock4Value = ((nNbJour) << 15) & 0xFF8000;

                            if (Nb_Points_RFID < 2) {
                                Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " point";
                            } else {
                                Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " points";
                            }
                            InfoProduit += String.format(ctx.getResources().getString(R.string.NumberOfPointLeft)) + Info_Complementaire_Fin + "\n";

                            newBlock4Value += Nb_Points_RFID & 32767;
                            nFlagActionAccusePanierVirtuel = 16;

                            causeErreur |= 0x80000000;
                        }
                    } else //non.valide.qu.a.partir.de
                    {
                        if (Nb_Points_RFID < 2) {
                            Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " point";
                        } else {
                            Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " points";
                        }

                        causeErreur |= 0x10004008;
                        this.InfoProduit += String.format(ctx.getResources().getString(R.string.NotRightDay)) + "\n";
                        Erreur_Complementaire_A_Partir_Du = Info_Complementaire_Debut;
                    }
                    break;

                case 4://Plage horaire
                    // Time band: a zero block 4 is refused. Otherwise now must lie between the
                    // start and end decoded above, both limits included.
                    if (block4Value == 0) {
                        causeErreur |= 0x10000100;
                    } else {
                        Info_Complementaire_Debut = DagDateFormat.format(dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(dDate_Debut_Validite_RFID.getTime());
                        Info_Complementaire_Fin = DagDateFormat.format(dDate_Fin_Validite_RFID.getTime()) + " " + DagHeureFormat.format(dDate_Fin_Validite_RFID.getTime());

                        if ((dCalendarNow.getTimeInMillis() < dDate_Debut_Validite_RFID.getTimeInMillis()) || (dCalendarNow.getTimeInMillis() > dDate_Fin_Validite_RFID.getTimeInMillis())) {
                            causeErreur |= 0x10001000;
                            InfoProduit += String.format(ctx.getResources().getString(R.string.ProduitOutOfTimeBand)) + "\n";
                        }
                    }
                    break;
            }

            //Test carte blacklist
            if (checkBlacklist(Key_Dynamique)) {
                // The whole Key_Dynamique array, as uppercase hex, is compared with each blacklist
                // serial. This runs for every known product, after the per-type checks.
                causeErreur |= 0x10000800;
            }
        } catch (IOException e) {
            // Only IOException, thrown by the Common calls, is caught here. Other runtime
            // exceptions, such as a short hour string or missing product dates, reach the caller.
            e.printStackTrace();
        }
    }

    /**
     * Runs the checks and builds the new block values for the EPCV1 path, using the fields its
     * constructor decoded. Block 4 states come from the passed day, hour and bTag_Suspect values
     * rather than stored bits, type-2 windows get 15 extra minutes, and newBlock4ValueEPCV2 is
     * filled beside newBlock4Value.
     */
    private void checkProduct(int nTag_Product_Num, int nTag_Product_Comc, boolean bTag_Actif, int nTag_Date_Validite_Min_Number, int nTag_Date_Validite_Jour, int nTag_Date_Validite_Heure, boolean bTag_Suspect, String sDate1, String sDate2, Calendar dCalendarNow) {
        try {
            // Starts from no error; every check below only ORs bits in.
            this.causeErreur = 0;

            // Same calendar rule as the EPCV2 constructor, written as nested tests.
            if ((this.typeProduit == 1) && (nTag_Date_Validite_Min_Number > 0)) {
                if ((this.dDate_Debut_Validite_RFID.get(GregorianCalendar.MONTH) != dCalendarNow.get(GregorianCalendar.MONTH)) || (this.dDate_Debut_Validite_RFID.get(GregorianCalendar.DATE) != dCalendarNow.get(GregorianCalendar.DATE))) {
                    if (CheckCalendrier(nTag_Product_Num, dCalendarNow) == 0) {
                        this.causeErreur |= 0x10000001;
                        this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedToday)) + "\n";
                    }
                } else if (CheckCalendrier(nTag_Product_Num, this.dDate_Debut_Validite_RFID) == 0) {
                    if (CheckCalendrier(nTag_Product_Num, dCalendarNow) == 0) {
                        this.causeErreur |= 0x10000001;
                        this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedToday)) + "\n";
                    }
                }
            } else if (CheckCalendrier(nTag_Product_Num, this.dDate_Debut_Validite_RFID) == 0 && CheckCalendrier(nTag_Product_Num, dCalendarNow) == 0) {
                this.causeErreur |= 0x10000001;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedToday)) + "\n";
            }

            if (!checkProduitAutorise(nTag_Product_Num)) {
                this.causeErreur |= 0x10000040;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedOnDetectionPoint)) + "\n";
            }

            // Allowed hours and their range texts are built as in the EPCV2 constructor. Here a
            // string shorter than 24 characters, or a non-hex digit for the current hour, ends in
            // the catch at the bottom.
            this.Heure_Autorisee = getHeureAutorise(nTag_Product_Num);

            int nCompteurHeure = 0;

            Calendar dCalendarHeure = new GregorianCalendar(2013, 04, 1, 0, 0, 0);
            int nEtat = 0;

            this.Erreur_Complementaire_Horaire_Validite = "";

            while (nCompteurHeure < 24) {
                int nValeurHeure = 0;
                try {
                    nValeurHeure = Integer.valueOf(Heure_Autorisee.substring(nCompteurHeure, nCompteurHeure + 1), 16);
                } catch (NumberFormatException nfe) {
                    // caractère non hexadécimal : aucun quart d'heure autorisé
                }

                for (int nParcoursBits = 8; nParcoursBits != 0; nParcoursBits >>= 1) {
                    if ((nValeurHeure & (nParcoursBits)) == 0) {
                        if (nEtat != 0) {
                            Erreur_Complementaire_Horaire_Validite += " > " + DagHeureOnlyFormat.format(dCalendarHeure.getTime()) + "\n";
                            nEtat = 0;
                        }
                    } else {
                        if (nEtat != 1) {
                            Erreur_Complementaire_Horaire_Validite += DagHeureOnlyFormat.format(dCalendarHeure.getTime());
                            nEtat = 1;
                        }
                    }

                    dCalendarHeure.add(Calendar.MINUTE, 15);
                }

                nCompteurHeure++;
            }
            if (Erreur_Complementaire_Horaire_Validite == "") {
                Erreur_Complementaire_Horaire_Validite = "jamais";
            }

            nCompteurHeure = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY);

            Heure_Autorisee = Heure_Autorisee.substring(nCompteurHeure, nCompteurHeure + 1);
            Heure_Autorisee_Decimale = Integer.valueOf(Heure_Autorisee, 16);
            nCompteurHeure = dCalendarNow.get(GregorianCalendar.MINUTE);

            // Quarter-hour test on the current hour's digit, with the same masks as the EPCV2
            // path.
            if (((Heure_Autorisee_Decimale) & (0x08 >> (nCompteurHeure / 15))) == 0) {
                this.causeErreur |= 0x10000004;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.TimeNotAllowed)) + "\n";
            }

            // Missing product dates leave the fields null, and the comparison then throws into the
            // catch below.
            getDateAutorise(nTag_Product_Num);

            if ((dCalendarNow.getTimeInMillis() < this.dateDebutValidite.getTimeInMillis())
                    || (dCalendarNow.getTimeInMillis() > this.dateFinValidite.getTimeInMillis()))//Pas dans la validité temporelle
            {
                this.causeErreur |= 0x10000008;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.PeriodNotAllowed)) + "\n";
            }

            Erreur_Complementaire_Periode_Validite = DagDateFormat.format(dateDebutValidite.getTime()) + " > " + DagDateFormat.format(dateFinValidite.getTime());

            getCodeSiteAutorise(nTag_Product_Num);

            if (Arrays.asList(listeCodesStationsAutorise.split(",")).contains(String.valueOf(nTag_Product_Comc)) == false)//Si produit ne correspond pas à la station
            {
                this.causeErreur |= 0x10000010;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAllowedOnResort)) + "\n";
            }

            if (!bTag_Actif) {
                this.causeErreur |= 0x10000200;
                this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotActive)) + "\n";
            }

            // Cleared so that a refused pass leaves both new values at 0.
            newBlock4Value = 0;
            newBlock4ValueEPCV2 = 0;

            switch (typeProduit) {
                case 0://A une période
                    if ((dCalendarNow.getTimeInMillis() < this.dDate_Debut_Validite_RFID.getTimeInMillis()) || (dCalendarNow.getTimeInMillis() > this.dDate_Fin_Validite_RFID.getTimeInMillis())) {
                        causeErreur |= 0x10000020;
                        InfoProduit += String.format(ctx.getResources().getString(R.string.ProductOutOfValidityDate)) + "\n";
                    }

                    Info_Complementaire_Debut = sDate1;
                    Info_Complementaire_Fin = sDate2;
                    Erreur_Complementaire_Date_Validite = Info_Complementaire_Debut + " > " + Info_Complementaire_Fin;
                    // block4Value holds the 32-bit form: 24 bits for block 4, the V1 layout for the EPC
                    newBlock4Value = block4Value >> 8;
                    // The EPCV2 form keeps both day fields and drops the years: start in bits
                    // 11-19, end in bits 2-10. Days 20 and 82 give 20<<11 | 82<<2 = 41288.
                    newBlock4ValueEPCV2 = (block4Value >> 23 & 511) << 11 | (block4Value >> 11 & 511) << 2;
                    InfoProduit += String.format(ctx.getResources().getString(R.string.ValidFromTo), Info_Complementaire_Debut, Info_Complementaire_Fin) + "\n";

                    break;

                case 1://Par journée
                    // Day and hour are both 0 only when the tag held no date bits at all, because
                    // the constructor decodes exactly the bits it tested for zero.
                    if (nTag_Date_Validite_Jour == 0 && nTag_Date_Validite_Heure == 0) //mode sans date
                    {
                        if (accepteModeSansDate > 0) {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            // The EPCV2 form keeps the same day in bits 11-19 but only the quarter
                            // hour in bits 4-10. Day 45 at 14:30 gives 45<<11 + 58<<4 = 0x16BA0.
                            newBlock4ValueEPCV2 = ((nNbJour << 11) & 0xFF800) + (((nMinuteJour / 15) & 127) << 4);
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());

                            nFlagActionAccusePanierVirtuel = 10;
                            causeErreur |= 0x80000000;
                        } else {
                            causeErreur |= 0x10000100;
                        }
                    } else if (nTag_Date_Validite_Heure == 127) //solde
                    {
                        // Balance, marked by 127 in the time field: usable from the stored start
                        // onward.
                        if (dCalendarNow.getTimeInMillis() >= this.dDate_Debut_Validite_RFID.getTimeInMillis()) {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            newBlock4ValueEPCV2 = ((nNbJour << 11) & 0xFF800) + (((nMinuteJour / 15) & 127) << 4);

                            // Both forms take the same one use off the counter.
                            if (nTag_Date_Validite_Min_Number != 0)//Y a-t-il des soldes?
                            {
                                newBlock4Value += (nTag_Date_Validite_Min_Number - 1) & 15;
                                newBlock4ValueEPCV2 += (nTag_Date_Validite_Min_Number - 1) & 15;
                            }
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());

                            nFlagActionAccusePanierVirtuel = 10;

                            causeErreur |= 0x80000000;
                        } else {
                            causeErreur |= 0x10004000;//non.valide.qu.a.partir.de
                        }
                    } else//si pas soldes
                    {
                        // Same day-window and credit rules as the EPCV2 path; here the window is
                        // compared against the decoded start day.
                        dNewDateFin = new GregorianCalendar();
                        dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                        this.dDate_Fin_Validite_RFID = dNewDateFin;
                        this.dDate_Fin_Validite_RFID.add(Calendar.DATE, quantiteUnite);

                        if ((dCalendarNow.getTimeInMillis() < this.dDate_Debut_Validite_RFID.getTimeInMillis()) || (dCalendarNow.getTimeInMillis() > this.dDate_Fin_Validite_RFID.getTimeInMillis())) {
                            if (nTag_Date_Validite_Min_Number == 0) {
                                causeErreur |= 0x10000020;
                                InfoProduit += String.format(ctx.getResources().getString(R.string.NoMoreDayCredit)) + "\n";
                            } else {
                                int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                                int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                                newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                                newBlock4ValueEPCV2 = ((nNbJour << 11) & 0xFF800) + (((nMinuteJour / 15) & 127) << 4);
                                newBlock4Value += (nTag_Date_Validite_Min_Number - 1) & 15;
                                newBlock4ValueEPCV2 += (nTag_Date_Validite_Min_Number - 1) & 15;
                                this.dDate_Debut_Validite_RFID = dCalendarNow;
                                dNewDateDebut = new GregorianCalendar();
                                dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                dNewDateFin = new GregorianCalendar();
                                dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                this.dDate_Fin_Validite_RFID = dNewDateFin;

                                if ((nTag_Date_Validite_Min_Number - 1) == 0) {
                                    nFlagActionAccusePanierVirtuel = 0;
                                } else {
                                    nFlagActionAccusePanierVirtuel = 15;
                                }

                                causeErreur |= 0x80000000;
                            }
                        }
                    }

                    Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                    Info_Complementaire_Fin = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());

                    if (quantiteUnite > 1) {
                        dNewDateFin = new GregorianCalendar();
                        dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                        this.dDate_Fin_Validite_RFID = dNewDateFin;
                        this.dDate_Fin_Validite_RFID.add(Calendar.DATE, quantiteUnite - 1);

                        Info_Complementaire_Fin = DagDateFormat.format(this.dDate_Fin_Validite_RFID.getTime());

                        InfoProduit += String.format(ctx.getResources().getString(R.string.ValidFromTo), Info_Complementaire_Debut, Info_Complementaire_Fin) + "\n";
                    } else {
                        InfoProduit += String.format(ctx.getResources().getString(R.string.ValidOn), Info_Complementaire_Debut) + "\n";
                    }

                    if (dNewDateFin != null) {
                        dNewDateFin = new GregorianCalendar(dNewDateFin.get(GregorianCalendar.YEAR), dNewDateFin.get(GregorianCalendar.MONTH), dNewDateFin.get(GregorianCalendar.DATE), 23, 59, 59);
                    }

                    Erreur_Complementaire_Date_Validite = Info_Complementaire_Debut;

                    Erreur_Complementaire_A_Partir_Du = Info_Complementaire_Debut;

                    break;

                case 2: //A une heure
                    // Windows here run quantiteUnite minutes plus 15 from their start, so 120 from
                    // 10:00 ends at 12:15.
                    if (nTag_Date_Validite_Jour == 0 && nTag_Date_Validite_Heure == 0) //mode sans date
                    {
                        if (accepteModeSansDate > 0) {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            newBlock4ValueEPCV2 = ((nNbJour << 11) & 0xFF800) + (((nMinuteJour / 15) & 127) << 4);
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                            dNewDateFin.add(Calendar.MINUTE, 15);

                            dDate_Limite_RFID = new GregorianCalendar();
                            dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                            nFlagActionAccusePanierVirtuel = 15;
                            causeErreur |= 0x80000000;

                            this.dDate_Fin_Validite_RFID = dNewDateFin;

                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Info_Complementaire_Fin = getSoldeTime();
                        } else {
                            causeErreur |= 0x10000100;
                            InfoProduit += String.format(ctx.getResources().getString(R.string.ProductNotAcceptZeroDayMode)) + "\n";
                        }
                    } else if (bTag_Suspect) //mode sans date (solde actif)
                    {
                        // bTag_Suspect comes from bit 3 of byte 15 and takes the place of the
                        // EPCV2 bit-0 test.
                        if (dCalendarNow.getTimeInMillis() >= this.dDate_Debut_Validite_RFID.getTimeInMillis()) //Date actuelle après la date de début du produit
                        {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            newBlock4ValueEPCV2 = ((nNbJour << 11) & 0xFF800) + (((nMinuteJour / 15) & 127) << 4);
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                            dNewDateFin.add(Calendar.MINUTE, 15);

                            dDate_Limite_RFID = new GregorianCalendar();
                            dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                            nFlagActionAccusePanierVirtuel = 15;
                            causeErreur |= 0x80000000;

                            this.dDate_Fin_Validite_RFID = dNewDateFin;

                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Info_Complementaire_Fin = getSoldeTime();
                        } else {
                            causeErreur |= 0x10004000;//non.valide.qu.a.partir.de
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                            dNewDateFin.add(Calendar.MINUTE, 15);

                            dDate_Limite_RFID = new GregorianCalendar();
                            dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                            this.dDate_Fin_Validite_RFID = dNewDateFin;

                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Erreur_Complementaire_A_Partir_Du = Info_Complementaire_Debut;
                            Info_Complementaire_Fin = DagDateFormat.format(dNewDateFin.getTime()) + " " + DagHeureFormat.format(dNewDateFin.getTime());

                            this.InfoProduit += String.format(ctx.getResources().getString(R.string.NotRightDay)) + "\n";
                        }
                    } else if (nTag_Date_Validite_Heure == 127) //solde
                    {
                        // Balance, marked by 127 in the time field: the window restarts now, but
                        // only on the stored day.
                        if (dCalendarNow.get(GregorianCalendar.DAY_OF_YEAR) == this.dDate_Debut_Validite_RFID.get(GregorianCalendar.DAY_OF_YEAR) && dCalendarNow.get(GregorianCalendar.YEAR) == this.dDate_Debut_Validite_RFID.get(GregorianCalendar.YEAR)) {
                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                            newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                            newBlock4ValueEPCV2 = ((nNbJour << 11) & 0xFF800) + (((nMinuteJour / 15) & 127) << 4);
                            this.dDate_Debut_Validite_RFID = dCalendarNow;
                            dNewDateDebut = new GregorianCalendar();
                            dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin = new GregorianCalendar();
                            dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                            dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                            dNewDateFin.add(Calendar.MINUTE, 15);

                            nFlagActionAccusePanierVirtuel = 15;
                            causeErreur |= 0x80000000;

                            dDate_Limite_RFID = new GregorianCalendar();
                            dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                            this.dDate_Fin_Validite_RFID = dNewDateFin;

                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Info_Complementaire_Fin = getSoldeTime();
                        } else {
                            causeErreur |= 0x10004000;//non.valide.qu.a.partir.de

                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Info_Complementaire_Fin = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            //On set la variable spéciale Heure pour que le test d'entrée dans le panier , visuellement, puisse afficher l'heure de début de panier
                            Erreur_Complementaire_A_Partir_Du = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());

                            this.InfoProduit += String.format(ctx.getResources().getString(R.string.NotRightDay)) + "\n";
                        }
                    } else //Mode référencé avec dates
                    {
                        // Dated ticket, usable only on its stored day; a start of 00:00 restarts
                        // the window now.
                        if (dCalendarNow.get(GregorianCalendar.DAY_OF_YEAR) == this.dDate_Debut_Validite_RFID.get(GregorianCalendar.DAY_OF_YEAR) && dCalendarNow.get(GregorianCalendar.YEAR) == this.dDate_Debut_Validite_RFID.get(GregorianCalendar.YEAR)) {
                            int nHourStart = this.dDate_Debut_Validite_RFID.get(GregorianCalendar.HOUR_OF_DAY);
                            int nMinStart = this.dDate_Debut_Validite_RFID.get(GregorianCalendar.MINUTE);

                            if ((nHourStart == 0) && (nMinStart == 0)) //mode sans date (possible avec solde actif en plus ?)
                            {
                                int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                                int nMinuteJour = dCalendarNow.get(GregorianCalendar.HOUR_OF_DAY) * 60 + dCalendarNow.get(GregorianCalendar.MINUTE);
                                newBlock4Value = ((nNbJour << 15) & 0xFF8000) + ((nMinuteJour & 2047) << 4);
                                newBlock4ValueEPCV2 = ((nNbJour << 11) & 0xFF800) + (((nMinuteJour / 15) & 127) << 4);
                                this.dDate_Debut_Validite_RFID = dCalendarNow;
                                dNewDateDebut = new GregorianCalendar();
                                dNewDateDebut.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                dNewDateFin = new GregorianCalendar();
                                dNewDateFin.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                dNewDateFin.add(Calendar.MINUTE, quantiteUnite);
                                dNewDateFin.add(Calendar.MINUTE, 15);

                                this.dDate_Fin_Validite_RFID = dNewDateFin;

                                dDate_Limite_RFID = new GregorianCalendar();
                                dDate_Limite_RFID.setTimeInMillis(dNewDateFin.getTimeInMillis());

                                Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                                Info_Complementaire_Fin = quantiteUnite + " minutes";
                                Erreur_Complementaire_Plage_Horaire = Info_Complementaire_Debut;

                                nFlagActionAccusePanierVirtuel = 15;
                                causeErreur |= 0x80000000;
                            } else {
                                // Start still ahead today: refused, and here the displayed limit
                                // also includes the 15 extra minutes.
                                if (this.dDate_Debut_Validite_RFID.getTimeInMillis() > dCalendarNow.getTimeInMillis()) {
                                    dDate_Limite_RFID = new GregorianCalendar();
                                    dDate_Limite_RFID.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                    dDate_Limite_RFID.add(Calendar.MINUTE, quantiteUnite);
                                    dDate_Limite_RFID.add(Calendar.MINUTE, 15);

                                    causeErreur |= 0x10001000;
                                    Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                                    Erreur_Complementaire_Plage_Horaire = Info_Complementaire_Debut;
                                } else {
                                    dDate_Limite_RFID = new GregorianCalendar();
                                    dDate_Limite_RFID.setTimeInMillis(this.dDate_Debut_Validite_RFID.getTimeInMillis());
                                    dDate_Limite_RFID.add(Calendar.MINUTE, quantiteUnite);

                                    // Same bonus rule as the EPCV2 path, followed by 15 extra
                                    // minutes instead of 1.
                                    if (produitBonus != 0) {
                                        if (this.dDate_Debut_Validite_RFID.get(Calendar.HOUR_OF_DAY) < produitHeureMaxBonus) {
                                            dDate_Limite_RFID.add(Calendar.MINUTE, quantiteUnite * produitBonus / 100);
                                        }
                                    }

                                    dDate_Limite_RFID.add(Calendar.MINUTE, 15);

                                    if (dDate_Limite_RFID.getTimeInMillis() < dCalendarNow.getTimeInMillis()) {
                                        causeErreur |= 0x10001000;//produit.hors.du.lapse.de.temps
                                        this.InfoProduit += String.format(ctx.getResources().getString(R.string.ProductOutOfTime)) + "\n";
                                        Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                                        Info_Complementaire_Fin = DagDateFormat.format(dDate_Limite_RFID.getTime()) + " " + DagHeureOnlyFormat.format(dDate_Limite_RFID.getTime());
                                        Erreur_Complementaire_Plage_Horaire = String.format(ctx.getResources().getString(R.string.OverDatedTimeProduct), DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()),
                                                DagHeureOnlyFormat.format(this.dDate_Debut_Validite_RFID.getTime()), DagHeureOnlyFormat.format(dDate_Limite_RFID.getTime()));
                                    } else {
                                        Info_Complementaire_Fin = getSoldeTime();
                                        Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                                    }
                                }
                            }
                        } else {
                            causeErreur |= 0x10001000;
                            Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime()) + " " + DagHeureFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            Erreur_Complementaire_Plage_Horaire = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());
                            this.InfoProduit += String.format(ctx.getResources().getString(R.string.NotRightDay)) + "\n";
                        }
                    }

                    if ((causeErreur == 0) || (causeErreur == 0x80000000)) {
                        InfoProduit += String.format(ctx.getResources().getString(R.string.ValidOnTime), Info_Complementaire_Debut, DagHeureOnlyFormat.format(dDate_Limite_RFID.getTime()), Info_Complementaire_Fin) + "\n";
                    } else {
                        InfoProduit += Erreur_Complementaire_Plage_Horaire + "\n";
                    }
                    break;

                case 3://Produit par point
                    Info_Complementaire_Debut = DagDateFormat.format(this.dDate_Debut_Validite_RFID.getTime());

                    // Same point rule as the EPCV2 path.
                    if (this.dDate_Debut_Validite_RFID.getTimeInMillis() >= dDateDebutSaison.getTimeInMillis())//Si la date est postérieure au début de saison
                    {
                        if (Nb_Points_RFID < Nb_Point_Portique) //Il n'y a plus de crédit de point disponible
                        {
                            if (Nb_Points_RFID < 2) {
                                Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " point";
                            } else {
                                Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " points";
                            }

                            Erreur_Complementaire_Solde_Point = Info_Complementaire_Fin;

                            InfoProduit += String.format(ctx.getResources().getString(R.string.NoMorePointLeft)) + "\n";
                            causeErreur |= 0x90000400; // plus de crédit de point
                        } else //il reste des points
                        {
                            //*************************** AFFICHAGE DES POINTS INITIAUX ***************************//
                            if (Nb_Points_RFID < 2) {
                                Info_Complementaire_Initiale = String.valueOf(Nb_Points_RFID) + " point";
                            } else {
                                Info_Complementaire_Initiale = String.valueOf(Nb_Points_RFID) + " points";
                            }

                            InfoProduit += String.format(ctx.getResources().getString(R.string.NumberOfPointBefore)) + Info_Complementaire_Initiale + "\n";

                            //*************************** DECREMENTATION DU COMPTEUR ***************************//
                            if (!bConsult) {
                                Nb_Points_RFID -= Nb_Point_Portique; //On décrémente du nombre de points au niveau du micro-calculateur
                            }

                            //*************************** ATTRIBUTION DE LA VALEUR DE DATE DU SERVEUR DAG ***************************//

                            int nNbJour = (int) ((dCalendarNow.getTimeInMillis() - dDateDebutSaison.getTimeInMillis()) / 1000 / 60 / 60 / 24);
                            newBlock4Value = ((nNbJour) << 15) & 0xFF8000;
                            // 0x0FF800 keeps the 9-bit day in bits 11-19.
                            newBlock4ValueEPCV2 = ((nNbJour) << 11) & 0x0FF800;
                            //*************************** AFFICHAGE DU NOMBRE DE POINTS RESTANT ***************************//
                            if (Nb_Points_RFID < 2) {
                                Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " point";
                            } else {
                                Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " points";
                            }
                            InfoProduit += String.format(ctx.getResources().getString(R.string.NumberOfPointLeft)) + Info_Complementaire_Fin + "\n";

                            //*************************** ECRITURE DE LA DECREMENTATION DU NOMBRE DE POINTS DANS LE BLOCK 4 ***************************//
                            newBlock4Value += Nb_Points_RFID & 32767;
                            // Only 11 bits of the count are kept (0x07FF), the width the EPCV1 tag
                            // stores.
                            newBlock4ValueEPCV2 += Nb_Points_RFID & 0x07FF;
                            nFlagActionAccusePanierVirtuel = 16;

                            causeErreur |= 0x80000000;
                        }
                    } else //non.valide.qu.a.partir.de
                    {
                        if (Nb_Points_RFID < 2) {
                            Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " point";
                        } else {
                            Info_Complementaire_Fin = String.valueOf(Nb_Points_RFID) + " points";
                        }

                        causeErreur |= 0x10004008;
                        this.InfoProduit += String.format(ctx.getResources().getString(R.string.NotRightDay)) + "\n";
                        Erreur_Complementaire_A_Partir_Du = Info_Complementaire_Debut;
                    }
                    break;

                // Time bands are not evaluated in this path, and type 4 is always refused.
                case 4://Plage horaire
                    causeErreur |= 0x10001000;
                    InfoProduit += String.format(ctx.getResources().getString(R.string.ProduitOutOfTimeBand)) + "\n";
                    break;
            }
        } catch (Exception e) {
            // Any exception (a bad number in the config, a short hour string, missing product
            // dates) stops the remaining checks and adds 0x10000000. Flags set before it are kept.
            e.printStackTrace();
            causeErreur |= 0x10000000;
        }
    }

    /**
     * Text for the minutes left until dDate_Limite_RFID, measured from a fresh now rather than the
     * constructor's instant. dDate_Limite_RFID must be set before this is called.
     */
    private String getSoldeTime() {
        long lDifferenceMillisSolde = dDate_Limite_RFID.getTimeInMillis() - new GregorianCalendar().getTimeInMillis();
        int nDifferenceHeureSolde = (int) (lDifferenceMillisSolde / 1000 / 60 / 60);
        int nDifferenceMinuteSolde = (int) (lDifferenceMillisSolde / 1000 / 60);
        // Together these two lines leave the total whole minutes, so 2 h 05 min left gives 125.
        // Below 2, including a limit already passed, the text is "1 minute".
        nDifferenceMinuteSolde -= (nDifferenceHeureSolde * 60);
        nDifferenceMinuteSolde += (nDifferenceHeureSolde * 60);
        //On ajuste le temps restant pour les secondes proches d'une minute
        if (nDifferenceMinuteSolde < 2) {
            return "1 minute";
        } else {
            return nDifferenceMinuteSolde + " minutes";
        }
    }

    /**
     * EPCV1 path: the re-packed block 3. EPCV2 path: the XORed tag bytes in tag order.
     */
    public String getBK3() {
        return block3HexValue;
    }

    /**
     * Built the same way as block 3; "00000000" for an unknown product.
     */
    public String getBK4() {
        return block4HexValue;
    }

    /**
     * Bytes to write as the new block 4: the 24 bits of newBlock4Value big-endian in bytes 0-2,
     * Common.crc8 of that value in byte 3, then all four XORed with the first four key bytes when
     * bChiffrement is set. 0x16B660 gives 16 B6 60 followed by the CRC byte.
     */
    public byte[] getNewBK4(byte[] Key_Dynamique, boolean bChiffrement) {
        long nValeur = newBlock4Value << 8;

        byte[] b = new byte[4];

        for (int i = 3; i >= 0; i--) {
            b[i] = (byte) (nValeur & 255); // 0xFF
            nValeur >>= 8;
        }

        // le dernier octet porte le CRC de la valeur
        b[3] = (byte) Common.crc8((int) newBlock4Value);

        // The CRC is computed on the plain value, before the XOR.
        if (bChiffrement) {
            b = Common.xor(b, Arrays.copyOfRange(Key_Dynamique, 0, 4));
        }

        return b;
    }

    /**
     * EPCV2 form of the new block 4: newBlock4ValueEPCV2 big-endian in bytes 0-2 with a last byte
     * of 0, no CRC and no XOR. Only the EPCV1 path fills that value; 0x16BA0 gives 01 6B A0 00.
     */
    public byte[] getNewBK4EPCV2() {
        long nValeur = newBlock4ValueEPCV2 << 8;

        byte[] b = new byte[4];

        for (int i = 3; i >= 0; i--) {
            b[i] = (byte) (nValeur & 255); // 0xFF
            nValeur >>= 8;
        }

        return b;
    }

    /**
     * EPCV1 path: "00000000" or "10000000" chosen by bit 7 of byte 5. EPCV2 path: the XORed tag
     * bytes in tag order.
     */
    public String getBK5() {
        return block5HexValue;
    }

    /**
     * Finds the product in prnConfig's "product" array by NumeroProduit, and the first match wins.
     * optString gives "" for a missing field, so Integer.valueOf throws and the fallback applies.
     * A non-numeric NumeroProduit, however, throws out of this method. Without a match typeProduit
     * stays -1 and the other settings keep their earlier values.
     */
    private void getTypeProduit(int nTag_Product_Num) {
        typeProduit = -1;

        try {
            JSONArray productConfig = prnConfig.getJSONArray("product");

            for (int i = 0, n = productConfig.length(); i < n; i++) {
                JSONObject produit = productConfig.getJSONObject(i);

                // Comparing an Integer with an int unboxes it, so this is a comparison of values.
                Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                if (nProduitNum == nTag_Product_Num) {
                    nomProduit = produit.optString("Produit_NomProduit");

                    try {
                        // A unit that is missing or not an integer counts as type 0.
                        typeProduit = Integer.valueOf(produit.optString("Produit_Unite"));
                    } catch (NumberFormatException nfe) {
                        typeProduit = 0;
                    }

                    try {
                        accepteModeSansDate = Integer.valueOf(produit.optString("Produit_Accepte_Mode_Sans_Date"));
                    } catch (NumberFormatException nfe) {
                        accepteModeSansDate = 0;
                    }

                    try {
                        // A value that is not an integer gives 0, which leaves a type-1 window of
                        // zero days and a type-2 window made only of the extra minutes.
                        quantiteUnite = Integer.valueOf(produit.optString("Produit_Quantite_Unite"));
                    } catch (NumberFormatException nfe) {
                        quantiteUnite = 0;
                    }

                    try {
                        produitBonus = Integer.valueOf(produit.optString("Produit_Bonus"));
                    } catch (NumberFormatException nfe) {
                        produitBonus = 0;
                    }

                    try {
                        produitHeureMaxBonus = Integer.valueOf(produit.optString("Produit_Heure_Max_Bonus"));
                    } catch (NumberFormatException nfe) {
                        produitHeureMaxBonus = 0;
                    }

                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the product's calendar number, or -1 when the product is not found. A found product
     * whose field is empty or not numeric makes the final Integer.valueOf throw.
     */
    private int getNumCalendrierProduit(int nTag_Product_Num) {
        String NumCalendrier = "-1";

        try {
            JSONArray productConfig = prnConfig.getJSONArray("product");

            for (int i = 0, n = productConfig.length(); i < n; i++) {
                JSONObject produit = productConfig.getJSONObject(i);

                Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                if (nProduitNum == nTag_Product_Num) {
                    NumCalendrier = produit.optString("Produit_Calendrier_Type_Journee");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return Integer.valueOf(NumCalendrier);
    }

    /**
     * True only when the product is found and its Produit_Passage_Autorise contains numCheckPoint
     * anywhere as a substring; for example "1" is also found in "12".
     */
    private boolean checkProduitAutorise(int nTag_Product_Num) {
        boolean result = false;

        try {
            JSONArray productConfig = prnConfig.getJSONArray("product");

            for (int i = 0, n = productConfig.length(); i < n; i++) {
                JSONObject produit = productConfig.getJSONObject(i);

                Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                if (nProduitNum == nTag_Product_Num) {
                    String numProduitAutorise = produit.optString("Produit_Passage_Autorise");

                    if (numProduitAutorise.contains(numCheckPoint)) {
                        result = true;
                    }

                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns today's allowed-hours string for the product without its first two characters, or ""
     * when the product is not found. The weekday comes from a fresh now, with DAY_OF_WEEK 1 being
     * Sunday through 7 being Saturday. A field shorter than 2 characters makes substring throw.
     */
    private String getHeureAutorise(int nTag_Product_Num) {
        String Tag_Heure_Autorisee = "";

        Calendar now = new GregorianCalendar();

        // The seven cases differ only in the weekday field they read.
        switch (now.get(GregorianCalendar.DAY_OF_WEEK)) {
            case 1:
                try {
                    JSONArray productConfig = prnConfig.getJSONArray("product");

                    for (int i = 0, n = productConfig.length(); i < n; i++) {
                        JSONObject produit = productConfig.getJSONObject(i);

                        Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                        if (nProduitNum == nTag_Product_Num) {
                            Tag_Heure_Autorisee = produit.optString("Produit_Horaires_Autorises_Dimanche").substring(2);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    JSONArray productConfig = prnConfig.getJSONArray("product");

                    for (int i = 0, n = productConfig.length(); i < n; i++) {
                        JSONObject produit = productConfig.getJSONObject(i);

                        Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                        if (nProduitNum == nTag_Product_Num) {
                            Tag_Heure_Autorisee = produit.optString("Produit_Horaires_Autorises_Lundi").substring(2);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    JSONArray productConfig = prnConfig.getJSONArray("product");

                    for (int i = 0, n = productConfig.length(); i < n; i++) {
                        JSONObject produit = productConfig.getJSONObject(i);

                        Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                        if (nProduitNum == nTag_Product_Num) {
                            Tag_Heure_Autorisee = produit.optString("Produit_Horaires_Autorises_Mardi").substring(2);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    JSONArray productConfig = prnConfig.getJSONArray("product");

                    for (int i = 0, n = productConfig.length(); i < n; i++) {
                        JSONObject produit = productConfig.getJSONObject(i);

                        Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                        if (nProduitNum == nTag_Product_Num) {
                            Tag_Heure_Autorisee = produit.optString("Produit_Horaires_Autorises_Mercredi").substring(2);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    JSONArray productConfig = prnConfig.getJSONArray("product");

                    for (int i = 0, n = productConfig.length(); i < n; i++) {
                        JSONObject produit = productConfig.getJSONObject(i);

                        Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                        if (nProduitNum == nTag_Product_Num) {
                            Tag_Heure_Autorisee = produit.optString("Produit_Horaires_Autorises_Jeudi").substring(2);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    JSONArray productConfig = prnConfig.getJSONArray("product");

                    for (int i = 0, n = productConfig.length(); i < n; i++) {
                        JSONObject produit = productConfig.getJSONObject(i);

                        Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                        if (nProduitNum == nTag_Product_Num) {
                            Tag_Heure_Autorisee = produit.optString("Produit_Horaires_Autorises_Vendredi").substring(2);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    JSONArray productConfig = prnConfig.getJSONArray("product");

                    for (int i = 0, n = productConfig.length(); i < n; i++) {
                        JSONObject produit = productConfig.getJSONObject(i);

                        Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                        if (nProduitNum == nTag_Product_Num) {
                            Tag_Heure_Autorisee = produit.optString("Produit_Horaires_Autorises_Samedi").substring(2);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

        return Tag_Heure_Autorisee;
    }

    /**
     * Returns the number stored for the date's day in the product's calendar, 0 meaning not
     * allowed. The month selects a comma-separated list (keys JANVIER to DECEMBRE) and the day of
     * the month indexes it, so day 5 reads entry 4. No calendar number above 0 gives 1; a number
     * matching no calendar entry gives 0.
     */
    private int CheckCalendrier(int nTag_Product_Num, Calendar dCalendar) {
        int result = 0;

        String[] JourMoisCalendrier = null;

        int NumCalendrier = getNumCalendrierProduit(nTag_Product_Num);

        if (NumCalendrier > 0) {
            try {
                JSONArray calendrierConfig = prnConfig.getJSONArray("calendrier");

                for (int i = 0, n = calendrierConfig.length(); i < n; i++) {
                    JSONObject calendrier = calendrierConfig.getJSONObject(i);

                    Integer nCalendrierNum = Integer.parseInt(calendrier.optString("NumeroCalendrier"));

                    if (nCalendrierNum == NumCalendrier) {
                        switch (dCalendar.get(GregorianCalendar.MONTH)) {
                            case 0:
                                JourMoisCalendrier = calendrier.optString("JANVIER").split(",");
                                break;
                            case 1:
                                JourMoisCalendrier = calendrier.optString("FEVRIER").split(",");
                                break;
                            case 2:
                                JourMoisCalendrier = calendrier.optString("MARS").split(",");
                                break;
                            case 3:
                                JourMoisCalendrier = calendrier.optString("AVRIL").split(",");
                                break;
                            case 4:
                                JourMoisCalendrier = calendrier.optString("MAI").split(",");
                                break;
                            case 5:
                                JourMoisCalendrier = calendrier.optString("JUIN").split(",");
                                break;
                            case 6:
                                JourMoisCalendrier = calendrier.optString("JUILLET").split(",");
                                break;
                            case 7:
                                JourMoisCalendrier = calendrier.optString("AOUT").split(",");
                                break;
                            case 8:
                                JourMoisCalendrier = calendrier.optString("SEPTEMBRE").split(",");
                                break;
                            case 9:
                                JourMoisCalendrier = calendrier.optString("OCTOBRE").split(",");
                                break;
                            case 10:
                                JourMoisCalendrier = calendrier.optString("NOVEMBRE").split(",");
                                break;
                            case 11:
                                JourMoisCalendrier = calendrier.optString("DECEMBRE").split(",");
                                break;
                            default:
                                JourMoisCalendrier = "".split(",");
                                break;
                        }

                        int nDebutMois = dCalendar.get(GregorianCalendar.DATE);

                        // A list with fewer entries than the day of the month, or a non-numeric
                        // entry, throws here.
                        return Integer.valueOf(JourMoisCalendrier[nDebutMois - 1]);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            result = 1;
        }

        return result;
    }

    /**
     * Reads the product's start and end dates by position: characters 0-1 are the day, 3-4 the
     * month (1-based, hence the -1) and 6-9 the year. The start is 00:00 and the end 23:59:59, so
     * both days are included. Without a match the fields keep any earlier value.
     */
    private void getDateAutorise(int nTag_Product_Num) {
        try {
            JSONArray productConfig = prnConfig.getJSONArray("product");

            for (int i = 0, n = productConfig.length(); i < n; i++) {
                JSONObject produit = productConfig.getJSONObject(i);

                Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                if (nProduitNum == nTag_Product_Num) {
                    String dateDebutAutorisee = produit.optString("Produit_Date_Debut_Validite");
                    String dateFinAutorisee = produit.optString("Produit_Date_Fin_Validite");

                    dateDebutValidite = new GregorianCalendar(Integer.valueOf(dateDebutAutorisee.substring(6, 10)),
                            Integer.valueOf(dateDebutAutorisee.substring(3, 5)) - 1,
                            Integer.valueOf(dateDebutAutorisee.substring(0, 2)));

                    dateFinValidite = new GregorianCalendar(Integer.valueOf(dateFinAutorisee.substring(6, 10)),
                            Integer.valueOf(dateFinAutorisee.substring(3, 5)) - 1,
                            Integer.valueOf(dateFinAutorisee.substring(0, 2)), 23, 59, 59);

                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the allowed station codes. Without a match the list keeps its earlier value, which is
     * "" after construction.
     */
    private void getCodeSiteAutorise(int nTag_Product_Num) {
        try {
            JSONArray produitsConfig = prnConfig.getJSONArray("product");

            for (int i = 0, n = produitsConfig.length(); i < n; i++) {
                JSONObject produit = produitsConfig.getJSONObject(i);

                Integer nProduitNum = Integer.parseInt(produit.optString("NumeroProduit"));

                if (nProduitNum == nTag_Product_Num) {
                    listeCodesStationsAutorise = produit.optString("Produit_Liste_Codes_Stations_Autorise");
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the uppercase hex of byteSerial equals some entry's serial, ignoring case. False
     * when the list is missing or the hex conversion throws.
     */
    private boolean checkBlacklist(byte[] byteSerial) {
        boolean result = false;

        try {
            String csnHexValue = Common.getHexString(byteSerial).toUpperCase();

            try {
                JSONArray blacklistConfig = prnBlacklist.getJSONArray("blacklist");

                for (int i = 0, n = blacklistConfig.length(); i < n; i++) {
                    JSONObject blacklist = blacklistConfig.getJSONObject(i);

                    String csnBlack = blacklist.optString("serial").toUpperCase();

                    if (csnBlack.equals(csnHexValue)) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Tag dates are offsets from the season start in the code's fixed base year: years, then days,
     * then minutes are added. getDAGDate(5, 20, 540) is that date five years later, plus 20 days,
     * at 09:00. Calendar.add carries the day count into later months and years.
     */
    private Calendar getDAGDate(int AddAnnee, int AddJour, int AddHeure) {
        Calendar dDAGDate = new GregorianCalendar(2005, nMoisDébutSaison, nJourDébutSaison);
        dDAGDate.add(Calendar.YEAR, AddAnnee);
        dDAGDate.add(Calendar.DAY_OF_YEAR, AddJour);
        dDAGDate.add(Calendar.MINUTE, AddHeure);
        return dDAGDate;
    }

    /**
     * 0, or exactly 0x80000000, means no check added an error flag.
     */
    public int getError() {
        return causeErreur;
    }

    public String getNomProduit() {
        return nomProduit;
    }

    /**
     * After a granted pass with bConsult false, this is the count already reduced.
     */
    public int getNbPoint() {
        if (typeProduit == 3) {
            return Nb_Points_RFID;
        } else {
            return 0;
        }
    }

    public int getType() {
        return typeProduit;
    }

    public String getNumProduit() {
        return numeroProduit;
    }

    public String getInfoProduit() {
        return InfoProduit;
    }

    public String getSecteur() {
        return "";
    }

    public String getTypePublic() {
        return "";
    }

    /**
     * These reflect the dates as the checks left them; after a granted pass that is usually the
     * new validity, not the one read from the tag.
     */
    public String getDateDebut() {
        return DagDateFormat.format(dDate_Debut_Validite_RFID.getTime());
    }

    public String getDateFin() {
        return DagDateFormat.format(dDate_Fin_Validite_RFID.getTime());
    }

    public String getHeureDebut() {
        return DagHeureFormat.format(dDate_Debut_Validite_RFID.getTime());
    }

    public String getHeureFin() {
        return DagHeureFormat.format(dDate_Fin_Validite_RFID.getTime());
    }

    /**
     * Looks up the entry for byteSerial's uppercase hex in prnCarte's "cartes" value, which must
     * be a java.util.Map keyed by that hex. Returns null when prnCarte is null, the key is absent,
     * or the conversion throws IOException.
     */
    public JSONObject getCustomerInfo(byte[] byteSerial) {
        JSONObject carte = null;

        if (prnCarte == null) {
            return null;
        }

        try {
            String csnHexValue = Common.getHexString(byteSerial).toUpperCase();

            try {
                carte = (JSONObject) ((Map) prnCarte.get("cartes")).get(csnHexValue.toUpperCase());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return carte;
    }

    /**
     * The product name, or "" when the product was not found in the config.
     */
    @Override
    public String toString() {
        return nomProduit;
    }

}
