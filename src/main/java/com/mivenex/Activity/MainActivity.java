package com.mivenex.Activity;

import android.os.Bundle;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;

/**
 * The launcher: loads windows and language, asks the start-up and Bluetooth permissions, shows the
 * main window and the foreground scanning notification when the config asks for it.
 */
public class MainActivity extends ConfigActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the calls below, since ControllerHelper.pushController does nothing while
		// _mainAct is null.
		_mainAct = this;
		// Loaded before showMain, which pushes the "main" window read from the app config.
		UtilsApp.load();
		Utils.checkPermission();
		Utils.canBle(false);
		ControllerHelper.showMain();
		MyApplication.startBleBgForce();
	}
}
