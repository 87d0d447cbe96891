/*
 * Shows an array of title strings as setting rows with an icon per position: pushBitmap on row 0,
 * shareBitmap on row 1 and uploadPwdBitmap on row 2. The three bitmaps are decoded once in the
 * constructor and reused on each bind. getView inflates a fresh row on each call and sets the
 * title. For rows 0 to 2 it also sets the icon and hides the flag image, while row 3 and later
 * keep only the title and the layout's own icon and flag.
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

public class OtherSettingAdapter extends BaseAdapter {

	private String[] titles;

	private LayoutInflater layoutInflater;

	private Bitmap pushBitmap;
	private Bitmap shareBitmap;
	private Bitmap uploadPwdBitmap;

	/**
	 * All three bitmaps are decoded up front, even when the titles array has fewer than three
	 * entries.
	 */
	public OtherSettingAdapter(Context context, String[] titles) {
		layoutInflater = LayoutInflater.from(context);
		this.titles = titles;
		pushBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_push);
		shareBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_share);
		uploadPwdBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_uploadpwd);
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
		// A new row is inflated on each call and convertView is overwritten, so each bind starts
		// from the layout's defaults.
		ViewHolder holder = new ViewHolder();
		convertView = layoutInflater.inflate(R.layout.setting_list_top, null);
		holder.settingImageView = (ImageView) convertView.findViewById(R.id.setting_image);
		holder.settingnameTextView = (TextView) convertView.findViewById(R.id.setting_name);
		holder.flagImageView = (ImageView) convertView.findViewById(R.id.settingflag_image);

		// A null title also skips the icon setup, leaving that row as the layout defines it.
		if (titles[position] != null) {
			holder.settingnameTextView.setText(titles[position]);
			switch (position) {
			case 0:
				holder.settingImageView.setImageBitmap(pushBitmap);// 头部图标
				// GONE takes the flag image out of the layout, so these rows show no flag and
				// leave no empty space where it was.
				holder.flagImageView.setVisibility(View.GONE);
				break;
			case 1:
				holder.settingImageView.setImageBitmap(shareBitmap);//头部图标
				holder.flagImageView.setVisibility(View.GONE);
				break;
			case 2:
				holder.settingImageView.setImageBitmap(uploadPwdBitmap);//头部图标
				holder.flagImageView.setVisibility(View.GONE);
				break;
			case 3:
				break;
			}
		}
		convertView.setTag(holder);
		return convertView;
	}

}
