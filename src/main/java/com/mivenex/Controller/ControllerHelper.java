/*
 * Windows are built from config and kept in a list used as a stack. Each push hides the previous
 * top's layout, and each pop removes the top, releases its views and shows the one below. A window
 * gets the creator registered under its config's "controller", or a plain ConfigController. The
 * stack belongs to one main activity: showMain clears it and the notify list once _mainAct has
 * changed.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.view.View;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The stack of windows in the main activity: the main window at the bottom, windows pushed by
 * name from config (windows.&lt;name&gt;), the top one shown. Windows registered with regNotify hear
 * every server reply.
 */
public class ControllerHelper {
	public interface CfgCreator {
		ConfigController create(Context ctx);
	}

	static final TreeMap<String, CfgCreator> _creators = new TreeMap<>();
	static final ArrayList<ConfigController> _stack = new ArrayList<>();
	static final ArrayList<ConfigController> _notify = new ArrayList<>();
	static ConfigActivity _act;

	static {
		_creators.put("nfcble", new CfgCreator() {
			@Override
			public ConfigController create(Context ctx) {
				return new NFCBLEController(ctx);
			}
		});
		// Hands the map to the application so it can register more creators when this class first
		// loads.
		MyApplication.getInstance().initController(_creators);
	}

	public static ConfigController top() {
		return _stack.isEmpty() ? null : _stack.get(_stack.size() - 1);
	}

	public static void pushController(String name) {
		ConfigActivity act = ConfigActivity._mainAct;
		// Does nothing when there is no main activity or the config has no such window.
		if (act == null || !UtilsApp.gsAppCfg().has("windows." + name)) return;
		TreeNode w = UtilsApp.gsAppCfg().node("windows." + name);
		CfgCreator cc = _creators.get(w.get("controller"));
		ConfigController c = cc != null ? cc.create(act) : new ConfigController(act);
		c._name = name;
		// The window's whole config node serves as its widget, its config and its view config.
		c._widget = c._cfg = c._vcfg = w;
		c.viewDidLoad();
		ConfigController last = top();
		if (last != null) {
			last.viewDidDisappear();
			// Only hidden, not removed, so its views stay built until it is popped.
			last._layout.setVisibility(View.GONE);
		}
		_stack.add(c);
		act._root.addView(c._layout);
		c.viewDidAppear();
	}

	/** Back to the main window; a new main activity starts a new stack. */
	public static void showMain() {
		if (_act != ConfigActivity._mainAct) {
			_stack.clear();
			_notify.clear();
			_act = ConfigActivity._mainAct;
		}
		if (_stack.isEmpty()) pushController("main");
		while (_stack.size() > 1) popControler(false);
	}

	public static void popControler(boolean animated) {
		// The bottom window is never popped.
		if (_stack.size() <= 1) return;
		ConfigController c = _stack.remove(_stack.size() - 1);
		c.viewDidDisappear();
		// Dropped from the notify list so a closed window hears no more replies.
		_notify.remove(c);
		_act._root.removeView(c._layout);
		ViewHelper.release(c._vid);
		top()._layout.setVisibility(View.VISIBLE);
		top().viewDidAppear();
	}

	public static void regNotify(ConfigController c) {
		if (!_notify.contains(c)) _notify.add(c);
	}

	public static void onNotify(TreeNode rq, TreeNode rs) {
		// Iterates over a copy, so the list may change during a call without breaking the loop.
		for (ConfigController c : new ArrayList<>(_notify)) c.onNotify(rq, rs);
	}

	public static void sendUpdate(int vid, TreeNode data) {
		ViewHelper.updateField(vid, data);
	}

	public static void addLoadingText(String key) {
		UtilsDialog.showWaiting(Lang.get(key));
	}
}
