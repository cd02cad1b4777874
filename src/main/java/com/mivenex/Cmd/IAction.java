package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

/**
 * One step of an action chain. execute gets the window's config, the step's config, the chain's
 * data, the step's slot and the view id; the step ends with CmdHelper.sendMessage(slot, ...).
 */
public interface IAction {
	int execute(TreeNode context, TreeNode cfg, TreeNode data, int slot, int vid);

	/**
	 * Called on the main thread when the step's slot ends, with the chain's data and the step's
	 * reply.
	 */
	void finish(TreeNode in, TreeNode data);

	String type();

	/** Told how a command that a step started went. */
	interface Delegate {
		void beginExecute(int oid, TreeNode data);

		void finishExecute(int oid, TreeNode data);

		void endExecute(int oid, TreeNode data);

		/**
		 * Command calls this with oid -1 and the failure reply instead of ending the chain.
		 */
		void exceptinExecute(int oid, TreeNode data);
	}
}
