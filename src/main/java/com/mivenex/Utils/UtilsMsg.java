package com.mivenex.Utils;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;

/** Ends a waiting request with an error code. */
public class UtilsMsg {
	public static void response(CmdRequest req, int mode, String code) {
		if (req != null) response(req._slot, mode, code);
	}

	/** The slot gets -1 and a reply holding the code; mode is the request's display mode. */
	public static void response(int slot, int mode, String code) {
		TreeNode rsp = new TreeNode();
		UtilsField.setRetCode(rsp, code);
		CmdHelper.sendMessage(slot, -1, rsp);
	}
}
