package com.ximalaya.subting.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image with rounded corners. With a round background the background
 * is clipped to the same corners; with the press-down shade a dark veil covers the image while
 * the view is pressed.
 */
public class RoundedImageView extends ImageView {

	/**
	 * Alpha 0x44 is about 27% black.
	 */
	private static final int PRESS_SHADE_COLOR = 0x44000000;

	private int mCornerRadius = 0;
	private boolean mRoundBackground = false;
	private boolean mHasPressDownShade = false;

	private final Path mClipPath = new Path();
	private final RectF mClipRect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCornerRadius(int radius) {
		mCornerRadius = radius;
		invalidate();
	}

	public void setRoundBackground(boolean roundBackground) {
		mRoundBackground = roundBackground;
		invalidate();
	}

	public void setHasPressDownShade(boolean hasPressDownShade) {
		mHasPressDownShade = hasPressDownShade;
		invalidate();
	}

	@Override
	public void draw(Canvas canvas) {
		// The background is drawn by draw() before onDraw(), so it is clipped here.
		if (mRoundBackground && mCornerRadius > 0) {
			// The save and restore keep the clip from reaching whatever the parent draws next.
			int save = canvas.save();
			// The background fills the whole view, padding included, so it is clipped to the full
			// bounds.
			clipRound(canvas, 0, 0, getWidth(), getHeight());
			super.draw(canvas);
			canvas.restoreToCount(save);
		} else {
			super.draw(canvas);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int save = canvas.save();
		if (mCornerRadius > 0) {
			// The image sits inside the padding, so the rounded clip follows the padded box.
			clipRound(canvas, getPaddingLeft(), getPaddingTop(), getWidth()
					- getPaddingRight(), getHeight() - getPaddingBottom());
		}
		super.onDraw(canvas);
		if (mHasPressDownShade && isPressed()) {
			// Drawn before the restore, so the veil keeps the rounded corners.
			canvas.drawColor(PRESS_SHADE_COLOR);
		}
		canvas.restoreToCount(save);
	}

	private void clipRound(Canvas canvas, int left, int top, int right, int bottom) {
		mClipRect.set(left, top, right, bottom);
		mClipPath.reset();
		mClipPath.addRoundRect(mClipRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		canvas.clipPath(mClipPath);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Pressing changes onDraw's output only with the shade on; this redraw shows or hides the
		// veil.
		if (mHasPressDownShade) {
			invalidate();
		}
	}
}
