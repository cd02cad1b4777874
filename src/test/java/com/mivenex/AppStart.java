package com.mivenex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** The start: launches MainActivity as the launcher does and prints what the main window shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** Starts the app; helpers for the other tests. */
	public static MainActivity start() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(getMainLooper()).idle();
		return c.get();
	}

	static void print(View v, String indent, StringBuilder out) {
		out.append(indent).append(v.getClass().getSimpleName());
		if (v.getTag() != null) out.append(" tag=").append(v.getTag());
		if (v instanceof TextView) out.append(" text=\"").append(((TextView) v).getText()).append('"');
		out.append(v.getVisibility() == View.VISIBLE ? " visible" : " hidden").append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ", out);
	}

	@Test
	public void showsTheMainWindow() {
		MainActivity act = start();
		StringBuilder out = new StringBuilder();
		print(act.getWindow().getDecorView().findViewById(android.R.id.content), "", out);
		System.out.println(out);
		assertTrue(out.toString().contains("text=\"V1.0.0\""));
	}
}
