/*
 * Shows the current audit batch stored in the local audit_items table as a scrollable list. Each
 * row offers quantity editing, deletion, and, in tag-count mode, a button that opens the Tags
 * screen for that item. New codes can come from the camera scanner, an NFC text tag or a connected
 * Bluetooth scanner, and each is handed to ProgressScreen. Submit builds an XML document from the
 * database on a background thread, posts it to the server, and on an OK reply clears the local
 * tables and opens Success6. Row handlers find their product through the ids map, keyed by the row
 * index that showCart encodes into each widget's view ID. Results of a submit pass from the worker
 * thread to the UI thread through the error and message fields.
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
import android.graphics.Typeface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvelix.bluetooth.BTListener;
import com.lanvelix.bluetooth.BTUtilities;
import com.lanvelix.common.CustProgress;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.lanvelix.common.StreamToString;
import com.lanvelix.qrreader.ProgressScreen;
import com.lanvelix.xml.PostXML;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Implements OnClickListener for the four fixed layout buttons and BTListener so BTUtilities can
 * deliver scanned strings through btData while this screen is registered as its receiver.
 */
public class ProductsList5 extends Activity implements OnClickListener, BTListener {

	/**
	 * Opened in onCreate and closed and nulled in onDestroy. Every query here goes through it on
	 * the UI thread, except MakeXML, which runs on the submit worker thread.
	 */
	private DataBaseHelper d;
	/**
	 * Created on the UI thread in onCreate, so runnables posted to it from the submit thread run
	 * back on the UI thread, where the dialog and views are touched.
	 */
	Handler mHandler;

	/**
	 * Null when the device has no NFC hardware. Every use checks for null and isEnabled first.
	 */
	NfcAdapter adapter;		// NFC
	SharedPreferences prefs;

	private BTUtilities btUtilities;	// Bluetooth debugging

	/**
	 * Request code passed to startActivityForResult in doScan.
	 */
	private static final int REQUEST_CODE = 0;		// camera requests
	private static final int QR_SCAN = 3;

	/**
	 * Key is the row index given out by showCart. Row widgets carry that index in their view ID:
	 * the quantity field uses the index itself, the tag button index + 500 and the delete button
	 * index + 1000. Handlers subtract the offset to look up the product id here. Rebuilt on every
	 * showCart call, so its size is also the item count used by submit and delete.
	 */
	HashMap<Integer,String> ids = new HashMap<Integer,String>();	//	hashmap of product ids for properties view
	/**
	 * Reset to 0 at the start of showCart and incremented after each row, so three rows leave it
	 * at 3.
	 */
	int rowCounter;			// global counter of rows shown in the cart table

	ScrollView scroller;		// to scroll to bottom
	/**
	 * Last enabled quantity field created by showCart, focused after the scroll. It stays null
	 * when count_tags disables editing or when every row is an asset.
	 */
	EditText lastEdit;					// to set focus on

	/**
	 * Non-null only while a submit runs: created in onClick, then dismissed and cleared in the
	 * runnable posted back by the worker.
	 */
	CustProgress pDialog;
	/**
	 * Empty string means success. It is reset by DoSubmitTransaction, may be set by MakeXML or
	 * DoSubmitTransaction on the worker thread, and is read by SubmitDone on the UI thread.
	 */
	String error;
	String xmlBody;
	/**
	 * Trimmed server reply. It must start with "OK" for a submit to count as a success.
	 */
	String message;
	float default_qty;

	/**
	 * True only when the UsesTags preference is exactly "Y". Quantity fields are then disabled,
	 * each row gets a tag button, and MakeXML adds Tag elements.
	 */
	boolean count_tags;		// count by tag ids, if yes, disable qty editing here

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.products_list5);

		// prevent keyboard from coming up automatically
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Single private preferences file for every key this screen reads or writes.
		prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);

		// attach listeners to buttons
		Button b1 = (Button)findViewById(R.id.ClearButton5);
		b1.setOnClickListener(this);

		Button b2 = (Button)findViewById(R.id.ScanButton5);
		b2.setOnClickListener(this);

		Button b3 = (Button)findViewById(R.id.AddButton5);
		b3.setOnClickListener(this);

		Button b4 = (Button)findViewById(R.id.SubmitButton5);
		b4.setOnClickListener(this);

		// Read once here from productQty, with 1.0 when the key is absent.
		default_qty = prefs.getFloat("productQty",1.0f);

		d = new DataBaseHelper(this);
		// Opened once per instance. The queries in later callbacks assume it is still open, and
		// onDestroy closes it.
		d.openDatabase();

		mHandler = new Handler();
		pDialog = null;

		scroller = (ScrollView)findViewById(R.id.Scroll5);

		TextView nfc_text = (TextView)findViewById(R.id.NFCText5);
		adapter = NfcAdapter.getDefaultAdapter(this);
		// The hint text is hidden when NFC is missing or switched off. onResume applies the same
		// test before it enables foreground dispatch.
		if (adapter == null || adapter.isEnabled() == false)
			nfc_text.setVisibility(View.GONE);	// don't show NFC text
		//	NFC - Near Field Communication

		// Bluetooth debugging
		btUtilities = BTUtilities.getInstance();

		// do we want to count by tags?
		count_tags = false;
		String use_tags = prefs.getString("UsesTags","N");
		if (use_tags.equals("Y"))
			count_tags = true;

	} // end of onCreate

	//-------------------------------------------------------------------

	@Override
	public void onDestroy() {
    	super.onDestroy();
		// The null check prevents a second close, and nulling the field keeps later code from
		// using a closed helper.
		if (d != null) {
			d.closeDatabase();
			d = null;
		}
 	} // end of onDestroy


	@Override
	public void onStart() {
		super.onStart();

		// Runs showCart on every start, so returning from Tags, ScanMenu3 or another screen
		// rebuilds the rows from the database. Failures are ignored and leave whatever rows are
		// already shown.
		try {
			showCart();
		} catch (Exception e) {
		}
	} //  end of onStart

	//--------------------------------------------------------------------

	protected void onResume() {
		super.onResume();

		// Foreground dispatch is enabled only while the screen is resumed. onPause turns it off
		// again.
		if (adapter != null && adapter.isEnabled())
			setupForegroundDispatch(this);		// for NFC

		// Bluetooth debugging
		TextView scan_label = (TextView)findViewById(R.id.ScannerText5);
		Button scan_button = (Button)findViewById(R.id.ScanButton5);


		// With a connected Bluetooth scanner, this screen registers as the receiver and the camera
		// button is swapped for the scanner label. Otherwise the camera button shows. The status
		// check is an exact string match.
		if (btUtilities.btStatus.equals("Connected")) {
			btUtilities.setReceiver(this);
			scan_button.setVisibility(View.GONE);
			scan_label.setVisibility(View.VISIBLE);
		}
		else {
			scan_button.setVisibility(View.VISIBLE);
			scan_label.setVisibility(View.GONE);
		}
	} // end of onResume

	//------------------------------------------------------------------------

	protected void onPause() {
		// Disabled before super.onPause, because Android requires foreground dispatch to be turned
		// off while the activity is still resumed.
		if (adapter != null && adapter.isEnabled())
			stopForegroundDispatch(this);

		super.onPause();

		// Bluetooth debugging
		if (btUtilities.btStatus.equals("Connected")) {
			// Pairs with the setReceiver call in onResume, so scanner input stops reaching this
			// screen while it is paused.
			btUtilities.StopListening();
		}
	} // end of onPause

	//------------------------------------------------------------------------

    // NFC scanner

    @Override
    protected void onNewIntent(Intent intent) {
     /**
     * This method gets called, when a new Intent gets associated with the current activity instance.
     * Instead of creating a new activity, onNewIntent will be called.
     *
     * In our case this method gets called, when the user attaches a Tag to the device.
     */
		handleIntent(intent);
    } // end of onNewIntent

    //-------------------------------------------------------------------

	// populate screen

	private void showCart() throws SQLException {		// rowCounter is global variable - counts # of rows added

		String query;
		String[] cData;

		// Clearing ids, rowCounter and lastEdit first keeps the index keys in step with the views
		// rebuilt below. Stale entries would send clicks to the wrong product.
		rowCounter = 0;
		ids.clear();
		lastEdit = null;

		// Shared layout params: full-width rows with 2 dp margins, 80 dp labels, text that fills
		// the remaining width through weight 1 on a zero width, content-sized unit labels, and a 1
		// dp separator line.
		LinearLayout.LayoutParams main_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
		main_params.setMargins(dip(this,2), dip(this,2), dip(this,2), dip(this,2));

		LinearLayout.LayoutParams label_params = new LinearLayout.LayoutParams(
				dip(this,80),
                LinearLayout.LayoutParams.WRAP_CONTENT );
		label_params.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));

		LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,1.0f );
		text_params.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));

		LinearLayout.LayoutParams qty_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
		qty_params.setMargins(dip(this,0),dip(this,0),dip(this,10),dip(this,0));

		LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
				dip(this,1));
		line_params.setMargins(dip(this,0),dip(this,2),dip(this,0),dip(this,2));

		LinearLayout table = (LinearLayout)findViewById(R.id.TableLayout5);
		table.removeAllViews();

		// The column order fixes the indexes used below: cData[0] id, [1] name, [2] qty, [3] type,
		// [4] unit of measure. Rows appear in t_date order.
		query = "select product_id, product_name, qty, product_type, uom from audit_items order by t_date";
		d.doSearch(query);

		// Reads rows until getResult gives null. An empty table leaves the list blank, ids empty
		// and rowCounter at 0.
		while (true) {
			cData = d.getResult();
			if (cData == null)
				break;

			//----------

			// alternating row background color

			int bgColor = (rowCounter % 2 != 0) ?
					getResources().getColor(R.color.white) :
					getResources().getColor(R.color.lightbluegray);

			// Row 0 is light blue-gray, row 1 white, and so on by parity. The index stored here is
			// the key each row widget encodes in its view ID.
			ids.put( rowCounter, cData[0]);		// save product ids by their row numbers

			LinearLayout linear_layout = new LinearLayout(this);
			linear_layout.setLayoutParams(main_params);		// full width
	        linear_layout.setOrientation(LinearLayout.VERTICAL);
	        linear_layout.setBackgroundColor(bgColor);
			linear_layout.setPadding(dip(this,5), dip(this,5), dip(this,5), dip(this,10));

	        LinearLayout inner_layout0 = new LinearLayout(this);
	        inner_layout0.setLayoutParams(main_params);
	        inner_layout0.setOrientation(LinearLayout.HORIZONTAL);
			inner_layout0.setGravity(Gravity.TOP | Gravity.LEFT);	// gravity of elements
			inner_layout0.setPadding(dip(this,2), dip(this,2), dip(this,2), dip(this,4));

			TextView new_textView0 = new TextView(this);		// "ID:" label
			new_textView0.setText("ID: ");
			new_textView0.setTextColor(getResources().getColor(R.color.blue));
	        new_textView0.setTextSize(16);
	        new_textView0.setTypeface(null, Typeface.BOLD);		// set to bold
	        new_textView0.setLayoutParams(label_params);
			inner_layout0.addView(new_textView0);

			TextView new_textView00 = new TextView(this);		// product id
			new_textView00.setText(cData[0]);
			new_textView00.setTextColor(getResources().getColor(R.color.black));
	        new_textView00.setTextSize(15);
	        new_textView00.setTypeface(null, Typeface.NORMAL);
	        new_textView00.setLayoutParams(text_params);
			inner_layout0.addView(new_textView00);

	        linear_layout.addView(inner_layout0);

	        LinearLayout inner_layout1 = new LinearLayout(this);
	        inner_layout1.setLayoutParams(main_params);
	        inner_layout1.setOrientation(LinearLayout.HORIZONTAL);
			inner_layout1.setGravity(Gravity.TOP | Gravity.LEFT);	// gravity of elements
			inner_layout1.setPadding(dip(this,2), dip(this,2), dip(this,2), dip(this,10));

			TextView new_textView1 = new TextView(this);		// "Item:" label
			new_textView1.setText("Item: ");
			new_textView1.setTextColor(getResources().getColor(R.color.blue));
	        new_textView1.setTextSize(16);
	        new_textView1.setTypeface(null, Typeface.BOLD);		// set to bold
	        new_textView1.setLayoutParams(label_params);
			inner_layout1.addView(new_textView1);

			TextView new_textView2 = new TextView(this);		// product name
			new_textView2.setText(cData[1]);
			new_textView2.setTextColor(getResources().getColor(R.color.black));
	        new_textView2.setTextSize(15);
	        new_textView2.setTypeface(null, Typeface.NORMAL);
	        new_textView2.setLayoutParams(text_params);
			inner_layout1.addView(new_textView2);

	        linear_layout.addView(inner_layout1);

			// Asset rows get no quantity line, so they have no EditText and changeQty never runs
			// for them. They show only ID, name and buttons.
			if (cData[3].equals("asset") == false) {	// not for assets
				LinearLayout inner_layout1a = new LinearLayout(this);
				inner_layout1a.setLayoutParams(main_params);
				inner_layout1a.setOrientation(LinearLayout.HORIZONTAL);
				inner_layout1a.setGravity(Gravity.TOP | Gravity.LEFT);    // gravity of elements
				inner_layout1a.setPadding(dip(this, 2), dip(this, 2), dip(this, 2), dip(this, 10));

				TextView new_textView1a = new TextView(this);        // "Qty:" label
				new_textView1a.setText("Qty: ");
				new_textView1a.setTextColor(getResources().getColor(R.color.blue));
				new_textView1a.setTextSize(16);
				new_textView1a.setTypeface(null, Typeface.BOLD);        // set to bold
				new_textView1a.setLayoutParams(label_params);
				inner_layout1a.addView(new_textView1a);

				final EditText et = new EditText(this);

				et.setLayoutParams(label_params);
				et.setImeOptions(EditorInfo.IME_ACTION_DONE);    // Done action button
				// The view ID is the row index; changeQty reads it back to find the product id in
				// ids.
				et.setId(rowCounter);    // to trace
				et.setText(cData[2]);    // text
				et.setGravity(Gravity.CENTER);
				et.setBackgroundResource(R.drawable.bg_edittext);    // background
				et.setTextColor(getResources().getColor(R.color.black));
				et.setTextAppearance(this, R.style.TableText);

				if (count_tags)
					et.setEnabled(false);	// count by tags, so no editing here
				else {
					et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);     // numeric keypad with decimal point

					// Only enabled fields are remembered, so after the loop this holds the last
					// editable row.
					lastEdit = et;

					// keyboard listener
					et.addTextChangedListener(new TextWatcher() {
						@Override
						public void afterTextChanged(Editable s) {

							float newquant = 0;

							// Reads the currently focused view rather than the Editable passed in.
							// When nothing has focus, nothing is saved.
							TextView focusView = (TextView) getCurrentFocus();

							if (focusView == null)
								return;

							String quant = focusView.getText().toString();

							// Partial input such as "", "2." or "-" waits until the user completes
							// a number. Text that Float.parseFloat rejects is skipped too.
							if (quant.equals("") || quant.endsWith(".") || quant.endsWith("-"))
								return;

							try {
								newquant = Float.parseFloat(quant.trim());
							} catch (Exception e) {
								return;
							}

							// Zero is never written, so "0" or "0.0" leaves the stored quantity
							// unchanged, while "0.5" is saved.
							if (newquant == 0)
								return;

							// Every valid change writes at once, so typing "12" stores 1 and then
							// 12.
							changeQty(newquant, et);

							// Sets the numeric keypad with decimal point again after the write.
							et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);        // numeric keypad with decimal point
							return;
						}

						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
					});
				}
				inner_layout1a.addView(et);

				// The unit label is added only when the uom column is non-null and non-empty. It
				// is sized to its content.
				if (cData[4] != null && cData[4].length() > 0) {
					TextView new_text_uom = new TextView(this);
					new_text_uom.setText(cData[4]);    // unit of measure
					new_text_uom.setTextColor(getResources().getColor(R.color.black));
					new_text_uom.setTextSize(15);
					new_text_uom.setTypeface(null, Typeface.NORMAL);
					new_text_uom.setLayoutParams(qty_params);
					inner_layout1a.addView(new_text_uom);
				}

				linear_layout.addView(inner_layout1a);
			}

			// properties, delete buttons
			LinearLayout layout_buttons = new LinearLayout(this);
			layout_buttons.setLayoutParams(main_params);
			layout_buttons.setOrientation(LinearLayout.HORIZONTAL);
			layout_buttons.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			// The tag button exists only in tag-count mode. It leads to OpenProperties through
			// propListener.
			if (count_tags) {
				Button btn3 = new Button(this);
				LinearLayout.LayoutParams button_params0 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				button_params0.setMargins(0, 0, dip(this, 10), 0);

				btn3.setLayoutParams(button_params0);
				btn3.setPadding(15, 15, 15, 15);        // Set padding around the text
				btn3.setText("Tag IDs: Scan / Edit");
				btn3.setBackgroundColor(getResources().getColor(R.color.darkblue));
				btn3.setTextColor(getResources().getColor(R.color.white));
				btn3.setTextSize(16);
				// Row 3 gets ID 503, and OpenProperties subtracts 500 to get back to row 3.
				btn3.setId(rowCounter + 500);
				btn3.setOnClickListener(propListener);

				layout_buttons.addView(btn3);
			}

			Button delBtn = new Button(this);
			LinearLayout.LayoutParams button_params2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			button_params2.setMargins(0, 0, dip(this, 10), 0);

			delBtn.setLayoutParams(button_params2);
			delBtn.setPadding(15, 15, 15, 15);        // Set padding around the text
			delBtn.setText("Delete");
			delBtn.setBackgroundColor(getResources().getColor(R.color.darkblue));
			delBtn.setTextColor(getResources().getColor(R.color.white));
			delBtn.setTextSize(16);
			// Row 3 gets ID 1003, and DeleteItem subtracts 1000 to get back to row 3.
			delBtn.setId(rowCounter + 1000);
			delBtn.setOnClickListener( trashcanListener );

			layout_buttons.addView(delBtn);

			linear_layout.addView(layout_buttons);

			//-------

			table.addView(linear_layout);		// add to table

			// black line separator under each row
			View lineView = new View(this);
			lineView.setLayoutParams(line_params);
			lineView.setBackgroundColor(getResources().getColor(R.color.black));
			// A separator follows every row, including the last.
			table.addView(lineView);

			//-------
			rowCounter++;
		}

		// scroller to scroll to bottom
		ScrollToBottom();
		return;
	} // end of showCart

	 //-----------------------------------------------------------------------

	private void OpenProperties( View view ) {

		// Reverses the +500 offset from showCart; for example, ID 502 gives row 2 and that row's
		// product id from ids.
		int rowId = view.getId() - 500;
		String itemId = ids.get(rowId);
		String[] Data;
		String query;

		try {
			// The id sits inside a double-quoted literal, so escapeQuotes doubles any double quote
			// in it. closeCursor is called right after the single row is read.
			query = "select product_id, product_name, product_type from audit_items where product_id=\"" + escapeQuotes(itemId, "\"") + "\"";
			d.doSearch(query);
			Data = d.getResult();
			d.closeCursor();

			// A null row means the product is no longer in audit_items.
			if (Data == null) {
				new ShowAlert().alert("Cannot find clicked item", this, view);
				return;
			}

			// The chosen item goes to the Tags screen through preferences rather than intent
			// extras. commit writes them synchronously before the screen starts.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("productID", Data[0]);      // product id of the clicked item
			editor.putString("productName", Data[1]);      // product name of the clicked item
			// A null product_type is stored as "product".
			if (Data[2] != null)
				editor.putString("productType", Data[2]);      // product type of the clicked item
			else
				editor.putString("productType", "product");      // default to product
			editor.commit();
		}
		catch (Exception e1) {
			new ShowAlert().alert("Cannot open properties, db exception: " + e1.getMessage(), this, view);
			return;
		}
		Intent iii = new Intent(this, Tags.class);		// go to properties of this item
		startActivity(iii);
	} // end of OpenProperties

	// action listener
	private OnClickListener propListener = new OnClickListener() {
		public void onClick(View v) {
			OpenProperties(v);
		}
	};	// end of propListener

	 //-----------------------------------------------------------------------

	@Override
	public void onClick(View v) {
		// Handles only the four layout buttons. Row buttons go through propListener and
		// trashcanListener.
		int id = v.getId();		// in case if screen has more than one button

		if (id == R.id.ClearButton5) {

			try {
				// Tags are deleted before items. If either delete fails, the alert shows and the
				// screen stays. On success, SelectAction1 opens with CLEAR_TOP, which removes
				// screens above it from the back stack.
				d.doUpdate("delete from tags");
				d.doUpdate("delete from audit_items");
			} catch (Exception e) {
				new ShowAlert().alert("Cannot clear transaction, db exception: " + e.getMessage(), this, v);
				return;
			}
			Intent iii = new Intent(this, SelectAction1.class);
			iii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iii);
		}
		else if (id == R.id.AddButton5) {		// add items to this batch

			// don't add on return from scanner
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("WhereToGo", 0);
			editor.commit();

			Intent iii = new Intent(this, ScanMenu3.class);
			iii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iii);
			return;
		}
		else if (id == R.id.ScanButton5) {
			doScan();
			return;
		}
		else if (id == R.id.SubmitButton5) {

			// ids is filled by showCart, so its size is the number of rows shown. An empty batch
			// is refused before any network work.
			if (ids.size() == 0) {
				new ShowAlert().alert("Please add item(s) to this batch before submitting", this, v);
				return;
			}

			// The dialog is created and shown on the UI thread before the worker starts. The
			// worker itself never touches views.
			pDialog = new CustProgress(this);
			pDialog.setMessage("Submitting Count...");
			pDialog.showDialog();

			// process things in a separate thread
			new Thread()
			{
				public void run()
				{
					// Runs MakeXML and the HTTP post off the UI thread. Results come back only
					// through error and message.
					DoSubmitTransaction();

					// done with work, hide progress dialog
					mHandler.post(new Runnable()
					{
						public void run()
						{
							// Runs on the UI thread through mHandler, after the worker has
							// finished writing error.
							pDialog.dismissDialog();
							pDialog = null;
							SubmitDone();		// code executing after work is done
						}
					});
				}
			}.start();
			return;
		}
	} // end of onClick

	//-----------------------------------------------------------------------

	// Convert from dip to pixels

	private int dip(Context context, int dipValue) {
	    // Multiplies by screen density and rounds to nearest: 10 dp at density 2.75 gives 27.5 +
	    // 0.5, truncated to 28 px; at density 1.5 it gives 15.5, truncated to 15.
	    return (int) (dipValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	//-----------------------------------------------------------------------

	// doubles the quote character so the value can be placed inside a quoted SQL literal

	private static String escapeQuotes(String value, String quote) {
		// Null passes through unchanged. Otherwise each quote is doubled: with "'", the id 12'A
		// becomes 12''A.
		if (value == null)
			return null;
		return value.replace(quote, quote + quote);
	}

	//-----------------------------------------------------------------------

	// item delete clicked

	private void DeleteItem(View view) {

		// Reverses the +1000 offset that showCart gave the delete button.
		int rowId = view.getId()-1000;
		String itemId = ids.get(rowId);
		String query;

		try {
			// The product's tags are deleted before the item itself. Both statements use
			// single-quoted literals, so single quotes in the id are doubled.
			query = "delete from tags where product_id='" + escapeQuotes(itemId, "'") + "'";
			d.doUpdate(query);

			query = "delete from audit_items where product_id='" + escapeQuotes(itemId, "'") + "'";
			d.doUpdate(query);
		}
		catch (Exception e1){
			new ShowAlert().alert("Cannot delete item, db exception: " + e1.getMessage(), this, view);
			return;	// cannot delete
		}

		// if this was the only (last) item in this batch, start over
		if (ids.size() <= 1) {

			Intent iii = new Intent(this, SelectAction1.class);
			iii.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(iii);
		}

		try{ showCart(); }
		catch (Exception e1) {
			new ShowAlert().alert("Cannot load items in transaction: " + e1.getMessage(), this, findViewById(R.id.ClearButton5));

		}
		return;
	} // end of DeleteItem

	// action listener
	private OnClickListener trashcanListener = new OnClickListener() {
		public void onClick(View v) {
			DeleteItem(v);
		}
	};	// end of trashcanListener

	//-------------------------------------------------------------------------

	// qty changed to newqty
	private boolean changeQty( Float newqty, EditText et) {

		// The row index comes from the EditText ID assigned in showCart.
		Integer rowId = et.getId();
		String itemId = ids.get(rowId);
		String query;

		try {
			// newqty is turned into text by Float's string form, so 3 is written as "3.0" inside a
			// double-quoted literal.
			query = "update audit_items set qty=\"" + newqty + "\" " +
					"where product_id=\"" + escapeQuotes(itemId, "\"") + "\"" ;
			d.doUpdate(query);
		}
		catch (Exception e1) {
			new ShowAlert().alert("Cannot update qty, db exception: " + e1.getMessage(), this, et);
			return false;
		}
		// Returns false on both paths. The afterTextChanged caller ignores the result.
		return false;	// don't do anything else
	} // end of changeQty

	//--------------------------------------------------------------------------

	private void MakeXML() {

		String query;
		String[] Data;

		// Writes its outcome only to error and xmlBody. Any early return leaves error non-empty
		// and xmlBody partly built, and a missing login fails before any query runs.
		String login = prefs.getString("login","");
		if (login.length() == 0) {
			error = "Cannot get login info";
			return;
		}

		xmlBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<root>\n";

		// audit info

		try {
			// Only the first pending_audit row is used, and its cursor is closed right after it is
			// read.
			d.doSearch("select ID, name, location_id, type, sublocation_id from pending_audit");
			Data = d.getResult();
			d.closeCursor();

			if (Data == null) {
				error = "No active audit found";
				return;
			}

			xmlBody += "<login>" + NewProductEntry.escapeXml(login) + "</login>\n";
			xmlBody += "<audit_id>" + NewProductEntry.escapeXml(Data[0]) + "</audit_id>\n";
			xmlBody += "<audit_name>" + NewProductEntry.escapeXml(Data[1]) + "</audit_name>\n";
			xmlBody += "<location_id>" + NewProductEntry.escapeXml(Data[2]) + "</location_id>\n";
			xmlBody += "<type>" + NewProductEntry.escapeXml(Data[3]) + "</type>\n";
			xmlBody += "<sublocation_id>" + NewProductEntry.escapeXml(Data[4]) + "</sublocation_id>\n";
		}
		catch (Exception e) {
			error = "Database exception 1: " + e.getMessage();
			return;
		}

		//---- audit items

		try {
			// One Item element per audit_items row. For id A1 with qty 2.0, the text added is
			// "<Item>\n<item_id>A1</item_id>\n<qty>2.0</qty>\n</Item>\n".
			query = "select product_id, qty " +
					"from audit_items";
			d.doSearch(query);
			while (true) {
				Data = d.getResult();
				if (Data == null)
					break;

				xmlBody += "<Item>\n";		// line
				xmlBody += "<item_id>" + NewProductEntry.escapeXml(Data[0]) + "</item_id>\n";
				xmlBody += "<qty>" + Data[1] + "</qty>\n";
				xmlBody += "</Item>\n";
			}
		}
		catch (Exception e) {
			error = "Database exception 2: " + e.getMessage();
			return;
		}

		// tags if tag-based

		if (count_tags) {

			try {
				query = "select product_id, tag_id, comments, qty " +
						"from tags";
				d.doSearch(query);
				while (true) {
					Data = d.getResult();
					if (Data == null)
						break;

					xmlBody += "<Tag>\n";
					xmlBody += "<t_item_id>" + NewProductEntry.escapeXml(Data[0]) + "</t_item_id>\n";
					xmlBody += "<tag_id>" + NewProductEntry.escapeXml(Data[1]) + "</tag_id>\n";
					if ( Data[2] != null )
						xmlBody += "<comments>" + NewProductEntry.escapeXml(Data[2]) + "</comments>\n";
					xmlBody += "<t_qty>" + Data[3] + "</t_qty>\n";
					xmlBody += "</Tag>\n";
				} // end of tags
			}
			catch (Exception e) {
				error = "Database exception 3: " + e.getMessage();
				return;
			}
		}

		// root is closed only when all the sections above finished without a database error.
		xmlBody += "</root>\n";
		return;
	} // end of MakeXML

	//------------------------------------------------------------------------

     // submits to the server on the different thread, mHandler.post body to UI thread

	  private void DoSubmitTransaction() {

		PostXML pxml;
		String str_in;

		// error is cleared before every attempt, so SubmitDone sees only this run's outcome.
		error = "";

		MakeXML();		// form XML transaction to be sent
		if (error.length() > 0)
			return;

		//------------------- now ready to submit ------------

		String url = prefs.getString("EnterCodeURL","") ;
		if (url.startsWith("http") == false)
			url = "http://qraudit.example:8180";	// default server

		url += "/QRAuditWeb/submit_transaction2";

		pxml = new PostXML(url,xmlBody,"xml");
		try {
			// On failure, the connection is closed and the message is kept in error.
			pxml.post();
		} catch (Exception e3) {
			pxml.disconnect();
			error = "Error getting info from the server: " + e3.getMessage();
			return;
		}

    	// get response from server

		try {
			// The reply body is read only after a successful post. disconnect is called on both
			// the failure and the success path.
			str_in = StreamToString.convertStreamToString(pxml.in);
		} catch (Exception e4) {
			pxml.disconnect();
			error = "Error parsing server response: " + e4.getMessage();
			return;
		}
		pxml.disconnect();

		// parse the results

		if (str_in.startsWith("ERROR:")) {	// error on the server
			error = "Error submitting data: " + str_in.substring(6);
			return;
		}

		message = str_in.trim();

		// After trimming, anything not starting with "OK", including an empty reply, is a failure.
		if (message.startsWith("OK") == false) {
			error = "Unknown error during connection - invalid response.";
			return;
		}
		return;
	}	 //----------	end of DoSubmitTransaction

	//-----------------------------------------------------------------------

	private void SubmitDone() {

		// On any failure, the batch stays in the database so the user can submit again.
		if (error.equals("") == false) {
			new ShowAlert().alert(error, this, findViewById(R.id.ClearButton5));
			return;
		}

		try {
			// Local rows are removed only after the server has answered OK.
			d.doUpdate("delete from tags");
			d.doUpdate("delete from audit_items");
		} catch (Exception e) {
			new ShowAlert().alert("Database error - cannot delete audit items: " + e.getMessage(), this, findViewById(R.id.ClearButton5));
			return;
		}

		// flag that a reset is needed

		SharedPreferences.Editor editor = prefs.edit();
		// The NeedReset flag is committed before Success6 opens.
		editor.putBoolean("NeedReset", true);
		editor.commit();

		Intent iii = new Intent(this, Success6.class);
		startActivity(iii);
		return;
	} // end of SubmitDone

	//-----------------------------------------------------------------------

	// For NFC scanning of tag IDs

	public void setupForegroundDispatch(final Activity activity) {
		/**
		 * This method sets up a pending intent to announce the discovery of a tag,
		 * so that the intent will be delivered to this activity while it is in the foreground.
		 *
		 * We disable it in onPause.
		 */
		final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
		// SINGLE_TOP makes the tag intent reach this running instance through onNewIntent instead
		// of creating a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, intent, 0);

		final IntentFilter[] filters = new IntentFilter[1];
		// The single filter plus an empty tech list means only NDEF_DISCOVERED intents with MIME
		// type text/plain are sent here while the screen is in the foreground.
		final String[][] techList = new String[][]{};

		filters[0] = new IntentFilter();
		filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
		filters[0].addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// addDataType throws only for a malformed MIME type; the exception is ignored.
			filters[0].addDataType("text/plain");
		} catch (Exception e) {
		}

		// Must be called while the activity is resumed, which the call from onResume guarantees.
		adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
	} // end of setupForegroundDispatch


	public void stopForegroundDispatch(final Activity activity) {
		adapter.disableForegroundDispatch(activity);
	} // end of stopForegroundDispatch


	private void handleIntent(Intent intent) {
		/**
		 * This method gets called, when a new Intent gets associated with the current activity instance.
		 * Instead of creating a new activity, onNewIntent will be called.
		 *
		 * In our case this method gets called, when the user attaches a Tag to the device.
		 */

		if (intent == null)
			return;

		String action = intent.getAction();        // NDEF Intent used by NFC Tags

		// Anything other than NDEF discovery is ignored.
		if (action == null || action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) == false)
			return;

		String type = intent.getType();

		// Only text/plain messages are processed; other types fall through and do nothing.
		if (type.equals("text/plain"))
		{
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// Ndef.get returns null when the tag does not support NDEF, and that case gets the
			// alert below.
			Ndef ndef = Ndef.get(tag);

			if (ndef == null) {
				// NDEF is not supported by this Tag.
				new ShowAlert().alert("This tag is not ndef formatted", this, findViewById(R.id.ClearButton5));
				return;		// don't overwrite
			}

			String payload = null;

			// Uses the message cached when the tag was discovered, without reading the tag again.
			NdefMessage ndefMessage = ndef.getCachedNdefMessage();
			NdefRecord[] records = ndefMessage.getRecords();
			for (NdefRecord ndefRecord : records)
			{
				// Takes the first well-known Text record; any later records are ignored.
				if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT))
				{
					byte[] data = ndefRecord.getPayload();
					try
					{
						// The first payload byte of a Text record is a status byte. Bit 7 selects
						// UTF-16 over UTF-8, and the low six bits give the length of the language code
						// that follows. For example, a 9-byte payload with status 0x02, then "en",
						// then "ABC123" decodes as UTF-8 from offset 3 for 9 - 2 - 1 = 6 bytes, giving
						// "ABC123".
						String textEncoding = ((data[0] & 128) == 0) ? "UTF-8" : "UTF-16";
						int languageCodeLength = data[0] & 0x3F;
						// If decoding fails, or the payload has no status byte, payload stays null
						// and nothing is started.
						payload = new String(data, languageCodeLength + 1, data.length - languageCodeLength - 1, textEncoding);
					}
					catch (Exception e5)
					{
						payload = null;
					}
					break;
				}
			}
			// Non-empty text goes to ProgressScreen marked as UPC, the same way a camera or
			// Bluetooth scan does.
			if (payload != null && payload.length() > 0)
			{
				Intent iii = new Intent(this, ProgressScreen.class);
				iii.putExtra("com.lanvelix.SCAN_RESULT",payload);
				iii.putExtra("com.lanvelix.UPC_OR_ID","UPC");
				startActivity(iii);		// to query server
			}
			return;
		} //  end of if mime is "text/plain"
	} // end of handleIntent

	//-----------------------------------------------------------------------------

	private void doScan() {

		// Without camera permission, a dialog explains first and then the request is made.
		// onRequestPermissionsResult calls doScan again when permission is granted.
		if (ContextCompat.checkSelfPermission( this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ShowAlertDialog();
			return;
		}

		Intent intent = new Intent(getApplicationContext(),CaptureActivity.class);
		// Targets CaptureActivity explicitly and also sets the scan action and this app's package.
		intent.setAction(SCANNER);
		intent.setPackage(PACKAGE);
		intent.putExtra(SCAN_MODE, "SCAN_MODE");

		// The scan frame is 400 x 300 dp, converted to pixels.
		intent.putExtra("SCAN_WIDTH", dip(this,400));	// screen dimensions
		intent.putExtra("SCAN_HEIGHT", dip(this,300));

		startActivityForResult(intent, REQUEST_CODE);

		return;
	} // end of doScan

	private static final String PACKAGE = "com.lanvelix.qraudit" ;
	private static final String SCANNER = "com.google.zxing.client.android.SCAN";
	private static final String SCAN_MODE = "SCAN_MODE";
	int SCAN_RESULT = 0;

	// result returned by the scanner
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		String contents;

		// Any other result code, such as a cancelled scan, leaves this screen as it is. On
		// success, this screen finishes after starting ProgressScreen.
		if (resultCode == RESULT_OK) {    // result returned successfully
			contents = intent.getStringExtra("SCAN_RESULT");            // barcode or QR scan contents

			// query server

			Intent iii = new Intent(this, ProgressScreen.class);
			iii.putExtra("com.lanvelix.SCAN_RESULT", contents);
			iii.putExtra("com.lanvelix.UPC_OR_ID", "UPC");

			startActivity(iii);        // to query the server
			finish();
		}
		return;
	} // end of onActivityResult

	// Bluetooth debugging - callback from BTUtilities

	@Override
	public void btData(String data) {
		// Each string from the connected scanner goes to ProgressScreen like a camera result, but
		// unlike onActivityResult this screen stays open.
		Intent iii = new Intent(this, ProgressScreen.class);
		iii.putExtra("com.lanvelix.SCAN_RESULT",data);
		iii.putExtra("com.lanvelix.UPC_OR_ID","UPC");
		startActivity(iii);
	}

	//------------------------------------------------------------------------

	// shows that we want to use camera

	private void ShowAlertDialog() {

		final AlertDialog alert_dialog = new AlertDialog.Builder(this).create();
		alert_dialog.setTitle("Camera Permission Is Required");
		alert_dialog.setMessage("QR Audit needs a camera permission in order to scan barcodes / QR codes. After you dismiss this dialog, you will be shown camera permission request dialog - please grant this permission.");

		// The permission request is made only after the user taps OK.
		alert_dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"OK",new DialogInterface.OnClickListener() {     // ACKNOWLEDGE DIALOG

			public void onClick(final DialogInterface dialog, final int id)		{
				dialog.dismiss();
				AskForPermission();
			} });

		alert_dialog.show();
		return;
	} // end of ShowAlertDialog

	//-----------------------------------------------------------------------------

	private void AskForPermission() {
		// Request code 1. The result handler reacts to the first grant result without comparing
		// the code.
		ActivityCompat.requestPermissions( this,new String[]{Manifest.permission.CAMERA},1);
		return;
	} // end of AskForPermission

	//------------------------------------------------------------------------

	// got camera permission

	@Override
	public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {

		// An empty grantResults array, as with an interrupted request, counts as a refusal.
		if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // got permission
			doScan();
		}
		else	// didn't get permission
			new ShowAlert().alert("You won't be able to scan barcodes without camera permission! Please grant camera permission at Settings->App Manager->QR Audit->permissions, then you can continue using the application.", this, findViewById(R.id.ClearButton5));
		return;
    } // end of onRequestPermissionsResult

	//-----------------------------------------------------------------------------

	// to scroll to bottom

	private void ScrollToBottom() {
		// scroll to bottom

		scroller.post(new Runnable() {
			// Posted so it runs after the new rows are laid out; scrolling at once would use the
			// old content height. Afterwards, focus moves to lastEdit when one exists.
			public void run() {
				scroller.fullScroll(ScrollView.FOCUS_DOWN);
				if (lastEdit != null)
					lastEdit.requestFocus();
			}  } );
	} // end of ScrollToBottom

}	// end of ProductsList5 class
