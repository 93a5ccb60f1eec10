/*
 * Feeds a list of orderLine objects to an Android list view and builds one R.layout.order_line row
 * per line. getView inflates a row only when no recycled view is offered, and it caches the row's
 * child views in a ViewHolder stored as the view tag. It then fills every field from the orderLine
 * at that position. Because rows are recycled, every branch sets text, visibility and background
 * colour, so nothing from a previous line is left behind.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.R;

import java.util.ArrayList;

public class orderLineAdapter extends BaseAdapter {

    LayoutInflater inflater;
    private Activity parentActivity;
    /**
     * The caller's list is stored by reference and not copied, so lines the caller adds or changes
     * appear when the list view next refreshes.
     */
    ArrayList<orderLine> listOrderLine;

    public orderLineAdapter(Activity a, ArrayList<orderLine> data) {
        parentActivity = a;
        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listOrderLine = data;
    }

    public int getCount() {
        return listOrderLine.size();
    }

    public Object getItem(int position) {
        return listOrderLine.get(position);
    }

    /**
     * The position doubles as the id, so ids follow list order and change when lines are inserted
     * or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated without a parent, so layout parameters declared on the row's
            // root element are not applied.
            vi = inflater.inflate(R.layout.order_line, null);
            holder.tvProductName = (TextView)vi.findViewById(R.id.tvProductName);
            holder.tvProductPrice = (TextView)vi.findViewById(R.id.tvProductPrice);
            holder.tvInsuranceName = (TextView) vi.findViewById(R.id.tvInsuranceName);
            holder.tvCardName = (TextView) vi.findViewById(R.id.tvCardName);
            holder.tvDate = (TextView)vi.findViewById(R.id.tvDate);
            holder.ibInfoNominatives = (ImageView)vi.findViewById(R.id.imgInfoNominatives);
            holder.ibInfoNominativesCustomer = (ImageView)vi.findViewById(R.id.imgInfoNominativesCustomer);
            holder.tvCustomer = (TextView)vi.findViewById(R.id.tvCustomer);


            vi.setTag(holder);

        } else {
            holder = (ViewHolder)vi.getTag();
        }


        holder.tvProductName.setText(listOrderLine.get(position).getProductName());
        holder.tvProductPrice.setText(listOrderLine.get(position).getTotalPrice4Display());
        holder.tvInsuranceName.setText(listOrderLine.get(position).getInsuranceName());
        // getInsuranceName returns an empty string both when insurance is not used and when no
        // name is set. GONE then removes the view and the space it takes up in the row.
        if (listOrderLine.get(position).getInsuranceName().equals("")) {
            holder.tvInsuranceName.setVisibility(View.GONE);
        }
        else {
            holder.tvInsuranceName.setVisibility(View.VISIBLE);
        }


        holder.tvCardName.setText(listOrderLine.get(position).getCardName());
        holder.tvDate.setText(listOrderLine.get(position).getDate());
        // There are three customer states. With no nominative info and no photo, both icons become
        // INVISIBLE, which keeps their space, and tvCustomer holds a single space. With a photo,
        // both icons show, one with the decoded picture. With info but no photo, only the generic
        // icon shows. In the last two states the text comes from getCustomerInfo.
        if (!listOrderLine.get(position).getInfoNominativesDispo() && (listOrderLine.get(position).getCustomerPhoto().equals(""))) {
            holder.ibInfoNominatives.setVisibility(View.INVISIBLE);
            holder.ibInfoNominativesCustomer.setVisibility(View.INVISIBLE);
            holder.tvCustomer.setVisibility(View.VISIBLE);
            holder.tvCustomer.setText(" ");
        }
        else {
            if (!listOrderLine.get(position).getCustomerPhoto().equals("")) {
                byte[] decodedByte;
                // Flag 0 is Base64.DEFAULT. If the bytes are not an image, BitmapFactory returns
                // null and the picture stays empty.
                decodedByte = Base64.decode(listOrderLine.get(position).getCustomerPhoto(), 0);
                Bitmap bm = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
                holder.ibInfoNominativesCustomer.setImageBitmap(null);
                holder.ibInfoNominativesCustomer.destroyDrawingCache();
                holder.ibInfoNominativesCustomer.setImageBitmap(bm);
                holder.ibInfoNominatives.setVisibility(View.VISIBLE);
                holder.ibInfoNominativesCustomer.setVisibility(View.VISIBLE);
            }
            else {
                holder.ibInfoNominatives.setVisibility(View.VISIBLE);
                holder.ibInfoNominativesCustomer.setVisibility(View.INVISIBLE);
            }
            holder.tvCustomer.setVisibility(View.VISIBLE);
            holder.tvCustomer.setText(listOrderLine.get(position).getCustomerInfo());

        }

        // Applies one colour to all five text views, leaving the price view alone. Every case
        // writes a colour, transparent included, so a recycled row never keeps the previous line's
        // highlight.
        switch (listOrderLine.get(position).getEditionStatus())
        {
            case PAS_EDITE:
                holder.tvProductName.setBackgroundColor(Color.TRANSPARENT);
                holder.tvInsuranceName.setBackgroundColor(Color.TRANSPARENT);
                holder.tvCardName.setBackgroundColor(Color.TRANSPARENT);
                holder.tvDate.setBackgroundColor(Color.TRANSPARENT);
                holder.tvCustomer.setBackgroundColor(Color.TRANSPARENT);
                break;
            case EDITION_PHYSIQUE:
                holder.tvProductName.setBackgroundColor(Color.GREEN);
                holder.tvInsuranceName.setBackgroundColor(Color.GREEN);
                holder.tvCardName.setBackgroundColor(Color.GREEN);
                holder.tvDate.setBackgroundColor(Color.GREEN);
                holder.tvCustomer.setBackgroundColor(Color.GREEN);
                break;
            case EDITION_VIRTUEL:
                holder.tvProductName.setBackgroundColor(Color.CYAN);
                holder.tvInsuranceName.setBackgroundColor(Color.CYAN);
                holder.tvCardName.setBackgroundColor(Color.CYAN);
                holder.tvDate.setBackgroundColor(Color.CYAN);
                holder.tvCustomer.setBackgroundColor(Color.CYAN);
                break;
            case SELECTION_ANNULATION:
                holder.tvProductName.setBackgroundColor(Color.RED);
                holder.tvInsuranceName.setBackgroundColor(Color.RED);
                holder.tvCardName.setBackgroundColor(Color.RED);
                holder.tvDate.setBackgroundColor(Color.RED);
                holder.tvCustomer.setBackgroundColor(Color.RED);
                break;
            default:
                holder.tvProductName.setBackgroundColor(Color.TRANSPARENT);
                holder.tvInsuranceName.setBackgroundColor(Color.TRANSPARENT);
                holder.tvCardName.setBackgroundColor(Color.TRANSPARENT);
                holder.tvDate.setBackgroundColor(Color.TRANSPARENT);
                holder.tvCustomer.setBackgroundColor(Color.TRANSPARENT);
                break;

        }

        return vi;

    }

    /************* ViewHolder **********************/
    private class ViewHolder {
        /**
         * These child views are looked up once when the row is inflated and reused on every later
         * getView call for the same row view.
         */
        TextView tvProductName;
        TextView tvProductPrice;
        TextView tvInsuranceName;
        TextView tvCardName;
        TextView tvDate;
        TextView tvCustomer;
        ImageView ibInfoNominatives;
        ImageView ibInfoNominativesCustomer;
    }

}
