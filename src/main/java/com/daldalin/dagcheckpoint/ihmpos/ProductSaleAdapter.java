/*
 * Feeds a list of ProductSale items to a list view, one row per product showing name and rate,
 * total price, insurance and RFID support card. Rows are recycled: a new row is inflated once, its
 * views are cached in a ViewHolder stored as the row's tag, and every later call reloads all text,
 * typeface and visibility from the current ProductSale. The adapter keeps the caller's list
 * itself, so adding, removing or changing items alters what the next getView draws.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.R;

import java.util.ArrayList;

public class ProductSaleAdapter extends BaseAdapter {

	ArrayList<ProductSale> listPoduct;
	LayoutInflater inflater;	
	private Activity parentActivity;
	private View lastView;

	public ProductSaleAdapter(Activity a, ArrayList<ProductSale> listPoduct) {
		this.parentActivity = a;
		inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listPoduct = listPoduct;
	}

	@Override
	public int getCount() {
		return this.listPoduct.size();
	}

	@Override
	public Object getItem(int position) {
		return this.listPoduct.get(position);
	}

	/**
	 * The position doubles as the id, so an item's id changes when earlier items are removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	private class ViewHolder {
		TextView tvProductName;
		TextView tvProductPrice;
		TextView tvInsuranceName;
		ImageView tvCheckInsuranceName;
		ImageView tvUncheckInsuranceName;
		TextView tvInsurancePrice;
		TextView tvCardName;
		TextView tvCardprice;
	}

	@Override
	public View getView(int position, View itemView, ViewGroup parent) {
		ViewHolder holder;
		// A null itemView means no row is available for reuse, so one is inflated; otherwise the
		// recycled row's holder is taken from its tag.
		if (itemView == null) {
			holder = new ViewHolder();
			itemView = inflater.inflate(R.layout.productsale, null);
			holder.tvProductName = (TextView) itemView.findViewById(R.id.tvProductName);
			holder.tvProductPrice = (TextView) itemView.findViewById(R.id.tvProductPrice);
			holder.tvInsuranceName = (TextView) itemView.findViewById(R.id.tvInsuranceName);
			holder.tvCheckInsuranceName = (ImageView) itemView.findViewById(R.id.tvCheckInsuranceName);
			holder.tvUncheckInsuranceName = (ImageView) itemView.findViewById(R.id.tvUncheckInsuranceName);
			holder.tvInsurancePrice = (TextView) itemView.findViewById(R.id.tvInsurancePrice);
			holder.tvCardName = (TextView) itemView.findViewById(R.id.tvCardName);
			holder.tvCardprice = (TextView) itemView.findViewById(R.id.tvCardPrice);
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();
		}
		
		// Product name in bold over the rate name in italics between brackets; both strings are
		// inserted into the HTML text.
		holder.tvProductName.setText(Html.fromHtml("<b>"+listPoduct.get(position).getProductName()+"</b><br><i>("+listPoduct.get(position).getRateName()+")</i>"));
		// The total includes insurance and card only when they are selected, as computed by
		// ProductSale.getTotalPrice.
		holder.tvProductPrice.setText(listPoduct.get(position).getTotalPrice4Display());
		// Every branch sets text, typeface and the visibility of all three insurance views,
		// because a recycled row still shows whatever the previous product set.
		if(!listPoduct.get(position).getInsuranceName().equals("")){
			// Any usage other than 1, including the initial 99, shows the unchecked image and
			// italic text; 1 shows the checked image and bold text. The base insurance price is
			// shown either way.
			if(listPoduct.get(position).getInsuranceUsage()!=1){
				holder.tvInsuranceName.setText(listPoduct.get(position).getInsuranceName() +":"+ listPoduct.get(position).getInsuranceBasePrice());
				holder.tvInsuranceName.setTypeface(null, Typeface.ITALIC);
				holder.tvInsuranceName.setVisibility(View.VISIBLE);
				holder.tvCheckInsuranceName.setVisibility(View.INVISIBLE);
				holder.tvUncheckInsuranceName.setVisibility(View.VISIBLE);
			}else{
				  holder.tvInsuranceName.setText(listPoduct.get(position).getInsuranceName()  +":"+ listPoduct.get(position).getInsuranceBasePrice());
				  holder.tvInsuranceName.setTypeface(null, Typeface.BOLD);
				  holder.tvInsuranceName.setVisibility(View.VISIBLE);
				  holder.tvCheckInsuranceName.setVisibility(View.VISIBLE);
				  holder.tvUncheckInsuranceName.setVisibility(View.INVISIBLE);
			}
		}else{
			holder.tvInsuranceName.setText("");
			holder.tvInsuranceName.setTypeface(null, Typeface.ITALIC);
			// GONE rather than INVISIBLE frees the space, so products without insurance get a
			// shorter row.
			holder.tvInsuranceName.setVisibility(View.GONE);
			holder.tvCheckInsuranceName.setVisibility(View.GONE);
			holder.tvUncheckInsuranceName.setVisibility(View.GONE);
		}
		// When a support is needed but no card name is set yet, the line reads "Support à
		// définir:" followed by the card price. The bracketed price appears only while the card is
		// being sold.
		if(listPoduct.get(position).getSupportNeed()==1){
			if(!listPoduct.get(position).getCardName().equals("")){
				holder.tvCardName.setText(listPoduct.get(position).getCardName());
				holder.tvCardName.setTypeface(null, Typeface.BOLD);
			}else{
				holder.tvCardName.setText("Support à définir:" + listPoduct.get(position).getCardBasePrice());
				holder.tvCardName.setTypeface(null, Typeface.ITALIC);
			}
			
			if(listPoduct.get(position).getSaleModeRFIDSupport()==1){
				holder.tvCardprice.setText("("+ listPoduct.get(position).getCardBasePrice()+")");
			}else{
				holder.tvCardprice.setText("");
			}
			      
			holder.tvCardName.setVisibility(View.VISIBLE);
			holder.tvCardprice.setVisibility(View.VISIBLE);
		}else{
			holder.tvCardName.setText("");
			holder.tvCardName.setTypeface(null, Typeface.ITALIC);
			holder.tvCardprice.setText("");
			holder.tvCardName.setVisibility(View.GONE);
			holder.tvCardprice.setVisibility(View.GONE);
		}		

		// The product's background colour goes on five views; the price and card price views keep
		// their own background.
		holder.tvProductName.setBackgroundColor(listPoduct.get(position).getBackGround());
		holder.tvInsuranceName.setBackgroundColor(listPoduct.get(position).getBackGround());
		holder.tvCardName.setBackgroundColor(listPoduct.get(position).getBackGround());
		holder.tvCheckInsuranceName.setBackgroundColor(listPoduct.get(position).getBackGround());
		holder.tvUncheckInsuranceName.setBackgroundColor(listPoduct.get(position).getBackGround());	
		
		return itemView;
	}

}
