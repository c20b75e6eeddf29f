/*
 * Draws a single circle in one settable colour, inset 4dp from the view's edges. The outline style
 * is the default; fill is used only when the draw mode is anything other than the stroke constant.
 */
package com.teltaren.client.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.teltaren.client.OApplication;

public class MultiColorCircleView extends View {
	public static final int COLOR_CIRCLE_TYPE_STROKE = 0;
	
	int m_draw_mode = COLOR_CIRCLE_TYPE_STROKE;
	int m_color = Color.parseColor("#12ff12");

	public MultiColorCircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setColor(int color) {
    	m_color = color;
    	invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Context app = OApplication.getAppContext();
		
		// Density converts the dp sizes to pixels, e.g. at density 2.0 the margin is 8px and the
		// stroke 4px.
		float density = app.getResources().getDisplayMetrics().density;
		
		int margin = (int)(4*density);
		int width = this.getWidth() - margin*2;
		int height = this.getHeight() - margin*2;
		
	    Paint paint = new Paint();
	    
	    if (m_draw_mode == COLOR_CIRCLE_TYPE_STROKE) {
	    	paint.setStyle(Paint.Style.STROKE);
	    } else {
	    	paint.setStyle(Paint.Style.FILL);
	    }
	    
	    paint.setColor(m_color);
	    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    paint.setStrokeWidth(2*density);
	    
	    // Centre and radius come from the inset width only, e.g. a 100px-wide view at density 2.0
	    // gives width 84, centre x 50 and radius 42.
	    canvas.drawCircle(width/2.0f + margin, height/2.0f + margin, width/2, paint);
	}
}
