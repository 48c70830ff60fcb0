/*
 * Stand-in for the ProgressWheel view (not served by any registry): a ring with an arc that turns
 * while it spins, as the scanning panels show it.
 */
package com.progresswheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * While isSpinning, each draw paints a quarter arc starting at the top, moves it ten degrees on
 * and schedules the next draw 30 ms later, until stopSpinning.
 */
public class ProgressWheel extends View {

	private static final int STEP_DEGREES = 10;
	private static final int FRAME_MILLIS = 30;

	public boolean isSpinning = false;

	private int progress = 0;
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(Color.DKGRAY);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setColor(Color.rgb(0x33, 0xb5, 0xe5));
	}

	public void spin() {
		isSpinning = true;
		invalidate();
	}

	public void stopSpinning() {
		isSpinning = false;
		invalidate();
	}

	public void resetCount() {
		progress = 0;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 12f);
		rimPaint.setStrokeWidth(stroke);
		barPaint.setStrokeWidth(stroke);
		bounds.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
				getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		if (isSpinning) {
			canvas.drawArc(bounds, progress - 90, 90, false, barPaint);
			progress = (progress + STEP_DEGREES) % 360;
			postInvalidateDelayed(FRAME_MILLIS);
		}
	}
}
