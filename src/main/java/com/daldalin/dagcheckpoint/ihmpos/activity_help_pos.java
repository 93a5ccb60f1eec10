/*
 * Displays contextual help: the caller passes a title and an HTML body as intent extras, the title
 * goes into the action bar and the body is rendered into a scrollable text view. If there are no
 * extras, or any step throws, a fixed title and empty text are shown instead.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import com.daldalin.dagcheckpoint.R;

public class activity_help_pos extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_pos);


        Bundle parametres = getIntent().getExtras();
        TextView tv = (TextView) findViewById(R.id.infoPos);
        if (parametres != null) {
            // récupère les données à afficher
            String infoTitle, infoBody;
            try
            {
                infoTitle = parametres.getString("titre");
                getActionBar().setTitle(infoTitle);
                infoBody = parametres.getString("infoContent");
                tv.setText(Html.fromHtml(infoBody));
                // Lets the text view scroll by itself when the rendered help is longer than the
                // view.
                tv.setMovementMethod(new ScrollingMovementMethod());
            }
            catch(Exception e)
            {
                getActionBar().setTitle("Aide contectuelle");
                tv.setText("");
            }
        }
        else
        {
            // pas d'informations on vide juste les champs
            getActionBar().setTitle("Aide contectuelle");
            tv.setText("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: {
                finish();
            }
        }
        // After finish() the back key still reaches the base class, as every other key does.
        return super.onKeyDown(keyCode, event);
    }
}
