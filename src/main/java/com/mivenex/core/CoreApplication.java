package com.mivenex.core;

import com.mivenex.Utils.MyApplication;

/** This distribution of the app: "core", so the main process is com.mivenex.core. */
public class CoreApplication extends MyApplication {
	@Override
	public String distribute() {
		// BleHost extends this class, so tests run as this distribution.
		return "core";
	}
}
