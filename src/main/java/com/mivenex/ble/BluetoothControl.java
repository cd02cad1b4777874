/*
 * Keeps the app's BLE link to the current device: it picks GATT UUIDs from app config, checks
 * permissions and the adapter, asks the shared BluetoothLeService to connect, and binds the
 * characteristics it discovers. Broadcasts from the service pass through mGattUpdateReceiver.
 * Connect marks the device online, disconnect clears the bound characteristics,
 * services-discovered runs displayGattServices, and incoming data is posted to the main thread for
 * BLESend. Outgoing config strings are written in 40-character chunks with a pause between writes.
 * State is shared through the instance from gsBtCtrl() and through static fields such as the UUID
 * strings and send timestamps.
 */
package com.mivenex.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsBt;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsVar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.altbeacon.beacon.logging.LogManager;

import static com.mivenex.Utils.UtilsApp.gsBtCtrl;

/**
 * Instance fields hold the live service, adapter and bound characteristics, but the static methods
 * reach them through gsBtCtrl() rather than through this, so they act on whichever instance that
 * returns.
 */
public class BluetoothControl {
    public final static String TAG = "BluetoothControl";

    final static int CMD_UNKNOWN = 0;
    final static int CMD_WAIT = 1;
    final static int CMD_LOGIN = 2;
    final static int CMD_GET_PASWD = 3;
    final static int CMD_SET_PASWD = 4;
    final static int CMD_SET_NAME = 5;
    final static int CMD_FIND_BEGIN = 6;
    final static int CMD_FIND_END = 7;

    public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Defaults in use until init() overwrites them from the device's config node; UUID_SERVICE and
     * UUID_WRITE below are parsed from these values when the class loads.
     */
    public static String MY_SERVICE_UUID_SERVICE = "0000FFE0-0000-1000-8000-00805F9B34FB";
    public static String MY_SERVICE_UUID_WRITE = "0000FFE1-0000-1000-8000-00805F9B34FB";
    public static String MY_SERVICE_UUID_CTRL = "0000FFE2-0000-1000-8000-00805F9B34FB";
    /**
     * init() never reassigns this one; displayGattServices only checks that it is non-empty.
     */
    public static String MY_SERVICE_UUID_READ = "0000FFE1-0000-1000-8000-00805F9B34FB";
    /**
     * An empty NOTI string selects the mode where notifications are enabled on the ctrl
     * characteristic itself. sendCfg then needs only the write characteristic, not a separate
     * notify characteristic.
     */
    public static String MY_SERVICE_UUID_NOTI = "";
    public static String MY_SERVICE_UUID_KEY = "";
    public static String MY_SERVICE_UUID_MODE = "";

    /**
     * Builds a config path from the first five characters of dtype. In BLE mode "AB123" gives
     * "application.btble.AB.123". Otherwise a "CY" prefix gives the fixed node
     * "application.btble.CY". "OF1..." gives "OF.BT", "OF2x..." gives "OF.2x", and any other
     * prefix such as "AB3..." gives "application.btble.AB.3".
     */
    public static TreeNode bleCfg(TreeNode dev) {
        if(dev != null) {
            String dt = dev.get("dtype");
            // Five characters are the minimum the BLE-mode slice substring(2, 5) needs, so shorter
            // types get no config at all.
            if(dt.length() < 5) return null;
            String v = dt.substring(0, 2);

            if(UtilsField.bleMode()) {
                String d = dt.substring(2, 5);
                return UtilsApp.gsAppCfg().node("application.btble." + v + "." + d);
            } else {
                // In non-BLE mode only the single character at index 2 picks the sub-node.
                String d = dt.substring(2, 3);
                if(dt.substring(0, 2).equals("CY")){
                    return UtilsApp.gsAppCfg().node("application.btble.CY");
                } else if(dt.substring(0, 2).equals("OF")){
                    // d holds one character here, so contains("1") is true only when that
                    // character is '1'.
                    if(d.contains("1")) {
                        d = "BT";
                    } else {
                        d = dt.substring(2, 4);
                    }
                    return UtilsApp.gsAppCfg().node("application.btble.OF." + d);
                } else {
                    return UtilsApp.gsAppCfg().node("application.btble." + v + "." + d);
                }
            }
        }

        return null;
    }

    public static TreeNode bleCfg() {
        TreeNode dev = UtilsField.curdev();
        return bleCfg(dev);
    }

    /**
     * Must run before characteristics are matched, and displayGattServices calls it on every
     * discovery so the UUIDs follow the current device. The update of the beacon distance list
     * happens only when a config node exists.
     */
    public static void init() {
        TreeNode dev = bleCfg();
        if(dev != null) {
            MY_SERVICE_UUID_SERVICE = dev.get("uuid.service");
            MY_SERVICE_UUID_WRITE = dev.get("uuid.cfg");
            MY_SERVICE_UUID_CTRL = dev.get("uuid.ctrl");
            MY_SERVICE_UUID_NOTI = dev.get("uuid.noti");
            MY_SERVICE_UUID_KEY = dev.get("uuid.mask");
            MY_SERVICE_UUID_MODE = dev.get("uuid.mode");

            updateDisList();
        } else {
            // Without config the write and ctrl UUIDs fall back to a short form. The service and
            // notify strings keep their previous values. Matching works because
            // displayGattServices looks for these strings inside the uppercased full
            // characteristic UUID.
            MY_SERVICE_UUID_WRITE = "FFE1";
            MY_SERVICE_UUID_CTRL = "FFE1";
        }
    }

    /**
     * Throttled through shaketm to at most one shake check per 1000 ms, and only while the link
     * reports connected.
     */
    public static void checkShake() {
        if(gsBtCtrl().mShake != null && BluetoothControl.isConnected()) {
            long cutm = System.currentTimeMillis();
            if(cutm - gsBtCtrl().shaketm > 1000) {
                gsBtCtrl().shaketm = cutm;
                gsBtCtrl().mShake.checkShake();
            }
        }
    }

    public static void updateShake() {
        if(gsBtCtrl().mShake != null) {
            gsBtCtrl().mShake.initShakeParm();
        }
    }

    public static void initShake() {
        if(gsBtCtrl().mShake != null) {
            gsBtCtrl().mShake.checkScreen();
        }
    }

    public static void updateDisList() {
        UtilsApp.gsIbeacon().updateDisList();
    }

    public static String getMask() {
        return MY_SERVICE_UUID_KEY;
    }

    public BluetoothLeService mBluetoothLeService;
    public BluetoothAdapter mBluetoothAdapter;
    public String mTid = "";
    public Shake mShake = new Shake();
    public BluetoothGattCharacteristic mGattCharacteristicCtrl;
    public BluetoothGattCharacteristic mGattCharacteristicRead;
    public BluetoothGattCharacteristic mGattCharacteristicWrite;
    public BluetoothGattCharacteristic mGattCharacteristicNoti;
    /**
     * Later replaced by the UUID of the service that actually holds the write or combined
     * characteristic.
     */
    public static UUID UUID_SERVICE = UUID.fromString(MY_SERVICE_UUID_SERVICE);
    public static UUID UUID_WRITE = UUID.fromString(MY_SERVICE_UUID_WRITE);
    /**
     * Stays null until split mode binds a separate ctrl characteristic in displayGattServices.
     */
    public static UUID UUID_CTRL;
    public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString(BluetoothGattAttributes.HEART_RATE_MEASUREMENT);

    /**
     * Time in milliseconds of the last shake check that checkShake allowed through.
     */
    long shaketm = 0;

    /**
     * Handlers that receive notifyUpdate messages, in the order they were added; a handler added
     * twice gets each message twice.
     */
    public static ArrayList<Handler> _listen = new ArrayList<Handler>();

    /**
     * Runs on every disconnect broadcast. Nulling the characteristics makes sendCfg and
     * checkCharatis fail until a new service discovery binds them again.
     */
    public static void setDisconnect() {
        BLESend.setConnect(false);
        BLESend.setDisConnect();
        UtilsField.sendUpdate(0, null);
        UtilsField.setBtOnline(gsBtCtrl().mTid, false);

        gsBtCtrl().mGattCharacteristicRead = null;
        gsBtCtrl().mGattCharacteristicWrite = null;
        gsBtCtrl().mGattCharacteristicNoti = null;
        gsBtCtrl().mGattCharacteristicCtrl = null;
    }


    /**
     * Asks for coarse location only when it is not granted and no rationale needs to be shown;
     * request code 0 is shared with reqBlePermission.
     */
    public static void checkBlePermission() {

        if(!UtilsField.supportBtBle()) return;

        // chkinit is set before the activity check, so it is true even when no activity was
        // available to make the request.
        chkinit = true;
        if (ConfigActivity.topActivity() == null) return;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            if ((ContextCompat.checkSelfPermission(ConfigActivity.topActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(
                    ConfigActivity.topActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)) {// 判断是否需要向用户解释，为什么要申请该权限
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(),
                        new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
            }
        }
    }

    /**
     * Unlike checkBlePermission, this asks whenever coarse location is missing, whatever the
     * rationale state.
     */
    public static void reqBlePermission() {
        if(!UtilsField.supportBtBle()) return;

        chkinit = true;
        if (ConfigActivity.topActivity() == null) return;

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ConfigActivity.topActivity(),
                        new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 0);
            }
        }
    }

    static boolean chkinit = false;
    /**
     * Checks BLUETOOTH_SCAN on API 31 and above and BLUETOOTH_ADMIN on API 21 to 30. It returns
     * false below API 21 or when there is no top activity to check against.
     */
    public static boolean hasBlePermission() {
        String perName = Manifest.permission.ACCESS_COARSE_LOCATION;

        if (ConfigActivity.topActivity() == null) return false;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            perName = Manifest.permission.BLUETOOTH_SCAN;
            if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(),
                    perName) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            perName = Manifest.permission.BLUETOOTH_ADMIN;
            if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(),
                    perName) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only coarse location counts here. Devices below API 21, or a missing top activity, always
     * report false.
     */
    public static boolean hasPermission() {
        if (ConfigActivity.topActivity() == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (ContextCompat.checkSelfPermission(ConfigActivity.topActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Result codes: -1 means no adapter or no BLE feature, 1 means the adapter is off, and 0 means
     * ready. checkAutoConnect treats any negative result as a reason to skip.
     */
    public static int isBLEOK(Context me) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // is support BLE?
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return -1;
        }

        if (!me.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return -1;
        }

        // is bluetooth enable(open它)
        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth is not enabled
            return 1;
        }

        return 0;
    }

    /**
     * Does the same checks as isBLEOK but also replies to cr with an error code. It asks a
     * disabled adapter to turn on, and returns -1 for every failure, including the disabled case
     * that isBLEOK reports as 1.
     */
    public static int checkBLE(Context me, CmdRequest cr) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // is support BLE?
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            UtilsMsg.response(cr, 1, "EC0170");
            return -1;
        }

        if (!me.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            UtilsMsg.response(cr, 1, "EC0170");
            return -1;
        }

        // is bluetooth enable(open它)
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
            UtilsMsg.response(cr, 1, "EC0171");
            return -1;
        }

        return 0;
    }

    /**
     * Gives the same codes as isBLEOK without touching the adapter or replying to anyone.
     */
    public static int cmdCheckBLE(Context me) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // is support BLE?
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return -1;
        }

        if (!me.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return -1;
        }

        // is bluetooth enable(open它)
        if (!mBluetoothAdapter.isEnabled()) {
            return 1;
        }

        return 0;
    }

    /**
     * A disabled adapter is asked to turn on and 1 is returned right away.
     * BluetoothAdapter.enable() is asynchronous, so the adapter may still be off when the caller
     * sees 1.
     */
    public static int enableBLE(Context me) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // is support BLE?
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            return -1;
        }

        if (!me.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return -1;
        }

        // is bluetooth enable
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
            return 1;
        }

        return 0;
    }

    /**
     * This overload is the one that stores the adapter on gsBtCtrl(), which isBound relies on;
     * failures only show a toast.
     */
    public static void checkBLE(Context me) {

        if (!me.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(me, Lang.get("lang.ble.not_support"), Toast.LENGTH_SHORT).show();
            return;
        }

        // is support BLE?
        final BluetoothManager bluetoothManager =
                (BluetoothManager) me.getSystemService(Context.BLUETOOTH_SERVICE);

        gsBtCtrl().mBluetoothAdapter = bluetoothManager.getAdapter();
        if (gsBtCtrl().mBluetoothAdapter == null) {
            Toast.makeText(me, Lang.get("lang.ble.not_support"), Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * On API 33 and later the receiver must declare whether it is exported; RECEIVER_NOT_EXPORTED
     * limits it to broadcasts from this app. Each call must be matched by unregisterReceiver on
     * the same Context.
     */
    public static void registerReceiver(Context me) {
        BluetoothLeService.checkReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            me.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),  Context.RECEIVER_NOT_EXPORTED);
        } else {
            me.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        gsBtCtrl().mShake.initScreen(me);
    }

    /**
     * Android throws IllegalArgumentException if this receiver was not registered on this Context.
     */
    public static void unregisterReceiver(Context me) {
        me.unregisterReceiver(mGattUpdateReceiver);
    }

    public static void addListen(Handler handler) {
        _listen.add(handler);
    }

    public static void removeListen(Handler handler) {
        _listen.remove(handler);
    }

    /**
     * Each handler gets its own Message, because a Message cannot be queued twice. cmd goes in
     * arg1, status in arg2 and the payload in obj, and each message is delivered on that handler's
     * own looper.
     */
    public static void notifyUpdate(int cmd, int status, Object msg) {
        Iterator<Handler> irt = _listen.iterator();
        while(irt.hasNext()) {
            Handler handler = irt.next();
            Message message = new Message();
            message.arg1 = cmd;
            message.arg2 = status;
            message.obj = msg;
            handler.sendMessage(message);
        }
    }

    public static double _imin = 0.01;
    public static double _imax = 1.9;
    public static double _omin = 2;
    public static double _omax = 4.99;

    /**
     * In BLE mode a device matches only by address against the stored MAC. Otherwise it matches
     * when its trimmed name contains the configured filter, and both name and filter must be
     * non-empty and BLE must be enabled. A NullPointerException along the way yields false.
     */
    public static boolean checkDevice(String szAddress, String szName) {
        try {
            if(UtilsField.bleMode()) {
                String macName = UtilsBt.getBTMac();
                if(szAddress.equals(macName)) return true;
            } else {
                String filter = UtilsField.btname();
                szName = szName.trim();
                if(!UtilsField.bleEnable() || szName.isEmpty() || filter.isEmpty()) return false;
                // contains already covers the equals case, so any name holding the filter as a
                // substring matches.
                if(szName.contains(filter) || szName.equals(filter)) return true;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null name or address becomes an empty string, so the string overload sees no nulls from the
     * device itself.
     */
    public static boolean checkDevice(BluetoothDevice device) {
        String szName = device.getName();
        String szAddress = device.getAddress();
        if (szName == null) szName = "";
        if (szAddress == null) szAddress = "";

        return checkDevice(szAddress, szName);
    }

    /**
     * Adopts BluetoothLeService._me if no service is stored yet, and returns 0 when there is still
     * none.
     */
    public static int connState() {
        int ret = 0;
        if (gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
            gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        if (gsBtCtrl().mBluetoothLeService != null) {
            ret = gsBtCtrl().mBluetoothLeService.connState();
        }

        return ret;
    }


    static Handler mHandlerAutConn = null;
    /**
     * Needs a non-empty ssk and uid and BLE enabled. The synchronized method and the non-null
     * mHandlerAutConn guard keep at most one delayed attempt queued. The attempt runs 150 ms later
     * on the main looper and connects to the MAC stored for the current tid.
     */
    public static synchronized void checkAutoConnect() {
        String ssk = UtilsField.ssk();
        String uid = UtilsField.uid();
        if (ssk.isEmpty() || uid.isEmpty()) return;

        if (!UtilsField.bleEnable()) return;

        if(mHandlerAutConn != null) return;

        mHandlerAutConn = new Handler(Looper.getMainLooper());
        mHandlerAutConn.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyApplication myapp = MyApplication.getInstance();
                int ret = BluetoothControl.isBLEOK(myapp);
                // This early return skips the reset at the end of the runnable, so mHandlerAutConn
                // stays set after it.
                if(ret < 0) return;

                if (gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
                    gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
                }

                String mac = UtilsVar.getBTMac(UtilsField.tid());
                BluetoothLeService me = gsBtCtrl().mBluetoothLeService;
                if(me != null && !mac.isEmpty() && UtilsField.bleEnable()) {
                    long nt = System.currentTimeMillis();
                    gsBtCtrl().mTid = UtilsField.tid();
                    // conntime is set 50 s into the past for the connect call and then 1.5 s into
                    // the past afterwards. _isautoconn records the attempt time so the service can
                    // tell this was an automatic connect.
                    gsBtCtrl().mBluetoothLeService.conntime = nt - 50000;
                    boolean ok = gsBtCtrl().mBluetoothLeService.connect(mac);
                    gsBtCtrl().mBluetoothLeService.conntime = nt - 1500;
                    gsBtCtrl().mBluetoothLeService._isautoconn = nt;
                    LogManager.d( TAG, "auto connect result=" + ok);

                    // The application's connect time is stamped 10 ms before nt.
                    myapp.setBleConn(nt - 10);
                    me.setBleFind(System.currentTimeMillis());
                }

                // Clearing the reference lets the next checkAutoConnect schedule a new attempt.
                mHandlerAutConn = null;
            }
        }, 150);
    }

    static long _tautoretry = 0;
    /**
     * Throttles checkAutoConnect to one call per 1000 ms. For example, calls at 0, 400 and 1200 ms
     * reach it only at 0 and 1200.
     */
    public static void checkAutoConnect2() {
        long nt = System.currentTimeMillis();
        if(nt - _tautoretry < 1000) return;

        _tautoretry = nt;
        checkAutoConnect();
    }

    /**
     * Connects to the MAC stored for the current tid and records that tid in mTid, which the
     * GATT-connected broadcast later marks online. setBleFind is stamped whenever a service
     * exists, even if there was no MAC to connect to.
     */
    public static void connect() {
        if (gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
            gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        String mac = UtilsVar.getBTMac(UtilsField.tid());
        BluetoothLeService me = gsBtCtrl().mBluetoothLeService;
        if(me != null && !mac.isEmpty()) {
            gsBtCtrl().mTid = UtilsField.tid();
            boolean ok = gsBtCtrl().mBluetoothLeService.connect(mac);
            LogManager.d( TAG, "Connect request result=" + ok);
        } else {
            LogManager.d( TAG, "Connect request mBluetoothLeService");
        }

        if (me != null) {
            me.setBleFind(System.currentTimeMillis());
        }
    }

    public static void connect(BluetoothDevice device) {
        if (gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
            gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        if (gsBtCtrl().mBluetoothLeService != null) {
            gsBtCtrl().mTid = UtilsField.tid();
            boolean ok = gsBtCtrl().mBluetoothLeService.connect(device);
            LogManager.d( TAG, "Connect request result=" + ok);
        } else {
            LogManager.d( TAG, "Connect request mBluetoothLeService");
        }
    }

    public static void connect(String address) {
        if (gsBtCtrl().mBluetoothLeService == null && BluetoothLeService._me != null) {
            gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;
        }

        if (gsBtCtrl().mBluetoothLeService != null) {
            gsBtCtrl().mTid = UtilsField.tid();
            boolean ok = gsBtCtrl().mBluetoothLeService.connect(address);
            LogManager.d( TAG, "Connect request result=" + ok);
        } else {
            LogManager.d( TAG, "Connect request mBluetoothLeService");
        }
    }

    public static void disconnect() {
        if (gsBtCtrl().mBluetoothLeService != null) {
            gsBtCtrl().mBluetoothLeService.disconnect();
        }
    }

    /**
     * Unlike disconnect(), this marks the current tid offline at once rather than waiting for the
     * disconnect broadcast.
     */
    public static void forceDisconnect() {
        LogManager.d( TAG, "Connect request forceDisconnect");

        if (gsBtCtrl().mBluetoothLeService != null) {
            gsBtCtrl().mBluetoothLeService.disconnect();
            UtilsField.setBtOnline(UtilsField.tid(), false);
        }
    }

    /**
     * close bluetooth connect
     */
    public static void close() {
        if (gsBtCtrl().mBluetoothLeService != null) {
            gsBtCtrl().mBluetoothLeService.close();
        }
    }

    /**
     * Runs on the main thread of the Context it is registered on. The order on connect is: notify
     * the application, check shake, optionally vibrate, then mark mTid online. On disconnect,
     * shake is released before setDisconnect clears the characteristics.
     */
    public static final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                MyApplication.getInstance().onConnected();
                UtilsApp.gsBtCtrl().mShake.checkShake();
                if(UtilsApp.gsRuntime().getInt("config.btvirbate") > 0) {
                    MediaUtil.onVibrate();
                }
                UtilsField.setBtOnline(UtilsApp.gsBtCtrl().mTid, true);

                LogManager.i(TAG, "ACTION_GATT_CONNECTED");
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                MyApplication.getInstance().onDisconnect();
                UtilsApp.gsBtCtrl().mShake.releaseShake();
                setDisconnect();

                LogManager.i(TAG, "ACTION_GATT_DISCONNECTED");
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.i(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                if(UtilsApp.gsBtCtrl().mBluetoothLeService != null) {
                    displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                // Data broadcasts without a string payload are dropped before they reach
                // onMessage.
                if (intent.getStringExtra(BluetoothLeService.EXTRA_DATA) == null) return;

                onMessage(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            } else if(BluetoothLeService.ACTION_ShakeUtils_LOCK.equals(action) ||
                    BluetoothLeService.ACTION_ShakeUtils_UNLOCK.equals(action) ) {
                BLESend.Shake();
                LogManager.i("ShakeUtils", "ACTION_ShakeUtils Unlock");
            } else {
                Log.i(TAG, intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    /**
     * Lists the same six actions that onReceive branches on, after the service's receiver setup
     * has been checked.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        BluetoothLeService.checkReceiver();
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_ShakeUtils_LOCK);
        intentFilter.addAction(BluetoothLeService.ACTION_ShakeUtils_UNLOCK);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        return intentFilter;
    }

    /**
     * Builds head + one length byte + body, with the last two as hex from Hex.encodeHexStr. For a
     * head "A1" and body "ab" (bytes 0x61 0x62, length 2), the result is "A1" followed by the hex
     * for 02 and then for 0x61 0x62. Only the low 8 bits of the length are kept, so a 256-byte
     * body records 0. getBytes uses the platform's default charset.
     */
    public static String getCmd(String szHead, String szBody) {
        String szData = szHead;
        byte[] byBuf = new byte[1];

        byte[] body = szBody.getBytes();
        byBuf[0] = (byte)body.length;
        szData = szData + Hex.encodeHexStr(byBuf);
        szData = szData + Hex.encodeHexStr(body);
        return szData;
    }

    /**
     * A connState of 2 is BluetoothProfile.STATE_CONNECTED. A missing service reference is
     * refilled from BluetoothLeService._me on each call.
     */
    public static boolean isConnected() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null)
            UtilsApp.gsBtCtrl().mBluetoothLeService = BluetoothLeService._me;

        return UtilsApp.gsBtCtrl().mBluetoothLeService != null &&
                UtilsApp.gsBtCtrl().mBluetoothLeService.connState() == 2;
    }

    public static void sendValid() {
        BLESend.sendValid();
    }

    public static void onReadRemoteRssi() {
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null)
            return;

        UtilsApp.gsBtCtrl().mBluetoothLeService.onReadRemoteRssi();
    }

    /**
     * Writes to the ctrl characteristic. When the service UUID is missing it starts a rebind from
     * the current services and fails this send, so the caller has to retry. On success it clears
     * the failure count and stamps tmsend.
     */
    public static boolean sendCtrl(String msg) {
        if (!isConnected()) return false;
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) return false;
        if (UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
            return false;
        }

        long nt = System.currentTimeMillis();
        LogManager.i("bt send", msg);
        if (!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCtrl(UtilsApp.gsBtCtrl()
                .mGattCharacteristicCtrl, msg, 0)) {
            LogManager.e("bt send failed", msg);
            return false;
        }

        tmsfcnt = 0;
        tmsend = nt;
        return true;
    }

    /**
     * Blocks the calling thread: the message goes out in 40-character chunks with 55 ms between
     * them. A 95-character message is sent as 40, 40 and 15 characters, with two pauses. The first
     * failed chunk stops the send and returns false, and chunks already written are not recalled.
     */
    public static boolean sendCfg(String msg, int wt) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) return false;
        // When a separate notify UUID is configured, both the write and notify characteristics
        // must be bound before anything is sent.
        if(MY_SERVICE_UUID_NOTI.isEmpty()) {
            if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null) return false;
        } else {
            if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null || UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null) return false;
        }

        try {

            while(msg.length() > 40) {
                String m = msg.substring(0, 40);
                msg = msg.substring(40);
                if(!sendCfgDo(m, wt)) return false;
                SystemClock.sleep(55);
            }

            // An empty remainder, as with an empty or exactly-40-character message, is not
            // written, so an empty message returns true without writing.
            if(msg.length() > 0 && !sendCfgDo(msg, wt)) return false;

            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Same chunking as the overload above, but with write type 0 and a longer 100 ms pause between
     * chunks.
     */
    public static boolean sendCfg(String msg) {
        if(UtilsApp.gsBtCtrl().mBluetoothLeService == null) return false;
        if(MY_SERVICE_UUID_NOTI.isEmpty()) {
            if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null) return false;
        } else {
            if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite == null || UtilsApp.gsBtCtrl().mGattCharacteristicNoti == null) return false;
        }

        try {
            while(msg.length() > 40) {
                String m = msg.substring(0, 40);
                msg = msg.substring(40);
                if(!sendCfgDo(m, 0)) return false;
                SystemClock.sleep(100);
            }
            if(msg.length() > 0 && !sendCfgDo(msg, 0)) return false;

            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * tmsflst is the time of the last failed write, and tmsfcnt counts failures spaced more than
     * 1500 ms apart. Any successful send resets the count.
     */
    static private long tmsfbg = 0, tmsflst = 0;
    static private int tmsfcnt = 0;
    /**
     * Writes one chunk to the write characteristic with write type wt. It is the single write step
     * that both string sendCfg overloads go through.
     */
    public static boolean sendCfgDo(String msg, int wt) {
        if(!isConnected()) return false;
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) return false;
        if (UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
            return false;
        }

        long nt = System.currentTimeMillis();

        LogManager.i("bt send", msg);

        if (!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCharacteristic(UtilsApp.gsBtCtrl()
                .mGattCharacteristicWrite, msg, wt)) {
            LogManager.e("bt send failed", msg);
            // Failures close together count once. With tmsflst starting at 0, failures at 3000,
            // 4000 and 6000 ms count at 3000 and 6000 (gaps 3000 and 2000) but not at 4000 (gap
            // 1000). tmsflst moves on every failure.
            if (nt - tmsflst > 1500) tmsfcnt++;
            tmsflst = nt;

            return false;
        }

        tmsfcnt = 0;
        tmsend = nt;
        return true;
    }

    /**
     * Time of the last successful write by any send path.
     */
    static public long tmsend = 0;
    /**
     * Sends the raw bytes in a single write with no chunking. It tries to rebind once if the
     * service UUID is missing, and fails only if the UUID is still missing after that.
     */
    public static boolean sendCfg(byte[] msg) {
        if(!isConnected()) return false;
        if (UtilsApp.gsBtCtrl().mBluetoothLeService == null) return false;
        if (UUID_SERVICE == null) {
            displayGattServices(UtilsApp.gsBtCtrl().mBluetoothLeService.getSupportedGattServices());
        }

        if(UUID_SERVICE == null) return false;

        long nt = System.currentTimeMillis();

        if(!UtilsApp.gsBtCtrl().mBluetoothLeService.writeCharacteristic(UtilsApp.gsBtCtrl()
                .mGattCharacteristicWrite, msg) ) {
            return false;
        }

        tmsfcnt = 0;
        tmsend = nt;
        return true;
    }

    /**
     * Reads whatever characteristic is stored in mGattCharacteristicRead; it does not check for a
     * missing service.
     */
    public static void readCtrlCharacteristic() {
        UtilsApp.gsBtCtrl().mBluetoothLeService.readCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicRead);
    }

    public static void readCfgCharacteristic() {
        UtilsApp.gsBtCtrl().mBluetoothLeService.readCharacteristic(UtilsApp.gsBtCtrl().mGattCharacteristicWrite);
    }

    /**
     * Bound to the main looper, so onMessage hands every payload to BLESend.onRecvice on the main
     * thread in the order posted.
     */
    protected static final Handler mHandler = new Handler(Looper.getMainLooper());
    public static void onMessage(final String msg) {
        mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        BLESend.onRecvice(msg);
                    }
                }
        );
    }

    /**
     * Maps a BluetoothGattService type to "PRIMARY" or "SECONDARY", and returns null for any other
     * value.
     */
    public static String getServiceType(int type) {
        return serviceTypes.get(type);
    }
    private static HashMap<Integer, String> serviceTypes = new HashMap<Integer, String>();
    static {
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_PRIMARY, "PRIMARY");
        serviceTypes.put(BluetoothGattService.SERVICE_TYPE_SECONDARY, "SECONDARY");
    }



    /**
     * Binds characteristics by substring match against the uppercased UUID string, so config
     * values must be uppercase. Short forms such as "FFE1" match a full "0000ffe1-..." UUID. Needs
     * API 18. It re-runs init() first so the UUIDs match the current device, and it scans every
     * characteristic of every service, so a later match overwrites an earlier one.
     */
    public static void displayGattServices(List<BluetoothGattService> gattServices) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) return;

        if (gattServices == null) return;

        BluetoothGattService service;
        BluetoothGattCharacteristic characteristic;

        init();

        // MY_SERVICE_UUID_READ is never changed by init(), so in practice only an empty write UUID
        // stops the binding here.
        if(MY_SERVICE_UUID_WRITE.isEmpty() || MY_SERVICE_UUID_READ.isEmpty()) return;

        for (Iterator<BluetoothGattService> iterator = gattServices.iterator(); iterator.hasNext();) {
            service = iterator.next();

            try {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        service.getCharacteristics();
                // Loops through available Characteristics.
                for (Iterator<BluetoothGattCharacteristic> iterator2 =
                     gattCharacteristics.iterator(); iterator2.hasNext();) {
                    characteristic = iterator2.next();
                    // Combined mode: when write and ctrl UUIDs are equal, one characteristic
                    // serves as both. The service UUID is taken from the service that holds it.
                    if(MY_SERVICE_UUID_WRITE.equals(MY_SERVICE_UUID_CTRL)) {
                        if (characteristic.getUuid().toString().toUpperCase()
                                .indexOf(MY_SERVICE_UUID_CTRL) >= 0) {
                            LogManager.e(TAG, "---->char uuid:" + characteristic.getUuid());
                            LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_CTRL);
                            UtilsApp.gsBtCtrl().mGattCharacteristicCtrl = characteristic;
                            UtilsApp.gsBtCtrl().mGattCharacteristicWrite = characteristic;
                            UUID_SERVICE = service.getUuid();
                            UUID_WRITE = characteristic.getUuid();
                            // With no separate notify UUID, notifications go on this same
                            // characteristic and the validation message is sent at once.
                            if(MY_SERVICE_UUID_NOTI.isEmpty()) {
                                UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                                sendValid();
                            } else {
                                // With a separate notify UUID, validation waits for the notify
                                // characteristic. The notify branch below also validates once the
                                // write characteristic is bound, so whichever of the two is found
                                // second triggers sendValid.
                                if(UtilsApp.gsBtCtrl().mGattCharacteristicNoti != null) sendValid();
                            }
                        }
                    } else {
                        if (characteristic.getUuid().toString().toUpperCase()
                                .contains(MY_SERVICE_UUID_CTRL)) {
                            LogManager.e(TAG, "---->ctrl uuid:" + characteristic.getUuid());
                            LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_CTRL);
                            // Split mode: the ctrl characteristic gets notifications enabled, but
                            // only the write match below sets UUID_SERVICE and sends validation.
                            UtilsApp.gsBtCtrl().mGattCharacteristicCtrl = characteristic;
                            UUID_CTRL = characteristic.getUuid();
                            UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                        }

                        if (characteristic.getUuid().toString().toUpperCase()
                                .contains(MY_SERVICE_UUID_WRITE)) {
                            LogManager.e(TAG, "---->write uuid:" + characteristic.getUuid());
                            LogManager.e(TAG, "---->ble bind :" + MY_SERVICE_UUID_WRITE);
                            UtilsApp.gsBtCtrl().mGattCharacteristicWrite = characteristic;
                            UUID_WRITE = characteristic.getUuid();
                            UUID_SERVICE = service.getUuid();
                            sendValid();
                        }
                    }

                    // Checked for every characteristic in both modes, so one characteristic can be
                    // bound as ctrl, write and notify if its UUID contains all three strings.
                    if(!MY_SERVICE_UUID_NOTI.isEmpty()) {
                        if (characteristic.getUuid().toString().toUpperCase()
                                .contains(MY_SERVICE_UUID_NOTI)) {
                            LogManager.e(TAG, "---->ble bind noti :" + MY_SERVICE_UUID_NOTI);
                            UtilsApp.gsBtCtrl().mGattCharacteristicNoti = characteristic;
                            UtilsApp.gsBtCtrl().mBluetoothLeService.setCharacteristicNotification(characteristic, true);
                            if(UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null){
                                sendValid();
                            }
                        }
                    }
                }
            } catch (ConcurrentModificationException e) {
                // A characteristic list changed during iteration abandons only the current
                // service; the outer loop moves on to the next one.
                e.printStackTrace();
            }
        }
    }

    /**
     * True once displayGattServices has bound a write characteristic, and false again after
     * setDisconnect.
     */
    public static boolean checkCharatis() {
        return UtilsApp.gsBtCtrl().mGattCharacteristicWrite != null;
    }


    /**
     * Uses the adapter stored by checkBLE(Context). Bonded devices without a name are skipped, and
     * the first name containing prefix returns true.
     */
    public boolean isBound(String prefix){
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
        for(BluetoothDevice device : bondedDevices){
            if (device.getName()==null){continue;}
            if (device.getName().contains(prefix)){
                return true;
            }
        }return false;
    }

    public void createBond() {
        if (mBluetoothLeService != null)
            mBluetoothLeService.createBond();
    }


    /**
     * Uses reflection to call BluetoothAdapter.getConnectionState and BluetoothDevice.isConnected,
     * which are not part of the public API. Any reflection or invocation error is caught and gives
     * null. An empty cfilter returns null before any lookup.
     */
    public static BluetoothDevice isConnectClassicBT(String cfilter)
    {
        if(cfilter.isEmpty()) return null;

        final BluetoothAdapter mAdapter = BluetoothAdapter
                .getDefaultAdapter();

        try
        {
            Method method;
            method = BluetoothAdapter.class.getDeclaredMethod("getConnectionState",
                    (Class[]) null);
            method.setAccessible(true);
            int state = (int) method.invoke(mAdapter, (Object[]) null);
            // Bonded devices are scanned only when the adapter as a whole reports a connected
            // state. The first connected device that passes checkDevice is returned.
            if(state == BluetoothAdapter.STATE_CONNECTED){
                Log.d("test", "BluetoothAdapter.STATE_CONNECTED");
                Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
                Log.d("test", "devices:"+devices.size());
                for(BluetoothDevice device : devices){
                    if(device.getName()==null)
                        continue;

                    Method isConnectedMethod;
                    boolean isConnected;
                    isConnectedMethod = BluetoothDevice.class.getDeclaredMethod("isConnected",
                            (Class[]) null);
                    method.setAccessible(true);
                    isConnected = (boolean) isConnectedMethod.invoke(device, (Object[]) null);
                    if(isConnected){
                        if(checkDevice(device)) {
                            return device;
                        }
                    }else{
                        Log.d("test", device.getName()+" connect false"+"("+device.getAddress()+")");
                    }
                }
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }
}
