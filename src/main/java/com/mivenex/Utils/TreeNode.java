package com.mivenex.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered tree of string values addressed by dotted paths ("sys_head.ret_code"). A path part in
 * brackets names the same child as without them, so "[0].status" and "0.status" are one field.
 * get gives "" for a missing path; set and node create the path.
 */
public class TreeNode {
	private String _value = "";
	private final Map<String, TreeNode> _childs = new LinkedHashMap<>();

	/**
	 * "[x]" gives "x" and "[]" gives ""; a lone "[" is kept as it is.
	 */
	private static String key(String part) {
		if (part.length() > 1 && part.charAt(0) == '[' && part.charAt(part.length() - 1) == ']')
			return part.substring(1, part.length() - 1);
		return part;
	}

	private synchronized TreeNode find(String path, boolean create) {
		TreeNode n = this;
		// A null or empty path is this node itself.
		if (path == null || path.isEmpty()) return n;
		// "a..b" gives an empty middle key, which is kept like any other.
		for (String p : path.split("\\.")) {
			String k = key(p);
			TreeNode c;
			// Each child map is guarded by its own node's lock.
			synchronized (n) {
				c = n._childs.get(k);
				if (c == null) {
					// A lookup without create stops at the first missing part and creates nothing.
					if (!create) return null;
					c = new TreeNode();
					n._childs.put(k, c);
				}
			}
			n = c;
		}
		return n;
	}

	public String get(String path) {
		TreeNode n = find(path, false);
		return n == null ? "" : n._value;
	}

	public void set(String path, String value) {
		// A null value is stored as "".
		find(path, true)._value = value == null ? "" : value;
	}

	public TreeNode node(String path) {
		return find(path, true);
	}

	public boolean has(String path) {
		return find(path, false) != null;
	}

	public synchronized void erase(String path) {
		int d = path.lastIndexOf('.');
		// Without a dot the child is removed from this node; a missing parent leaves the tree
		// unchanged.
		TreeNode p = d < 0 ? this : find(path.substring(0, d), false);
		if (p != null) synchronized (p) { p._childs.remove(key(path.substring(d + 1))); }
	}

	public synchronized void clear() {
		_childs.clear();
		_value = "";
	}

	public synchronized int size() {
		return _childs.size();
	}

	/** Child keys in insertion order (the argument is not used). */
	public synchronized List<String> enumerator(int flag) {
		return new ArrayList<>(_childs.keySet());
	}

	/** Copies the value and every child of src into this node, replacing same-named fields. */
	public void copy(TreeNode src) {
		// Copying onto itself would write into the map being read.
		if (src == null || src == this) return;
		_value = src._value;
		// The key list is a snapshot, so src may change during the copy.
		for (String k : src.enumerator(-1)) {
			TreeNode c = src._childs.get(k);
			// Recursive: nested children are merged into existing ones, not replaced as a whole.
			if (c != null) node("[" + k + "]").copy(c);
		}
	}

	public int getInt(String path) {
		try {
			// Fractions truncate toward zero, "3.9" to 3 and "-2.5" to -2; a missing or
			// non-numeric value gives 0.
			return (int) Double.parseDouble(get(path).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public float getFloat(String path) {
		return (float) getDouble(path);
	}

	public double getDouble(String path) {
		try {
			return Double.parseDouble(get(path).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	Object toObject() {
		// A leaf is its string value; a node with children leaves its own value out of the JSON.
		if (size() == 0) return _value;
		JSONObject o = new JSONObject();
		for (String k : enumerator(-1)) {
			try {
				o.put(k, _childs.get(k).toObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return o;
	}

	public String toJson() {
		Object o = toObject();
		// A lone leaf becomes a quoted JSON string.
		return o instanceof JSONObject ? o.toString() : JSONObject.quote((String) o);
	}

	public String saveJson() {
		return toJson();
	}
}
