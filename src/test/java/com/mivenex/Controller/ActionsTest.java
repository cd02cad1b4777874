/*
 * Drives the main window as a user would: each test starts MainActivity through Fixture, taps an
 * image view found by its asset path, runs the queued work with Fixture.idle, and then checks the
 * device node, the swap and trans stores, started intents or the latest dialog. Configs and
 * language entries are patched before the tap that reads them, so a test can reroute an action
 * without new files. T1's last location gives the map actions their coordinates.
 */
package com.mivenex.Controller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Fixture;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions, each run by tapping the view whose config names it (jobs 8 to 16). */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	TreeNode dev;
	MainActivity act;

	@Before
	public void setUp() {
		Fixture.reset();
		dev = Fixture.device("T1");
		// The map tests expect these coordinates in the geo intent as 31.2,121.5.
		dev.set("lloc.lat", "31.2");
		dev.set("lloc.lng", "121.5");
	}

	void tap(String image) {
		// Taps the view tagged with this image path in the top window's layout, then runs pending
		// work so the action's effects are in place for the asserts.
		Fixture.image(ControllerHelper.top()._layout, image).performClick();
		Fixture.idle();
	}

	@Test
	public void closeReturnsToTheMainWindowAndWidgetModeRemovesTheWidget() {
		act = Fixture.start();
		// The nfc button opens NFCBLEController on top; close pops back to main.
		tap("images/btn_nfc.png");
		assertTrue(ControllerHelper.top() instanceof NFCBLEController);
		tap("images/btn_close.png");
		assertEquals("main", ControllerHelper.top().getName());
		tap("images/btn_nfc.png");
		// With popall set on the close step, closing still lands on main, and main's layout must
		// be visible again.
		UtilsApp.gsAppCfg().set("actions.nfc.close.s1.popall", "1");
		tap("images/btn_close.png");
		assertEquals("main", ControllerHelper.top().getName());
		assertEquals(View.VISIBLE, ControllerHelper.top()._layout.getVisibility());
		tap("images/btn_tips.png");
		// The tips button shows a widget dialog, and tapping its own image dismisses it.
		Dialog widget = ShadowDialog.getLatestDialog();
		assertTrue(widget.isShowing());
		Fixture.image(widget.getWindow().getDecorView(), "images/tips.png").performClick();
		Fixture.idle();
		assertFalse(widget.isShowing());
	}

	@Test
	public void inputDialogStoresTheValueOrAnswersCancel() throws Exception {
		act = Fixture.start();
		tap("images/btn_input.png");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Temperature", ((TextView) d.findViewById(R.id.title)).getText().toString());
		((EditText) d.findViewById(R.id.editText)).setText("25");
		// Ok stores the typed text twice: in swap under the field, and in trans under input. plus
		// the field.
		d.findViewById(R.id.ok).performClick();
		Fixture.idle();
		assertEquals("25", UtilsApp.gsSwap().get("air.temp"));
		assertEquals("25", UtilsApp.gsTrans().get("input.air.temp"));
		// Swap is cleared so the next checks see whether an empty ok or a cancel writes anything.
		UtilsApp.gsSwap().clear();
		tap("images/btn_input.png");
		d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.ok).performClick();
		Fixture.idle();
		assertFalse(d.isShowing());
		// An empty ok closes the dialog without storing a value.
		assertEquals("", UtilsApp.gsSwap().get("air.temp"));
		tap("images/btn_input.png");
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText("26");
		d.findViewById(R.id.cancel).performClick();
		Fixture.idle();
		assertFalse(d.isShowing());
		assertEquals("", UtilsApp.gsSwap().get("air.temp"));
		// The slot count taken before back must be unchanged after it, so dismissing by back
		// neither adds nor clears a waiting slot.
		int waiting = Fixture.slots().size();
		tap("images/btn_input.png");
		d = ShadowDialog.getLatestDialog();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Fixture.idle();
		assertFalse(d.isShowing());
		assertEquals(waiting, Fixture.slots().size());
	}

	@Test
	public void inputScalesByMultiply() {
		act = Fixture.start();
		// A multiply factor of 10 scales the typed value: 2.5 becomes 25.0, stored as a float
		// string.
		UtilsApp.gsLang._lang.set("lang.input.tempmultiply", "10");
		tap("images/btn_input.png");
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editText)).setText("2.5");
		d.findViewById(R.id.ok).performClick();
		Fixture.idle();
		assertEquals("25.0", UtilsApp.gsTrans().get("input.air.temp"));
	}

	@Test
	public void fieldTouchSwitchesTheBoundValue() {
		act = Fixture.start();
		tap("images/btn_light.png");
		// The first tap sets light to 1 and stamps sw_sdt; the second tap sets it back to 0.
		assertEquals("1", dev.get("light"));
		assertFalse(dev.get("sw_sdt").isEmpty());
		tap("images/btn_light.png");
		assertEquals("0", dev.get("light"));
		dev.set("air.temp", "20");
		// Pointing the light step's trigger_id at tempup makes the tap also run that action: 20
		// becomes 20.5.
		UtilsApp.gsAppCfg().set("actions.main.light.s1.trigger_id", "actions.main.tempup");
		tap("images/btn_light.png");
		assertEquals("20.5", dev.get("air.temp"));
	}

	@Test
	public void statusStepAddsAndAppliesTheAirRules() {
		dev.set("air.temp", "29.8");
		dev.set("air.sw", "1");
		dev.set("air.ac", "1");
		dev.set("air.auto", "1");
		act = Fixture.start();
		tap("images/btn_temp.png");
		// Starting from 29.8, the tap leaves 30.0, and temp_up stays empty.
		assertEquals("30.0", dev.get("air.temp"));
		assertEquals("", dev.get("air.temp_up"));
		// T1 is marked online over Bluetooth first; turning the fan off then clears sw, auto and
		// ac together.
		UtilsField.setBtOnline("T1", true);
		Fixture.idle();
		tap("images/fan_off.png");
		assertEquals("0", dev.get("air.sw"));
		assertEquals("0", dev.get("air.auto"));
		assertEquals("0", dev.get("air.ac"));
	}

	@Test
	public void refreshPushesDataIntoTheTopWindow() {
		act = Fixture.start();
		// Values under refresh. in trans are pushed into the top window: lockst 1 makes lock_a
		// visible.
		UtilsApp.gsTrans().set("refresh.lloc.lockst", "1");
		tap("images/btn_refresh.png");
		View lock = Fixture.image(ControllerHelper.top()._layout, "images/lock_a.png");
		assertEquals(View.VISIBLE, lock.getVisibility());
	}

	@Test
	public void callDialsTheNumberOrNothing() {
		act = Fixture.start();
		tap("images/btn_call.png");
		// With no phone in trans nothing starts; once call.phone is set, an ACTION_DIAL to tel:
		// plus the number starts.
		assertNull(shadowOf(act).getNextStartedActivity());
		UtilsApp.gsTrans().set("call.phone", "10086");
		tap("images/btn_call.png");
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:10086", i.getDataString());
	}

	@Test
	public void mapAsksForGoogleThenOpensTheGeoIntent() {
		// With maptype google the map tap asks first, and confirming starts a geo:0,0?q=lat,lng
		// intent.
		UtilsField.config().set("maptype", "google");
		act = Fixture.start();
		tap("images/btn_map.png");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Fixture.idle();
		Intent i = shadowOf(act).getNextStartedActivity();
		assertTrue(i.getDataString().startsWith("geo:0,0?q=31.2,121.5"));
	}

	@Test
	public void mapListsInstalledAppsOrOpensTheGeoIntent() {
		act = Fixture.start();
		// An extra step that sets cmd_ok shows that the chain went on past the map step.
		UtilsApp.gsAppCfg().set("actions.main.map.s2.type", "touch");
		UtilsApp.gsAppCfg().set("actions.main.map.s2.bind", "dev");
		UtilsApp.gsAppCfg().set("actions.main.map.s2.field", "cmd_ok");
		UtilsApp.gsAppCfg().set("actions.main.map.s2.value", "1");
		tap("images/btn_map.png");
		// With no map app installed, the geo intent opens directly.
		assertTrue(shadowOf(act).getNextStartedActivity().getDataString().startsWith("geo:"));
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.autonavi.minimap";
		pi.applicationInfo = new android.content.pm.ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		// With the Amap package installed, the tap lists it in a sheet; picking it starts an
		// intent for that package carrying a dlat parameter.
		shadowOf(act.getPackageManager()).installPackage(pi);
		tap("images/btn_map.png");
		Dialog sheet = ShadowDialog.getLatestDialog();
		TextView item = Fixture.find(sheet.getWindow().getDecorView(), TextView.class).get(0);
		assertEquals("Amap", item.getText().toString());
		item.performClick();
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals("com.autonavi.minimap", i.getPackage());
		assertTrue(i.getDataString().contains("dlat="));
		assertEquals("1", dev.get("cmd_ok"));
	}

	@Test
	public void authRecordIsStoredUnderTheCurrentKey() {
		act = Fixture.start();
		// The record goes under the current key T1, not under the T2 it names; paswd is stored
		// transformed rather than as typed, and the auths preference holds the same text.
		UtilsApp.gsTrans().set("auth.term_id", "T2");
		UtilsApp.gsTrans().set("auth.paswd", "000000");
		tap("images/btn_nfc.png");
		// Runs the auth action directly while the NFC window is open; afterwards main must be on
		// top again.
		com.mivenex.Cmd.CmdHelper.callAction("actions.main.auth", 0, "auth");
		Fixture.idle();
		assertEquals("main", ControllerHelper.top().getName());
		TreeNode a = UtilsField.auths().node("T1");
		assertEquals(1, a.size());
		TreeNode rec = a.node(a.enumerator(-1).get(0));
		assertEquals("T2", rec.get("tid"));
		assertEquals("C984AED014AEC7623A54F0591DA0", rec.get("paswd"));
		assertTrue(UtilsVar.getString("auths").contains("C984AED014AEC7623A54F0591DA0"));
	}

	@Test
	public void fingerprintLoginIsSetOnSuccessAndClearedOnFailure() {
		act = Fixture.start();
		// With no fingerprint hardware the tap leaves touchid empty; with hardware and one
		// enrolled print, success sets it to 1 and failure sets it to 0.
		ShadowFingerprintManager fm = Shadow.extract(act.getSystemService(FingerprintManager.class));
		tap("images/btn_touchid.png");
		assertEquals("", UtilsField.config().get("touchid"));
		fm.setIsHardwareDetected(true);
		fm.setDefaultFingerprints(1);
		tap("images/btn_touchid.png");
		fm.authenticationSucceeds();
		assertEquals("1", UtilsField.config().get("touchid"));
		tap("images/btn_touchid.png");
		fm.authenticationFails();
		assertEquals("0", UtilsField.config().get("touchid"));
	}
}
