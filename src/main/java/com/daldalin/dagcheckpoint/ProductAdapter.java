/*
 * Feeds a list of ProductItem records to an Android list view and answers per-position lookups on
 * that list. getView inflates the productitem layout only when no recycled row is given, keeps the
 * row's child views in a ViewHolder stored as the row's tag, and then rebinds every child from the
 * item at that position: card number, background colour, source icons, quantity, detail, account
 * text and an optional photo from external storage. The position accessors each read the list
 * inside a try block and fall back to an empty string, false or zero. formatHisto and getResume
 * flatten one item into text, one tab-separated and one multi-line.
 */
package com.daldalin.dagcheckpoint;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class ProductAdapter extends BaseAdapter {
    /**
     * This is the very list object given to the constructor, held by reference, so items added or
     * removed there show up in getCount and getView.
     */
    List<ProductItem> listPoduct;
    LayoutInflater inflater;
    private Activity parentActivity;

    public ProductAdapter(Activity a, List<ProductItem> p) {
        this.parentActivity = a;
        // Obtained once here and reused by getView for every row that has to be inflated.
        this.inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.listPoduct = p;
    }

    public int getCount() {
        return listPoduct.size();
    }

    public Object getItem(int position) {
        return listPoduct.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the item, when items are
        // inserted or removed.
        return position;
    }

    public long getCountItemOK()
    {
        // Counts items whose isOK flag is set; an exception during the loop is swallowed and the
        // count reached so far is returned.
        long iItemOK =0;
        try {
            for (int i = 0; i < listPoduct.size(); i++) {
                if (listPoduct.get(i).getIsOK()) iItemOK++;
            }
        }catch(Exception ex){}

        return iItemOK;
    }

    public  String getCardSN(int position){

        String CardSN="";
        try {
            // Here and in the accessors below, an index outside 0..size-1 throws inside the try
            // and yields the default value instead of propagating.
            CardSN=listPoduct.get(position).getCardSN();
        } catch(Exception ex) {
            CardSN="";
        }

        return CardSN;
    }

    public  String getUID(int position){
        String UID="";
        try {
            UID=listPoduct.get(position).getCardUID();
        } catch(Exception ex) {
            UID="";
        }
        return UID;
    }

    public  String getUserID(int position){
        String UID="";
        try {
            UID=listPoduct.get(position).getIDpersonne();
        } catch(Exception ex) {
            UID="";
        }
        return UID;
    }

    public String getUserInfo(int position){
        String UserInfo="";
        try {
            UserInfo=listPoduct.get(position).getUserInfo();
        } catch(Exception ex) {
            UserInfo="";
        }
        return UserInfo;
    }

    public String getUserInfoForHisto(int position){
        String UserInfo="";
        try {
            // Returns the history form of the account text, where ProductItem has already turned
            // tabs into spaces and CRLF pairs into "~".
            UserInfo=listPoduct.get(position).getUserInfoForHisto();
        } catch(Exception ex) {
            UserInfo="";
        }
        return UserInfo;
    }

    public  Boolean getIsOK(int position){
        Boolean isOk=false;
        try {
            isOk=listPoduct.get(position).getIsOK();
        } catch(Exception ex) {
            isOk=false;
        }
        return isOk;
    }

    public  Boolean getIsInterPassage(int position){
        Boolean isInterPassage=false;
        try {
            isInterPassage=listPoduct.get(position).getInterPassage();
        } catch(Exception ex) {
            isInterPassage=false;
        }
        return isInterPassage;
    }

    public  Boolean getIsCashless(int position){
        Boolean isCashless=false;
        try {
            isCashless=listPoduct.get(position).getCashless();
        } catch(Exception ex) {
            isCashless=false;
        }
        return isCashless;
    }

    public String getDetail(int position){
        String Detail="";
        try {
            Detail=listPoduct.get(position).getProductDetail();
        } catch(Exception ex) {
            Detail="";
        }
        return Detail;
    }

    public int getProductQty(int position){
        int Qty=0;
        try {
            // Unboxes the item's Integer quantity; any exception, including an out-of-range
            // position, gives 0.
            Qty=listPoduct.get(position).getProductQty();
        } catch(Exception ex) {
           Qty=0;
        }
        return Qty;
    }

    public String getProductName(int position){
        String ProductName="";
        try {
            ProductName=listPoduct.get(position).getProductName();
        } catch(Exception ex) {
            ProductName="";
        }
        return ProductName;
    }

    /**
     * Builds one history line of thirteen tab-separated fields in this order: name, detail,
     * DAGPass, OpenPass, inter-passage, virtual, card UID, cashless, OK, quantity, history account
     * text, birth date and person id. Booleans print as true or false, and no tab follows the last
     * field. Any exception returns an empty string.
     */
    public String formatHisto(int position)
    {
        String sData="";
        try
        {
            int index=0;
            if (position==0)
            {
                 index = listPoduct.size() - 1;//last item
            }
            sData=listPoduct.get(index).getProductName()+"\t";
            sData=sData+listPoduct.get(index).getProductDetail()+"\t";
            sData=sData+listPoduct.get(index).getDAGPass()+"\t";
            sData=sData+listPoduct.get(index).getOpenPass()+"\t";
            sData=sData+listPoduct.get(index).getInterPassage()+"\t";
            sData=sData+listPoduct.get(index).getVirtual()+"\t";
            sData=sData+listPoduct.get(index).getCardUID()+"\t";
            sData=sData+listPoduct.get(index).getCashless()+"\t";
            sData=sData+listPoduct.get(index).getIsOK()+"\t";
            sData=sData+listPoduct.get(index).getProductQty()+"\t";
            sData=sData+listPoduct.get(index).getUserInfoForHisto()+"\t";
            sData=sData+listPoduct.get(index).getUserDob()+"\t";
            sData=sData+listPoduct.get(index).getIDpersonne();
        } catch(Exception ex) {
            sData= "";
        }
        return sData;
    }

    public String getResume(int position){
        String sResume="";
        try
        {
            // The summary always starts with the card UID and the name on two lines. Detail,
            // account text and birth date are added only when non-empty, and quantity only when
            // above zero. For example, UID A1, name Entry, quantity 2 and all else empty gives A1,
            // Entry and 2 on three lines.
            String sTmp=listPoduct.get(position).getCardUID()+"\n";
            sTmp=sTmp+listPoduct.get(position).getProductName();

            if (!listPoduct.get(position).getProductDetail().equals(""))
            {
                sTmp=sTmp+"\n"+listPoduct.get(position).getProductDetail();
            }
            if (listPoduct.get(position).getProductQty()>0)
            {
                sTmp=sTmp+"\n"+listPoduct.get(position).getProductQty();
            }

            if (!listPoduct.get(position).getUserInfoForHisto().equals(""))
            {
                // Each "~" marks a CRLF that getUserInfoForHisto replaced, so here the account
                // lines are joined with spaces.
                sTmp=sTmp+"\n"+listPoduct.get(position).getUserInfoForHisto().replace("~"," ");
            }

            if (!listPoduct.get(position).getUserDob().equals(""))
            {
                sTmp=sTmp+"\n"+listPoduct.get(position).getUserDob();
            }

            sResume=sTmp;
        }
        catch(Exception ex){}
        return sResume;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // children are looked up once. A recycled row brings back whatever the previous item set,
        // which is why each branch below sets the visibility of every view it covers.
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.productitem, null);

            holder.tvEventDate = (TextView) convertView.findViewById(R.id.tvEventDate);
            holder.tvCardIDMini= (TextView) convertView.findViewById(R.id.tvCardID_0_6);
            holder.tvCardIDMaxi= (TextView) convertView.findViewById(R.id.tvCardID_7_9);
            holder.tvIndex = (TextView) convertView.findViewById(R.id.tvIndex);
            holder.tvProductName = (TextView) convertView.findViewById(R.id.tvProductName);
            holder.tvProductQty = (TextView) convertView.findViewById(R.id.tvProductQty);
            holder.tvProductDetail = (TextView) convertView.findViewById(R.id.tvDetail);
            holder.tvUserInfo = (TextView) convertView.findViewById(R.id.tvUserInfo);
            holder.tvDob= (TextView) convertView.findViewById(R.id.tvDob);
            holder.imgSourceRfid= (ImageView) convertView.findViewById(R.id.imgSourceRfid);
            holder.imgInterPassage= (ImageView) convertView.findViewById(R.id.imgInterPassage);
            holder.imgSourceVirtual= (ImageView) convertView.findViewById(R.id.imgSourceVirtual);
            holder.imgSourceCashless= (ImageView) convertView.findViewById(R.id.imgSourceCashless);
            holder.imgInfo= (ImageView) convertView.findViewById(R.id.imgInfo);
            holder.imgSourceOpenPass = (ImageView) convertView.findViewById(R.id.imgSourceOpenPass);
            holder.imgPhoto = (ImageView) convertView.findViewById(R.id.imgPhoto);


            // The holder rides on the row as its tag, so the else branch can fetch it without
            // calling findViewById again.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only resolution 1 changes font sizes: secondary texts go to 8pt, and the card number
        // tail, name and quantity go to 11pt. Other values leave sizes untouched.
        if (listPoduct.get(position).getResolution()==1)
        {
            holder.tvEventDate.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
            holder.tvCardIDMini.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
            holder.tvIndex.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
            holder.tvCardIDMini.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
            holder.tvProductDetail.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
            holder.tvUserInfo.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
            holder.tvDob.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);
            holder.tvProductDetail.setTextSize(TypedValue.COMPLEX_UNIT_PT, 8);

            holder.tvCardIDMaxi.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11);
            holder.tvProductName.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11);
            holder.tvProductQty.setTextSize(TypedValue.COMPLEX_UNIT_PT, 11);

        }

        // Alert text that is added to the detail line; it is set only when icons are off and the
        // item is an inter-passage.
        String sMsgAlerte="";

        // The date is shown only when it contains a colon. A purely numeric value, such as the
        // form compareTo parses, has no colon and stays hidden.
        if ( !listPoduct.get(position).getEventDate().equals("") ) {
            if ( listPoduct.get(position).getEventDate().indexOf(":")>=0) {
                holder.tvEventDate.setText(listPoduct.get(position).getEventDate());
                holder.tvEventDate.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.tvEventDate.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.tvEventDate.setVisibility(View.GONE);
        }


        if ( !listPoduct.get(position).getCardUID().equals("") ) {

            if (!listPoduct.get(position).getOpenPass())//Numéro de carte => Coupler l'affichage du numéro sur 2 lignes
            {
                // Card numbers longer than 7 characters are split over two lines. For example, UID
                // 0123456789 gives "Carte numéro:0123456" on the first line and "789" on the
                // second. UIDs of 7 characters or fewer fit on one line with no prefix.
                if (listPoduct.get(position).getCardUID().length()>7)
                {
                    holder.tvCardIDMini.setVisibility(View.VISIBLE);
                    holder.tvCardIDMaxi.setVisibility(View.VISIBLE);
                    holder.tvCardIDMini.setText("Carte numéro:"+listPoduct.get(position).getCardUID().substring(0,7));
                    holder.tvCardIDMaxi.setText(listPoduct.get(position).getCardUID().substring(7));
                }
                else
                {
                    holder.tvCardIDMini.setVisibility(View.VISIBLE);
                    holder.tvCardIDMaxi.setVisibility(View.GONE);
                    holder.tvCardIDMini.setText(listPoduct.get(position).getCardUID());
                }
            }
            else
            {
                // An open-pass UID is always shown whole on one line without the prefix, whatever
                // its length.
                holder.tvCardIDMini.setVisibility(View.VISIBLE);
                holder.tvCardIDMaxi.setVisibility(View.GONE);
                holder.tvCardIDMini.setText(listPoduct.get(position).getCardUID());
            }

            // An inter-passage item is grey whatever its OK flag. Otherwise the background uses
            // the OK or Failed colour resource, read from the activity.
            if (!listPoduct.get(position).getInterPassage()) {
                if (listPoduct.get(position).getIsOK()) {
                    convertView.setBackgroundColor(ContextCompat.getColor(parentActivity,R.color.OK));
                }
                else {
                    convertView.setBackgroundColor(ContextCompat.getColor(parentActivity,R.color.Failed));
                }
            } else {

                convertView.setBackgroundColor(Color.GRAY);
            }

           //Icon


            if (listPoduct.get(position).getUseIcon()) {
                // With icons on, each flag toggles its own icon. The RFID icon uses INVISIBLE, so
                // it keeps its space, while the others use GONE and collapse.
                if (listPoduct.get(position).getDAGPass()) {
                    holder.imgSourceRfid.setVisibility(View.VISIBLE);
                } else {
                    holder.imgSourceRfid.setVisibility(View.INVISIBLE);
                }

                if (listPoduct.get(position).getInterPassage()) {
                    holder.imgInterPassage.setVisibility(View.VISIBLE);
                } else {
                    holder.imgInterPassage.setVisibility(View.GONE);
                }

                if (listPoduct.get(position).getVirtual()) {
                    holder.imgSourceVirtual.setVisibility(View.VISIBLE);
                } else {
                    holder.imgSourceVirtual.setVisibility(View.GONE);
                }

                if (listPoduct.get(position).getCashless()) {
                    // Cashless also forces the RFID icon visible, overriding the DAGPass check
                    // above, so this check has to come after it.
                    holder.imgSourceRfid.setVisibility(View.VISIBLE);
                    holder.imgSourceCashless.setVisibility(View.VISIBLE);
                } else {
                    holder.imgSourceCashless.setVisibility(View.GONE);
                }

                if (listPoduct.get(position).getOpenPass()) {
                    holder.imgSourceOpenPass.setVisibility(View.VISIBLE);
                } else {
                    holder.imgSourceOpenPass.setVisibility(View.GONE);
                }

            }
            else
            {
                // With icons off, every source icon is hidden and the inter-passage state is
                // reported as text in the detail line instead.
                holder.imgSourceRfid.setVisibility(View.GONE);
                holder.imgInterPassage.setVisibility(View.GONE);
                if (listPoduct.get(position).getInterPassage()) {
                    sMsgAlerte = "Déjà passé!";
                }
                holder.imgSourceVirtual.setVisibility(View.GONE);
                holder.imgSourceCashless.setVisibility(View.GONE);
                holder.imgSourceOpenPass.setVisibility(View.GONE);
            }

            holder.imgInfo.setVisibility(View.GONE);


        }
        else
        {
                // An item with no card UID gets a white background and the info icon, and all
                // card-related views are hidden.
                holder.tvCardIDMini.setVisibility(View.GONE);
                holder.tvCardIDMaxi.setVisibility(View.GONE);
                convertView.setBackgroundColor(Color.WHITE);
                holder.imgSourceRfid.setVisibility(View.INVISIBLE);
                holder.imgInterPassage.setVisibility(View.GONE);
                holder.imgSourceVirtual.setVisibility(View.GONE);
                holder.imgSourceCashless.setVisibility(View.GONE);
                holder.imgSourceOpenPass.setVisibility(View.GONE);
                holder.imgInfo.setVisibility(View.VISIBLE);
        }


        //Index
        if (listPoduct.size()>1)
        {
            // Numbering is 1-based (position 0 shows 1) and appears only when the list holds more
            // than one item.
            holder.tvIndex.setText(Integer.toString(position+1));
            holder.tvIndex.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.tvIndex.setVisibility(View.GONE);
        }

        //Nom du Produit
        holder.tvProductName.setText(listPoduct.get(position).getProductName());

        //Quantité
        if ( listPoduct.get(position).getProductDetail().indexOf("point(s)")>=0 )//solde de points
        {
            // A detail containing "point(s)" marks a points balance, which is shown as "Solde:"
            // followed by the value even when it is zero or negative.
            holder.tvProductQty.setText("Solde:"+Integer.toString(listPoduct.get(position).getProductQty()));
            holder.tvProductQty.setVisibility(View.VISIBLE);
        }
        else
        {
            // For other items the balance shows only above 1, so quantity 1 hides the field and
            // quantity 5 shows Solde:5.
            if (listPoduct.get(position).getProductQty()>1)
            {
                holder.tvProductQty.setText("Solde:"+Integer.toString(listPoduct.get(position).getProductQty()));
                holder.tvProductQty.setVisibility(View.VISIBLE);
            }
            else {
                holder.tvProductQty.setVisibility(View.GONE);
            }
        }


        // Detail and birth date appear only when the item's detail level is on. The alert goes on
        // a new line after the detail, or stands alone when the detail is empty.
        if (listPoduct.get(position).getDetailLevel())
        {
            //Détail
            if (!listPoduct.get(position).getProductDetail().equals("")) {
                if (!sMsgAlerte.equals(""))
                {
                    holder.tvProductDetail.setText(listPoduct.get(position).getProductDetail()+"\n"+sMsgAlerte);
                }
                else {

                    holder.tvProductDetail.setText(listPoduct.get(position).getProductDetail());
                }
                holder.tvProductDetail.setVisibility(View.VISIBLE);
            } else {
                if (!sMsgAlerte.equals(""))
                {
                    holder.tvProductDetail.setText(sMsgAlerte);
                    holder.tvProductDetail.setVisibility(View.VISIBLE);
                }
                else {
                    holder.tvProductDetail.setVisibility(View.GONE);
                }
            }

            //Date de naissance
            if ( !listPoduct.get(position).getUserDob().equals("") ) {
                holder.tvDob.setText(listPoduct.get(position).getUserDob());
                holder.tvDob.setVisibility(View.VISIBLE);
            } else {
                holder.tvDob.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.tvProductDetail.setVisibility(View.GONE);
            holder.tvDob.setVisibility(View.GONE);
        }

        //Info Compte
        if ( !listPoduct.get(position).getUserInfo().equals("") ) {
            // The account text is shown raw, line breaks included, unlike the "~" form used for
            // history.
            holder.tvUserInfo.setText(listPoduct.get(position).getUserInfo());
            holder.tvUserInfo.setVisibility(View.VISIBLE);
        } else {
            holder.tvUserInfo.setVisibility(View.GONE);
        }

        // Looks for the photo at the external storage root under DAGCheckPoint/Photos, named by
        // person id. For example, id 42 maps to DAGCheckPoint/Photos/42.jpg. The file is decoded
        // with BitmapFactory each time the row is bound, and INVISIBLE keeps the photo slot's
        // space when there is no photo.
        if (listPoduct.get(position).getIDpersonne().length()>0) {
            String pictureDirectoryPath = Environment.getExternalStorageDirectory() + "/DAGCheckPoint/Photos";
            String Path_file = pictureDirectoryPath + File.separator + listPoduct.get(position).getIDpersonne()+".jpg";
            File fileFICHIER = new File(Path_file);

            if (fileFICHIER.exists()) {
                holder.imgPhoto.setVisibility(View.VISIBLE);
                Bitmap mBitmap = BitmapFactory.decodeFile(Path_file);
                holder.imgPhoto.setImageBitmap(mBitmap);
            }
            else
            {
                holder.imgPhoto.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            holder.imgPhoto.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Children of one inflated row, found once and kept in the row's tag so that recycled rows
     * skip the lookups.
     */
    private class ViewHolder {
        TextView tvEventDate;//Timestamp
        TextView tvCardIDMini;//0-6 car
        TextView tvCardIDMaxi;//7-9
        TextView tvIndex;
        TextView tvProductName;
        TextView tvProductQty;
        TextView tvProductDetail;
        TextView tvUserInfo;
        TextView tvDob;
        ImageView imgSourceRfid;
        ImageView imgSourceOpenPass;
        ImageView imgInterPassage;
        ImageView imgSourceVirtual;
        ImageView imgSourceCashless;
        ImageView imgInfo;
        ImageView imgPhoto;
    }


}
