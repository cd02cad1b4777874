/*
 * Each test builds a step config from strings, runs ActionDeviceSetStatus once per step and reads
 * the changed field back from the fixture device T1, so consecutive steps in a test build on each
 * other's results.
 */
package com.mivenex.Cmd;

import com.mivenex.Fixture;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The status step's rules: clamps, cycles, toggles and the air rules, int and float. */
@RunWith(RobolectricTestRunner.class)
public class StatusRulesTest {
	TreeNode dev;

	@Before
	public void setUp() {
		Fixture.reset();
		dev = Fixture.device("T1");
	}

	/**
	 * The action gets null and zero arguments and finds the current device itself, which is why
	 * clearing tid in the last test stops it.
	 */
	String step(String field, String mode, String number, String step, String min, String max) {
		TreeNode cfg = new TreeNode();
		cfg.set("field", field);
		cfg.set("mode", mode);
		cfg.set("number", number);
		cfg.set("step", step);
		cfg.set("min", min);
		cfg.set("max", max);
		new ActionDeviceSetStatus().execute(null, cfg, null, 0, 0);
		return dev.get(field);
	}

	@Test
	public void addAndSubClampIntoTheRange() {
		dev.set("fan", "9");
		assertEquals("10", step("fan", "add", "", "2", "0", "10"));
		// From 10, adding 2 gives 12, which is clamped to max 10 again.
		assertEquals("10", step("fan", "add", "", "2", "0", "10"));
		dev.set("fan", "1");
		// 1 minus 2 gives -1, clamped to min 0.
		assertEquals("0", step("fan", "sub", "", "2", "0", "10"));
		dev.set("t", "17.0");
		// Float mode: 17.0 minus 1.5 is 15.5, clamped to min 16 and written with one decimal as
		// 16.0.
		assertEquals("16.0", step("t", "sub", "float", "1.5", "16", "30"));
	}

	@Test
	public void cyclesWrapToTheOtherEnd() {
		dev.set("fan", "10");
		// 10 plus 1 passes max 10 and wraps to min 0; the next step, 0 minus 1, wraps to max 10.
		assertEquals("0", step("fan", "addcyc", "", "1", "0", "10"));
		assertEquals("10", step("fan", "subcyc", "", "1", "0", "10"));
		dev.set("t", "30.0");
		// 30.0 plus 0.5 passes 30 and wraps to the float min 16.0.
		assertEquals("16.0", step("t", "addcyc", "float", "0.5", "16", "30"));
	}

	@Test
	public void notTogglesAndTheAirRulesFollow() {
		dev.set("air.auto", "1");
		dev.set("air.ac", "0");
		dev.set("air.fw_fog", "0");
		// Turning fog on clears auto; turning auto on sets sw and ac; turning sw off clears both
		// auto and fog.
		assertEquals("1", step("air.fw_fog", "not", "", "", "", ""));
		assertEquals("0", dev.get("air.auto"));
		assertEquals("1", step("air.auto", "not", "", "", "", ""));
		assertEquals("1", dev.get("air.sw"));
		assertEquals("1", dev.get("air.ac"));
		assertEquals("0", step("air.sw", "not", "", "", "", ""));
		assertEquals("0", dev.get("air.auto"));
		assertEquals("0", dev.get("air.fw_fog"));
	}

	@Test
	public void emptyModeWritesTheValueAndNoDeviceChangesNothing() {
		TreeNode cfg = new TreeNode();
		cfg.set("field", "light");
		cfg.set("value", "3");
		new ActionDeviceSetStatus().execute(null, cfg, null, 0, 0);
		assertEquals("3", dev.get("light"));
		// With tid empty no device is current, so the add leaves light at 3.
		UtilsField.config().set("tid", "");
		assertEquals("3", step("light", "add", "", "1", "0", "5"));
	}
}
