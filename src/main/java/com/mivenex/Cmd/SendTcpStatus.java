package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/** A status from the key module: into the current device's lloc, the shown views and the log. */
public class SendTcpStatus {
	public static void onStatusBt(TreeNode lloc) {
		TreeNode dev = UtilsField.curdev();
		// Without a current device the status still refreshes the views and the log.
		if (dev != null) dev.node("lloc").copy(lloc);
		UtilsField.sendUpdate(0, null);
		ActionBleSync.addStatus(ActionBleSync._lcmd.get("trcd"));
	}
}
