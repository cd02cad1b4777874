/*
 * The base of the view creators. create stores the panel, node and transaction, and subclasses
 * call it first. initSize turns the node's rect into pixel geometry. The remaining hooks do
 * nothing by default, and the style helpers add colors, a separator line or an icon taken from
 * style.*.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Builds one config view. Its node's "rect" ("x,y,w,h" in the parent's config units) gives w/h
 * and, scaled to the parent's pixels, il/it/iw/ih.
 */
public abstract class IViewCreator {
	protected TreeNode _node, _widget;
	protected MyRelativeLayout _parent;
	protected Rect _prect;
	protected String _trans = "";
	protected int _vidx;
	protected float il, it, iw, ih, w, h;
	String _id = "";

	public void setId(String id) {
		_id = id;
	}

	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float scale) {
		_vidx = vidx;
		_trans = parent.trans();
		// Copied, so later changes to the caller's Rect do not affect this view.
		_prect = new Rect(prect);
		_node = node;
		_parent = parent;
		return 0;
	}

	protected void initSize() {
		// The appended commas and the -1 limit ensure at least four parts. For example, "10,20"
		// splits into 10, 20 and empty parts that read as 0.
		String[] r = (_node.get("rect") + ",,,").split(",", -1);
		// Pixels per config unit. When the config width is 0 the scale is 1.
		float sx = _parent._vw > 0 ? _parent._iw / _parent._vw : 1;
		// Falls back to sx when no config height is set, so both axes scale the same.
		float sy = _parent._vh > 0 ? _parent._ih / _parent._vh : sx;
		w = num(r[2]);
		h = num(r[3]);
		// For example, with _iw 1080 and _vw 360, sx is 3, so rect "10,20,100,50" gives il 30, it
		// 60, iw 300 and ih 150 when sy is also 3.
		il = num(r[0]) * sx;
		it = num(r[1]) * sy;
		iw = w * sx;
		ih = h * sy;
	}

	/**
	 * Empty or unparsable text gives 0.
	 */
	private static float num(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public View getView() {
		return null;
	}

	public void onResize() {
	}

	public void flashing(int times, int ticket) {
	}

	public void viewDidAppear() {
	}

	public void changeLang(TreeNode node) {
	}

	public void saveField() {
	}

	protected void styleListBackground(RelativeLayout layout, Rect rect) {
		String c = _node.get("style.list.color");
		if (!c.isEmpty()) layout.setBackgroundColor(DensityUtil.getRgb(c));
	}

	protected void styleSeparator(RelativeLayout layout, Rect rect) {
		String c = _node.get("style.separator.color");
		if (c.isEmpty()) return;
		View line = new View(layout.getContext());
		line.setBackgroundColor(DensityUtil.getRgb(c));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 1);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addView(line, lp);
	}

	protected void addListIcon(RelativeLayout layout, Rect rect) {
		String icon = _node.get("style.list.icon");
		if (icon.isEmpty()) return;
		View v = new View(layout.getContext());
		v.setBackground(ImageLoader.getDrawable(layout.getContext(), icon));
		// The icon is a square whose side is the rect's height.
		layout.addView(v, new RelativeLayout.LayoutParams(rect.height(), rect.height()));
	}

	protected void styleButton(RadioButton btn) {
		String c = _node.get("style.button.color");
		if (!c.isEmpty()) btn.setTextColor(DensityUtil.getRgb(c));
	}

	public abstract String getLabel();

	public abstract boolean verify();

	public abstract boolean setField(TreeNode data);

	public abstract boolean updateField(TreeNode data);
}
