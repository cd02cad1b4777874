/*
 * Shows a short toast with the text, posted to the main looper so any thread can call it.
 */
package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** A short tip on screen. */
public class UtilsTips {
	public static void showTips(final String tips) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyApplication.getInstance(), tips, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
