/*
 * Shows a paged list of albums fetched from the server, under a header with a large cover image
 * and an intro button, and a footer that reports loading state. onActivityCreated runs initUi,
 * initListener and initData in that order, and initData binds the adapter to dataList and starts
 * the first load. Further pages load when the list is scrolled near its end or when the footer is
 * tapped. Each load is an AsyncTask that fetches and parses one page in the background, then
 * appends it to dataList on the UI thread. The paging fields pageId, pageSize and totalCount are
 * shared between the task and the listeners.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.adapter.AlbumListAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.submodel.AlbumBozhuModel;
import com.ximalaya.subting.android.model.submodel.BozhuModel;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.bounceview.BounceHeadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AlbumAllFragment extends BaseFragment {

	private AlbumListAdapter albumListAdapter;
	/**
	 * Holds the latest load task; the scroll listener checks its status so it does not start a
	 * second load while one is running.
	 */
	private AsyncTask mDataLoadTask;
	private ArrayList<AlbumBozhuModel> dataList = new ArrayList<AlbumBozhuModel>();
	/**
	 * Set true in onPreExecute and false in onPostExecute; the footer click and the scroll trigger
	 * both skip loading while it is true.
	 */
	private boolean loadingNextPage = false;
	private RelativeLayout mFooterViewLoading;
	/**
	 * One-based page number sent as page_id; it advances only after a successful load, so a failed
	 * page is requested again with the same id.
	 */
	private int pageId = 1;
	private boolean isAsc = true;// 是否为升序
	/**
	 * Stays 0 until a response reports a count, and is only taken from a response while still 0,
	 * so the first reported total is kept.
	 */
	private int totalCount = 0;// 数据总数
	/**
	 * Overwritten by each response's pageSize, with 0 falling back to 30.
	 */
	private int pageSize = 30;// 每页的最大个数
	private ImageView coverLargeImg;
	private ImageView albumIntroImg;
	private Button reloadButton;
	private long uid;
	private String largeLogo;
	private String nickname;
	private String personalSignature;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_album_all,
				null);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: listeners attach to views found in initUi, and initData needs the
		// list and footer to exist.
		initUi();
		initListener();
		initData();
	}

	private void initUi() {
		// Hidden by default; initData shows it again only when a uid argument is present.
		retButton.setVisibility(View.GONE);
		mListView = (BounceHeadListView) findViewById(R.id.listview);
		RelativeLayout heardview = (RelativeLayout) LayoutInflater.from(mCon).inflate(
				R.layout.item_bounce_album_all_headview, mListView, false);
		coverLargeImg = (ImageView) heardview
				.findViewById(R.id.cover_large_img);
		albumIntroImg = (ImageView) heardview.findViewById(R.id.album_intro_img);
		// The header and footer are added here, before initData calls setAdapter.
		mListView.addHeaderView(heardview);
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
	}

	private void initListener() {
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loadingNextPage) {
					showFooterView(FooterView.LOADING);
					loadDataListData();
				}
			}
		});
		albumIntroImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both values are set only after a page parses successfully, so taps before that
				// do nothing.
				if(nickname!=null&&personalSignature!=null){
					Intent intent = new Intent(getActivity(), AlbumIntroActivity.class);
					intent.putExtra("intro", personalSignature);
					intent.putExtra("name", nickname);
					startActivity(intent);
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

					// This local shadows the field totalCount and counts all rows, including the
					// header and footer.
					int totalCount = view.getCount();
					// 滚动到距底部5项以内时加载下一页
					if (totalCount > 5) {
						// For example, a header, 30 albums and a footer give 32 rows, so a load
						// starts once the last visible position passes 27.
						totalCount -= 5;
					} else {
						totalCount -= 1;
					}
					if (view.getLastVisiblePosition() > totalCount) {
						// (pageId - 1) * pageSize is the number of items the loaded pages cover;
						// with pageSize 30 and totalCount 45, pageId 2 gives 30 < 45 and loads,
						// while pageId 3 gives 60 < 45 and stops.
						if ((pageId - 1) * pageSize < AlbumAllFragment.this.totalCount
								&& (mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING)) {
							if (!loadingNextPage) {
								showFooterView(FooterView.LOADING);
								loadDataListData();
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The header and footer were added without data, so getItemAtPosition returns null
				// for them and the null check below skips them.
				if (mListView == null || mListView.getCount() <= position) {
					return;
				}

				AlbumBozhuModel album = (AlbumBozhuModel) mListView
						.getItemAtPosition(position);
				if (album != null) {
					Intent intent = new Intent(getActivity(),
							SoundInAlbumActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("albumId", album.albumId);
					intent.putExtra("bundle", bundle);
					startActivity(intent);

					// The album is saved after the activity starts, then notifyDataSetChanged
					// redraws the rows.
					AlbumModelManage.getInstance().saveAlbumUpdate(album);
					albumListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void initData() {
		if (getArguments() != null) {
			// Without this argument uid stays 0, and it is still appended to the request address
			// unless the type is 2.
			if (getArguments().containsKey("uid")) {
				this.uid = getArguments().getLong("uid");
				retButton.setVisibility(View.VISIBLE);
			}
		}
		albumListAdapter = new AlbumListAdapter(getActivity(), dataList);
		mListView.setAdapter(albumListAdapter);
		showFooterView(FooterView.LOADING);
		loadDataListData();
	}

	private void showFooterView(FooterView footerViewCode) {
		// The whole footer is made visible first because HIDE_ALL hides it.
		mFooterViewLoading.setVisibility(View.VISIBLE);
		// MORE, NO_CONNECTION and NO_DATA leave the footer clickable so a tap calls
		// loadDataListData again; LOADING turns clicks off.
		if (footerViewCode == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
		} else if (footerViewCode == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("努力加载中...");
		} else if (footerViewCode == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("网络状态不佳,点击重新载入");
		} else if (footerViewCode == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("获取数据失败");
		} else if (footerViewCode == FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}

	private void loadDataListData() {
		// When offline, no task is created and loadingNextPage is left unchanged.
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			mDataLoadTask = new AsyncTask<Void, Void, List<AlbumBozhuModel>>() {

				@Override
				protected void onPreExecute() {
					loadingNextPage = true;
				}

				@Override
				protected List<AlbumBozhuModel> doInBackground(Void... params) {
					String address = null;
					// Type 2 requests the address without the "/bozhus/" uid part.
					if (AppDataModelManage.getInstance().getType() == 2) {
						address = AppConstants.SERVER_NET_ADDRESS_NALI
								+ AppDataModelManage.getInstance().getId();
					} else {
						address = AppConstants.SERVER_NET_ADDRESS_NALI
								+ AppDataModelManage.getInstance().getId()
								+ "/bozhus/" + uid;
					}

					HashMap<String, String> params1 = new HashMap<String, String>();
					params1.put("page_id", pageId + "");
					HttpUtil httpUtil = new HttpUtil(getActivity());
					String result = httpUtil.executeGet(address, params1);
					List<AlbumBozhuModel> list = null;
					if (result != null) {
						Logger.log("result:" + result);
						try {
							BozhuModel model = JSON.parseObject(result,
									BozhuModel.class);
							int ret = model.ret;
							// A non-zero ret returns null, which onPostExecute shows as a failure
							// without advancing pageId.
							if (ret != 0) {
								return list;
							}
							// 用于分页相关逻辑
							AlbumAllFragment.this.pageSize = model.pageSize;
							if (AlbumAllFragment.this.pageSize == 0) {
								AlbumAllFragment.this.pageSize = 30;
							}
							if (AlbumAllFragment.this.totalCount == 0) {
								AlbumAllFragment.this.totalCount = model.totalCount;
							}
							AlbumAllFragment.this.nickname=model.nickname;
							AlbumAllFragment.this.personalSignature=model.personalSignature;
							AlbumAllFragment.this.largeLogo = model.largeLogo;
							list = model.list;

							// A missing list becomes empty, so the response still counts as a
							// success and pageId still advances.
							if (list == null) {
								list = new ArrayList<AlbumBozhuModel>();
							} else {
								// 存入相关表
								AlbumModelManage.getInstance()
										.saveAlbumAllUpdate(list);
							}
						} catch (Exception e) {
							// A parse failure leaves list null, so it is handled like a network
							// failure.
							Logger.log("解析json异常：" + e.getMessage()
									+ Logger.getLineInfo());
						}
					}
					return list;

				}

				@Override
				protected void onPostExecute(List<AlbumBozhuModel> result) {
					// If the fragment is no longer attached, no views or state are touched.
					if (!isAdded()) {
						return;
					}
					loadingNextPage = false;

					// A null result means the request, the ret check or parsing failed; the
					// message depends on whether earlier pages are already shown.
					if (result == null) {
						if (dataList.size() > 0) {
							showFooterView(FooterView.NO_DATA);
						} else {
							showFooterView(FooterView.NO_CONNECTION);
						}
					} else {
						// Page 1 replaces the list and fills in the header image and title; later
						// pages are appended.
						if (pageId == 1) {
							dataList.clear();
							dataList.addAll(result);
							albumListAdapter.notifyDataSetChanged();
							ImageManager.from(getActivity()).displayImage(
									coverLargeImg, largeLogo,
									R.drawable.album_head_bg);
							// Concatenating with "" turns a missing nickname into the text "null"
							// instead of throwing.
							setTitleText("" + nickname);
						} else {
							dataList.addAll(result);
							albumListAdapter.notifyDataSetChanged();
						}

						// This runs before pageId++, so pageId is still the page just loaded.
						if (moreDataAvailable()) {
							showFooterView(FooterView.MORE);
						} else {
							showFooterView(FooterView.HIDE_ALL);
						}
						// Only a non-null result reaches this line, so only successful loads move
						// to the next page.
						pageId++;
					}
				}
			}.execute();
		} else {
			showFooterView(FooterView.NO_CONNECTION);
		}
	}

	/**
	 * 是否有更多数据加载
	 */
	private boolean moreDataAvailable() {
		// For example, with pageSize 30 and totalCount 45, page 1 gives 30 < 45 (more to load),
		// and page 2 gives 60 < 45 (footer hidden).
		return pageId * pageSize < totalCount;
	}

}
