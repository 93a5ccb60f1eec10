/*
 * Shows a sales receipt built from the JSON order lines handed over by the launching activity, and
 * sends it by SMS or queues it for email. onCreate reads the intent extras, keeps the first three
 * order lines' phones and emails, and shows a checkbox for each distinct non-empty contact. The
 * shared click listener rebuilds the text with buildTicket for every action. SMS goes out at once
 * through SmsManager to each checked contact and each custom number. For email, the validated
 * addresses and the receipt are packed into a '>'-separated "BT" record that broadcastTicket logs
 * and stores through InsertTransmission.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.SmsManager;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalin.dagcheckpoint.Common;
import com.daldalin.dagcheckpoint.Main;
import com.daldalin.dagcheckpoint.R;
import com.daldalin.dagcheckpoint.Transmission;
import com.daldalin.dagcheckpoint.TransmissionBDD;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class activity_ticket extends Activity {

    /**
     * Detection point stamped on every stored broadcast record; it stays 0 when the extra is
     * absent, since Bundle.getInt defaults to 0.
     */
    private int detectionPointID;
    private String header = "";
    private String footer ="";
    private String posname = "";
    /**
     * JSON array text of order lines, parsed again by onCreate, buildTicket and broadcastTicket;
     * each element is read for keys such as "jsoInfoNominatives", "event", "type", "prixTotal" and
     * "produit".
     */
    private String ListLigneCmd;
    /**
     * phoneN and emailN belong to order line N-1 and pair with checkbox cbxChoiceN, for N from 1
     * to 3.
     */
    private String phone1;
    private String phone2;
    private String phone3;
    private String email1;
    private String email2;
    private String email3;
    String senderEmail = "";
    String senderName = "";
    String replyEmail = "";
    String subject = "";
    String idresort = "";
    /**
     * Filled by sendEmailHighway: cleared at each call, then set to the response body, the error
     * body or the exception text.
     */
    String responseTicketString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);
        this.getActionBar().setTitle("Ticket");

        // Reset to empty so that lines absent from the order leave "" behind; the email handler
        // reads "" as no address.
        phone1 = "";
        phone2 = "";
        phone3 = "";
        email1 = "";
        email2 = "";
        email3 = "";
        Bundle b = getIntent().getExtras();
        // Without extras no click listeners are registered, so the four image buttons do nothing
        // and only the back key leaves the screen.
        if (b != null)
        {
            try {
                //Recuperation des Infos
                detectionPointID = b.getInt("detectionPointID");
                header = b.getString("header");
                footer = b.getString("footer");
                posname = b.getString("posname");
                senderEmail = b.getString("senderEmail");
                senderName = b.getString("senderName");
                replyEmail = b.getString("replyEmail");
                subject = b.getString("subject");
                idresort = b.getString("idresort");
                ListLigneCmd = b.getString("listLigneCmd");

                // A missing or malformed listLigneCmd throws here. The catch then skips the
                // contact display; the buttons are still registered after it.
                JSONArray arrayLigneCmd = new JSONArray(ListLigneCmd);

                //Select default Emails and Phones
                if(arrayLigneCmd.length() > 0)
                {
                    // Each order line must hold a "jsoInfoNominatives" object with string "phone",
                    // "email", "lastName" and "firstName". A missing key or a non-string value
                    // throws and aborts the rest of the contact display.
                    JSONObject nv = (JSONObject) arrayLigneCmd.get(0);
                    JSONObject jso = (JSONObject)nv.get("jsoInfoNominatives");
                    phone1 = (String) jso.get("phone");
                    email1 = (String) jso.get("email");
                    // With both values empty this is exactly "\r\nemail1:", and the contact is
                    // hidden; phone "0600" with an empty email gives "0600\r\nemail1:" and is
                    // shown.
                    String nvphoneemail = phone1 +"\r\n" + "email1:" + email1;
                    if(!nvphoneemail.equals("\r\n" + "email1:")){
                        // UI: Display Infos
                        TextView lblChoice1 = (TextView) findViewById(R.id.lblChoice1);
                        lblChoice1.setText((String) jso.get("lastName") + "\r\n" + (String) jso.get("firstName") + "\r\n" + "tel:" + nvphoneemail );
                        lblChoice1.setVisibility(View.VISIBLE);
                        ((CheckBox)findViewById(R.id.cbxChoice1)).setVisibility(View.VISIBLE);
                        ((TextView)findViewById(R.id.lblSelectDest)).setVisibility(View.VISIBLE);
                    }
                    if(arrayLigneCmd.length() > 1)
                    {
                        nv = (JSONObject) arrayLigneCmd.get(1);
                        jso = (JSONObject)nv.get("jsoInfoNominatives");
                        phone2 = (String) jso.get("phone");
                        email2 = (String) jso.get("email");
                        String nv2phoneemail = phone2 +"\r\n" + "email2:" + email2;
                        // The second contact is shown unless it repeats the first, or both its
                        // phone and email are empty.
                        // phone2 and email2 are stored even when its checkbox stays hidden.
                        if(!nv2phoneemail.replace("email2:", "email1:").equals(nvphoneemail) && !nv2phoneemail.equals("\r\n" + "email2:")){
                            // UI: Display Infos
                            TextView lblChoice2 = (TextView) findViewById(R.id.lblChoice2);
                            lblChoice2.setText((String) jso.get("lastName") + "\r\n" + (String) jso.get("firstName") + "\r\n" + "tel:" + nv2phoneemail );
                            lblChoice2.setVisibility(View.VISIBLE);
                            ((CheckBox) findViewById(R.id.cbxChoice2)).setVisibility(View.VISIBLE);

                        }
                        if(arrayLigneCmd.length() > 2)
                        {
                            nv = (JSONObject) arrayLigneCmd.get(2);
                            jso = (JSONObject)nv.get("jsoInfoNominatives");
                            phone3 = (String) jso.get("phone");
                            email3 = (String) jso.get("email");
                            String nv3phoneemail = phone3 +"\r\n" + "email3:" + email3;
                            // The label is swapped back to "email1:" or "email2:" so that equal
                            // phone and email count as a duplicate. For example "p\r\nemail3:e"
                            // becomes "p\r\nemail1:e" and matches a first contact with phone p and
                            // email e. The check against contact 2 applies even when contact 2 was
                            // itself hidden.
                            if(!nv3phoneemail.replace("email3:", "email1:").equals(nvphoneemail) && !nv3phoneemail.replace("email3:", "email2:").equals(nv2phoneemail) && !nv3phoneemail.equals("\r\n" + "email3:")){
                                // UI: Display Infos
                                TextView lblChoice3 = (TextView) findViewById(R.id.lblChoice3);
                                lblChoice3.setText((String) jso.get("lastName") + "\r\n" + (String) jso.get("firstName") + "\r\n" + "tel:" + nv3phoneemail );
                                lblChoice3.setVisibility(View.VISIBLE);
                                ((CheckBox) findViewById(R.id.cbxChoice3)).setVisibility(View.VISIBLE);

                            }
                        }
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // register onClickListener to handle click events on the image buttons.
            ImageButton img_SendSms = (ImageButton) findViewById(R.id.imgSendSms);
            img_SendSms.setOnClickListener(setValueOnClicklistener);

            ImageButton img_SendEmail = (ImageButton) findViewById(R.id.imgSendEmail);
            img_SendEmail.setOnClickListener(setValueOnClicklistener);

            ImageButton img_Close = (ImageButton) findViewById(R.id.imgGotoSelect);
            img_Close.setOnClickListener(setValueOnClicklistener);

            ImageButton img_Ticket = (ImageButton) findViewById(R.id.imgTicket);
            img_Ticket.setOnClickListener(setValueOnClicklistener);
        }
        ((EditText)findViewById(R.id.CustomPhone)).setText("");
        ((EditText)findViewById(R.id.CustomEmail)).setText("");

        // Lets the receipt TextView scroll when the text is taller than the view.
        TextView ticketView = (TextView) findViewById(R.id.ticket);
        ticketView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Builds the plain-text receipt with CRLF line breaks: header, date and provisional number,
     * POS name, one line per order line, total, footer. Any failure outside the date block returns
     * "", which every caller treats as "cannot compute".
     */
    String buildTicket()
    {
        String mailBody = "";

        mailBody = header + "\r\n";
        try {
            JSONArray arrayLigneCmd = new JSONArray(ListLigneCmd);

            //Header heure/date
            try {
                // The first line's "event" is split on '>'. Fields 29 and 30 give the order date
                // and time, and field 14 up to its first '_' gives the number: "1234_5" yields
                // "CHK-1234". A missing field throws and falls to the device-clock branch.
                JSONObject detail = (JSONObject) arrayLigneCmd.get(0);
                String event = (String) detail.get("event");
                String[] data = event.split(">");
                mailBody += "COMMANDE DU " + data[29] + " " + data[30];
                mailBody += "\r\n";
                mailBody += "CMD N° provisoire:CHK-" + data[14].split("_")[0];
                mailBody += "\r\n";
            } catch (Exception ex2) {
                // The fallback uses the device clock, formatted dd/MM/yyyy and HH:mm, and prints
                // no provisional number.
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                mailBody += "COMMANDE DU " + sdf.format(c.getTime());
                SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
                mailBody += " " + sdf2.format(c.getTime()) + "\r\n";

            }
            mailBody += "Caisse:" + posname + "\r\n";
            mailBody += "\r\n";

            int totComplet = 0;
            //Parcourir les achats pour créer le ticket
            for (int i = 0; i < arrayLigneCmd.length(); i++) {
                JSONObject nv = (JSONObject) arrayLigneCmd.get(i);

                // The (int) cast unboxes an Integer, so a "type" stored as any other number class
                // throws and empties the whole receipt. Type 0 prints "Achat" and every other
                // value prints "Recharge".
                if ((int) nv.get("type") == 0)//achat
                    mailBody += "Achat";
                else //Recharge
                    mailBody += "Recharge";

                String support = (String) nv.get("support");
                if (!support.equals(""))
                    mailBody += " (" + support + ")";

                // Amounts are in cents: 1250 prints as 12.50€. String.format uses the default
                // locale, so a French device prints 12,50€.
                int montant = (int) nv.get("prixTotal");

                mailBody += " " + (String) nv.get("produit");
                // The insurance text appears only when useAssurance is above 0 and the "assurance"
                // name is non-empty.
                if((int)nv.get("useAssurance") > 0)
                {
                    String assurance =(String) nv.get("assurance");
                    if(!assurance.equals(""))
                        mailBody += " (avec assurance/" + assurance + ")";
                }
                mailBody += " " + String.format("%.2f€", Float.valueOf(montant/100f));

                mailBody += "\r\n";
                // Sums the cents as an int; the total is formatted the same way as each line.
                totComplet += montant;
            }
            mailBody += "\r\n";
            mailBody += "Total:" + String.format("%.2f€", Float.valueOf(totComplet/100f)) + "\r\n";
            mailBody += "\r\n";
            mailBody += footer;
        } catch (Exception ex) {
            // Any error discards the partial text so that callers see only "".
            mailBody = "";
        }

        return mailBody;
    }

    //Fonction Listener
    private View.OnClickListener setValueOnClicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mailBody;
            switch (v.getId()) {
                case R.id.imgSendSms:
                case R.id.imgStartEdit2:
                    try {
                        mailBody = buildTicket();
                        if (!mailBody.equals("")) {
                            JSONArray phones = new JSONArray();
                            // Counts the recipients that get a send attempt; it is used only for
                            // the "no number" Toast.
                            int nbphonesel = 0;

                            if (((CheckBox) findViewById(R.id.cbxChoice1)).isChecked()) {
                                sendSmsMsgFnc(phone1, mailBody);
                                phones.put(phone1);
                                nbphonesel++;
                            }
                            if (((CheckBox) findViewById(R.id.cbxChoice2)).isChecked()) {
                                sendSmsMsgFnc(phone2, mailBody);
                                phones.put(phone2);
                                nbphonesel++;
                            }

                            if (((CheckBox) findViewById(R.id.cbxChoice3)).isChecked()) {
                                sendSmsMsgFnc(phone3, mailBody);
                                phones.put(phone3);
                                nbphonesel++;
                            }

                            TextView custom = ((TextView) findViewById(R.id.CustomPhone));
                            String csmphones = custom.getText().toString();
                            // Several custom numbers are separated by '-': "0601-0602" sends
                            // twice. Empty pieces, as from "0601--0602", are skipped.
                            String[] tbphones = csmphones.split("-");
                            for(int cnt =0; cnt <tbphones.length; cnt++) {
                                if (!tbphones[cnt].equals("")) {
                                    sendSmsMsgFnc(tbphones[cnt], mailBody);
                                    phones.put(tbphones[cnt]);
                                    nbphonesel++;
                                }
                            }

                            // Sends have already happened by this point; the Toast appears only
                            // when no checkbox was ticked and no custom number was given.
                            if(nbphonesel == 0) {
                                Toast.makeText(getApplicationContext(), "Echec envoi ticket SMS!" +"\r\n" + "Il faut au moins 1 numéro de téléphone.", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Echec envoi ticket SMS!" +"\r\n" + "Impossible de calculer le ticket.", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Echec envoi ticket SMS!" +"\r\n" + ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }

                    break;
                case R.id.imgSendEmail:
                    try {
                        // Connectivity is checked first, so with no network the receipt is not
                        // built and nothing is queued.
                        if(checkIfConnected()) {
                            mailBody = buildTicket();
                            if (!mailBody.equals("")) {
                                String listMails = "";
                                Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
                                //Custom Email
                                TextView custom = ((TextView) findViewById(R.id.CustomEmail));
                                String csmemail = custom.getText().toString();
                                JSONArray emails = new JSONArray();
                                // emails and listMails, used for the empty check and the
                                // confirmation Toast, receive the custom field only if it passes.
                                if (!csmemail.equals("")) {
                                    Matcher matcher = emailPattern.matcher(csmemail);
                                    if (!matcher.matches()) {
                                        Toast.makeText(getApplicationContext(), "Email eronné! (" + csmemail + ")", Toast.LENGTH_LONG).show();
                                        csmemail = "";
                                    }
                                }
                                // Comma-joined list used only for the empty check and the
                                // confirmation Toast.
                                listMails = csmemail;
                                if (!csmemail.equals("")) emails.put(csmemail);

                                // A checked contact with an empty email is skipped silently. An
                                // invalid one gets a Toast while the other addresses are still
                                // queued.
                                if (((CheckBox) findViewById(R.id.cbxChoice1)).isChecked() && !email1.equals("")) {
                                    if(emailPattern.matcher(email1).matches()) {
                                        if(!listMails.equals(""))
                                            listMails += ",";
                                        listMails += email1;
                                        emails.put(email1);
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "Email eronné! (" + email1 + ")", Toast.LENGTH_LONG).show();
                                    }
                                }
                                if (((CheckBox) findViewById(R.id.cbxChoice2)).isChecked() && !email2.equals("")) {
                                    if(emailPattern.matcher(email2).matches()) {
                                        if(!listMails.equals(""))
                                            listMails += ",";
                                        listMails += email2;
                                        emails.put(email2);
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "Email eronné! (" + email2 + ")", Toast.LENGTH_LONG).show();
                                    }
                                }
                                if (((CheckBox) findViewById(R.id.cbxChoice3)).isChecked() && !email3.equals("")) {
                                    if(emailPattern.matcher(email3).matches()) {
                                        if(!listMails.equals(""))
                                            listMails += ",";
                                        listMails += email3;
                                        emails.put(email3);
                                    }
                                    else {
                                        Toast.makeText(getApplicationContext(), "Email eronné! (" + email3 + ")", Toast.LENGTH_LONG).show();
                                    }
                                }

                                if (!listMails.equals("")) {
                                    // Only the destination flag is set, carrying the address
                                    // array. The success Toast follows whatever broadcastTicket
                                    // did, because that method swallows its own errors.
                                    broadcastTicket(false,false,true,emails,false,null,mailBody);

                                    Toast.makeText(getApplicationContext(), "Ticket email envoyé (" + listMails + ")", Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "Echec envoi ticket email!" + "\r\n" + "Il faut au moins 1 email.", Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), "Echec envoi ticket email!" + "\r\n" + "Impossible de calculer le ticket.", Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), "Echec envoi ticket email!" + "\r\n" + "Aucune connexion disponible!", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getApplicationContext(), "Echec envoi ticket email!" + "\r\n" + ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }

                    break;
                case R.id.imgGotoSelect:
                    // Hands RESULT_OK with an empty intent back to the caller, then closes.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case R.id.imgTicket:
                    TextView view = ((TextView) findViewById(R.id.ticket));
                    // Toggles the receipt view and rebuilds the text each time it is shown. Any
                    // state other than INVISIBLE, GONE included, is hidden on the next click.
                    if(view.getVisibility() == View.INVISIBLE) {
                        mailBody = buildTicket();
                        view.setText(mailBody);
                        view.setVisibility(View.VISIBLE);
                    }
                    else{
                        view.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    };

    /**
     * Sends one text split into SMS parts by divideMessage. Without SEND_SMS the number is skipped
     * with no Toast, and on API 23 and later a permission request with code 10 is made. The caller
     * still counts the number as selected.
     */
    void sendSmsMsgFnc(String phone, String sms) {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED) {
            try {
                SmsManager smsManager = SmsManager.getDefault();
                java.util.ArrayList<String> parts = smsManager.divideMessage(sms);
                // No sent or delivery intents are given, so the Toast means the message was handed
                // to SmsManager, not that it was delivered.
                smsManager.sendMultipartTextMessage(phone, null, parts, null, null);

                Toast.makeText(getApplicationContext(), "Ticket SMS envoyé (" + phone + ")", Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), "Echec envoi ticket (" + phone + ")"+ "\r\n" + ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                ex.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.requestPermissions(new String[]{Manifest.permission.SEND_SMS}, 10);
            }
        }
    }

    /**
     * POSTs form fields to the mail gateway and returns a status code, leaving the text in
     * responseTicketString. HTTP 200 whose body is JSON with an "api_error" object gives 1, any
     * other 200 gives 0, another HTTP code gives 2, and an exception gives 1.
     */
    protected Integer sendEmailHighway(String senderEmail,String senderName,String replyEmail,String receiversEmail,String subject,String htmlMsg,String idresort){

        Integer result = 0;
        responseTicketString = "";
        try {
            URL urlHL = new URL("https://mail-gateway.example:8084/V1/email");
            HttpURLConnection urlConnection = (HttpURLConnection) urlHL.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            OutputStream os = urlConnection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            String param = "senderEmail=" + senderEmail;
            param += "&senderName=" + senderName;
            param += "&replyEmail=" + replyEmail;
            param += "&receiversEmail=" + receiversEmail;
            param += "&subject=" + subject;
            param += "&htmlMsg=" + htmlMsg;
            param += "&idresort=" + idresort;
            // The access token is read from the static Main.UserAccessToken at the moment of the
            // call.
            param += "&useraccesstoken=" + Main.UserAccessToken;

            writer.write(param);
            writer.flush();
            writer.close();
            os.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputT;
                while ((inputT = in.readLine()) != null) {
                    responseTicketString += inputT;
                }
                //In responseTicketString you will be having response from the server as Json object/string.
                try {
                    JSONObject jso = new JSONObject(responseTicketString);
                    // getJSONObject throws when "api_error" is absent, which skips the assignment
                    // and leaves result at 0.
                    JSONObject error = jso.getJSONObject("api_error");
                    result = 1;
                } catch (Exception ex) {
                }
            } else
            {
                result = 2;
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                String inputT;
                while ((inputT = in.readLine()) != null) {
                    responseTicketString += inputT;
                }
                // responseTicketString have error message.
            }

        } catch(Exception ex){
            result = 1;
            responseTicketString = ex.toString();
        }
        return  result;
    }

    //Ouverture de la fenetre preremplie d'email
    protected void sendEmail() {
        String[] TO = {""};
        String[] CC = {""};
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");


        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "jdoe@mail.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Your subject");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Email message goes here");

        try {
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            finish();
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText( this,"There is no email client installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Offers the body to email apps through a mailto ACTION_SENDTO chooser with fixed recipients
     * and subject. It returns early on success; otherwise it falls through to the Toast.
     */
    private void sendEmail(String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO)
                .setData(new Uri.Builder().scheme("mailto").build())
                .putExtra(Intent.EXTRA_EMAIL, new String[] { "jdoe@mail.example","asmith@mail.example" })
                .putExtra(Intent.EXTRA_SUBJECT, "Votre commande")
                .putExtra(Intent.EXTRA_TEXT, body);

        ComponentName emailApp = intent.resolveActivity(getPackageManager());
            // A resolution to this fallback component is treated the same as no handler, so the
            // Toast is shown instead of the chooser.
            ComponentName unsupportedAction =
                    ComponentName.unflattenFromString("com.android.fallback/.Fallback");
            if (emailApp != null && !emailApp.equals(unsupportedAction))
                try {
                    String chooserTitle = "Send email with";
                    Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
                    startActivity(chooserIntent);
                    return;
                }
                catch (ActivityNotFoundException ex) {
                    // Defer to the error Toast
                }

            Toast.makeText(this, "Couldn't find an email app and account", Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * The message/rfc822 type narrows the chooser to apps that declare they handle email messages;
     * the recipient and subject are fixed.
     */
    void sendEmailFnc(String body) {

            /* Create the Intent */
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
/* Fill it with Data */
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"jdoe@mail.example"});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "sujet");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
/* Send it off to the Activity-Chooser */
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
}

    /**
     * True only when an active network exists and reports connected or connecting, so a network
     * still connecting counts as connected.
     */
    Boolean checkIfConnected() {
        Boolean hasConnected = false;
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) { // connected to the internet
            if (activeNetwork.isConnectedOrConnecting())
                hasConnected = true;
        }
        return hasConnected;
    }

    //Methode d'insertion dans la db transmission
    public void InsertTransmission(String POSIdentifier, int detPtId, String type) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String currentDateandTime = simpleDateFormat.format(new Date());

        TransmissionBDD transmissionBdd = new TransmissionBDD(this);
        Transmission transmission = new Transmission(POSIdentifier, 0, currentDateandTime, "", detPtId,type,"");

        transmissionBdd.open();
        transmissionBdd.insertTransmission(transmission);

        transmissionBdd.close();

    }

    private void broadcastTicket(Boolean detVal1, Boolean detVal2, Boolean detSelectDest, JSONArray detDestList, Boolean detSelectEnvoi, JSONArray detEnvoiList, String ticket)
    {
        try {
            JSONArray arrayLigneCmd = new JSONArray(ListLigneCmd);
            JSONObject detail = (JSONObject) arrayLigneCmd.get(0);
            String event = (String) detail.get("event");
            String[] data = event.split(">");
            String transmission = "BT>" + data[2] + ">" + data[14].split("_")[0];
            transmission += (detVal1 ? ">1" : ">0");
            transmission += (detVal2 ? ">1" : ">0");
            transmission += (detSelectDest ? ">1>" + detDestList.toString() : ">0>[]");
            transmission += (detSelectEnvoi ? ">1>" + detEnvoiList.toString() : ">0>[]");
            // Line breaks become the literal characters \r\n, which keeps the record on one line
            // in the log and in the stored payload.
            transmission += ">" + ticket.replace("\r\n", "\\r\\n");
            // The record is logged with its tag and time before it is stored. Any exception here
            // or earlier is swallowed, and then nothing is stored.
            Common.logger("[INSERT_POS_BROADCAST]\t" + Calendar.getInstance().getTime().toString() + "\t" +transmission+"\r\n", "/log/log_pos.txt", true);
            InsertTransmission(transmission, detectionPointID, "BT");
        } catch (Exception ex){
        }

    }

//region Gestion des touches systemes (page de passage)
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first hides a visible receipt and consumes the key. Otherwise the activity finishes
        // without a result set in this method, and the key still goes on to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                TextView ticketView = (TextView) findViewById(R.id.ticket);
                if(ticketView.getVisibility() != View.INVISIBLE){
                    ticketView.setVisibility(View.INVISIBLE);
                    return true;
                }
                else{
                    finish();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }
//endregion

}
