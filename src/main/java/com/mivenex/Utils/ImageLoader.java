package com.mivenex.Utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Images from the assets: skins/&lt;skin&gt;/&lt;name&gt; first, then &lt;name&gt;; null when neither exists. */
public class ImageLoader {
	static String _skin = "";
	static final Map<String, Drawable> _cache = new HashMap<>();

	public static void setSkin(String id) {
		_skin = id == null ? "" : id;
		clear();
	}

	public static synchronized void clear() {
		_cache.clear();
	}

	public static synchronized Drawable getDrawable(Context ctx, String name) {
		if (name == null || name.isEmpty()) return null;
		Drawable d = _cache.get(name);
		if (d != null) return d;
		for (String path : new String[]{"skins/" + _skin + "/" + name, name}) {
			try (InputStream in = ctx.getAssets().open(path)) {
				d = new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeStream(in));
				_cache.put(name, d);
				return d;
			} catch (Exception e) {
				// not in this place
			}
		}
		return null;
	}
}
