/*
 * Starts navigation to the last location of the current device (its lloc node) in an external map
 * app. When the map type is "google", it asks for confirmation and then opens the system geo
 * handler. Otherwise it offers an action sheet listing only those of three map apps whose package
 * is installed; each item builds that app's route URI from converted coordinates and the name from
 * UtilsField.getTName. With none installed, it falls back to the geo handler. The calling slot is
 * answered with 0 at once, without waiting for the user's choice.
 */
package com.mivenex.Cmd;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MapUtils;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.export.UtilsDialog;

/**
 * 地图导航
 */
public class ActionMapNavi implements IAction{
	protected int _slot;
	protected TreeNode _cfg;
	
    /**
     * These package names are checked with Utils.isInstallApp and set on each Intent, so each URI
     * goes only to that app.
     */
    private static final String PN_GAODE_MAP = "com.autonavi.minimap";
    private static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    private static final String PN_TENCENT_MAP = "com.tencent.map";

	@Override
	public int execute(TreeNode context, TreeNode cfg, TreeNode node, int slot, int vid) {
		_slot = slot;

    	// Confirming goes to naviResultHandler; the other choice goes to ignoreHandler, which does
    	// nothing.
    	if(UtilsField.getMapType().equals("google")){
    		UtilsDialog.showConfirm("lang.map.alert.navi_call", naviResultHandler, ignoreHandler);
    	} else {
    		ActionSheetDialog dialog = new ActionSheetDialog(ConfigActivity.topActivity())
			.builder()
			.setCancelable(true)
			.setCanceledOnTouchOutside(true);
    		
    		// Counts the added sheet items; zero means none of the three apps is installed.
    		int cnt = 0;
    		if(Utils.isInstallApp(ConfigActivity.topActivity(), PN_GAODE_MAP)){
    			cnt++;
                dialog.addSheetItem(Lang.get("lang.usr.app.maptype_gaode"),
                		ActionSheetDialog.SheetItemColor.Blue,
                		new ActionSheetDialog.OnSheetItemClickListener() {
                			@Override
                			public void onClick(int which) {
                				openGaoDeNavi();
                			}
                		});
    		}
    		if(Utils.isInstallApp(ConfigActivity.topActivity(), PN_BAIDU_MAP)){
    			cnt++;
                dialog.addSheetItem(Lang.get("lang.usr.app.maptype_baidu"),
                		ActionSheetDialog.SheetItemColor.Blue,
                		new ActionSheetDialog.OnSheetItemClickListener() {
                			@Override
                			public void onClick(int which) {
                				openBaiDuNavi();
                			}
                		});
    		}
    		if(Utils.isInstallApp(ConfigActivity.topActivity(), PN_TENCENT_MAP)){
    			cnt++;
                dialog.addSheetItem(Lang.get("lang.usr.app.maptype_tencent"),
                		ActionSheetDialog.SheetItemColor.Blue,
                		new ActionSheetDialog.OnSheetItemClickListener() {
                			@Override
                			public void onClick(int which) {
                				openTencentMap();
                			}
                		});
    		}
            if(cnt > 0){
            	dialog.show();
            } else {
            	// An empty message has arg1 0, not -1, so the handler opens the geo URI.
            	naviResultHandler.sendEmptyMessage(0);
            }
    	}
		// This is sent before any dialog choice is made, so the command chain continues while the
		// dialog or sheet is still open.
		CmdHelper.sendMessage(_slot, 0, null, true);
		return 0;
	}
    public static void openTencentMap(){
	    	StringBuilder url = new StringBuilder("qqmap://map/routeplan?type=drive&policy=0&referer=sampleco");
            // Needs a current device, since curdev() is dereferenced directly to read lat and lng.
            TreeNode lloc = UtilsField.curdev().node("lloc");
            double lat = lloc.getDouble("lat");
            double lng = lloc.getDouble("lng");
            // Coordinates are converted by MapUtils.transform2Mars; end[0] goes into tocoord as
            // latitude and end[1] as longitude.
            double [] end = MapUtils.transform2Mars(lat, lng);
            
            url.append("&to=").append(Uri.encode(UtilsField.getTName(lloc)))
                    .append("&tocoord=").append(end[0])
                    .append(",").append(end[1]);
	    	
			Intent localIntent = new Intent(android.content.Intent.ACTION_VIEW);
			localIntent.setPackage(PN_TENCENT_MAP);
			localIntent.setData(Uri.parse(url.toString()));
			MainActivity._mainAct.startActivity(localIntent);
    }
    public static void openBaiDuNavi() {
    	TreeNode lloc = UtilsField.curdev().node("lloc");
        double lat = lloc.getDouble("lat");
        double lng = lloc.getDouble("lng");

        // This app gets its coordinates from MapUtils.bdMars instead of transform2Mars, written as
        // latlng:lat,lng followed by an encoded |name: part.
        double[] endPoint = MapUtils.bdMars(lat, lng);
		StringBuilder url = new StringBuilder("baidumap://map/direction?mode=driving&");
        url.append("&destination=latlng:").append(endPoint[0])
                .append(",").append(endPoint[1])
                .append("|name:").append(Uri.encode(UtilsField.getTName(lloc)));
        
		Intent localIntent = new Intent(android.content.Intent.ACTION_VIEW);
		localIntent.setPackage(PN_BAIDU_MAP);
		localIntent.setData(Uri.parse(url.toString()));
		MainActivity._mainAct.startActivity(localIntent);
    }  
    
    public static void openGaoDeNavi(){  
    	StringBuilder url = new StringBuilder("amapuri://route/plan?sourceApplication=sampleapp");

        TreeNode lloc = UtilsField.curdev().node("lloc");
        double lat = lloc.getDouble("lat");
        double lng = lloc.getDouble("lng");
        // Converted the same way as in openTencentMap; dlat and dlon take mars[0] and mars[1].
        double[] mars = MapUtils.transform2Mars(lat, lng);
        url.append("&dlat=").append(mars[0])
           .append("&dlon=").append(mars[1])
           .append("&dname=").append(Uri.encode(UtilsField.getTName(lloc)))
           .append("&dev=").append(0)
           .append("&t=").append(0);
 
		Intent localIntent = new Intent(android.content.Intent.ACTION_VIEW);
		localIntent.setPackage(PN_GAODE_MAP);
		localIntent.setData(Uri.parse(url.toString()));
		MainActivity._mainAct.startActivity(localIntent);
    }
    public static Handler naviResultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        	// A message with arg1 -1 does nothing; any other value opens the geo URI.
        	if(msg.arg1 == -1) return;
        	
        	// 通过geo地址打开系统地图
        	try {
        		TreeNode lloc = UtilsField.curdev().node("lloc");
              // A geo URI of the form geo:0,0?q=lat,lng(label) asks a map handler to search for
              // that point and mark it with the label in parentheses.
              Uri uri = Uri.parse("geo:0,0?q=" + lloc.getDouble("lat") + "," + lloc.getDouble("lng")+"( Location vehicle)");
              Intent i = new Intent(Intent.ACTION_VIEW, uri);
              i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              ConfigActivity.topActivity().startActivity(i);
          } catch (ActivityNotFoundException ex) {
        	  ex.printStackTrace();
          } catch (Exception e) {
        	  e.printStackTrace();
          }
        }
    };
    public static Handler ignoreHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
        }
    };
	@Override
	public void finish(TreeNode context, TreeNode cfg) {
	}

	@Override
	public String type() {
		return "fldcmp";
	}
}
