/*
 * Starts an activity of the given class from another activity with an explicit intent that carries
 * no extras.
 */
package com.nordatec.kssmk.util;

import android.app.Activity;
import android.content.Intent;

public class IntentUtil {

	public static void start_activity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}
}
