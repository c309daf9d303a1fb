/*
 * Checks that the app launches into LoginActivity, and that the login screen fills the user field
 * from the saved "reallogin" preference. Opening it must also leave the database at version 5. The
 * column list of a freshly created database is taken first, and a hand-built version-1 database
 * must then be upgraded to exactly that list, order included.
 */
package com.lanvelix.qraudit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class AppStartTest extends AppTest {

	static List<String> columns(SQLiteDatabase db) {
		List<String> all = new ArrayList<>();
		for (String table : new String[] { "audit_items", "pending_audit", "tags" }) {
			try (Cursor c = db.rawQuery("pragma table_info(" + table + ")", null)) {
				while (c.moveToNext()) all.add(table + "." + c.getString(1) + " " + c.getString(2) + " " + c.getString(4));
			}
		}
		return all;
	}

	@Test
	public void loginScreenStartsWithSavedUserAndCurrentDatabase() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(LoginActivity.class.getName(),
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		prefs().edit().putString("reallogin", "anna.berg@example.com").commit();

		LoginActivity login = open(LoginActivity.class);

		assertEquals("anna.berg@example.com", text(login, R.id.username));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("qraudit.db").getPath(), null, 0);
		assertEquals(5, db.getVersion());
		List<String> fresh = columns(db);
		assertEquals(19, fresh.size());
		db.close();

		// a version-1 database is brought up to the same columns
		app.deleteDatabase("qraudit.db");
		// The old schema has fewer columns in both tables and no tags table, so opening
		// LoginActivity must create the table and add every missing column.
		db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("qraudit.db"), null);
		db.execSQL("create table audit_items (product_id char(80) default '', product_name text default '',"
				+ " product_type char(20) default 'product', qty float default 0)");
		db.execSQL("create table pending_audit (ID char(80) default '', name text default '',"
				+ " date_started char(20) default '', location_id text default '', location text default '',"
				+ " audit_groups text default '', type char(20) default 'Planned')");
		db.setVersion(1);
		db.close();

		open(LoginActivity.class);

		db = SQLiteDatabase.openDatabase(app.getDatabasePath("qraudit.db").getPath(), null, 0);
		assertEquals(5, db.getVersion());
		assertEquals(fresh, columns(db));
		db.close();
	}
}
