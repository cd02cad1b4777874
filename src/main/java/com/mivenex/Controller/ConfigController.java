package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * A window built from its config (windows.&lt;name&gt;): "width"/"height" its size in config units,
 * "views" its views, "title" and "form.color" its title and background. Plain windows use this
 * class; "controller" in the config names a registered subclass.
 */
public class ConfigController {
	protected Context _context;
	protected TreeNode _cfg, _vcfg, _widget;
	protected int _vid, _loaded;
	protected String _trans = "";
	String _name = "";
	MyRelativeLayout _layout;

	public ConfigController(Context context) {
		_context = context;
	}

	public String getName() {
		return _name;
	}

	public void viewDidLoad() {
		// The layout must exist before views are added; title and background go on it afterwards.
		findView();
		loadView(0);
		initFormTitleView();
		setBackground("form");
	}

	protected void findView() {
		_layout = new MyRelativeLayout(_context);
		_layout.setTrans(_trans);
		onResizeView(0);
	}

	protected void onResizeView(int idx) {
		_layout._vw = _widget.getFloat("width");
		_layout._vh = _widget.getFloat("height");
		_layout._iw = ConfigActivity._width;
		// Height keeps the config's aspect ratio at screen width: 320 x 480 units on 1080 px gives
		// 1620 px; a width of 0 gives height 0.
		_layout._ih = _layout._vw > 0 ? (int) (_layout._iw * _layout._vh / _layout._vw) : 0;
	}

	protected void loadView(int idx) {
		// The view tree's id, used later to update, resize and release its views.
		_vid = ViewHelper.create(_widget, _widget, _layout, new Rect(0, 0, _layout._iw, _layout._ih));
		ViewHelper.updateField(_vid, null);
	}

	protected void initFormTitleView() {
		String t = _widget.get("title");
		// No title key means no title bar.
		if (t.isEmpty()) return;
		TextView tv = new TextView(_context);
		tv.setText(Lang.get(t));
		tv.setGravity(Gravity.CENTER);
		// 42 dp tall, e.g. 126 px at density 3.
		_layout.addView(tv, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(_context, 42)));
	}

	protected void setBackground(String name) {
		// Read from _cfg; an empty colour keeps the default background, and text Color.parseColor
		// rejects throws.
		String c = _cfg.get(name + ".color");
		if (!c.isEmpty()) _layout.setBackgroundColor(DensityUtil.getRgb(c));
	}

	/** Windows here have no swipe-back gesture, so there is nothing to switch on or off for v. */
	protected void setTouchBack(View v, boolean back) {
	}

	public void onResize() {
		// Size first, so the views lay out against the new size.
		onResizeView(0);
		ViewHelper.onResize(_vid);
	}

	public void viewDidAppear() {
		for (IViewCreator c : ViewHelper.getViewList(_vid)) c.viewDidAppear();
	}

	public void viewDidDisappear() {
	}

	public void onNotify(TreeNode rq, TreeNode rs) {
	}

	public void refreshData(int code, TreeNode rs) {
	}

	public void updateField(TreeNode data) {
		ViewHelper.updateField(_vid, data);
	}
}
