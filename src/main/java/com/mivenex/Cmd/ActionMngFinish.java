/*
 * Closes the current screen. With popall "1" it returns to the main screen; with mode "widget" it
 * removes the widget of the top activity; otherwise it pops the top controller. When
 * UtilsField.bleMode() is true, nothing is closed. Every path answers the slot with 0.
 */
package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * 关闭当前界面
 * popall			1:回到主界面
 * mode				widget:移除控件,其他:弹出当前界面
 */
public class ActionMngFinish implements IAction,IAction.Delegate{
	protected int _slot;
	protected int _slot2;
	protected TreeNode _cfg;
	
	@Override
	public int execute(TreeNode context, TreeNode cfg, TreeNode node, int slot, int vid) {
		if(UtilsField.bleMode()){
			CmdHelper.sendMessage(slot, 0, null);
			return 0;
		}
		if(cfg.get("popall").equals("1")){
			ControllerHelper.showMain();
			CmdHelper.sendMessage(slot, 0, null);
		} else {
			String m = cfg.get("mode");
			if(m.equals("widget")){
				ConfigActivity.topActivity().removeWidget();
			} else {
				ControllerHelper.popControler(true);
			}
			CmdHelper.sendMessage(slot, 0, null);
		}
		return 0;
	}
	
	/**
	 * Passes the message code and result on to the slot held in _slot2.
	 */
	@Override
	public void exceptinExecute(int msg, TreeNode res){
		CmdHelper.sendMessage(_slot2, msg, res);
	}

	@Override
	public void beginExecute(int execid, TreeNode info){}

	@Override
	public void endExecute(int execid, TreeNode info)
	{
	}

	@Override
	public void finishExecute(int execid, TreeNode info)
	{
	}

	@Override
	public void finish(TreeNode context, TreeNode cfg) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
