/*
 * Opens the dialer with a phone number taken, in order, from the number setting, then from the
 * node field named by field, then from the control's bound value. If all three are empty, nothing
 * opens. The slot is always answered with 0.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * 拨打电话
参数：
number	号码
field	字段，号码为空时从该字段读取号码
号码仍为空时使用绑定值
 */
public class ActionMethodCallPhone implements IAction{
	protected int _slot;
	protected TreeNode _cfg;
	
	@Override
	public int execute(TreeNode context, TreeNode cfg, TreeNode node, int slot, int vid) {
		String number = cfg.get("number");
		String field = cfg.get("field");
		if(number.isEmpty() && !field.isEmpty()){
			number = node.get(field);
		}
		if(number.isEmpty() && ViewHelper.hasBind(cfg)){
			number = ViewHelper.getBind(cfg);
		}
		if(!number.isEmpty()){
			// ACTION_DIAL only fills the number into the dialer; the user still has to place the
			// call.
			Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+ number));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ConfigActivity.topActivity().startActivity(intent);
		}
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void finish(TreeNode context, TreeNode cfg) {
	}

	@Override
	public String type() {
		return null;
	}
}
