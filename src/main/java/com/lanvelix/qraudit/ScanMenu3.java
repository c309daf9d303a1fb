/*
 * Collects an item identifier from a camera scan, a connected Bluetooth scanner, an NFC text tag,
 * two typed fields or a server-fetched item list, and starts ProgressScreen with it as
 * SCAN_RESULT, with UPC_OR_ID set to "UPC" or "product_id". The item list is fetched on a worker
 * thread, kept in gHandler, and shown in a dialog on the main thread through mHandler. onResume
 * turns on NFC dispatch and the Bluetooth receiver, and onPause turns them off, so tag and scanner
 * input arrive only while the screen is in front.
 */
package com.lanvelix.qraudit;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvelix.bluetooth.BTListener;
import com.lanvelix.bluetooth.BTUtilities;
import com.lanvelix.common.CustProgress;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.qrreader.ProgressScreen;
import com.lanvelix.xml.GenericParser;
import com.lanvelix.xml.MultiRecordHandler;
import com.lanvelix.xml.PostXML;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ScanMenu3 extends Activity implements View.OnClickListener,BTListener{

	NfcAdapter adapter;
	int SCAN_RESULT = 0;
	private final static int REQUEST_CODE = 0;
	/**
	 * Action and package set on the CaptureActivity intent in doScan.
	 */
	private final static String SCANNER = "com.google.zxing.client.android.SCAN";
	private final static String PACKAGE = "com.lanvelix.qraudit";
	private final static String SCAN_MODE = "SCAN_MODE";
	private BTUtilities btUtilities;
	SharedPreferences prefs;
	Button dropdown,scanButton;
	/**
	 * Parsed records from the item search; null means never fetched or the last fetch failed,
	 * which makes the next dropdown tap fetch again.
	 */
	MultiRecordHandler gHandler;
	Handler mHandler;
	/**
	 * Non-null only while a fetch runs, so GetProducts uses it to refuse a second concurrent
	 * fetch.
	 */
	CustProgress pDialog;
	/**
	 * Product ID picked from the dropdown; doReadBarcode prefers it over both typed fields, and
	 * onStart clears it.
	 */
	String selectedID;
	/**
	 * Empty means success; written on the worker thread in DoSearch and read on the main thread in
	 * SearchDone.
	 */
	String error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_menu3);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);

		Button btn = (Button)findViewById(R.id.NextButton3);
		btn.setOnClickListener(this);

		scanButton = (Button)findViewById(R.id.ScanButton3);
		scanButton.setOnClickListener(this);
		TextView status = (TextView)findViewById(R.id.NFCText3);

		adapter = NfcAdapter.getDefaultAdapter(this);
		// The NFC hint is hidden when the device has no adapter or NFC is switched off.
		if (adapter == null || adapter.isEnabled() == false) {
			status.setVisibility(View.GONE);
		}	

		String ver = prefs.getString("program_version","");
		dropdown = (Button)findViewById(R.id.Dropdown3);
		// The dropdown appears only when the 13th character (index 12) of program_version is '1';
		// the length check keeps a shorter or empty string from throwing.
		if(ver.length() >= 13 && ver.charAt(12) == '1'){
			dropdown.setVisibility(View.VISIBLE);
			dropdown.setOnClickListener(this);
		}else{
			dropdown.setVisibility(View.GONE);
		}

		mHandler = new Handler();
		gHandler = null;
		pDialog = null;
		selectedID = null;
		btUtilities = BTUtilities.getInstance();
	}

	@Override
	public void onStart(){
		super.onStart();

		// Runs each time the screen becomes visible again, such as on return from ProgressScreen,
		// so a previous entry or selection is not sent again.
		EditText et = (EditText)findViewById(R.id.barcode3);
		et.setText("");
		et = (EditText)findViewById(R.id.product3);
		et.setText("");
		selectedID = null;
		Button b = (Button)findViewById(R.id.Dropdown3);
		b.setText("Select Item");

	}

	@Override
	protected void onResume(){
		super.onResume();

		if(adapter != null && adapter.isEnabled()){
			setupForegroundDispatch(this);
		}
		
		TextView tv = (TextView)findViewById(R.id.ScanText3);
		// While a Bluetooth scanner is connected, scans arrive through btData, so the camera
		// button is hidden.
		if(btUtilities.btStatus.equals("Connected") ){
			btUtilities.setReceiver(this);
			scanButton.setVisibility(View.GONE);
			tv.setText("Use connected barcode scanner to scan the item");
		}else{
			scanButton.setVisibility(View.VISIBLE);
			tv.setText("OR enter either barcode number or item ID");
		}
	}

	@Override
	protected void onPause(){
		// Dispatch is turned off before super.onPause, while the activity is still resumed.
		if(adapter != null && adapter.isEnabled()){
			stopForegroundDispatch(this);		
		}
		
		super.onPause();
		
		if(btUtilities.btStatus.equals("Connected")){
			btUtilities.StopListening();
		}
	}

	@Override
	protected void onNewIntent(Intent intent){
		// Tag intents land here because the dispatch PendingIntent uses FLAG_ACTIVITY_SINGLE_TOP.
		handleIntent(intent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus){

		if(hasFocus == false)
			return;

		// Value 1 is set back to 0 and committed before scanning, so focus returning from the
		// scanner does not start another scan.
		int i = prefs.getInt("WhereToGo", 0);
		if(i == 1){ //do scan
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("WhereToGo", 0);
			editor.commit();

			// startScan
			doScan();
		}else if(i == 2){
			//call new empty product entry
			startActivity(new Intent(this, NewProductEntry.class));
		}else if(i == 3){
			//call view products
			startActivity(new Intent(this, ProductsList5.class));
		}
	}

	public void onClick(View v) {

		if(v.getId() == R.id.ScanButton3){
			doScan();
		}else if(v.getId() == R.id.NextButton3){
			doReadBarcode();
		}else if(v.getId() == R.id.Dropdown3){
			// The product list is fetched once without error and then reused from gHandler on
			// later taps.
			if(gHandler == null){
				GetProducts();
			}else{
				if(gHandler.list.size() == 0){
					ShowAlert sa = new ShowAlert();
					sa.alert("No items are available to select", this, dropdown);
				}else{
					showSpinner();
				}
			}
		}
	}

	private void GetProducts(){
		// A fetch is already running.
		if(pDialog != null)
			return;

		pDialog = new CustProgress(this);
		pDialog.setMessage("Getting Items...");
		pDialog.showDialog();

		// The network call runs off the main thread; the dialog, pDialog and SearchDone are
		// touched only in the Runnable posted back to the main thread.
		new Thread(){
			public void run(){
				DoSearch();

				mHandler.post(new Runnable(){
					@Override
					public void run() {
						pDialog.dismissDialog();
						pDialog = null;
						SearchDone();
					}
				});

			}
		}.start();
	}

	private void DoSearch(){
		error = "";
		String url = prefs.getString("EnterCodeURL", "");
		if(url.startsWith("http") == false)
			url = "http://audit-host.example:8180";

		url = url+ "/QRAuditWeb/search_products";
		
		String p;
		try{
			p = "login=" + URLEncoder.encode(prefs.getString("login", ""), "UTF-8");
		}catch(Exception e){
			error = "Cannot encode url string.";
			return;
		}

		// Posts the URL-encoded login as a form; each failure below disconnects and sets error,
		// then returns.
		PostXML post = new PostXML(url, p, "form");
		try{
			post.post();
		}catch(Exception e){
			post.disconnect();
			error = "Error getting info from the server: "+ e.getMessage();
			return;
		}

		// gHandler is assigned before parsing, so it is non-null even when parsing fails. SearchDone
		// drops it on any error, so a later dropdown tap fetches again.
		gHandler= new MultiRecordHandler("record");
		GenericParser parser = new GenericParser(post.in,gHandler);

		try{
			parser.parse();
		}catch(Exception e){
			post.disconnect();
			error = "Error parsing server response: " + e.getMessage();
			return;
		}

		
		post.disconnect();
		// A response that parsed well can still carry an error from the server in gHandler.error.
		if(gHandler.error.trim().length() > 0){
			error = "received error from server: " + gHandler.error.trim();
			return;
		}
	}

	private void SearchDone(){
		if(error.equals("") == false){
			gHandler = null;
			ShowAlert sa = new ShowAlert();
			sa.alert(error, this, dropdown);
		}else{
			if(gHandler.list.size() == 0){
				ShowAlert sa = new ShowAlert();
				sa.alert("No items are available to select", this, dropdown);
			}else{
				showSpinner();
			}
		}
	}

	private void showSpinner(){
		ArrayList<String> items = new ArrayList<String>();
		// Item names keep the order of gHandler.list, so the position the dialog passes back is
		// also the index into that list.
		for(int i=0; i<gHandler.list.size(); i++){
			HashMap<String, String> map = gHandler.list.get(i);
			items.add(map.get("productName").trim());	
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("Select Item")
		.setAdapter(adapter, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface d, int id){
				d.dismiss();
				doStringSelected(id);
			}
		})
		.create();
		dialog.show();
	}

	private void doStringSelected(int idx){
		// Rejects a position beyond the list, or a list dropped by a failed fetch.
		if(gHandler != null && idx < gHandler.list.size() ){
			HashMap<String, String> map = gHandler.list.get(idx);
			selectedID = map.get("productID").trim();
			Button b = (Button)findViewById(R.id.Dropdown3); 
			b.setText(map.get("productName").trim());
		}else{
			ShowAlert sa = new ShowAlert();
			sa.alert("Incorrect items count", this, dropdown);
		}
	}

	private void doScan(){
		// Without the camera permission, an explanation dialog is shown first; once the user
		// grants it, onRequestPermissionsResult calls doScan again.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
			ShowAlertDialog();
		    return;
		}
				
		Intent intent = new Intent(getApplicationContext(), CaptureActivity.class).setAction(SCANNER).setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, SCAN_MODE);
	    // The scan frame is 400 by 300 dp converted to pixels by dip.
	    intent.putExtra("SCAN_WIDTH", dip(this, 400));
	    intent.putExtra("SCAN_HEIGHT", dip(this, 300));
	    startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		// A cancelled or failed scan is ignored; any returned text is sent on as a UPC.
		if (resultCode == RESULT_OK) 
		{
			// handle scan result
	        String contents = intent.getStringExtra("SCAN_RESULT");
	        Intent i = new Intent(this, ProgressScreen.class);
			i.putExtra("com.lanvelix.SCAN_RESULT", contents);
			i.putExtra("com.lanvelix.UPC_OR_ID", "UPC");
			startActivity(i);
		}
	}

	@Override
	public void btData(String str) {
		// Each string from the Bluetooth scanner is sent on as a UPC.
		Intent i = new Intent(this, ProgressScreen.class);
		i.putExtra("com.lanvelix.SCAN_RESULT", str);
		i.putExtra("com.lanvelix.UPC_OR_ID", "UPC");
		startActivity(i);			 
	}
	

	private void doReadBarcode(){

		EditText et = (EditText)findViewById(R.id.barcode3);
		String barcode = et.getText().toString();

		et = (EditText)findViewById(R.id.product3);
		String prod = et.getText().toString();

		Intent i = new Intent(this, ProgressScreen.class);
		// The dropdown selection wins, then the item ID field, then the barcode field; with both
		// fields filled, the item ID is sent as product_id and the barcode is ignored.
		if(selectedID != null && selectedID.length() > 0){
			i.putExtra("com.lanvelix.SCAN_RESULT", selectedID);
			i.putExtra("com.lanvelix.UPC_OR_ID", "product_id");
			startActivity(i);
		}else if(prod.length() > 0){
			i.putExtra("com.lanvelix.SCAN_RESULT", prod);
			i.putExtra("com.lanvelix.UPC_OR_ID", "product_id");
			startActivity(i);
		}else if(barcode.length() > 0){
			i.putExtra("com.lanvelix.SCAN_RESULT", barcode);
			i.putExtra("com.lanvelix.UPC_OR_ID", "UPC");
			startActivity(i);
		}else{
			ShowAlert sa = new ShowAlert();
			sa.alert("Please enter either barcode number or item ID, or click Scan QR or BarCode button to scan item's QR code or barcode  ", this, scanButton);
		}		 
	}

	
    private int dip (Context context, int dimension) {
        // Adding 0.5 before the int cast rounds to the nearest pixel; 300 dp at density 2.625
        // gives 787.5 + 0.5 = 788.
        return (int) (dimension * context.getResources().getDisplayMetrics().density + 0.5f);
    }

	
	
	//NFC reading 
	public void setupForegroundDispatch( Activity activity) 
	{
		// The PendingIntent reopens this same activity on top, so the tag is delivered to
		// onNewIntent rather than to a new instance.
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

		IntentFilter[] filters = new IntentFilter[1];
		// The tech list is empty, so only the NDEF text/plain filter selects tags.
		String[][] techList = new String[][] {};

		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		// addDataType throws only for a malformed MIME type, and "text/plain" is well formed.
		try {
			filters[0].addDataType("text/plain");
		} catch (Exception e) {
		}

		adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
	}

	
	public void stopForegroundDispatch( Activity activity) 
	{
		adapter.disableForegroundDispatch(activity);
	}
	
	/**
	 * Takes the text of the first well-known Text record on an NDEF tag and sends it on as a UPC;
	 * other actions, other MIME types and tags without a usable record lead to no navigation.
	 */
	private void handleIntent(Intent intent)
	{
		if (intent == null)
			return;

		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
		{
			String type = intent.getType();
			if (!type.equals("text/plain")) {
				return;
			}

			Ndef ndef;
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			ndef = Ndef.get(tag);
			if (ndef == null)
			{
				ShowAlert sa = new ShowAlert();
				sa.alert("This tag is not ndef formatted", this, scanButton);
			}
			else
			{
				// Reads the message cached when the tag was discovered, so the tag is never
				// connected to.
				NdefMessage msg = ndef.getCachedNdefMessage();
				NdefRecord[] r = msg.getRecords();
				String res = null;

				for (NdefRecord rec : r)
				{
					final boolean isText =
							(rec.getTnf() ==  NdefRecord.TNF_WELL_KNOWN)
							&&
							(Arrays.equals(rec.getType(), NdefRecord.RTD_TEXT));

					if (isText)
					{
						// status byte: bit 7 = encoding, low 6 bits = language code length
						byte[] payload = rec.getPayload();
						try {
							// 0200 is octal for 0x80; for a status byte of 0x02 the text is UTF-8,
							// the language code is 2 bytes, and the text starts at offset 3.
							String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
							int languageCodeLength = payload[0] & 0x3F;

							// The text starts after the status byte and the language code, so
							// offset is languageCodeLength + 1 and length is what is left. A
							// payload shorter than that, or one with no status byte, throws, which
							// leaves res null.
							res = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
						} catch (Exception e) {
							res = null;
						}
						// Only the first Text record is read, even if decoding it failed.
						break;
					}
				}

				// A tag whose text is empty or could not be decoded is ignored without an alert.
				if(res != null && res.length() > 0){
					Intent i = new Intent(this, ProgressScreen.class);
					i.putExtra("com.lanvelix.SCAN_RESULT", res);
					i.putExtra("com.lanvelix.UPC_OR_ID", "UPC");
					startActivity(i);				
				}
			}
		}
	}
	
    
    private void ShowAlertDialog(){
    	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
    	alertDialog.setTitle("Camera Permission Is Required");
    	alertDialog.setMessage("QR Audit needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");
    	// Dismissing with OK is what triggers the system permission request.
    	alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    			AskForPermission();
    		}
    	});
    	alertDialog.show(); 
	}


	private void AskForPermission(){
  		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
  	}
  	
  	
  	@Override
  	public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
	    // An empty grantResults, as when the request is interrupted, is handled as a denial.
	    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    	doScan();
	    }else{
	    	ShowAlert sa = new ShowAlert();
			sa.alert("You won't be able to scan barcodes without camera permission! Please grant camera permission at Settings->App Manager->QR Audit->permissions, then you can continue using the application.", this, scanButton);
	    }
	}

  
}
