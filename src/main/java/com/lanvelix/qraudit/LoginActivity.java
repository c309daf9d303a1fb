/*
 * Signs a user in against the applogin endpoint under the saved server URL, then opens
 * SelectAction1. onCreate creates the database, fills the form from QRIPrefs and wires three
 * buttons: login, logout, and settings, which opens EnterCode. Login runs DoLogin on a worker
 * thread; DoLogin stores its outcome in the error field and saves the credentials on success, and
 * LoginDone then runs on the UI thread through mHandler. The login sent is the typed username with
 * dots and @ replaced by underscores, while the typed form is kept apart for refilling the field.
 */
package com.lanvelix.qraudit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.xml.GenericHandler;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	// UI references.
	EditText usernameField;
	EditText passwordField;
	
	Button loginButton;
	Button logoutButton;
	Button settingButton;
	
	Handler mHandler;
	CustProgress pDialog;
	String error;
	/**
	 * The username exactly as typed; it is saved as reallogin and shown by FillForm.
	 */
	String original_login;
	String login;
	String password;
	
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		// We're hiding a soft input from startup
		this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Set up the login form.
		usernameField = (EditText) findViewById(R.id.username);
		passwordField = (EditText) findViewById(R.id.password);
		loginButton = (Button) findViewById(R.id.LoginButton);
		loginButton.setOnClickListener(this);
		logoutButton = (Button) findViewById(R.id.LogoutButton);
		logoutButton.setOnClickListener(this);
		settingButton = (Button) findViewById(R.id.SettingsButton);
		settingButton.setOnClickListener(this);
		
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
		mHandler = new Handler();
		
		// Creating the database if not created yet. We don't hold it opened -
		// we'll open it when we need to.
		
		DataBaseHelper helper = new DataBaseHelper(this);
		helper.createDatabase();	
		
		pDialog = null;

		FillForm();
	}

	public void onClick(View v) {
		
		if (v.getId() == R.id.LoginButton) {
			
			// Ignores taps while a login is in flight; the posted runnable resets pDialog to null.
			if (pDialog != null) return;
			
			original_login = usernameField.getText().toString(); 

			// This is just to start changing email to login string.
			// We replace a dot and @ in the mail string with underscore
			// and use the rest as a login name.
			
			login = original_login.replaceAll("\\.", "_");
			login = login.replaceAll("@","_");

			password = passwordField.getText().toString();

			if (login == null || login.equals("") || password == null || password.equals("")) {
				new ShowAlert().alert("Please enter your username and password", LoginActivity.this, loginButton);
				return;
			}
			else {
				
				pDialog = new CustProgress(LoginActivity.this);
				pDialog.setMessage("Logging in...");
				pDialog.showDialog();
				
				// Network work stays off the UI thread, and its result reaches LoginDone only
				// through the runnable posted to mHandler.
				Thread thread = new Thread() {
					public void run() {
						DoLogin();
						mHandler.post(new Runnable() {
							public void run() {
								pDialog.dismissDialog();
								pDialog = null;
								LoginDone();
							}
						});
	                }
	            };
	            thread.start();
				
			}
			
		}
		else if (v.getId() == R.id.LogoutButton) {

			// We're just clearing up the password field here
			
			usernameField.setText("");
			passwordField.setText("");
			
			SharedPreferences.Editor ed = prefs.edit();
			// reallogin is left in place, so FillForm on a later start still shows the username
			// while the password field stays empty.
			ed.putString("login", "");
			ed.putString("password", "");
			ed.commit();
		}
		else if (v.getId() == R.id.SettingsButton) {
			Intent intent = new Intent(LoginActivity.this, EnterCode.class);
			startActivity(intent);
		}
	}

	private void FillForm() {
		
		String username = prefs.getString("reallogin", "");
		String password = prefs.getString("password", "");
		
		usernameField.setText(username);
		passwordField.setText(password);
	}

	private void DoLogin() {
		
		error = "";
		
		String url = prefs.getString("EnterCodeURL","");
		// Any saved value that does not start with http, including the empty default, falls back
		// to the built-in server before the applogin path is appended.
		if (!url.startsWith("http")) {
			url = "http://www.inventory-server.example:8180";
		}
		url += "/QRAuditWeb/applogin";
	
		String xmlBody;
        
		try {
			// The body is form-encoded: URLEncoder turns spaces into + and escapes & and =, so a
			// password containing them stays one field.
			xmlBody = "login=" + URLEncoder.encode(login, "ISO-8859-1") +
					"&password=" + URLEncoder.encode(password, "ISO-8859-1");
		} catch (Exception e1) {
			error = "Cannot encode url string.";
			return;
		}

		PostXML px = new PostXML(url, xmlBody, "form");

		try {		
			px.post();
		}
		catch (Exception e1) {		
			px.disconnect();
			error = "Error obtaining login info: " + e1.getMessage();
			return;
		}

		GenericHandler gHandler = new GenericHandler();
		GenericParser gParser = new GenericParser(px.in, gHandler);
			
		try {		
			gParser.parse();
		}
		catch (Exception e1) {		
			px.disconnect();
			error = "Error parsing server response: " + e1.getMessage();
			return;
		}

		px.disconnect();
			
		// A non-blank error element in the parsed response fails the login; a missing one counts
		// as success.
		if (gHandler.xmlData.get("error") != null && !gHandler.xmlData.get("error").trim().equals("")) {
			error = "Error logging in: " + gHandler.xmlData.get("error").trim();			
			return;
		}
			
		// Credentials are saved only after a successful response, and program_version is stored
		// trimmed when the server sends it.
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("login", login);
		ed.putString("password", password);
		ed.putString("reallogin", original_login);
		if (gHandler.xmlData.get("program_version") != null)
			ed.putString("program_version", gHandler.xmlData.get("program_version").trim());
		ed.commit();
	}
	
	private void LoginDone() {
		
		if (!error.equals("")) {
			new ShowAlert().alert(error, LoginActivity.this, loginButton);
			return;
		}

		// The login screen is not finished, so back from SelectAction1 returns here.
		Intent intent = new Intent(LoginActivity.this, SelectAction1.class);
		startActivity(intent);
	}
}
