/*
 * Exercises the count list ProductsList5 and the Tags and Success6 screens it leads to, with a
 * planned audit, three counted items and two tags on P1 seeded before each test. The screen is
 * read by flattening its text views, and the database is read back through sql(). The tests cover
 * quantity edits, deletes, clearing, tag editing by typing, camera and Bluetooth, submission to
 * the server and the navigation that follows.
 */
package com.lanvelix.qraudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvelix.bluetooth.BTUtilities;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class CountListTest extends AppTest {

	/**
	 * The items get timestamps one second apart that put P1 before P2 before P3, unlike their
	 * insert order, and the values are positional, so they must follow audit_items' column order.
	 */
	@Before
	public void countedItems() throws Exception {
		loggedIn("anna_berg_example_com", "QRA-3.2-00001");
		sql("insert into pending_audit (ID, name, location_id, type, sublocation_id) values ('A200', 'Depot Check', 'W3', 'Planned', 'W3')",
				"insert into audit_items values ('P2', 'White Paint', 'product', 4, '2026-12-01 10:00:02', 'litre')",
				"insert into audit_items values ('P1', 'Hammer', 'product', 2, '2026-12-01 10:00:01', 'each')",
				"insert into audit_items values ('P3', 'Laptop', 'asset', 1, '2026-12-01 10:00:03', '')",
				"insert into tags values ('T-1', 'P1', 'first', 1)", "insert into tags values ('T-3', 'P1', '', 1)");
	}

	/**
	 * Walks the views depth-first and joins each non-empty text with "|". Buttons are TextViews,
	 * so labels such as "Delete" appear too. Views that are neither TextView nor ViewGroup, and
	 * empty texts, add nothing.
	 */
	static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		if (!(v instanceof ViewGroup)) return "";
		List<String> all = new ArrayList<>();
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			if (!t.isEmpty()) all.add(t);
		}
		return String.join("|", all);
	}

	/**
	 * The cast makes a stored float read back as a decimal string, so 5 becomes "5.0".
	 */
	static String qty(String id) throws Exception {
		return sql("select cast(qty as text) from audit_items where product_id = '" + id + "'").get(0)[0];
	}

	/**
	 * The target must be started with CLEAR_TOP, so that it replaces the screens above it instead
	 * of stacking on them.
	 */
	static void startsOver(Activity a, Class<? extends Activity> screen) {
		assertTrue((started(a, screen).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void listsTheItemsInCountOrderOnEachStart() throws Exception {
		ActivityController<ProductsList5> c = Robolectric.buildActivity(ProductsList5.class).setup();
		// Rows follow count time, so Hammer comes first. The asset Laptop shows no quantity or
		// unit.
		assertEquals("ID: |P1|Item: |Hammer|Qty: |2|each|Delete|ID: |P2|Item: |White Paint|Qty: |4|litre|Delete"
				+ "|ID: |P3|Item: |Laptop|Delete", texts(c.get().findViewById(R.id.TableLayout5)));

		sql("delete from audit_items where product_id <> 'P3'");
		// Only a stop and restart happen here, with no recreation, so the second assertion shows
		// the list is rebuilt from the database on each start.
		c.pause().stop().start();
		assertEquals("ID: |P3|Item: |Laptop|Delete", texts(c.get().findViewById(R.id.TableLayout5)));
	}

	@Test
	public void storesEditedQuantities() throws Exception {
		ProductsList5 list = open(ProductsList5.class);
		// Field id 0 is the first row's quantity field (P1) and id 1 the second (P2).
		type(list, 0, "5");
		assertEquals("5.0", qty("P1"));
		// Zero, an empty field, a trailing decimal point and a lone minus sign are each ignored,
		// so P1 keeps 5.0.
		for (String unfinished : new String[] { "0", "", "2.", "-" }) {
			type(list, 0, unfinished);
		}
		assertEquals("5.0", qty("P1"));
		type(list, 1, "2.5");
		assertEquals("2.5", qty("P2"));
	}

	@Test
	public void deletesClearsAndAdds() throws Exception {
		ProductsList5 list = open(ProductsList5.class);
		// Deleting P1 also removes both of its tags, and while items remain, no other screen is
		// started.
		click(list, 1000);
		assertEquals(2, sql("select * from audit_items").size());
		assertTrue(sql("select * from tags").isEmpty());
		assertNull(shadowOf(list).peekNextStartedActivity());
		// Deleting the last two rows empties the list, and the screen then starts over at
		// SelectAction1.
		click(list, 1001);
		click(list, 1000);
		assertTrue(sql("select * from audit_items").isEmpty());
		startsOver(list, SelectAction1.class);

		click(list, R.id.SubmitButton5);
		assertEquals("Please add item(s) to this batch before submitting", alert());

		// Calls the @Before method again to reseed the audit, items and tags.
		countedItems();
		list = open(ProductsList5.class);
		prefs().edit().putInt("WhereToGo", 3).commit();
		// Add resets WhereToGo from 3 to 0 before going back to ScanMenu3.
		click(list, R.id.AddButton5);
		assertEquals(0, prefs().getInt("WhereToGo", -1));
		startsOver(list, ScanMenu3.class);

		click(list, R.id.ClearButton5);
		// The tags rows are padded with five zero columns so that a single union query can check
		// both tables are empty; this depends on audit_items having six columns.
		assertTrue(sql("select * from audit_items union all select tag_id, 0, 0, 0, 0, 0 from tags").isEmpty());
		startsOver(list, SelectAction1.class);
	}

	@Test
	public void editsTagIdsOfAnItemInATagAudit() throws Exception {
		prefs().edit().putString("UsesTags", "Y").commit();
		ProductsList5 list = open(ProductsList5.class);
		// In a tag audit the first row's quantity field is disabled, and the row gets a tag link
		// with id 500 instead.
		assertFalse(list.findViewById(0).isEnabled());
		assertEquals("Tag IDs: Scan / Edit", text(list, 500));
		click(list, 500);
		Tags tags = follow(list, Tags.class);
		assertEquals("P1", text(tags, R.id.itemID4));
		// The regex strips every "Label:|" prefix. The values show field ids running in threes per
		// row: 1–3 for a blank new row (quantity 0), 4–6 for T-1 and 7–9 for T-3, whose empty
		// comment adds nothing.
		assertEquals("0|T-1|first|1|T-3|1", texts(tags.findViewById(R.id.mainLayout4)).replaceAll("[A-Za-z ]+:\\|", ""));

		type(tags, 1, "T-2");
		type(tags, 2, "new");
		type(tags, 3, "2");
		// A zero quantity in T-3's row removes that tag on submit.
		type(tags, 9, "0");
		click(tags, 504);
		// Button 504 scans into field 4, T-1's tag id.
		Intent camera = camera(tags);
		shadowOf(tags).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "T-9"));
		assertEquals("T-9", text(tags, 4));
		click(tags, R.id.btnSubmit4);

		assertTrue(tags.isFinishing());
		// The scan replaces only T-1's id and keeps its comment and quantity. P1's quantity
		// becomes the tag total, 2 + 1 = 3.
		assertEquals(List.of("T-2|new|2.0", "T-9|first|1.0"), rows("select tag_id, comments, cast(qty as text) from tags order by tag_id"));
		assertEquals("3.0", qty("P1"));

		Tags cancelled = open(Tags.class);
		type(cancelled, 1, "T-7");
		type(cancelled, 3, "1");
		// Cancel discards the typed T-7, so two tags remain.
		click(cancelled, R.id.btnCancel4);
		assertTrue(cancelled.isFinishing());
		assertEquals(2, sql("select * from tags").size());
	}

	@Test
	public void readsTagIdsFromABluetoothScanner() throws Exception {
		BluetoothDevice scanner = connectedScanner();
		try {
			prefs().edit().putString("productID", "P1").commit();
			Tags tags = open(Tags.class);
			// The carriage return ends the scan. The reader thread posts the text to the main
			// thread, hence the wait.
			scannerSends(scanner, "T-5\r");
			await(() -> text(tags, 1).equals("T-5"));
			type(tags, 3, "1");
			click(tags, R.id.btnSubmit4);
			assertEquals(1, sql("select * from tags where tag_id = 'T-5'").size());
		} finally {
			// Closing the connection keeps later tests from inheriting an open scanner.
			BTUtilities.getInstance().closeBT();
		}
	}

	@Test
	public void submitsTheCount() throws Exception {
		prefs().edit().putString("UsesTags", "Y").commit();
		// The ampersand checks that item ids are XML-escaped in the upload.
		sql("update audit_items set product_id = 'P&2' where product_id = 'P2'");
		ProductsList5 list = open(ProductsList5.class);
		click(list, R.id.SubmitButton5);
		// The upload runs off the main thread, and pDialog is back to null once it ends.
		await(() -> list.pDialog == null);

		assertEquals(1, server.counts.size());
		String sent = server.counts.get(0);
		assertTrue(sent, sent.contains("<login>anna_berg_example_com</login>\n<audit_id>A200</audit_id>\n<audit_name>Depot Check</audit_name>\n"
				+ "<location_id>W3</location_id>\n<type>Planned</type>\n<sublocation_id>W3</sublocation_id>"));
		assertTrue(sent, sent.contains("<Item>\n<item_id>P1</item_id>\n<qty>2</qty>\n</Item>"));
		assertTrue(sent, sent.contains("<item_id>P&amp;2</item_id>"));
		assertTrue(sent, sent.contains("<Tag>\n<t_item_id>P1</t_item_id>\n<tag_id>T-1</tag_id>\n<comments>first</comments>\n<t_qty>1</t_qty>\n</Tag>"));
		// After a successful submit both tables are empty and NeedReset is set, which
		// SelectAction1 consumes later.
		assertTrue(sql("select * from audit_items union all select tag_id, 0, 0, 0, 0, 0 from tags").isEmpty());
		assertTrue(prefs().getBoolean("NeedReset", false));
		Success6 success = follow(list, Success6.class);
		assertEquals(View.VISIBLE, success.findViewById(R.id.btnSubmit6A).getVisibility());

		countedItems();
		// The server refuses an unknown audit id. The items then stay in the database, and no
		// second count is recorded.
		sql("update pending_audit set ID = 'A999'");
		ProductsList5 refused = open(ProductsList5.class);
		click(refused, R.id.SubmitButton5);
		await(() -> refused.pDialog == null);
		assertEquals("Error submitting data: Unknown audit A999", alert());
		assertEquals(3, sql("select * from audit_items").size());
		assertEquals(1, server.counts.size());
	}

	@Test
	public void afterSubmitContinuesThePlannedAuditOrStartsANewOne() throws Exception {
		Success6 success = open(Success6.class);
		prefs().edit().putInt("WhereToGo", 3).commit();
		click(success, R.id.btnSubmit6A);
		assertEquals(0, prefs().getInt("WhereToGo", -1));
		startsOver(success, ScanMenu3.class);

		// An Ad Hoc audit hides the continue button, leaving only the start-new choice.
		sql("update pending_audit set type = 'Ad Hoc'");
		success = open(Success6.class);
		assertEquals(View.GONE, success.findViewById(R.id.btnSubmit6A).getVisibility());
		click(success, R.id.btnSubmit6B);
		startsOver(success, SelectAction1.class);

		SelectAction1 select = open(SelectAction1.class);
		await(() -> select.pDialog == null);
		type(select, R.id.AdHocEdit1, "Dock-4");
		// With NeedReset set, the next window focus clears the ad-hoc field and turns the flag
		// off.
		prefs().edit().putBoolean("NeedReset", true).commit();
		select.onWindowFocusChanged(true);
		assertEquals("", text(select, R.id.AdHocEdit1));
		assertFalse(prefs().getBoolean("NeedReset", true));
	}

	@Test
	public void homeButtonReturnsToLogin() {
		// Each of these screens has a home button that must return to LoginActivity with
		// CLEAR_TOP.
		for (Class<? extends Activity> screen : List.of(SelectAction1.class, ScanMenu3.class, ProductsList5.class)) {
			Activity a = Robolectric.buildActivity(screen).setup().get();
			click(a, R.id.b_home);
			startsOver(a, LoginActivity.class);
		}
	}
}
