package com.nordatec.kssmk.util;

import android.app.Activity;

/**
 * Stand-in for WeChat Pay, a billing service that can't be had here: it never takes a payment
 * and tells the user that nothing was paid.
 */
public class WeixinPay {

	public WeixinPay(Activity activity) {
		// Shows only a toast; nothing is charged.
		ToastUtil.showShort(activity, "微信支付不可用，未付款！");
	}
}
