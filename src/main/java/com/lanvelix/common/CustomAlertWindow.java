/*
 * A LinearLayout that paints a rounded blue panel, with a border of the same color, behind its
 * children.
 */
package com.lanvelix.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CustomAlertWindow extends LinearLayout {


	Paint innerPaint =new Paint();
	Paint borderPaint = new Paint();
	RectF drawRect = new RectF();

	public CustomAlertWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		
		// An alpha of 230 of 255 makes the fill slightly see-through, while the border stays fully
		// opaque.
		innerPaint.setARGB(230, 47, 135, 176);
		borderPaint.setARGB(255, 47, 135, 176);

		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
		
		drawRect.set(0, 0, this.getMeasuredWidth(),
				this.getMeasuredHeight());

		canvas.drawRoundRect(drawRect, 5, 5, innerPaint);
		canvas.drawRoundRect(drawRect, 5, 5, borderPaint);

		// Children are drawn after the background, so they appear on top of it.
		super.dispatchDraw(canvas);
	}

}
