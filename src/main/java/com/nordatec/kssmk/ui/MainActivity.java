/*
 * Home screen with two buttons: one opens the recharge amount choice, the other the payment detail
 * screen. It registers itself with ActivityisClose on creation.
 */
package com.nordatec.kssmk.ui;

import android.os.Bundle;
import android.view.View;

import com.nordatec.kssmk.ui.base.BaseActivity;
import com.nordatec.kssmk.util.ActivityisClose;
import com.nordatec.kssmk.util.IntentUtil;
import com.nordatec.ntsmk.R;

/**
 * 首页：充值与缴费入口
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActivityisClose.getInstance().addActivity(this);
		findViewById(R.id.button_cz).setOnClickListener(this);
		findViewById(R.id.button_df).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the view id, since this activity is the listener for both buttons; any
		// other id does nothing.
		switch (v.getId()) {
		case R.id.button_cz:
			IntentUtil.start_activity(this, CzMoneyActivity.class);
			break;
		case R.id.button_df:
			IntentUtil.start_activity(this, DfPayDetailActivity.class);
			break;
		default:
			break;
		}
	}
}
