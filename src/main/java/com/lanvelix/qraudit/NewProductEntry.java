/*
 * Collects details for a new product whose code is read from productUPC, sends them as XML to the
 * SubmitProduct endpoint, and on success hands the product to ProductManager and opens
 * ProductsList5. onCreate clears the product keys in QRIPrefs so values from an earlier product
 * are not reused. The first time Asset is chosen in the type spinner, the screen fetches name and
 * group suggestions from FillArrays on a worker thread and attaches them to the two autocomplete
 * fields. Continue runs prepareXML, which checks the form and builds the XML body; spawnThread
 * then posts it off the UI thread, and SubmitDone handles the reply on the UI thread.
 */
package com.lanvelix.qraudit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ProductManager;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;

import java.net.URLEncoder;
import java.util.HashMap;

public class NewProductEntry extends Activity implements 
				View.OnClickListener, 
				AdapterView.OnItemSelectedListener,
				TextWatcher {
		
        TextView UPC;
        String ID = "";
        String product_type = "";
        String product_group = "";
        String product_name = "";
        /**
         * Parsed default quantity, saved as productQty after a successful submit; it stays 1
         * unless the form holds a number.
         */
        float default_qtyFloat = 1;
        String default_uom = "";
        /**
         * Built by prepareXML on the UI thread and read by doSubmitTransaction on the worker
         * thread.
         */
        String xmlBody;
        String message;
        
        SharedPreferences prefs;
        Context context;
        Handler mHandler;
        CustProgress pDialog;
        /**
         * Result of the current background call, shared between threads: empty on success,
         * otherwise the message to show.
         */
        String error;

        MultiRecordHandler gHandler;
        
        AutoCompleteTextView itemName;
        AutoCompleteTextView itemGroup;
        String[] itemNames;
        String[] itemGroups;
        /**
         * Set once the suggestion fetch has started, so selecting Asset again does not fetch
         * again.
         */
        boolean got_arrays;
        /**
         * Becomes true in SubmitDone once the server has accepted the product, before
         * ProductManager.AddItem runs.
         */
        boolean item_submitted;
        
        Button btnSubmit;
        
        
    	/** Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);
            // Resets the product keys so nothing from an earlier product remains until SubmitDone
            // saves new values; productQty restarts at 1.
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("productID", "");
            ed.putString("productName", "");
            ed.putString("productGroup", "");
            ed.putString("productType", "");
            ed.putFloat("productQty", 1);
            ed.commit();
            setContentView(R.layout.new_product_entry);
            
			// We're hiding a soft input from startup
            this.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            
            UPC = (TextView)findViewById(R.id.UPC);
            UPC.setText("Item # " + prefs.getString("productUPC", ""));
            itemName = (AutoCompleteTextView)findViewById(R.id.itemName);
            itemGroup = (AutoCompleteTextView)findViewById(R.id.itemGroup);
            
            btnSubmit = (Button) findViewById(R.id.NewProductEntry_Continue);
			btnSubmit.setOnClickListener(this);
			
			(findViewById(R.id.NewProductEntry_Again)).setOnClickListener(new View.OnClickListener() {				
				// Again closes the screen without submitting and sets WhereToGo to 0.
				public void onClick(View v) {
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("WhereToGo", 0);
					ed.commit();

					NewProductEntry.this.finish();
				}
			});
			
			mHandler = new Handler();
			itemNames = null;
			itemGroups = null;
			got_arrays = false;

			item_submitted = false;
			
            ((Spinner)findViewById(R.id.spinnerItemType)).setOnItemSelectedListener(this);
        }
        
        private void GetArrays() {
        	
        	pDialog = new CustProgress(NewProductEntry.this);
			pDialog.setMessage("Getting Data...");
			pDialog.showDialog();
			
			Thread thread = new Thread() {
				public void run() {
					DoFillArray();
					
					mHandler.post(new Runnable() {
						public void run() {
							pDialog.dismissDialog();
							pDialog = null;
							ArrayDone();
						}
					});
				}
			};
			thread.start();
        }
        
        private void DoFillArray() {
        	
        	error = "";
        	
        	String url = prefs.getString("EnterCodeURL","");
			if (!url.startsWith("http")) {
				url = "http://www.inventory-server.example:8180";
			}

        	url += "/QRAuditWeb/FillArrays";
        	
			String xmlBody;
			try {
				// Only the saved login is sent, UTF-8 encoded as a form field.
				xmlBody = "login=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8");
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
				error = "Error getting info from the server: " + e1.getMessage();
				return;
			}

			// Collects each record element into a map; the checks below require exactly one
			// record.
			gHandler = new MultiRecordHandler("record");				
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
        	
			if (gHandler.error.trim().length() > 0) {
				error = "received error from server: " + gHandler.error.trim();
				return;
			}
			
			if (gHandler.list.size() != 1) {
				error = "incorrect list size: " + gHandler.list.size();
				return;
			}
			
			HashMap<String, String> map = gHandler.list.get(0);
			
			// A missing field counts as empty, and an empty string leaves the matching array null,
			// so no adapter is set for it.
			String namesString = map.get("names") == null ? "" : map.get("names").trim();
			String groupsString = map.get("groups") == null ? "" : map.get("groups").trim();

			if (namesString.length() > 0) {
				// Entries are separated by :*: in the response, so Desk:*:Chair gives {"Desk",
				// "Chair"}; the asterisk is escaped because split takes a regex.
				itemNames = namesString.split(":\\*:");				
			}
			if (groupsString.length() > 0) {
				itemGroups = groupsString.split(":\\*:");				
			}
        }
        
        private void ArrayDone() {
        	        	
        	// On failure the alert is anchored to the name field, and both fields stay plain text
        	// boxes without suggestions.
        	if (error.length() > 0) {
				new ShowAlert().alert(error, NewProductEntry.this, itemName);
				return;
			}
        	
			if (itemNames != null) {
				AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.itemName);
				textView.addTextChangedListener(this);
				// Suggestions appear after one typed character.
				textView.setThreshold(1);
				textView.setTextColor(Color.BLUE);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, itemNames);
				textView.setAdapter(adapter);
			}
			if (itemGroups != null) {
				AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.itemGroup);
				textView.addTextChangedListener(this);
				textView.setThreshold(1);
				textView.setTextColor(Color.BLUE);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, itemGroups);
				textView.setAdapter(adapter);
			}
        }

        @Override
		public void onClick(View v) {

			if (v.getId() == R.id.NewProductEntry_Continue) {
				
				// Reached when SubmitDone saved the product but ProductManager.AddItem threw and
				// left the screen open; the product is not sent to the server a second time.
				if (item_submitted) {
					SharedPreferences prefs = 
							getSharedPreferences("QRIPrefs", MODE_PRIVATE);
					SharedPreferences.Editor ed = prefs.edit();
					ed.putInt("WhereToGo", 0);
					ed.commit();

					finish();
					return;
				}
				
				SharedPreferences prefs = 
						getSharedPreferences("QRIPrefs", MODE_PRIVATE);
				String login = prefs.getString("login", "");
				if (login.length() == 0) {
					new ShowAlert().alert("no login", NewProductEntry.this, btnSubmit);
					return;
				}
				
				prepareXML(login);			
		    }
		}
        
        private void prepareXML(String login)
        {
        	// Fallback quantity; "" + 1f is the text 1.0, which Float.parseFloat reads back as
        	// 1.0.
        	final float default_qty = 1;
			String sale_price = null;

			EditText purchasePriceEdit = (EditText) findViewById(R.id.purchasePrice);
			EditText salePriceEdit = (EditText) findViewById(R.id.salePrice);
			EditText uomEdit = (EditText) findViewById(R.id.UOM);
			EditText defaultQtyEdit = (EditText) findViewById(R.id.defaultQty);
			
			// The checks run in form order, and each failure shows one alert and stops, so nothing
			// is sent until all of them pass.
			if (prefs.getString("productUPC", "").equals("") || prefs.getString("productUPC", "") == null)
			{
				new ShowAlert().alert("productUPC is empty!", NewProductEntry.this, btnSubmit);
				return;
			}
			ID = prefs.getString("productUPC", "");
			
			//Item Type
			
			if(product_type.length() == 0)
			{
				new ShowAlert().alert("Please select if this product is asset or inventory!", NewProductEntry.this, btnSubmit);
				return;
			}
			
			// Any spinner value other than Asset, in any case, is sent as product; a second call
			// after a failed check sees asset and maps it the same way.
			if (product_type.equalsIgnoreCase("Asset"))
				product_type = "asset";
			else
				product_type = "product";

			//Product name    
			if(itemName.getText().toString().equals(""))
			{
				new ShowAlert().alert("You must enter Product Name!", NewProductEntry.this, btnSubmit);
				return;
			}
			
			product_name = itemName.getText().toString();
			
			//Group field
			product_group = itemGroup.getText().toString();

			//Purchase Price
			String purchase_price = purchasePriceEdit.getText().toString();
			if(purchase_price.length() > 0)
			{
				// Prices are optional, but a non-empty value must parse as a double, so 12.50 and
				// -3 pass while 12,50 fails.
				if(!isNumeric(purchase_price))
				{
					new ShowAlert().alert("Purchase Price must be numeric. It can contain only digits and decimal point!", NewProductEntry.this, btnSubmit);
					return;
				}
			}
			
			//Sale Price
			sale_price = salePriceEdit.getText().toString();
			
			if(sale_price.length() > 0)
			{
				if(!isNumeric(sale_price))
				{
					new ShowAlert().alert("Sale Price must be numeric. It can contain only digits and decimal point!", NewProductEntry.this, btnSubmit);
					return;
				}
			}

			//Default Qty
			String default_qtyText = defaultQtyEdit.getText().toString();
			// A blank or non-numeric quantity quietly becomes the default; for example, two is
			// sent as 1.0.
			if(default_qtyText.length() == 0 || !isNumeric(default_qtyText))
			{
				default_qtyText = "" + default_qty;
			}
			
			default_qtyFloat = Float.parseFloat(default_qtyText);
			
			default_uom = uomEdit.getText().toString();

			xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
					"<root>\n";
			xmlBody += "<login>" + escapeXml(login) + "</login>\n";
			xmlBody += "<ID>" + escapeXml(ID) + "</ID>\n";
			// Not escaped because prepareXML has just set it to asset or product.
			xmlBody += "<product_type>" + product_type + "</product_type>\n";
			xmlBody += "<group_name>" + escapeXml(product_group) + "</group_name>\n";
			xmlBody += "<product_name>" + escapeXml(product_name) + "</product_name>\n";
			xmlBody += "<purchase_price>" + escapeXml(purchase_price) + "</purchase_price>\n";
			xmlBody += "<sale_price>" + escapeXml(sale_price) + "</sale_price>\n";
			xmlBody += "<default_qty>" + escapeXml(default_qtyText) + "</default_qty>\n";
			xmlBody += "<uom>" + escapeXml(default_uom) + "</uom>\n";
			xmlBody += "\n</root>";
				
			spawnThread();	
        }

		// Escape characters that have a special meaning in XML text
		static String escapeXml(String str) {
			// The & is replaced first so the ampersands in entities added by later replacements
			// are not escaped again; a<b becomes a&lt;b.
			if (str == null) return null;
			return str.replace("&", "&amp;")
					.replace("<", "&lt;")
					.replace(">", "&gt;")
					.replace("\"", "&quot;")
					.replace("'", "&apos;");
		}

		/**
		 * Unlike GetArrays, the posted runnable runs SubmitDone before dismissing the dialog, so
		 * pDialog is still set while SubmitDone starts the next screen.
		 */
		public void spawnThread() {
			
        	pDialog = new CustProgress(NewProductEntry.this);
			pDialog.setMessage("Sending Data...");
			pDialog.showDialog();
			
			Thread thread = new Thread() {
				public void run() {
					doSubmitTransaction();
					
					mHandler.post(new Runnable() {
						public void run() {
							SubmitDone();
							pDialog.dismissDialog();
							pDialog = null;
						}
					});
				}
			};
			thread.start();						
		}

		private void SubmitDone() {
			
			if (error.length() > 0) {
				new ShowAlert().alert(error, NewProductEntry.this, itemName);
				return;
			}
			
			item_submitted = true;
			
			// These values are committed before ProductManager.AddItem is called with this
			// activity.
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("productID", ID);
			ed.putString("productName", product_name);
			ed.putString("productGroup", product_group);
			ed.putString("productType", product_type);
			ed.putFloat("productQty", default_qtyFloat);
			ed.putString("uom", default_uom);
			ed.commit();
			
			try
			{
				ProductManager.AddItem(this);
			}
			catch(Exception e)
			{
				new ShowAlert().alert(e.getMessage(), NewProductEntry.this, btnSubmit);
				return;
			}

			// Reached only when AddItem did not throw; this screen closes behind ProductsList5.
			Intent intent = new Intent(NewProductEntry.this, ProductsList5.class);
			startActivity(intent);
			finish();
		}

		private void doSubmitTransaction() {
			
			// Reset first, so a stale message from an earlier attempt or from DoFillArray does not
			// mark this submission as failed.
			error = "";
			
			SharedPreferences prefs = 
					getSharedPreferences("QRIPrefs", MODE_PRIVATE);

			String url = prefs.getString("EnterCodeURL","");
			if (!url.startsWith("http")) {
				url = "http://www.inventory-server.example:8180";
			}

			url += "/QRAuditWeb/SubmitProduct";
			
			PostXML px = new PostXML(url, xmlBody, "xml");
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
			
			// The ERROR: check uses the untrimmed response, and any other response must start with
			// OK after trimming; OK 42 is accepted and kept in message.
			if (genstr.startsWith("ERROR:")) {
				error = "Error submitting data: " + genstr.substring(6);
				return;
			}
			
			message = genstr.trim();
			if (!message.startsWith("OK")) {
				error = "Unknown error during connection - invalid response.";
				return;
			}
			
		}

		// Check if a string is numeric
		public static boolean isNumeric(String str)  
		{  
		  try  
		  {  
		    // Double.parseDouble also accepts forms such as 1e3 and surrounding spaces, so those
		    // count as numeric.
		    Double.parseDouble(str);  
		  }  
		  catch(NumberFormatException nfe)  
		  {  
		    return false;  
		  }  
		  return true;  
		}

		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
        	
			// Every selection overwrites product_type with the spinner's text, and prepareXML
			// later normalises it.
			product_type = parent.getSelectedItem().toString();			
			
			// Suggestions are fetched at most once, on the first selection of Asset.
			if ((product_type.equals("Asset")) && !got_arrays) {
				got_arrays = true;
				GetArrays();
			}
		}

		/**
		 * The text watcher callbacks are empty; ArrayDone registers this activity as a watcher
		 * without acting on edits.
		 */
		public void afterTextChanged(Editable s) {}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		public void onNothingSelected(AdapterView<?> parent) {}
}
