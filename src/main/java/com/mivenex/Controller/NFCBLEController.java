/*
 * Shows the current device's NFC entries in a list view and keeps the list in step with device
 * replies. setData takes the device's "nfcs" node as _rows, copies it into the shared transaction
 * node and records its keys in _list, whose order gives each list position. In BLE mode,
 * viewDidAppear seeds five default entries when none exist and sends a status query, whose reply
 * sets entry statuses from a bit mask. Otherwise it sends the configured didAppear action, and
 * onNotify applies list, update, add and delete replies. Adapter refreshes are posted to the top
 * activity's UI thread.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

public class NFCBLEController extends ConfigController {
	protected TreeNode _rows = new TreeNode();
	/**
	 * Keys of _rows in display order: adapter position n shows _rows.node(_list.get(n)), and
	 * update or delete replies use body.idx as a position in this list.
	 */
	private List<String> _list = new ArrayList<String>();//数据
	private ListView mListView;
	private MyListAdapter _adapter;
    /**
     * Time in milliseconds of the last non-BLE didAppear query, used to skip repeat queries within
     * 3000 ms.
     */
    public long queryTime = 0;
    
	public NFCBLEController(Context context) {
		super(context);
		_context = context;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

    @Override
    public void onResize() {
        onResizeView(0);
        setBackground("form");
        ViewHelper.onResize(_vid);
    }

    
	@Override
	public void viewDidLoad() {
		_trans = "nfcs";
		// The transaction node for "nfcs" is cleared before the list is built, so rows left from
		// an earlier visit are not shown.
		_rows = UtilsApp.gsTrans().node(_trans);
		_rows.clear();
		findView();
		initView();
		initFormTitleView();
		setBackground("form");
		ControllerHelper.regNotify(this); 
		setTouchBack(mListView, false);
	}
	
	private void initView() {
		loadView(0);
		// When no "listview" creator exists, mListView and _adapter stay null.
		IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
		if(creator != null){
			 mListView = (ListView) creator.getView();
			_adapter = new MyListAdapter(_context);
			mListView.setAdapter(_adapter);
			// ColorDrawable(0) is fully transparent, so no divider line is drawn between cells.
			mListView.setDivider(new ColorDrawable(0));
	 	} 
	}

	@Override
	public void viewDidAppear() {
		if (_vcfg != null) {
            if(UtilsField.bleMode()){
	            TreeNode tnDev = UtilsField.curdev();
	            long today = System.currentTimeMillis();
	            if (tnDev != null) {
	                TreeNode nfcs = tnDev.node("nfcs");
	                // Seeds five entries keyed "0" to "4": for i = 2, idx is "02", nfc_name is
	                // "Android 03", status is "0", and create_date is the current time in seconds.
	                if (nfcs.size() == 0) {
	                    for (int i = 0; i < 5; ++i) {
	                        nfcs.set(i + ".idx", String.format("%02X", i));
	                        nfcs.set(i + ".status", "" + 0);
	                        nfcs.set(i + ".nfc_name", String.format("Android %02X", i + 1));
	                        nfcs.set(i + ".create_date", "" + today / 1000);
	                    }
	                }
	                setData(tnDev);
	            }
	            // Reset here and set to 1 only when the 303169 status reply arrives.
	            _loaded = 0;
                CmdHelper.ctrlAction(_widget,"actions.device.303169",_vid,_trans);//查询状态
            }else{
                // Throttle: appearing again 2000 ms after the last query sends nothing, while 3500
                // ms after it sends the didAppear action again.
                if (System.currentTimeMillis() - queryTime > 3000) {
                    queryTime = System.currentTimeMillis();
                    String didAppear = _vcfg.get("didAppear");
                    if(!didAppear.isEmpty()){
                        CmdHelper.ctrlAction(_widget,didAppear,_vid,_trans);
                    }
                }
			}
		}
		super.viewDidAppear();
	}

	@Override
	public void viewDidDisappear() {
		super.viewDidDisappear();
	}

	@Override
	public void onNotify(TreeNode rq, TreeNode rs) {
		TreeNode body = rs.node("body");
        // The reply's code chooses which branch below handles it.
        String txncode = rs.get("sys_head.code");

        if(UtilsField.bleMode()){
            if(txncode.equals("303169")){//查询nfc状态
                _loaded = 1;
                String st = rs.get("body.st");
                // st must be two hex characters, one byte. Bits 0 to 6 set statuses 0 to 6: "05"
                // gives 0x05, so entries 0 and 2 get "1" and the rest "0". With no current device
                // the bits go to the swap node.
                if(st.length() == 2){
                    char[] bts = Hex.decodeHex(st.toCharArray());
                    TreeNode tnDev = UtilsField.curdev();
                    TreeNode nfcs = tnDev != null ? tnDev.node("nfcs") : UtilsApp.gsSwap();
                    for (int i = 0; i < 7; i++) {
                        nfcs.set("["+i+"].status",((bts[0]&(1<<i))>0) ? "1" : "0");
                    }
                    MainActivity.topActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            _adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }else{
            // A full list reply replaces the device's nfcs rows with body.rows and rebuilds the
            // list.
            if (txncode.equals(_vcfg.get("txncode"))) {
                TreeNode tnDev = UtilsField.curdev();
                if (tnDev != null) {
                    TreeNode nfcs = tnDev.node("nfcs");
                    nfcs.copy(rs.node("body.rows"));
                    setData(tnDev);
                }
            } else if (txncode.equals(_vcfg.get("updcode")) || txncode.equals(_vcfg.get("updcode2")) || txncode.equals(_vcfg.get("updcode3"))) {
                // body.idx is a position in _list; a missing or out-of-range index leaves the rows
                // unchanged.
                if (!rs.get("body.idx").isEmpty()) {
                    int idx = rs.getInt("body.idx");
                    if (_list.size() > idx) {
                        _rows.node(_list.get(idx)).copy(rs.node("body"));
                        MainActivity.topActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                _adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else if (txncode.equals(_vcfg.get("addcode"))) {
                MainActivity.topActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The new key is the list size plus one as four hex digits in brackets,
                        // increased until unused: with three entries it tries "[0004]", then
                        // "[0005]" if that exists. All of this runs on the UI thread, so _list and
                        // the adapter change together.
                        int idx = _list.size() + 1;
                        String key = String.format("[%04X]", idx++);
                        while (_rows.has(key)) {
                            key = String.format("[%04X]", idx++);
                        }
                        _list.add(key);
                        _rows.node(key).copy(rs.node("body"));
                        _adapter.notifyDataSetChanged();
                    }
                });
            } else if (txncode.equals(_vcfg.get("delcode"))) {
                if (!rs.get("body.idx").isEmpty()) {
                    int idx = rs.getInt("body.idx");
                    if (_list.size() > idx) {
                        // The row is erased by its key before the list entry goes, since the key
                        // is read from _list; later positions then shift down by one.
                        _rows.erase(_list.get(idx));
                        _list.remove(idx);
                        MainActivity.topActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                _adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
	}
	
	/**
	 * Expects a device node, not the rows themselves. With null, _list is left empty and no
	 * refresh is posted.
	 */
	public void setData(TreeNode rows) {
		_list.clear();
		if (rows != null) {
			_rows = rows.node("nfcs");
			// Clearing before copying makes the transaction node hold exactly the current rows,
			// which cells bind to by path.
			UtilsApp.gsTrans().node(_trans).clear();
			UtilsApp.gsTrans().node(_trans).copy(_rows);
			for (String key : _rows.enumerator(-1)) {
				_list.add(key);
			}
			MainActivity.topActivity().runOnUiThread(new Runnable(){           
				@Override
				public void run() {
					_adapter.notifyDataSetChanged();
				}
			});
		}
	}


	@Override
	public void refreshData(int code, TreeNode rs) {
	}
	
	@Override
	public void updateField(TreeNode rows) {
		TreeNode tnDev = UtilsField.curdev();
		if (tnDev != null) {
			setData(tnDev);
		}	
	}

	
	public final class ViewHolder {
		public MyRelativeLayout layout;
		/**
		 * -1 means no cell view has been created for this holder.
		 */
		public int vid = -1;
	}
	
	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return (_list == null ? 0 : _list.size());
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Rect rect = new Rect();
			if (convertView == null) {
				String child = _vcfg.get("tbcell");
				if(child.isEmpty())child = _vcfg.get("cell_widget");
				if(child.isEmpty())return null;
				TreeNode vcfg = _widget.node(child);
				holder = new ViewHolder(); 
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = convertView.findViewById(R.id.layout);
				holder.layout._iw = ConfigActivity._width;
				// Keeps the config's aspect ratio: with screen width 1080 and a 360x120 cell
				// config, the height is 1080 * 120 / 360 = 360.
				holder.layout._ih = ConfigActivity._width * vcfg.getInt("height") / vcfg.getInt("width");
				holder.layout._vw = vcfg.getInt("width");
				holder.layout._vh = vcfg.getInt("height");			
				holder.vid = ViewHelper.create(_widget, vcfg, holder.layout, rect);	 
				// The cell's view is owned by this controller's view.
				ViewHelper.setOwner(holder.vid, _vid);
				convertView.setTag(holder);
				// background.image may be "transparent", a resource name starting with '@' (used
				// only when it resolves to an id above 0), or an image loaded through ImageLoader.
				String file = _cfg.get("background.image");
				if (file.equalsIgnoreCase("transparent")) {
					holder.layout.setBackgroundResource(R.drawable.transparent);
				} else if(!file.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					if (file.charAt(0) == '@') {
						int id = ResUtil.getDraw(file);
						if (0 < id) {
							holder.layout.setBackgroundResource(id);
						}
					} else { 
						Drawable drawable = ImageLoader.getDrawable(ConfigActivity.topActivity(),file);
						holder.layout.setBackground(drawable);		
					}
				}   
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder.vid == -1) {
					ViewHelper.release(holder.vid);
				} 
			}
			TreeNode rs = _rows.node(_list.get(position));
			// Binds the cell to its row path, such as "nfcs.[0004]", then fills its fields from
			// that row.
			ViewHelper.setTrans(holder.vid, _trans + "." + _list.get(position));
			ViewHelper.updateField(holder.vid, rs); 
			return convertView;
		}

	}
	
	   
}
