package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's preferences; also holds the AES key of the BLE frames. */
public class SpUtil {
	private static final SpUtil _me = new SpUtil();
	private SharedPreferences _sp;
	/**
	 * Held in memory only, never written to the preferences; "" until setBtKey.
	 */
	private String _btkey = "";

	public static SpUtil getInstance() {
		return _me;
	}

	public void init(Context ctx) {
		_sp = ctx.getSharedPreferences("sp", Context.MODE_PRIVATE);
	}

	/** The preferences, opened on first use when init has not run yet. */
	public SharedPreferences prefs() {
		// Lets callers run before init, using the application context.
		if (_sp == null) init(MyApplication.getInstance());
		return _sp;
	}

	public void setBtKey(String key) {
		_btkey = key;
	}

	public String getBtKey() {
		return _btkey;
	}
}
