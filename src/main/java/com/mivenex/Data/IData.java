package com.mivenex.Data;

import com.mivenex.Utils.TreeNode;

/** A named source of a view's value, registered with MyApplication.initData. */
public interface IData {
	/**
	 * Called with the view's config node, the data node and the field to read.
	 */
	String get(TreeNode node, TreeNode data, String field);
}
