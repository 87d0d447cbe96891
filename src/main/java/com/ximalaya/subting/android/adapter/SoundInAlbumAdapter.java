/*
 * Binds an album's tracks to rows showing a cover, title, duration and play count, and highlights
 * the track that is playing. Rows are inflated into a RelativeLayout wrapper once per recycled
 * view, and their child views are cached in a ViewHolder tag. A tap on a row's download button
 * reads the row position stored as the button's tag. That track and the album set through
 * setAlbumModel are turned into a DownloadTask and queued through DownLoadTools.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

/**
 * 专辑详情里的节目列表的adapter
 * 
 */
public class SoundInAlbumAdapter extends BaseListAdapter implements View.OnClickListener {
	private List<AlbumSoundModel> list;
	private Context mContext;
	/**
	 * Set through setAlbumModel. goDownLoad passes it as is to ModelHelper.toSoundInfo and sends
	 * no analytics event while it is null.
	 */
	private AlbumModel mAlbumModel;

	public SoundInAlbumAdapter(Context context, List<AlbumSoundModel> list) {
		super();
		this.mContext = context;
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


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = new RelativeLayout(mContext);
			LayoutInflater.from(mContext).inflate(
					R.layout.soundsforfeed_list,
					(RelativeLayout) convertView, true);
			holder.containerLayout = (LinearLayout) convertView.findViewById(R.id.container_layout);
			holder.itemImageView = (ImageView) convertView
					.findViewById(R.id.sounds_image);
			holder.soundsNameText = (TextView) convertView
					.findViewById(R.id.sounds_name);
			holder.playtimesTextView = (TextView) convertView
					.findViewById(R.id.playtimes);
			holder.alltimeTextView = (TextView) convertView
					.findViewById(R.id.alltime);
			holder.playingImageView = (ImageView)convertView.findViewById(R.id.myit_player);
			holder.downBtn = (ImageView)convertView.findViewById(R.id.down_btn);
			// The adapter listens to every download button. The listener is set once, and the
			// position tag rewritten on each bind tells onClick which track was tapped.
			holder.downBtn.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AlbumSoundModel info = (AlbumSoundModel) getItem(position);
		// isPlaying, inherited from BaseListAdapter, decides the look. Both branches set the text,
		// icon and background because a recycled row may still carry the playing style of its
		// previous track.
		if(isPlaying(info.trackId)){
			holder.soundsNameText.setText("      " + info.title);
			holder.playingImageView.setVisibility(View.VISIBLE);
			holder.containerLayout.setBackgroundResource(R.drawable.bg_feed_list_playing_seletor);
		} else {
			holder.soundsNameText.setText(info.title);
			holder.playingImageView.setVisibility(View.GONE);
			holder.containerLayout.setBackgroundResource(R.drawable.bg_feed_list_seletor);
		}
		// Multiplying by 1L widens duration to a long before it is passed to ToolUtil.toTime.
		holder.alltimeTextView.setText(ToolUtil.toTime(info.duration * 1L));
		holder.playtimesTextView.setText(info.playtimes + "");
		ImageManager.from(mContext).displayImage(holder.itemImageView, info.coverSmall, R.drawable.image_default_border);
		holder.downBtn.setTag(position);
		return convertView;
	}

	private DownloadConstants.InsertResult goDownLoad(int index) {
		// An index at or past the end of the list returns null without queuing anything.
		if (list != null && list.size() > index) {
			DownloadTask downloadTask = new DownloadTask(ModelHelper.toSoundInfo(list.get(index), mAlbumModel));
			if (downloadTask != null) {
				DownLoadTools downLoadTools = DownLoadTools.getInstance();
				DownloadConstants.InsertResult insertResult = downLoadTools.goDownload(downloadTask, ((MyApplication) mContext.getApplicationContext()));
				// The DownLoadTools instance is released right after the task is queued.
				downLoadTools.release();
				if(mAlbumModel != null){
					// The event label joins the event tag, the album title and the track title
					// with "::".
					MobclickAgent.onEvent(mContext, "download_one_sound", AppDataModelManage.getInstance().getEventTag() + "::" + mAlbumModel.title + "::" + list.get(index).title);
				}
				return insertResult;
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {
		// The tag is the position set in getView; unboxing it requires it to be an Integer.
		int index = (Integer) v.getTag();
		if (v.getId() == R.id.down_btn) {
			goDownLoad(index);
		}
	}

	private static class ViewHolder {
		LinearLayout containerLayout;
		ImageView itemImageView;//封面图
		TextView soundsNameText;//节目名称
		TextView alltimeTextView;//总时长
		TextView playtimesTextView;//播放次数
		ImageView playingImageView;//是否正在播放
		ImageView downBtn;//下载按钮
	}

	public void setAlbumModel(AlbumModel mAlbumModel) {
		this.mAlbumModel = mAlbumModel;
	}
}
