/*
 * Shows one modal popup alert, sized to 80% of the display width and 60% of its height, centered
 * over the given view. Only one popup lives at a time. Each alert call dismisses any open one
 * first, and the OK button dismisses the popup and clears pw1. redraw rebuilds the popup with the
 * same message and title, for example after the screen rotates.
 */
package com.lanvelix.common;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvelix.qraudit.R;

// Common code for displaying an alert box

public class ShowAlert{
	
	private TextView mMessage;
	private TextView mAlert;
	private Button button_alert;
	/**
	 * Null whenever no alert is showing. redraw relies on this.
	 */
	public PopupWindow pw1 = null;
	
	
	private View.OnClickListener mListener = new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				pw1.dismiss();
				pw1=null;
			}
		}; 

		
	public void alert(String message, Context context, View view){
		
    	if(pw1 !=null){
    		
    		
    		pw1.dismiss();
    		pw1 = null;
    		
    	}
            
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	
    	int width = size.x;
    	int height = size.y;
    	
    	LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    	// Example: a 1080x1920 display gives an 864x1152 popup. The final true makes it focusable,
    	// so it takes input.
    	pw1 = new PopupWindow(inflater.inflate(R.layout.alert_dialog, null,
                false),(int)(width*0.8f), (int)(height*0.6f), true);
    	         	
    	pw1.setFocusable(true);
    	pw1.setTouchable(true); 
        // The anchor view only supplies its window, so it must already be attached.
        pw1.showAtLocation(view, Gravity.CENTER, 0, 0);
    	
        // The views are looked up after showing. This works because the content view is the same
        // object that was inflated.
        button_alert= (Button) pw1.getContentView()
                .findViewById(R.id.alert_ok_button);
        
        button_alert.setOnClickListener(mListener);
        
        mMessage=(TextView)pw1.getContentView().findViewById(R.id.message);
		mMessage.setText(message);

		
	}
	
	
	public void alert(String message, Context context, View view,String title){
		
    	if(pw1 !=null){
    		
    		
    		pw1.dismiss();
    		pw1 = null;
    		
    	}
            
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	
    	int width = size.x;
    	int height = size.y;
    	
    	LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
    	pw1 = new PopupWindow(inflater.inflate(R.layout.alert_dialog, null,
                false),(int)(width*0.8f), (int)(height*0.6f), true);
    	         	
    	pw1.setFocusable(true);
    	pw1.setTouchable(true); 
        pw1.showAtLocation(view, Gravity.CENTER, 0, 0);
    	
        button_alert= (Button) pw1.getContentView()
                .findViewById(R.id.alert_ok_button);
        
        button_alert.setOnClickListener(mListener);
        
        mMessage=(TextView)pw1.getContentView().findViewById(R.id.message);
		mMessage.setText(message);

		           
		mAlert=(TextView)pw1.getContentView().findViewById(R.id.alerttitle);
		mAlert.setText(title);
		
	}
	
	// Redraw the alert occurring if we flip a screen
	public void redraw(Context context, View view){
		// don't do anything if alert is not active
		if(pw1==null){return;}
		// The text is read before dismissing, because pw1 is replaced.
		String message = mMessage.getText().toString();
		String title = ((TextView) pw1.getContentView().findViewById(R.id.alerttitle)).getText().toString();
		pw1.dismiss();
		pw1=null;
		alert(message,context,view,title);
		
	}
	
	

	

}
