/*
 * Lets the user choose the audit to run. On first focus it downloads planned audits and warehouse
 * locations from the server on a background thread. It then offers either a planned audit from a
 * dialog, or an ad hoc audit whose location comes from a spinner, typed text, a camera scan or a
 * Bluetooth scanner. Every selection path ends in the shared curAudit field, which
 * LoadNextActivity checks and writes into the local pending_audit table before opening ScanMenu3.
 * Background jobs report back through mHandler, with the error field carrying any failure to
 * FormsDone or ScannerDone, while the database helper d is open only between onCreate or onStart
 * and onStop or onDestroy.
 */
package com.lanvelix.qraudit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvelix.bluetooth.BTListener;
import com.lanvelix.bluetooth.BTUtilities;
import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.DateManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.Audit;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;
import com.lanvelix.xml.Warehouse;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class SelectAction1 extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener, BTListener {

	Button b_StartButton;
	SharedPreferences prefs;
	/**
	 * True until the first window focus, so the server fetch and the leftover-items check run
	 * once; later focus gains only look at the NeedReset preference.
	 */
	boolean first_time;
	
	TextView text_name;
	TextView text_date;
	TextView text_location;
	TextView text_groups;
	TextView text_sublocation;

	Spinner spinner_loc;
	Spinner spinner_subloc;
	
	EditText edit_loc;
	ImageView scan_loc;
	LinearLayout adhoc_layout;
	LinearLayout planned_layout;

	ArrayList<Warehouse> warehouses;
	/**
	 * Locations in the group of a planned 'Group: ' audit, in the same order as the sub-spinner
	 * entries after its prompt; stays null until SetSubSpinner first runs.
	 */
	ArrayList<Warehouse> subwarehouses;
	ArrayList<Audit> audits;
	
	DataBaseHelper d;
	
	/**
	 * The audit being set up; null means nothing has been chosen, and LoadNextActivity then falls
	 * back to the text in edit_loc. For planned audits it is the same object held in audits, so
	 * sub-location changes stay on that list entry.
	 */
	Audit curAudit;
	
	private static final int REQUEST_CODE = 0;
	private static final String PACKAGE = "com.lanvelix.qraudit";
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_MODE = "SCAN_MODE";

	// thread
	Handler mHandler;
	/**
	 * Non-null while a progress dialog is showing; ConnectScanner and DisconnectScanner return
	 * early when it is set, so a second tap cannot start a second scanner job.
	 */
	CustProgress pDialog;
	/**
	 * Written by background work and read by FormsDone or ScannerDone on the UI thread; the empty
	 * string means success, so each job clears it before starting.
	 */
	String error;
	
	// BT device
	BTUtilities btUtilities;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_action1);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);

		this.findViewById(R.id.PlannedButton1).setOnClickListener(this);
		this.findViewById(R.id.AdHocButton1).setOnClickListener(this);
		this.findViewById(R.id.AdHocScan1).setOnClickListener(this);
		b_StartButton = (Button) this.findViewById(R.id.StartButton1);
		b_StartButton.setOnClickListener(this);
		
		mHandler = new Handler();
		
		warehouses = new ArrayList<Warehouse>();
		audits = new ArrayList<Audit>();
		
		d = new DataBaseHelper(this);
		// Opened here so d is ready for CheckExisting; onStart then sees it non-null and does not
		// open it again.
		d.openDatabase();
		
		curAudit = null;
		
		first_time = true;
		
		text_name = (TextView) this.findViewById(R.id.PlannedName1);
		text_date = (TextView) this.findViewById(R.id.PlannedDate1);
		text_location = (TextView) this.findViewById(R.id.PlannedLocation1);
		text_groups = (TextView) this.findViewById(R.id.PlannedGroups1);
		text_sublocation = (TextView) this.findViewById(R.id.PlannedText1);
		
		spinner_loc = ((Spinner) this.findViewById(R.id.AdHocSpinner1));
		spinner_loc.setOnItemSelectedListener(this);
		
		spinner_subloc = ((Spinner) this.findViewById(R.id.PlannedSpinner1));
		spinner_subloc.setOnItemSelectedListener(this);
		
		edit_loc = (EditText) this.findViewById(R.id.AdHocEdit1);
		scan_loc = (ImageView) this.findViewById(R.id.AdHocScan1);
		
		adhoc_layout = (LinearLayout) this.findViewById(R.id.AdHocLayout1);
		planned_layout = (LinearLayout) this.findViewById(R.id.PlannedLayout1);

		pDialog = null;
		curAudit = null;
	
		this.findViewById(R.id.SetScanner1).setOnClickListener(this);
		btUtilities = BTUtilities.getInstance();
		
		subwarehouses = null;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// onStop closes and nulls the helper, so coming back to the activity needs a fresh one.
		if (d == null) {
			d = new DataBaseHelper(this);
			d.openDatabase();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if (d != null) {
			d.closeDatabase();
			d = null;
		}
	}
	
	@Override
    public void onPause() {
    	super.onPause();

    	// Bluetooth input is stopped while this screen is hidden; onResume registers this activity
    	// as the receiver again.
    	if (btUtilities.btStatus.equals("Connected")) {
    		btUtilities.StopListening();
    	}
    }
	
    @Override
    public void onResume() {
    	super.onResume();

    	Button setScanner = (Button) this.findViewById(R.id.SetScanner1);
    	
		if (btUtilities.btStatus.equals("Connected")) {
			setScanner.setText("Disconnect Barcode Scanner");
			btUtilities.setReceiver(this);
		}
		else {
			setScanner.setText("Connect Barcode Scanner");
		}
    }
	
    @Override
    public void onDestroy() {
		super.onDestroy();

		if (d != null) {
			d.closeDatabase();
			d = null;
		}
		
		// Exceptions from closing the Bluetooth link are swallowed so teardown still completes.
		if (btUtilities.btStatus.equals("Connected")) {
			try {
				btUtilities.closeBT();
			}
			catch (Exception e) {
			}
		}
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus does nothing; only gaining focus, including on return from another
		// activity, triggers work.
		if (!hasFocus) {return;}
		
		if (first_time) {
			first_time = false;
			
			// FillData returns as soon as its thread starts, so CheckExisting may open
			// ExistingAudit2 while the fetch is still running.
			FillData();
			CheckExisting();
		}
		else {
			if (prefs.getBoolean("NeedReset",false)) {
				Reset();
			}
		}
	}
	
	private void CheckExisting() {
		int count = 0;
		
		try {
			d.doSearch("select count(*) from audit_items");
			String res[] = d.getResult();
			d.closeCursor();
			
			if (res != null) {
				// count(*) yields a single value; a null result leaves count at 0, and no screen
				// is opened.
				count = Integer.parseInt(res[0]);
			}
		}
		catch (Exception e) {
			(new ShowAlert()).alert("Database error: " + e.getMessage(), this, b_StartButton);
			return;
		}
		
		// Any rows left in audit_items send the user to ExistingAudit2 before a new audit can be
		// chosen.
		if (count > 0) {
			Intent i = new Intent(this, ExistingAudit2.class);
			startActivity(i);
			return;
		}
	}
	
	private void Reset() {
		curAudit = null;
		adhoc_layout.setVisibility(View.GONE);
		planned_layout.setVisibility(View.GONE);
		text_sublocation.setVisibility(View.GONE);
		spinner_subloc.setVisibility(View.GONE);
		edit_loc.setText("");
		
		text_name.setText("");
		text_date.setText("");
		text_location.setText("");
		text_groups.setText("");

		curAudit = null;
		
		// Clearing the flag makes later focus gains skip the reset until the preference is set
		// again.
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("NeedReset",false);
		e.commit();
	}
	
	private void FillData() {
		pDialog = new CustProgress(this);

    	pDialog.setMessage("Getting Active Audits...");
    	pDialog.showDialog();
    	
		// start a thread
		new Thread() {
			public void run() {
				// Network request and parsing run off the UI thread; only the posted Runnable
				// touches views.
				GetForms();
				
				mHandler.post(new Runnable() {
					public void run() {
						pDialog.dismissDialog();
						pDialog = null;
						FormsDone();
					}
				});
			}
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() == R.id.PlannedButton1) {
			if (audits.size() == 0) {
				(new ShowAlert()).alert("There are no scheduled planned audits", this, b_StartButton);
				return;
			}
			
			showSpinner();
			return;
		}
		
		else if (v.getId() == R.id.AdHocButton1) {
			curAudit = null;
			spinner_loc.setSelection(0);
			adhoc_layout.setVisibility(View.VISIBLE);
			planned_layout.setVisibility(View.GONE);
			text_sublocation.setVisibility(View.GONE);
			spinner_subloc.setVisibility(View.GONE);
			
			text_name.setText("");
			text_date.setText("");
			text_location.setText("");
			text_groups.setText("");
			
			return;
		}
		
		else if (v.getId() == R.id.AdHocScan1) {
			doScan();
			return;
		}
		
		else if (v.getId() == R.id.StartButton1) {
			LoadNextActivity();
			return;
		}
		
		else if (v.getId() == R.id.SetScanner1) {
			if (btUtilities.btStatus.equals("Connected")) {
				DisconnectScanner();
			}
			else {
				ConnectScanner();
			}
			
			return;
		}
	}

	private void DisconnectScanner() {
		if (pDialog != null) {
			return;
		}
		
		this.error = "";
		
		pDialog = new CustProgress(this);

    	pDialog.setMessage("Disconnecting Barcode Scanner....");
    	pDialog.showDialog();
    	
		// start a thread
		new Thread() {
			public void run() {
				
				try {
					btUtilities.closeBT();
				}
				catch (Exception e) {
					error = "Error disconnecting scanner: " + e.getMessage();
				}

				mHandler.post(new Runnable() {
					public void run() {
						pDialog.dismissDialog();
						pDialog = null;
						ScannerDone();
					}
				});
			}
		}.start();
	}
	
	private void ConnectScanner() {
		if (pDialog != null) {
			return;
		}
		
		this.error = "";
		
		pDialog = new CustProgress(this);

    	pDialog.setMessage("Connecting Barcode Scanner....");
    	pDialog.showDialog();
    	
		// start a thread
		new Thread() {
			public void run() {
				
				btUtilities.findBT();
				
				// openBT is tried only when findBT reports 'Enabled Paired'; any other status text
				// becomes the error shown to the user.
				if (btUtilities.btStatus.equals("Enabled Paired")) {
					try {
						btUtilities.openBT();
					}
					catch (Exception e) {
						error = "Error connecting scanner: " + e.getMessage();
					}
				}
				else {
					error = "Error: " + btUtilities.btStatus;
				}

				mHandler.post(new Runnable() {
					public void run() {
						pDialog.dismissDialog();
						pDialog = null;
						ScannerDone();
					}
				});
			}
		}.start();
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Warehouse wh;
		String today;
		
		if (parent.getId() == R.id.AdHocSpinner1) {
			// Choosing the prompt leaves curAudit as it was.
			if (pos == 0) {
				return;
			}

			// Position 0 is the 'Select Location' prompt, so position p maps to warehouses index p
			// - 1; e.g. pos 2 gives warehouses.get(1). The warehouse serves as both location and
			// count location, which satisfies the sub-location check in LoadNextActivity.
			wh = warehouses.get(pos - 1);
			
			today = DateManager.today();
			
			curAudit = new Audit("",wh.location + " - " + today,today,wh.ID,wh.location,"","Ad Hoc","N",wh.ID,wh.location);
			
			return;
		}
		
		else if (parent.getId() == R.id.PlannedSpinner1) {
			if (pos == 0) {
				return;
			}

			// Same prompt offset as the location spinner, but indexing the group's filtered list
			// built by SetSubSpinner.
			wh = subwarehouses.get(pos - 1);
			
			curAudit.sublocation_id = wh.ID;
			curAudit.sublocation = wh.location;
		
			return;
		}
	}
	
	private void GetForms() {
		MultiRecordHandler rh;
		GenericParser p;
		PostXML xml;

		this.error = "";
		
		String url = prefs.getString("EnterCodeURL", "");
        // A stored URL not starting with http, including the empty default, is replaced by the
        // built-in server before the servlet path is added.
        if (!url.startsWith("http")) {
        	url = "http://audit-server.example:8180";
        }

		url += "/QRAuditWeb/get_form_update2";

		String data;

		try{
			// The login is URL-encoded so characters such as spaces or & cannot break the form
			// body; e.g. 'jo smith' becomes 'jo+smith'.
			data = "a=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8");
		}
		catch (Exception e){
			this.error = "Cannot encode url string.";
			return;
		}
		
		xml = new PostXML(url,data,"form");

		try {
			xml.post();
		}
		catch (Exception e){
			// The connection is closed on each exit path after post, including a parse failure.
			xml.disconnect();
			this.error = "Error getting info from the server: " + e.getMessage();
			return;
		}

		rh = new MultiRecordHandler("record");

		p = new GenericParser(xml.in, rh);
		try{
			p.parse();
		}
		catch (Exception e) {
			xml.disconnect();
			this.error = "Error parsing server response: " + e.getMessage();
			return;
		}
		
		xml.disconnect();

		// A non-blank error element from the server aborts before the lists are cleared, so the
		// previous audits and warehouses stay in place.
		if(rh.error.trim().length() > 0){
			this.error = "received error from server: " + rh.error.trim();
			return;
		}
		
		warehouses.clear();
		audits.clear();
		
		// loop thru records
		for (int i = 0; i < rh.list.size(); ++i){
			HashMap<String,String> h;

			h = rh.list.get(i);

			String what = h.get("what").trim();
			
			String ID = h.get("ID").trim();
			String warehouse = "";
			if (h.get("location") != null) {
				warehouse = h.get("location").trim();
			}
			String group = "";
			if (h.get("group") != null) {
				group = h.get("group").trim();
			}

			if (what.equals("audit")) {
				String name = "";
				if (h.get("name") != null) {
					name = h.get("name").trim();
				}
				
				String date_started = "";
				if (h.get("date_started") != null) {
					date_started = h.get("date_started").trim();
				}

				String location_id = "";
				if (h.get("location_id") != null) {
					location_id = h.get("location_id").trim();
				}				
				
				String audit_groups = "";
				if (h.get("audit_groups") != null) {
					audit_groups = h.get("audit_groups").trim();
				}

				// Only an exact 'Y' keeps tag use on; 'y', 'yes' or a missing value all become
				// 'N'.
				String uses_tags = "N";
				if (h.get("uses_tags") != null) {
					uses_tags = h.get("uses_tags").trim();
					if (uses_tags.equals("Y")) {
						uses_tags = "Y";
					}
					else {
						uses_tags = "N";
					}
				}

				// Planned audits start with empty sub-location fields, which doStringSelected
				// fills when the audit is picked.
				Audit a = new Audit(ID,name,date_started,location_id,warehouse,audit_groups,"Planned",uses_tags,"","");
				
				audits.add(a);
			}
			
			else if (what.equals("warehouse")) {
				Warehouse wh = new Warehouse(ID,warehouse,group);
				warehouses.add(wh);
			}
		}
		
		return;
	}
	
	private void FormsDone() {
		// On a failed fetch the alert is shown and the spinner and Planned button are left
		// untouched.
		if (!error.equals("")) {
			(new ShowAlert()).alert(error,this, b_StartButton);
			return;
		}
		
		// hide the planned option when there are no planned audits
		Button b = (Button) this.findViewById(R.id.PlannedButton1);

		if (audits.size() == 0) {
			b.setVisibility(View.GONE);
		}
		else {
			b.setVisibility(View.VISIBLE);
		}
		
		// Index 0 is the prompt, and warehouses.get(i) sits at position i + 1, which
		// onItemSelected relies on.
		ArrayList<String> a = new ArrayList<String>();
		
		a.add("Select Location");
		
		for (int i = 0; i < warehouses.size(); ++i) {
			a.add(warehouses.get(i).location);
		}
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, a);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_loc.setAdapter(aa);
	}
	
	private void SetSubSpinner() {
		if (curAudit == null) {return;}
		
		String s;
		Warehouse wh;
		
		// Only locations written as 'Group: <name>' get a sub-location list.
		if (!curAudit.location.startsWith("Group: ")) {
			return;
		}
		
		if (subwarehouses == null) {
			subwarehouses = new ArrayList<Warehouse>();
		}
		else {
			subwarehouses.clear();
		}
		
		// Drops the 7-character 'Group: ' prefix; e.g. 'Group: North' gives 'North', which is
		// matched exactly against each warehouse's group_name.
		s = curAudit.location.substring(7);
		
		ArrayList<String> a = new ArrayList<String>();
		a.add("Select Location");
		
		for (int i = 0; i < warehouses.size(); ++i) {
			wh = warehouses.get(i);
			
			if (wh.group_name.equals(s)) {
				a.add(wh.location);
				subwarehouses.add(wh);
			}
		}
		
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.simple_spinner_dropdown_item, a);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_subloc.setAdapter(aa);
	}

	private void showSpinner() {
		ArrayList<String> a = new ArrayList<String>();
		
		// No prompt row is added, so the dialog's which index maps straight onto audits.
		for (int i = 0; i < audits.size(); ++i) {
			a.add(audits.get(i).name + " (" + audits.get(i).location + ")");
		}
		
        ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, a);

		    AlertDialog alertDialog = new AlertDialog.Builder(SelectAction1.this)
		        .setTitle("Select Audit").setAdapter(aa, new DialogInterface.OnClickListener() {

		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		            dialog.dismiss();
		            doStringSelected(which);
		          }
		        }).create();
		    alertDialog.show();
		  }
	
    private void doStringSelected(int which) {
    	curAudit = audits.get(which);
    	
		adhoc_layout.setVisibility(View.GONE);
		spinner_loc.setSelection(0);
		edit_loc.setText("");
		
		planned_layout.setVisibility(View.VISIBLE);
		
		text_name.setText(curAudit.name);
		text_date.setText(curAudit.date_started);
		text_location.setText(curAudit.location);
		
		// An empty audit_groups is shown as All.
		if (curAudit.audit_groups.length() == 0) {
			text_groups.setText("All");
		}
		else {
			text_groups.setText(curAudit.audit_groups);
		}

		if (curAudit.location.startsWith("Group: ")) {
			text_sublocation.setVisibility(View.VISIBLE);
			spinner_subloc.setVisibility(View.VISIBLE);
			// the sub-spinner starts at its prompt, so an earlier pick of this audit is dropped
			curAudit.sublocation_id = "";
			curAudit.sublocation = "";
			
			SetSubSpinner();
		}
		else {
			text_sublocation.setVisibility(View.GONE);
			spinner_subloc.setVisibility(View.GONE);
			
			// A planned audit for a single location counts at that location, so the sub-location
			// is copied and Start works without a second pick.
			curAudit.sublocation_id = curAudit.location_id;
			curAudit.sublocation = curAudit.location;
		}
	}
    
    // wraps a value as a double-quoted SQL literal, doubling embedded quotes
    private static String sqlQuote(String value) {
    	if (value == null) {
    		return "\"null\"";
    	}
    	return "\"" + value.replace("\"", "\"\"") + "\"";
    }
    
    private void LoadNextActivity() {
		SharedPreferences.Editor e;

		if (curAudit == null) {
			// Typed text is used only when no spinner pick, scan or Bluetooth read has already
			// built curAudit.
			String s = edit_loc.getText().toString();

			// strip out bad stuff
			s = s.replaceAll("[\"'<>&]","");
			// Text made only of stripped characters, such as '<>', ends up empty and is rejected.
			if (s.length() == 0) {
				(new ShowAlert()).alert("Please select audit type, and for Ad Hoc audit select, enter or scan in location.", this, b_StartButton);
				return;
			}
			
			String today = DateManager.today();
			
			// The text serves as location ID, location and count location, and the name becomes
			// e.g. 'A12 - ' plus today's date from DateManager.
			curAudit = new Audit("", s + " - " + today, today, s, s, "", "Ad Hoc", "N", s, s);
		}
    	        
		// Still empty only for a planned group audit whose count location has not been picked.
		if (curAudit.sublocation_id.length() == 0) {
			(new ShowAlert()).alert("Please select count location", this, b_StartButton);
			return;
		}

		// clear previous audit data and store the pending audit
		try {
			// Both tables are emptied first, so afterwards only this audit is pending; if the
			// insert then fails, both stay empty and the alert is shown.
			d.doUpdate("delete from audit_items");
			d.doUpdate("delete from pending_audit");
			String cmd;
			
			// Ad hoc audits come with an empty ID and get a random UUID, while planned audits keep
			// the server's ID.
			if (curAudit.ID.length() == 0) {
				curAudit.ID = UUID.randomUUID().toString();
			}
						
			cmd = "insert into pending_audit (ID, name, date_started, location_id, location, audit_groups, type, sublocation_id, sublocation) values (";
			cmd += sqlQuote(curAudit.ID) + ",";
			cmd += sqlQuote(curAudit.name) + ",";
			cmd += sqlQuote(curAudit.date_started) + ",";
			cmd += sqlQuote(curAudit.location_id) + ",";
			cmd += sqlQuote(curAudit.location) + ",";
			cmd += sqlQuote(curAudit.audit_groups) + ",";
			cmd += sqlQuote(curAudit.type) + ",";
			cmd += sqlQuote(curAudit.sublocation_id) + ",";
			cmd += sqlQuote(curAudit.sublocation) + ")";
			
			d.doUpdate(cmd);
		}
		catch (Exception e1) {
			(new ShowAlert()).alert("Database error: " + e1.getMessage(), this, b_StartButton);
			return;
		}
		
		e = prefs.edit();
		// uses_tags has no pending_audit column and is carried only in preferences, together with
		// the audit groups.
		e.putString("AuditGroups", curAudit.audit_groups);
		e.putInt("WhereToGo",0);
		e.putString("UsesTags", curAudit.uses_tags);
		e.commit();
		
		Intent i = new Intent(this, ScanMenu3.class);
		startActivity(i);
	}
    
    private void doScan() {
    	Intent intent = new Intent(getApplicationContext(), CaptureActivity.class);
    	
    	intent.setAction(SCANNER);
    	
    	intent.setPackage(PACKAGE);
    	intent.putExtra(SCAN_MODE, SCAN_MODE);
    	// Scan frame sizes are given in dip and turned into pixels for the current screen density.
    	intent.putExtra("SCAN_WIDTH", dip(SelectAction1.this, 400));
    	intent.putExtra("SCAN_HEIGHT", dip(SelectAction1.this, 300));
    	startActivityForResult(intent, REQUEST_CODE);
    }

    private int dip(Context ctx, int dip) {
    	final float scale = ctx.getResources().getDisplayMetrics().density;
    	// Adding 0.5 before truncating rounds to the nearest pixel; e.g. 400 dip at density 1.5
    	// gives 600.5, truncated to 600.
    	return (int) (dip * scale + 0.5f);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any OK result is used without checking requestCode; the scan both fills the field and
    	// builds the ad hoc audit, so Start uses it directly.
    	if (resultCode == RESULT_OK) {
    		String contents = data.getStringExtra("SCAN_RESULT");

    		if (contents != null) {
    			contents = contents.replaceAll("[\"'<>&]","");
    			
    			edit_loc.setText(contents);

    			String today = DateManager.today();
    			
    			curAudit = new Audit("", contents + " - " + today, today, contents, contents, "", "Ad Hoc", "N", contents, contents);
    		}
    	}
    }
    
	private void ScannerDone() {
		if (!error.equals("")) {
			(new ShowAlert()).alert(error,this, b_StartButton);
			return;
		}
		
		Button setScanner = (Button) this.findViewById(R.id.SetScanner1);
    	
		// Listening starts only after a successful connect, with this activity registered to
		// receive the data.
		if (btUtilities.btStatus.equals("Connected")) {
			setScanner.setText("Disconnect Barcode Scanner");
			btUtilities.setReceiver(this);
			btUtilities.beginListenForData();
		}
		else {
			setScanner.setText("Connect Barcode Scanner");
		}		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	@Override
	public void btData(String data) {
		// Bluetooth reads get the same character stripping as typed and scanned text, then replace
		// any current selection with an ad hoc audit.
		data = data.replaceAll("[\"'<>&]","");
		
		edit_loc.setText(data);

		String today = DateManager.today();
		
		curAudit = new Audit("", data + " - " + today, today, data, data, "", "Ad Hoc", "N", data, data);
	}

}
