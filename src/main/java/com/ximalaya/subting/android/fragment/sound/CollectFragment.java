/*
 * Lists the user's locally collected albums and flags those whose server copy has changed since it
 * was last opened. loadDataListData reads the local collection on a background thread, sends the
 * album ids to the albums_uptime endpoint and sets hasNew by comparing update times. Back on the
 * UI thread it replaces the contents of otherAlbumdataList, the list the adapter was built with.
 * Tapping an album opens its sounds, stores the server update time into the local record and
 * clears the flag. The loadingNextPage flag keeps pull-to-refresh, the footer click and onRefresh
 * from starting overlapping loads.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.adapter.AlbumOtherAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumUpdataMode;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollectFragment extends BaseFragment  {
	private ImageView emptyView;
	private AlbumOtherAdapter mOtherAlbumAdapter;
	/**
	 * The same list instance is handed to the adapter, so loads must clear and refill it rather
	 * than assign a new list.
	 */
	private List<AlbumModel> otherAlbumdataList;
	private PullToRefreshListView mListView;
	private RelativeLayout mFooterViewLoading;
	/**
	 * Set in onPreExecute and cleared in onPostExecute. While it is true, new refresh requests are
	 * dropped rather than queued.
	 */
	private boolean loadingNextPage = false;
	/**
	 * Server update times from the latest load, kept for upDataList. It stays null until a
	 * response parses.
	 */
	private List<AlbumUpdataMode> updataModes = null;
	public static boolean isNeedRefresh = false; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_collect, container, false);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (PullToRefreshListView) fragmentBaseContainerView
				.findViewById(R.id.listview);
		initData();
		initListener();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Another screen can request a refresh through this session key. It is removed after use,
		// so the refresh runs only once per request.
		if (Session.getSession().containsKey("IS_NEED_REFERSH_COLLECT_ALBUM")) {
			mListView.toRefreshing();
			Session.getSession().remove("IS_NEED_REFERSH_COLLECT_ALBUM");
		}
	}
	
	private void initData() {
		emptyView = (ImageView) fragmentBaseContainerView
				.findViewById(R.id.empty_view);
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
		otherAlbumdataList = new ArrayList<AlbumModel>();
		mOtherAlbumAdapter = new AlbumOtherAdapter(getActivity(),
				otherAlbumdataList, emptyView,true);
		mListView.setAdapter(mOtherAlbumAdapter);
		showFooterView(FooterView.HIDE_ALL);
		loadDataListData();

	}
	
	private void initListener() {
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (!loadingNextPage) {
					loadDataListData();
				}
			}
		});
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!loadingNextPage) {
					showFooterView(FooterView.LOADING);
					loadDataListData();
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int i, long id) {
				// The tapped row position counts the pull-to-refresh header rows, so that count is
				// subtracted to get the list index.
				if (otherAlbumdataList != null && otherAlbumdataList.size() > 0) {
					AlbumModel album = otherAlbumdataList
							.get(i - mListView.getHeaderViewsCount());
					Intent intent = new Intent(getActivity(),
							SoundInAlbumActivity.class);
					Bundle bundle = new Bundle();
					bundle.putLong("albumId", album.albumId);
					intent.putExtra("bundle", bundle);
					startActivity(intent);
					// upDataList runs before hasNew is cleared, so the stored update time matches
					// the server. The album will not be flagged again on the next load unless the
					// server time moves on.
					upDataList(album);
					otherAlbumdataList
							.get(i - mListView.getHeaderViewsCount()).hasNew = false;
					mOtherAlbumAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 点击后更新修改过的时间
	 * 
	 * @param albumModel
	 */
	private void upDataList(AlbumModel albumModel) {
		if (updataModes == null) {
			return;
		}
		for (AlbumUpdataMode updataMode : updataModes) {
			// Albums are matched by id here, unlike the positional comparison in loadDataListData.
			// The matched local record is saved through AlbumModelManage.
			if (updataMode.albumId == albumModel.albumId) {
				albumModel.updatedAt = updataMode.updatedAt;
				AlbumModelManage.getInstance().upDataList(albumModel);
			}
		}
	}
	
	private void loadDataListData() {
		new AsyncTask<Void, Void, List<AlbumModel>>() {
			@Override
			protected void onPreExecute() {
				loadingNextPage = true;
			}

			@Override
			protected List<AlbumModel> doInBackground(Void... params) {
				List<AlbumModel> list = null;
				try {
					list = AlbumModelManage.getInstance()
							.getLocalCollectAlbumlList();
				} catch (Exception e) {
					Logger.log("解析json异常：" + e.getMessage()
							+ Logger.getLineInfo());
				}

				if (list != null) {
					String albumids = "";
					// Builds a comma-separated id string and then drops the leading comma. For
					// example, ids 5 and 7 give ",5,7", which becomes "5,7". An empty collection
					// still sends the request with an empty album_ids value.
					for (AlbumModel model : list) {
						albumids += "," + model.albumId;
					}
					if (!"".equals(albumids)) {
						albumids = albumids.substring(1, albumids.length());
					}

					String urlString = AppConstants.SERVER_NET_ADDRESS_NALI
							+ AppDataModelManage.getInstance().getId()
							+ "/albums_uptime";
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("album_ids", albumids);
					String result = new HttpUtil(getActivity()).executeGet(
							urlString, param);
					if (result != null) {
						try {
							JSONObject json = JSON.parseObject(result);
							updataModes = JSON.parseArray(
									json.getString("list"),
									AlbumUpdataMode.class);

							// Pairs local and server entries by position, not by id. An album is
							// flagged new only when the ids at the same index match and the server
							// time is later. If the server list is shorter, the exception is
							// swallowed and the remaining albums keep the flags they had before.
							for (int i = 0; i < list.size(); i++) {
								if (list.get(i).albumId == updataModes.get(i).albumId
										&& list.get(i).updatedAt < updataModes
												.get(i).updatedAt)
									list.get(i).hasNew = true;
								else
									list.get(i).hasNew = false;
							}
						} catch (Exception e) {

						}
					}

				}

				return list;
			}

			@Override
			protected void onPostExecute(List<AlbumModel> result) {
				// Skips the view updates if the fragment was detached while the task ran.
				if (!isAdded()) {
					return;
				}

				mListView.onRefreshComplete();
				loadingNextPage = false;
				// A null result means the local collection could not be read. The current rows are
				// kept, with a failure footer shown only when rows already exist.
				if (result == null) {
					if (otherAlbumdataList.size() > 0) {
						showFooterView(FooterView.NO_DATA);
					}
					if (otherAlbumdataList.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
				} else {
					// A successful load replaces every row. The empty-state image is shown when
					// the collection holds no albums.
					otherAlbumdataList.clear();
					otherAlbumdataList.addAll(result);
					mOtherAlbumAdapter.notifyDataSetChanged();
					showFooterView(FooterView.HIDE_ALL);
					if (otherAlbumdataList.size() == 0) {
						emptyView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.GONE);
					}
				}
			}

		}.execute();
	}

	/************************************ 显示尾部布局 **********************************/
	private enum FooterView {
		MORE, LOADING, NO_CONNECTION, HIDE_ALL, NO_DATA
	}

	/**
	 * Each state sets the footer's text, spinner and clickability. HIDE_ALL hides the whole
	 * footer. In the other states a click is handled by the footer listener, which shows LOADING
	 * and reloads.
	 */
	public void showFooterView(FooterView flag) {
		mListView.setFooterDividersEnabled(false);
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (flag == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
		} else if (flag == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("努力加载中...");
		} else if (flag == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("网络状态不佳,点击重新载入");
		} else if (flag == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("获取数据失败");
		} else if (flag == FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}
	@Override
	public void onRefresh() {
		if (!loadingNextPage) {
			mListView.setSelection(0);
			mListView.toRefreshing();
		}
	}
}
