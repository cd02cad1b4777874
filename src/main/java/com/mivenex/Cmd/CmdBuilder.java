package com.mivenex.Cmd;

import android.content.Context;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/** Builds the server's JSON request: sys_head (code, tid, uid, ssk) and body (the keys). */
public class CmdBuilder {
	static Context _ctx;

	public CmdBuilder(Context ctx) {
		_ctx = ctx;
	}

	/**
	 * The keys go under body; e.g. trcd "X" gives
	 * {"sys_head":{"code":"X","tid":..,"uid":..,"ssk":..},"body":{..keys}}.
	 */
	public static String getTcp(String trcd, TreeNode keys) {
		TreeNode rq = new TreeNode();
		rq.set("sys_head.code", trcd);
		rq.set("sys_head.tid", UtilsField.tid());
		rq.set("sys_head.uid", UtilsField.uid());
		rq.set("sys_head.ssk", UtilsField.ssk());
		rq.node("body").copy(keys);
		return rq.toJson();
	}
}
