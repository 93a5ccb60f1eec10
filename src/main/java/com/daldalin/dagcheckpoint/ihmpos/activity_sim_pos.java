/*
 * Generates simulated point-of-sale traffic for one detection point. On each timer tick it builds,
 * for each row (1 to 8 per tick), an order record, a detection-token record and a virtual record
 * by filling placeholders in fixed templates, and stores each as a Transmission tagged "CO", "00"
 * or "VI". A java.util.Timer fires on its own thread and posts the tick to the UI thread, so
 * record building, database writes and view updates all run there. START schedules a new Timer at
 * the chosen period and hides the period controls, and STOP or destruction cancels it. Row count
 * and payment mode advance together after each tick, so successive ticks cycle through all eight
 * payment modes.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.Common;
import com.daldalin.dagcheckpoint.R;
import com.daldalin.dagcheckpoint.Transmission;
import com.daldalin.dagcheckpoint.TransmissionBDD;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class activity_sim_pos extends Activity {
    /**
     * Created anew by each START, since a cancelled Timer cannot be scheduled again; it stays null
     * until the first START, which is why onDestroy checks it.
     */
    private Timer myTimer;
    /**
     * simPeriod is the tick interval in seconds, read only when START schedules the timer;
     * simCount counts ticks since the last START; simLigneCmdCount (1..8) is the number of rows
     * per tick and moyenPaiement (0..7) indexes tabmoyenPaiement.
     */
    private int simPeriod, simCount, simLigneCmdCount, moyenPaiement;

    /**
     * Opens the transmission database, inserts one record and closes it again, so each call stands
     * alone; a tick with 8 rows makes 24 such calls. The record is stamped with local time to the
     * millisecond and carries the caller's detection point and origin tag.
     */
    public void InsertTransmission(String jSonPOS, int detId, String origin) {
        // on l'ajoute dans la Transmission
        String currentLocalDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        TransmissionBDD transmissionBdd=new TransmissionBDD(this);
        Transmission transmission = new Transmission(jSonPOS, 0, currentLocalDate, "", detId, origin, "");
        transmissionBdd.open();
        transmissionBdd.insertTransmission(transmission);
        transmissionBdd.close();
    }
    /**
     * Detection point stamped on every inserted record; set in onCreate from the intent extras,
     * and 1 when there are none.
     */
    private int detectionPointID;
    private String cmd_root_NADS = "CO>1>031.01>01>%0>27>%6>%5>0>0>0>0>0>%7>30-%1>778>%2>3>0DB0A00E>4>100000>5>000000>0>13>0>1>0>0>%3>%4>%8";
    private String detection_root_NADS = "00>1>031.01>01>%0>0DB0A00E>100000>000000>00000>000000000>%3>%4>0";
    /**
     * Order template: %0 serial, %1 order id, %2 alias, %3 date, %4 time, %5 and %6 amounts, %7
     * payment line, %8 customer JSON.
     */
    private String cmd_root = "CO>1>050.01>01>%0>26>%6>%5>0>0>0>0>0>%7>1-%1>4791>%2>3>0991E00D>4>8B0000>5>000000>0>13>0>1>0>0>%3>%4>%8";
    /**
     * Only %0, %3 and %4 occur here, so the %1 and %2 replacements in the tick leave this template
     * unchanged.
     */
    private String detection_root = "00>1>050.01>01>%0>0991E00D>8B0000>000000>00000>000000000>%3>%4>0";
    /**
     * %3 and %4 appear twice each, and String.replace fills every occurrence, so both date slots
     * and both time slots get the same value.
     */
    private String virtuel_root = "00>%0>%3>%4>%3>%4>0DB0A00E>100000>000000>153>0";
    private String[] tabSn_NADS  = {"0000CF0713005F87","0000D20713005F86","0000F50713005F85","0000E80713005F84","0000BB0713005F83","0000A60713005F82","0000810713005F81","00009C0713005F80"};
    /**
     * Row i of a tick always takes the i-th serial, so the first row of every tick uses the same
     * serial.
     */
    private String[] tabSn = {"000010110101461C","00000D110101461B","00002A110101461A","00009B1101014619","0000861101014618","00003D1101014617","0000201101014616","0000071101014615"};
    /**
     * Payment lines per mode, as code,amount pairs joined by ';': modes 0-3 put the whole total on
     * one code, modes 4 and 5 split it across two and modes 6 and 7 across four.
     */
    private String[] tabmoyenPaiement = {"1,%total","2,%total","3,%total","4,%total","1,%total_part;2,%total_part","1,%total_part;2,%total_part","1,%total_part;2,%total_part;3,%total_part;4,%total_part","1,%total_part;2,%total_part;3,%total_part;4,%total_part"};
    /**
     * Builds all rows first, then refreshes the display, then advances the counters, so the
     * display shows the values that this tick used.
     */
    private Runnable Timer_Tick = new Runnable() {
        public void run() {

            int i;
            Calendar cal = Calendar.getInstance();
            // One timestamp per tick: every row of the tick shares this alias, and it also forms
            // the base of each row's order id.
            String alias = new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
            String date = new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
            String time = new SimpleDateFormat("HH:mm:ss").format(cal.getTime());

            // simLigneCmdCount stays in 1..8, so i never exceeds 7 and tabSn[i] stays inside its 8
            // entries.
            for(i=0; i < simLigneCmdCount; i++) {
                // Each row starts again from the unfilled templates.
                String cmdPOS = cmd_root; String cmdTK = detection_root; String cmdVIRT = virtuel_root;
                cmdPOS = cmdPOS.replace("%0", tabSn[i]);
                cmdTK = cmdTK.replace("%0", tabSn[i]);
                cmdVIRT = cmdVIRT.replace("%0", tabSn[i]);

                // The order id joins alias, row number and row count, so the second of three rows
                // gets "<alias>_2-3".
                String idPOS = String.format("%s_%d-%d", alias, i+1, simLigneCmdCount);
                cmdPOS = cmdPOS.replace("%1", idPOS);
                cmdTK = cmdTK.replace("%1", idPOS);
                cmdVIRT = cmdVIRT.replace("%1", idPOS);

                cmdPOS = cmdPOS.replace("%2", alias);
                cmdPOS = cmdPOS.replace("%3", date);
                cmdPOS = cmdPOS.replace("%4", time);
                cmdTK = cmdTK.replace("%2", alias);
                cmdTK = cmdTK.replace("%3", date);
                cmdTK = cmdTK.replace("%4", time);
                cmdVIRT = cmdVIRT.replace("%2", alias);
                cmdVIRT = cmdVIRT.replace("%3", date);
                cmdVIRT = cmdVIRT.replace("%4", time);
                // %5 is rows x 100 and %6 is rows² x 100: with 3 rows they are 300 and 900.
                cmdPOS = cmdPOS.replace("%5", String.format("%d", simLigneCmdCount * 100));
                cmdPOS = cmdPOS.replace("%6", String.format("%d", simLigneCmdCount*simLigneCmdCount*100));
                String lignePaiement = tabmoyenPaiement[moyenPaiement];
                // The parts always add up to %6: mode 4 with 5 rows gives "1,1250;2,1250" (2 x
                // 1250 = 2500), and mode 6 with 7 rows gives four parts of 1225 (4900). Each mode
                // replaces the placeholder its line holds; replacing %total in a split line would
                // leave "_part" behind.
                switch(moyenPaiement){
                    case 0: case 1: case 2: case 3: lignePaiement=lignePaiement.replace("%total", String.format("%d", simLigneCmdCount*simLigneCmdCount*100)); break;
                    case 4: case 5: lignePaiement=lignePaiement.replace("%total_part", String.format("%d", simLigneCmdCount*simLigneCmdCount*50)); break;
                    case 6: case 7: lignePaiement=lignePaiement.replace("%total_part", String.format("%d", simLigneCmdCount*simLigneCmdCount*25)); break;
                }
                cmdPOS = cmdPOS.replace("%7", lignePaiement);

                // The logged command is taken before %8 is filled, so it still holds that
                // placeholder.
                Common.logger("[INSERT_POS]\t" + Calendar.getInstance().getTime().toString() + "\t" + cmdPOS + "\r\n", "/log/log_pos.txt", true);
                JSONObject jObjCmd = new JSONObject();
                // %8 gets customer JSON by mode: empty for 0, a generated per-row customer for 1
                // to 4 (with a photo for 3 and 4), and a fixed customer for 5 to 7 (with a photo
                // for 7).
                switch(moyenPaiement){
                    case 0:
                        // POS EUROS
                        cmdPOS=cmdPOS.replace("%8", "");
                        break;
                    case 1: case 2:
                        // POS CB OU CHEQUE
                        try {
                            // Any exception here is dropped and skips the remaining puts, so the
                            // JSON keeps only the fields set before it.
                            jObjCmd.put("email", "email_" + idPOS);
                            jObjCmd.put("lastName", "lastName" + idPOS);
                            jObjCmd.put("firstName", "firstName" + idPOS);
                            // The phone is "10000000" plus the zero-based row index, for example
                            // "100000003" on the fourth row.
                            jObjCmd.put("phone", "10000000" + String.valueOf(i));
                            jObjCmd.put("idPersonne", "0");
                            // i <= 7 keeps the birth date at eight digits: row 1 gives "20000101"
                            // and row 8 gives "20000108".
                            jObjCmd.put("dateNaissance", "2000010" + String.valueOf(i+1));
                            jObjCmd.put("photo", "");
                        } catch (Exception e) {

                        }
                        cmdPOS=cmdPOS.replace("%8", jObjCmd.toString());
                        break;
                    case 3: case 4:
                        // POS CV OU EUROS + CB, avec photo
                        try {
                            jObjCmd.put("email", "email_" + idPOS);
                            jObjCmd.put("lastName", "lastName" + idPOS);
                            jObjCmd.put("firstName", "firstName" + idPOS);
                            // Modes 3 and 4 use the "20000000" prefix, so their phones differ from
                            // those of modes 1 and 2.
                            jObjCmd.put("phone", "20000000" + String.valueOf(i));
                            jObjCmd.put("idPersonne", "0");
                            jObjCmd.put("dateNaissance", "2000010" + String.valueOf(i+1));
                            String photo_base64="";
                            String imgPath = Environment.getExternalStorageDirectory() + "/DAGCheckPoint/PhotosSimPos";
                            // Row i reads lego_<i+1>.jpg, so the first row reads lego_1.jpg; a
                            // missing file leaves the photo empty.
                            String photoPath=imgPath + File.separator + "lego_" + String.valueOf(i+1) + ".jpg";
                            File imgFile = new  File(photoPath);
                            if(imgFile.exists()){
                                // If decodeFile returns null, compress throws, the catch drops it
                                // and "photo" is never put.
                                Bitmap bm = BitmapFactory.decodeFile(photoPath);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // The image is re-encoded as PNG before Base64; the quality value
                                // 100 has no effect on PNG, which is lossless.
                                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] byteArrayImage = baos.toByteArray();
                                // Flag 0 is Base64.DEFAULT, which breaks the output into lines.
                                photo_base64 = Base64.encodeToString(byteArrayImage, 0);
                            }
                            jObjCmd.put("photo", photo_base64);
                        } catch (Exception e) {

                        }
                        cmdPOS=cmdPOS.replace("%8", jObjCmd.toString());
                        break;
                    case 5: case 6:
                        // client fixe "SANS MODIF", sans photo
                        try {
                            // Modes 5 and 6 send this same fixed customer, with a non-zero
                            // idPersonne, on every row of every tick.
                            jObjCmd.put("email", "sansmodif.gmail.com");
                            jObjCmd.put("lastName", "SANS MODIF");
                            jObjCmd.put("firstName", "sans modif");
                            jObjCmd.put("phone", "1234567890");
                            jObjCmd.put("idPersonne", "58261");
                            jObjCmd.put("dateNaissance", "20030201");
                            jObjCmd.put("photo","");
                        } catch (Exception e) {

                        }
                        cmdPOS=cmdPOS.replace("%8", jObjCmd.toString());
                        break;
                    case 7:
                        // client fixe "AVEC MODIF", avec photo
                        try {
                            jObjCmd.put("email", "avecmodif.gmail.com");
                            jObjCmd.put("lastName", "AVEC MODIF");
                            jObjCmd.put("firstName", "avec modif");
                            // The phone takes the tick's alias, so this otherwise fixed customer
                            // gets a new phone on each tick.
                            jObjCmd.put("phone", alias);
                            jObjCmd.put("idPersonne", "58431");
                            jObjCmd.put("dateNaissance", "19500403");
                            String photo_base64="";
                            String imgPath = Environment.getExternalStorageDirectory() + "/DAGCheckPoint/PhotosSimPos";
                            // Same photo lookup as modes 3 and 4, keyed by row number.
                            String photoPath=imgPath + File.separator + "lego_" + String.valueOf(i+1) + ".jpg";
                            File imgFile = new  File(photoPath);
                            if(imgFile.exists()){
                                Bitmap bm = BitmapFactory.decodeFile(photoPath);
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                                byte[] byteArrayImage = baos.toByteArray();
                                photo_base64 = Base64.encodeToString(byteArrayImage, 0);
                            }
                            jObjCmd.put("photo", photo_base64);
                        } catch (Exception e) {

                        }
                        cmdPOS=cmdPOS.replace("%8", jObjCmd.toString());
                        break;
                }
                // écriture des données POS
                InsertTransmission(cmdPOS, detectionPointID, "CO");
                // écriture des données DetectionToken
                InsertTransmission(cmdTK, detectionPointID, "00");
                // écriture des données Virtuel
                InsertTransmission(cmdVIRT, detectionPointID, "VI");
            }
            // affichage de la simulation en cours
            ((TextView)findViewById(R.id.simAlias)).setText(String.format("%s", alias));
            ((TextView)findViewById(R.id.simLigneCmd)).setText(String.format("%d", simLigneCmdCount));
            ((TextView)findViewById(R.id.simTotal)).setText(String.format("%d", simLigneCmdCount * simLigneCmdCount));
            // Short label for the mode; modes 4 and 5 share one, as do modes 6 and 7.
            TextView tv = (TextView)findViewById(R.id.simMoyen);
            switch(moyenPaiement){
                case 0: tv.setText("\u20ac"); break;
                case 1: tv.setText("CB"); break;
                case 2: tv.setText("CH."); break;
                case 3: tv.setText("CV."); break;
                case 4: case 5: tv.setText("\u20ac,CB"); break;
                case 6: case 7: tv.setText("\u20ac,CB,CH.,CV."); break;
            }
            ((TextView)findViewById(R.id.simCount)).setText(String.format("%d", ++simCount));
            // The row count runs 1,2,...,8 and back to 1: (8&7)+1 = 1.
            simLigneCmdCount = (simLigneCmdCount & 7) + 1;
            // The payment mode runs 0..7 and back to 0 (7 -> 8 -> 0). Both values advance once per
            // tick, starting from 1 and 0, so the row count always equals mode + 1. For
            // example, mode 2 always runs with 3 rows and mode 7 with 8 rows. START resets neither
            // value, so the cycle carries over across stop and start.
            moyenPaiement = (moyenPaiement & 7) + 1;
            moyenPaiement = (moyenPaiement & 7); if (moyenPaiement > 7) moyenPaiement = 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_pos);

        getActionBar().setTitle("Simulation POS");
        // Locking portrait keeps a rotation from recreating the activity, which would reset the
        // counters and, through onDestroy, stop a running simulation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Every creation resets the counter, the display and the period, which starts at 30
        // seconds.
        simCount = 0;
        ((TextView)findViewById(R.id.simCount)).setText(String.format("%d", simCount));
        simPeriod = 30;
        ((TextView)findViewById(R.id.simPeriod)).setText(String.format("%d", simPeriod));
        ((TextView)findViewById(R.id.simAlias)).setText("");
        ((TextView)findViewById(R.id.simLigneCmd)).setText("");
        ((TextView)findViewById(R.id.simTotal)).setText("");
        ((TextView)findViewById(R.id.simMoyen)).setText("");
        // The first tick runs 1 row in mode 0.
        simLigneCmdCount = 1;
        moyenPaiement = 0;

        // Idle layout: START and the period buttons are visible and STOP is hidden; START and STOP
        // swap these.
        Button btnSTART = (Button)findViewById(R.id.btnSTART);
        btnSTART.setVisibility(View.VISIBLE);
        Button btnSTOP = (Button)findViewById(R.id.btnSTOP);
        btnSTOP.setVisibility(View.INVISIBLE);
        Button btnMoins = (Button)findViewById(R.id.btnMoins);
        btnMoins.setVisibility(View.VISIBLE);
        Button btnMoinsMoins = (Button)findViewById(R.id.btnMoinsMoins);
        btnMoinsMoins.setVisibility(View.VISIBLE);
        Button btnPlus = (Button)findViewById(R.id.btnPlus);
        btnPlus.setVisibility(View.VISIBLE);
        Button btnPlusPlus = (Button)findViewById(R.id.btnPlusPlus);
        btnPlusPlus.setVisibility(View.VISIBLE);
        Button btnDefault = (Button)findViewById(R.id.btnDefault);
        btnDefault.setVisibility(View.VISIBLE);
        // récupère les bundle de l'activité principale
        Bundle parametres = getIntent().getExtras();
        detectionPointID = 1;
        if(parametres != null)
            try {
                // Bundle.getInt returns 0 when the key is absent, so extras without this key give
                // 0, not the default 1.
                detectionPointID = parametres.getInt("detectionPointID");
            }catch (Exception e){
                e.printStackTrace();
            }

        // Each lifecycle step appends a tagged, timed line to the same log file as the inserted
        // orders.
        Common.logger("[SIM_POS_ONCREATE]\t" + Calendar.getInstance().getTime().toString() + "\r\n", "/log/log_pos.txt", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Common.logger("[SIM_POS_ONSTART]\t" + Calendar.getInstance().getTime().toString() + "\r\n", "/log/log_pos.txt", true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Common.logger("[SIM_POS_ONRESUME]\t" + Calendar.getInstance().getTime().toString() + "\r\n", "/log/log_pos.txt", true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Common.logger("[SIM_POS_ONPAUSE]\t" + Calendar.getInstance().getTime().toString() + "\r\n", "/log/log_pos.txt", true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Common.logger("[SIM_POS_ONSTOP]\t" + Calendar.getInstance().getTime().toString() + "\r\n", "/log/log_pos.txt", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from being posted to an activity that is being destroyed.
        if(myTimer != null) {
            // arrêt du timer
            myTimer.purge();
            myTimer.cancel();
        }
        Common.logger("[SIM_POS_ONDESTROY]\t" + Calendar.getInstance().getTime().toString() + "\r\n", "/log/log_pos.txt", true);
    }

    public void btnSTART_Click(View v) throws IOException {
        Button btnSTART = (Button)findViewById(R.id.btnSTART);
        btnSTART.setVisibility(View.INVISIBLE);
        Button btnSTOP = (Button)findViewById(R.id.btnSTOP);
        btnSTOP.setVisibility(View.VISIBLE);
        Button btnMoins = (Button)findViewById(R.id.btnMoins);
        btnMoins.setVisibility(View.INVISIBLE);
        Button btnMoinsMoins = (Button)findViewById(R.id.btnMoinsMoins);
        btnMoinsMoins.setVisibility(View.INVISIBLE);
        Button btnPlus = (Button)findViewById(R.id.btnPlus);
        btnPlus.setVisibility(View.INVISIBLE);
        Button btnPlusPlus = (Button)findViewById(R.id.btnPlusPlus);
        btnPlusPlus.setVisibility(View.INVISIBLE);
        Button btnDefault = (Button)findViewById(R.id.btnDefault);
        btnDefault.setVisibility(View.INVISIBLE);
        // raz du compteur
        simCount = 0;
        ((TextView)findViewById(R.id.simCount)).setText(String.format("%d", simCount));
        // activation de la boucle d'écriture dans la BDD des transmissions POS + détection + virtuel
        myTimer = new Timer();
        // Delay 0 runs the first tick at once. The period is read here, so period changes only
        // take effect at the next START. TimerTask runs on the timer's thread, hence the hop
        // through TimerMethod.
        myTimer.schedule(new TimerTask() { @Override public void run() { TimerMethod(); } }, 0, simPeriod * 1000);
    }

    private void TimerMethod() {
        // Views may only be touched from the UI thread, so the tick is posted there instead of
        // running on the timer thread.
        this.runOnUiThread(Timer_Tick);
    }

    /**
     * Restores the idle layout and cancels the timer; a tick already posted to the UI thread can
     * still run once.
     */
    public void btnSTOP_Click(View v) throws IOException {
        Button btnSTART = (Button)findViewById(R.id.btnSTART);
        btnSTART.setVisibility(View.VISIBLE);
        Button btnSTOP = (Button)findViewById(R.id.btnSTOP);
        btnSTOP.setVisibility(View.INVISIBLE);
        Button btnMoins = (Button)findViewById(R.id.btnMoins);
        btnMoins.setVisibility(View.VISIBLE);
        Button btnMoinsMoins = (Button)findViewById(R.id.btnMoinsMoins);
        btnMoinsMoins.setVisibility(View.VISIBLE);
        Button btnPlus = (Button)findViewById(R.id.btnPlus);
        btnPlus.setVisibility(View.VISIBLE);
        Button btnPlusPlus = (Button)findViewById(R.id.btnPlusPlus);
        btnPlusPlus.setVisibility(View.VISIBLE);
        Button btnDefault = (Button)findViewById(R.id.btnDefault);
        btnDefault.setVisibility(View.VISIBLE);
        // arrêt du timer
        myTimer.purge();
        myTimer.cancel();
   }

    public void btnPlus_Click(View v) throws IOException {
        // The period stays a multiple of 10, and the cap is checked before adding, so the largest
        // reachable value is 3590 + 100 = 3690 seconds.
        if(simPeriod < 3600) simPeriod += 10;
        ((TextView)findViewById(R.id.simPeriod)).setText(String.format("%d", simPeriod));
    }

    public void btnPlusPlus_Click(View v) throws IOException {
        if(simPeriod < 3600) simPeriod += 100;
        ((TextView)findViewById(R.id.simPeriod)).setText(String.format("%d", simPeriod));
    }

    public void btnMoins_Click(View v) throws IOException {
        // The period never drops below 10 seconds.
        if(simPeriod <= 10) simPeriod = 10; else simPeriod -= 10;
        ((TextView)findViewById(R.id.simPeriod)).setText(String.format("%d", simPeriod));
    }

    public void btnMoinsMoins_Click(View v) throws IOException {
        // 150 drops to 50, but any value up to 100 clamps to 10.
        if(simPeriod <= 100) simPeriod = 10; else simPeriod -= 100;
        ((TextView)findViewById(R.id.simPeriod)).setText(String.format("%d", simPeriod));
    }

    public void btnDefault_Click(View v) throws IOException {
        // Back to the 30-second period that onCreate sets.
        simPeriod = 30;
        ((TextView)findViewById(R.id.simPeriod)).setText(String.format("%d", simPeriod));
    }
}
