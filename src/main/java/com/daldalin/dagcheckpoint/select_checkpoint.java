/*
 * Lets the user pick a checkpoint from the "Settings_value" JSON extra, whose "checkpointlist" key
 * holds the text of a JSON array of entries with "id" and "name". The adapter's selected position
 * marks the current "checkpointid", or the first entry when that id is empty. OK maps that
 * position back to the same index of the stored array and returns "action" = "NEW" with the chosen
 * id. The free button instead returns a "Settings_value" JSON with "result" = "free" and
 * checkpointid "0", so the two replies use different extras.
 */
package com.daldalin.dagcheckpoint;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class select_checkpoint extends AppCompatActivity {


    public DetectionPointAdapter checkPointAdapter;
    public List<DetectionPointItem> checkPoint = new ArrayList<>();
    public ListView lstCheckPoint;
    /**
     * Kept after parsing so btnOK_Click can turn the adapter's position into an id; positions
     * match because items are added in array order.
     */
    JSONArray checkPointList = new JSONArray();

    private RadioButton listRadioButton = null;
    int listIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_checkpoint);

        lstCheckPoint = (ListView) findViewById(R.id.lstCheckPoint);
        checkPointAdapter = new DetectionPointAdapter(this, checkPoint);

        checkPoint.clear();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String udpSettings = bundle.getString("Settings_value");
            try {
                JSONObject obj_SettingsResult = new JSONObject(udpSettings);
                String checkPointListStr = obj_SettingsResult.getString("checkpointlist");
                String curentCheckPointID = obj_SettingsResult.getString("checkpointid");
                String deviceMaxPosDate = obj_SettingsResult.getString("devicemaxposdate");

                TextView lblMaxPosDate = (TextView) findViewById(R.id.lblMaxPosDate);
                lblMaxPosDate.setText("Date max licence POS :" + deviceMaxPosDate);

                checkPointList = new JSONArray(checkPointListStr);
                // Example: with current id "" and entries A, B, A is checked and selected; with
                // "B", only B is; with an id matching no entry, nothing is checked and the
                // adapter's selection is not set here.
                boolean first = false;
                if (curentCheckPointID.equals("")) {
                    first = true;
                }
                for (int i = 0; i < checkPointList.length(); i++) {
                    JSONObject item = checkPointList.getJSONObject(i);
                    String id = item.getString("id");
                    String name = item.getString("name");
                    boolean checked;
                    if (first) {
                        checkPointAdapter.setSelectedItem(i);
                        checked = true;
                        first = false;
                    } else {
                        checked = curentCheckPointID.equals(id);
                    }
                    if (curentCheckPointID.equals(id)) {
                        checkPointAdapter.setSelectedItem(i);
                    }
                    DetectionPointItem pointItem = new DetectionPointItem(name, id, checked);
                    checkPoint.add(pointItem);
                    lstCheckPoint.setAdapter(checkPointAdapter);
                    checkPointAdapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {
                // A missing key or malformed text stops parsing here; entries added before the
                // failure stay listed.
                e.printStackTrace();
            }
        }
    }

    public void btnOK_Click(View v) throws IOException {
        Intent intent = new Intent();
        int selectedIndex = -1;
        try {
            selectedIndex = checkPointAdapter.getSelectedItem();
            // An index outside the array, such as -1, makes getJSONObject throw and skips
            // setResult; finish still runs, so the caller receives RESULT_CANCELED with no data.
            JSONObject obj = checkPointList.getJSONObject(selectedIndex);
            String checkPointID = obj.getString("id");

            intent.putExtra("action", "NEW");
            intent.putExtra("checkpointid", checkPointID);
            setResult(RESULT_OK, intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }


    public void btnFree_Click(View v) throws IOException {
        Intent intent = new Intent();
        JSONObject object = new JSONObject();
        try {
            object.put("result", "free");
            object.put("checkpointid", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        intent.putExtra("Settings_value", object.toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
