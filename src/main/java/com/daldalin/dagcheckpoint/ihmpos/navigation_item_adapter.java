/*
 * Feeds a list of navigation_item to an adapter view, inflating the navigation_item layout and
 * caching its views in a ViewHolder tag for recycled rows. Each row shows the item's label plus
 * one of two icons. The entry whose id is 0 gets the home icon and every other entry gets the
 * category icon. The list is held by reference, so the caller's changes appear after
 * notifyDataSetChanged.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.R;

import java.util.ArrayList;

//*******************************************************************************************
//navigation_item_adapter class
public class navigation_item_adapter extends BaseAdapter{

	/**
	 * Caches the label and both icons so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
        TextView tvDesignation;
        ImageView ivHome;
        ImageView ivCat;
    }

    LayoutInflater inflater;
    ArrayList<navigation_item> listNavigationItem;
	private Activity parentActivity;
    

	//*******************************************************************************************
    public navigation_item_adapter(Activity parentActivity, ArrayList<navigation_item> navItem) {
        this.parentActivity = parentActivity;
        inflater=(LayoutInflater)parentActivity.getSystemService(parentActivity.LAYOUT_INFLATER_SERVICE);
        listNavigationItem=navItem;
    }

	//*******************************************************************************************
    @Override

    public int getCount() {
        return listNavigationItem.size();
    }

	//*******************************************************************************************
    @Override
    public Object getItem(int position) {
        return listNavigationItem.get(position);
    }

	//*******************************************************************************************
    @Override
    public long getItemId(int position) {
        // The position doubles as the id; item ids are only used to choose the icon.
        return position;
    }

	//*******************************************************************************************
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // A null view means nothing can be recycled, so inflate a row and store its holder in the
        // tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.navigation_item, null);
            holder.tvDesignation = (TextView) view.findViewById(R.id.tvDesignation);
            holder.ivHome = (ImageView) view.findViewById(R.id.imgHome);
            holder.ivCat = (ImageView) view.findViewById(R.id.imgCategory);
            view.setTag(holder);
        } else
            holder = (ViewHolder) view.getTag();

        holder.tvDesignation.setText(listNavigationItem.get(position).getDesignation());
        // Both icons are set on every bind so a recycled row never keeps the other row's icon.
        // Exactly one of them is visible.
        if (listNavigationItem.get(position).getId() == 0) {
        	holder.ivHome.setVisibility(view.VISIBLE);
        	holder.ivCat.setVisibility(view.INVISIBLE);
        }else {
        	holder.ivHome.setVisibility(view.INVISIBLE);
        	holder.ivCat.setVisibility(view.VISIBLE);
        }

        return view;
    }
}
