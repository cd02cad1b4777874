package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Typeface;

/** Fonts shipped in assets/fonts; null when the name is not there. */
public class FontUtil {
	public static Typeface getFont(Context ctx, String name) {
		try {
			return Typeface.createFromAsset(ctx.getAssets(), "fonts/" + name);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
