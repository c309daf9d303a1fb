/*
 * Lets the user enter a server URL and a code, checks the pair with a fixed check_code endpoint on
 * a worker thread, and saves both to the QRIPrefs preferences only when the server answers YES.
 * onClick checks the input and shows a progress dialog, CheckCode does the network work and leaves
 * its outcome in the shared error field, and CheckCodeDone reads that field on the UI thread after
 * being posted back through mHandler. The saved EnterCodeURL is the base URL that LoginActivity
 * and NewProductEntry read.
 */
package com.lanvelix.qraudit;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.xml.PostXML;

public class EnterCode extends Activity implements View.OnClickListener {

	Handler mHandler;
	EditText URLField;
	EditText CodeField;
	Button submitBtn;
	Button closeBtn;
	CustProgress pDialog;
	/**
	 * Set by CheckCode on the worker thread and read by CheckCodeDone afterwards; an empty string
	 * means the check passed.
	 */
	String error;
	String url;
	String code;
	SharedPreferences prefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// We're hiding a soft input from startup
		this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
        
		setContentView(R.layout.enter_code);		
		
		URLField = (EditText) findViewById(R.id.EnterCodeURL);
		CodeField = (EditText) findViewById(R.id.EnterCodeCode);
		submitBtn = (Button) findViewById(R.id.EnterCodeSubmit);
		submitBtn.setOnClickListener(this);
		closeBtn = (Button) findViewById(R.id.EnterCodeClose);
		closeBtn.setOnClickListener(this);
		// Created on the UI thread, so runnables posted to it from the worker thread run where the
		// views may be touched.
		mHandler = new Handler();
		
		// Values saved by an earlier successful check; both are empty on first run.
		url = prefs.getString("EnterCodeURL", "");
		code = prefs.getString("EnterCodeCode", "");
		URLField.setText(url);
		CodeField.setText(code);
		pDialog = null;
	}
	
	public void onClick(View v) {		
		if (v.getId() == R.id.EnterCodeClose) {
			finish();
			return;
		}
		
		if (v.getId() == R.id.EnterCodeSubmit) {
			// A non-null dialog means a check is still running, so repeated taps are ignored until
			// the posted runnable clears it.
			if (pDialog != null) return;
			url = URLField.getText().toString();
			code = CodeField.getText().toString();
			if (url.length() == 0 || code.length() == 0) {
				new ShowAlert().alert("Please, fill out all fields", 
						EnterCode.this, submitBtn);
				return;
			}

			pDialog = new CustProgress(EnterCode.this);
			pDialog.setMessage("Checking...");
			pDialog.showDialog();
			
			Thread thread = new Thread() {
				public void run() {
					CheckCode();
					
					mHandler.post(new Runnable() {
						public void run() {
							pDialog.dismissDialog();
							// Cleared before CheckCodeDone runs, so a new submission is allowed
							// again even when the result is an error.
							pDialog = null;
							CheckCodeDone();
						}
					});
				}
			};
			thread.start();
		}
	}
	
	private void CheckCode() {
		
		error = "";
		// The characters < > " & ; are removed rather than escaped, so a value typed as a&b is
		// sent as ab.
		String xmlBody = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" +
					"<root>\n" +
					"<url>" + url.replaceAll("[<>\"&;]", "") + "</url>\n";
		xmlBody += "<code>" + code.replaceAll("[<>\"&;]", "") + "</code>\n";
		xmlBody += "</root>\n";
		
		PostXML px = new PostXML("http://www.inventory-server.example:8180/QRInventoryWebv2/check_code", xmlBody, "xml");
		try {		
			px.post();
		}
		catch (Exception e) {		
			px.disconnect();
			error = "Error getting info from the server: " + e.getMessage();
			return;
		}
		
		String genstr;
		try {		
			genstr = StreamToString.convertStreamToString(px.in);		
		}
		catch (Exception e) {		
			px.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}
		px.disconnect();
		
		// A response of ERROR:xyz gives the message "Error submitting data: xyz"; substring(6)
		// drops the six-character prefix.
		if (genstr.startsWith("ERROR:")) {
			error = "Error submitting data: " + genstr.substring(6);
			return;
		}
		
		// Only a trimmed YES leaves error empty, which CheckCodeDone treats as success.
		if (genstr.trim().equals("YES")) return;
		
		if (genstr.trim().equals("NO")) {
			error = "The data you submitted are incorrect - please try again.";
			return;
		}
		
		error = "Unknown error during connection - please, try later.";
	}
	
	private void CheckCodeDone() {
		
		if (!error.equals("")) {
			new ShowAlert().alert(error, EnterCode.this, submitBtn);
			return;
		}
		
		// The values are saved only after the server accepted them, so onCreate refills the fields
		// next time.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("EnterCodeURL", url);
		ed.putString("EnterCodeCode", code);
		ed.commit();
		
		new ShowAlert().alert("URL was set successfully!", EnterCode.this, submitBtn);
	}
}
