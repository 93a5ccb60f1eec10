/*
 * Encodes a sale order received as JSON in the "listLigneCmd" extra: each line with a product code
 * gets its sold ticket written to a support, then frames for the whole order are stored and the
 * updated lines are returned. A boolean array parallel to the lines marks what is done. NFC tags
 * arrive through onNewIntent, and UHF tags are scanned when a hardware key broadcast arrives. Both
 * paths pick a line through waitingLine and return to next(), which calls finishSale once every
 * line is marked.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.widget.TextView;

import com.android.hdhe.uhf.readerInterface.TagModel;
import com.daldalin.dagcheckpoint.Common;
import com.daldalin.dagcheckpoint.ControlPoint;
import com.daldalin.dagcheckpoint.Main;
import com.daldalin.dagcheckpoint.R;
import com.daldalin.dagcheckpoint.Transmission;
import com.daldalin.dagcheckpoint.TransmissionBDD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Encodage de la vente: ecrit le titre vendu de chaque ligne sur son support (tag NFC, tag UHF ou
 * liste virtuelle), complete les trames de la commande et les enregistre.
 */
public class edit extends Activity {

    private JSONArray lines;
    private int detectionPointID;
    /**
     * When set, UHF tags get a 24-byte EPC holding the three raw blocks; otherwise they get the
     * 16-byte compact form built in newEpc.
     */
    private boolean useWriteEPCV2;
    /**
     * True once a line needs no further support write; next() finishes the sale when every entry
     * is true.
     */
    private boolean[] written;
    /**
     * Tells finishSale to rewrite the virtual items file.
     */
    private boolean virtualItems = false;
    private ControlPoint controlPoint;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private final BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the key code under "keyCode", falling back to "keycode"; only a key-down of
            // code 133 or 135 starts a UHF write that may also bind new supports.
            int keyCode = intent.getIntExtra("keyCode", intent.getIntExtra("keycode", 0));
            if ((keyCode == 133 || keyCode == 135) && intent.getBooleanExtra("keydown", false)) writeUhf(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        getActionBar().setTitle("Encodage");
        Bundle extras = getIntent().getExtras();
        detectionPointID = extras.getInt("detectionPointID");
        useWriteEPCV2 = extras.getBoolean("useWriteEPCV2");
        try {
            // An unparseable order gives an empty array, so next() finishes at once and returns
            // DONE with no frames stored.
            lines = new JSONArray(extras.getString("listLigneCmd"));
        } catch (JSONException e) {
            lines = new JSONArray();
        }
        written = new boolean[lines.length()];
        controlPoint = new ControlPoint();
        // The virtual list is loaded so that new entries join it and the whole list can be written
        // back in finishSale.
        controlPoint.setVirtualitemList(Main.readFile(Main.VIRTUAL_FILE));

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // SINGLE_TOP makes a discovered tag come back to this instance through onNewIntent instead
        // of starting a new screen.
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.rfid.FUN_KEY");
        filter.addAction("android.intent.action.FUN_KEY");
        registerReceiver(keyReceiver, filter);

        // lignes sans titre et supports QR (liste virtuelle)
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            // A line without a product code (0, negative or missing) has nothing to encode and
            // counts as done; a line with a support but no supportSN goes to the virtual list,
            // keyed by the serial derived from its support.
            if (line.optInt("RFIDProductCode") <= 0) written[i] = true;
            else if (!line.optString("support").equals("") && line.optString("supportSN").equals(""))
                virtualItems = written[i] = writeVirtual(line, Main.hex(Common.getSerial(line.optString("support"), "UHF")));
        }
        // With trigger false, only lines already tied to a tag in the reader field are written and
        // no new support is taken; next() follows right after.
        writeUhf(false);
        next();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(keyReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent,
                new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)}, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) nfcAdapter.disableForegroundDispatch(this);
    }

    // affiche la ligne en attente de son support, ou termine la vente
    private void next() {
        // Lines are served in order: the first unwritten line is shown as "position / total
        // product" and the method returns; with none left the sale is finished.
        for (int i = 0; i < lines.length(); i++) {
            if (written[i]) continue;
            JSONObject line = lines.optJSONObject(i);
            String support = line.optString("support");
            ((TextView) findViewById(R.id.txtEdit)).setText((i + 1) + " / " + lines.length() + " " + line.optString("produit") + "\n"
                    + (support.equals("") ? "Présentez un nouveau support" : "Présentez le support " + support));
            return;
        }
        finishSale();
    }

    // ligne en attente de ce support (supportSN: UID du tag NFC ou "RFID_UHF"), sinon une ligne sans support
    private int waitingLine(String kind, String serialHex, boolean newSupport) {
        // First pass: an unwritten line whose supportSN equals kind, ignoring case. For NFC both
        // arguments are the tag UID, so the UID alone matches; for UHF kind is "RFID_UHF" and the
        // serial derived from the line's support must equal serialHex.
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (!written[i] && line.optString("supportSN").equalsIgnoreCase(kind) && (kind.equals(serialHex)
                    || serialHex.equals(Main.hex(Common.getSerial(line.optString("support"), "UHF"))))) return i;
        }
        // Second pass, only when newSupport is true: the first unwritten line that has no support
        // yet.
        for (int i = 0; newSupport && i < lines.length(); i++)
            if (!written[i] && lines.optJSONObject(i).optString("support").equals("")) return i;
        return -1;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        NfcV nfcV = tag == null ? null : NfcV.get(tag);
        // Only NfcV tags are handled; other tags are ignored without any message.
        if (nfcV == null) return;
        byte[] uid = tag.getId();
        String uidHex = Main.hex(uid);
        try {
            nfcV.connect();
            // une ligne par presentation; un tag qui porte deja une ligne de la commande n'en prend pas d'autre
            boolean holdsLine = false;
            // Scans every line, written or not, so a tag already used in this order can only match
            // its own pending line and never takes a second one.
            for (int j = 0; j < lines.length(); j++) holdsLine |= lines.optJSONObject(j).optString("supportSN").equalsIgnoreCase(uidHex);
            int i = waitingLine(uidHex, uidHex, !holdsLine);
            if (i >= 0) {
                JSONObject line = lines.optJSONObject(i);
                // Blocks A, B and C are each XORed with the UID and written to block numbers 3, 4
                // and 5, in that order.
                byte[][] blocks = {blockA(line), blockB(line), blockC(line)};
                for (int b = 0; b < 3; b++) {
                    byte[] data = Common.xor(blocks[b], uid);
                    byte[] res = nfcV.transceive(new byte[]{0x02, 0x21, (byte) (3 + b), data[0], data[1], data[2], data[3]});
                    // An empty reply or a non-zero first byte counts as refused; the line stays
                    // pending, the tag is asked for again and next() is skipped, while finally
                    // still closes the tag.
                    if (res.length == 0 || res[0] != 0) throw new IOException("écriture refusée");
                }
                // Support number and UID are recorded only after all three blocks are accepted;
                // finishSale uses them and they are returned to the caller.
                line.put("support", Common.getNumeroUnique(uid, false));
                line.put("supportSN", uidHex);
                written[i] = true;
            }
        } catch (IOException | JSONException e) {
            ((TextView) findViewById(R.id.txtEdit)).setText("Ecriture du support impossible, représentez-le!");
            return;
        } finally {
            try {
                nfcV.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        next();
    }

    // ecrit les lignes UHF sur les tags du champ du lecteur
    private void writeUhf(boolean trigger) {
        // Without a reader no UHF write happens, and next() is not called from here.
        if (Main.managerUhfReader == null) return;
        List<TagModel> tags = Main.managerUhfReader.inventoryRealTime();
        for (int t = 0; tags != null && t < tags.size(); t++) {
            byte[] epc = tags.get(t).getmEpcBytes();
            // Tags with fewer than 16 EPC bytes are skipped.
            if (epc == null || epc.length < 16) continue;
            // EPC bytes 6 to 11 (hex characters 12 to 23), prefixed with two zero bytes, give the
            // support number; its derived serial is what waitingLine compares.
            String support = Common.getNumeroUnique(Common.hexStringToByteArray("0000" + Main.hex(epc).substring(12, 24)), false);
            String serialHex = Main.hex(Common.getSerial(support, "UHF"));
            int i = waitingLine("RFID_UHF", serialHex, trigger);
            if (i < 0) continue;
            JSONObject line = lines.optJSONObject(i);
            // The line is marked done only when writeEpc reports success; a failed write leaves it
            // pending for the next key press.
            if (Main.managerUhfReader.writeEpc(epc, newEpc(epc, line))) {
                try {
                    line.put("support", support);
                    line.put("supportSN", "RFID_UHF");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                written[i] = true;
            }
        }
        if (trigger) next();
    }

    // EPC du titre vendu: blocs 3 a 5 (V2) ou format compact V1 sur 16 octets
    private byte[] newEpc(byte[] epc, JSONObject line) {
        int a = line.optInt("blocA"), b = line.optInt("blocB");
        // V2 keeps the tag's first 12 EPC bytes and appends blocks A, B and C, for 24 bytes.
        if (useWriteEPCV2) {
            byte[] res = new byte[24];
            System.arraycopy(epc, 0, res, 0, 12);
            System.arraycopy(blockA(line), 0, res, 12, 4);
            System.arraycopy(blockB(line), 0, res, 16, 4);
            System.arraycopy(blockC(line), 0, res, 20, 4);
            return res;
        }
        int f;
        // The 20-bit value f depends on the duration type; every case puts bits 15 to 23 of blocB
        // at bits 11 to 19 of f. Type 0 moves bits 3 to 11 of blocB to bits 2 to 10, and type 3
        // keeps bits 0 to 10 as they are.
        switch (line.optInt("RFIDProductTypeDuree")) {
            case 0:
                f = (b >> 15 & 511) << 11 | (b >> 3 & 511) << 2;
                break;
            case 3:
                f = (b >> 15 & 511) << 11 | (b & 0x7FF);
                break;
            default:
                int minutes = b >> 4 & 2047;
                // Example: blocB 33731 has bit 15 set, minutes 60 and low bits 3; 60/15 gives 4,
                // so f = 2048 + 64 + 3 = 2115. A blocB of 0 gives f 0, and 2047 minutes becomes
                // 127.
                f = b == 0 ? 0 : (b >> 15 & 511) << 11 | (minutes == 2047 ? 127 : minutes / 15) << 4 | (b & 15);
        }
        byte[] res = new byte[16];
        System.arraycopy(epc, 0, res, 0, 12);
        // Over the copied EPC, bytes 4 and 5 take bits 0-4 and 14-19 of blocA, and bytes 12 and 13
        // take bits 24-31 and 20-23; bits 16-19 of f fill the low half of byte 13.
        res[4] = (byte) (a & 0x1F);
        res[5] = (byte) (a >> 14 & 0x3F);
        res[12] = (byte) (a >> 24);
        res[13] = (byte) ((a >> 20 & 0x0F) << 4 | (f >> 16 & 0x0F));
        res[14] = (byte) (f >> 8);
        // With f 2115 (0x843), byte 13 gets a low nibble of 0, byte 14 gets 0x08 and byte 15 gets
        // 0x43.
        res[15] = (byte) f;
        return res;
    }

    private boolean writeVirtual(JSONObject line, String serialHex) {
        int b = line.optInt("blocB");
        String date = line.optString("date");
        // The virtual entry is valid on the line's date from 00:00 to 23:59, with the blocks as 8,
        // 6 and 6 hex digits; the last value is the low 15 bits of blocB for duration type 3, else
        // 0.
        return controlPoint.insertVirtualItem(serialHex, date, "00:00", date, "23:59",
                String.format("%08X", line.optInt("blocA")), String.format("%06X", b), String.format("%06X", line.optInt("blocC")),
                String.valueOf(line.optInt("RFIDProductCode")), String.valueOf(line.optInt("RFIDProductTypeDuree") == 3 ? b & 32767 : 0));
    }

    private static byte[] blockA(JSONObject line) {
        int a = line.optInt("blocA");
        // Big-endian, all four bytes of blocA.
        return new byte[]{(byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a};
    }

    private static byte[] blockB(JSONObject line) {
        int b = line.optInt("blocB");
        // Keeps the low 24 bits of blocB, followed by a CRC-8 byte computed on blocB.
        return new byte[]{(byte) (b >> 16), (byte) (b >> 8), (byte) b, (byte) Common.crc8(b)};
    }

    private static byte[] blockC(JSONObject line) {
        int c = line.optInt("blocC");
        // Low 24 bits of blocC and a zero fourth byte.
        return new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c, 0};
    }

    // trames de la commande (CO, encodage 00, virtuel VI), puis retour DONE
    private void finishSale() {
        Date now = new Date();
        // One timestamp serves every frame of the order, so all lines share alias, date, time and
        // insertion time.
        String alias = new SimpleDateFormat("yyyyMMddHHmmss").format(now);
        String date = new SimpleDateFormat("dd/MM/yyyy").format(now);
        String time = new SimpleDateFormat("HH:mm:ss").format(now);
        String insertion = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(now);
        TransmissionBDD transmissionBDD = new TransmissionBDD(this);
        transmissionBDD.open();
        try {
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                String support = line.optString("support");
                // Serial: 16 zeros without a support, supportSN when it has 16 characters,
                // otherwise the serial derived from the support; UHF lines take this last case,
                // since their supportSN is "RFID_UHF".
                String serial = support.equals("") ? "0000000000000000"
                        : line.optString("supportSN").length() == 16 ? line.optString("supportSN") : Main.hex(Common.getSerial(support, "UHF"));
                Object infoNominative = line.opt("jsoInfoNominatives");
                // Fills the placeholders in the line's event; for the second line of three,
                // %aliasCmd becomes the alias followed by "_2-3". The filled event replaces the
                // original in the returned lines.
                String event = line.optString("event").replace("%numCmd", String.valueOf(i + 1)).replace("%supportSN", serial)
                        .replace("%aliasCmd", String.format("%s_%d-%d", alias, i + 1, lines.length()))
                        .replace("%dateHeureCmd", alias).replace("%dateCmd", date).replace("%heureCmd", time)
                        .replace("%infoNominative", infoNominative instanceof JSONObject ? infoNominative.toString() : "");
                line.put("event", event);
                String blocks = String.format("%08X>%06X>%06X", line.optInt("blocA"), line.optInt("blocB"), line.optInt("blocC"));
                String[] fields = event.split(">");
                // Every line gets a CO frame; lines with a product code also get a 00 encoding
                // frame, which reuses the third ">"-separated field of the event or an empty one,
                // and a VI frame with the product id.
                transmissionBDD.insertTransmission(new Transmission(event, 0, insertion, "", detectionPointID, "CO", ""));
                if (line.optInt("RFIDProductCode") > 0) {
                    transmissionBDD.insertTransmission(new Transmission("00>1>" + (fields.length > 2 ? fields[2] : "") + ">01>" + serial + ">"
                            + blocks + ">00000>000000000>" + date + ">" + time + ">0", 0, insertion, "", detectionPointID, "00", ""));
                    transmissionBDD.insertTransmission(new Transmission("00>" + serial + ">" + date + ">" + time + ">" + date + ">" + time + ">"
                            + blocks + ">" + line.optInt("idProduit") + ">0", 0, insertion, "", detectionPointID, "VI", ""));
                }
            }
            // Rewritten only when a virtual item was inserted in onCreate.
            if (virtualItems) try (FileOutputStream out = new FileOutputStream(Main.dataFile(Main.VIRTUAL_FILE))) {
                out.write(controlPoint.getVirtualItemsListToStore().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        // A JSON or file error stops the remaining lines, but the database is still closed and
        // DONE is still returned with the lines as they stand.
        transmissionBDD.close();
        // The caller receives all lines, including the support, supportSN and filled event set
        // here.
        setResult(RESULT_OK, new Intent().putExtra("Action", "DONE").putExtra("Res", lines.toString()));
        finish();
    }
}
