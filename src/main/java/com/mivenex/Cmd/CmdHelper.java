package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Runs actions. An action config (e.g. actions.device.303169) is a chain of steps, each naming its
 * registered type; every step gets a slot, and sendMessage(slot, 0, ..) goes on to the next step,
 * any other code ends the chain. The step type "open" pushes the window named by "window".
 */
public class CmdHelper {
	/**
	 * Step type to IAction class. Each step builds a fresh instance with newInstance, so a
	 * registered class needs an accessible no-argument constructor.
	 */
	static final TreeMap<String, Class> _actions = new TreeMap<>();
	/**
	 * Slot number to the chain waiting on that step's end; a slot is removed when its message is
	 * handled.
	 */
	static final Map<Integer, Chain> _slots = new HashMap<>();
	static final Handler _ui = new Handler(Looper.getMainLooper());
	/**
	 * Read and written only under _slots; slots count up from 1.
	 */
	static int _seq = 0;

	static {
		_actions.put("finish", ActionMngFinish.class);
		_actions.put("input", ActionMngInput.class);
		_actions.put("touch", ActionFieldTouch.class);
		_actions.put("status", ActionDeviceSetStatus.class);
		_actions.put("update", ActionControllerUpdate.class);
		_actions.put("call", ActionMethodCallPhone.class);
		_actions.put("map", ActionMapNavi.class);
		_actions.put("bleauth", ActionBLEAuth.class);
		_actions.put("touchid", ActionBlePaswd.class);
		_actions.put("cmd", ActionCmdBtCheck.class);
		_actions.put("blesync", ActionBleSync.class);
		_actions.put("btkey", ActionDeviceBtKey.class);
		// The application may add types here; this is skipped when the class loads before the
		// application instance exists.
		if (MyApplication.getInstance() != null) MyApplication.getInstance().initAction(_actions);
	}

	static class Chain {
		TreeNode ctx, steps, data;
		List<String> keys;
		int pos, vid;
		IAction act;
	}

	/** Runs the action named by the view's "action". */
	public static void viewAction(int vid, TreeNode widget, TreeNode node, TreeNode data, String trans) {
		run(widget, node.get("action"), vid, trans, data);
	}

	public static void ctrlAction(TreeNode widget, String name, int vid, String trans) {
		run(widget, name, vid, trans, null);
	}

	public static void callAction(String name, int vid, String trans) {
		run(null, name, vid, trans, null);
	}

	/** The chain's data is the transaction node named by trans, or a new node without one. */
	static void run(TreeNode widget, String name, int vid, String trans, TreeNode data) {
		// Nothing runs for an empty name or one missing from the app config; name must not be
		// null.
		if (name.isEmpty() || !UtilsApp.gsAppCfg().has(name)) return;
		Chain c = new Chain();
		c.ctx = widget;
		c.steps = UtilsApp.gsAppCfg().node(name);
		// Steps run in the order of these keys.
		c.keys = c.steps.enumerator(-1);
		c.vid = vid;
		// Explicit data wins, then the transaction node named by trans; an empty or null trans
		// gives a fresh node.
		c.data = data != null ? data : trans == null || trans.isEmpty() ? new TreeNode() : UtilsApp.gsTrans().node(trans);
		next(c);
	}

	static void next(Chain c) {
		// Past the last step the chain just ends, and nothing tells the caller.
		if (c.pos >= c.keys.size()) return;
		TreeNode step = c.steps.node("[" + c.keys.get(c.pos++) + "]");
		int slot;
		synchronized (_slots) {
			// A new slot for every step, so a late message for an earlier step finds no chain and
			// is dropped.
			slot = ++_seq;
			_slots.put(slot, c);
		}
		// An "open" step has no IAction of its own; it posts its own success, so the chain goes on
		// once the window is pushed.
		if (step.get("type").equals("open")) {
			ControllerHelper.pushController(step.get("window"));
			sendMessage(slot, 0, null);
			return;
		}
		try {
			c.act = (IAction) _actions.get(step.get("type")).newInstance();
		} catch (Exception e) {
			// A type with no registered class, or one that fails to construct, throws out of next
			// and the chain stops here.
			throw new IllegalArgumentException("unknown action " + step.get("type"), e);
		}
		c.act.execute(c.ctx, step, c.data, slot, c.vid);
	}

	/** Ends the step of this slot; 0 runs the chain's next step. */
	public static void sendMessage(final int slot, final int code, final TreeNode data) {
		// Always handled later on the main thread, even when called from there, so a step may call
		// this inside execute without recursing into next.
		_ui.post(new Runnable() {
			@Override
			public void run() {
				Chain c;
				synchronized (_slots) {
					c = _slots.remove(slot);
				}
				if (c == null) return;
				// finish sees the chain's data and the step's reply before the next step starts.
				if (c.act != null) c.act.finish(c.data, data);
				// Any other code drops the chain, whose slot is already removed.
				if (code == 0) next(c);
			}
		});
	}

	/**
	 * done is not used; this behaves like the three-argument form.
	 */
	public static void sendMessage(int slot, int code, TreeNode data, boolean done) {
		sendMessage(slot, code, data);
	}

	/**
	 * Drops the chain without calling finish or running a next step.
	 */
	public static void delSlot(int slot) {
		synchronized (_slots) {
			_slots.remove(slot);
		}
	}

	/** The step of this slot, when it wants to hear how its command went. */
	static IAction.Delegate delegate(int slot) {
		synchronized (_slots) {
			Chain c = _slots.get(slot);
			// null when the slot has ended or its step does not implement Delegate.
			return c != null && c.act instanceof IAction.Delegate ? (IAction.Delegate) c.act : null;
		}
	}
}
