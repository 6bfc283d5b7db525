/*
 * Shows a payment breakdown (name, address, total and a list of rows), all filled from fixed
 * values in initData, and offers three payment choices. onCreate binds the views in initWidget
 * before initData writes into them. Tapping the first choice creates a WeixinPay with this
 * activity; the other two only show a toast.
 */
package com.nordatec.kssmk.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordatec.kssmk.adapter.PayDetailAdapter;
import com.nordatec.kssmk.ui.base.BaseActivity;
import com.nordatec.kssmk.util.ActivityisClose;
import com.nordatec.kssmk.util.IntentUtil;
import com.nordatec.kssmk.util.ToastUtil;
import com.nordatec.kssmk.util.WeixinPay;
import com.nordatec.ntsmk.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class DfPayDetailActivity extends BaseActivity {

	public TextView textView_hm;
	public TextView textView_address;
	public TextView TextView_zjje;
	public ListView listView_paydetail;
	private static DfPayDetailActivity instance = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_df_pay_detail);

		instance = this;
		ActivityisClose.getInstance().addActivity(instance);
		// initWidget must run first, because initData writes into the fields it binds and would
		// otherwise hit nulls.
		initWidget();
		initData();
	}

	private void initData() {
		textView_hm.setText("李明");
		textView_address.setText("江苏省南通市");
		TextView_zjje.setText("35.00");
		List<LinkedHashMap<String, Object>> list = new ArrayList<>();
		// In each row cbje plus znj equals yjje, and the two yjje values 12.50 and 22.50 add up to
		// the 35.00 total set above.
		list.add(row("12", "12.50", "0.00", "12.50", "2026-11-01"));
		list.add(row("30", "22.50", "0.00", "22.50", "2026-11-01"));
		listView_paydetail.setAdapter(new PayDetailAdapter(instance, list));

	}

	/**
	 * Builds one list row; LinkedHashMap keeps the keys in insertion order yl, cbje, znj, yjje,
	 * ksrq when handed to PayDetailAdapter.
	 */
	private static LinkedHashMap<String, Object> row(String yl, String cbje, String znj, String yjje, String ksrq) {
		LinkedHashMap<String, Object> map = new LinkedHashMap<>();
		map.put("yl", yl);
		map.put("cbje", cbje);
		map.put("znj", znj);
		map.put("yjje", yjje);
		map.put("ksrq", ksrq);
		return map;
	}

	private void initWidget() {
		textView_hm = (TextView) findViewById(R.id.textView_hm);
		textView_address = (TextView) findViewById(R.id.textView_address);
		TextView_zjje = (TextView) findViewById(R.id.TextView_zjje);
		listView_paydetail = (ListView) findViewById(R.id.listView_paydetail);

		RelativeLayout RelativeLayout01 = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		RelativeLayout RelativeLayout03 = (RelativeLayout) findViewById(R.id.RelativeLayout03);
		RelativeLayout RelativeLayout04 = (RelativeLayout) findViewById(R.id.RelativeLayout04);

		RelativeLayout01.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				new WeixinPay(instance);
			}
		});

		RelativeLayout03.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ToastUtil.showShort(instance, "银联卡支付！");
			}
		});

		RelativeLayout04.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				ToastUtil.showShort(instance, "市民卡支付！");
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points here, so a newer instance created
		// before this one is destroyed keeps its reference.
		if (instance == this)
			instance = null;
	}

	public void func_back(View v) {
		onBackPressed();
	}

	public void func_home(View v) {
		IntentUtil.start_activity(instance, MainActivity.class);
	}

}
