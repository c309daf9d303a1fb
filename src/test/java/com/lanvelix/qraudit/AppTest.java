package com.lanvelix.qraudit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.lanvelix.bluetooth.BTUtilities;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.stubs.InventoryServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's screens under Robolectric against the inventory server stand-in, which each test
 * class starts on 127.0.0.1:8180; stubs/hosts points the app's server names at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static InventoryServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = InventoryServer.start(8180, "stubs/inventory.tsv");
	}

	@Before
	public void forgetRequests() {
		server.received.clear();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("QRIPrefs", 0);
	}

	/** The state LoginActivity leaves after a login, and the database it creates. */
	static void loggedIn(String login, String programVersion) {
		prefs().edit().putString("login", login).putString("program_version", programVersion).commit();
		new DataBaseHelper(RuntimeEnvironment.getApplication()).createDatabase();
	}

	/** Statements and queries on the app's own database. */
	static List<String[]> sql(String... statements) throws Exception {
		DataBaseHelper d = new DataBaseHelper(RuntimeEnvironment.getApplication());
		d.openDatabase();
		List<String[]> rows = new ArrayList<>();
		for (String s : statements) {
			if (!s.startsWith("select")) {
				d.doUpdate(s);
				continue;
			}
			d.doSearch(s);
			for (String[] r; (r = d.getResult()) != null; ) rows.add(r.clone());
		}
		d.closeDatabase();
		return rows;
	}

	/** Each row of a query on the app's database, its columns joined by "|". */
	static List<String> rows(String query) throws Exception {
		List<String> all = new ArrayList<>();
		for (String[] r : sql(query)) all.add(String.join("|", r));
		return all;
	}

	static <T extends Activity> T open(Class<T> screen) {
		return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Shows the screen as the system would, window focus included. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true).get();
	}

	/** Checks that the screen the activity started last is the expected one. */
	static Intent started(Activity from, Class<? extends Activity> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen was started", intent != null);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(screen.getName()));
		return intent;
	}

	/** Checks that the activity started zxing's camera screen for a result, and that the screen opens from that intent. */
	static Intent camera(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(CaptureActivity.class.getName()));
		Robolectric.buildActivity(CaptureActivity.class, intent).setup();
		return intent;
	}

	/** Opens the screen that the activity started last, once checked. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		return open(screen, started(from, screen));
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a spinner entry; the spinner tells its listener on the next layout. */
	static void choose(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Types into a field as a person would, with the focus on it (Robolectric keeps the focus that tests give). */
	static void type(Activity a, int id, String text) {
		EditText field = a.findViewById(id);
		field.requestFocus();
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
	}

	/** Lets the app's worker threads and the posts they make to the main thread run until done. */
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A barcode scanner bonded to Robolectric's Bluetooth adapter, of the class BTUtilities looks for. */
	static BluetoothDevice pairedScanner() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothDevice scanner = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(scanner).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, 7936)));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(scanner));
		return scanner;
	}

	/** Connects BTUtilities to the scanner the way SelectAction1's Connect button does. */
	static BluetoothDevice connectedScanner() throws Exception {
		BluetoothDevice scanner = pairedScanner();
		BTUtilities.getInstance().findBT();
		BTUtilities.getInstance().openBT();
		BTUtilities.getInstance().beginListenForData();
		return scanner;
	}

	static void scannerSends(BluetoothDevice scanner, String bytes) throws Exception {
		shadowOf(scanner.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(bytes.getBytes());
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The message of the ShowAlert popup on screen, or null. */
	static String alert() {
		PopupWindow p = popup();
		return p == null || !p.isShowing() ? null : text(p.getContentView(), R.id.message);
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}
