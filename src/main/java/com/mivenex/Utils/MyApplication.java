/*
 * Acts as the process-wide application object: only in the main process it starts shared helpers,
 * tracks foreground/background state and brings up BLE and beacon scanning. Scan results arrive in
 * onNonBeaconLeScan, which records when each named device was seen. If a BleCallback is
 * registered, results go to it; otherwise BluetoothControl connects once the same name has been
 * seen twice. A check thread, started and restarted through checkThread, ticks every 500 ms to
 * drive BLESend, refresh fields and look for a classic Bluetooth device. Scan start, stop and
 * restart work on the shared beaconManager and region created by initBle, and fall back to initBle
 * while either is missing.
 */
package com.mivenex.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.mivenex.Activity.AppForeBackStatusCallback;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.IData;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.export.UtilsVar;
import com.mivenex.push.PushUtils;

import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public class MyApplication extends MultiDexApplication implements BootstrapNotifier, NonBeaconLeScanCallback, BeaconConsumer {
	/**
	 * Set in the constructor and again in onCreate; checkThread locks on it and bind/unbind pass
	 * it as the BeaconConsumer.
	 */
	protected static MyApplication mInstance;
	private AppForeBackStatusCallback _forcebackground;
	private long mLastTime=0l;
	public static boolean gsActive=false;
	/**
	 * -1 marks the initial or recycled state; onLowMemory and the two heaviest trim levels reset
	 * it to -1 so getAppRestart reports true again.
	 */
	public static int appStatus=-1;
	private Thread mCheckThread;
	private BleCallback _blecb;
	CmdBuilder cmdbuild;
	private BackgroundPowerSaver backgroundPowerSaver;
	private RegionBootstrap regionBootstrap;
	private BeaconManager beaconManager;
	MediaUtil mutils;
	public static boolean initbugly=false;
	Timer  mTimer=null;
	int _locked=0;
	private BluetoothLeService _bleSrv;
	private boolean _initble=false;
	private long lastime=0;
	private String ble_tid;
	private int retry=1;
	private int delay=1000;
	private Region region;
	private Intent intent;
	private int _init=1;
	/**
	 * _stimer is the heartbeat written by the check thread on each tick, and _updimer is the time
	 * of its last field refresh.
	 */
	private long _stimer=0,_updimer=0;
	/**
	 * _sseq is the generation number that lets a newer check thread retire older ones; _lseq
	 * counts ticks across all threads.
	 */
	private long _sseq=0, _lseq=0;
	/**
	 * Maps a device address to the last time in ms it was seen with a non-empty name; a repeat
	 * sighting overwrites the earlier time.
	 */
	private Map<String,Long> _btscans = new TreeMap<>();
	private long _ldisconn=0;
	public void setBleConn(long dt){
		lastime=dt;
	}
	/**
	 * Returns 0 for an address never recorded, so callers can compare the result against a time
	 * window.
	 */
	public long getBleOnline(String addr){
		if(_btscans.containsKey(addr))
			return _btscans.get(addr);
		else
			return 0;
	}
	public MyApplication(){
		ble_tid="";
		mInstance=this;
	}
	public Class getMainClass(){
		return MainActivity.class;
	}
	public boolean getAppRestart(){
		return appStatus == -1;
	}
	public void setAppStatus(int appStuts) {
		this.appStatus = appStuts;
	}
	public class  AppStatus{
		public final static int STATUS_RECYCLE=-1;//初始化状态
		public final static int STATUS_NORMAL=1;//正常状态
	}
	/**
	 * 启动定时检查线程,每500毫秒处理一次蓝牙状态
	 */
	public void checkThread(){
		if(mInstance==null) return;
		synchronized (mInstance) {
			long dt = System.currentTimeMillis();
			// A live heartbeat under 1.5 s old means the thread is running; between 1.5 and 2 s
			// neither branch acts, e.g. a gap of 1800 ms with a thread present does nothing.
			if (mCheckThread != null && dt - _stimer < 1500) return;
			// On the first call _stimer is 0, so the gap is larger than 2000 and a thread is
			// always started.
			if (dt - _stimer > 2000) {
				// Bumping the generation makes any older thread's loop test fail after its current
				// sleep, so at most one thread keeps looping; the new thread captures the new
				// value in seq.
				_sseq++;
				mCheckThread = new Thread() {
					public long seq=_sseq;
					public void run() {
						while (seq == _sseq || _sseq == 0) {
							_stimer = System.currentTimeMillis();
							BLESend.checkThread();
							// Field refresh runs at most once every 3 s of ticks and is skipped
							// while the app is in the background.
							if (_stimer - _updimer > 3000l) {
								_updimer = _stimer;
								if (!UtilsField.background())
									ViewHelper.updateField(0, null);
								else
									LogManager.e("ontimer", "" + isBackground());
							}
							_lseq++;
							// Every third 500 ms tick, about every 1.5 s, checks for a classic
							// Bluetooth device for the current tid and connects when one is
							// returned.
							if (_lseq % 3 == 0) {
								LogManager.e("ontimer", "classic ble");
								BluetoothDevice dev=BluetoothControl.isConnectClassicBT(UtilsField.tid());
								if(dev!=null) {
									BluetoothControl.connect(dev);
								}
							}
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
				mCheckThread.start();
			}
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs in every process of the app; matching the process name against packName
		// limits the setup below to the main process.
		String pstr=Utils.getProcessName(MyApplication.this,android.os.Process.myPid());
		if(pstr!=null) {
			Log.e("processName", pstr);
			if(pstr.equals(packName())) {
				//APP状态监听
				UtilsApp.checkAppStatus();
				//检测域名是否可用
				Server.checkDomain();
				// The thread is started before mInstance is reassigned; this works because the
				// constructor has already set mInstance, which checkThread needs as its lock.
				checkThread();
				mInstance = this;
				mutils = new MediaUtil(this);
				SpUtil.getInstance().init(mInstance);
				DbUtil.getInstance();
				cmdbuild = new CmdBuilder(this);

				_forcebackground = new AppForeBackStatusCallback();
				//注册app前后台切换
				registerActivityLifecycleCallbacks(_forcebackground);
				//注册第三方接口
				PushUtils.initApplication(mInstance);
				// If initBle throws, _initble is cleared so a later initBle call runs the setup
				// again.
				try {
					initBle();
				}catch (Exception ex){
					ex.printStackTrace();
					_initble=false;
				}
			}
		}
		Log.e("lzhtime2", "" + System.currentTimeMillis());
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogManager.e("memory","onLowMemory");
		appStatus=-1;
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Lighter trim levels leave appStatus unchanged.
		if(level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {
			appStatus=-1;
			LogManager.e("tmemory"+level,"onTrimMemory");
		}
	}
	public static MyApplication getInstance() {
		return mInstance;
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		BluetoothControl.unregisterReceiver(MyApplication.getInstance());
		DbUtil.getInstance().clear();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	//是否运行在后台
	public static boolean isBackground(){
		// Reports background until onCreate has registered the lifecycle callback, including in
		// non-main processes.
		if(getInstance()._forcebackground!=null){
			return getInstance()._forcebackground.isBackground();
		}
		return true;
	}
	//手动设置运行前台
	public static void setForceground(){
		if(getInstance()._forcebackground!=null){
			getInstance()._forcebackground.setForceground();
		}
	}
	public void loadThird(){
		try {
			initBugly();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	public void onSaveInstanceState(Bundle savedInstanceState){
		ImageLoader.clear();
		UtilsApp.onSaveInstanceState();
		UtilsField.onSaveInstanceState();
	}
	public void onRestoreInstanceState(Bundle savedInstanceState){
		onRestoreInstanceState();
	}
	public void onRestoreInstanceState(){
		UtilsField.onRestoreInstanceState();
		UtilsApp.onRestoreInstanceState();
	}
	/**
	 * Synchronized with an _initble guard, so the full setup runs once. The auto-connect check
	 * runs only for PKE or shake mode.
	 */
	public synchronized void initBle(){
		if(_initble) return;
		initAltBle();
		if(UtilsField.isBlePke() || UtilsField.isShake()) {
			BluetoothControl.checkAutoConnect();
		}
	}
	private void initAltBle() {
		// Reached when an earlier pass created the manager but _initble was cleared again. The
		// manager is then only rebound and monitoring restarted, with the old notifiers removed
		// first.
		if (beaconManager != null) {
			beaconManager.removeAllRangeNotifiers();
			beaconManager.removeAllMonitorNotifiers();
			try {
				region = new Region("com.mivenex." + Distribute.getDistribute(),null, null, null);
				try {
					beaconManager.bind(mInstance);
					beaconManager.setNonBeaconLeScanCallback(mInstance);
					beaconManager.startMonitoringBeaconsInRegion(region);
				}catch (Exception ex){
					ex.printStackTrace();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return;
		}
		// The flag is set before the steps that can throw, so a failure inside the try below still
		// counts BLE as initialized.
		_initble=true;
		UtilsField.updateBtSt();
		_bleSrv = new BluetoothLeService();
		BluetoothControl.init();
		BluetoothControl.checkBLE(this);
		BluetoothControl.registerReceiver(this);
		beaconManager = BeaconManager.getInstanceForApplication(this);
		// The default parsers are replaced only when a layout is configured; RSSI is then averaged
		// over samples that expire after 2000 ms.
		if (!UtilsField.ibeaconLayout().isEmpty()) {
			Log.e("lzhibeaon", UtilsField.ibeaconLayout());
			beaconManager.getBeaconParsers().clear();
			beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
			BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
			RunningAverageRssiFilter.setSampleExpirationMilliseconds(2000l);
		}
		try {
			// With all identifiers null the region matches every beacon the parsers accept; its
			// name is a fixed prefix plus the distribute suffix.
			region = new Region("com.mivenex." + Distribute.getDistribute(),null, null, null);
			// Foreground scanning runs 5000 ms scans with 1000 ms gaps.
			beaconManager.setForegroundBetweenScanPeriod(1000);
			beaconManager.setForegroundScanPeriod(5000);
			Intent intent = new Intent(MyApplication.getInstance().getApplicationContext(), BeaconService.class);
			MyApplication.getInstance().getApplicationContext().startService(intent);
			beaconManager.bind(mInstance);
			beaconManager.setNonBeaconLeScanCallback(MyApplication.this);
			beaconManager.startMonitoringBeaconsInRegion(region);
			beaconManager.setEnableScheduledScanJobs(false);
			beaconManager.setBackgroundMode(false);
			// Called last, after binding, so it can decide whether to switch scanning to the
			// foreground-notification service.
			setBleBgForce();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		LogManager.setVerboseLoggingEnabled(true);
	}
	long _tblescan=0;
	public void restartBleScan(){
		long dt=System.currentTimeMillis();
		// Restarts less than 2 s after the last accepted one are ignored; _tblescan is updated
		// only once the manager exists.
		if(dt - _tblescan < 2000){
			return;
		}
		if(beaconManager==null){
			initBle();
			return;
		}
		_tblescan=dt;
		try {
			beaconManager.stopMonitoringBeaconsInRegion(region);
			// Monitoring resumes 200 ms later on the main looper; if stopping throws, the error is
			// swallowed and no restart is scheduled.
			final Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						beaconManager.startMonitoringBeaconsInRegion(region);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			},200);
		}catch (Exception ex){
		}
	}
	public void stopBleScan(){
		if(beaconManager==null || region==null){
			initBle();
			return;
		}
		try {
			beaconManager.stopMonitoringBeaconsInRegion(region);
		}catch (Exception ex){
		}
	}
	public void startBleScan(){
		if(beaconManager==null || region==null){
			initBle();
			return;
		}
		try {
			beaconManager.startMonitoringBeaconsInRegion(region);
		}catch (Exception ex){
		}
	}
	public static void startBleBgForce(){
		getInstance().setBleBgForce();
	}
	public void setBleBgForce(){
		// Does nothing until both the main activity configuration and the beacon manager exist.
		if(ConfigActivity._mainAct==null) return;
		if(beaconManager==null) return;
		// The notification service is used only when both bleForeground and btpke hold; otherwise
		// foreground scanning is turned off, with the same unbind/bind ordering.
		if(UtilsField.bleForeground() && UtilsField.btpke()){
			setForcegroundService();
		}else {
			beaconManager.unbind(mInstance);
			beaconManager.disableForegroundServiceScanning();
			beaconManager.bind(mInstance);
		}
	}
	public static void startForcegroundService(){
		getInstance().setForcegroundService();
	}
	public void setForcegroundService(){
		if(!UtilsField.bleForeground()) return;
		if(beaconManager==null) return;
		if(ConfigActivity._mainAct==null) return;
		try {
			// From API 26 a notification needs a channel, so channel "1" is created with high
			// importance; older releases build the notification without one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				Notification.Builder builder = new Notification.Builder(MyApplication.getInstance());
				builder.setSmallIcon(ConfigActivity._mainAct.getIcon());
				builder.setContentTitle(Lang.get("lang.tips.blefore"));
				String channelId = "1";
				String channelName = "com.mivenex." + Distribute.getDistribute();
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
				NotificationManager notificationManager = (NotificationManager) MyApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId(channelId);
				Intent intent = new Intent(MyApplication.getInstance(), ConfigActivity._mainAct.getMainClass());
				builder.setContentIntent(PendingIntent.getActivity(MyApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				// The library takes the notification only while no consumer is bound.
				beaconManager.unbind(mInstance);
				beaconManager.enableForegroundServiceScanning(builder.build(), 6366038);
				beaconManager.bind(mInstance);
			} else {
				Notification.Builder builder = new Notification.Builder(MyApplication.getInstance());
				builder.setSmallIcon(ConfigActivity._mainAct.getIcon());
				Intent intent = new Intent(MyApplication.getInstance(), ConfigActivity._mainAct.getMainClass());
				builder.setContentIntent(PendingIntent.getActivity(MyApplication.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				beaconManager.unbind(mInstance);
				beaconManager.enableForegroundServiceScanning(builder.build(), 6366038);
				beaconManager.bind(mInstance);
			}
		}catch(NullPointerException ex){
			ex.printStackTrace();
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
	public void reinitBle(){
		if(beaconManager==null) return;
		// Moves lastime back 500 ms, so the 1300 ms gate in onNonBeaconLeScan opens 800 ms from
		// now instead of 1300.
		lastime=System.currentTimeMillis()-500;
	}
	public void setConnected(){
	}
	/**
	 * Clearing ble_tid means the next device again needs two sightings before a connect.
	 */
	public void onDisconnect(){
		retry=0;
		ble_tid="";
	}
	public void setBleConTID(String tid) {
		this.ble_tid=tid;
	}
	public void reStartApp(){
	}
	@Override
	public void didEnterRegion(Region region) {
		Log.e("lzhIBeacon", "didEnterRegion");
	}

	@Override
	public void didExitRegion(Region region) {
		Log.e("lzhIBeacon","didExitRegion");
	}

	@Override
	public void didDetermineStateForRegion(int state, Region region) {
		Log.e("lzhIBeacon","didDetermineStateForRegion");
	}
	public interface BleCallback{
		void addBle(String name,String mac);
	}
	/**
	 * A non-null callback starts monitoring; while it is set, scan results go only to the callback
	 * and no connection is attempted.
	 */
	public void setBleCallback(BleCallback cb){
		_blecb=cb;
		if(cb!=null){
			startBleScan();
		}
	}
	public void onSacnStart(){
	}
	public void onConnecting(){
	}
	//连接上后调用
	public void onConnected(){
	}
	//取消连接
	public void setDisconnect(){
	}

	@Override
	public void onBeaconServiceConnect() {

	}
	public void onBleStopScan(){
	}
	public void setBtIdle(long tid) {
		BluetoothControl.disconnect();
	}
	public boolean lockBle(){
		return false;
	}

	/**
	 * 扫描到非beacon蓝牙设备时,记录设备并在第二次发现同名设备时发起连接
	 * @param device
	 * @param rssi
	 * @param scanRecord
	 */
	@Override
	public void onNonBeaconLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		long dt=System.currentTimeMillis();
		// Every scan result also revives the check thread if its heartbeat has stalled.
		checkThread();
		if(device==null) return;
		if(_blecb!=null) {
			_blecb.addBle(device.getName(), device.getAddress());
			return;
		}
		String name = device.getName();
		// Unnamed devices are neither recorded nor connected.
		if(name == null || name.isEmpty()) return;
		_btscans.put(device.getAddress(), dt);
		if (BluetoothControl.checkDevice(device)) {
			LogManager.e("find ble",device.getAddress() + "="+device.getName());
			// Example: lastime is 0, and a device named "A" is seen at t=10000: ble_tid becomes
			// "A" and the method returns; a second sighting of "A" at t=10100 passes the gate and
			// connects, setting lastime to 10100, so the next connect is possible only after
			// t=11400.
			if (UtilsField.supportBtBle() && dt - lastime > 1300) {
				if (!ble_tid.equals(name)) {
					ble_tid = name;
					return;
				}
				retry++;
				lastime = dt;
				LogManager.e("device", "connect to"+ device.getAddress() + "="+device.getName());
				// The scan record and MAC are stored before connect() is called without arguments.
				BLESend.scanRecord = scanRecord;
				UtilsVar.setBTMac(UtilsField.tid(), device.getAddress());
				setConnected();
				BluetoothControl.connect();
			}
		}
		// While a connection exists, each named device that reaches this point is passed to
		// checkDevice again.
		if(BluetoothControl.isConnected()) {
			BluetoothControl.checkDevice(device);
		}
	}

	public static boolean isActivie(){
		return gsActive;
	}
	public void initBugly(){
		// The config entry is read on every call, but initbugly is set before the empty check, so
		// later calls always return early.
		String _bugly_id = UtilsApp.gsAppCfg().get("application.third.bugly.android");
		if(initbugly) return;
		initbugly=true;
		if(_bugly_id.isEmpty()) return;
	}
	public static boolean isScreenOn() {
		// Needs mInstance to be set; returns false when no PowerManager is available.
		PowerManager pm = (PowerManager) mInstance.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn=false;
		if (pm!=null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				isScreenOn = pm.isScreenOn();
			} else {
				isScreenOn = pm.isInteractive();
			}
		}
		return isScreenOn;
	}
	public String packName(){
		// Subclasses override distribute(); with the base empty string the main-process name is
		// just "com.mivenex.".
		return "com.mivenex."+distribute();
	}
	public String distribute(){
		return "";
	}
	/**
	 * initAction, initController and initViewCreateor do nothing in this class and leave the given
	 * maps unchanged.
	 */
	public void initAction(TreeMap<String,Class> actionMap){

	}
	public void initController(TreeMap<String, ControllerHelper.CfgCreator> controllerCreator){

	}
	public void initViewCreateor(Map<String, Class> viewCreatorMap){

	}
	public static void initFormatter(Map<String, IFormatter> map){
	}
	public static void initData(Map<String, IData> map){
	}

}
