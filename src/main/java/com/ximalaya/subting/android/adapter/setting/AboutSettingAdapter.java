/*
 * Shows an array of title strings as setting rows, one row per element. The constructor decodes
 * the about icon once, so each bind of row 0 reuses the same bitmap. getView inflates a new row on
 * each call and sets its title. For position 0 it also sets that icon and hides the flag image,
 * while other positions get only their title.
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

public class AboutSettingAdapter extends BaseAdapter {
	
	private String[] titles;
	
	private LayoutInflater layoutInflater;
	
	private Bitmap aboutBitmap;
	
	public AboutSettingAdapter(Context context, String[] titles) {
			layoutInflater = LayoutInflater.from(context);
			this.titles = titles;
			// Decoded once here rather than in getView, so every bind of row 0 shares this one
			// bitmap.
			aboutBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.setting_aboutour);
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
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is overwritten, so no state from a
        // recycled row carries over; the tag set below is not read back in this class.
        ViewHolder holder = new ViewHolder();
        convertView = layoutInflater.inflate(R.layout.setting_list_top, null);
        holder.settingImageView = (ImageView)convertView.findViewById(R.id.setting_image);
        holder.settingnameTextView = (TextView)convertView.findViewById(R.id.setting_name);
        holder.flagImageView = (ImageView)convertView.findViewById(R.id.settingflag_image);

        // A null title leaves the row exactly as inflated from the layout, with no text or icon
        // changes.
        if (titles[position] != null) {
            holder.settingnameTextView.setText(titles[position]);
            switch (position) {
            case 0:
            	holder.settingImageView.setImageBitmap(aboutBitmap);
            	holder.flagImageView.setVisibility(View.GONE);
            	break;
            case 1:
            	break;
            }
        }
        convertView.setTag(holder);
        return convertView;
    }

}
