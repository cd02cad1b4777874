/*
 * Formatters are registered by name once, through the application, when this class loads. get and
 * set both look up "format.type", so a node with no known type reads and writes its "field"
 * directly.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

import java.util.Map;
import java.util.TreeMap;

/** A view's value through the formatter named by "format.type"; plain field value without one. */
public class FormatterHelper {
	static final Map<String, IFormatter> _formats = new TreeMap<>();

	static {
		MyApplication.initFormatter(_formats);
	}

	public static String get(TreeNode node, TreeNode data) {
		IFormatter f = _formats.get(node.get("format.type"));
		return f != null ? f.get(node, data) : data.get(node.get("field"));
	}

	public static void set(TreeNode node, TreeNode data, String value) {
		IFormatter f = _formats.get(node.get("format.type"));
		if (f != null) f.set(node, data, value);
		else data.set(node.get("field"), value);
	}
}
