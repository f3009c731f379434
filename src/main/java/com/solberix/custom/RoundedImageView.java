/*
 * Shows its picture clipped to an oval, which is a circle in a square view.
 */
package com.solberix.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An image view that shows its picture in a circle, as the app's avatars are shown.
 */
public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// setOval clips the picture to the view's oval.
		setOval(true);
	}
}
