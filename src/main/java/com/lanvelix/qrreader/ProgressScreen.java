/*
 * Looks up a scanned code and stores the resulting product fields in the "QRIPrefs" preferences
 * for the rest of the app. The code comes from the launching intent, and the lookup starts on a
 * background thread the first time the window gains focus. Code that begins with an XML
 * declaration is parsed directly. Any other code is posted to a server together with the stored
 * login, and the XML reply is parsed into a flat map. The worker thread leaves a message in the
 * shared `error` field, then posts `DataReceived` to the UI thread. That method either shows the
 * error or writes a `WhereToGo` value and closes the screen.
 */
package com.lanvelix.qrreader;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvelix.common.ProductManager;
import com.lanvelix.qraudit.R;
import com.lanvelix.xml.GenericHandler;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.PostXML;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLEncoder;

public class ProgressScreen extends Activity {
	TextView mText;
	Button cButton;
	Handler mHandler;
	/**
	 * Focus can change many times, so this flag makes the lookup start only on the first gain of
	 * focus.
	 */
	boolean first_time;
	ProgressBar pBar;
	SharedPreferences prefs;
	String contents;
	/**
	 * An empty string means success. The worker thread writes it through ProcessScan and
	 * ProcessXML, and DataReceived reads it only after the posted runnable runs.
	 */
	String error;
	String what;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_screen);
		
		first_time = true;
		
		contents = getIntent().getStringExtra("com.lanvelix.SCAN_RESULT");
		
		if (contents == null) finish();
		
		// If this extra is missing, String.valueOf sends the literal text "null" as the `what`
		// parameter.
		what = getIntent().getStringExtra("com.lanvelix.UPC_OR_ID");
		
		mText = (TextView)findViewById(R.id.progress_text);
		cButton = (Button)findViewById(R.id.progress_button);
		pBar = (ProgressBar)findViewById(R.id.progress_bar);
		
		// The button stays hidden until doError reveals it, and clicking it only closes the
		// screen.
		cButton.setVisibility(View.INVISIBLE);
		
		cButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}	
		});
		
		prefs = getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
		
		
		mHandler = new Handler();
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    if ((hasFocus) && (first_time)) {
		    first_time = false;
		    
			    	// Network and parsing run off the UI thread, and view changes go back through
			    	// mHandler, which was created on the main thread in onCreate.
			    	Thread thread = new Thread () {
			    		public void run () {
			    		ProcessScan();
						// This is posted only after ProcessScan returns, so DataReceived sees the
						// final `error` value and the committed preferences.
						mHandler.post(new Runnable() {
							public void run() {
								mText.setText("Processing information...");
								DataReceived();
							}
						});
			    		}
			    	};
			    	thread.start();
			    
	    }
	}
	
	private void ProcessScan() {
		error = "";
		// A code holding a whole XML document is handled like a server reply, with no network
		// call.
		if (contents.startsWith("<?xml")) {
			ProcessXML(new ByteArrayInputStream(contents.getBytes()));
			return;
		}
		
		String url = prefs.getString("EnterCodeURL", "");	
		// A stored URL without an http prefix is replaced by the fixed default base, and the
		// endpoint path is appended after either one.
		if (!url.startsWith("http")) url = "http://www.vendor.example:8180";
		url+="/QRAuditWeb/get_product_info";
		
		String params = "";
		
		String login = prefs.getString("login", "");

		try {
			// Each value is form-encoded as ISO-8859-1, and the ID is trimmed first; for example,
			// a scan of " 0123 " is sent as ID=0123.
			params = "login="+URLEncoder.encode(login, "ISO-8859-1");
			params+="&ID="+URLEncoder.encode(contents.trim(), "ISO-8859-1");
			params+="&what="+URLEncoder.encode(String.valueOf(what), "ISO-8859-1");
		} catch (Exception err0) {
			error = "Cannot encode url string.";
			return;
		}
				
		PostXML post = new PostXML(url, params,"form");
		try {
			post.post();
		}
		catch (Exception err) {
		    post.disconnect();
			error = "Error obtaining product info: "+err.getMessage();
			return;
		}
		
		// The reply must be parsed before disconnect, because disconnect closes post.in.
		ProcessXML(post.in);
		post.disconnect();
	}		
		
	private void ProcessXML(InputStream is) {
		
		GenericHandler gh = new GenericHandler();
		GenericParser sp = new GenericParser(is, gh);
		
		try {
			sp.parse();
		}
		catch (Exception ex) {
			error = "Error parsing server response: "+ex.getMessage();
			return;
		}
		
		// A missing or blank error element counts as success, and then both ID and name are
		// required.
		if ((gh.xmlData.get("error")==null) || (gh.xmlData.get("error").trim().equals(""))) {
			if ((gh.xmlData.get("ID")==null) || (gh.xmlData.get("name")==null)) {
				error = "Error parsing server response: no product ID or name";
				return;
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("productID", gh.xmlData.get("ID").trim());
			editor.putString("productName", gh.xmlData.get("name").trim());
			// A missing group is stored as empty, so a previous product's group does not carry
			// over.
			if (gh.xmlData.get("group")!=null) editor.putString("productGroup", gh.xmlData.get("group").trim());
			else
				editor.putString("productGroup", "");
			String type = "product";
			if (gh.xmlData.get("type")!=null) type = gh.xmlData.get("type").trim();
			editor.putString("productType", type);
			float qty = 1;
			
			// default_qty is used only for type "product". For example, "2.5" gives 2.5, while
			// "abc" or a non-product type keeps 1.
			if ((gh.xmlData.get("default_qty")!=null) && (type.equals("product"))) {
				try {
					qty = Float.parseFloat(gh.xmlData.get("default_qty").trim());
				} catch (Exception err0) {
					qty = 1;
				}
			}
			
			editor.putFloat("productQty", qty);
			editor.putString("productUPC", "");
			String uom = "";
			if (gh.xmlData.get("uom")!=null) uom = gh.xmlData.get("uom").trim();
			
			editor.putString("uom", uom);
			editor.commit();
			
		} else {
			// A not-found reply is not treated as an error. It stores an empty product ID and
			// keeps the scanned code as the UPC, so DataReceived sends `WhereToGo` 2.
			if (gh.xmlData.get("error").startsWith("Cannot find product")){
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("productID", "");
				editor.putString("productName", "");
				editor.putString("productGroup", "");
				editor.putString("productType", "product");
				editor.putString("productUPC", contents);
				editor.putFloat("productQty", 1);
				editor.putString("uom", "");
				editor.commit();
				return;
			} else {
				error = "Error getting data from the server: "+gh.xmlData.get("error").trim();
			}
		}
		
		
	}
	
	/**
	 * Shows the message, swaps the progress bar for the close button, and resets the product keys
	 * so that no stale product is used.
	 */
	private void doError(String error){

			mText.setText(error);
			
			pBar.setVisibility(View.GONE);
			cButton.setVisibility(View.VISIBLE);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("productID", "");
			editor.putString("productName", "");
			editor.putString("productGroup", "");
			editor.putString("productType", "");
			editor.putString("productUPC", "");
			editor.putFloat("productQty", 1);
			editor.commit();
						
	}
	
	private void DataReceived() {
		
		if (!error.equals("")) {
			doError(error);
			return;
		}
		
		// An empty product ID comes from the not-found branch above.
		if (prefs.getString("productID", "").equals("")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("WhereToGo",2);
			editor.commit();
			
			finish();
			return;
		}
		
		try {
			// Any exception from AddItem is shown through doError, and `WhereToGo` is left
			// unchanged.
			ProductManager.AddItem(this);
		} catch (Exception ex){
			doError(ex.getMessage());
			return;
		}
		
	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("WhereToGo",3);
		editor.commit();
		
		finish();
	}
	
	
	
}
