package com.mivenex.Utils;

/** The app's drawable id for a config name like "@transparent"; 0 when there is none. */
public class ResUtil {
	public static int getDraw(String name) {
		MyApplication app = MyApplication.getInstance();
		// A leading @ is dropped, so "@transparent" and "transparent" find the same drawable.
		return app.getResources().getIdentifier(name.startsWith("@") ? name.substring(1) : name, "drawable", app.getPackageName());
	}
}
