/*
 * Static Android helpers: reading manifest metadata, app and process info, system properties and
 * device ids; checking and requesting storage, location, Bluetooth and camera permissions;
 * launching other apps; decoding resource bitmaps; lenient number parsing and dotted version
 * comparison. The permission checks share the constant request code 1000 and send their requests
 * through ConfigActivity.topActivity(), while the grant state is read through
 * MyApplication.getInstance(). The location, Bluetooth and camera checks each keep a "1" flag in
 * UtilsVar so that, when not forced, the system prompt is shown only once. requestWrite also keeps
 * the time of its last request in a static field.
 */
package com.mivenex.Utils;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Utils {
	/**
	 * Maps each BluetoothGattService type constant to a readable label; it is filled once by the
	 * static block below.
	 */
	private static HashMap<Integer, String> serviceTypes = new HashMap<Integer, String>();
	public static final String TAG = "PushDemoActivity";
	
	/**
	 * 获取 AndroidManifest.xml 里自定义的 meta-data 内容
	 */
	public static String getMetaValue(Context context, String metaKey) {
	    // Returns null when context or key is null, when the package has no meta-data bundle, when
	    // the key is absent, or when the package lookup fails.
	    Bundle metaData = null;
	    String apiKey = null;
	    if (context == null || metaKey == null) {
	        return null;
	    }
	    try {
	        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
	                context.getPackageName(), PackageManager.GET_META_DATA);
	        if (null != ai) {
	            metaData = ai.metaData;
	        }
	        if (null != metaData) {
	            apiKey = metaData.getString(metaKey);
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        Log.e(TAG, "error " + e.getMessage());
	    }
	    return apiKey;
	}
        
	public static int getSDKVersionNumber() {  
	    return Build.VERSION.SDK_INT;  
	}  
  	
  	
  	/**
     * 获取应用名称
     */
    public static String getApplicationName(Context context)
    {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try
        {
			// Reads the label the PackageManager reports for this package's ApplicationInfo.
			packageManager = context.getApplicationContext()
					.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            applicationInfo = null;
        }
        String applicationName = (String) packageManager
                .getApplicationLabel(applicationInfo);
        return applicationName;
    }

	
	/**
	 * 按逗号拆分标签字符串
	 */
	public static List<String> getTagsList(String originalText) {
		// A null or empty string gives null, not an empty list.
		if (originalText == null || originalText.equals("")) {
			return null;
		}
		List<String> tags = new ArrayList<String>();
		int indexOfComma = originalText.indexOf(',');
		String tag;
		// Cuts off the text before each comma and keeps the rest, so "a,,b" gives ["a", "", "b"]
		// and "a," gives ["a", ""]; no trimming is done.
		while (indexOfComma != -1) {
			tag = originalText.substring(0, indexOfComma);
			tags.add(tag);

			originalText = originalText.substring(indexOfComma + 1);
			indexOfComma = originalText.indexOf(',');
		}

		// The text after the last comma, or the whole string when it has no comma, is always added
		// as the final tag.
		tags.add(originalText);
		return tags;
	}	
	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static String getServiceType(int type) {
		// Returns null for any type other than primary or secondary.
		return serviceTypes.get(type); 
	}
	
	static {
		serviceTypes.put(BluetoothGattService.SERVICE_TYPE_PRIMARY, "PRIMARY");
		serviceTypes.put(BluetoothGattService.SERVICE_TYPE_SECONDARY, "SECONDARY");		
	}
		

    
    //需要检查的权限，允许修改权限时用到
    static private final int REQUEST_CONTACTS = 1000;

	//文件存储权限
	// Storage Permissions
	static public boolean canWrite() {
		// Returns true when write-storage permission is not granted (API 21+), which is the case
		// in which checkPermission goes on to call requestWrite.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Context ctx = MyApplication.getInstance();
			if (ContextCompat.checkSelfPermission(ctx,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
				return true;
			}
		}
    	return false;
	}


	/**
	 * Time in ms of the last call to requestWrite that passed the top-activity check, used to
	 * throttle repeat prompts.
	 */
	private static long tmperm = 0;
	static public boolean requestWrite() {
		long tmp = System.currentTimeMillis();
		// Without a foreground activity nothing can be requested, so the call reports success.
		if ( ConfigActivity.topActivity()==null ) {
			return true;
		}
		// Calls within 5000 ms of the previous one return true without checking; for example a
		// call at t=3000 after one at t=0 is skipped.
		if ( (tmp - tmperm) < 5*1000 ) { //短时间间隔不用处理
			return true;
		}
		tmperm = tmp;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Context ctx = MyApplication.getInstance();
			// This branch runs when any of the three permissions is denied.
			if (ContextCompat.checkSelfPermission(ctx,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(ctx,
					Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(ctx,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
				// Only the write-storage permission is put in the request, whichever of the three
				// checks failed; false tells the caller the permission is not yet available.
				ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_WRITE, REQUEST_CONTACTS); 
				return false;
			}
		}
		return true;
	}
	private static final String[] PERMISSIONS_CONTACT = { 
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE }; 	
	private static final String[] PERMISSIONS_CONTACT_WRITE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final String[] PERMISSIONS_CONTACT_BLE = {
			Manifest.permission.BLUETOOTH_ADMIN,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.BLUETOOTH_ADVERTISE};
	private static final String[] PERMISSIONS_CONTACT_LOCAL = {
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION};
	private static final String[] PERMISSIONS_CONTACT_CAMERA = {
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};
	/**
	 * With chk false, a denied location permission is asked for only the first time; later calls
	 * return false at once. With chk true, the request is made every time. Returns true only when
	 * both location permissions are granted, or when there is no foreground activity.
	 */
	static public boolean canLocal(boolean chk) {
		if ( ConfigActivity.topActivity()==null ) {
			return true;
		}
		//需要检查的权限，允许修改权限时用到
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Context ctx = MyApplication.getInstance();
			if (ContextCompat.checkSelfPermission(ctx,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(ctx, 
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
				//非强制检查时只提示一次
				if ( !chk ) {
					// The "1" flag is set before the request, so a dismissed prompt is not shown
					// again on non-forced checks.
					if ( UtilsVar.getString("premission.lloc").equals("1") ) {
						return false;
					}
					UtilsVar.setString("premission.lloc", "1");	
				}
				ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_LOCAL, REQUEST_CONTACTS); 
				return false;
			}
		}
        return true;
	}
	
	static private final String[] PERMISSIONS_CONTACT_BLE_30 = {
		Manifest.permission.BLUETOOTH_ADMIN,
		Manifest.permission.BLUETOOTH,
		Manifest.permission.BLUETOOTH_ADVERTISE,
		Manifest.permission.BLUETOOTH_SCAN,
		Manifest.permission.BLUETOOTH_CONNECT,
	    BluetoothAdapter.ACTION_REQUEST_ENABLE
	};
	/**
	 * On API 31+ the scan, connect, advertise and fine-location grants are checked and six
	 * permissions requested; on API 21 to 30 only coarse and fine location are checked. Both
	 * branches share the "premission.ble" once-only flag, so a prompt shown on either path
	 * suppresses the other when chk is false.
	 */
	static public boolean canBle(boolean chk) {
		//需要检查的权限，允许修改权限时用到
		if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.R ) {
			//蓝牙 sdk31-security.version != sdk30-security.version
			String[] native_string_array = {
					Manifest.permission.BLUETOOTH_ADMIN,
					Manifest.permission.BLUETOOTH,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.BLUETOOTH_ADVERTISE,
					Manifest.permission.BLUETOOTH_SCAN,
					Manifest.permission.BLUETOOTH_CONNECT,
			    };
			
		    // Any one of the four missing grants triggers the request of the full array.
		    if (ActivityCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED ||
		    		ActivityCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.BLUETOOTH_CONNECT)!= PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.BLUETOOTH_ADVERTISE) != PackageManager.PERMISSION_GRANTED ) {
				//非强制检查时只提示一次
				if ( !chk ) {
					if ( UtilsVar.getString("premission.ble").equals("1") ) {
						return false;
					}
					UtilsVar.setString("premission.ble", "1");	
				}
		        ActivityCompat.requestPermissions(ConfigActivity.topActivity(), native_string_array, REQUEST_CONTACTS);
		        return false;
			}
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Context ctx = MyApplication.getInstance();
			if (ActivityCompat.checkSelfPermission(ctx,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(ctx,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				//非强制检查时只提示一次
				if ( !chk ) {
					if ( UtilsVar.getString("premission.ble").equals("1") ) {
						return false;
					}
					UtilsVar.setString("premission.ble", "1");	
				}
				ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_BLE, REQUEST_CONTACTS);
				return false;
			}
		}
        return true;
	}

	/**
	 * Unlike the other checks, this returns false when there is no foreground activity.
	 */
	static public boolean canCamera(boolean chk) {
		if ( ConfigActivity.topActivity()==null ) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Context ctx = MyApplication.getInstance();
			if (ContextCompat.checkSelfPermission(ctx,
					Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED ||
				ContextCompat.checkSelfPermission(ctx,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED ) {
				if ( !chk ) {
					if ( UtilsVar.getString("premission.camera").equals("1") ) {
						return false;
					}
					UtilsVar.setString("premission.camera", "1");
				}
				// The permission request is made from the dialog's handler on the main looper,
				// when the dialog delivers a message to it, so the system prompt follows the app's
				// own confirmation text.
				UtilsDialog.showConfirm("lang.common.auth.camera_confirm", new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						ActivityCompat.requestPermissions(ConfigActivity.topActivity(), PERMISSIONS_CONTACT_CAMERA, REQUEST_CONTACTS); 
					}
				},null);
				// Returns false right after showing the dialog; the grant result arrives later to
				// the activity's permission callback.
				return false;
	        }
	    }
        return true;
	}

	//启动时检查并提示用户授权
	public static void checkPermission() {
    	// canWrite is true when write access is missing, and only then is the throttled request
    	// made.
    	if (Utils.canWrite()) {
        	boolean b = Utils.requestWrite();
        	if (!b) {return;}
        }
		
	}

    /**
     * Runs the shell command "getprop <name>" and returns the first line of its output; an
     * IOException gives null, and so does output with no lines.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }
 
    private static final String KEY_MIUI_VERSION_NAME ="ro.miui.ui.version.name";  
    private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";  
    private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";  
    public static boolean isMIUI() {  
        // True when any of the three system properties reads as non-empty.
        return !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_CODE))  
            || !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME))  
            || !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_INTERNAL_STORAGE)); 
	}
	
		
    public static String getUniquePsuedoID() {
        // ID built from the lengths of the device information fields
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
                + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
                + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
                + (Build.USER.length() % 10);
        String serial = null;
        try {
            // Build.SERIAL is read through reflection; if the field is missing or access fails,
            // the literal "serial" is hashed instead. The two int hash codes become the most and
            // least significant halves of the UUID, so the result is the same on each call on one
            // device.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial"; // some value
        }
        // Finally, combine the values we have found by using the UUID class to create a unique identifier
        return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

	/**
	 * Compares the calling thread's Looper with the main Looper; a thread without a Looper gets
	 * null and so returns false.
	 */
	public static boolean isInMainThread() {
		Looper m = Looper.myLooper();
		Looper l = Looper.getMainLooper();
		Log.i(TAG, "isInMainThread myLooper="+m+";mainLooper="+l);
		return m == l;
	}
	
	/**
	 * Scans the running app processes for the pid and returns its name, or null when the list is
	 * null or no entry matches.
	 */
	public static String getProcessName(Context context, int pid) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		if (l == null) {
			return null;
		}
		for (ActivityManager.RunningAppProcessInfo info : l) {
			if (info.pid == pid) {
				return info.processName;
			}
		}
		return null;
	}	
	
	
    public static boolean isInstallApp(Context c, String packName) {
        try {
            // Success of the lookup means installed; the GET_UNINSTALLED_PACKAGES flag also lets
            // packages removed with their data kept be found.
            c.getPackageManager().getApplicationInfo(packName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        }catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
	/**
	 * Resolves the package's launcher activity and starts it as a new task from the top activity,
	 * with uris, when non-empty, parsed and set as the intent's data. An unknown package is logged
	 * and nothing is started.
	 */
	public static void openApp(final Context c, final String packageName, final String uris) {
		try {
		PackageManager packageManager = c.getPackageManager();
		PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
		Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
		resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resolveIntent.setPackage(pi.packageName);
		List<ResolveInfo> apps = packageManager.queryIntentActivities(resolveIntent, 0);
		// A package with no launcher activity is not started.
		ResolveInfo ri = apps.isEmpty() ? null : apps.iterator().next();
		if (ri != null) {
			String packName = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			if (!uris.isEmpty()) {
				Uri uri = Uri.parse(uris);
				intent.setData(uri);
			}
			intent.setComponent(new ComponentName(packName, className));
			ConfigActivity.topActivity().startActivity(intent);
		}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	//定位服务已打开?
	public static boolean isLocationEnabled() {
	    // On API 19+ location is on when LOCATION_MODE is not 0 (off); a missing setting is
	    // treated as off. Older releases count it as on when any provider is allowed.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				return Settings.Secure.getInt(ConfigActivity._mainAct.getContentResolver(), Settings.Secure.LOCATION_MODE) != 0;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
    		return false;
	    } else {
    		String locationProviders = Settings.Secure.getString(ConfigActivity._mainAct.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    		return !TextUtils.isEmpty(locationProviders);
	    }
	}
	
	
	/**
	 * RGB_565 stores 2 bytes per pixel instead of 4, halving the memory of an opaque image; the
	 * stream is closed after decoding and a failed decode returns null.
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
		try { is.close(); } catch (IOException e) {}
		return bm;
	}

	
    /**
     * Instance method; "5" gives "1", while "0", "-3" and unparsable text give "0".
     */
    public String getBoolStr(String v) {
    	if (getInt(v) > 0) {
    		return "1";
    	}
    	return "0";
    }
    /**
     * Empty or unparsable text gives 0, so "12a" and "" both give 0.
     */
    public static int getInt(String v) {
    	if (v.isEmpty()) { return 0; }
    	int n = 0;
    	try {
			n = Integer.parseInt(v);
		} catch (NumberFormatException e) {
			n = 0;
		}
    	return n;
    }
    /**
     * Parses in the given radix, for example ("ff", 16) gives 255; empty or bad input gives 0.
     */
    public static int getInt(String v, int radix) {
    	if ( v.isEmpty() ) {return 0;}
    	try {
    		return Integer.parseInt(v, radix);
    	} catch (NumberFormatException e) {
    	    return 0;
    	}
    }

    /**
     * No empty check here; any parse failure prints a stack trace and returns 0.
     */
    public static long getLong(String v) {
    	long l = 0;
    	try {
    		l = Long.parseLong(v);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return l;
    }

    
    public static float getFloat(String v) {
    	if (v.isEmpty()) { return 0; }
    	float n = 0;
    	try {
			n = Float.parseFloat(v);
		} catch (Exception e) {
			n = 0;
		}
    	return n;
    }
    
    /**
     * Only empty input is guarded; other bad text lets parseDouble throw NumberFormatException to
     * the caller.
     */
    public static double getDouble(String v) {
    	if (v.isEmpty()) {return 0;}
    	return Double.parseDouble(v);
    }
    
    /**
     * Returns 1, 0 or -1 after splitting on '.' and '_' and comparing parts numerically, so "1.10"
     * vs "1.9" gives 1. Extra parts count only if non-zero: "1.2.0" vs "1.2" gives 0, "1.2.1" vs
     * "1.2" gives 1. A non-numeric part throws NumberFormatException.
     */
    public static int compareVersion(String ver1, String ver2) {
		if (ver1.equals(ver2)) {
			return 0;
		}

		String[] split1 = ver1.split("[._]");
		String[] split2 = ver2.split("[._]");
		int i = 0;
		int leng = Math.min(split1.length, split2.length);// 获取较短版本是最后一位进行比较，多余部分先不比较。
		long diff = 0;
		for (; i < leng; i++) {
			diff = Long.parseLong(split1[i]) - Long.parseLong(split2[i]);
			if (diff != 0) {
				break;
			}
		}

		// The loops start at i, which equals the shorter length when all shared parts matched.
		if (diff == 0) {// 判断多余部分是否有非0数字，
			for (int j = i; j < split1.length; j++) {
				if (Long.parseLong(split1[j]) > 0) {
					return 1;
				}
			}
			for (int j = i; j < split2.length; j++) {
				if (Long.parseLong(split2[j]) > 0) {
					return -1;
				}
			}
			return 0;
		}
		return diff > 0 ? 1 : -1;
	}

}
