package com.mivenex.Utils;

import android.content.Context;
import android.os.Vibrator;

/** Feedback on the phone: a short vibration when the key answers a command. */
public class MediaUtil {
	/**
	 * Static: the context of the last instance constructed serves every call.
	 */
	static Context _ctx;

	public MediaUtil(Context ctx) {
		_ctx = ctx;
	}

	/**
	 * trcd is not used; every command gives the same vibration.
	 */
	public static void onCommand(String trcd) {
		onVibrate();
	}

	public static void onVibrate() {
		// Does nothing until a MediaUtil has been constructed.
		if (_ctx == null) return;
		Vibrator v = (Vibrator) _ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null) v.vibrate(200);
	}
}
