/*
 * Lays out its children left to right and starts a new row when the next child would cross the
 * width. Measuring and layout repeat the same walk: the row height is the tallest child in it.
 */
package com.mivenex.View;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

/** A RadioGroup whose buttons wrap onto the next row when a row is full. */
public class FlowRadioGroup extends RadioGroup {
	public FlowRadioGroup(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int max = MeasureSpec.getSize(widthMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		int x = 0, y = 0, row = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// With a size of 0, as an unspecified width gives, no wrap happens. For example, with
			// max 300 and widths of 120, the third child starts row two.
			if (max > 0 && x + c.getMeasuredWidth() > max) {
				x = 0;
				y += row;
				row = 0;
			}
			x += c.getMeasuredWidth();
			row = Math.max(row, c.getMeasuredHeight());
		}
		// The width is always the full given size. The height is the sum of the row heights, for
		// example 40 + 40 = 80.
		setMeasuredDimension(max, resolveSize(y + row, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int max = r - l, x = 0, y = 0, row = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// The x > 0 test keeps a child wider than the row on the current row rather than
			// leaving an empty row before it.
			if (x + c.getMeasuredWidth() > max && x > 0) {
				x = 0;
				y += row;
				row = 0;
			}
			c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
			x += c.getMeasuredWidth();
			row = Math.max(row, c.getMeasuredHeight());
		}
	}
}
