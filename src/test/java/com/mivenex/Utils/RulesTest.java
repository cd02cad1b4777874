/*
 * Checks data rules with plain JUnit, without Robolectric: TreeNode path reads, writes, copy and
 * erase; TreeJson parsing and output; Hex conversion; UtilsBt password hashes; AESEbcHelper round
 * trips with a key set through SpUtil; and MapUtils datum shifts.
 */
package com.mivenex.Utils;

import com.mivenex.crypto.AESEbcHelper;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The data rules the jobs rest on: tree paths, JSON, hex, password hashes, AES frames, map datums. */
public class RulesTest {
	@Test
	public void treePathsBracketsCopyAndErase() {
		TreeNode t = new TreeNode();
		// Missing paths read as "" rather than failing.
		assertEquals("", t.get("a.b"));
		assertFalse(t.has("a"));
		// A leading "[0]" is read back as "0", while "[0004]" inside a path stays a key with its
		// brackets.
		t.set("[0].status", "1");
		assertEquals("1", t.get("0.status"));
		t.set("rows.[0004].name", "x");
		assertTrue(t.node("rows").has("[0004]"));
		t.node("rows").erase("[0004]");
		assertEquals(0, t.node("rows").size());
		TreeNode c = new TreeNode();
		c.set("0.idx", "00");
		// copy merges: c keeps its own 0.idx and gains t's 0.status.
		c.copy(t);
		assertEquals("00", c.get("0.idx"));
		assertEquals("1", c.get("0.status"));
		assertEquals(2.5f, new TreeNode() {{ set("v", "2.5"); }}.getFloat("v"), 0);
		// A node holding only children reads as 0 through getInt.
		assertEquals(0, t.getInt("0"));
	}

	@Test
	public void jsonRoundTripAndBrokenText() {
		TreeNode t = new TreeNode();
		// JSON arrays become numbered children, so the second row's a is read at rows.1.a, as the
		// string "2".
		assertTrue(TreeJson.parse(t, "{\"sys_head\":{\"ret_code\":\"000000\"},\"body\":{\"rows\":[{\"a\":1},{\"a\":2}]}}"));
		assertEquals("2", t.get("body.rows.1.a"));
		TreeNode back = new TreeNode();
		assertTrue(TreeJson.parse(back, t.toJson()));
		assertEquals("000000", back.get("sys_head.ret_code"));
		// Truncated JSON makes parse return false.
		assertFalse(TreeJson.parse(new TreeNode(), "{\"a\":"));
	}

	@Test
	public void hexPasswordsAndAesBlocks() {
		assertArrayEquals(new char[]{0xFF, 0x01}, Hex.hex2char("FF01"));
		// Each character becomes its code as two hex digits: '1' and '2' give "3132".
		assertEquals("3132", Hex.stringToHexString("12"));
		assertEquals("C984AED014AEC7623A54F0591DA0", UtilsBt.getPaswd("000000"));
		SpUtil.getInstance().setBtKey("3A7F29C4E1B8056D92A4F03C7E1B5D88");
		String enc = AESEbcHelper.encrypt("00112233445566778899AABBCCDDEEFF");
		assertFalse(enc.equals("00112233445566778899AABBCCDDEEFF"));
		// With the key set, encrypt changes the block and decrypt gives back the original.
		assertEquals("00112233445566778899AABBCCDDEEFF", AESEbcHelper.decrypt(enc));
	}

	@Test
	public void mapDatumsShiftOnlyInsideChina() {
		// Inside China both coordinates move by more than 0.001, and bdMars moves the longitude
		// more than 0.005 further; outside, the point comes back exactly unchanged.
		double[] g = MapUtils.transform2Mars(31.2, 121.5);
		assertTrue(Math.abs(g[0] - 31.2) > 0.001 && Math.abs(g[1] - 121.5) > 0.001);
		double[] b = MapUtils.bdMars(31.2, 121.5);
		assertTrue(Math.abs(b[1] - g[1]) > 0.005);
		assertArrayEquals(new double[]{48.8, 2.3}, MapUtils.transform2Mars(48.8, 2.3), 0);
	}
}
