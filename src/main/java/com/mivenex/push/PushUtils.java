package com.mivenex.push;

import android.content.Context;
import android.util.Log;

/** Stand-in: the code names no push service, so starting push only notes the call. */
public class PushUtils {
	public static void initApplication(Context ctx) {
		// This only logs; ctx must not be null, since its package name is read.
		Log.i("PushUtils", "no push service for " + ctx.getPackageName());
	}
}
