/*
 * Wraps a non-cancelable AlertDialog whose whole content is an inflated spinner layout. The dialog
 * is built once in the constructor. setMessage writes into that same layout, so it can be called
 * before or after showDialog.
 */
package com.lanvelix.common;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvelix.qraudit.R;

public class CustProgress {
	
	AlertDialog pDialog;
	Context mContext;
	View layout;
	
	
	public CustProgress(Context context){
		mContext=context;
		createDialog();
	}
	
	private void createDialog(){
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.progress_spinner,null);
		pDialog = new  AlertDialog.Builder(mContext).create();
		// Zero spacing lets the custom layout fill the dialog.
		pDialog.setView(layout,0,0,0,0);
		// The back button cannot close it. Only dismissDialog does.
		pDialog.setCancelable(false);
	}
	
	public void setMessage(String message){
		TextView text = (TextView)layout.findViewById(R.id.message);
		text.setText(message);
	}
	
	public void showDialog(){
		pDialog.show();
	}
	public void dismissDialog(){
		pDialog.dismiss();
	}

}
