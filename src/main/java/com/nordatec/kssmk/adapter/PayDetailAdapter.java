/*
 * Binds a list of string-keyed maps to list rows, each showing five text fields and a checkbox.
 * Ticking or unticking a row adds or subtracts that row's yjje value to or from the running total
 * in the hosting DfPayDetailActivity's TextView_zjje. Each row's checked state is stored back into
 * its own map under "checked", so a recycled view restores the right state. The context passed in
 * must be that activity.
 */
package com.nordatec.kssmk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.nordatec.kssmk.ui.DfPayDetailActivity;
import com.nordatec.ntsmk.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

public class PayDetailAdapter extends BaseAdapter {

	public static final Pattern EMOTION_URL = Pattern
			.compile("\\[(\\S+?)\\]");
	private Context mContext;
	private LayoutInflater mInflater;
	private List<LinkedHashMap<String, Object>> list;
	private DfPayDetailActivity instance;

	public PayDetailAdapter(Context context,
			List<LinkedHashMap<String, Object>> list) {
		mContext = context;
		// Any other kind of context makes this cast throw ClassCastException; the reference is
		// kept so row listeners can update the activity's total.
		instance = (DfPayDetailActivity) context;
		this.list = list;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position, so ids shift if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new views are inflated and have their child views looked up; a recycled view
		// carries its cached ViewHolder in its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_paydetail_item,
					null);
			holder = new ViewHolder();

			holder.TextView_yl = (TextView) convertView
					.findViewById(R.id.TextView_yl);
			holder.TextView_znj = (TextView) convertView
					.findViewById(R.id.TextView_znj);
			holder.TextView_yjje = (TextView) convertView
					.findViewById(R.id.TextView_yjje);
			holder.TextView_ksrq = (TextView) convertView
					.findViewById(R.id.TextView_ksrq);
			holder.TextView_cbje = (TextView) convertView
					.findViewById(R.id.TextView_cbje);
			holder.CheckBox01 = (CheckBox) convertView.findViewById(R.id.CheckBox01);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}

		// Every map must hold non-null values under these keys, or toString throws
		// NullPointerException.
		holder.TextView_yl
				.setText(list.get(position).get("yl").toString());
		holder.TextView_znj
				.setText(list.get(position).get("znj").toString());
		holder.TextView_yjje
				.setText(list.get(position).get("yjje").toString());
		holder.TextView_ksrq
				.setText(list.get(position).get("ksrq").toString());
		holder.TextView_cbje
				.setText(list.get(position).get("cbje").toString());
		final LinkedHashMap<String, Object> item = list.get(position);
		// The old listener is removed first so that restoring a recycled row's state does not fire
		// the previous row's listener and change the total.
		holder.CheckBox01.setOnCheckedChangeListener(null);
		// A missing or null "checked" entry counts as unchecked.
		holder.CheckBox01.setChecked(Boolean.TRUE.equals(item.get("checked")));
		final ViewHolder holder1 = holder;
		holder.CheckBox01
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						item.put("checked", isChecked);
						// Both texts must parse as doubles. For example, with a total of "10.5"
						// and a row yjje of "3.25", ticking gives "13.75" and unticking returns
						// "10.5".
						if (holder1.CheckBox01.isChecked()) {
							instance.TextView_zjje.setText(String
									.valueOf(Double.parseDouble(holder1.TextView_yjje
											.getText().toString())
											+ Double.parseDouble(instance.TextView_zjje
													.getText().toString())));
						} else {
							instance.TextView_zjje
									.setText(String
											.valueOf(Double.parseDouble(instance.TextView_zjje
													.getText().toString())
													- Double.parseDouble(holder1.TextView_yjje
															.getText()
															.toString())));
						}

					}
				});

		return convertView;
	}

	/**
	 * Caches one row's child views so that getView does not repeat findViewById on reused rows.
	 */
	static class ViewHolder {
		TextView TextView_yl;
		TextView TextView_znj;
		TextView TextView_ksrq;
		TextView TextView_yjje;
		TextView TextView_cbje;

		CheckBox CheckBox01;
	}
}
