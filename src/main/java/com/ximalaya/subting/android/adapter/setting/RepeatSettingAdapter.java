/*
 * Shows each WeekDay as a name beside a checkbox and writes each checkbox click straight back into
 * that WeekDay's selected flag, so the passed-in list itself records the chosen days. Rows are
 * recycled through convertView, with a ViewHolder kept in the row's tag.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.setting.WeekDay;

import java.util.HashMap;
import java.util.List;

public class RepeatSettingAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private List<WeekDay> list;
	
	/**
	 * The list is held by reference, so selections made here are visible to whoever passed it in.
	 */
	public RepeatSettingAdapter (Context context,List<WeekDay> list) {
		layoutInflater = LayoutInflater.from(context);;
		this.list=list;
	}

	@Override
	public int getCount() {
		return list.size();
	}
	
	HashMap<Integer, View> map = new HashMap<Integer, View>();
	
	@Override
	public Object getItem(int position) {
		
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {
		
		final ViewHolder holder;
		
		// The click listener is attached only when the row is first inflated; it reads the position
		// from the checkbox's tag, set on every bind, so a recycled row writes the checkbox state
		// into the WeekDay it shows.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.repeat_item_layout, null);
			holder.wakegnameTextView = (TextView)convertView. findViewById(R.id.repeat_setting_name);
			holder.selected = (CheckBox) convertView.findViewById(R.id.list_select);
			convertView.setTag(holder);
			holder.selected.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					WeekDay weekDayObj = list.get((Integer) v.getTag());
					CheckBox cbox=(CheckBox)v;
					weekDayObj.setSelected(cbox.isChecked());
				}
			});
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Set on every bind, before any click can arrive, so the shared listener always resolves
		// the row's current position.
		holder.selected.setTag(position);
		WeekDay weekDay = (WeekDay) getItem(position);
		// A WeekDay with a null name skips both the text and the checkbox update, so a recycled
		// row keeps whatever it last showed.
		if (weekDay.getName() != null) {
			holder.wakegnameTextView.setText(weekDay.getName());
			boolean selected = list.get(position).isSelected();
			holder.selected.setChecked(selected);
		}
		return convertView;
	}
	
	private static class ViewHolder {
		TextView wakegnameTextView;
		CheckBox selected;
	}
}
