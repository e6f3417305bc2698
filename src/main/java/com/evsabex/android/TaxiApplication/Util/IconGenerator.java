/*
 * Renders a text label into a bitmap sized from the text and the screen density. setStyle picks
 * the colour pair, makeIcon(String) stores the text, and makeIcon() draws the stored text, so a
 * later makeIcon() repeats the previous label.
 */
package com.evsabex.android.TaxiApplication.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Makes marker icons: a rounded label holding the last text given to
 * makeIcon(String), in the colour of the chosen style.
 */
public class IconGenerator {

	public static final int STYLE_BLUE = 4;

	private final float density;
	private int background = Color.WHITE;
	private int textColor = Color.BLACK;
	private String text = "";

	public IconGenerator(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setStyle(int style) {
		// Any other value resets the style to white with black text.
		if (style == STYLE_BLUE) {
			background = Color.rgb(0x33, 0x66, 0xCC);
			textColor = Color.WHITE;
		} else {
			background = Color.WHITE;
			textColor = Color.BLACK;
		}
	}

	/** Keeps the text for the icon and returns the icon. */
	public Bitmap makeIcon(String text) {
		this.text = text == null ? "" : text;
		return makeIcon();
	}

	public Bitmap makeIcon() {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(14 * density);
		paint.setColor(textColor);
		// Padding and corner radius both equal 6 dp; at density 2 that is 12 px around text of 28
		// px.
		float pad = 6 * density;
		Paint.FontMetrics fm = paint.getFontMetrics();
		float textHeight = fm.descent - fm.ascent;
		if (textHeight <= 0)
			textHeight = 14 * density;
		// For example, text measuring 100 px at density 2 gives a width of 100 + 24 = 124 px.
		int width = (int) Math.ceil(Math.max(paint.measureText(text), 0) + 2 * pad);
		int height = (int) Math.ceil(textHeight + 2 * pad);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint back = new Paint(Paint.ANTI_ALIAS_FLAG);
		back.setColor(background);
		canvas.drawRoundRect(new RectF(0, 0, width, height), pad, pad, back);
		// The baseline is set at pad minus ascent, and ascent is negative, so the tallest glyph
		// starts right at the top padding.
		canvas.drawText(text, pad, pad - fm.ascent, paint);
		return bitmap;
	}
}
