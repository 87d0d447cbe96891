/*
 * Shows an array of title strings as setting rows, with the wake-up icon on row 0 and the sleep
 * icon on row 1. Both bitmaps are decoded once in the constructor and reused on each bind. getView
 * inflates a fresh row on each call, so nothing set for one position carries over to another.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;

public class AlarmAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private String[] titles;
	private Bitmap wakeupBitmap;
	private Bitmap sleepBitmap;

	/**
	 * Both bitmaps are decoded here whatever the length of titles, so they are ready before the
	 * first getView call.
	 */
	public AlarmAdapter(Context context, String[] titles) {
		layoutInflater = LayoutInflater.from(context);
		this.titles = titles;
		wakeupBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_wakeup);
		sleepBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_sleep);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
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
		// The holder is filled and tagged, but convertView is replaced by a new inflation on each
		// call, so the tag is never read back here.
		ViewHolder holder = new ViewHolder();
		convertView = layoutInflater.inflate(R.layout.setting_list_top, null);
		holder.settingImageView = (ImageView) convertView.findViewById(R.id.setting_image);
		holder.settingnameTextView = (TextView) convertView.findViewById(R.id.setting_name);
		holder.flagImageView = (ImageView) convertView.findViewById(R.id.settingflag_image);

		if (titles[position] != null) {
			holder.settingnameTextView.setText(titles[position]);
			// Row 0 keeps the flag image as the layout defines it, while row 1 hides it with GONE
			// so it takes no space; positions after 1 get only their title.
			switch (position) {
			case 0:
				holder.settingImageView.setImageBitmap(wakeupBitmap);// 头部图标
				break;
			case 1:
				holder.settingImageView.setImageBitmap(sleepBitmap);// 头部图标
				holder.flagImageView.setVisibility(View.GONE);
				break;
			}
		}
		convertView.setTag(holder);
		return convertView;
	}

}
