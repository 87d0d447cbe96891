/*
 * Shows a list of SettingInfo entries as rows with a name and a marker image, one row per entry.
 * getView inflates a new row on each call and sets the name from getNameWake when it is not null.
 * It shows the marker only for entries whose isSetting is true.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.setting.SettingInfo;

import java.util.List;

public class NetSettingAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private List<SettingInfo> list;

	public NetSettingAdapter(Context context, List<SettingInfo> list) {
		layoutInflater = LayoutInflater.from(context);
		this.list = list;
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
		return position;
	}

	private static class ViewHolder {
		ImageView settingImageView;
		TextView settingnameTextView;
		ImageView flagImageView;
		TextView intrTextView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call inflates the wakeup_list layout anew, ignoring any recycled row that is
		// offered.
		ViewHolder holder = new ViewHolder();
		convertView = layoutInflater.inflate(R.layout.wakeup_list, null);
		holder.settingnameTextView = (TextView) convertView.findViewById(R.id.wakeup_name);
		holder.flagImageView = (ImageView) convertView.findViewById(R.id.next);
		SettingInfo settingInfo = (SettingInfo) getItem(position);
		// A null name leaves the text as the layout defines it rather than clearing it.
		if (settingInfo.getNameWake() != null) {
			holder.settingnameTextView.setText(settingInfo.getNameWake());
		}
		if (settingInfo.isSetting()) {
			holder.flagImageView.setVisibility(View.VISIBLE);
			holder.flagImageView.setImageResource(R.drawable.issetting_flag);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so the row's layout does not
			// shift between marked and unmarked entries.
			holder.flagImageView.setVisibility(View.INVISIBLE);
		}

		convertView.setTag(holder);
		return convertView;
	}

}
