/*
 * Covers the ways an item gets counted: a typed barcode or ID, a pick from the server's item list,
 * camera scans, NFC text tags, a Bluetooth scanner, a QR code carrying product XML, and enrolling
 * an unknown product. The scanning screens hand the code to ProgressScreen by intent. process()
 * runs that screen until it finishes or shows its error button, and items() reads audit_items back
 * in count order. ProductManager's group and merge rules are checked directly through addItem.
 */
package com.lanvelix.qraudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.lanvelix.bluetooth.BTUtilities;
import com.lanvelix.common.ProductManager;
import com.lanvelix.qrreader.ProgressScreen;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.net.ServerSocket;
import java.util.List;

public class CountTest extends AppTest {

	@Before
	public void startAudit() {
		// An empty AuditGroups places no group restriction, and "N" makes this a quantity audit
		// rather than a tag audit.
		loggedIn("anna_berg_example_com", "QRA-3.2-00001");
		prefs().edit().putString("AuditGroups", "").putString("UsesTags", "N").commit();
	}

	/** Checks that the screen asked ProgressScreen to count the code as the given kind. */
	static Intent countRequest(Activity a, String code, String kind) {
		// started() takes the next started intent off Robolectric's queue, so each call checks one
		// request in turn.
		Intent i = started(a, ProgressScreen.class);
		assertEquals(code, i.getStringExtra("com.lanvelix.SCAN_RESULT"));
		assertEquals(kind, i.getStringExtra("com.lanvelix.UPC_OR_ID"));
		return i;
	}

	static ProgressScreen process(Intent request) throws Exception {
		ProgressScreen progress = open(ProgressScreen.class, request);
		// ProgressScreen finishes on success and shows progress_button on failure, and the wait
		// ends on either.
		await(() -> progress.isFinishing() || progress.findViewById(R.id.progress_button).getVisibility() == View.VISIBLE);
		return progress;
	}

	static List<String> items() throws Exception {
		// rowid orders rows that share a t_date.
		return rows("select product_id, product_name, product_type, cast(qty as text), uom from audit_items order by t_date, rowid");
	}

	@Test
	public void countsATypedBarcodeOrItemId() throws Exception {
		ScanMenu3 scan = open(ScanMenu3.class);
		click(scan, R.id.NextButton3);
		// With both fields empty the screen refuses before starting ProgressScreen.
		assertTrue(alert().startsWith("Please enter either barcode number or item ID"));

		type(scan, R.id.barcode3, "012345678905");
		click(scan, R.id.NextButton3);
		assertTrue(process(countRequest(scan, "012345678905", "UPC")).isFinishing());
		assertEquals(List.of("P1|Hammer|product|1.0|each"), items());
		// A successful count sets WhereToGo to 3, and the screen's next window focus then opens
		// ProductsList5.
		assertEquals(3, prefs().getInt("WhereToGo", 0));
		scan.onWindowFocusChanged(true);
		ProductsList5 list = follow(scan, ProductsList5.class);
		// Id 0 under the table is the first row's quantity field, which holds the count of 1.
		assertEquals("1", text(list.findViewById(R.id.TableLayout5), 0));

		type(scan, R.id.product3, "P2");
		click(scan, R.id.NextButton3);
		process(countRequest(scan, "P2", "product_id"));
		assertEquals(List.of("P1|Hammer|product|1.0|each", "P2|White Paint|product|4.0|litre"), items());

		// The server does not know this login, so ProgressScreen shows the error and closes when
		// its button is pressed.
		prefs().edit().putString("login", "nobody").commit();
		click(scan, R.id.NextButton3);
		ProgressScreen failed = process(countRequest(scan, "P2", "product_id"));
		assertEquals("Error getting data from the server: Unknown login", text(failed, R.id.progress_text));
		click(failed, R.id.progress_button);
		assertTrue(failed.isFinishing());

		int closedPort;
		// Binding port 0 picks a free port, and closing the socket right away leaves nothing
		// listening there, so the request is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		prefs().edit().putString("EnterCodeURL", "http://localhost:" + closedPort).commit();
		click(scan, R.id.NextButton3);
		failed = process(countRequest(scan, "P2", "product_id"));
		assertEquals("Error obtaining product info: Connection refused", text(failed, R.id.progress_text));
	}

	@Test
	public void countsAnItemPickedFromTheServersList() throws Exception {
		ScanMenu3 scan = open(ScanMenu3.class);
		click(scan, R.id.Dropdown3);
		// The item list is fetched in the background, and pDialog is null once it arrives.
		await(() -> scan.pDialog == null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Item", shadowOf(dialog).getTitle().toString());
		ListAdapter names = dialog.getListView().getAdapter();
		assertEquals("Laptop", names.getItem(2));
		shadowOf(dialog).clickOnItem(2);
		assertEquals("Laptop", text(scan, R.id.Dropdown3));
		click(scan, R.id.NextButton3);
		// Picking the name "Laptop" sends its ID, P3, as the code.
		countRequest(scan, "P3", "product_id");

		click(scan, R.id.Dropdown3);
		// Opening the dropdown again reuses the list already fetched, so the server still has only
		// one request.
		assertEquals(1, server.received.size());

		prefs().edit().putString("program_version", "QRA-3.2-00000").commit();
		// With this program version the dropdown is hidden.
		assertEquals(View.GONE, open(ScanMenu3.class).findViewById(R.id.Dropdown3).getVisibility());
	}

	@Test
	public void countsCameraScansOnceThePermissionIsGiven() throws Exception {
		for (Class<? extends Activity> screen : List.of(ScanMenu3.class, ProductsList5.class)) {
			// The permission is denied at the start of each round, so the rationale dialog appears
			// on both screens.
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
			Activity a = open(screen);
			click(a, screen == ScanMenu3.class ? R.id.ScanButton3 : R.id.ScanButton5);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Camera Permission Is Required", shadowOf(ask).getTitle().toString());
			ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
			// A denial shows an alert, and a grant passed to the same callback opens the camera.
			a.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_DENIED });
			assertTrue(alert().startsWith("You won't be able to scan barcodes without camera permission!"));

			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
			a.onRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
			Intent camera = camera(a);
			shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "036000291452"));
			countRequest(a, "036000291452", "UPC");
		}
	}

	static Tag tag(int tech, Bundle extras) {
		return Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { tech }, new Bundle[] { extras }, 0L);
	}

	@Test
	public void countsNfcTextTags() throws Exception {
		// Hardware, the system feature and an enabled adapter are all set so that the NFC hint is
		// visible.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		Bundle ndef = new Bundle();
		ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(NdefRecord.createTextRecord("en", "5012345678900")));
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		for (Class<? extends Activity> screen : List.of(ScanMenu3.class, ProductsList5.class)) {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(screen).setup();
			assertEquals(View.VISIBLE, c.get().findViewById(screen == ScanMenu3.class ? R.id.NFCText3 : R.id.NFCText5).getVisibility());
			Intent read = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("text/plain");
			// A tag offering only NFC-A is rejected as not NDEF.
			c.newIntent(new Intent(read).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.NFC_A, new Bundle())));
			assertEquals("This tag is not ndef formatted", alert());
			Bundle empty = new Bundle(ndef);
			// A text record with an empty payload is ignored, and nothing is started.
			empty.putParcelable(Ndef.EXTRA_NDEF_MSG, new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, null, new byte[0])));
			c.newIntent(new Intent(read).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.NDEF, empty)));
			assertNull(shadowOf(c.get()).peekNextStartedActivity());
			// The text record's language prefix is dropped, and only its text is counted as a UPC.
			c.newIntent(new Intent(read).putExtra(NfcAdapter.EXTRA_TAG, tag(TagTechnology.NDEF, ndef)));
			countRequest(c.get(), "5012345678900", "UPC");
		}
	}

	@Test
	public void countsWhatAConnectedBluetoothScannerSends() throws Exception {
		BluetoothDevice scanner = connectedScanner();
		try {
			for (Class<? extends Activity> screen : List.of(ScanMenu3.class, ProductsList5.class)) {
				Activity a = open(screen);
				// Here a tab ends the scan, and each screen must start a count request from it.
				scannerSends(scanner, "012345678905\t");
				await(() -> shadowOf(a).peekNextStartedActivity() != null);
				countRequest(a, "012345678905", "UPC");
			}
		} finally {
			BTUtilities.getInstance().closeBT();
		}
	}

	@Test
	public void countsAProductCarriedInAQrCode() throws Exception {
		// The scan result is itself product XML, so ProgressScreen adds the item from it without
		// contacting the server.
		Intent qr = new Intent(RuntimeEnvironment.getApplication(), ProgressScreen.class)
				.putExtra("com.lanvelix.SCAN_RESULT", "<?xml version=\"1.0\"?><root><ID>Q9</ID><name>Ladder</name>"
						+ "<group>Tools</group><type>product</type><default_qty>2</default_qty><uom>each</uom></root>")
				.putExtra("com.lanvelix.UPC_OR_ID", "UPC");
		assertTrue(process(qr).isFinishing());
		assertEquals(List.of("Q9|Ladder|product|2.0|each"), items());
		assertTrue(server.received.isEmpty());

		// XML with a name but no ID is refused with a parse error.
		qr.putExtra("com.lanvelix.SCAN_RESULT", "<?xml version=\"1.0\"?><root><name>Ladder</name></root>");
		assertEquals("Error parsing server response: no product ID or name", text(process(qr), R.id.progress_text));
	}

	/**
	 * Sets the product preferences that AddItem reads, then adds the item outside any screen.
	 */
	static void addItem(String id, String group, String type, float qty) throws Exception {
		prefs().edit().putString("productID", id).putString("productName", id).putString("productGroup", group)
				.putString("productType", type).putFloat("productQty", qty).commit();
		ProductManager.AddItem(RuntimeEnvironment.getApplication());
	}

	@Test
	public void productManagerRules() throws Exception {
		// Only products in the Tools or Paint groups may be counted, so IT must raise an
		// exception.
		prefs().edit().putString("AuditGroups", "Tools,Paint").commit();
		try {
			addItem("P3", "IT", "asset", 1);
			throw new AssertionError("a product outside the audit's groups was counted");
		} catch (Exception e) {
			assertEquals("Current audit does not include products in this group: IT", e.getMessage());
		}
		addItem("P2", "Paint", "product", 4);
		// A repeated product adds to its row, giving 4 + 4 = 8, whereas the repeated asset P3
		// stays at 1.
		addItem("P2", "Paint", "product", 4);
		prefs().edit().putString("AuditGroups", "").commit();
		addItem("P3", "IT", "asset", 1);
		addItem("P3", "IT", "asset", 1);
		prefs().edit().putString("UsesTags", "Y").commit();
		// in a tag audit every row holds qty 0, yet each item keeps one row
		addItem("T1", "", "product", 5);
		addItem("T1", "", "product", 5);
		addItem("T2", "", "asset", 1);
		addItem("T2", "", "asset", 1);
		// No unit was set, so each uom comes back empty.
		assertEquals(List.of("P2|P2|product|8.0|", "P3|P3|asset|1.0|", "T1|T1|product|0.0|", "T2|T2|asset|0.0|"), items());
	}

	@Test
	public void enrolsAnUnknownProduct() throws Exception {
		ScanMenu3 scan = open(ScanMenu3.class);
		type(scan, R.id.barcode3, "777000111");
		click(scan, R.id.NextButton3);
		// An unknown barcode still finishes ProgressScreen, and the next focus on ScanMenu3 opens
		// NewProductEntry.
		assertTrue(process(countRequest(scan, "777000111", "UPC")).isFinishing());
		scan.onWindowFocusChanged(true);
		NewProductEntry entry = follow(scan, NewProductEntry.class);
		assertEquals("Item # 777000111", text(entry, R.id.UPC));

		click(entry, R.id.NewProductEntry_Continue);
		assertEquals("Please select if this product is asset or inventory!", alert());
		// Choosing a type loads the server's names and groups for autocomplete, hence the wait.
		// Position 1 is stored as asset.
		choose(entry, R.id.spinnerItemType, 1);
		await(() -> entry.pDialog == null);
		ListAdapter names = ((AutoCompleteTextView) entry.findViewById(R.id.itemName)).getAdapter();
		assertEquals(3, names.getCount());
		assertEquals("White Paint", names.getItem(1));
		assertEquals("IT", ((AutoCompleteTextView) entry.findViewById(R.id.itemGroup)).getAdapter().getItem(2));

		click(entry, R.id.NewProductEntry_Continue);
		assertEquals("You must enter Product Name!", alert());
		type(entry, R.id.itemName, "Ladder");
		type(entry, R.id.itemGroup, "Tools");
		// A decimal comma is refused, and only a point passes.
		type(entry, R.id.purchasePrice, "12,50");
		click(entry, R.id.NewProductEntry_Continue);
		assertTrue(alert().startsWith("Purchase Price must be numeric"));
		type(entry, R.id.purchasePrice, "12.50");
		type(entry, R.id.UOM, "piece");
		click(entry, R.id.NewProductEntry_Continue);
		await(() -> entry.isFinishing());

		assertEquals(List.of("777000111|Ladder|asset|1.0|piece"), items());
		// The last request to the server carries the chosen product type.
		assertTrue(server.received.get(server.received.size() - 1).contains("<product_type>asset</product_type>"));
		follow(entry, ProductsList5.class);

		NewProductEntry again = open(NewProductEntry.class);
		prefs().edit().putInt("WhereToGo", 2).commit();
		// Again resets WhereToGo from 2 to 0 and closes the screen.
		click(again, R.id.NewProductEntry_Again);
		assertEquals(0, prefs().getInt("WhereToGo", -1));
		assertTrue(again.isFinishing());
	}
}
