package com.ximalaya.subting.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An ON/OFF slider. The knob sits on the right when the switch is on and on the left when it is
 * off; the free side shows the label for the state (str[0] for on, str[1] for off). A tap
 * toggles the switch and tells the listener. setSwitchState changes it without telling.
 */
public class SlipSwitch extends View {

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	// Dark label colours, readable on the light track art.
	private static final int ON_TEXT_COLOR = 0xFF1B7A2E;

	private Drawable mBgOn;
	private Drawable mBgOff;
	private Drawable mKnob;
	private String[] mStr;
	/**
	 * A new switch starts on until setSwitchState says otherwise.
	 */
	private boolean mSwitchOn = true;
	private OnSwitchListener mListener;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SlipSwitch(Context context) {
		super(context);
		init();
	}

	public SlipSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setFakeBoldText(true);
	}

	public void setImageResource(int bgOn, int bgOff, int knob) {
		mBgOn = getResources().getDrawable(bgOn);
		mBgOff = getResources().getDrawable(bgOff);
		mKnob = getResources().getDrawable(knob);
		// The measured size follows bgOn's intrinsic size, so new art needs a new layout pass.
		requestLayout();
		invalidate();
	}

	public void setStr(String[] str) {
		mStr = str;
		invalidate();
	}

	public void setSwitchState(boolean isSwitchOn) {
		// The listener is not told; only a tap reports.
		mSwitchOn = isSwitchOn;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// Without usable art the size is 64x28 dp, e.g. 128x56 px at density 2, plus padding.
		int w = (int) (64 * density);
		int h = (int) (28 * density);
		if (mBgOn != null && mBgOn.getIntrinsicWidth() > 0 && mBgOn.getIntrinsicHeight() > 0) {
			w = mBgOn.getIntrinsicWidth();
			h = mBgOn.getIntrinsicHeight();
		}
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();
		int height = bottom - top;
		// Padding that leaves no room means nothing is drawn.
		if (right <= left || height <= 0) {
			return;
		}

		Drawable bg = mSwitchOn ? mBgOn : mBgOff;
		if (bg != null) {
			bg.setBounds(left, top, right, bottom);
			bg.draw(canvas);
		}

		// A square knob unless the drawable has a size; then its aspect is kept: 40x30 art at
		// height 60 gives 80.
		int knobWidth = height;
		if (mKnob != null && mKnob.getIntrinsicWidth() > 0 && mKnob.getIntrinsicHeight() > 0) {
			knobWidth = mKnob.getIntrinsicWidth() * height / mKnob.getIntrinsicHeight();
		}
		// The knob never gets wider than the track.
		knobWidth = Math.min(knobWidth, right - left);
		int knobLeft = mSwitchOn ? right - knobWidth : left;
		if (mKnob != null) {
			mKnob.setBounds(knobLeft, top, knobLeft + knobWidth, bottom);
			mKnob.draw(canvas);
		}

		String text = null;
		if (mStr != null) {
			int index = mSwitchOn ? 0 : 1;
			// A shorter array shows no label for that state.
			if (index < mStr.length) {
				text = mStr[index];
			}
		}
		if (text != null) {
			// The label is centred in the part the knob leaves free.
			int textLeft = mSwitchOn ? left : left + knobWidth;
			int textRight = mSwitchOn ? right - knobWidth : right;
			// The text is 45% of the track height, e.g. 25.2 px at 56 px.
			mTextPaint.setTextSize(height * 0.45f);
			mTextPaint.setColor(mSwitchOn ? ON_TEXT_COLOR : Color.DKGRAY);
			Paint.FontMetrics fm = mTextPaint.getFontMetrics();
			// fm.top is negative; this puts the middle of the text's top-to-bottom span at the
			// track's middle.
			float baseline = top + (height - fm.bottom - fm.top) / 2f;
			canvas.drawText(text, (textLeft + textRight) / 2f, baseline, mTextPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			// A disabled switch leaves the events to its parent.
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			return true;
		case MotionEvent.ACTION_UP:
			setPressed(false);
			float x = event.getX();
			float y = event.getY();
			// A release outside the view cancels the tap without toggling.
			if (x >= 0 && x < getWidth() && y >= 0 && y < getHeight()) {
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			return true;
		default:
			// Moves and other events are consumed so the gesture stays with this view.
			return true;
		}
	}

	@Override
	public boolean performClick() {
		// Flipped before super.performClick so an OnClickListener already sees the new state;
		// calls from code or accessibility toggle too.
		mSwitchOn = !mSwitchOn;
		invalidate();
		boolean handled = super.performClick();
		if (mListener != null) {
			mListener.onSwitched(mSwitchOn);
		}
		return handled;
	}
}
