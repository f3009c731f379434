/*
 * When the animation it listens to ends, brings the login layout to the front and fades it in from
 * transparent to opaque over 600 ms.
 */
package com.solberix.activities;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class LoginFadeInListener implements Animation.AnimationListener {

	private final LoginActivity activity;

	LoginFadeInListener(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.loginLayout.bringToFront();
		Animation fadeIn = new AlphaAnimation(0.00f, 1.00f);
		fadeIn.setInterpolator(new AccelerateInterpolator());
		// setFillAfter keeps the opaque end state once the animation stops, so the layout does not
		// snap back to transparent.
		fadeIn.setFillAfter(true);
		fadeIn.setDuration(600);
		activity.loginLayout.startAnimation(fadeIn);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}
}
