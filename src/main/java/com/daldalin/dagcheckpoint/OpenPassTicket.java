/*
 * Decodes an OpenPass ticket from raw byte arrays into numeric fields, calendar values and a JSON
 * record. The constructor turns the fixed-area and variable-area bytes into zero-padded bit
 * strings. It then walks the token lists of the given OpenPassFormat, cutting each token's bits
 * out by address and width and storing the value under the token's name. Day counts become dates
 * through getOpenPassDate and minute counts become times through getOpenPassTime. Usage-domain and
 * user-type codes are looked up by number in the JSON arrays passed in. Once built, getTicketInfo
 * gives the raw numbers as a semicolon list and toString gives the JSON record.
 */
package com.daldalin.dagcheckpoint;

import android.content.Context;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenPassTicket {
    public long nRootWorkstationFromHeader = 0;
    public long nTokenKeyVersionFromHeader = 0;
    public long nDataLenghtFromHeader = 0;
    public long nRUFFromHeader = 0;
    /**
     * Raw token values. Each is set by the constructor when the format holds a token of the
     * matching name; otherwise it stays 0, and getTicketInfo reports that 0.
     */
    public long nRootIdentifier =  0;
    public long nRootCRC =  0;
    public long nRootIssuerRegion =  0;
    public long nRootGroup =  0;
    public long nRootUsageDomain =  0;
    public long nRootSubDomain =  0;
    public long nRootWorkstation =  0;
    public long nRootStartDate =  0;
    public long nRootExpiryDate =  0;
    public long nRootStartTime =  0;
    public long nRootStartMode =  0;
    public long nRootDuration =  0;
    public long nRootTicketType =  0;
    public long nRootUnit =  0;
    public long nRootSerialNumberEx2 =  0;
    public long nRootRestrictions =  0;
    public long nRootTicketID =  0;
    public long nRootPrice =  0;
    public long nRootUserID =  0;
    public long nRootIssuerRegionFromRootUserID = 0;
    public long nRootWorkstationFromRootUserID = 0;
    public long nLocalUserIDRootUserID = 0;
    public long nRootUserType =  0;
    public long nRootTargetRegion =  0;
    public long nRootDateIssued =  0;
    public long nRootTimeIssued =  0;
    public long nRootCurrencyCode =  0;
    public long nRootInsuranceCode =  0;
    /**
     * Price in currency units, taken as the raw Root.Price divided by 100.0; for example 1250
     * becomes 12.5.
     */
    public Double moRootPrice = 0.0;
    public String sRootUsageDomain = "";
    public String sRootUserType = "";
    public String sRootUnit = "";
    /**
     * Currency symbol picked from Root.CurrencyCode; it is empty when the code is not one of the
     * four values handled.
     */
    public String sMonnaie = "";
    /**
     * Set to true just because the format contains a Root.InsuranceCode token, whatever value that
     * token holds.
     */
    public boolean bInsuranceCode = false;
    public long nRootBlockCRC =  0;
    public long nRootInitialized =  0;
    public long nRootTicketState =  0;
    public long nRootDateOfFirstEntry =  0;
    public long nRootTimeOfFirstEntry =  0;
    public long nRootReserved =  0;
    public String sRootReserved = "";
    public long nRootBlockCRCA =  0;
    public long nRootCurrentDayA =  0;
    public long nRootRemainingDurationA =  0;
    public long nRootBlockCRCP =  0;
    public long nRootBlockCRCB =  0;
    public long nRootCurrentDayB =  0;
    public long nRootRemainingDurationB =  0;

    public boolean bValid = false;
    public boolean bRootInitialized = false;

    /**
     * Number of bits skipped before every fixed-area token except "identifier".
     */
    private int nIndentifierOffset = 16;

    /**
     * Record that toString returns. Each token with a non-zero width adds an entry "decimal ->
     * 0xhex" under its name, and the constructor adds derived keys such as dRootStartDate and
     * sRootUnit.
     */
    private JSONObject jsonTicket = new JSONObject();
    private JSONArray UsageDomainList;
    private JSONArray PublicTypeList;
    private Context ctx;

    /**
     * Each stays null until the constructor parses the matching date or time token.
     */
    public Calendar dRootDateOfFirstEntry;
    public Calendar dRootCurrentDayA;
    public Calendar dRootCurrentDayB;
    public Calendar dRootDateIssued;
    public Calendar dRootExpiryDate;
    public Calendar hRootTimeIssued;
    public Calendar hFinForfait;
    public Calendar hRootTimeOfFirstEntry;
    public Calendar hRemainingDurationA;
    public Calendar hRemainingDurationB;
    public Calendar hRootStartTime;
    public Calendar dRootStartDate;
    /**
     * Decimal form of the UID followed by a three-digit check suffix; see getOpenPassNumber.
     */
    public String NumOpenPass;

    public String sRootStartDate;
    public String sRootExpiryDate;

    public String SN;
    /**
     * The fixed-area tokens are read from AppStartingAddress12 and the variable-area tokens from
     * VariableAreaBytes. A JSONException or IOException is caught and printed, and bValid still
     * becomes true afterwards. Any other exception, such as an out-of-range substring, escapes the
     * constructor.
     */
    public OpenPassTicket(OpenPassFormat OPF, byte[] AppStartingAddress12, byte[] VariableAreaBytes, byte[] UID, JSONArray utsdomains, JSONArray PubType, Context context) {

        this.ctx = context;

        UsageDomainList = utsdomains;
        PublicTypeList = PubType;

        try {



            SimpleDateFormat DateFormat = new SimpleDateFormat(this.ctx.getResources().getString(R.string.DateFormat));
            SimpleDateFormat TimeFormat = new SimpleDateFormat(this.ctx.getResources().getString(R.string.TimeFormat));

            // "Valid" is put before any token is parsed, so it is present even when parsing stops
            // early on a caught exception.
            jsonTicket.put("Valid", "1");
            // SN is the UID in upper-case hexadecimal, and NumOpenPass below is its decimal form.
            jsonTicket.put("SN", Common.getHexString(UID).toUpperCase());

            NumOpenPass = getOpenPassNumber(UID);
            jsonTicket.put("NumOpenPass", NumOpenPass);

            // Tokens are handled in list order. If two tokens share a name, the later one
            // overwrites both the field and the JSON entry.
            List<OpenPassFixedToken> FixedArea = OPF.getFixedAreaFormat();
            List<OpenPassVariableToken> VariableArea = OPF.getVariableAreaFormat();

            //****************************************************
            //On Traite de FixedArea
            //****************************************************
            String AppStartingAddress12Hex = Common.getHexString(AppStartingAddress12);
            // BigInteger.toString(2) drops leading zero bits, so the padding below restores the
            // full width. For example, 12 bytes starting with 0x05 give 91 binary digits, so 5
            // zeros are prepended to reach 96.
            String AppStartingAddress12BinString = new BigInteger(AppStartingAddress12Hex, 16).toString(2);
            int nStringInLength = AppStartingAddress12BinString.length();
            int nExpectedLength = AppStartingAddress12.length * 8;
            int nPadding =  nExpectedLength - nStringInLength;
            // new String(new char[n]) holds n NUL characters, and replace turns them into n '0'
            // characters.
            String AppStartingAddress12BinStringPadded = new String(new char[nPadding]).replace("\0", "0") + AppStartingAddress12BinString;
            //Fin du padding

            for (int i = 0; i < FixedArea.size(); i++) {
                // Fixed-area bit addresses are shifted by nIndentifierOffset (16) bits into the
                // padded string, past the format identifier (the "identifier" token itself).
                // Variable-area addresses below are not shifted.
                int ifa_nStart = FixedArea.get(i).getBitAddress() + (FixedArea.get(i).getName().equals("identifier") ? 0 : nIndentifierOffset);
                int ifa_nLength = FixedArea.get(i).getBitWidths();
                String ifa_sName = FixedArea.get(i).getName();

                // Address plus width, after the 16-bit shift, must stay inside
                // AppStartingAddress12.length * 8 bits, or substring throws
                // StringIndexOutOfBoundsException, which escapes the constructor. For example, a
                // token at bit address 0 with width 16 is read from positions 16 to 32.
                String Data0x = AppStartingAddress12BinStringPadded.substring(ifa_nStart, ifa_nStart + ifa_nLength);
                long dData = 0;

                // A zero-width token leaves dData at 0 and adds no JSON entry, but the switch
                // below still runs. A zero-width date token therefore decodes to day 0, 1 January
                // 2008.
                if (ifa_nLength > 0) {
                    // A 64-bit token whose top bit is 1 does not fit in a signed long, so
                    // parseLong throws NumberFormatException, which is not caught.
                    dData = Long.parseLong(Data0x, 2);
                    String value = String.valueOf(dData) + " -> 0x" + Long.toHexString(dData);
                    jsonTicket.put(ifa_sName, value);
                }

                // Token names not matched here are kept only as their "decimal -> 0xhex" JSON
                // entry.
                switch (ifa_sName) {
                    case "identifier":
                        // The field takes the identifier held by the format, not the parsed bits.
                        // The JSON entry above still shows the parsed value.
                        this.nRootIdentifier = OPF.getIdentifier();
                        break;
                    case "Root.CRC":
                        this.nRootCRC = dData;
                        break;
                    case "Root.IssuerRegion":
                        this.nRootIssuerRegion = dData;
                        break;
                    case "Root.Group":
                        // The field is always 1, and the JSON entry written just above is replaced
                        // by "1".
                        this.nRootGroup = 1;
                        jsonTicket.put(ifa_sName, (String.valueOf(nRootGroup)));
                        break;
                    case "Root.UsageDomain":
                        this.nRootUsageDomain = dData;
                        // The name comes from the usage-domain JSON array; it is an empty string
                        // when no entry matches.
                        this.sRootUsageDomain = getUsagedomain((int) this.nRootUsageDomain);
                        jsonTicket.put("sRootUsageDomain", this.sRootUsageDomain);
                        break;
                    case "Root.SubDomain":
                        this.nRootSubDomain = dData;
                        break;
                    case "Root.Workstation":
                        this.nRootWorkstation = dData;
                        break;
                    case "Root.StartDate":
                        this.nRootStartDate = dData;
                        this.dRootStartDate = getOpenPassDate((int)  this.nRootStartDate);
                        // The formatted start date is kept in sRootStartDate as well as the JSON,
                        // so callers can read it without parsing the record.
                        this.sRootStartDate = DateFormat.format(dRootStartDate.getTime());
                        jsonTicket.put("dRootStartDate", this.sRootStartDate);
                        break;
                    case "Root.ExpiryDate":
                        this.nRootExpiryDate = dData;
                        this.dRootExpiryDate = getOpenPassDate((int)  this.nRootExpiryDate);
                        this.sRootExpiryDate = DateFormat.format(dRootExpiryDate.getTime());
                        jsonTicket.put("dRootExpiryDate", this.sRootExpiryDate);
                        break;
                    case "Root.StartTime":
                        this.nRootStartTime = dData;
                        this.hRootStartTime = getOpenPassTime((int) this.nRootStartTime);
                        jsonTicket.put("hRootStartTime", TimeFormat.format(this.hRootStartTime.getTime()));
                        break;
                    case "Root.StartMode":
                        this.nRootStartMode = dData;
                        break;
                    case "Root.Duration":
                        this.nRootDuration = dData;
                        break;
                    case "Root.TicketType":
                        this.nRootTicketType = dData;
                        break;
                    case "Root.Unit":
                        this.nRootUnit = dData;
                        // Values 1, 2 and 6 map to the Reserved string, and 5 and 10 both map to
                        // Seasons. Any value not listed, such as 11 or more, falls to the Month
                        // string.
                        switch ((int) dData) {
                            case 0:
                                sRootUnit = this.ctx.getResources().getString(R.string.Days);
                                break;
                            case 1:
                            case 2:
                            case 6:
                                sRootUnit = this.ctx.getResources().getString(R.string.Reserved);
                                break;
                            case 3:
                                sRootUnit = this.ctx.getResources().getString(R.string.Points);
                                break;
                            case 4:
                                sRootUnit = this.ctx.getResources().getString(R.string.SingleRides);
                                break;
                            case 5:
                            case 10:
                                sRootUnit = this.ctx.getResources().getString(R.string.Seasons);
                                break;
                            case 7:
                                sRootUnit = this.ctx.getResources().getString(R.string.Hours);
                                break;
                            case 8:
                                sRootUnit = this.ctx.getResources().getString(R.string.Minutes);
                                break;
                            case 9:
                                sRootUnit = this.ctx.getResources().getString(R.string.Year);
                                break;
                            default:
                                sRootUnit = this.ctx.getResources().getString(R.string.Month);
                                break;

                        }

                        jsonTicket.put("sRootUnit", sRootUnit);
                        break;
                    case "Root.SerialNumberEx2":
                        this.nRootSerialNumberEx2 = dData;
                        break;
                    case "Root.Restrictions":
                        this.nRootRestrictions = dData;
                        break;
                    case "Root.TicketID":
                        this.nRootTicketID = dData;
                        break;
                    case "Root.Price":
                        this.nRootPrice = dData;
                        this.moRootPrice = this.nRootPrice / 100.0;
                        break;
                    case "Root.UserID":
                        this.nRootUserID = dData;
                        // This split needs a token of at least 56 bits. Bits 0 to 12 give the
                        // issuer region, bits 13 to 23 the workstation and bits 24 to 55 the local
                        // user id; a shorter token makes substring throw.
                        this.nRootIssuerRegionFromRootUserID = Long.parseLong(Data0x.substring(0, 13), 2);
                        this.nRootWorkstationFromRootUserID = Long.parseLong(Data0x.substring(13, 24), 2);
                        this.nLocalUserIDRootUserID = Long.parseLong(Data0x.substring(24, 56), 2);
                        jsonTicket.put("nRootIssuerRegionFromRootUserID", String.valueOf(nRootIssuerRegionFromRootUserID));
                        jsonTicket.put("nRootWorkstationFromRootUserID", String.valueOf(nRootWorkstationFromRootUserID));
                        jsonTicket.put("nLocalUserIDRootUserID", String.valueOf(nLocalUserIDRootUserID));
                        break;
                    case "Root.UserType":
                        this.nRootUserType = dData;
                        this.sRootUserType = getUserType((int) this.nRootUserType);
                        jsonTicket.put("sRootUserType", this.sRootUserType);
                        break;
                    case "Root.TargetRegion":
                        this.nRootTargetRegion = dData;
                        break;
                    case "Root.DateIssued":
                        this.nRootDateIssued = dData;
                        this.dRootDateIssued = getOpenPassDate((int) this.nRootDateIssued);
                        jsonTicket.put("dRootDateIssued", DateFormat.format(this.dRootDateIssued.getTime()));
                        break;
                    case "Root.TimeIssued":
                        this.nRootTimeIssued = dData;
                        this.hRootTimeIssued = getOpenPassTime((int) this.nRootTimeIssued);
                        jsonTicket.put("hRootTimeIssued", TimeFormat.format(this.hRootTimeIssued.getTime()));
                        break;
                    case "Root.CurrencyCode":
                        this.nRootCurrencyCode = dData;
                        // Exactly four codes get a symbol; any other code gives an empty string.
                        switch ((int) this.nRootCurrencyCode) {
                            case 21059:
                                this.sMonnaie = "$";
                                break;
                            case 4753:
                                this.sMonnaie = "€";
                                break;
                            case 6183:
                                this.sMonnaie = "£";
                                break;
                            case 9720:
                                this.sMonnaie = "¥";
                                break;
                            default:
                                this.sMonnaie = "";
                                break;
                        }
                        // This replaces the "decimal -> 0xhex" entry for Root.CurrencyCode with
                        // the symbol alone, which may be an empty string.
                        jsonTicket.put(ifa_sName, this.sMonnaie);
                        break;
                    case "Root.InsuranceCode":
                        this.bInsuranceCode = true;
                        this.nRootInsuranceCode = dData;
                        break;
                }
            }

            //******************************************************
            //On traite de variable Area(Optional)
            //******************************************************
            // A session with no bytes after the RSA block has no variable area.
            if (VariableAreaBytes.length > 0) {
            String VariableAreaHex = Common.getHexString(VariableAreaBytes);
            // Same zero-padding as the fixed area, applied to VariableAreaBytes.
            String VariableAreaBinString = new BigInteger(VariableAreaHex, 16).toString(2);
            nStringInLength = VariableAreaBinString.length();
            nExpectedLength = VariableAreaBytes.length * 8;
            nPadding =  nExpectedLength - nStringInLength;
            String VariableAreaBinStringPadded = new String(new char[nPadding]).replace("\0", "0") + VariableAreaBinString;

            // The same tokens are read from VariableAreaBinStringPadded, so each address plus
            // width must fit in VariableAreaBytes.length * 8 bits.
            for (int j = 0; j < VariableArea.size(); j++) {

                //*******************************************************
                int iva_nStart = VariableArea.get(j).getBitAddress();
                int iva_nLength = VariableArea.get(j).getBitWidths();
                // The block CRC start and length are read from each token, but no step in this
                // loop uses them.
                int iva_BlockCRCStart = VariableArea.get(j).getBlockCRCStart();
                int iva_BlockCRCLength = VariableArea.get(j).getBlockCRCLength();
                String iva_sName = VariableArea.get(j).getName();
                //*******************************************************

                String Data0x = VariableAreaBinStringPadded.substring(iva_nStart, iva_nStart + iva_nLength);

                long dData = 0;

                if (iva_nLength > 0) {
                    dData = Long.parseLong(Data0x, 2);
                    String value = String.valueOf(dData) + " -> 0x" + Long.toHexString(dData);
                    jsonTicket.put(iva_sName, value);
                }

                switch (iva_sName) {
                    case "Root.BlockCRC":
                        this.nRootBlockCRC = dData;
                        break;
                    case "Root.Initialized":
                        this.nRootInitialized = dData;
                        break;
                    case "Root.TicketState":
                        this.nRootTicketState = dData;
                        break;
                    case "Root.DateOfFirstEntry":
                        this.nRootDateOfFirstEntry  = dData;
                        this.dRootDateOfFirstEntry = getOpenPassDate((int) this.nRootDateOfFirstEntry );
                        jsonTicket.put("dRootDateOfFirstEntry", DateFormat.format(this.dRootDateOfFirstEntry.getTime()));
                        break;
                    case "Root.TimeOfFirstEntry":
                        this.nRootTimeOfFirstEntry  = dData;
                        this.hRootTimeOfFirstEntry = getOpenPassTime((int) this.nRootTimeOfFirstEntry );
                        jsonTicket.put("hRootTimeOfFirstEntry", TimeFormat.format(this.hRootTimeOfFirstEntry.getTime()));
                        break;
                    case "Root.Reserved":
                        this.nRootReserved = dData;
                        break;
                case "Root.BlockCRCA":
                    this.nRootBlockCRCA = dData;
                    break;
                    case "Root.CurrentDayA":
                        this.nRootCurrentDayA = dData;
                        this.dRootCurrentDayA = getOpenPassDate((int) this.nRootCurrentDayA);
                        jsonTicket.put("dRootCurrentDayA", DateFormat.format(this.dRootCurrentDayA.getTime()));
                        break;
                    case "Root.RemainingDurationA":
                        this.nRootRemainingDurationA = dData;
                        // The remaining duration is treated as minutes after midnight today. For
                        // example, 90 is shown as 01:30.
                        this.hRemainingDurationA = getOpenPassTime((int) this.nRootRemainingDurationA);
                        jsonTicket.put("hRemainingDurationA", TimeFormat.format(this.hRemainingDurationA.getTime()));
                        break;
                case "Root.BlockCRCP":
                    this.nRootBlockCRCP = dData;
                    break;
                case "Root.BlockCRCB":
                    this.nRootBlockCRCB = dData;
                    break;
                    case "Root.CurrentDayB":
                        this.nRootCurrentDayB = dData;
                        this.dRootCurrentDayB = getOpenPassDate((int) this.nRootCurrentDayB);
                        jsonTicket.put("dRootCurrentDayB", DateFormat.format(this.dRootCurrentDayB.getTime()));
                        break;
                    case "Root.RemainingDurationB":
                        this.nRootRemainingDurationB = dData;
                        this.hRemainingDurationB = getOpenPassTime((int) this.nRootRemainingDurationB);
                        jsonTicket.put("hRemainingDurationB", TimeFormat.format(this.hRemainingDurationB.getTime()));
                        break;
                default:
                    break;
                }
            }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        bValid = true;
    }

    /**
     * The number is the UID read as an unsigned big-endian integer in decimal, a "-" and a
     * three-digit check. The check is the CRC16 of the byte-reversed UID plus 18849, keeping only
     * the low 8 bits. For example, UID {0x01, 0x02} gives the prefix "258".
     */
    private String getOpenPassNumber(byte[] UID) {
        // A copy is made because the swap loop below reverses the bytes in place; this keeps the
        // caller's UID array unchanged.
        byte[] reverseArray = Arrays.copyOfRange(UID, 0, UID.length);
        String OpenPassNumber = "";

        try {
            String HexadecimalUID = Common.getHexString(reverseArray);
            // The decimal is taken before the reversal. If Crc16 throws IOException, the method
            // returns this decimal with no suffix.
            OpenPassNumber = new BigInteger(+1, reverseArray).toString();

            int i = 0;
            int j = reverseArray.length - 1;
            while (i <= j) {
                byte temp = reverseArray[i];
                reverseArray[i] = reverseArray[j];
                reverseArray[j] = temp;
                i++;
                j--;
            }

            // Masking with 0xFF bounds the check to 0 to 255, and %03d pads it to three digits;
            // for example, 7 becomes "007".
            OpenPassNumber = OpenPassNumber + "-" + String.format("%03d", ((Common.Crc16(reverseArray) + 18849) & 0xFF));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return OpenPassNumber;
    }

    /**
     * Day 0 is 1 January 2008 at midnight in the default time zone. Calendar.add carries into
     * months and years, so 366 gives 1 January 2009, since 2008 has 366 days.
     */
    private Calendar getOpenPassDate(int nbdays) {
        //Systeme de datation de l'OP    01/01/2008 => 0
        Calendar calendar =  new GregorianCalendar(2008, 0, 1);
        calendar.add(GregorianCalendar.DAY_OF_YEAR, nbdays);
        return calendar;

    }

    /**
     * Starts from today at 00:00:00 and adds the minutes. Values of 1440 or more move into later
     * days, so 1500 is 01:00 the next day.
     */
    private Calendar getOpenPassTime(int nbminutesd) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(GregorianCalendar.MINUTE, nbminutesd);
        return calendar;
    }

    /**
     * Linear search for the entry whose "number" parses to the id. A non-numeric "number" throws
     * NumberFormatException, which is not caught. The method returns "" when nothing matches or on
     * JSONException.
     */
    private String getUsagedomain( int UsageDomainId){
        try {

            for (int i=0; i< this.UsageDomainList.length();i++ ){
                JSONObject jsonObject = this.UsageDomainList.getJSONObject(i);
                int tempUsageDomainId = Integer.parseInt(jsonObject.optString("number"));
                if (tempUsageDomainId == (UsageDomainId)){
                    return (jsonObject.optString("name"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return "";
    }

    /**
     * Same search as getUsagedomain, keyed on "publictypeid" in the public-type array.
     */
    private String getUserType( int UserTypeId){
        try {

            for (int i=0; i< this.PublicTypeList.length();i++ ){
                JSONObject jsonObject = this.PublicTypeList.getJSONObject(i);
                int tempUserTypeId = Integer.parseInt(jsonObject.optString("publictypeid"));
                if (tempUserTypeId == (UserTypeId)){
                    return (jsonObject.optString("name"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Gives 37 raw values joined by ";" in a fixed order: 24 fixed-area values followed by 13
     * variable-area values. It leaves out the derived strings, the dates and the parts split from
     * the user id. Any token missing from the format appears as 0.
     */
    public String getTicketInfo(){

       String S = String.valueOf(nRootIdentifier) + ";"
               + String.valueOf(nRootCRC) + ";"
               + String.valueOf(nRootIssuerRegion) + ";"
               + String.valueOf(nRootUsageDomain) + ";"
               + String.valueOf(nRootSubDomain) + ";"
               + String.valueOf(nRootWorkstation) + ";"
               + String.valueOf(nRootStartDate) + ";"
               + String.valueOf(nRootExpiryDate) + ";"
               + String.valueOf(nRootStartTime) + ";"
               + String.valueOf(nRootStartMode) + ";"
               + String.valueOf(nRootDuration) + ";"
               + String.valueOf(nRootTicketType) + ";"
               + String.valueOf(nRootUnit) + ";"
               + String.valueOf(nRootSerialNumberEx2) + ";"
               + String.valueOf(nRootRestrictions) + ";"
               + String.valueOf(nRootTicketID) + ";"
               + String.valueOf(nRootPrice) + ";"
               + String.valueOf(nRootUserID) + ";"
               + String.valueOf(nRootUserType) + ";"
               + String.valueOf(nRootTargetRegion) + ";"
               + String.valueOf(nRootDateIssued) + ";"
               + String.valueOf(nRootTimeIssued) + ";"
               + String.valueOf(nRootCurrencyCode) + ";"
               + String.valueOf(nRootInsuranceCode) + ";"
               + String.valueOf(nRootBlockCRC) + ";"
               + String.valueOf(nRootInitialized) + ";"
               + String.valueOf(nRootTicketState) + ";"
               + String.valueOf(nRootDateOfFirstEntry) + ";"
               + String.valueOf(nRootTimeOfFirstEntry) + ";"
               + String.valueOf(nRootReserved) + ";"
               + String.valueOf(nRootBlockCRCA) + ";"
               + String.valueOf(nRootCurrentDayA) + ";"
               + String.valueOf(nRootRemainingDurationA) + ";"
               + String.valueOf(nRootBlockCRCP) + ";"
               + String.valueOf(nRootBlockCRCB) + ";"
               + String.valueOf(nRootCurrentDayB) + ";"
               + String.valueOf(nRootRemainingDurationB);
        return S;
    }
    @Override
    public String toString() {
        // The JSON keeps the "decimal -> 0xhex" text for each raw token, and the formatted dates
        // and names under their own keys.
        return jsonTicket.toString();
    }
}
