package com.evsabex.android.TaxiApplication.model;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

/** An EditText that draws a fixed prefix before its text; getText() holds only what is typed. */
public class PrefixedEditText extends EditText {

	private String prefix = "";

	public PrefixedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix == null ? "" : prefix;
		requestLayout();
		invalidate();
	}

	@Override
	public int getCompoundPaddingLeft() {
		return super.getCompoundPaddingLeft()
				+ (prefix == null ? 0 : (int) Math.ceil(getPaint().measureText(prefix)));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawText(prefix, super.getCompoundPaddingLeft() + getScrollX(),
				getLineBounds(0, null), getPaint());
	}
}
