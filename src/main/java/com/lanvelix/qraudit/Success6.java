/*
 * Shows two navigation buttons whose availability depends on the audit type stored in
 * pending_audit: the first returns to ScanMenu3 and appears only for non-Ad Hoc audits, and the
 * second returns to SelectAction1.
 */
package com.lanvelix.qraudit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanvelix.common.DataBaseHelper;

public class Success6 extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.success6);
		
		String type;
		Button b = (Button) this.findViewById(R.id.btnSubmit6A);
		
		DataBaseHelper d = new DataBaseHelper(this);
		d.openDatabase();
		
		// A missing row, a null type or a failed query keeps the Ad Hoc default, which hides the
		// first button.
		type = "Ad Hoc";
		try {
			d.doSearch("select type from pending_audit");
			String res[] = d.getResult();

			if (res != null) {
				type = res[0];
			}
		}
		catch (Exception e) {}
		finally {
			d.closeCursor();
			d.closeDatabase();
		}
		
		if ((type == null) || type.equals("Ad Hoc")) {
			b.setVisibility(View.GONE);
		}
		else {
			b.setOnClickListener(this);
		}
		
		b = (Button) this.findViewById(R.id.btnSubmit6B);
		b.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnSubmit6A) {

			SharedPreferences prefs = getSharedPreferences("QRIPrefs",MODE_PRIVATE);
			SharedPreferences.Editor e2 = prefs.edit();
			// Resets the WhereToGo preference to 0 before returning, the same value
			// LoadNextActivity writes.
			e2.putInt("WhereToGo",0);
			e2.commit();
			
			Intent i = new Intent(this,ScanMenu3.class);
			// CLEAR_TOP closes the activities above an existing ScanMenu3 instead of stacking a
			// new copy on them.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}
		
		else if (view.getId() == R.id.btnSubmit6B) {
			Intent i = new Intent(this,SelectAction1.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return;
		}
	}
	
}
