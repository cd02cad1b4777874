/*
 * Reads build facts from the application instance: the distribution name, the installed version
 * name from the package manager, the image server URL from app config, and the first locale's
 * language code.
 */
package com.mivenex.Utils;

import android.content.pm.PackageManager;

/** Which distribution and version this build is, and its language. */
public class Distribute {
	public static String distribute() {
		return MyApplication.getInstance().distribute();
	}

	public static String getDistribute() {
		return distribute();
	}

	public static String getAppVersion() {
		MyApplication app = MyApplication.getInstance();
		try {
			return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// An empty version when the package lookup fails.
			return "";
		}
	}

	public static String getImageUrl() {
		return UtilsApp.gsAppCfg().get("application.server.imageurl");
	}

	public static String getLanguage() {
		return MyApplication.getInstance().getResources().getConfiguration().getLocales().get(0).getLanguage();
	}
}
