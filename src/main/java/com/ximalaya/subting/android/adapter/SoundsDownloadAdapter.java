/*
 * Binds DownloadTask entries to rows that show the title, play count, length, cover and download
 * state, each with a delete button. The adapter is the click listener for every delete button and
 * finds the row through the position stored in the button's tag. Confirming the dialog looks up
 * the task's current index, notifies PlayListControl, asks DownloadHandler to delete it, and drops
 * it from mList only when that call returns 0, then refreshes an optional count label. updateInex
 * is set by notifyDataSetChanged(int) and set back to -1 at the end of every getView.
 */
package com.ximalaya.subting.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class SoundsDownloadAdapter extends BaseListAdapter implements
		View.OnClickListener {

	private Context mContext;
	
	/**
	 * Public and replaceable through setList. The delete path removes entries from it directly.
	 */
	public List<DownloadTask> mList;

	/**
	 * A single shared field that each getView overwrites, so it holds the holder of whichever row
	 * was bound last.
	 */
	ViewHolder mViewHolder;
	
	public static final int DOWNLOAD_MSG_REFRESH = 0X00A1;

	/**
	 * -1 means no particular row is marked for update.
	 */
	private int updateInex = -1;
	/**
	 * Optional label; while it is null, deletions skip the count update.
	 */
	private TextView numTextView;
	
	public void setNumTextView(TextView num) {
		this.numTextView = num;
		
	}
	
	public int getUpdateInex() {
		return updateInex;
	}

	public void setUpdateInex(int updateInex) {
		this.updateInex = updateInex;
	}

	public SoundsDownloadAdapter(Context context, List<DownloadTask> list) {

		this.mContext = context;
		this.mList = list;
		updateInex = -1;
	}

	@Override
	public int getCount() {

		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}
	
	/**
	 * Records the index and then rebinds every visible row. The first getView that follows resets
	 * it to -1, so the value lasts only until the next row is bound.
	 */
	public void notifyDataSetChanged(int index) {
		updateInex = index;
		notifyDataSetChanged();
	}

	/**
	 * Only swaps the reference; the caller must still call notifyDataSetChanged for the rows to
	 * change.
	 */
	public void setList(List<DownloadTask> list) {
		this.mList=list;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The click listener is attached once per inflated row. The row it belongs to is read
		// later from the tag set on each bind.
		if (convertView == null) {
			Logger.log("getView", "convertView null", true);
			mViewHolder = new ViewHolder();

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.download_list_item, null);

			mViewHolder.itemImageView = (ImageView) convertView
					.findViewById(R.id.sounds_image);

			mViewHolder.soundsNameText = (TextView) convertView
					.findViewById(R.id.sounds_name);

			mViewHolder.playtimesTextView = (TextView) convertView
					.findViewById(R.id.playtimes);
			mViewHolder.alltimeTextView = (TextView) convertView
					.findViewById(R.id.alltime);
			mViewHolder.alltimeTextView = (TextView) convertView
					.findViewById(R.id.alltime);

			mViewHolder.status = (LinearLayout) convertView
					.findViewById(R.id.status_container);
			mViewHolder.statusImageView = (ImageView) convertView
					.findViewById(R.id.status_image);
			mViewHolder.statusTextView = (TextView) convertView
					.findViewById(R.id.status_name);
			mViewHolder.statusflagTextView = (TextView) convertView
					.findViewById(R.id.status_flag);
			mViewHolder.progress = (ProgressBar) convertView
					.findViewById(R.id.load_progress);
			mViewHolder.playingImageView = (ImageView) convertView
					.findViewById(R.id.myit_player);

			mViewHolder.delBtn = (ImageView) convertView
					.findViewById(R.id.right_btn);
			mViewHolder.delBtn.setOnClickListener(this);

			convertView.setTag(mViewHolder);

		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		final DownloadTask infor = (DownloadTask) getItem(position);
		// Same playing highlight as elsewhere, but the background is applied to the whole row
		// view.
		if (isPlaying(infor.trackId)) {
			mViewHolder.soundsNameText.setText("      "+infor.title);
			mViewHolder.playingImageView.setVisibility(View.VISIBLE);
			convertView.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
		} else {
			mViewHolder.soundsNameText.setText(infor.title);
			mViewHolder.playingImageView.setVisibility(View.GONE);
			convertView.setBackgroundResource(R.drawable.bg_feed_list_seletor);
		}
		
		mViewHolder.playtimesTextView.setText(infor.plays_counts + "");
		mViewHolder.alltimeTextView.setText(ToolUtil.toTime(infor.duration)
				+ "");

		ImageManager.from(mContext).displayImage(mViewHolder.itemImageView,
				infor.coverSmall, R.drawable.image_default);

		// Only percentages from 0 to 99 show the status block; 100 or more, or a negative value,
		// hide it. For example, 45% with status 1 shows the bar at 45 and the text "45%".
		int downloadProgress = infor.getDownloadPercent();

		if (downloadProgress < 100 && downloadProgress >= 0) {

			// The bar is hidden first, and only the downloading case shows it again. Any other
			// status value hides the whole status container.
			mViewHolder.progress.setVisibility(View.INVISIBLE);
			switch (infor.downloadStatus) {
			case 0: // waiting
				mViewHolder.status.setVisibility(View.VISIBLE);
				mViewHolder.progress.setVisibility(View.INVISIBLE);
				mViewHolder.statusTextView.setVisibility(View.VISIBLE);
				mViewHolder.statusflagTextView.setVisibility(View.INVISIBLE);
				mViewHolder.statusImageView
						.setImageResource(R.drawable.load_wait);
				mViewHolder.statusTextView.setText("等待下载");
				break;
			case 1: // downloading
				mViewHolder.status.setVisibility(View.VISIBLE);
				mViewHolder.progress.setVisibility(View.VISIBLE);
				mViewHolder.statusTextView.setVisibility(View.VISIBLE);
				mViewHolder.statusflagTextView.setVisibility(View.VISIBLE);
				mViewHolder.statusImageView
						.setImageResource(R.drawable.bg_flag_loadfromnetwork);

				mViewHolder.progress.setProgress(downloadProgress);
				mViewHolder.statusTextView.setText("正在下载");
				mViewHolder.statusflagTextView.setText(downloadProgress + "%");
				break;
			case 2: // paused
				mViewHolder.status.setVisibility(View.VISIBLE);
				mViewHolder.statusTextView.setVisibility(View.VISIBLE);
				mViewHolder.statusflagTextView.setVisibility(View.INVISIBLE);
				mViewHolder.progress.setVisibility(View.INVISIBLE);
				mViewHolder.statusImageView
						.setImageResource(R.drawable.load_pause);
				mViewHolder.statusTextView.setText("暂停");
				break;
			case 3: // failed
				mViewHolder.status.setVisibility(View.VISIBLE);
				mViewHolder.progress.setVisibility(View.INVISIBLE);
				mViewHolder.statusTextView.setVisibility(View.VISIBLE);
				mViewHolder.statusflagTextView.setVisibility(View.INVISIBLE);
				mViewHolder.statusImageView
						.setImageResource(R.drawable.load_failed);
				mViewHolder.statusTextView.setText("下载失败");
				break;
			default:
				mViewHolder.status.setVisibility(View.GONE);
				break;
			}
		} else {
			mViewHolder.status.setVisibility(View.GONE);
			mViewHolder.progress.setVisibility(View.INVISIBLE);
			mViewHolder.statusTextView.setVisibility(View.INVISIBLE);
			mViewHolder.statusflagTextView.setVisibility(View.INVISIBLE);
		}

		// Written on every bind because recycled buttons would otherwise carry an old row's
		// position into onClick.
		mViewHolder.delBtn.setTag(position);

		// Clears any index set by notifyDataSetChanged(int) once a row has been bound.
		updateInex = -1;
		return convertView;
	}
	
	/**
	 * PlayListControl hears about the task before DownloadHandler deletes it. The row is removed
	 * and the view refreshed only when delDownloadTask returns 0; any other result leaves the list
	 * unchanged.
	 */
	private void delDownLoad(int position) {
    	// An index of -1, for a task that has left the list since the dialog opened, or a null
    	// entry, is ignored.
    	if(position<0||mList.get(position)==null) return;
    	DownloadHandler handler = DownloadHandler.getInstance(mContext);
    	
    	PlayListControl.getPlayListManager().doBeforeDelete(mList.get(position));
    	int isSuccess = handler.delDownloadTask(mList.get(position));
    	if(isSuccess==0){
    		mList.remove(position);
    		notifyDataSetChanged();
        	if(numTextView!=null){
        		// The label is the remaining size followed by the unit, e.g. 3 entries left gives
        		// "3条声音".
        		numTextView.setText(mList.size()+"条声音");
        	}
    	}}

	private static class ViewHolder {
		ImageView itemImageView;
		TextView soundsNameText;
		TextView playtimesTextView;
		TextView alltimeTextView;
		LinearLayout status;
		ImageView statusImageView;
		TextView statusTextView;
		TextView statusflagTextView;
		ProgressBar progress;
		ImageView playingImageView;
		ImageView delBtn;
	}

	@Override
	public void onClick(View v) {
		// Read before the dialog opens; the list may change before the user confirms, so the task
		// shown is looked up again then.
		final int position = (Integer) v.getTag();
		final DownloadTask task = mList.get(position);
		
		// Only the delete button id is acted on; other ids fall through.
		switch (v.getId()) {
		case R.id.right_btn:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage("确定要删除“"+task.title+"”?")
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					// Does nothing itself; the AlertDialog closes when the button is pressed.
					public void onClick(DialogInterface dialog, int which) {
						
					}})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// indexOf matches by equals against the current list. For example, if row
						// 2 was deleted while row 5's dialog was open, the task is found at 4.
						delDownLoad(mList.indexOf(task));
					}
				});
			builder.create().show();
			break;

		default:
			break;
		}
	}


	
}
