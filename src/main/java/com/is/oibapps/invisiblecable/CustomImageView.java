package com.is.oibapps.invisiblecable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A grid cell's image. A selected cell is drawn under a translucent blue overlay inside a blue
 * frame, so it stands apart from the cells that are not selected.
 */
public class CustomImageView extends ImageView
{
	private boolean highlightSelected = false;
	private final Paint frame = new Paint();
	private final Paint overlay = new Paint();

	public CustomImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		frame.setColor(Color.parseColor("#2a6fdb"));
		frame.setStyle(Paint.Style.STROKE);
		frame.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
		overlay.setColor(Color.parseColor("#552a6fdb"));
	}

	public void setHighlightSelected(boolean b)
	{
		highlightSelected = b;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(highlightSelected)
		{
			canvas.drawRect(0, 0, getWidth(), getHeight(), overlay);
			canvas.drawRect(0, 0, getWidth(), getHeight(), frame);
		}
	}
}
