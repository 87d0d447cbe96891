/*
 * Groups DownloadTask entries by albumId and shows one row per album with its name, cover, count
 * and a delete button. initAlbumList fills albumMap (album id to its tasks) and mapKey (album ids
 * in first-seen order), and getView and onClick map a row position through mapKey into albumMap.
 * Confirming a delete shows a blocking progress dialog, deletes every task of that album through
 * DownloadHandler in an AsyncTask, then drops the album from both structures. setList rebuilds the
 * grouping from a new list.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SoundsDownloadForAlbumAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private List<DownloadTask> list;
	public List<Long> mapKey;
	public HashMap<Long, List<DownloadTask>> albumMap;
	
	/**
	 * Tasks whose albumId is 0 are collected into this one shared group.
	 */
	private final long NO_ALBUM = 0;
	private int padding = 10;
	
	public SoundsDownloadForAlbumAdapter(Context context, List<DownloadTask> list) {
		this.mContext = context;
		padding = ToolUtil.dp2px(mContext, 10.0F);
		this.list = list;
		initAlbumList();
	}
	

	/**
	 * Rebuilds both structures from scratch; a null list leaves them as they were, which is null
	 * right after construction. For example, tasks in albums 7, 0, 7 give mapKey [7, 0] and
	 * albumMap {7: [t1, t3], 0: [t2]}.
	 */
	private void initAlbumList() {
		if(list != null) {
			albumMap = new HashMap<>();
			mapKey = new ArrayList<>();
			for(DownloadTask task : list) {
				long albumId = task.albumId != 0 ? task.albumId : NO_ALBUM;
				// Each id enters mapKey only when first seen, so mapKey and albumMap keys stay
				// one-to-one.
				if(albumMap.containsKey(albumId)) {
					albumMap.get(albumId).add(task);
				} else {
					if(albumId != NO_ALBUM) {
						List<DownloadTask> l = new ArrayList<DownloadTask>();
						l.add(task);
						albumMap.put(albumId, l);
						mapKey.add(albumId);
					} else {
						List<DownloadTask> l = new ArrayList<DownloadTask>();
						l.add(task);
						mapKey.add(albumId);
						albumMap.put(NO_ALBUM, l);
					}
				}
			}
		}
	}


	@Override
	public int getCount() {

		// Uses albumMap's size, which equals mapKey's length because each key is added to both
		// exactly once.
		return mapKey == null ? 0 : albumMap.size();
	}

	@Override
	public Object getItem(int position) {

		return mapKey.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_album_download_list, null);
			viewHolder.albumImageImageView = (ImageView) convertView
					.findViewById(R.id.album_image);
			viewHolder.albumNameTextView = (TextView) convertView
					.findViewById(R.id.album_name);
			viewHolder.albumNumTextView = (TextView) convertView
					.findViewById(R.id.album_num);
			viewHolder.del_btn = (ImageView) convertView
					.findViewById(R.id.download_del_btn);
			viewHolder.del_btn.setOnClickListener(this);
			
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The row position picks the album id, and the id picks that album's tasks.
		long albumId = mapKey.get(position);
		List<DownloadTask> listD = albumMap.get(albumId);
		if(listD != null) {
			// The no-album group gets a fixed title and the default image; other albums take name
			// and cover from their first task.
			if(albumId == NO_ALBUM) {
				viewHolder.albumNameTextView.setText("未命名专辑");
				viewHolder.albumImageImageView.setImageResource(R.drawable.image_default_album_s);
			} else {
				DownloadTask task = listD.get(0);
				if(task != null) {
					viewHolder.albumNameTextView.setText(task.albumName);
					ImageManager.from(mContext).displayImage(viewHolder.albumImageImageView, task.albumCoverPath, R.drawable.image_default_album_s);
				}
			}
			viewHolder.albumNumTextView.setText("已下载" + listD.size()+"个声音");
			viewHolder.del_btn.setVisibility(View.VISIBLE);
			// Lets onClick map the button back to its row and album.
			viewHolder.del_btn.setTag(position);
		}
		return convertView;
	}
	
	
	private static class ViewHolder {
		TextView albumNameTextView;
		TextView albumNumTextView;
		ImageView albumImageImageView;
		ImageView del_btn;
	}


	@Override
	public void onClick(View v) {
		final int position = (Integer) v.getTag();
		final long albumId = mapKey.get(position);
		switch(v.getId()) {
		case R.id.download_del_btn:
			String tipStr = "确定清空该专辑中已下载的所有声音？";
			// Keeps the generic message unless the group has at least one task, whose albumName is
			// then quoted.
			if(albumMap != null && albumMap.get(albumId) != null 
					&& albumMap.get(albumId).size() > 0) {
				tipStr = "确定清空专辑《" + albumMap.get(albumId).get(0).albumName + "》中已下载的所有声音?";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage(tipStr)
				.setNegativeButton("取消",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
							dialog.cancel();
						}
					}})
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						new AsyncTask<Void, Void, Boolean>() {
							ProgressDialog pd = null;
							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								pd = new ProgressDialog(mContext);
								pd.show();
								pd.setMessage("正在清除该专辑列表的声音，请等待...");
								pd.setCanceledOnTouchOutside(false);
								// swallow key events so the dialog can't be dismissed while deleting
								pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
									
									@Override
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										return true;
									}
								});
								// Runs on the UI thread before any task is deleted.
								PlayListControl.getPlayListManager().doBeforeDelAllDownload();
							}
							
							
							@Override
							protected Boolean doInBackground(Void... params) {
								// Runs off the UI thread. The results of delDownloadTask are
								// ignored, so the method always reports true.
								for(DownloadTask task : albumMap.get(albumId)){
									DownloadHandler.getInstance(mContext).delDownloadTask(task);
								}
								return true;
							}
							
							@Override
							protected void onPostExecute(Boolean result) {
								// mContext must be an Activity here, or the cast throws. Nothing
								// is touched once the activity is finishing.
								if(mContext != null && !((Activity)mContext).isFinishing()) {
									if(pd != null) {
										pd.cancel();
										pd = null;
									}
									if(result) {
										albumMap.remove(albumId);
										// With an int argument, List.remove drops the entry at
										// index position, the row captured when the button was
										// clicked, not a matching Long value.
										mapKey.remove(position);
										notifyDataSetChanged();
									}
								}
							}
						}.execute();
					}
				});
			builder.create().show();
		}
	}
	
	/**
	 * Regroups the new list, but the caller must still call notifyDataSetChanged to redraw.
	 */
	public void setList(List<DownloadTask> list) {
		this.list = list;
		initAlbumList();
	}

}
