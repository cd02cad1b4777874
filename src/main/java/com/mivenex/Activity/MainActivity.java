package com.mivenex.Activity;

import android.os.Bundle;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;

/** The launcher: loads windows and language, asks the start-up permissions, shows the main window. */
public class MainActivity extends ConfigActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_mainAct = this;
		UtilsApp.load();
		Utils.checkPermission();
		ControllerHelper.showMain();
	}
}
