/*
 * Records the product described in the "QRIPrefs" preferences into audit_items, one row per
 * product id. It first rejects products outside the current audit's groups. It then either adds to
 * the existing row's qty or inserts a new row. An asset already counted is skipped silently.
 * Database errors are rethrown with a message, and the database is closed on every path.
 */
package com.lanvelix.common;

import android.content.Context;
import android.content.SharedPreferences;

/*
 * Purpose of this class is to centralize result item additions
 * to the audit results table. 
 * 
 * It makes sure there is NOT more than 1 asset with same asset ID 
 * in the same audit. 
 * 
 */

public class ProductManager {

	public static void AddItem(Context context) throws Exception {
		SharedPreferences pref = context.getSharedPreferences("QRIPrefs", Context.MODE_PRIVATE);
		String productID = pref.getString("productID", "");
		String productName = pref.getString("productName", "");
		String productGroup = pref.getString("productGroup", "");
		String productType=pref.getString("productType","product");
		float defaultQty = pref.getFloat("productQty", 1.0f);
		String audit_groups = pref.getString("AuditGroups", "");
		
		// An empty AuditGroups means no restriction. Otherwise the product's group must appear as
		// a substring, so group "A" also matches groups "BA,C".
		if (audit_groups.length() > 0) {
			if (productGroup.length() == 0
					|| audit_groups.indexOf(productGroup) < 0) {
				
				throw new Exception("Current audit does not include products in this group: "
						+ productGroup);
			}
		}
		String UsesTags = pref.getString("UsesTags", "");
		String uom = pref.getString("uom","");
		
		// Items scanned with tags are recorded with a qty of 0
		if (UsesTags.equals("Y")) {
			defaultQty = 0;
		}
		DataBaseHelper db = new DataBaseHelper(context);
		db.openDatabase();

		String query = "select qty from audit_items where product_id="
				+ quote(productID);
		try {

			db.doSearch(query);
			String[] result = db.getResult();
			float totalQty = 0 ;

			// Only the first matching row's qty is read.
			if (result != null) { totalQty = Float.parseFloat(result[0]); }
			db.closeCursor();

			if (productType.equals("asset")) {
				if (result != null) { // If dup asset
					db.closeDatabase();
					return; // Suppress dup msg
				}
			}
			if (result != null) {
				// Example: a stored qty of 2 and a default of 1.0 give "update audit_items set
				// qty=3.0".
				query = "update audit_items set qty="
						+ (totalQty + defaultQty) + " where product_id=" + quote(productID); // update
																		// qty
			}
			else {
				query = "insert into audit_items (product_id, product_name, product_type, qty, t_date, uom) values ("
						+ quote(productID)
						+ ","
						+ quote(productName)
						+ ","
						+ quote(productType)
						+ "," + defaultQty + ", datetime('now')," + quote(uom) + ")";
						}
			
			db.doUpdate(query);
			db.closeDatabase();

		} catch (Exception e) {
			db.closeDatabase();
			throw new Exception("Error writing item to local db: "
					+ e.getMessage());
		}

	}

	// SQL string literal with embedded quotes escaped
	private static String quote(String value) {
		// Example: O'Brien becomes 'O''Brien'.
		return "'" + value.replace("'", "''") + "'";
	}
}
