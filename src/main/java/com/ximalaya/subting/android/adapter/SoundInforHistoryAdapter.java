/*
 * Binds a list of SoundInfo play-history entries to list rows, one row per entry, and reuses
 * inflated rows through a holder kept in each row's tag. Each row shows the title, nickname, a
 * listened-time text, the play count and a length, and it highlights the entry whose trackId
 * isPlaying reports. A shared-preference boolean "historySwitch", read on every bind with a
 * default of true, decides whether the listened-time text is visible.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class SoundInforHistoryAdapter extends BaseListAdapter {

	private Context mContext;

	private List<SoundInfo> list;

	public SoundInforHistoryAdapter(Activity context, List<SoundInfo> list) {
		this.mContext = context;
		this.list = list;

	}

	@Override
	public int getCount() {

		// A null list yields zero rows, so the view draws nothing instead of throwing.
		return list == null ? 0 : list.size();
	}

	@Override
	public SoundInfo getItem(int position) {

		// Assumes a non-null list; the view only asks for positions below getCount.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final ViewHolder viewHolder;

		// findViewById runs only when a row is first inflated, and recycled rows get their holder
		// back from the tag. Every field is set again below because a recycled row still shows the
		// previous entry's state.
		if (convertView == null) {

			viewHolder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.play_history, null);

			viewHolder.itemImageView = (ImageView) convertView
					.findViewById(R.id.sounds_image);

			viewHolder.usernameTextView = (TextView) convertView
					.findViewById(R.id.username);

			viewHolder.sflagTV = (TextView) convertView
					.findViewById(R.id.caiORyuan);
			
			viewHolder.createTimeTV = (TextView) convertView
					.findViewById(R.id.dtime);

			viewHolder.soundsNameText = (TextView) convertView
					.findViewById(R.id.sounds_name);
			viewHolder.playtimesNumTV = (TextView) convertView
					.findViewById(R.id.playtimes_num);

			viewHolder.alltimeNumTV = (TextView) convertView
					.findViewById(R.id.alltime_num);
			viewHolder.context = (LinearLayout) convertView
					.findViewById(R.id.context);
			viewHolder.playingImageView = (ImageView) convertView
					.findViewById(R.id.player_icon);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		
		}
		final SoundInfo infor = getItem(position);
		// For the playing track the title gets six leading spaces, the playing icon is shown and
		// the playing background is set. Otherwise all three are reset, which recycled rows need.
		if (isPlaying(infor.trackId)) {
			viewHolder.soundsNameText.setText("      "+infor.title);
			viewHolder.playingImageView.setVisibility(View.VISIBLE);
			viewHolder.context.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
		} else {
			viewHolder.soundsNameText.setText(infor.title);
			viewHolder.playingImageView.setVisibility(View.GONE);
			viewHolder.context.setBackgroundResource(R.drawable.bg_feed_list_seletor);
		}
		
		// A non-zero history_duration takes priority over duration as the total passed with
		// history_listener. For example, history_duration 0.0 and duration 300 send 300.
		if(infor.history_duration!=0.0D){
			viewHolder.createTimeTV.setText(ToolUtil.toTimeForHistory(infor.history_listener,infor.history_duration));
		} else {
			viewHolder.createTimeTV.setText(ToolUtil.toTimeForHistory(infor.history_listener,infor.duration));
		}
		
		// INVISIBLE hides the text but keeps its space in the layout.
		if(SharedPreferencesUtil.getInstance(mContext).getBoolean("historySwitch", true)) {
			viewHolder.createTimeTV.setVisibility(View.VISIBLE);
		} else 
			viewHolder.createTimeTV.setVisibility(View.INVISIBLE);
		
		
		viewHolder.usernameTextView.setText(infor.nickname);

		boolean hasPlays = false;
		// The length text appears only when plays_counts is positive. For example, 0 plays leaves
		// hasPlays false and the length view GONE.
		if (infor.plays_counts > 0) {
			viewHolder.playtimesNumTV.setText(infor.plays_counts + "");
			viewHolder.playtimesNumTV.setVisibility(View.VISIBLE);
			
			hasPlays = true;
		} 
		if (!hasPlays) {
			viewHolder.alltimeNumTV.setVisibility(View.GONE);
		} else {
			// The cast to long drops any fraction of history_duration before formatting, while
			// duration is passed as is.
			if(infor.history_duration!=0.0D)
			viewHolder.alltimeNumTV.setText(ToolUtil.toTime((long) infor.history_duration)+ "");
			else
			viewHolder.alltimeNumTV.setText(ToolUtil.toTime(infor.duration)+ "");
			viewHolder.alltimeNumTV.setVisibility(View.VISIBLE);
		}
		
			ImageManager.from(mContext).displayImage(viewHolder.itemImageView,
					infor.coverSmall, R.drawable.image_default_border);

	
		
		// The flag text is hidden on every row.
		viewHolder.sflagTV.setVisibility((View.INVISIBLE));
		
	
		return convertView;
	}
	
	/**
	 * Caches the child views of one row. context is the row container whose background follows the
	 * playing state.
	 */
	private static class ViewHolder {
		ImageView itemImageView;
		TextView soundsNameText;
		TextView createTimeTV;
		TextView alltimeNumTV;
		TextView usernameTextView;
		TextView playtimesNumTV;
		TextView sflagTV;
		LinearLayout context;
		ImageView playingImageView;
	}

}
