/*
 * Starts the app through Fixture, then writes one line per configured main view id with its
 * creator class, followed by an indented tree of the live views. The printed text is searched for
 * the version label and a visible nfc button. Start-up effects are then checked: the server ip
 * from config, a BluetoothLeService instance, a bound beacon manager with one monitored region, an
 * open database and a live check thread.
 */
package com.mivenex.Controller;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Fixture;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ble.BluetoothLeService;

import org.altbeacon.beacon.BeaconManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: launches MainActivity as the launcher does and prints what the main window shows:
 * each config view's id and creator, then the views on screen (class, image or text, visibility).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	/**
	 * Depth-first: each child is printed two spaces deeper than its parent, and a view's tag, when
	 * set, is shown so image views can be matched by their path.
	 */
	static void print(View v, String indent, StringBuilder out) {
		out.append(indent).append(v.getClass().getSimpleName());
		if (v.getTag() != null) out.append(" tag=").append(v.getTag());
		if (v instanceof TextView) out.append(" text=\"").append(((TextView) v).getText()).append('"');
		out.append(v.getVisibility() == View.VISIBLE ? " visible" : " hidden").append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ", out);
	}

	@Test
	public void showsTheMainWindow() throws Exception {
		MainActivity act = Fixture.start();
		StringBuilder out = new StringBuilder();
		// enumerator(-1) yields the child ids of windows.main.views, and each id is resolved to
		// its creator through the top controller's view id.
		for (String id : UtilsApp.gsAppCfg().node("windows.main.views").enumerator(-1)) {
			IViewCreator c = ViewHelper.getCreator(ControllerHelper.top()._vid, id);
			out.append("view ").append(id).append(": ").append(c.getClass().getSimpleName()).append('\n');
		}
		print(ControllerHelper.top()._layout, "", out);
		System.out.println(out);
		assertTrue(out.toString().contains("text=\"V1.0.0\""));
		assertTrue(out.toString().contains("tag=images/btn_nfc.png visible"));
		assertEquals("127.0.0.1", UtilsApp.gsAppCfg().get("application.server.ip"));
		assertNotNull(BluetoothLeService._me);
		BeaconManager beacons = BeaconManager.getInstanceForApplication(act);
		assertTrue(beacons.isBound(MyApplication.getInstance()));
		assertEquals(1, beacons.getMonitoredRegions().size());
		assertTrue(DbUtil.getDatabase().getReadableDatabase().isOpen());
		// The check thread is reached by reflection, and it must still be alive after start.
		java.lang.reflect.Field loop = MyApplication.class.getDeclaredField("mCheckThread");
		loop.setAccessible(true);
		assertTrue(((Thread) loop.get(MyApplication.getInstance())).isAlive());
	}
}
