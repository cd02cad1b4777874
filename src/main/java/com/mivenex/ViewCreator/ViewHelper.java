package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds config views with the registered creators ("type" of a view) and keeps them by view id.
 * A view's bind ("bind": "dev" for the current device, else the runtime data; "field" the key)
 * holds its value.
 */
public class ViewHelper {
	static final Map<String, Class> _creators = new TreeMap<>();
	static final Map<Integer, List<IViewCreator>> _views = new TreeMap<>();
	/** A list cell's vid and the vid of the window that owns it. */
	static final Map<Integer, Integer> _cells = new TreeMap<>();
	static final Handler _ui = new Handler(Looper.getMainLooper());
	/**
	 * Ids start at 1; updateField takes 0 or less to mean all views.
	 */
	static int _vid = 0;

	static {
		_creators.put("img", CreatorAbsImg.class);
		_creators.put("imgami", CreatorAbsImgAmi.class);
		_creators.put("radio", CreatorAbsRadioGroup.class);
		_creators.put("pager", CreatorAbsScrollView.class);
		_creators.put("version", CreatorVersion.class);
		_creators.put("list", CreatorListView.class);
		// The application can add types, or replace these, after the built-in ones.
		MyApplication.getInstance().initViewCreateor(_creators);
	}

	public static synchronized int getViewId() {
		// Synchronized so two threads never get the same id.
		return ++_vid;
	}

	public static int initVid() {
		int vid = getViewId();
		geViewListForce(vid);
		return vid;
	}

	public static synchronized List<IViewCreator> getViewList(int vid) {
		List<IViewCreator> l = _views.get(vid);
		if (l == null) l = geViewListForce(vid);
		return l;
	}

	/**
	 * Replaces any list already under vid, dropping its creators.
	 */
	public static synchronized List<IViewCreator> geViewListForce(int vid) {
		List<IViewCreator> l = new ArrayList<>();
		_views.put(vid, l);
		return l;
	}

	/** Releases vid and the list cells that it owns. */
	public static synchronized void release(int vid) {
		_views.remove(vid);
		_cells.remove(vid);
		for (Iterator<Map.Entry<Integer, Integer>> it = _cells.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<Integer, Integer> e = it.next();
			// The owner's cells are released with it.
			if (e.getValue() == vid) {
				_views.remove(e.getKey());
				it.remove();
			}
		}
	}

	/** Makes vid a list cell of the window owner: refreshed only with its own row, released with the window. */
	public static synchronized void setOwner(int vid, int owner) {
		_cells.put(vid, owner);
	}

	public static IViewCreator newViewCreator(String type, TreeNode widget) {
		Class c = _creators.get(type);
		// An unknown type gives null and createView skips that view.
		if (c == null) return null;
		try {
			// Each creator needs a public no-argument constructor; failing that throws
			// IllegalStateException.
			IViewCreator v = (IViewCreator) c.newInstance();
			v._widget = widget;
			return v;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static IViewCreator getCreator(int vid, String id) {
		for (IViewCreator c : getViewList(vid))
			if (c._id.equals(id)) return c;
		return null;
	}

	/** Builds the views of vcfg in a new view id and returns it. */
	public static int create(TreeNode widget, TreeNode vcfg, MyRelativeLayout layout, Rect rect) {
		int vid = getViewId();
		createView(widget, layout, vcfg, vid);
		return vid;
	}

	/** Builds the views of vcfg ("views") into layout under vid; sizes layout from vcfg if unset. */
	public static void createView(TreeNode widget, MyRelativeLayout layout, TreeNode vcfg, int vid) {
		// The config size is taken from vcfg only when the layout has none.
		if (layout._vw <= 0) {
			layout._vw = vcfg.getFloat("width");
			layout._vh = vcfg.getFloat("height");
		}
		if (layout._iw <= 0) layout._iw = ConfigActivity._width;
		// Height follows the config aspect: 360x640 units on 1080 px gives 1920 px.
		if (layout._ih <= 0 && layout._vw > 0) layout._ih = (int) (layout._iw * layout._vh / layout._vw);
		TreeNode views = vcfg.node("views");
		for (String k : views.enumerator(-1)) {
			TreeNode v = views.node("[" + k + "]");
			IViewCreator c = newViewCreator(v.get("type"), widget);
			if (c == null) continue;
			// Without an "id" the view's key in views is its id.
			c.setId(v.has("id") ? v.get("id") : k);
			// Added to the list before create, so getCreator finds it during create.
			getViewList(vid).add(c);
			// Set before initSize, which reads the rect and the parent's scale; create sets them
			// again.
			c._node = v;
			c._parent = layout;
			c.initSize();
			// Scale 1: the rect is already in pixels.
			c.create(vid, layout, v, new Rect((int) c.il, (int) c.it, (int) (c.il + c.iw), (int) (c.it + c.ih)), 1);
		}
	}

	/** Refreshes the views of vid (all views but list cells for 0) on the UI thread; null data is the current device's. */
	public static void updateField(final int vid, final TreeNode data) {
		// Off the main thread the update is posted and this returns at once.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			_ui.post(new Runnable() {
				@Override
				public void run() {
					updateField(vid, data);
				}
			});
			return;
		}
		TreeNode d = data;
		// An empty tree when there is no current device, so creators always get data.
		if (d == null) d = UtilsField.curdev() != null ? UtilsField.curdev() : new TreeNode();
		List<IViewCreator> all = new ArrayList<>();
		// Lists are copied under the lock and updated outside it, so an update may add or release
		// views.
		synchronized (ViewHelper.class) {
			for (Map.Entry<Integer, List<IViewCreator>> e : _views.entrySet())
				if (vid <= 0 ? !_cells.containsKey(e.getKey()) : e.getKey() == vid) all.addAll(e.getValue());
		}
		for (IViewCreator c : all) c.updateField(d);
	}

	public static void onResize(int vid) {
		for (IViewCreator c : getViewList(vid)) c.onResize();
	}

	public static void setTrans(int vid, String trans) {
		for (IViewCreator c : getViewList(vid)) c._trans = trans;
	}

	public static void changeLang() {
		List<IViewCreator> all = new ArrayList<>();
		synchronized (ViewHelper.class) {
			for (List<IViewCreator> l : _views.values()) all.addAll(l);
		}
		for (IViewCreator c : all) c.changeLang(c._node);
	}

	static TreeNode bindNode(TreeNode cfg) {
		TreeNode dev = UtilsField.curdev();
		// "dev" without a current device falls back to the runtime data.
		return cfg.get("bind").equals("dev") && dev != null ? dev : UtilsApp.gsRuntime();
	}

	public static boolean hasBind(TreeNode cfg) {
		// Any non-empty bind counts, not only "dev".
		return !cfg.get("bind").isEmpty();
	}

	public static String getBind(TreeNode cfg) {
		return bindNode(cfg).get(cfg.get("field"));
	}

	public static void setBind(int vid, TreeNode cfg, String value) {
		bindNode(cfg).set(cfg.get("field"), value);
	}

	/** Runs the action trigger_id with node as its data. */
	public static void sendTrigger(int vid, String triggerId, TreeNode node) {
		CmdHelper.viewAction(vid, null, triggerAction(triggerId), node, "");
	}

	private static TreeNode triggerAction(String id) {
		TreeNode t = new TreeNode();
		t.set("action", id);
		return t;
	}
}
