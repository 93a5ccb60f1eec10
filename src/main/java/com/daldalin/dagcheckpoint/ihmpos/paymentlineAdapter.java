/*
 * Feeds a list of paymentLine objects to an Android list view, with one R.layout.payment_line row
 * per payment showing its label and amount. A recycled row view keeps its two text views in a
 * ViewHolder tag. Both texts are rewritten on every getView call, so no value from an earlier line
 * remains. The list is held by reference, so changes made by the caller show on the next refresh.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.R;

import java.util.ArrayList;

public class paymentlineAdapter extends BaseAdapter {

    LayoutInflater inflater;
    private Activity parentActivity;
    ArrayList<paymentLine> listPaymentLine;

    public paymentlineAdapter(Activity a, ArrayList<paymentLine> data) {
        parentActivity = a;

        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listPaymentLine = data;
    }

    public int getCount() {
        return listPaymentLine.size();
    }

    public Object getItem(int position) {
        return listPaymentLine.get(position);
    }

    /**
     * Ids are list positions, so they shift when payments are added or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            vi = inflater.inflate(R.layout.payment_line, null);
            holder.tvMoyenPaiement = (TextView)vi.findViewById(R.id.tvMoyenPaiement);
            holder.tvMontant = (TextView)vi.findViewById(R.id.tvMontant);

            vi.setTag(holder);

        } else {
            holder = (ViewHolder)vi.getTag();
        }


        holder.tvMoyenPaiement.setText(listPaymentLine.get(position).getMoyenPaiement());
        holder.tvMontant.setText(listPaymentLine.get(position).getPrice4Display());

        return vi;

    }

    /************* ViewHolder **********************/
    private class ViewHolder {
        TextView tvMoyenPaiement;
        TextView tvMontant;
    }

}
