/*
 * Shows a calendar for choosing a usage date no earlier than today and returns the choice to the
 * calling activity as a "dd/MM/yyyy" string in the "date" extra. Each date is turned into one
 * integer key, once for today in onCreate and again on each calendar change, so a plain integer
 * comparison enforces the lower bound. Both buttons share one click listener that tells them apart
 * by view id. OK returns the date only when the last pick passed the check, while KO returns an
 * empty date.
 */
package com.daldalin.dagcheckpoint.ihmpos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.daldalin.dagcheckpoint.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class calendar extends Activity {

	private CalendarView mCalendarView;
	Calendar cal;
	int newDate;
	int minDate;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		getActionBar().setTitle("Date d'utilisation");
		
		cal = Calendar.getInstance();
		// Month runs 0..11 and day 1..31, so month*32+day never reaches 13*32=416, and a one-year
		// step always outweighs any month and day. The keys therefore sort in date order.
		minDate = cal.get(Calendar.YEAR) * (12+1) * 32 + cal.get(Calendar.MONTH) * 32 + cal.get(Calendar.DAY_OF_MONTH);
		newDate = minDate;

		// Aménagement des listeners
		ImageButton imgBtnOK = (ImageButton) findViewById(R.id.imgKOCal);
		// The first lookup is the KO button despite the variable name; both buttons share the
		// listener.
		imgBtnOK.setOnClickListener(setValueOnClicklistener);
		imgBtnOK = (ImageButton) findViewById(R.id.imgOKCal);
		imgBtnOK.setOnClickListener(setValueOnClicklistener);

		// Initialisation de la date encours
		mCalendarView = (CalendarView) findViewById(R.id.calendarView);
		mCalendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
			
			@Override

			public void onSelectedDayChange(CalendarView view, int year,
			int month, int day) {
					SimpleDateFormat sdf;
					Calendar.getInstance();
					// CalendarView months are zero-based like Calendar.MONTH, so this key is
					// comparable with minDate.
					newDate = year * (12+1) * 32 + month * (32) + day;
					// Only an accepted pick updates cal. A rejected pick leaves cal on the last
					// valid date, but newDate keeps the rejected key, so OK refuses until a later
					// date is chosen.
					if (newDate >= minDate) {
						sdf = new SimpleDateFormat("dd/MM/yyyy");
						cal.set(Calendar.YEAR,year);
						cal.set(Calendar.MONTH,month);
						cal.set(Calendar.DAY_OF_MONTH,day);
					}else {
						toast("La date doit être supérieure ou égale à aujourd'hui!");
					}
				}
		});

	}
	
	//*******************************************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.pos_help, menu);

		return true;
	}

	//*******************************************************************************************
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		Intent myIntent;
		
		if (id == R.id.action_help) {
		    myIntent = new Intent(calendar.this, activity_help_pos.class);
		    myIntent.putExtra("titre", "Aide sélection date");
		    myIntent.putExtra("infoContent", "<h2>Sélection date utilisation</h2><br><p>Pour sélectionner la date...</p>");
		    startActivity(myIntent);
		    return true;
	    }
		
		return super.onOptionsItemSelected(item);
	}

	private View.OnClickListener setValueOnClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();

			switch (v.getId()) {
			
				case R.id.imgOKCal:
					if (newDate >= minDate) {
						SimpleDateFormat sdf;
						sdf = new SimpleDateFormat("dd/MM/yyyy");
						// cal starts as today, so pressing OK without touching the calendar
						// returns today's date.
						intent.putExtra("date", sdf.format(cal.getTime()));
						setResult(RESULT_OK, intent);
						finish();
					}else{
						toast("La date doit être supérieure ou égale à aujourd'hui!");
					}
					break;
				case R.id.imgKOCal:
					// An empty date still comes back with RESULT_OK; the caller sees it as "no
					// date chosen".
					intent.putExtra("date", "");
					setResult(RESULT_OK, intent);
					finish();
					break;
			}
		}
	};
	
	private void toast(String message) {		
		Toast.makeText(calendar.this,message,Toast.LENGTH_SHORT).show();
	}
}
