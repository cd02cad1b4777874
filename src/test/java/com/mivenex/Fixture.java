package com.mivenex;

import android.view.View;
import android.view.ViewGroup;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test helpers: start the app, a device, the UI thread. */
public class Fixture {
	/** Clears what earlier tests in this sandbox left: config, user data and BLE mode. */
	public static void reset() {
		UtilsApp.init();
		UtilsApp.changLang();
		UtilsApp.gsAppCfg().set("application.blemode", "0");
		UtilsField.config().clear();
		UtilsField.devices().clear();
		UtilsApp.gsRuntime().clear();
		UtilsApp.gsTrans().clear();
	}

	public static MainActivity start() {
		MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		shadowOf(act).clearNextStartedActivities();
		return act;
	}

	/** The action steps still waiting for their answer. */
	public static java.util.Map<?, ?> slots() throws ReflectiveOperationException {
		java.lang.reflect.Field f = com.mivenex.Cmd.CmdHelper.class.getDeclaredField("_slots");
		f.setAccessible(true);
		return (java.util.Map<?, ?>) f.get(null);
	}

	/** Makes tid the current device. */
	public static TreeNode device(String tid) {
		UtilsField.config().set("tid", tid);
		return UtilsField.devices().node(tid);
	}

	public static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Runs the UI thread until done holds, for at most 5 s. */
	public static boolean await(java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (done.getAsBoolean()) return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Views of class c below v, in order. */
	public static <T extends View> List<T> find(View v, Class<T> c) {
		List<T> out = new ArrayList<>();
		if (c.isInstance(v)) out.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), c));
		return out;
	}

	/** The image view showing this image (its tag). */
	public static View image(View root, String name) {
		for (View v : find(root, View.class))
			if (name.equals(v.getTag())) return v;
		throw new AssertionError("no view shows " + name);
	}
}
