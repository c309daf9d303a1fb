/*
 * A SQLiteOpenHelper for qraudit.db at schema version 5. onCreate builds the full current schema
 * for a new install. onUpgrade applies each version step that the upgrade range covers, in order,
 * so a version-1 database gets steps 2 through 5. A fresh install and an upgraded one must end up
 * with the same columns, so any schema change belongs in both methods along with a version bump.
 */
package com.lanvelix.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "qraudit.db";
	/**
	 * Raising this number makes onUpgrade run on existing installs. Each new number needs its own
	 * step there.
	 */
	private static final int DATABASE_VERSION = 5;

	OpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// ProductManager fills t_date with datetime('now') on insert.
		db.execSQL("create table if NOT exists audit_items ("
				+ "product_id char(80) default '',"
				+ "product_name text default '',"
				+ "product_type char(20) default 'product',"
				+ "qty float default 0, t_date int, uom text default ''"
				+ ")");

		db.execSQL("create table if NOT exists pending_audit ("
				+ "ID char(80) default '',"
				+ "name text default '',"
				+ "date_started char(20) default '',"
				+ "location_id text default '',"
				+ "location text default '',"
				+ "audit_groups text default '', "
				+ "type char(20) default 'Planned',"
				+ "sublocation_id text default '',"
				+ "sublocation text default ''" + ")");

		db.execSQL("create table if NOT exists tags ("
				+ "tag_id char(80) primary key,"
				+ "product_id char(80) default '',"
				+ "comments text default '',"
				+ "qty float default 1"
				+ ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		if (oldVersion < 2 && newVersion >= 2) {
			// This step creates tags without qty. Step 5 adds that column, so a database upgraded
			// from version 1 matches the onCreate layout.
			db.execSQL("create table if NOT exists tags ("
					+ "tag_id char(80) primary key,"
					+ "product_id char(80) default '',"
					+ "comments text default ''" + ")");
		}

		if (oldVersion < 3 && newVersion >= 3) {
			// Rows that existed before this step get a null t_date, because the column has no
			// default.
			db.execSQL("alter table audit_items add column t_date int");
		}

		if (oldVersion < 4 && newVersion >= 4) {
			db.execSQL("alter table pending_audit add column sublocation_id text default ''");
			db.execSQL("alter table pending_audit add column sublocation text default ''");
		}

		if (oldVersion < 5 && newVersion >= 5) {
			db.execSQL("alter table tags add column qty float default 1");
			db.execSQL("alter table audit_items add column uom text default ''");
		}

	}

}
