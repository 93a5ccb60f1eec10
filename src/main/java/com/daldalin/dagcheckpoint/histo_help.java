/*
 * Help screen: sets the action bar title from the "titre" extra and renders the "infoContent"
 * extra as HTML in a scrollable TextView. Without extras, or if any step throws, it shows a
 * default title and empty text.
 */
package com.daldalin.dagcheckpoint;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class histo_help extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_pos);
		
	    String titre = "";
	    Bundle bundle = getIntent().getExtras();
	    String infoContent = "";
	    TextView info = (TextView) findViewById(R.id.infoPos);
	    if (bundle != null) {
	    	try {
				 titre = bundle.getString("titre");
				 getActionBar().setTitle(titre);
				 infoContent = bundle.getString("infoContent");
				 info.setText(Html.fromHtml(infoContent));
				 // Lets the TextView itself scroll through long help text.
				 info.setMovementMethod(new ScrollingMovementMethod());

				} catch (Exception e) {
					   getActionBar().setTitle("Aide contectuelle");
					   info.setText("");
				
			}

	    }
	    else
	    {
		   getActionBar().setTitle("Aide contectuelle");
		   info.setText("");
	    	
	    }
	}
}
