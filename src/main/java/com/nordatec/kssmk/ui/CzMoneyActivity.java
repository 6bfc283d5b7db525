/*
 * Lets the user pick one top-up amount from six mutually exclusive check boxes and, on confirm,
 * starts CzActivity with that choice under the "dMoney" extra. While in front, the activity also
 * claims NFC tags: onResume enables foreground dispatch with a pending intent that reopens this
 * same single-top instance, so a tapped card arrives in onNewIntent and is read through
 * CardManager.loadye. onCreate sends its own launch intent down the same path. The screen closes
 * itself when no card data was read and the device has no NFC adapter. The shared bundle holds the
 * chosen amount between clicks.
 */
package com.nordatec.kssmk.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nordatec.kssmk.card.CardManager;
import com.nordatec.kssmk.ui.base.BaseActivity;
import com.nordatec.kssmk.util.ActivityisClose;
import com.nordatec.kssmk.util.Constants;
import com.nordatec.ntsmk.R;

import java.util.List;

/**
 * 充值金额选择界面
 * 
 */
public class CzMoneyActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Replaced in onCreate by an intent aimed at CzActivity; its extras are refreshed from bundle
	 * before each launch.
	 */
	Intent intent = new Intent();
	/**
	 * Holds the chosen amount under "dMoney"; each click that checks a box overwrites it.
	 */
	Bundle bundle = new Bundle();
	
	private static CzMoneyActivity instance = null;
	public static ImageButton btnwb;
	public static String aa = "0000";
	private Resources res;
	public static CheckBox checkBox_10;
	public static CheckBox checkBox_20;
	public static CheckBox checkBox_30;
	public static CheckBox checkBox_50;
	public static CheckBox checkBox_100;
	public static CheckBox checkBox_200;

	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_czmoney);
		ActivityisClose.getInstance().addActivity(this);
		// Must come before initView, which passes instance to setOnClickListener; a null listener
		// there would leave the views ignoring clicks.
		instance = this;
		res = getResources();
		initView();
		btnwb = (ImageButton) findViewById(R.id.wback);
		btnwb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		intent = new Intent(this, CzActivity.class);
		// The amount starts empty; putExtras copies the bundle, so later choices only reach the
		// intent when onClick copies it again.
		bundle.putString("dMoney", "");
		intent.putExtras(bundle);

		// 初始化NFC配置
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// Tag intents relaunch this class with FLAG_ACTIVITY_SINGLE_TOP, so a running instance
		// gets them through onNewIntent rather than a new activity being created.
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// Runs the launch intent through the tag path too, so a card that opened this screen is
		// read and the NFC check in showDataye runs once at start.
		onNewIntent(getIntent());
	}

	/** 获取额度信息 */
	protected void onNewIntent(Intent intent) {
		// Null unless the intent came from NFC dispatch; infos then stays null and only the
		// adapter check in showDataye decides.
		Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

		List<String> infos = null;
		if (tag != null) {
			infos = CardManager.loadye(tag, res);
		}

		showDataye(infos);
	}

	private void showDataye(List<String> infos) {

		// Both conditions must hold: with an adapter present the screen stays open even when no
		// card was read.
		if ((infos == null || infos.size() == 0) && nfcAdapter == null) {
			Toast.makeText(CzMoneyActivity.this, "您的卡没有NFC功能，不支持该充值功能的使用！", Toast.LENGTH_SHORT)
					.show();

			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the enable in onResume, so dispatch is only active while the activity is in
		// front.
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null)
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					CardManager.FILTERS, CardManager.TECHLISTS);

		// Rechecked on each resume so the title follows NFC being switched on or off while the
		// activity was paused.
		refreshStatus();
	}

	private void refreshStatus() {
		String nfcstatus;
		if (nfcAdapter == null)
			nfcstatus = res.getString(R.string.tip_nfc_notfound);
		else if (nfcAdapter.isEnabled())
			nfcstatus = res.getString(R.string.tip_nfc_enabled);
		else
			nfcstatus = res.getString(R.string.tip_nfc_disabled);

		StringBuilder titlestr = new StringBuilder(res
				.getString(R.string.app_name));
		titlestr.append("  --  ").append(nfcstatus);

		setTitle(titlestr);
	}

	private void initView() {
		RelativeLayout RelativeLayout01 = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		RelativeLayout01.setOnClickListener(instance);

		checkBox_50 = (CheckBox) findViewById(R.id.checkBox_50);
		checkBox_50.setOnClickListener(instance);

		checkBox_100 = (CheckBox) findViewById(R.id.checkBox_100);
		checkBox_100.setOnClickListener(instance);

		checkBox_200 = (CheckBox) findViewById(R.id.checkBox_200);
		checkBox_200.setOnClickListener(instance);

		checkBox_10 = (CheckBox) findViewById(R.id.checkBox_10);
		checkBox_10.setOnClickListener(instance);

		checkBox_20 = (CheckBox) findViewById(R.id.checkBox_20);
		checkBox_20.setOnClickListener(instance);

		checkBox_30 = (CheckBox) findViewById(R.id.checkBox_30);
		checkBox_30.setOnClickListener(instance);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.RelativeLayout01:
			
			// Set on every confirm tap, even when no amount is checked and nothing is started.
			Constants.FLAG = 1;
			// Copies the latest amount into the intent; without it CzActivity would receive the
			// empty value set in onCreate.
			intent.putExtras(bundle);
			// Unchecking a box does not clear dMoney, so this check, not the bundle, decides
			// whether an amount is chosen.
			if (checkBox_50.isChecked() || checkBox_100.isChecked()
					|| checkBox_200.isChecked() || checkBox_10.isChecked()
					|| checkBox_20.isChecked() || checkBox_30.isChecked()) {
				startActivity(intent);
			} else {
				Toast.makeText(this, "请您选择充值金额~", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.checkBox_50:
			// Only a click that leaves the box checked clears the other five and stores its
			// amount; each stored string is the box's figure times 100, so checkBox_50 puts
			// "5000".
			if (checkBox_50.isChecked()) {
				checkBox_100.setChecked(false);
				checkBox_200.setChecked(false);
				checkBox_10.setChecked(false);
				checkBox_20.setChecked(false);
				checkBox_30.setChecked(false);
				bundle.putString("dMoney", "5000");
			}
			break;
		case R.id.checkBox_100:
			if (checkBox_100.isChecked()) {
				checkBox_50.setChecked(false);
				checkBox_200.setChecked(false);
				checkBox_10.setChecked(false);
				checkBox_20.setChecked(false);
				checkBox_30.setChecked(false);
				bundle.putString("dMoney", "10000");
			}
			break;
		case R.id.checkBox_200:
			if (checkBox_200.isChecked()) {
				checkBox_100.setChecked(false);
				checkBox_50.setChecked(false);
				checkBox_10.setChecked(false);
				checkBox_20.setChecked(false);
				checkBox_30.setChecked(false);
				bundle.putString("dMoney", "20000");
			}
			break;
		case R.id.checkBox_10:
			if (checkBox_10.isChecked()) {
				checkBox_100.setChecked(false);
				checkBox_200.setChecked(false);
				checkBox_50.setChecked(false);
				checkBox_20.setChecked(false);
				checkBox_30.setChecked(false);
				bundle.putString("dMoney", "1000");
			}
			break;
		case R.id.checkBox_20:
			if (checkBox_20.isChecked()) {
				checkBox_100.setChecked(false);
				checkBox_50.setChecked(false);
				checkBox_10.setChecked(false);
				checkBox_200.setChecked(false);
				checkBox_30.setChecked(false);
				bundle.putString("dMoney", "2000");
			}
			break;
		case R.id.checkBox_30:
			if (checkBox_30.isChecked()) {
				checkBox_100.setChecked(false);
				checkBox_200.setChecked(false);
				checkBox_50.setChecked(false);
				checkBox_20.setChecked(false);
				checkBox_10.setChecked(false);
				bundle.putString("dMoney", "3000");
			}
			break;
		default:
			break;
		}
	}
}
