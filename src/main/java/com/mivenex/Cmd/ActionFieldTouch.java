/*
 * Handles a tap on a bound control by either flipping its bound value between "1" and "0" or
 * writing the configured value. When trigger is "1", it writes trigger_event into the node and
 * sends the trigger. It always ends by answering the calling slot with 0. When bind is "dev", the
 * current device node replaces the passed node, so the trigger and the field update carry device
 * data.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * 点击控件操作
 * 
 * mode:switch-开关，切换绑定值；其他-写入value
bind:dev-使用当前设备数据
value:绑定数据
trigger:1-发送触发动作
trigger_id:触发动作id
trigger_event:触发事件
 */
public class ActionFieldTouch implements IAction{
	protected int _slot;
	protected int _vid;
	protected TreeNode _cfg;

	@Override
	public int execute(TreeNode context, TreeNode cfg, TreeNode node, int slot, int vid) {
		String mode = cfg.get("mode");
		String value = cfg.get("value");
		String bind = cfg.get("bind");
		// A null node is replaced so that the trigger branches can set trigger_event on it.
		if(node == null) node = new TreeNode();

		_cfg = cfg;
		if(bind.equals("dev")){
			if(UtilsField.curdev() != null) node = UtilsField.curdev();
		}
		
		if(mode.equals("switch")){ //switch，切换开关绑定值
			String key = ViewHelper.getBind(cfg);
			TreeNode dev = UtilsField.curdev();
			if(dev != null) dev.set("sw_sdt", "" + System.currentTimeMillis());
			// Only "1" becomes "0"; any other bound value, including an empty one, becomes "1".
			if(key.equals("1")){
				ViewHelper.setBind(_vid, cfg, "0");
				if(_cfg.get("trigger").equals("1")){				
				    node.set("trigger_event", _cfg.get("trigger_event"));
					ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), node);
				}
				UtilsField.sendUpdate(0, null);
			} else {
				ViewHelper.setBind(_vid, cfg, "1");
				if(_cfg.get("trigger").equals("1")){
					node.set("trigger_event", _cfg.get("trigger_event"));
					ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), node);
				}
				UtilsField.sendUpdate(0, null);
			}
		} else { //发送触发命令，更新相关绑定
			ViewHelper.setBind(_vid, cfg, value);
			if(_cfg.get("trigger").equals("1")){
				node.set("trigger_event", _cfg.get("trigger_event"));
				ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), node);
			}
			// The field update runs only when there is a current device, even if bind was not
			// "dev".
			if(UtilsField.curdev() != null){
				ViewHelper.updateField(vid, node);
			}
		}
		CmdHelper.sendMessage(slot, 0, null);
		return 0;
	}

	@Override
	public void finish(TreeNode context, TreeNode cfg) {
	}

	@Override
	public String type() {
		return "fldtouch";
	}
}
