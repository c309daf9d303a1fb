/*
 * Shows the audit stored in the pending_audit table and lets the user either continue it in
 * ScanMenu3 or start over by deleting all rows of audit_items and closing. The database helper is
 * opened in onCreate and closed and nulled in onStop. onStart reopens it when it is null, so
 * FillData and the button handlers find it open while the screen is visible.
 */
package com.lanvelix.qraudit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;

public class ExistingAudit2 extends Activity implements View.OnClickListener {
	
	DataBaseHelper dbHelper;
	TextView text_type;
	TextView text_name;
	TextView text_date;
	TextView text_location;
	TextView text_groups;
	/**
	 * Empty unless the pending audit names groups; an empty value is shown as All and is saved as
	 * it is.
	 */
	String audit_groups;
	
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.existing_audit2);
		
		// We're hiding a soft input from startup
		this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		
		Button btn = (Button) findViewById(R.id.ContinueButton2);
		btn.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.StartNewButton2);
		btn.setOnClickListener(this);
		
	    //open database

	    dbHelper = new DataBaseHelper(this);
	    dbHelper.openDatabase();

		text_type = (TextView) findViewById(R.id.PlannedType2);
		text_name = (TextView) findViewById(R.id.PlannedName2);
		text_date = (TextView) findViewById(R.id.PlannedDate2);
		text_location = (TextView) findViewById(R.id.PlannedLocation2);
		text_groups = (TextView) findViewById(R.id.PlannedGroups2);
		audit_groups = "";
		
	}

	@Override
	public void onStart() {
		super.onStart();
		
	    // Create database object if not created yet
	    
	    if (dbHelper == null) {
	    	dbHelper = new DataBaseHelper(this);
		    dbHelper.openDatabase();
	    }
	    
		FillData();
	}

	@Override
	public void onStop() {
		super.onStop();
	    
	    // close database if created
	    
	    if (dbHelper != null) {
		    dbHelper.closeDatabase();
		    dbHelper = null;
	    }
	}

	private void FillData() {
		
	    try {
	    	
	    	// Takes one row and closes the cursor before the values are used; vals holds that row
	    	// by column position.
	    	dbHelper.doSearch("select * from pending_audit");
			String [] vals = dbHelper.getResult();
			dbHelper.closeCursor();
			
			// When no row comes back, the text views keep their layout values.
			if (vals == null) return;
			
			text_type.setText(vals[6]);
			text_name.setText(vals[1]);
			text_date.setText(vals[2]);
			text_location.setText(vals[4]);
			
			if (vals[5] != null)
				audit_groups = vals[5];
			
			if (audit_groups.length() == 0)
				text_groups.setText("All");
			else
				text_groups.setText(vals[5]);
		}
		catch (Exception e) {
			// Any failure, such as a row with fewer than seven columns, leaves the views partly
			// filled.
			dbHelper.closeCursor();
		}
	    	
	}

	public void onClick(View v) {
		
		if (v.getId() == R.id.ContinueButton2) {
			
			// The groups go to QRIPrefs and WhereToGo is set to 3 before ScanMenu3 starts; this
			// screen is finished so back does not return to it.
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("AuditGroups", audit_groups);
			ed.putInt("WhereToGo", 3);
			ed.commit();
			
			Intent intent = new Intent(ExistingAudit2.this, ScanMenu3.class);
			startActivity(intent);
			finish();
			return;
		}

		if (v.getId() == R.id.StartNewButton2) {
			
			try {
				
				dbHelper.doUpdate("delete from audit_items");
			}
			catch (Exception e) {
				
				// On a database error the screen stays open, so the user can retry or continue.
				new ShowAlert().alert("Database error: "+e.getMessage(), 
						ExistingAudit2.this, 
						findViewById(R.id.ContinueButton2));
				return;
			}
			finish();
		}		
	}
}
