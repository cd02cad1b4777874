/*
 * Holds the app's shared global state: static TreeNode trees for runtime values, devices,
 * configuration and transactions, along with the Bluetooth, BLE-send, iBeacon and language
 * helpers, all of which other code reads through static accessors. appStatus drives loading: -1
 * means not loaded, checkAppStatus then calls loadAppData, which marks it 1 and runs init to fill
 * the trees from XML through the shared LoadXml and to initialise Server from the loaded config.
 * Saving instance state resets appStatus to -1 and restoring reloads at once. updappcfg checks a
 * downloaded UI configuration against the app version and the stored UI version, then writes it to
 * the database on a background thread.
 */
package com.mivenex.Utils;

import android.util.Log;
import android.view.Gravity;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.UtilsIBeacon;
import com.mivenex.export.UtilsVar;

import org.altbeacon.beacon.logging.LogManager;

public class UtilsApp {
  
  public static TreeNode gsRuntime = new TreeNode();
  public static TreeNode gsDevices = new TreeNode();
  public static TreeNode gsState = new TreeNode();
  public static TreeNode gsSwap = new TreeNode();
  public static TreeNode gsCfg = new TreeNode();
  public static TreeNode gsAppCfg = new TreeNode();
  public static TreeNode gsTxnRecv = new TreeNode();
  public static TreeNode gsTxnSend = new TreeNode();
  public static TreeNode gsCache = new TreeNode();
  public static TreeNode gsTrans = new TreeNode();
  public static TreeNode gsEditDev = null;
  
  public static Lang gsLang = new Lang();
  public static BLESend gsBleSend = new BLESend();
  public static UtilsIBeacon gsIBeacon = new UtilsIBeacon();
  
  public static BluetoothControl gsBtCtrl = new BluetoothControl();	
  public static  BluetoothControl gsBtCtrl() { return gsBtCtrl; }
  public static  BLESend gsBleSend() { return gsBleSend;	}
  public static  UtilsIBeacon gsIbeacon() { return gsIBeacon; }
  public static  TreeNode gsRuntime() { return gsRuntime; }
  public static  TreeNode getDevices() { return gsDevices; }
  public static  TreeNode getState() { return gsState; }
  public static  TreeNode getCfg() { return gsCfg; }
  public static  TreeNode gsSwap() { return gsSwap; }
  public static  TreeNode gsAppCfg() { return gsAppCfg; }
  public static  TreeNode gsTxnRecv() { return gsTxnRecv; }
  public static  TreeNode gsTxnSend() { return gsTxnSend; }
  public static  TreeNode gsTxnCache() { return gsCache; }
  public static  TreeNode gsTrans() { return gsTrans; }
  
  //加载成功的配置版本
  public static String loadver = "";
  /**
   * Set to 1 at the start of init and back to 0 at its end.
   */
  public static int loading = 0;
  
  /**
   * -1 until loadAppData runs, then 1; onSaveInstanceState sets it back to -1.
   */
  public static int appStatus = -1;
  /**
   * Returns false when it had to load just now, true when data was already loaded.
   */
  public static boolean checkAppStatus() {
	  	if ( appStatus == -1 ) {
	  		loadAppData();
	  		LogManager.e("UtilsApp", "checkAppStatus");
	  		return false;
	  	}
	  	return true;
  }
    
  public static boolean loadAppData() {
	  	// The status is set before init runs, so a checkAppStatus call made during loading sees 1
	  	// and does not start a second load.
	  	appStatus = 1;
		gsAppCfg.set("actions.sys_load_init", "1");
		UtilsApp.init();
		return true;
  }
  
  public static LoadXml loadxml = new LoadXml();
  /**
   * Synchronized on the class, like checkInit. The skin is resolved before any XML is read, and
   * the application config is loaded before Server.init reads its "application.server" subtree.
   */
  public  static synchronized void init() {
	  loading = 1;
	  UtilsField.checkAppStatus();
	  
	  loadver = UtilsVar.cfgVer();
	  
	  initSkin();
	  loadxml.loadflst(gsFileList);
	  loadxml.loadflink(gsFileLink);
	  loadxml.loadapp(gsAppCfg);
	  loadxml.loadact(gsAppCfg);
	  loadxml.loadble(gsFileBle);

	  gsRuntime.set("app.version", Distribute.getAppVersion());
	  gsAppCfg.set("actions.sys_load_init", "1");

	  //服务接口
	  Server.init(gsAppCfg.node("application.server"));
	  
	  // 完成标记
	  loading = 0;
  }
  /**
   * Windows and language strings load only while the language map is empty; changLang reloads them
   * unconditionally.
   */
  public static void load() {
	  
	  if (gsLang._lang.size()==0) {
		  loadxml.loadwnd(gsAppCfg);
		  loadxml.loadlang(gsLang._lang);		  
	  }
  }
  public static TreeNode loadBLE() {
	  if (gsFileBle.size()==0) {
		  loadxml.loadble(gsFileBle);
	  }
	  return gsFileBle;
  }
  
  public String getFileLink(String name) {
	  return loadxml.getFileLink(name);
  }
  
  public static void changLang() {
	  loadxml.loadwnd(gsAppCfg);
	  loadxml.loadlang(gsLang._lang);
  }

  public static synchronized void checkInit() {
	  UtilsApp.checkAppStatus();
  }

  
  //更新UI配置缓存
  public static void updappcfg(final TreeNode cfg) {
	final MyDatabaseHelper db = DbUtil.getDatabase();

	//必须与应用版本号相同
	if (!cfg.get("node2").equals(Distribute.getAppVersion())) {
		UtilsTips.showTips("invalid appver:"+cfg.get("node2"));
		return;
	}
	if (!cfg.get("hver").equals(Distribute.distribute())) {
		UtilsTips.showTips("invalid hver:"+cfg.get("hver"));
		return;
	}
	//对比版本
	String cver = db.getValue("sys.appuiver");
	if (!cver.isEmpty() && Integer.parseInt(cver, 16) >= Integer.parseInt(cfg.get("sver"), 16)) {
		return;
	}
	//转圈
	CmdHelper.callAction("actions.sys.ui_update_loading", ViewHelper.initVid(), "");
	
	//启动线程函数
	new Thread(new Runnable() {
		public void run() {
		    TreeNode xmls = cfg.node("context");
		    for (String k : xmls.enumerator(-1)) {
		    	TreeNode el = xmls.node(k);
		    	// 兼容带 xml 子节点的配置
		    	if ( el.has("xml") ) {
		    		el = el.node("xml");
		    	}
		    	k += ".xml";
		    	// Key form is "cfgcache." + distribution + app version + "." + name + ".xml".
		    	String tmpk = "cfgcache." + Distribute.getDistribute() + Distribute.getAppVersion() + "." + k;
		    	db.setValue(tmpk, el.saveJson());
		    	// Each write is read back and compared; on a mismatch the spinner is hidden and
		    	// the thread stops before the version is saved.
		    	if (!db.getValue(tmpk).equals(el.saveJson())) {
	    			ToastUtil.makeText("UI更新 写入数据库失败", Gravity.TOP);
		    		CmdHelper.callAction("actions.sys.ui_update_hide", 0, "");
		    		return;
		    	}
				Log.i("lzhXml save", tmpk);
		    }
		    // The new UI version is stored only after every entry was written and verified, so a
		    // failed run is tried again by the next update.
		    db.setValue("sys.appuiver", cfg.get("sver"));
		    
			//隐藏转圈
			CmdHelper.callAction("actions.sys.ui_update_hide", 0, "");
		}
    }).start();	  
  }
  
  public static TreeNode gsFileLink = new TreeNode();
  public static TreeNode gsFileList = new TreeNode();
  public static TreeNode gsFileBle = new TreeNode();
  
  //-----皮肤设备标准，可能不一样------
  private static String _skin;
  private static String _lang;
  public static void setSkin(String id) {
	  _skin = id;
	  ImageLoader.setSkin(id);
  }
  /**
   * Only when no skin is set yet, the skin id is read with default "0" and the language taken from
   * Distribute.
   */
  public static void initSkin() {
	  if (_skin == null || _skin.isEmpty()) {
		  _skin = DataHelper.getcfg("config.setting.skin_id", "0");
		  _lang = Distribute.getLanguage();
	  }
  }
  
  public static boolean loadFileWidget(TreeNode wdg, String name) {
	  initSkin();
	  
	  // Only the text after the last dot is used, so "main.home" loads "home"; a name without a
	  // dot is used whole.
	  int d =  name.lastIndexOf(".");
	  String skinName = name;
	  if (d >= 0) {
		  skinName = name.substring(d+1);
	  }
	  
	  return loadxml.loadWidget(wdg, skinName);
  }
  
  public static void onSaveInstanceState() {
	    appStatus = -1;
  } 

  public static void onRestoreInstanceState() {
		loadAppData();
  }
  
  public static void upduicfg(TreeNode cfg) {
  }
  public static void checkLoading() {
  }
  

  // 当进入合成窗口但未加载时，暂时不处理
  public static boolean checkWnd() {
	  return false;
  }  	
  
  public static boolean _debug = false;
}
