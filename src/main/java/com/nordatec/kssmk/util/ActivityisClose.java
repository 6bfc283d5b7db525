/*
 * Process-wide register of activities, created eagerly as one static instance. MainActivity and
 * CzActivity add themselves on creation, and BaseActivity removes them on destroy.
 */
package com.nordatec.kssmk.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * 已打开界面的登记
 */
public class ActivityisClose {

	private static final ActivityisClose instance = new ActivityisClose();
	/**
	 * This is a list, not a set, so adding twice keeps two entries and remove takes out only the
	 * first.
	 */
	private final List<Activity> activityList = new LinkedList<>();

	public static ActivityisClose getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}
}
