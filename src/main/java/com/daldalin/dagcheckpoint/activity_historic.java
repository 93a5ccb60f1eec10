/*
 * Shows today's checkpoint event history in a list loaded from TransmissionBDD one page at a time,
 * and lets the user narrow it with one of six filter modes. Filter buttons and row taps set
 * filterType and filterValue, reset the page offset to 0 and call displayHistoric. displayHistoric
 * turns the mode into a query condition, fetches one page of tab-separated rows and appends them
 * to historicList, which sits behind historicAdapter. Scrolling to the bottom advances
 * xStartInBackground by countInBackground and calls displayHistoric again for the next page under
 * the same filter. The filter label, icon highlights and toasts change only on a first-page load,
 * so paging stays silent.
 */
package com.daldalin.dagcheckpoint;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daldalin.dagcheckpoint.ihmpos.activity_help_pos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class activity_historic extends Activity {

	/**
	 * Backing list shared with historicAdapter. displayHistoric clears it on a first-page load and
	 * appends to it on later pages, then notifies the adapter.
	 */
	private List<ProductItem> historicList = new ArrayList<ProductItem>();
    private ListView lstHistoric;
    /**
     * Passed into every ProductItem. onCreate sets it once from the screen height: 1 for heights
     * above 1356 or at most 1280 pixels, and 0 for heights from 1281 to 1356.
     */
    private int resolution=0;
    private ProductAdapter historicAdapter;
    /**
     * Modes 3 and 4 stay armed with an empty filterValue until a row is tapped. Mode 5 keeps the
     * name and card text joined by a tab.
     */
    private int filterType=0;			// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
    /**
     * In mode 3 this holds user text with its double quotes already doubled, and in mode 4 a raw
     * card number. In mode 5 it holds "name", "name<tab>card" or "<tab>card". Empty means no value
     * has been chosen yet.
     */
    private String filterValue = "";
    /**
     * Row offset of the next page to request. A value of 0 marks a fresh load, which clears the
     * list and refreshes the filter UI.
     */
    private int xStartInBackground;
    /**
     * Page size passed to the query, and also the step added to the offset on each
     * scroll-triggered load.
     */
    private int countInBackground;
    /**
     * Used by displayHistoric for the filter label; that method looks the label up again on every
     * call before writing to it.
     */
    private TextView tvFilter;


	/**
	 * Builds the adapter and picks the resolution, shrinking some label text for certain heights.
	 * It then loads the first unfiltered page and hooks up the paging and row-tap listeners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_historic); 
		getActionBar().setTitle("Historique");

		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        lstHistoric = (ListView) findViewById(R.id.lstHistoric);		

        // Objet Adapter : le listView est lié à un objet AdapterView (Adapter)
        historicAdapter = new ProductAdapter(activity_historic.this, historicList);
        historicList.clear();
        
      //Récupérer la résolution pour adapter
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Heights up to 1280 and above 1356 both get resolution 1 and 8-point text on the filter
		// label and help logo. Only heights from 1281 to 1356 keep resolution 0 and the layout's
		// text sizes. In those two branches tvFilter is borrowed for each view and left pointing
		// at the help logo.
		if (size.y > 1280){
			if (size.y > 1356){resolution = 1;
			tvFilter = (TextView) findViewById(R.id.historicFilter); tvFilter.setTextSize(TypedValue.COMPLEX_UNIT_PT,8); tvFilter = (TextView) findViewById(R.id.logoHelp); tvFilter.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);}
			else resolution = 0;
		}else {resolution = 1; tvFilter = (TextView) findViewById(R.id.historicFilter); tvFilter.setTextSize(TypedValue.COMPLEX_UNIT_PT,8); tvFilter = (TextView) findViewById(R.id.logoHelp); tvFilter.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);}

		filterType = 0;// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
		// The first load has to come after the adapter and resolution are set, because
		// displayHistoric builds rows with resolution and attaches historicAdapter.
		xStartInBackground = 0; countInBackground = 50; displayHistoric();

		lstHistoric.setOnScrollListener(new AbsListView.OnScrollListener() {
		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }

		    @Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	System.out.println(firstVisibleItem+"---"+visibleItemCount+"---"+totalItemCount);
		          // A list holding a single row, such as the "Aucun enregistrement!" placeholder,
		          // never triggers paging because totalItemCount must exceed 1.
		          if (visibleItemCount > 0 && totalItemCount > 1){
		        	  // The test passes once the last visible row reaches the last item. Example:
		        	  // with 50 rows loaded and rows 40 to 49 visible, 40 + 10 = 50 > 49 and the
		        	  // offset 0 is below 50, so the offset moves to 50 and rows 50 to 99 are
		        	  // requested. If that page is empty nothing is added and the total stays 50,
		        	  // so the next check (50 < 50) stops further requests.
		        	  if (firstVisibleItem + visibleItemCount > totalItemCount - 1) {							// On a vu le dernier message
		  				//scroller piur voir les 50 suivants
	
		  				//Nb ligne affichées dans la listview 50 = display
		  				//xStartInBackground = start position dans la listview
		  				//tant que (===) xStartInBackground est strictement inférieur au nb de ligne de la listview
		  				// incrémenté xStartInBackground de 50
		  				if (xStartInBackground < totalItemCount){
		  					xStartInBackground+=countInBackground;
		  					displayHistoric();
		  				}
		        	  }
		          }
		    }
		});	            

		lstHistoric.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long identifiant) {
				// Row taps act only while mode 3 or 4 is armed and are ignored in the other modes.
				// If the adapter returns an empty value, the filter is left unchanged.
				switch (filterType) {
					case 3 : 
						String userForFilter = historicAdapter.getUserInfoForHisto(position);
						if (!userForFilter.equals("")){
							// The stored value is later placed inside a double-quoted LIKE
							// pattern. Case 3 of displayHistoric does not escape it again, so
							// embedded quotes must be doubled here.
							filterValue = userForFilter;
							// Si Nom/Prénom, doubler les double guillemets
							filterValue = filterValue.replace("\"", "\"\"");
							xStartInBackground = 0; displayHistoric();
						}
						break;
					case 4 : 
						// The card number is stored raw, because case 4 of displayHistoric doubles
						// single quotes itself when it builds its single-quoted pattern.
						String uidForFilter = historicAdapter.getUID(position);
						if (!uidForFilter.equals("")){
							filterValue = uidForFilter;
							xStartInBackground = 0; displayHistoric();
						}
						break;
	   			}
			}
		});
		
     }
     
     /**
      * Inflates the menu that holds the help action.
      */
     @Override
     public boolean onCreateOptionsMenu(Menu menu) {
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.histo_help, menu);
         return true;
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         // Handle item selection
         switch (item.getItemId()) {
             // Opens the help screen, passing a title and a body written with HTML tags that
             // describes each filter mode.
             case R.id.action_help:
	    		Intent intentHelp = new Intent(this,activity_help_pos.class);
	    		intentHelp.putExtra("titre", "Aide historique contrôles");
	    		intentHelp.putExtra("infoContent", "Affiche l'historique des contrôles de la journée.<br>"
	    				+"L'ordre d'affichage est du plus récent au plus ancien <br>"
	    				+"Par défaut tous les contrôles sont affichés.<br><br>"
	    				+"Vous avez plusieurs filtres à votre disposition."
	    				+"<br><h2>PERSONNALISE</h2>Affichez les contrôles de la journée pour un nom et/ou prénom et/ou numéro de carte renseignés manuellement."
	    				+"<br><h2>NOMINATIF</h2>Affichez les contrôles de la journée pour le nom et/ou prénom d'une personne sélectionnée parmi ceux déjà affichés."	  
	    				+"<br><h2>RFID</h2>Affichez les contrôles de la journée pour un numéro de carte d'un contrôle sélectionné parmi ceux déjà affichés."	  
	    				+"<br><h2>GO</h2>Affichez tous les contrôles autorisés de la journée."	  
	    				+"<br><h2>NOGO</h2>Affichez tous les contrôles interdits de la journée."	  
	    				+"<br><h2>AUCUN</h2>Affichez tous les contrôles de la journée.<br>"
	    				);
	    		startActivity(intentHelp);
	    		return true;
             default:
                 return super.onOptionsItemSelected(item);
         }
     }
     
 	/**
 	 * Shows a short custom toast built from the toastinfo layout near the bottom of the screen.
 	 * MessageType 1 uses the info background, 2 the error background, and any other value keeps
 	 * the layout's own. An optional first vararg is a drawable id shown as the icon; with no
 	 * vararg or a value of 0 or below, the icon is hidden.
 	 */
 	private void toast (String message, int MessageType, int...IconDraw){
		
		int IconImg=0;
		if (IconDraw.length>0) IconImg=IconDraw[0];
		
	    Context context = getApplicationContext();
	    //LayoutInflater: use xml design (R.layout.toastinfo) to lay out components that make up the body before displaying it
	    LayoutInflater inflaterToast = getLayoutInflater();
		View layoutToast = inflaterToast.inflate(R.layout.toastinfo, null);  
		Toast toast = new Toast(context); 

		// Changer couleur du toast si MessageType = 1 ou 2
		LinearLayout linearLayoutInfo = (LinearLayout) layoutToast.findViewById(R.id.type);
		switch(MessageType){
			case 1:
				linearLayoutInfo.setBackgroundResource(R.drawable.toast_info);
				break;
			case 2:
				linearLayoutInfo.setBackgroundResource(R.drawable.toast_error);
				break;
		}

		// Adding body text to layoutToast		
			TextView tvInfo = (TextView) layoutToast.findViewById(R.id.textInfo); 
			tvInfo.setText(message); 

		// Adding icon image to layoutToast
			if (IconImg > 0){
				ImageView imgIcon = (ImageView) layoutToast.findViewById(R.id.icon);
				imgIcon.setVisibility(View.VISIBLE);
				imgIcon.setImageResource(IconImg);
			}else{
				ImageView imgIcon = (ImageView) layoutToast.findViewById(R.id.icon);
				imgIcon.setVisibility(View.GONE);
			}
		 
		toast.setView(layoutToast); 
		// Placed 200 pixels up from the bottom edge and centered horizontally.
		toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 200);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}

 	/**
 	 * Resets to mode 0. The first-page reload then calls displayIHMNoFilter, which sets the label,
 	 * shows a toast and highlights this clear icon.
 	 */
 	public void imgClearFilter_Click(View v){
		filterType=0;// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
		filterValue="";
		xStartInBackground = 0; displayHistoric();
		
	}
	
 	/**
 	 * Opens the custom filter editor without reloading: it hides the list and shows both text
 	 * fields and the OK, reset and cancel buttons. A value already held in mode 5 is kept so the
 	 * fields can be prefilled, while switching from another mode starts from an empty value.
 	 */
 	public void imgFilterCustom_Click(View v){
		// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
		if (filterType != 5){
			filterType=5;
			filterValue="";
		}

		lstHistoric.setVisibility(View.INVISIBLE); 

		TextView tvFilterByName =  (TextView) findViewById(R.id.lblFilterByName);
		tvFilterByName.setVisibility(View.VISIBLE);
		EditText editTxtFilterByName = (EditText) findViewById(R.id.txtFilterByName); 		
		editTxtFilterByName.setVisibility(View.VISIBLE);
		TextView tvFilterByUID =  (TextView) findViewById(R.id.lblFilterByUID);
		tvFilterByUID.setVisibility(View.VISIBLE);
		EditText editTxtFilterByUID = (EditText) findViewById(R.id.txtFilterByUID); 		
		editTxtFilterByUID.setVisibility(View.VISIBLE);

		// Splitting on a tab recovers the name and card parts, and Java drops trailing empty
		// parts. "NAME" gives one part, "<tab>ABC" gives "" and "ABC", and a lone tab gives no
		// parts, so nothing is prefilled. Any field without a part keeps whatever text it already
		// had.
		String[] columnsFilter = filterValue.split("\t");
		if (columnsFilter.length > 0){
			if (columnsFilter[0].equals("") == false){
				editTxtFilterByName.setText(columnsFilter[0]);
				if (columnsFilter.length>1) if (columnsFilter[1].equals("") == false) editTxtFilterByUID.setText(columnsFilter[1]);
			}else{
				if (columnsFilter.length>1) if (columnsFilter[1].equals("") == false) editTxtFilterByUID.setText(columnsFilter[1]);
			}
		}
		
		Button btOKFilter = (Button) findViewById(R.id.btnOKFilter); btOKFilter.setVisibility(View.VISIBLE); 
		Button btRAZFilter = (Button) findViewById(R.id.btnRAZFilter); btRAZFilter.setVisibility(View.VISIBLE);
		Button btCancelFilter = (Button) findViewById(R.id.btnCancelFilter); btCancelFilter.setVisibility(View.VISIBLE); 
		
		//Mise à jour icon perso
		unselectAllFilter();
		// Yellow marks the custom icon as being edited. It turns green once displayHistoric
		// applies a mode 5 filter.
		ImageView imgFilterCustom = (ImageView) findViewById(R.id.imgFilterCustom); imgFilterCustom.setBackgroundColor(0xFFFFD666);
		toast("Personnaliser votre filtre!", 1);

		
	}
 	/**
 	 * Hides the custom filter editor and shows the list again, without changing any filter state.
 	 */
 	private void restaureIHMHisto(){

		lstHistoric.setVisibility(View.VISIBLE); 

		TextView tvFilterByName =  (TextView) findViewById(R.id.lblFilterByName);
		tvFilterByName.setVisibility(View.INVISIBLE);
		EditText editTxtFilterByName = (EditText) findViewById(R.id.txtFilterByName); 		
		String FilterByName = editTxtFilterByName .getText().toString();
		editTxtFilterByName.setVisibility(View.INVISIBLE);
		TextView tvFilterByUID =  (TextView) findViewById(R.id.lblFilterByUID);
		tvFilterByUID.setVisibility(View.INVISIBLE);
		EditText editTxtFilterByUID = (EditText) findViewById(R.id.txtFilterByUID); 		
		String FilterByUID = editTxtFilterByUID.getText().toString();
		editTxtFilterByUID.setVisibility(View.INVISIBLE);

		Button btOKFilter = (Button) findViewById(R.id.btnOKFilter); btOKFilter.setVisibility(View.INVISIBLE); 
		Button btRAZFilter = (Button) findViewById(R.id.btnRAZFilter); btRAZFilter.setVisibility(View.INVISIBLE);
		Button btCancelFilter = (Button) findViewById(R.id.btnCancelFilter); btCancelFilter.setVisibility(View.INVISIBLE);
		
	}

 	/**
 	 * Clears the background highlight of every filter icon, so callers can then color the one that
 	 * matches the current state.
 	 */
 	private void unselectAllFilter(){
 		ImageView imgClearFilter = (ImageView) findViewById(R.id.imgClearFilter); imgClearFilter.setBackgroundColor(0);
 		ImageView imgFilterCustom = (ImageView) findViewById(R.id.imgFilterCustom); imgFilterCustom.setBackgroundColor(0);
		imgFilterCustom = (ImageView) findViewById(R.id.imgFilterCustom); imgFilterCustom.setBackgroundColor(0);
		ImageView imgFilterByName = (ImageView) findViewById(R.id.imgFilterByName); imgFilterByName.setBackgroundColor(0);
		ImageView imgFilterByUID = (ImageView) findViewById(R.id.imgFilterByUID); imgFilterByUID.setBackgroundColor(0);
		ImageView imgFilterByItemOK = (ImageView) findViewById(R.id.imgFilterByItemOK); imgFilterByItemOK.setBackgroundColor(0);
		ImageView imgFilterByItemKO = (ImageView) findViewById(R.id.imgFilterByItemKO); imgFilterByItemKO.setBackgroundColor(0);		
	}
 	
 	/**
 	 * Applies the custom editor. It restores the list view, trims trailing spaces from both
 	 * fields, packs them into filterValue and reloads from the first row in mode 5.
 	 */
 	public void btnOKFilter_Click(View v){
	
 		restaureIHMHisto();
 		
		EditText editTxtFilterByName = (EditText) findViewById(R.id.txtFilterByName); 		
		String FilterByName = editTxtFilterByName .getText().toString();
		//Supprimer d'éventuel espaces en fin de nom
		if (FilterByName.equals("") == false){
			String lastCharFilterByName = FilterByName.substring(FilterByName.length() - 1);
			// Only trailing spaces are removed, one at a time, so "ABC  " becomes "ABC". A field
			// of only spaces becomes empty; the isEmpty check ends the loop there and keeps
			// substring off an empty string.
			while (lastCharFilterByName.equals(" ")) {FilterByName = FilterByName.substring(0,FilterByName.length()-1); lastCharFilterByName = FilterByName.isEmpty() ? "" : FilterByName.substring(FilterByName.length() - 1);}
		}
		
		EditText editTxtFilterByUID = (EditText) findViewById(R.id.txtFilterByUID); 		
		String FilterByUID = editTxtFilterByUID.getText().toString();
		//Supprimer d'éventuel espaces en fin
		if (FilterByUID.equals("") == false){
			String lastCharFilterByUID = FilterByUID.substring(FilterByUID.length() - 1);
			while (lastCharFilterByUID.equals(" ")) {FilterByUID = FilterByUID.substring(0,FilterByUID.length()-1); lastCharFilterByUID = FilterByUID.isEmpty() ? "" : FilterByUID.substring(FilterByUID.length() - 1);}
		}

		//Architecturer la valeur du filtre
		if (FilterByName.equals("") == false){
			filterValue = FilterByName;
			if (FilterByUID.equals("") == false) filterValue += "\t" + FilterByUID; 
		}else filterValue = "\t" + FilterByUID;

		filterType=5;// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
		xStartInBackground = 0; displayHistoric();
 	}
 	
	/**
	 * Reloads the first page under the current mode and value, then hides the editor.
	 * unselectAllFilter runs last, so any icon the reload highlighted is cleared again.
	 */
	public void btnCancelFilter_Click(View v){
		xStartInBackground = 0; displayHistoric();
		restaureIHMHisto();
		unselectAllFilter();
    }

	/**
	 * Empties both editor fields without touching filterValue or the list. The change takes effect
	 * only through OK.
	 */
	public void btnRAZFilter_Click(View v){
		EditText editTxtFilterByName = (EditText) findViewById(R.id.txtFilterByName); 
		editTxtFilterByName.setText("");
			
		EditText editTxtFilterByUID = (EditText) findViewById(R.id.txtFilterByUID);
		editTxtFilterByUID.setText("");
    }

	public void imgFilterByName_Click(View v){
		// Arming reloads the whole list, as its next pages come unfiltered. The user then picks a
		// name from its rows.
		filterType=3;// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
		filterValue="";
		xStartInBackground = 0; displayHistoric();
		toast("Sélectionner un nom!", 1);
		// The reload with an empty value goes through displayIHMNoFilter, which highlights the
		// clear icon. This call removes that highlight, and the name icon is then marked yellow as
		// armed until a row is tapped.
		unselectAllFilter();
		restaureIHMHisto();
		ImageView imgFilterByName = (ImageView) findViewById(R.id.imgFilterByName); imgFilterByName.setBackgroundColor(0xFFFFD666);
		
	}
	/**
	 * Follows the same sequence as the name filter, but for mode 4. It reloads everything, then
	 * marks the card icon yellow as armed until a tapped row supplies its card number from the
	 * adapter.
	 */
	public void imgFilterByUID_Click(View v){
		filterType=4;// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
		filterValue="";
		xStartInBackground = 0; displayHistoric();
		toast("Sélectionner un numéro de support!", 1);
		unselectAllFilter();
		restaureIHMHisto();
		ImageView imgFilterByUID = (ImageView) findViewById(R.id.imgFilterByUID); imgFilterByUID.setBackgroundColor(0xFFFFD666);		
	}
	
	/**
	 * Mode 1 shows only rows whose type is outside the listed KO codes. displayHistoric sets the
	 * label and the green icon on this first-page load.
	 */
	public void imgFilterByItemOK_Click(View v){
		filterType=1;// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
		filterValue="";
		restaureIHMHisto();
		xStartInBackground = 0; displayHistoric();
	}
	/**
	 * Mode 2 uses a fixed condition on the same code list, so it never reads the current
	 * filterValue.
	 */
	public void imgFilterByItemKO_Click(View v){
		filterType=2;// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
		restaureIHMHisto();
		xStartInBackground = 0; displayHistoric();	
    }
	
	/**
	 * First-page UI for "no filter": label, toast, hidden editor and the clear icon highlighted
	 * green. Mode 0 uses it, as do modes 3 and 4 when their value is empty and mode 5 when its
	 * value splits into no parts.
	 */
	private void displayIHMNoFilter(){
		tvFilter.setText("Filtre : Aucun");
		toast("Aucun filtre!", 1);
		unselectAllFilter();
		restaureIHMHisto();
		ImageView imgClearFilter = (ImageView) findViewById(R.id.imgClearFilter); imgClearFilter.setBackgroundColor(0xFF3DFF9E);
	}
	
	/**
	 * Loads one page of today's events. It turns filterType and filterValue into a condition
	 * string, asks TransmissionBDD for countInBackground rows starting at xStartInBackground, and
	 * parses the returned text into ProductItem rows. Label, toast and icon updates happen only
	 * when the offset is 0. Any exception in the method is caught and dropped, so the rows added
	 * so far stay on screen and no message is shown.
	 */
	private void displayHistoric() {
		
		try {
			String filter ="";
			// Looked up on every call because onCreate may leave tvFilter on the help logo view or
			// unset.
			tvFilter = (TextView) findViewById(R.id.historicFilter);//1ER CHARGEMENT doit print:Filtre: Aucun
			switch (filterType) {// 0:AUCUN 1:GO 2:NOGO 3:NOM 4:UID 5:CUSTOM
				// The condition is a fragment passed unchanged to getTodayEventHistoricList. GO
				// excludes the four listed type codes, and NOGO (case 2) keeps only those codes.
				case 1 : filter = " type not in ('0I','OI','QI','99')"; 	
						if (xStartInBackground == 0) {
							tvFilter.setText("Filtre : évenemenent OK");
							toast("Affiche uniquement les événements OK!", 1);
							unselectAllFilter();
							ImageView imgFilterByItemOK = (ImageView) findViewById(R.id.imgFilterByItemOK); imgFilterByItemOK.setBackgroundColor(0xFF3DFF9E);
						}
					break;
				case 2 : filter = " type in ('0I','OI','QI','99')"; 	
						if (xStartInBackground == 0) {
							tvFilter.setText("Filtre : évenemenent KO");
							toast("Affiche uniquement les événements KO!", 1);
							unselectAllFilter();
							ImageView imgFilterByItemKO = (ImageView) findViewById(R.id.imgFilterByItemKO); imgFilterByItemKO.setBackgroundColor(0xFF3DFF9E);
						}
					break;
				case 3 : if (filterValue.equals("") == false){
							// The row-tap handler has already doubled any double quotes in
							// filterValue, so the value goes in unchanged. The label shows "~" as
							// spaces.
							filter = " transmission.Histo like \"%" + filterValue + "%\"";
							if (xStartInBackground == 0) {
								tvFilter.setText("Filtre : Nom et prénom : "+filterValue.replace("~", " "));
								toast("Affiche uniquement les événements de : "+filterValue, 1);
								unselectAllFilter();
								ImageView imgFilterByName = (ImageView) findViewById(R.id.imgFilterByName); imgFilterByName.setBackgroundColor(0xFF3DFF9E);
							}
						 }else{
							if (xStartInBackground == 0) displayIHMNoFilter();
						 }
					break;
				case 4 : if (filterValue.equals("") == false){
							// Single quotes are doubled here because the card number is stored
							// raw.
							filter = " transmission.Histo like '%" + filterValue.replace("'", "''") + "%'";
							if (xStartInBackground == 0) {
								tvFilter.setText("Filtre : Numéro de carte : "+filterValue);
								toast("Affiche uniquement les événements de la carte : "+filterValue, 1);
								unselectAllFilter();
								ImageView imgFilterByUID = (ImageView) findViewById(R.id.imgFilterByUID); imgFilterByUID.setBackgroundColor(0xFF3DFF9E);
							}
						 }else{
							if (xStartInBackground == 0) displayIHMNoFilter();
						 }
					break;
				// The name and card parts each become a LIKE condition on the history text. When
				// both are present they are joined with OR, so rows matching either part are
				// shown. An empty value splits into one empty part and adds no condition, while a
				// lone tab splits into no parts and falls through to the no-filter UI.
				case 5 : 	String[] columnsFilter = filterValue.split("\t");
							if (columnsFilter.length > 0){
								if (columnsFilter[0].equals("") == false){
									filter = " transmission.Histo like \"%" + columnsFilter[0].replace("\"", "\"\"") + "%\"";
									// In this mode the label is set on every page, not only on the
									// first.
									if (columnsFilter.length>1) { if (columnsFilter[1].equals("") == false) {filter += " OR transmission.Histo like \"%" + columnsFilter[1].replace("\"", "\"\"") + "%\""; tvFilter.setText("Filtre : Nom avec: " + columnsFilter[0] + " & Carte avec: "+columnsFilter[1]);} }
										else tvFilter.setText("Filtre : Nom avec: " + columnsFilter[0]);
								}else{
									if (columnsFilter.length>1) if (columnsFilter[1].equals("") == false) {filter = " transmission.Histo like \"%" + columnsFilter[1].replace("\"", "\"\"") + "%\""; tvFilter.setText("Filtre : Carte avec: "+columnsFilter[1]);}
								}
								
								if (xStartInBackground == 0) {
									toast("Affiche uniquement les événements de la carte : "+filterValue, 1);
									unselectAllFilter();
									ImageView imgFilterCustom = (ImageView) findViewById(R.id.imgFilterCustom); imgFilterCustom.setBackgroundColor(0xFF3DFF9E);
								}
							}else{
								if (xStartInBackground == 0) displayIHMNoFilter();
							}
					break;
				case 0 : if (xStartInBackground == 0) displayIHMNoFilter();
					break;
			}
						
			
			// A new TransmissionBDD is opened and closed around each page request.
			TransmissionBDD baseHisto;
			baseHisto= new TransmissionBDD(activity_historic.this);
			baseHisto.open();//ouverture de la base        	
	        // The result is a single string: rows are separated by CR LF and columns by tabs, and
	        // it is empty when the page holds no rows.
	        String ReturnHistoricNow = baseHisto.getTodayEventHistoricList(filter, xStartInBackground, countInBackground);
	        baseHisto.close();//fermeture de la base     

			// A first-page load replaces the list, while later pages append to it.
			if (xStartInBackground == 0) historicList.clear();
			
			// An empty first page shows a single "Aucun enregistrement!" row. An empty later page
			// adds nothing, and because the total no longer grows, paging stops.
			if (ReturnHistoricNow.equals("")){
				if (xStartInBackground == 0) {
					historicList.clear();
					historicList.add(new ProductItem(resolution, "Aucun enregistrement!", "", false, false,
							false, false, "", false, false, Integer.valueOf(0), "","", "", true, "", false, ""));
					lstHistoric.setAdapter(historicAdapter);
					historicAdapter.notifyDataSetChanged();
				}
			}else{
				//Recuperer dans cet ordre:
				//Date + Nom + Prénom
				//Type
				//ID RFID
				//pinspare1	pinspare2	T1	T2		GautoT1	GautoT2								I
			    String[] RowsHisto = ReturnHistoricNow.split("\r\n");
				
				 
			    // Each column is read on its own with a default, so short rows or bad values yield
			    // "?", "", false or 0 instead of dropping the row.
			    for (int k = 0; k < RowsHisto.length; k++) {
						String[] ColumnsHisto = RowsHisto[k].split("\t");
						
						String item1 = "";
						try {
							// Column 0 is parsed as year-month-day time with milliseconds and
							// shown as day/month/year to the second. A missing or unparsable date
							// shows question marks instead.
							Date dateEvent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(ColumnsHisto[0]);//"2013-04-02 15:34:53.813"
							item1= new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(dateEvent);            	
						}catch (Exception e) {item1 = "??/??/?? ??:??:??";}
						
						String item2_txt = "?"; try{item2_txt = ColumnsHisto[1];}catch (Exception e) {}
						String item3_txt = "?"; try{item3_txt = ColumnsHisto[2];}catch (Exception e) {}
						// Boolean.valueOf returns true only for "true" in any letter case and
						// gives false for any other text without throwing, so only a missing
						// column reaches the catch.
						boolean item4_PS1 = false; try{item4_PS1 = Boolean.valueOf(ColumnsHisto[3]);}catch (Exception e) {}
						boolean item5_PS2= false; try{item5_PS2 = Boolean.valueOf(ColumnsHisto[4]);}catch (Exception e) {}
						boolean item6_T1= false; try{item6_T1 = Boolean.valueOf(ColumnsHisto[5]);}catch (Exception e) {}
						boolean item7_T2= false; try{item7_T2 = Boolean.valueOf(ColumnsHisto[6]);}catch (Exception e) {}
						String item8_Country = "?"; try{item8_Country = ColumnsHisto[7];}catch (Exception e) {}
						boolean item5_AntiPinch = false; try{item5_AntiPinch = Boolean.valueOf(ColumnsHisto[8]);}catch (Exception e) {}
						boolean item6_Doorlock = false; try{item6_Doorlock = Boolean.valueOf(ColumnsHisto[9]);}catch (Exception e) {}
						// A non-numeric column 10 throws NumberFormatException, which leaves the
						// value at 0.
						Integer item7_Velocity = 0; try{item7_Velocity = Integer.valueOf(ColumnsHisto[10]);}catch (Exception e) {}
						// Tildes in column 11 become line breaks for display.
						String item9_Userinfo = ""; try{item9_Userinfo = ColumnsHisto[11].replace("~","\r\n");}catch (Exception e) {}
						String item10_Photo = ""; try{item10_Photo = ColumnsHisto[12];}catch (Exception e) {}
						String item11_Access = ""; try{item11_Access = ColumnsHisto[13];}catch (Exception e) {}
						//Ajout à la listview
						historicList.add(new ProductItem(resolution, item2_txt,item3_txt, item4_PS1, item5_PS2,
								item6_T1, item7_T2, item8_Country, item5_AntiPinch, item6_Doorlock, item7_Velocity, item9_Userinfo, item10_Photo, item11_Access, true, item1, true));
				}
					
				// Re-attaching the adapter resets the scroll position. For a later page the
				// selection is then moved to five rows above the old end: with offset 50 it goes
				// to row 45, just before the first new row.
				lstHistoric.setAdapter(historicAdapter);
				if (xStartInBackground > 0) lstHistoric.setSelection(xStartInBackground-5);// to reach the bottom and see the newly added element , scroll down
				historicAdapter.notifyDataSetChanged();
			}
	    } catch (Exception e) {
	    }



	}
	
}
