package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/** Turns a view's field into text and back, registered with MyApplication.initFormatter. */
public interface IFormatter {
	String get(TreeNode node, TreeNode data);

	/**
	 * Writes value back into data, the reverse of get.
	 */
	void set(TreeNode node, TreeNode data, String value);
}
