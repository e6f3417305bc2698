package com.evsabex.android.TaxiApplication.Util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** Bitmap helpers for marker images. */
public class ImageLoader_HighQuality {

	/** Draws the drawable into a bitmap of its own size (1x1 at least). */
	public static Bitmap drawableToBitmap(Context context, Drawable drawable) {
		// A BitmapDrawable hands back its own bitmap, so drawing on the result changes the
		// drawable.
		if (drawable instanceof BitmapDrawable
				&& ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		// Drawables without an intrinsic size report -1 and get a 1x1 bitmap.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
