/*
 * Robolectric tests that drive the audit-selection screen through loading its audit and warehouse
 * lists, starting planned and ad hoc audits, resuming or discarding an unfinished audit, and
 * reading locations from a paired Bluetooth scanner. Each test checks results through the screen's
 * views, its alerts, the pending_audit table and the shared preferences. A login is set before
 * every test, and loaded() waits for loading to end before any assertion reads the screen.
 */
package com.lanvelix.qraudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.lanvelix.common.DateManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class SelectAuditTest extends AppTest {

	@Before
	public void logIn() {
		loggedIn("anna_berg_example_com", "QRA-3.2-00001");
	}

	/**
	 * Opens the screen and polls until pDialog is null, which these tests take as the end of
	 * background loading.
	 */
	static SelectAction1 loaded() throws Exception {
		SelectAction1 select = open(SelectAction1.class);
		await(() -> select.pDialog == null);
		return select;
	}

	/**
	 * Collects every spinner item as a string, so the whole list, including the "Select Location"
	 * prompt at position 0, compares with one List.equals.
	 */
	static List<String> entries(Spinner s) {
		List<String> all = new java.util.ArrayList<>();
		for (int i = 0; i < s.getCount(); i++) all.add(String.valueOf(s.getItemAtPosition(i)));
		return all;
	}

	/**
	 * Fails unless exactly one pending_audit row exists, so every Start must replace any earlier
	 * row; columns come back in select order, ID at 0 through sublocation at 7.
	 */
	static String[] pendingAudit() throws Exception {
		List<String[]> rows = sql("select ID, name, location_id, location, audit_groups, type, sublocation_id, sublocation from pending_audit");
		assertEquals(1, rows.size());
		return rows.get(0);
	}

	@Test
	public void loadsAuditsAndWarehouses() throws Exception {
		SelectAction1 select = loaded();
		assertEquals(List.of("Select Location", "Main Store", "Back Room", "Harbour Depot"),
				entries((Spinner) select.findViewById(R.id.AdHocSpinner1)));
		assertEquals(View.VISIBLE, select.findViewById(R.id.PlannedButton1).getVisibility());

		// A login the server does not know turns the next load into an error reply, shown as an
		// alert with the "received error from server:" prefix.
		prefs().edit().putString("login", "nobody").commit();
		loaded();
		assertEquals("received error from server: Unknown login", alert());
	}

	@Test
	public void startsAPlannedAudit() throws Exception {
		// The single-row check in pendingAudit below proves that starting an audit removed this
		// leftover row.
		sql("insert into pending_audit (ID) values ('OLD')");
		SelectAction1 select = loaded();
		click(select, R.id.PlannedButton1);
		// Item 1 is an audit without groups; an empty group list shows as "All", as in the resumed
		// audit below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Depot Check", text(select, R.id.PlannedName1));
		assertEquals("All", text(select, R.id.PlannedGroups1));

		click(select, R.id.PlannedButton1);
		// Item 0 is a group audit: the location reads "Group: North" and the count-location
		// spinner narrows to that group's warehouses, leaving out Harbour Depot.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("12/01/2026", text(select, R.id.PlannedDate1));
		assertEquals("Group: North", text(select, R.id.PlannedLocation1));
		assertEquals("Tools,Paint", text(select, R.id.PlannedGroups1));
		assertEquals(List.of("Select Location", "Main Store", "Back Room"),
				entries((Spinner) select.findViewById(R.id.PlannedSpinner1)));
		// Start refuses a group audit until a concrete warehouse is picked.
		click(select, R.id.StartButton1);
		assertEquals("Please select count location", alert());

		// Position 2 is Back Room (0 is the prompt), so the row gets sublocation W2 while
		// location_id stays the group G1.
		choose(select, R.id.PlannedSpinner1, 2);
		click(select, R.id.StartButton1);

		String[] audit = pendingAudit();
		assertEquals(List.of("A100", "North Year End", "G1", "Group: North", "Tools,Paint", "Planned", "W2", "Back Room"),
				List.of(audit));
		assertEquals("Tools,Paint", prefs().getString("AuditGroups", ""));
		assertEquals("N", prefs().getString("UsesTags", ""));
		// A new audit stores WhereToGo 0, unlike Continue on a resumed audit, which stores 3.
		assertEquals(0, prefs().getInt("WhereToGo", -1));
		follow(select, ScanMenu3.class);

		// back from counting, the same group audit asks for its count location again
		click(select, R.id.PlannedButton1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		click(select, R.id.StartButton1);
		assertEquals("Please select count location", alert());
		// The refused Start opens no activity.
		assertNull(shadowOf(select).getNextStartedActivity());
	}

	@Test
	public void startsAnAdHocAuditFromAPickedTypedOrScannedLocation() throws Exception {
		SelectAction1 select = loaded();
		click(select, R.id.AdHocButton1);
		assertEquals(View.VISIBLE, select.findViewById(R.id.AdHocLayout1).getVisibility());
		click(select, R.id.StartButton1);
		assertEquals("Please select audit type, and for Ad Hoc audit select, enter or scan in location.", alert());

		type(select, R.id.AdHocEdit1, "Aisle \"7\" <B>&");
		click(select, R.id.StartButton1);
		String[] audit = pendingAudit();
		// The typed text loses its quotes, angle brackets and ampersand ("Aisle 7 B"), then gets "
		// - " and today's date appended.
		assertEquals("Aisle 7 B - " + DateManager.today(), audit[1]);
		assertEquals("Ad Hoc", audit[5]);
		// An ad hoc audit gets a fresh UUID as its ID; fromString throws, failing the test, if it
		// is not one.
		UUID.fromString(audit[0]);
		follow(select, ScanMenu3.class);

		click(select, R.id.AdHocButton1);
		click(select, R.id.AdHocScan1);
		Intent scan = camera(select);
		// The scan result ends with an apostrophe that the field does not show, so the screen
		// strips it before filling the field.
		shadowOf(select).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Dock-4'"));
		assertEquals("Dock-4", text(select, R.id.AdHocEdit1));
		click(select, R.id.StartButton1);
		assertEquals("Dock-4", pendingAudit()[2]);

		click(select, R.id.AdHocButton1);
		choose(select, R.id.AdHocSpinner1, 3);
		click(select, R.id.StartButton1);
		audit = pendingAudit();
		// A picked warehouse, position 3 here, fills both location_id and sublocation_id with its
		// ID W3.
		assertEquals(List.of("W3", "Harbour Depot", "W3"), List.of(audit[2], audit[3], audit[6]));
	}

	@Test
	public void resumesOrDiscardsAnUnfinishedAudit() throws Exception {
		// With an audit pending and one item counted, loading leads on to ExistingAudit2 instead
		// of letting a new audit start.
		sql("insert into pending_audit (ID, name, date_started, location, audit_groups, type) values ('A200', 'Depot Check', '12/05/2026', 'Harbour Depot', '', 'Planned')",
				"insert into audit_items (product_id, qty) values ('P1', 2)");
		SelectAction1 select = loaded();
		ExistingAudit2 existing = follow(select, ExistingAudit2.class);
		assertEquals("Planned", text(existing, R.id.PlannedType2));
		assertEquals("Depot Check", text(existing, R.id.PlannedName2));
		assertEquals("Harbour Depot", text(existing, R.id.PlannedLocation2));
		assertEquals("All", text(existing, R.id.PlannedGroups2));

		// Continue stores WhereToGo 3, and ScanMenu3 then moves straight on to ProductsList5.
		click(existing, R.id.ContinueButton2);
		assertEquals(3, prefs().getInt("WhereToGo", 0));
		ScanMenu3 scan = follow(existing, ScanMenu3.class);
		follow(scan, ProductsList5.class);

		existing = open(ExistingAudit2.class);
		// Start New finishes the screen and deletes the counted items.
		click(existing, R.id.StartNewButton2);
		assertTrue(existing.isFinishing());
		assertTrue(sql("select * from audit_items").isEmpty());
	}

	@Test
	public void readsLocationsFromAPairedBluetoothScanner() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		SelectAction1 select = loaded();
		click(select, R.id.SetScanner1);
		await(() -> select.pDialog == null);
		assertEquals("Error: Bluetooth is disabled", alert());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
		click(select, R.id.SetScanner1);
		await(() -> select.pDialog == null);
		assertEquals("Error: No Paired Barcode Scanners", alert());

		BluetoothDevice scanner = pairedScanner();
		click(select, R.id.SetScanner1);
		await(() -> select.pDialog == null);
		assertEquals("Disconnect Barcode Scanner", text(select, R.id.SetScanner1));

		scannerSends(scanner, "AB\u00ffLOC-9\r\n");
		await(() -> text(select, R.id.AdHocEdit1).equals("LOC-9"));
		click(select, R.id.StartButton1);
		assertEquals("LOC-9", pendingAudit()[2]);

		// A second click disconnects the scanner and restores the label.
		click(select, R.id.SetScanner1);
		await(() -> select.pDialog == null);
		assertEquals("Connect Barcode Scanner", text(select, R.id.SetScanner1));
	}
}
