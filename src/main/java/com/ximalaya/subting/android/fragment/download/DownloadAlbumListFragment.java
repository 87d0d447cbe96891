/*
 * Lists completed downloads and refreshes them in the background on every resume. A header row
 * carries a batch button whose menu can clear all downloads after a confirmation, running the
 * deletion off the UI thread behind a blocking progress dialog. Tapping a row opens
 * DownloadSoundsListForAlbumFragment for that row's id, added through the manager that
 * DownloadFragmentGroup assigns. showEmptyView keeps the empty image in step with downloadTaskList
 * after every load or clear.
 */
package com.ximalaya.subting.android.fragment.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SoundsDownloadForAlbumAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.ArrayList;
import java.util.List;

public class DownloadAlbumListFragment extends BaseFragment {

	private SoundsDownloadForAlbumAdapter soundsDownloadAdapter;
	/**
	 * Shared with the adapter through setList and always refilled in place (clear, then addAll),
	 * so the adapter's reference stays valid.
	 */
	private List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
	private RelativeLayout download_action;
	private ImageView emptyView;
	public Context mAppContext;
	public Activity mActivity;

	/** 批量处理 */
	private ImageView img_batchMake;
	/** 一键清空 */
	private final String OneKeyClear = "一键清空";
	/** 全部暂停 */
	private final String OneKeyPause = "全部暂停";
	/** 全部继续 */
	private final String OneKeyGoOn = "全部继续";	
	/**批量处理的选项*/
	private String[] itemArray;
	/**
	 * Manager of the container that holds R.id.download_layout; DownloadFragmentGroup assigns it
	 * after creation, and pushFragments needs it.
	 */
	public FragmentManager manager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Arguments must be present: the group registers this class with a bundle whose
		// isHidePlayButton is true, so hidePlayButton runs before BaseFragment.onResume reads the
		// flag.
		if (getArguments().getBoolean("isHidePlayButton")) {
			hidePlayButton();
		}

		Logger.log("DownloadAlbumListFragment onCreateView");
		mActivity = getActivity();
		mAppContext = mActivity.getApplicationContext();
		fragmentBaseContainerView = inflater.inflate(
				R.layout.downloadlist_layout, container, false);
		mListView = (BounceListView) fragmentBaseContainerView
				.findViewById(R.id.downloadsounds_list);
		soundsDownloadAdapter = new SoundsDownloadForAlbumAdapter(getActivity(),
				downloadTaskList);
		View headerView = LayoutInflater.from(mAppContext)
				.inflate(R.layout.download_list_header, mListView, false);
		download_action = (RelativeLayout) headerView
				.findViewById(R.id.download_action);
		img_batchMake = (ImageView) headerView
				.findViewById(R.id.img_batchMake);
		mListView.addHeaderView(headerView);
		mListView.setAdapter(soundsDownloadAdapter);
		emptyView = (ImageView) fragmentBaseContainerView
				.findViewById(R.id.empty_view);
		// The list is still empty here, so the empty image shows until DoGetDownloadList fills the
		// list on resume.
		showEmptyView();
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion,
					long arg3) {
				
				// Position 0 is the header view, so list position 3 maps to index 2 in mapKey,
				// which gives the id passed to the detail fragment.
				if (postion != 0) {
					long id = soundsDownloadAdapter.mapKey.get(postion - 1);
					pushFragments(	new DownloadSoundsListForAlbumFragment(id,
							"albumId",
							true));
					
				}

			}
		});
		
		img_batchMake.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu entries come from getItem, which also stores them in itemArray so that
				// the item handler can map the clicked index back to its text.
				new AlertDialog.Builder(mActivity)
						.setTitle(getString(R.string.select_need))
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										if (dialog != null) {
											dialog.dismiss();
											dialog.cancel();
										}
									};
								})

						.setItems(getItem(),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String itemText = itemArray[which];
										if (itemText.equals(OneKeyClear)) {// 一键清空
											new AlertDialog.Builder(mActivity)
													.setTitle(
															getString(R.string.select_need))
													.setMessage("是否确定清空所有声音?")
													.setNegativeButton(
															"取消",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	if (dialog != null) {
																		dialog.dismiss();
																		dialog.cancel();
																	}
																};
															})
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	// Deletion runs off the UI thread while a progress
																	// dialog blocks input; onPreExecute prepares the
																	// play list on the UI thread before any task is
																	// removed.
																	new AsyncTask<Void, Void, Boolean>() {// 异步删除

																		ProgressDialog pd = null;

																		@Override
																		protected void onPreExecute() {
																			super.onPreExecute();
																			pd = new ProgressDialog(
																					mActivity);
																			pd.show();
																			// Returning true consumes every key, including back,
																			// so the dialog stays open until onPostExecute
																			// cancels it.
																			pd.setOnKeyListener(new DialogInterface.OnKeyListener() {

																				@Override
																				public boolean onKey(
																						DialogInterface dialog,
																						int keyCode,
																						KeyEvent event) {
																					// 禁止手机后退键
																					return true;
																				}
																			});
																			pd.setCanceledOnTouchOutside(false);
																			pd.setMessage("正在清除下载列表，请等待...");
																			PlayListControl
																					.getPlayListManager()
																					.doBeforeDelAllDownload();
																		}

																		@Override
																		protected Boolean doInBackground(
																				Void... params) {
																			DownloadHandler
																					.getInstance(
																							mAppContext)
																					.delAllDownloadTask();
																			// The result is always true, so onPostExecute always
																			// clears the local list and hides the batch header.
																			return true;
																		}

																		@Override
																		protected void onPostExecute(
																				Boolean result) {
																			super.onPostExecute(result);

																			if (pd != null) {
																				pd.cancel();
																				pd = null;
																			}
																			if (result) {
																				if (soundsDownloadAdapter != null) {
																					downloadTaskList
																							.clear();
																					soundsDownloadAdapter
																							.setList(downloadTaskList);
																					soundsDownloadAdapter.notifyDataSetChanged();
																				}
																				download_action.setVisibility(View.GONE);
																			}
																			showEmptyView();
																		}

																	}.execute();
																}
															}).create().show();
										} else if (itemText.equals(OneKeyPause)) {// 全部暂停
											DownloadHandler
													.getInstance(mAppContext)
													.pauseAllDownload();
										} else if (itemText.equals(OneKeyGoOn)) {// 全部继续
											DownloadHandler
													.getInstance(mAppContext)
													.resumeAllIncomplete();
										}
									}
								}).create().show();

			}
		});	
		
	}

	/**
	 * Besides toggling the empty image, an empty list inside MainTabActivity also refreshes the
	 * activity's own play button state.
	 */
	private void showEmptyView() {
		if (downloadTaskList.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			if (getActivity() instanceof MainTabActivity) {
				MainTabActivity m = (MainTabActivity) getActivity();
				PlayTools.showPlayStateAtMain(m.nextButton, m.playAnimation,
						getActivity());
			}
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	class DoGetDownloadList extends AsyncTask<Void, Void, List<DownloadTask>> {
		@Override
		protected List<DownloadTask> doInBackground(Void... params) {
			return DownloadHandler.getInstance(mAppContext).getCompleteTask();
		}

		@Override
		protected void onPostExecute(List<DownloadTask> result) {

			// A result that arrives after the fragment was removed skips the view updates. A null
			// or empty result hides the batch header, and only a non-null result replaces the
			// list.
			if (isAdded()) {
				if (result == null) {
					download_action.setVisibility(View.INVISIBLE);
				} else {
					if (result.size() == 0) {
						download_action.setVisibility(View.INVISIBLE);
					} else {
						download_action.setVisibility(View.VISIBLE);
					}
					downloadTaskList.clear();
					downloadTaskList.addAll(result);
					soundsDownloadAdapter.setList(downloadTaskList);
					soundsDownloadAdapter.notifyDataSetChanged();
				}
			}
			showEmptyView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads completed tasks on every resume, including the direct onResume calls the group
		// makes when this tab is shown again.
		new DoGetDownloadList().execute();
	}

	
	private String[] getItem() {
		itemArray = new String[] { OneKeyClear };
		return itemArray;
	}

	public void delSound(long id) {

	}

	
	/**
	 * Unlike BaseFragment.pushFragments, this uses the stored manager and the fixed container
	 * R.id.download_layout, so manager must be set first.
	 */
	public void pushFragments(Fragment fragment) {
		final FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(R.id.download_layout, fragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}
}
