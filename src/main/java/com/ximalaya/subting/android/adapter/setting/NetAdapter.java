/*
 * Shows an array of title strings as setting rows, and on row 0 shows the disk space the app uses,
 * in megabytes rounded to one decimal. getView reuses recycled rows through a tagged ViewHolder.
 * For row 0 it calls getTotalSpaceSize, which adds getDownloadSize and getCachesSize. Both scan
 * their directories only while external storage is mounted, summing file lengths, and return 0
 * otherwise. The cache figure leaves out the chunk and index files of the audio that the media
 * service is playing.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.math.BigDecimal;

public class NetAdapter extends BaseAdapter {

	private String[] titles;

	private LayoutInflater layoutInflater;

	private Context mContext;

	public NetAdapter(Context context, String[] titles) {
		layoutInflater = LayoutInflater.from(context);
		this.titles = titles;
		this.mContext = context;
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
		TextView txt_spaceSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already holds its ViewHolder as its tag, so child views are looked up
		// only when a new row is inflated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.setting_list_top,
					null);
			holder.settingImageView = (ImageView) convertView
					.findViewById(R.id.setting_image);
			holder.settingnameTextView = (TextView) convertView
					.findViewById(R.id.setting_name);
			holder.flagImageView = (ImageView) convertView
					.findViewById(R.id.settingflag_image);
			holder.txt_spaceSize = (TextView) convertView
					.findViewById(R.id.txt_spaceSize);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (titles[position] != null) {
			holder.settingnameTextView.setText(titles[position]);
			switch (position) {
			case 0:
				holder.settingImageView.setImageResource(R.drawable.net_img);// 头部图标
				holder.flagImageView.setVisibility(View.GONE);
				// The size is recomputed by scanning the directories each time row 0 is bound, on
				// whatever thread calls getView.
				holder.txt_spaceSize.setText("" + getTotalSpaceSize() + "M");
				holder.txt_spaceSize.setVisibility(View.VISIBLE);

				break;
			case 1:
			}
		}
		return convertView;
	}

	private float getDownloadSize() {
		float size = 0f;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sdcard是否存在
		if (sdCardExist) {
			File dir = new File(AppConstants.DOWNLOAD_DIR);
			if (dir != null && dir.isDirectory()) {
				// Only the top level of the directory is scanned; nested directories are not
				// descended into.
				for (File file : dir.listFiles()) {
					size += (float) file.length();
				}
			}
			// Bytes to megabytes: 5,242,880 bytes becomes 5.0.
			size = size / 1024 / 1024;
		}
		return size;
	}

	private float getCachesSize() {
		float size = 0f;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sdcard是否存在
		if (sdCardExist) {
			File dir = new File(AppConstants.CACHE_DIR);
			if (dir != null && dir.isDirectory()) {
				for (File file : dir.listFiles()) {
					size += (float) file.length();
				}
			}
			String incomAudioFileName = null;
			String incomAudioFileIndexName = null;
			File audioDir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
			if (audioDir != null && audioDir.isDirectory()) {
				// The playing audio's name is looked up only when the service instance exists and
				// returns a non-blank name; otherwise both exclusion names stay null and every
				// file is counted.
				LocalMediaService localMediaService = LocalMediaService.getInstance();
				if (localMediaService != null) {
					String _incomAudioFileName = ToolUtil.getIncomPlayingAudioFilename(localMediaService);
					if (Utilities.isNotBlank(_incomAudioFileName)) {
						incomAudioFileName = _incomAudioFileName + ".chunk";
						incomAudioFileIndexName = _incomAudioFileName + ".index";
					}
				}
				for (File file : audioDir.listFiles()) {
					// Names compare without regard to case: if the playing name is "abc", both
					// "abc.chunk" and "ABC.INDEX" are skipped while every other file is counted.
					if (null != incomAudioFileName
							&& incomAudioFileName.equalsIgnoreCase(file
									.getName())) {
						continue;
					} else if (null != incomAudioFileIndexName && incomAudioFileIndexName.equalsIgnoreCase(file.getName())) {
						continue;
					}
					size += (float) file.length();
				}

			}
			size = size / 1024 / 1024;
		}
		return size;
	}

	private float getTotalSpaceSize() {
		// The float sum is rounded half-up to one decimal through BigDecimal, so a total of 4.25
		// becomes 4.3.
		return new BigDecimal(getDownloadSize() + getCachesSize()).setScale(1,
				BigDecimal.ROUND_HALF_UP).floatValue();
	}

}
