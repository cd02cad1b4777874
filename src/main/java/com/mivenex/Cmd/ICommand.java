/*
 * Contract for something that sends a transaction: send takes the code, data, config, slot and
 * view id.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/** Something that sends a transaction. */
public interface ICommand {
	int send(String trcd, TreeNode data, TreeNode cfg, int slot, int vid);

	void onRequestCompleted(int retCode, String trcd);

	void setDelegate(IAction.Delegate delegate);
}
