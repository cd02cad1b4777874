/*
 * Builds a bottom-aligned dialog holding a vertical list of text items. builder must be called
 * first, because every other method uses the dialog and list it creates.
 */
package com.mivenex.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A sheet of choices at the bottom of the screen; a tap runs the item's listener and closes it. */
public class ActionSheetDialog {
	public enum SheetItemColor {
		/**
		 * The only color offered for items.
		 */
		Blue(0xFF037BFF);
		final int color;

		SheetItemColor(int c) {
			color = c;
		}
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	final Context _ctx;
	Dialog _dialog;
	LinearLayout _items;

	public ActionSheetDialog(Context ctx) {
		_ctx = ctx;
	}

	public ActionSheetDialog builder() {
		_items = new LinearLayout(_ctx);
		_items.setOrientation(LinearLayout.VERTICAL);
		_items.setBackgroundColor(Color.WHITE);
		_dialog = new Dialog(_ctx);
		_dialog.setContentView(_items);
		_dialog.getWindow().setGravity(Gravity.BOTTOM);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		_dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		_dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String name, SheetItemColor color, final OnSheetItemClickListener l) {
		// Item numbers start at 1: the first item added passes 1 to its listener, the second 2.
		final int which = _items.getChildCount() + 1;
		TextView tv = new TextView(_ctx);
		tv.setText(name);
		tv.setTextColor(color.color);
		tv.setGravity(Gravity.CENTER);
		tv.setPadding(0, 30, 0, 30);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener runs before the sheet closes.
				l.onClick(which);
				_dialog.dismiss();
			}
		});
		_items.addView(tv);
		return this;
	}

	public void show() {
		_dialog.show();
	}
}
