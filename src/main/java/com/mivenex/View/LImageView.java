package com.mivenex.View;

import android.content.Context;

import com.mivenex.Utils.ImageLoader;

/** An ImageView showing an image of the assets by name; the name is kept as its tag. */
public class LImageView extends android.widget.ImageView {
	public LImageView(Context context) {
		super(context);
		// FIT_XY stretches the image to the view's bounds, ignoring its aspect ratio.
		setScaleType(ScaleType.FIT_XY);
	}

	public void setImage(String path) {
		// The tag is set before loading, so it names the path even when no drawable is found.
		setTag(path);
		setImageDrawable(ImageLoader.getDrawable(getContext(), path));
	}
}
