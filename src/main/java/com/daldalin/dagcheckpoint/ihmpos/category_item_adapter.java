/*
 * Feeds a list of category_item to an adapter view, inflating the category_item layout once per
 * recycled cell and caching its views in a ViewHolder tag. Each bind sets the label, paints the
 * label's rounded background with the item colour, and picks black or white text from the colour's
 * luminance so the label stays readable. The item type then picks the corner shape and whether the
 * package icon shows. The list is held by reference, so the caller's changes appear after
 * notifyDataSetChanged.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.R;

import java.util.ArrayList;

//*******************************************************************************************
//category_item_adapter class
public class category_item_adapter extends BaseAdapter{

	/**
	 * Kept in the view's tag so recycled cells skip the findViewById lookups.
	 */
	private class ViewHolder {
        TextView tvDesignation;
        ImageView ivPackage;
    }

    LayoutInflater inflater;
    ArrayList<category_item> listCategoryItem;
	private Activity parentActivity;
    

	//*******************************************************************************************
    public category_item_adapter(Activity parentActivity, ArrayList<category_item> categoryItem) {
        this.parentActivity = parentActivity;
        inflater=(LayoutInflater)parentActivity.getSystemService(parentActivity.LAYOUT_INFLATER_SERVICE);
        listCategoryItem=categoryItem;
    }

	//*******************************************************************************************
    @Override

    public int getCount() {
        return listCategoryItem.size();
    }

	//*******************************************************************************************
    @Override
    public Object getItem(int position) {
        return listCategoryItem.get(position);
    }

	//*******************************************************************************************
    @Override
    public long getItemId(int position) {
        // The position doubles as the id because items carry no stable id here.
        return position;
    }

	//*******************************************************************************************
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // A null view means no cell can be recycled, so inflate one and attach its holder;
        // otherwise reuse the holder stored in the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.category_item, null);
            holder.tvDesignation = (TextView) view.findViewById(R.id.tvDesignation);
            holder.ivPackage = (ImageView) view.findViewById(R.id.imgPackage);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        holder.tvDesignation.setText(listCategoryItem.get(position).getDesignation());

        GradientDrawable drawable = (GradientDrawable)holder.tvDesignation.getBackground();
        // Drawables from the same resource share state, and mutate gives this cell its own copy.
        // Without it, setColor would recolour every cell using that background.
        drawable = (GradientDrawable)drawable.mutate();
        
        // The mask drops the alpha byte so the comparison below tests RGB only.
        int colorBackground = listCategoryItem.get(position).getBackGround() & 0xFFFFFF;
        
        // This grey gets black text directly, bypassing the luminance formula.
        if (colorBackground == 0xE4E6E7) {
            holder.tvDesignation.setTextColor(Color.BLACK);
	        }else {
            // Luminance relative du fond pour choisir la couleur du texte
            double luminance;
            double dbl_Red;
            double dbl_Green;
            double dbl_Blue;
            
            // Calculer la composante bleu
            dbl_Blue = ((double)((listCategoryItem.get(position)
                            .getBackGround() >> 0) & 0xFF)
                            / 255);
            // Each channel is scaled to 0..1, raised to the power 2.2 to approximate linear light,
            // and weighted by 0.2126/0.7152/0.0722. The weights sum to 1, so luminance stays in
            // 0..1.
            dbl_Blue = Math.pow(dbl_Blue, 2.2) * 0.0722;            

            // Calculer la composante verte
            dbl_Green = ((double)((listCategoryItem.get(position)
                            .getBackGround() >> 8) & 0xFF)
                            / 255);
            dbl_Green = Math.pow(dbl_Green, 2.2) * 0.7152 ;
            
            // Calculer la composante rouge
            dbl_Red = ((double)((listCategoryItem.get(position)
                            .getBackGround() >> 16) & 0xFF)
                            / 255);
            dbl_Red = Math.pow(dbl_Red, 2.2) * 0.2126;

            
            // Pure red 0xFF0000 gives 0.2126, which gets white text. Pure green 0x00FF00 gives
            // 0.7152, which gets black text.
            luminance = dbl_Red + dbl_Green + dbl_Blue;
            // The zero case is kept separate only for readability; it picks white, just like the
            // <= 0.5 branch.
            if (luminance == 0) {
                // le fond est noir
                holder.tvDesignation.setTextColor(Color.WHITE);
            }else if (luminance <= 0.5) {
                // le fond est sombre
                holder.tvDesignation.setTextColor(Color.WHITE);
            }else {
                // le fond est clair
                holder.tvDesignation.setTextColor(Color.BLACK);
            }
        }

        drawable.setColor(listCategoryItem.get(position).getBackGround());
        switch (listCategoryItem.get(position).getType()) {
            case 0: // Categorie
                // The eight values are x/y radius pairs for the top-left, top-right, bottom-right
                // and bottom-left corners. Category cells round every corner by 40 px except the
                // bottom-right one.
                drawable.setCornerRadii(new float[]{40, 40, 40, 40, 0, 0, 40, 40});
                // Visibility is set in every case because a recycled cell may still show the icon
                // from a package item.
                holder.ivPackage.setVisibility(view.INVISIBLE);
                break;
			case 1: // Produit
				drawable.setCornerRadius(0);		
				holder.ivPackage.setVisibility(view.INVISIBLE);
				break;
			case 2: // Package
				drawable.setCornerRadius(0);		
				holder.ivPackage.setVisibility(view.VISIBLE);
				break;
		}

        return view;
	}
}
