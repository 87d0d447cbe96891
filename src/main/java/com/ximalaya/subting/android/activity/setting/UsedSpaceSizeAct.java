/*
 * Shows how much external storage the app's downloads and caches take and lets the user empty
 * either one. The adapter's constructor measures both sizes in megabytes into shared fields, which
 * the list rows display and the two clear dialogs reset to zero before asking the list to redraw.
 * Clearing downloads also stops playback from the download folder and empties the download queue
 * and its table. Clearing the cache keeps the chunk and index files of the audio that is playing
 * now. On close, the remaining total goes back to the caller as the result extra "curSize".
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

public class UsedSpaceSizeAct extends BaseActivity {
	private CornerListView spacesize_list;
	/**
	 * Megabytes rounded to one decimal by the adapter's constructor; the rows, the clear dialogs
	 * and finish all read these two fields.
	 */
	float downloadSize = 0;
	float cachesSize = 0;

	private LocalMediaService localMediaService = null;
	/**
	 * Scratch names shared by getCachesSize and the cache clear dialog; each of them resets the
	 * three names before use, so values left over from a previous run never apply.
	 */
	String headName = null;
	String chunkFileName = null;
	String indexFileName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_size);
		initDatas();
		findViews();
		initViews();
	}

	private void initDatas() {
		localMediaService = LocalMediaService.getInstance();
	}

	private void findViews() {
		spacesize_list = (CornerListView) findViewById(R.id.spacesize_list);
	}

	private void initViews() {
		retButton = (ImageView) findViewById(R.id.back_img);
		topTextView = (TextView) findViewById(R.id.top_tv);
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);
		topTextView.setText("清理占用空间");
		retButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		spacesize_list.setAdapter(new SpaceAdapter());
		spacesize_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(
							AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						// The positions match the adapter's rows: 0 is the total and does nothing
						// on a click, 1 is downloads, 2 is the cache, and each dialog opens only
						// when its size is above zero.
						switch (arg2) {
						case 1:
							if (downloadSize > 0) {
								new AlertDialog.Builder(UsedSpaceSizeAct.this)
										.setPositiveButton(
												"清空",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														if (Environment
																.getExternalStorageState()
																.equals(Environment.MEDIA_MOUNTED)) {
															// Playback whose source path lies inside the
															// download folder is stopped first, so the file
															// being played is not deleted under the player.
															if (localMediaService != null) {
																String currentUrl = PlayListControl
																		.getPlayListManager().curPlaySrc;
																if (currentUrl != null
																		&& currentUrl
																				.contains(AppConstants.DOWNLOAD_DIR)) {
																	localMediaService
																			.stopPlayTask();
																}
															}
															File file = new File(
																	AppConstants.DOWNLOAD_DIR);
															if (file != null
																	&& file.isDirectory()) {
																File[] files = file
																		.listFiles();
																// Only direct children are deleted. File.delete does
																// not remove a directory that still holds files, and
																// listFiles returns null if listing fails, when
																// nothing is deleted.
																for (File f : files != null ? files : new File[0]) {
																	f.delete();
																}
																// The queue and table cleanup below runs only when
																// the download folder exists as a directory; if the
																// folder is absent, pending tasks and table rows
																// stay.
																downloadSize = 0;

																// Running tasks are cancelled before the shared list
																// is cleared, and the table rows are dropped so the
																// records match the now empty folder.
																DownloadHandler downloadHandler = DownloadHandler
																		.getInstance(getApplicationContext());
																List<DownloadTask> downloadList = downloadHandler.downloadList;
																if (downloadList != null) {
																	downloadHandler.cancelAll();
																	downloadHandler.downloadList
																			.clear();
																	DownloadTableHandler downloadTableDao = new DownloadTableHandler(
																			getApplicationContext());
																	downloadTableDao
																			.deleteAllRows();
																}
															}
															((BaseAdapter) spacesize_list
																	.getAdapter())
																	.notifyDataSetChanged();

														} else {
															Toast.makeText(
																	UsedSpaceSizeAct.this,
																	"请检查SD卡是否正常",
																	Toast.LENGTH_LONG)
																	.show();
														}
														// Runs whether or not storage was mounted, so the
														// dialog closes after either the clear or the
														// warning toast.
														dialog.cancel();
													}
												}).setNegativeButton("取消",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												}).setTitle("亲，是否需要清除已下载文件?")
										.create().show();
							}

							break;
						case 2:
							if (cachesSize > 0) {
								new AlertDialog.Builder(UsedSpaceSizeAct.this)
										.setPositiveButton(
												"清空",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														if (Environment
																.getExternalStorageState()
																.equals(Environment.MEDIA_MOUNTED)) {
															// Two places count as cache: the flat cache folder,
															// emptied completely, and the incoming audio folder,
															// filtered below.
															File file = new File(
																	AppConstants.CACHE_DIR);
															if (file != null
																	&& file.isDirectory()) {
																File[] files = file
																		.listFiles();
																for (File f : files != null ? files : new File[0]) {
																	f.delete();
																}
															}

															File audioDir = new File(
																	AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
															if (audioDir != null
																	&& audioDir.isDirectory()) {

																// The keep names are rebuilt on every clear; with no
																// media service or a blank name both stay null and
																// every file in the audio folder is deleted.
																chunkFileName = null;
																indexFileName = null;

																if (localMediaService != null) {
																	headName = null;
																	headName = ToolUtil
																			.getIncomPlayingAudioFilename(localMediaService);
																	if (Utilities
																			.isNotBlank(headName)) {
																		chunkFileName = headName
																				+ ".chunk";
																		indexFileName = headName
																				+ ".index";
																	}
																}

																// keep the files of the audio that is playing now
																File fs[] = audioDir
																		.listFiles();
																for (File f : fs != null ? fs : new File[0]) {
																	// The playing audio's two files are kept, matched
																	// case-insensitively; an empty branch means keep,
																	// else delete.
																	if ((chunkFileName != null && (chunkFileName
																			.equalsIgnoreCase(f.getName())))
																			|| (indexFileName != null && (indexFileName
																					.equalsIgnoreCase(f
																							.getName())))) {
																	} else {
																		f.delete();
																	}
																}
															}

															// Reset even when neither folder exists, so the
															// cache row shows 0 and hides its delete icon after
															// any confirmed clear on mounted storage.
															cachesSize = 0;

															((BaseAdapter) spacesize_list
																	.getAdapter())
																	.notifyDataSetChanged();

														} else {
															Toast.makeText(
																	UsedSpaceSizeAct.this,
																	"请检查SD卡是否正常",
																	Toast.LENGTH_LONG)
																	.show();
														}
														dialog.cancel();
													}
												}).setNegativeButton("取消",
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.cancel();
													}
												}).setTitle("亲，是否需要清除缓存?")
										.create().show();
							}

							break;

						}
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showOrHideNowPlayingBtn(false);
	}

	/**
	 * Back is consumed here and goes straight to finish, so the size result is set; every other
	 * key falls through to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			flag = super.onKeyDown(keyCode, event);
			break;
		}
		return flag;

	}

	/**
	 * Three fixed rows whose labels come from arrays; sizes are read from the activity's fields at
	 * draw time, so changing those fields and notifying is enough to refresh the rows.
	 */
	class SpaceAdapter extends BaseAdapter {
		String[] arrays = { "总占用空间", "下载占用", "缓存占用" };

		/**
		 * Sizes are measured once, when the adapter is built in initViews; later clears change
		 * only the fields. Example: 12.46f rounds half-up to 12.5.
		 */
		public SpaceAdapter() {
			downloadSize = getDownloadSize();
			downloadSize = new BigDecimal(downloadSize).setScale(1,
					BigDecimal.ROUND_HALF_UP).floatValue();
			cachesSize = getCachesSize();
			cachesSize = new BigDecimal(cachesSize).setScale(1,
					BigDecimal.ROUND_HALF_UP).floatValue();
		}

		@Override
		public int getCount() {
			return arrays.length;
		}

		@Override
		public String getItem(int arg0) {
			return arrays[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Recycles rows through a ViewHolder kept in the view's tag, so the three lookups by id
		 * run only when a row is first inflated.
		 */
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder;
			if (arg1 == null) {
				holder = new ViewHolder();
				arg1 = getLayoutInflater().inflate(R.layout.space_size_item,
						null);
				holder.txt_spaceName = (TextView) arg1
						.findViewById(R.id.txt_spaceName);
				holder.txt_spaceSize = (TextView) arg1
						.findViewById(R.id.txt_spaceSize);
				holder.img_delIcon = arg1.findViewById(R.id.img_delIcon);
				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}
			String spaceName = arrays[arg0];
			holder.txt_spaceName.setText(spaceName);
			switch (arg0) {
			// The total row never shows a delete icon.
			case 0:
				holder.img_delIcon.setVisibility(View.INVISIBLE);
				// The sum is rounded again because adding two rounded floats can gain stray
				// digits, e.g. 1.1f + 2.2f prints as 3.3000002 but shows as 3.3M.
				holder.txt_spaceSize.setText(new BigDecimal(downloadSize
						+ cachesSize).setScale(1, BigDecimal.ROUND_HALF_UP)
						+ "M");
				break;
			case 1:

				if (downloadSize > 0) {
					holder.img_delIcon.setVisibility(View.VISIBLE);
				} else {
					holder.img_delIcon.setVisibility(View.INVISIBLE);

				}
				holder.txt_spaceSize.setText(downloadSize + "M");
				break;
			case 2:
				if (cachesSize > 0) {
					holder.img_delIcon.setVisibility(View.VISIBLE);
				} else {
					holder.img_delIcon.setVisibility(View.INVISIBLE);

				}
				holder.txt_spaceSize.setText(cachesSize + "M");
				break;

			}
			return arg1;
		}

		class ViewHolder {
			TextView txt_spaceName;
			TextView txt_spaceSize;
			View img_delIcon;
		}
	}

	/**
	 * Sums the byte lengths of the download folder's direct entries only; returns 0 when external
	 * storage is not mounted or the folder is missing.
	 */
	private float getDownloadSize() {
		float size = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(AppConstants.DOWNLOAD_DIR);
			if (file != null && file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files != null ? files : new File[0]) {
					size += f.length();
				}
			}
			// Bytes to megabytes: 3,670,016 / 1024 / 1024 = 3.5.
			size = size / 1024 / 1024;
		}
		return size;
	}

	/**
	 * Same measure as getDownloadSize over the cache folder plus the incoming audio folder,
	 * leaving out the playing audio's chunk and index files so the figure matches what a clear
	 * would free.
	 */
	private float getCachesSize() {
		float size = 0;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File file = new File(AppConstants.CACHE_DIR);
			if (file != null && file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files != null ? files : new File[0]) {
					size += f.length();
				}
			}
			File audioDir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
			if (audioDir != null && audioDir.isDirectory()) {
				chunkFileName = null;
				indexFileName = null;
				if (localMediaService != null) {
					headName = null;
					headName = ToolUtil
							.getIncomPlayingAudioFilename(localMediaService);
					if (Utilities.isNotBlank(headName)) {
						chunkFileName = headName
								+ ".chunk";
						indexFileName = headName
								+ ".index";
					}
				}
				// the files of the audio that is playing now are not counted
				File fs[] = audioDir.listFiles();
				for (File f : fs != null ? fs : new File[0]) {
					if ((chunkFileName != null && (chunkFileName
							.equalsIgnoreCase(f.getName())))
							|| (indexFileName != null && (indexFileName
									.equalsIgnoreCase(f.getName())))) {
					} else {
						size = size + f.length();
					}
				}
			}
			size = size / 1024 / 1024;
		}
		return size;
	}

	/**
	 * Every close that goes through finish reports the remaining total in megabytes under
	 * "curSize", with result code 0.
	 */
	@Override
	public void finish() {
		Intent intend = new Intent();
		intend.putExtra("curSize", downloadSize + cachesSize);
		setResult(0, intend);
		super.finish();
	}

}
