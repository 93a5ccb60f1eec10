/*
 * Shows a list of products parsed from the JSON array in the "Settings_value" extra, marks the one
 * whose NumeroProduit matches the "currentID" extra, and returns the user's choice to the calling
 * activity. onCreate fills qrProduct and the adapter and keeps the parsed array in qrProductList.
 * btnOK_Click asks for confirmation, then maps the adapter's selected index back to that array and
 * returns {"productID", "result":"new"}. btnCancel_Click returns {"result":"cancel"}. Both buttons
 * use RESULT_OK, so the caller tells them apart only by the "result" key.
 */
package com.daldalin.dagcheckpoint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * écran pour sélectionner le produit à contrôler
 */
public class SelectQRProduct extends Activity {
    /**
     * List, adapter and backing items are filled in onCreate from the "Settings_value" extra;
     * qrProductList keeps the parsed array so btnOK_Click can map the selected row index back
     * to its JSON entry.
     */
    public ListView lstQRProduct;
    public DetectionPointAdapter qrProductAdapter;
    public List<DetectionPointItem> qrProduct = new ArrayList<>();
    JSONArray qrProductList;

    private AlertDialog alertDialog;
    private AlertDialog.Builder alertBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_qr_product);

        lstQRProduct = (ListView) findViewById(R.id.lstQRProductName);
        // The adapter receives the qrProduct list before the loop fills it; rows appear once
        // notifyDataSetChanged runs.
        qrProductAdapter = new DetectionPointAdapter(this, qrProduct);
        qrProduct.clear();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                String Settings_value = extras.getString("Settings_value");
                // Bundle.getInt returns 0 when the key is absent, so currentID is then "0". The
                // comparison is textual: currentID 12 gives "12", which matches NumeroProduit "12"
                // but not "012".
                String currentID = String.valueOf(extras.getInt("currentID"));
                JSONObject obj;

                // Every entry needs both NumeroProduit and ProduitID_NomProduit. A missing key or
                // an invalid array throws into the catch below, which keeps the rows added up to
                // that point.
                qrProductList = new JSONArray(Settings_value);
                for (int i = 0; i < qrProductList.length(); i++) {
                    obj = qrProductList.getJSONObject(i);

                    String numeroProduit = obj.getString("NumeroProduit");
                    String nomProduit = obj.getString("ProduitID_NomProduit");

                    DetectionPointItem qrProductItem;

                    if (currentID.equals(numeroProduit)) {
                        qrProductAdapter.setSelectedItem(i);
                        // The label joins name and number, for example "Bolt (12)"; the number is
                        // also kept as the item's id.
                        qrProductItem = new DetectionPointItem(nomProduit + " (" + numeroProduit + ")", numeroProduit, true);
                    } else {
                        qrProductItem = new DetectionPointItem(nomProduit + " (" + numeroProduit + ")", numeroProduit, false);
                    }
                    qrProduct.add(qrProductItem);
                    lstQRProduct.setAdapter(qrProductAdapter);
                    qrProductAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
            }
        }
    }

    /********************************** Button ************************************************/
    public void btnOK_Click(View v) throws IOException {
        alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setMessage("Voulez-vous modifier le produit à contrôler?");

        alertBuilder.setPositiveButton("MODIFIER", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                JSONObject obj = new JSONObject();
                try {
                    // The row index maps straight to the same position in qrProductList, because
                    // rows were added in array order.
                    int idx = qrProductAdapter.getSelectedItem();
                    if (qrProductList != null) {
                        JSONObject jObject = qrProductList.getJSONObject(idx);
                        // The product number is sent as an integer, for example "12" becomes 12.
                        // If the JSON lookup fails, the object lacks these keys but is still
                        // returned.
                        obj.put("productID", Integer.valueOf(jObject.getString("NumeroProduit")));
                        obj.put("result", "new");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("Settings_value", obj.toString());

                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // The negative button only closes the dialog, so the activity stays open with its current
        // selection.
        alertBuilder.setNegativeButton("NE RIEN FAIRE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        alertDialog = alertBuilder.create();
        alertDialog.show();
    }

    public void btnCancel_Click(View v) throws IOException {
        Intent intent = new Intent();
        JSONObject obj = new JSONObject();
        try {
            obj.put("result", "cancel");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Settings_value", obj.toString());

        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
