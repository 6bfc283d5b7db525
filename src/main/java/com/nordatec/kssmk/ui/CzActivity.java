/*
 * Shows the recharge amount, passed in as extra dMoney in fen. While in the foreground, it catches
 * each tapped NFC tag, credits that amount through CardManager.credit and prints the outcome in
 * the tip view. Foreground dispatch is enabled in onResume and disabled in onPause. The single-top
 * pending intent makes each tap arrive at onNewIntent of this same instance.
 */
package com.nordatec.kssmk.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.TextView;

import com.nordatec.kssmk.card.CardManager;
import com.nordatec.kssmk.ui.base.BaseActivity;
import com.nordatec.kssmk.util.ActivityisClose;
import com.nordatec.kssmk.util.Util;
import com.nordatec.ntsmk.R;

/**
 * 充值界面：贴卡后按所选金额充值
 */
public class CzActivity extends BaseActivity {

	private String dMoney;
	private TextView textView_tip;
	private NfcAdapter nfcAdapter;
	private PendingIntent pendingIntent;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cz);
		ActivityisClose.getInstance().addActivity(this);
		dMoney = getIntent().getStringExtra("dMoney");
		TextView textView_money = (TextView) findViewById(R.id.textView_money);
		// dMoney must be a decimal integer, or parseInt throws here; for example, "5000" is shown
		// as 50.00.
		textView_money.setText("充值金额：" + Util.toAmountString(Integer.parseInt(dMoney) / 100f) + "元");
		textView_tip = (TextView) findViewById(R.id.textView_tip);

		// This is null on a device without NFC, which the guards in onPause and onResume allow
		// for.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this,
				this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
	}

	/** 贴卡充值 */
	protected void onNewIntent(Intent intent) {
		Parcelable tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag != null) {
			Object result = CardManager.credit(tag, getResources(), dMoney);
			// A null result from credit is shown as the text buildResult gives for null.
			textView_tip.setText(result != null ? result.toString() : CardManager.buildResult(null));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null)
			nfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null)
			nfcAdapter.enableForegroundDispatch(this, pendingIntent,
					CardManager.FILTERS, CardManager.TECHLISTS);
	}
}
