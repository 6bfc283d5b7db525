/*
 * Base for the app's activities; it removes each one from the ActivityisClose register when it is
 * destroyed.
 */
package com.nordatec.kssmk.ui.base;

import android.app.Activity;

import com.nordatec.kssmk.util.ActivityisClose;

/**
 * 所有界面的基类
 */
public class BaseActivity extends Activity {

	/** 界面关闭时从登记中移除 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityisClose.getInstance().removeActivity(this);
	}
}
