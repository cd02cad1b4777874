/*
 * Every ConfigActivity adds itself to a shared list on create and leaves it on destroy, so
 * topActivity returns the most recently created one still alive. Only the activity held in
 * _mainAct passes resume and pause on to the top window of ControllerHelper's stack. The side menu
 * is built on the first openMenu and is then only shown or hidden.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.mivenex.Cmd.ActionMngInput;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.ArrayList;

/**
 * An activity showing config windows: the stack of windows (ControllerHelper) lives in the main
 * activity's content, with the side menu (the "menu" window, when the config has one) over it.
 */
public class ConfigActivity extends Activity {
	public static ConfigActivity _mainAct;
	public static int _width;
	/**
	 * Every access locks the list itself.
	 */
	static final ArrayList<ConfigActivity> _acts = new ArrayList<>();
	FrameLayout _root;
	MyRelativeLayout _menu;
	String _lang;

	public static ConfigActivity topActivity() {
		synchronized (_acts) {
			return _acts.isEmpty() ? null : _acts.get(_acts.size() - 1);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (_acts) {
			_acts.add(this);
		}
		// Screen width in pixels, read again on each create; windows and the side menu size
		// themselves from it.
		_width = getResources().getDisplayMetrics().widthPixels;
		// Kept so that onConfigurationChanged reloads only when the language has really changed.
		_lang = Distribute.getLanguage();
		_root = new FrameLayout(this);
		setContentView(_root);
	}

	@Override
	protected void onDestroy() {
		synchronized (_acts) {
			_acts.remove(this);
		}
		// Clears _mainAct only while it still points here, so a newer main activity that has
		// already set itself stays set.
		if (_mainAct == this) _mainAct = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this == _mainAct && topController() != null) topController().viewDidAppear();
	}

	@Override
	protected void onPause() {
		if (this == _mainAct && topController() != null) topController().viewDidDisappear();
		super.onPause();
	}

	public ConfigController topController() {
		return ControllerHelper.top();
	}

	public void openMenu() {
		if (_menu == null) {
			// Without windows.menu nothing opens and _menu stays null, so each later call checks
			// the config again.
			if (!UtilsApp.gsAppCfg().has("windows.menu")) return;
			_menu = new MyRelativeLayout(this);
			_menu.setTag("menu");
			// Three quarters of the screen width, e.g. 1080 px gives 810 px; the same value sizes
			// the layout params below.
			_menu._iw = _width * 3 / 4;
			ViewHelper.createView(UtilsApp.gsAppCfg().node("windows.menu"), _menu, UtilsApp.gsAppCfg().node("windows.menu"), ViewHelper.getViewId());
			_root.addView(_menu, new FrameLayout.LayoutParams(_menu._iw, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		_menu.setVisibility(View.VISIBLE);
		// Raises the menu above any window layouts added to _root after it was first built.
		_menu.bringToFront();
	}

	public void closeMenu() {
		if (_menu != null) _menu.setVisibility(View.GONE);
	}

	/** Closes the window shown as a widget over the screen. */
	public void removeWidget() {
		ActionMngInput.closeWnd();
	}

	public int getIcon() {
		return android.R.drawable.stat_sys_data_bluetooth;
	}

	public Class<?> getMainClass() {
		return MyApplication.getInstance().getMainClass();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		MyApplication.getInstance().onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		MyApplication.getInstance().onRestoreInstanceState(savedInstanceState);
	}

	/** A new app language reloads the windows and strings and relabels the shown views. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any other configuration change leaves the windows and strings as they are.
		if (!Distribute.getLanguage().equals(_lang)) {
			_lang = Distribute.getLanguage();
			UtilsApp.changLang();
			ViewHelper.changeLang();
		}
	}
}
