/*
 * Shows a modal dialog for the current command slot. It is either a text-input dialog whose texts
 * come from Lang keys built on the info prefix, or a dialog built from a named widget in the app
 * config. The dialog lives in one static field shared by all instances, so opening a new one or
 * calling closeWnd dismisses the previous one. In the input dialog, OK stores the entered text
 * under a Lang-named field and answers the slot with 0. Cancel, an empty entry or any key answers
 * with -1. Mode "close" only answers 0 without showing anything.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

/**
 * 可编辑对话框
 * 
 * lang:
 * xx.field: app中字段名称
 * xx.label: label描述
 * xx.title: 标题
 * xx.ok: ok
 * xx.cancel: cancel
 * xx.unit: 字段单位
 * xxmultiply: 乘
 * 
 * mode:
 * "close":关闭
 * 
 * widget:cfgname
 */
public class ActionMngInput implements IAction, IAction.Delegate {
	protected int _slot;
	protected TreeNode _cfg;
	/**
	 * Node that receives the entered value on OK; it is passed to execute as map.
	 */
	protected TreeNode _map;
	
	EditText edit;
	Handler slotResultHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg){
        	CmdHelper.sendMessage(_slot, -1, null);
        }
	};
	DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {	
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { 
            // Any key, not only Back, dismisses the dialog and answers the slot as cancel does.
            loadingDialog.dismiss();
            UtilsDialog.hideWaiting();
            CmdHelper.sendMessage(_slot, -1, null);
            return true;
        } 
    }; 
	/**
	 * Static, so only one dialog exists at a time across all instances and closeWnd can reach it.
	 */
	private static Dialog loadingDialog ;
    /**
     * Does nothing when no dialog is open.
     */
    public static void closeWnd(){
        if(loadingDialog != null){
        	loadingDialog.dismiss();
        	loadingDialog = null;
        }
    }
    private static int lastslot;
	@Override
	public int execute(TreeNode context, TreeNode cfg, TreeNode map, int slot, int vid) {
		String info = cfg.get("info");
		String mode = cfg.get("mode");

		_cfg = cfg;
		_slot = slot;
		_map = map;
		// Any open dialog is dismissed first, including for mode "close", so that mode also shuts
		// the current dialog.
		if(loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		if(mode.equals("close")){
			CmdHelper.sendMessage(_slot, 0, null);
		} else {
			// An empty widget setting selects the text-input dialog; otherwise widget names the
			// config node to render.
			if(cfg.get("widget").isEmpty()){
				createLoadingDialog(info);
			} else {
				createLoadingDialog2(cfg, vid);
				UtilsField.sendUpdate(0, null);
			}
			// lastslot keeps the slot of the most recently shown dialog.
			lastslot = slot;
		}
		return 0;
	}

	public Dialog createLoadingDialog(String info) {
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		View v = inflater.inflate(R.layout.dialog_input, null);// 得到加载view
		RelativeLayout layout = v.findViewById(R.id.dialog_view);// 加载布局
		Button ok = v.findViewById(R.id.ok);
		Button cancel = v.findViewById(R.id.cancel);
		TextView tvLabel = v.findViewById(R.id.label);// 提示文字
		TextView tvUnit = v.findViewById(R.id.unit);// 提示文字
		TextView tvTitle = v.findViewById(R.id.title);// 提示文字
		
		edit = v.findViewById(R.id.editText);
		
		ok.setText(Lang.get(info+".ok"));
		cancel.setText(Lang.get(info+".cancel"));
		tvUnit.setText(Lang.get(info+".unit"));
		tvTitle.setText(Lang.get(info+".title"));
		tvLabel.setText(Lang.get(info+".label"));
		
        // 创建自定义样式dialog
		loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		// Back cannot cancel the dialog, so the dlbBack key listener is the key path that answers
		// the slot.
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));// 设置布局
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	loadingDialog.dismiss();
            	// An empty entry is treated as cancel: the waiting indicator is hidden and the
            	// slot gets -1.
            	if(!edit.getText().toString().isEmpty()){
            		String f = Lang.get(info+".field");
            		String val = edit.getText().toString();
            		// The raw text is kept in the swap node under the field name, before any
            		// scaling.
            		UtilsApp.gsSwap().set(f, val);
            		// The factor key has no dot, so it is info followed directly by "multiply".
            		// When it is set, _map gets the product as a float string; for example, entry
            		// "2.5" with factor "10" gives "25.0". Text that Float.parseFloat cannot read
            		// throws NumberFormatException here.
            		if(!Lang.get(info+"multiply").isEmpty()){
            			if(val.isEmpty()){
            				_map.set(f, "0");
            			} else {
            				_map.set(f, ""+ Float.parseFloat(val) * Float.parseFloat(Lang.get(info+"multiply")));
            			}
            		} else {
            			_map.set(f, val);
            		}
		        	CmdHelper.sendMessage(_slot, 0, null);
            	} else {
            		UtilsDialog.hideWaiting();
		        	CmdHelper.sendMessage(_slot, -1, null);
            	}
            }
        });
        
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	loadingDialog.dismiss();
            	UtilsDialog.hideWaiting();
	        	CmdHelper.sendMessage(_slot, -1, null);
            }
        });
		loadingDialog.setOnKeyListener(dlbBack);
        // show is posted to the UI thread, so it may run after this method has already returned
        // the dialog.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
		
        return loadingDialog;

	}
	public Dialog createLoadingDialog2(TreeNode cfg, int vid) {
		String w = cfg.get("widget");
		TreeNode widget = UtilsApp.gsAppCfg().node(w);
		
		LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
		View v = inflater.inflate(R.layout.dialog_empty, null);// 得到加载view
		RelativeLayout layout = v.findViewById(R.id.dialog_view);// 加载布局
		RelativeLayout ctx = v.findViewById(R.id.context_layout);
		// ViewHelper.createView fills content from the widget node; content's _iw and _ih then
		// size the dialog window.
		MyRelativeLayout content = new MyRelativeLayout(MainActivity.topActivity());
		
		//构造解析后的视图结构
		ViewHelper.createView(widget, content, widget, vid);
		ctx.addView(content);
		
        // 创建自定义样式dialog
		loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
		loadingDialog.setCancelable(false);// 不可以用“返回键”取消
		// Touching outside closes this dialog only when cancelable is "1"; unlike the input
		// dialog, no key listener is attached here.
		loadingDialog.setCanceledOnTouchOutside(cfg.get("cancelable").equals("1"));
		loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));// 设置布局
		Window window = loadingDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = content._iw;
        lp.height = content._ih;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });
		
        return loadingDialog;
	}
	
	@Override
	public void beginExecute(int execid, TreeNode info){}

	@Override
	public void exceptinExecute(int execid, TreeNode info){}

	@Override
	public void endExecute(int i, TreeNode node) {
	}

	@Override
	public void finishExecute(int i, TreeNode node) {
	}

	@Override
	public void finish(TreeNode context, TreeNode cfg) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
