package com.mivenex.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

/** Reads JSON text into a TreeNode: objects by key, arrays by index, scalars as values. */
public class TreeJson {
	/**
	 * Returns false for malformed text. The node may already hold the fields read before the
	 * error.
	 */
	public static boolean parse(TreeNode node, String json) {
		try {
			// nextValue reads the first JSON value. A top-level scalar becomes the value of node
			// itself.
			put(node, new JSONTokener(json).nextValue());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void put(TreeNode node, Object v) throws Exception {
		if (v instanceof JSONObject) {
			JSONObject o = (JSONObject) v;
			for (Iterator<String> it = o.keys(); it.hasNext(); ) {
				String k = it.next();
				// The brackets let an empty key get a child of its own. Without them, node("")
				// would return this node.
				put(node.node("[" + k + "]"), o.get(k));
			}
		} else if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			for (int i = 0; i < a.length(); i++) put(node.node("" + i), a.get(i));
		} else if (v != JSONObject.NULL) {
			node.set("", String.valueOf(v));
		}
	}
}
