/*
 * Shows the order lines received as JSON in the "listLigneCmd" extra and lets the user mark them
 * by clicking, which toggles a line's edition status to or from SELECTION_ANNULATION. The caller
 * gets the user's decision back through setResult with an "Action" extra: CLEAR with ';'-separated
 * line indexes, PAY, or the outcome of editing one line's nominative information. That editing
 * runs in info_nominative, started for a result from a long click or from the info button. The
 * index of the edited line is remembered in lastPosition and sent back with the data
 * onActivityResult receives. The info button is shown after a click only when exactly one line is
 * marked.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class order extends Activity {

	private ListView lstOrderLine;
	private orderLineAdapter orderLineAdapter;
	private ArrayList<orderLine> orderLineList = new ArrayList<orderLine>();
	/**
	 * Request code for info_nominative; onActivityResult handles only this code.
	 */
	public static final int RETURN_INFO_NOMINATIVE = 6;
	public static final boolean _OPEN_CUSTOMER_INFO_WITH_LONG_CLICK = true;
	public int lastPosition; // dernière ligne cliquée ou pour laquelle des informations nominatives ont été demandées
	private String lineToDelete;
	private AlertDialog.Builder alertBuilder;
	private AlertDialog alertDialog;

	// *******************************************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		getActionBar().setTitle("Détail commande 2/4");

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Aménagement des listeners
		ImageButton imgBtnDeleteAll = (ImageButton) findViewById(R.id.imgDeleteAll);
		imgBtnDeleteAll.setOnClickListener(setValueOnClicklistener);
		ImageButton imgBtnPay = (ImageButton) findViewById(R.id.imgPay);
		imgBtnPay.setOnClickListener(setValueOnClicklistener);
		ImageButton imgBtnOK = (ImageButton) findViewById(R.id.imgInfoNominatives);
		imgBtnOK.setOnClickListener(setValueOnClicklistener);
		// The info button stays hidden until a click leaves exactly one line marked.
		imgBtnOK.setVisibility(View.INVISIBLE);

		// gestion listView
		lstOrderLine = (ListView) findViewById(R.id.lstOrderLineList);

		// The adapter keeps this same list object, so the lines parsed from the extras below are
		// what it displays.
		orderLineList.clear();
		orderLineAdapter = new orderLineAdapter(order.this, orderLineList);
		lstOrderLine.setAdapter(orderLineAdapter);
		
		// -1 means no line has been touched yet. In that state a click always marks the line
		// instead of toggling it.
		lastPosition = -1;
			lstOrderLine.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
		            ImageButton imgBtnInfoNominatives = (ImageButton) findViewById(R.id.imgInfoNominatives);
		            
		            // The toggle hardly matters for long clicks, because every mark is cleared
		            // right after info_nominative is launched.
		            if (lastPosition >= 0) {
		                // Si la ligne a été sélectionnée pour demander une information
		                // nominative,
		            	// la date, le lettrage ou le BK, changer l'état de remise à zéro.
		                if (orderLineList.get(position).getEditionStatus() == orderLine.editionStatusValue.SELECTION_ANNULATION) {
			                orderLineList.get(position).setEditionStatus(orderLine.editionStatusValue.PAS_EDITE);
		                }else{
			                orderLineList.get(position).setEditionStatus(orderLine.editionStatusValue.SELECTION_ANNULATION);
		                }		                
		            }else{
		                orderLineList.get(position).setEditionStatus(orderLine.editionStatusValue.SELECTION_ANNULATION);
		            }
		            
		            orderLineAdapter.notifyDataSetChanged();

		            // Stored so onActivityResult can tell the caller which line the returned
		            // information belongs to.
		            lastPosition = position;

					Intent intent = new Intent();

					// Demander la saisie des information nominatives
					
					intent = new Intent(order.this, info_nominative.class);
					// The line's current nominative data is passed as a JSON string so
					// info_nominative can prefill or compare it.
					intent.putExtra("infoNominatives", orderLineList.get(position).getJSONInfoNominatives().toString());
					startActivityForResult(intent,RETURN_INFO_NOMINATIVE);

		            // effacer les surlignages pour forcer la mise à jour
		            int i;
		            // Every line returns to PAS_EDITE, so no marks survive a long click. The info
		            // button's visibility is left as it was.
		            for (i = 0; i < orderLineList.size(); i++) {
		            	orderLineList.get(i).setEditionStatus(orderLine.editionStatusValue.PAS_EDITE);
		            }

		            orderLineAdapter.notifyDataSetChanged();

					return true;
				}
			});
			lstOrderLine.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
		            ImageButton imgBtnInfoNominatives = (ImageButton) findViewById(R.id.imgInfoNominatives);
		            Integer nbSurlignes;
		            
		            if (lastPosition >= 0) {
		                // Si la ligne a été sélectionnée pour demander une information
		                // nominative,
		            	// la date, le lettrage ou le BK, changer l'état de remise à zéro.
		                if (orderLineList.get(position).getEditionStatus() == orderLine.editionStatusValue.SELECTION_ANNULATION) {
			                orderLineList.get(position).setEditionStatus(orderLine.editionStatusValue.PAS_EDITE);
		                }else{
			                orderLineList.get(position).setEditionStatus(orderLine.editionStatusValue.SELECTION_ANNULATION);
		                }		                
		            }else{
		                orderLineList.get(position).setEditionStatus(orderLine.editionStatusValue.SELECTION_ANNULATION);
		            }
		            
		            orderLineAdapter.notifyDataSetChanged();
		            
		            // The marked lines are recounted from scratch after each toggle, not tracked
		            // incrementally.
		            nbSurlignes = 0;
		            for (int cpt = 0; cpt < orderLineList.size(); cpt++) {
		                if (orderLineList.get(cpt).getEditionStatus() == orderLine.editionStatusValue.SELECTION_ANNULATION) {
		                    nbSurlignes++;
		                }
		            }
		            
		            if (nbSurlignes == 1) {
			            imgBtnInfoNominatives.setVisibility(View.VISIBLE);
		            }else{
			            imgBtnInfoNominatives.setVisibility(View.INVISIBLE);
		            }		            
		            lastPosition = position;
		        }
			});

		Bundle b = getIntent().getExtras();
		if(b != null) {

			// A missing key or a value of the wrong type throws, and the catch ends parsing. Lines
			// added before that stay in the list, and the count label stays hidden.
			try{
				TextView tvProductAmount = (TextView) findViewById(R.id.ProductAmount);
				// The total arrives already formatted and is displayed unchanged.
				tvProductAmount.setText(b.getString("totalPrice"));

				String[] dateList;
				
				String jsonLineList = b.getString("listLigneCmd");
				JSONArray myArray = new JSONArray(jsonLineList);
				int cpt;
				int numLigneCmd;
				String produit;
				int prixTotal;
				String support;
				String supportSN;
				String assurance;
				int useAssurance;
				int RFIDProductCode;
				int RFIDProductTypeDuree;
				Calendar uiCalendar;
				String event;
				int idTarif;
				int idPackage;
				int virtuel;
				int BK;
				int lettrage;
				int idProduit;
				int prixProduit;
				int prixSupport;
				int prixAssurance;
				int TypeProduit;
				Boolean flgInfoNominative;
				JSONObject infoNominative;

				for (cpt = 0; cpt < myArray.length(); cpt++) {
					JSONObject obj = (JSONObject) myArray.get(cpt);
					// These casts require JSON integer values; any other type raises
					// ClassCastException, which the outer catch handles.
					numLigneCmd = (Integer) obj.get("numLigneCmd");
					produit = (String) obj.get("produit");
					prixTotal = (Integer) obj.get("prixTotal");
					support = (String) obj.get("support");
					supportSN = (String) obj.get("supportSN");
					assurance = (String) obj.get("assurance");
					useAssurance = (Integer)obj.get("useAssurance");
					RFIDProductCode = (Integer) obj.get("RFIDProductCode");
					RFIDProductTypeDuree = (Integer) obj.get("RFIDProductTypeDuree");
					uiCalendar = Calendar.getInstance();
					// The date is "dd/MM/yyyy": index 2 is the year, index 1 the 1-based month
					// (hence -1 for Calendar), and index 0 the day. The time is zeroed so only the
					// day counts.
					dateList = ((String)obj.get("date")).split("/");
					uiCalendar.set(Calendar.YEAR, Integer.valueOf(dateList[2]));
					uiCalendar.set(Calendar.MONTH, Integer.valueOf(dateList[1])-1);
					uiCalendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(dateList[0]));
					uiCalendar.set(Calendar.HOUR_OF_DAY, 0);
					uiCalendar.set(Calendar.MINUTE, 0);
					uiCalendar.set(Calendar.SECOND, 0);
					uiCalendar.set(Calendar.MILLISECOND, 0);
					event = (String) obj.get("event");
					idTarif = (Integer) obj.get("idTarif");
					idPackage = (Integer) obj.get("idPackage");
					virtuel = (Integer) obj.get("virtuel");
					BK = (Integer) obj.get("BK");
					lettrage = (Integer) obj.get("lettrage");
					idProduit = (Integer) obj.get("idProduit");
					prixProduit = (Integer) obj.get("prixProduit");
					prixSupport = (Integer) obj.get("prixSupport");
					// The insurance price may be absent; the exception is swallowed so the line is
					// still built.
					try{
						prixAssurance = (Integer) obj.get("prixAssurance");
					}catch(Exception e){}

					TypeProduit = (Integer) obj.get("type");
					// Only the value 1 means nominative information is available; any other
					// integer gives false.
					flgInfoNominative = ((Integer)obj.get("infoNominativesDispo") == 1);
					infoNominative = (JSONObject) obj.get("jsoInfoNominatives");

					orderLineList.add(new orderLine(produit, prixTotal, assurance, useAssurance, support, uiCalendar, event, flgInfoNominative, infoNominative, supportSN, RFIDProductCode, RFIDProductTypeDuree));
				};

				TextView tvProductCount = (TextView) findViewById(R.id.ProductCount);
				// After the loop cpt equals the number of lines parsed, so three lines display
				// "(3)".
				tvProductCount.setText("(" + String.valueOf(cpt) + ")");
				tvProductCount.setVisibility(View.VISIBLE);
			}catch(Exception e){
				e.printStackTrace();
			}
		}

	}

	//*******************************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.pos_help, menu);

		MenuItem action_journal = menu.findItem(R.id.action_journal);
		// The shared pos_help menu also has a journal entry, which this screen hides.
		action_journal.setVisible(false);

		return true;
	}

	//*******************************************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent myIntent;

		if (id == R.id.action_help) {
		    myIntent = new Intent(order.this, activity_help_pos.class);
		    myIntent.putExtra("titre", "Aide commande");
		    myIntent.putExtra("infoContent", "<h2>Détail commande</h2><br>Pour supprimer un ou plusieurs produits de la commande, cliquer dans les cellules à supprimer.<br>Une produit sélectionné pour la suppression est signalé par un fond rouge.<br>Cliquer sur l'icône poubelle pour supprimer les produits sélectionnés.<br><br>Pour supprimer tous les produits de la commande, sélectionner tous les produits ou aucun des produits.<br>Cliquer sur l'icône poubelle pour supprimer tous les produits.<br><br>Pour passer au paiement cliquer sur l'icône EURO.<br><br>pour revenir à la sélection des produits, cliquer sur le bouton retour arrière de votre téléphone.<br><br>L'icône perso indique qu'il y a des informations nominatives associées à ce produit. <br>Pour consulter ou modifier les informations nominatives d'une ligne de commande, il faut cliquer et maintenir la pression sur la ligne de commande, jusqu'à l'affichage des informations nominatives.");
		    startActivity(myIntent);
		    return true;
	    }
		return super.onOptionsItemSelected(item);
	}
	
	private View.OnClickListener setValueOnClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int nbSelect = 0;

	        Intent intent = new Intent();
	        Intent myIntent;

			switch (v.getId()) {
				case R.id.imgDeleteAll:
				    lineToDelete = "";
				    for (int cpt = 0; cpt < orderLineList.size(); cpt++) {
				        if (orderLineList.get(cpt).getEditionStatus() == orderLine.editionStatusValue.SELECTION_ANNULATION) {
				        	if (!lineToDelete.equals("")) {
							    lineToDelete = lineToDelete + ";";
				            }					    
				        	lineToDelete = lineToDelete + cpt;
						    nbSelect++;
				        }
				    }
				
				    // Marking every line means the same as marking none: both cases become "delete
				    // all".
				    if (nbSelect == orderLineList.size()) {
					    nbSelect = 0;
				    }
				    
				    alertBuilder = new AlertDialog.Builder(order.this);
				    if (nbSelect == 0) {
					    // An empty list in the CLEAR result tells the caller to remove every line.
					    lineToDelete = "";
						alertBuilder.setMessage("Voulez-vous supprimer toutes les lignes de commandes?");
				    }else{
						alertBuilder.setMessage("Voulez-vous supprimer les lignes de commandes sélectionnées (" + nbSelect + ")?");				    	
				    }
				    
				    // si OUI
					alertBuilder.setPositiveButton("OUI", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					    Intent intent = new Intent();
					    intent.putExtra("Action", "CLEAR");
					    // lineToDelete is a field, so the callback reads the value built when the
					    // trash button was pressed.
					    intent.putExtra("Liste", lineToDelete);
					    setResult(RESULT_OK, intent);
					    finish();
					}
					});
				
				    // si NON
					alertBuilder.setNegativeButton("NON", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					    // do nothing
					}
					});
				
					alertDialog = alertBuilder.create();
					alertDialog.show();
				break;

				// No check is made here; the caller decides what PAY means for the current order.
				case R.id.imgPay:
					    intent.putExtra("Action", "PAY");
					    setResult(RESULT_OK, intent);
					    finish();
				    
				break;

				case R.id.imgInfoNominatives:
					int selectedPosition = -1;
	                // nbSelect starts at 0 for this case, so the count covers only the lines
	                // marked now.
	                for (int cpt = 0; cpt < orderLineList.size(); cpt++) {
	                    if (orderLineList.get(cpt).getEditionStatus() == orderLine.editionStatusValue.SELECTION_ANNULATION) {
	                        nbSelect = nbSelect + 1;
	                        selectedPosition = cpt;
	                    }
	                }
	                
	                
	                // With zero or several marked lines, nothing happens.
	                if (nbSelect == 1) {
	                	intent = new Intent();

						// mémoriser la ligne dont les informations nominatives sont demandées
						lastPosition = selectedPosition;

						// Demander la saisie des information nominatives
						myIntent = new Intent(order.this, info_nominative.class);
						myIntent.putExtra("infoNominatives", orderLineList.get(selectedPosition).getJSONInfoNominatives().toString());
						startActivityForResult(myIntent,RETURN_INFO_NOMINATIVE);

	                    // effacer les surlignages pour forcer la mise à jour
	                    for (int cpt = 0; cpt < orderLineList.size(); cpt++) {
			            	// Marks are cleared as on a long click, which leaves no line marked
			            	// when the user comes back.
			            	orderLineList.get(cpt).setEditionStatus(orderLine.editionStatusValue.PAS_EDITE);
	                    }

	                    orderLineAdapter.notifyDataSetChanged();
	                }
	                
				break;
			}
		}
	};

	//*******************************************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == RETURN_INFO_NOMINATIVE) {
			if(resultCode == RESULT_OK){
				int request;
				String action = data.getStringExtra("action");
				
				// Maps the returned action to a code: IDEM 1, NEW 2, UPDATE 3, NONE 0, CANCEL 4,
				// anything else -1. Codes 4 and -1 match neither branch below, so the screen stays
				// open.
				switch (action)  {
					case "UPDATE":
						request=3;
						break;
					case "NEW":
						request=2;
						break;
					case "IDEM":
						request=1;
						break;
					case "NONE":
						request=0;
						break;
					case "CANCEL":
						request=4;
						break;
					default:
						request=-1;
						break;
				}

				if (request!=0){
					// For IDEM, NEW and UPDATE, the person's fields are forwarded to the caller as
					// strings together with the line index, and this screen closes.
					if (request==1 || request==2 || request==3) {

						//envoi vers l'activité Commande
						Intent intent = new Intent();

						intent = new Intent();
						intent.putExtra("Action", "INFO_NOMINATIVES_DISPO");
			            // lastPosition is the index set by the long click or the info button that
			            // launched info_nominative.
			            intent.putExtra("xInfoNominativesToChange", lastPosition);
						intent.putExtra("email", data.getStringExtra("email"));
						intent.putExtra("lastName", data.getStringExtra("lastName"));
						intent.putExtra("firstName", data.getStringExtra("firstName"));
						intent.putExtra("phone", data.getStringExtra("phone"));
						intent.putExtra("idPersonne", data.getStringExtra("idPersonne"));		
						intent.putExtra("dateNaissance", data.getStringExtra("dateNaissance"));		
						intent.putExtra("photo", data.getStringExtra("photo"));		
						setResult(RESULT_OK, intent);
						finish();
					}
				}else{
					//envoi vers l'activité Commande
					Intent intent = new Intent();

					intent = new Intent();
					// NONE closes the screen with this line flagged as having no nominative
					// information.
					intent.putExtra("Action", "NO_INFO_NOMINATIVES");
			        intent.putExtra("xInfoNominativesToChange", lastPosition);
					setResult(RESULT_OK, intent);
					finish();
				}                 
			}
		}
	}
}
