/*
 * Shows a short toast at the given gravity with no offset. It is posted to the main looper, so
 * callers may be on any thread.
 */
package com.mivenex.Utils;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** A toast placed by gravity. */
public class ToastUtil {
	public static void makeText(final String text, final int gravity) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast t = Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT);
				t.setGravity(gravity, 0, 0);
				t.show();
			}
		});
	}
}
