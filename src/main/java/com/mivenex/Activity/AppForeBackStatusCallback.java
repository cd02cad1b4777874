package com.mivenex.Activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Counts started activities: none started means the app runs in the background. */
public class AppForeBackStatusCallback implements Application.ActivityLifecycleCallbacks {
	private int _started = 0;
	private boolean _force = false;

	public boolean isBackground() {
		// Background only when no activity is started and no forced foreground is pending; <= 0
		// also covers a count that has gone below zero.
		return _started <= 0 && !_force;
	}

	/** Counts the app as in the foreground until the next activity start. */
	public void setForceground() {
		_force = true;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		_started++;
		_force = false;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Paired with onActivityStarted, so the count is the number of activities between start
		// and stop.
		_started--;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
