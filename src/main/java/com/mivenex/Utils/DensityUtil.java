package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/** Screen units and colours from config. */
public class DensityUtil {
	public static int dip2px(Context ctx, float dp) {
		// Rounded to nearest: 10 dp at density 2.625 gives 26.25 + 0.5, so 26.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context ctx, float px) {
		return (int) (px / ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** "rrggbb" or "aarrggbb" hex, with or without '#'. */
	public static int getRgb(String s) {
		// e.g. "ff0000" and "#ff0000" are the same colour; text Color.parseColor rejects throws
		// IllegalArgumentException.
		return Color.parseColor(s.startsWith("#") ? s : "#" + s);
	}

	/** A filled shape: color, optional radius (px) and stroke color / stroke width. */
	public static Drawable getLayer(TreeNode style) {
		GradientDrawable d = new GradientDrawable();
		if (!style.get("color").isEmpty()) d.setColor(getRgb(style.get("color")));
		d.setCornerRadius(style.getFloat("radius"));
		// A stroke colour with width 0 or unset still draws 1 px.
		if (!style.get("stroke").isEmpty()) d.setStroke(Math.max(1, style.getInt("stroke_width")), getRgb(style.get("stroke")));
		return d;
	}
}
