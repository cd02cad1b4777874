/*
 * Adds a ListView to the parent panel at the position and size that initSize derives from the
 * node's rect, in pixels. The field methods leave the list untouched, and verify always returns
 * false.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/** A list at the view's rect; its window gives it the adapter. */
public class CreatorListView extends IViewCreator {
	ListView _list;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect prect, float scale) {
		super.create(vidx, parent, node, prect, scale);
		// Needs the node and parent that super.create stored.
		initSize();
		_list = new ListView(parent.getContext());
		// The width and height are truncated to whole pixels.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) iw, (int) ih);
		lp.leftMargin = (int) il;
		lp.topMargin = (int) it;
		parent.addView(_list, lp);
		return 0;
	}

	@Override
	public View getView() {
		return _list;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode data) {
		return true;
	}
}
