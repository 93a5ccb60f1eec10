/*
 * Numeric keypad screen that builds a number digit by digit in the txtLabel view and returns it in
 * the "Label_value" extra, echoing the "UID" and "SN" extras it was started with. The header shows
 * the "msg" extra, the UID and the upper limit. Validation returns "CANCEL" when nothing was
 * typed, or the text itself when its value is at most maxValue. Otherwise it shows an error toast
 * and stays open. The close button returns "CANCEL" with empty UID and SN, and every return uses
 * RESULT_OK.
 */
package com.daldalin.dagcheckpoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class clavier extends Activity {

    public String UID = "";
    public String SN = "";
    public String msg = "";
    /**
     * Limit used by btnValid_Click; 9999 applies only when no extras arrive, because Bundle.getInt
     * returns 0 for a missing key, so a launch with extras but without "maxValue" allows only 0.
     */
    public int maxValue = 9999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clavier);
        getActionBar().setTitle("Clavier");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                msg = bundle.getString("msg");
                UID = bundle.getString("UID");
                SN = bundle.getString("SN");
                bundle.getString("resume");
                maxValue = bundle.getInt("maxValue");
            } catch (Exception e) {
            }
        }
        ((TextView) findViewById(R.id.txtUID)).setText(msg + "\r\n" + UID + "\r\n (max:" + String.valueOf(maxValue) + ")");
    }

    /**
     * All ten digit handlers follow this pattern: append one character to the current text with no
     * length limit, so an overly long entry is only rejected at validation.
     */
    public void btnUn_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "1";
        txtLabel.setText(label);
    }

    public void btnDeux_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "2";
        txtLabel.setText(label);
    }

    public void btnTrois_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "3";
        txtLabel.setText(label);
    }

    public void btnQuatre_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "4";
        txtLabel.setText(label);
    }

    public void btnCinq_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "5";
        txtLabel.setText(label);
    }

    public void btnSix_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "6";
        txtLabel.setText(label);
    }

    public void btnSept_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "7";
        txtLabel.setText(label);
    }

    public void btnHuit_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "8";
        txtLabel.setText(label);
    }

    public void btnNeuf_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "9";
        txtLabel.setText(label);
    }

    public void btnZero_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        label += "0";
        txtLabel.setText(label);
    }

    /**
     * Acts as backspace: removes the last digit, and does nothing on an empty entry.
     */
    public void btnCancel_Click(View v) throws IOException {
        TextView txtLabel = (TextView) findViewById(R.id.txtLabel);
        String label = txtLabel.getText().toString();
        if (label.length() > 0) {
            label = label.substring(0, label.length() - 1);
            txtLabel.setText(label);
        }
    }

    /**
     * Traces: with maxValue 9999, "9999" is returned as is and "10000" triggers the toast; "007"
     * passes the check as 7 but is sent as the text "007".
     */
    public void btnValid_Click(View v) throws IOException {
        try {
            String label = ((TextView) findViewById(R.id.txtLabel)).getText().toString();

            Intent intent = new Intent();
            if (label.equals("")) {
                intent.putExtra("Label_value", "CANCEL");
                intent.putExtra("UID", UID);
                intent.putExtra("SN", SN);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // Integer.valueOf throws NumberFormatException for text beyond int range, such as
                // eleven digits; the outer catch swallows it, so the screen stays open with no
                // message.
                if (Integer.valueOf(label) <= maxValue) {
                    intent.putExtra("Label_value", label);
                    intent.putExtra("UID", UID);
                    intent.putExtra("SN", SN);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Type 2 selects the error background, and the icon argument is shown beside
                    // the text.
                    toast("Valeur trop grande!\r\n(max : " + String.valueOf(maxValue) + ")",
                            2, R.drawable.ko_64x64);
                }
            }
        } catch (Exception e) {
            //vide
        }
    }

    /**
     * Inflates the custom toastinfo layout: type 1 gives the info background, 2 the error one, and
     * any other value keeps the layout's own; the first optional icon is shown only when it is a
     * positive resource id, otherwise the icon view is hidden.
     */
    private void toast(String info, int type, int... icon) {
        int a_icon = 0;
        if (icon.length > 0) {
            a_icon = icon[0];
        }
        Context context = getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toastinfo, null);
        Toast toast = new Toast(context);
        LinearLayout background = (LinearLayout) layout.findViewById(R.id.type);
        switch (type) {
            case 1:
                background
                        .setBackgroundResource(R.drawable.toast_info);
                break;
            case 2:
                background
                        .setBackgroundResource(R.drawable.toast_error);
                break;
        }
        TextView text = (TextView) layout.findViewById(R.id.textInfo);
        text.setText(info);
        if (a_icon > 0) {
            ImageView image = (ImageView) layout.findViewById(R.id.icon);
            image.setVisibility(View.VISIBLE);
            image.setImageResource(a_icon);
        } else {
            ImageView image = (ImageView) layout.findViewById(R.id.icon);
            image.setVisibility(View.GONE);
        }
        toast.setView(layout);
        // Anchored at the bottom centre, raised 200 pixels from the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Unlike an empty validation, which echoes UID and SN back, this sends them as empty strings
     * together with "CANCEL".
     */
    public void btnClose_Click(View v) throws IOException {
        Intent intent = new Intent();

        intent.putExtra("Label_value", "CANCEL");
        intent.putExtra("UID", "");
        intent.putExtra("SN", "");
        setResult(RESULT_OK, intent);
        finish();
    }
}
