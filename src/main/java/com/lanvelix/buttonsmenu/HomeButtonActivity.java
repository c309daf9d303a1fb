/*
 * A compound view: a LinearLayout that inflates a layout containing a home button into itself. A
 * click starts LoginActivity with FLAG_ACTIVITY_CLEAR_TOP. If LoginActivity is already in the
 * task, the activities above it are finished and it comes back to the top instead of a new copy
 * being stacked.
 */
package com.lanvelix.buttonsmenu;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvelix.qraudit.LoginActivity;
import com.lanvelix.qraudit.R;

public class HomeButtonActivity extends LinearLayout {

	private LayoutInflater inflater;
	Button homeButton;

	public HomeButtonActivity(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.home_button_activity, this, true);

		homeButton = (Button) this.findViewById(R.id.b_home);
		homeButton.setOnClickListener(HomeButtonListener);
	}

	private View.OnClickListener HomeButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HomeButtonActivity.this.getContext(),
					LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			HomeButtonActivity.this.getContext().startActivity(intent);
		}
	};
}
