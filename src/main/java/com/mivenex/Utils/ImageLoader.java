package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Images from the assets: skins/&lt;skin&gt;/&lt;name&gt; first, then &lt;name&gt;; null when neither exists.
 * Bitmaps are kept; each caller gets its own drawable.
 */
public class ImageLoader {
	static String _skin = "";
	/**
	 * Keyed by name only, not skin, so a skin change must clear it.
	 */
	static final Map<String, Bitmap> _cache = new HashMap<>();

	public static void setSkin(String id) {
		_skin = id == null ? "" : id;
		clear();
	}

	public static synchronized void clear() {
		_cache.clear();
	}

	public static synchronized Drawable getDrawable(Context ctx, String name) {
		if (name == null || name.isEmpty()) return null;
		Bitmap b = _cache.get(name);
		// Skin path first, then the plain name; a cached bitmap skips both.
		for (String path : new String[]{"skins/" + _skin + "/" + name, name}) {
			if (b != null) break;
			try (InputStream in = ctx.getAssets().open(path)) {
				b = BitmapFactory.decodeStream(in);
				// A stream that is not an image gives a null bitmap, and the plain path is still
				// tried.
				_cache.put(name, b);
			} catch (Exception e) {
				// not in this place
			}
		}
		// A new drawable each call, so bounds or alpha set by one view do not reach another.
		return b == null ? null : new BitmapDrawable(ctx.getResources(), b);
	}
}
