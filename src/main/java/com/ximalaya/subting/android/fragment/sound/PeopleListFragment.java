/*
 * Loads a paged list of PeopleModel entries from a server URL built from AppDataModelManage's id
 * and shows them in a pull-to-refresh list. Tapping an entry opens AlbumAllActivity with that
 * entry's uid. Pull-to-refresh resets pageId to 1 so the response replaces the list, while a
 * footer tap or scrolling near the end fetches the next page and appends it. pageId, pageSize,
 * totalCount and loadingNextPage are read on the UI thread and written by the AsyncTask, and
 * together they decide whether another page is fetched. A single footer view shows one FooterView
 * state at a time, and a full-screen reload layout appears when a load fails with nothing yet
 * listed.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.sound.AlbumAllActivity;
import com.ximalaya.subting.android.adapter.UserListAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.submodel.PeopleModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 人物列表
 */
public class PeopleListFragment extends BaseFragment {
	private List<PeopleModel> mDataList;
	private PullToRefreshListView mListView;
	/**
	 * Total item count reported by the server. It is set only while still 0, so it comes from the
	 * first successful response and is not refreshed after that.
	 */
	private int totalCount =0;
	/**
	 * Next page to request. It starts at 1 and is incremented after each successful load.
	 */
	private int pageId =1;
	/**
	 * Overwritten by the server's pageSize on every successful response, and set to 30 when the
	 * server sends 0.
	 */
	private int pageSize =15;
	private RelativeLayout mFooterViewLoading;

	private UserListAdapter mAdapter;
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	private AsyncTask mDataLoadTask;
	/**
	 * True from onPreExecute until onPostExecute. The refresh, footer-click and scroll triggers
	 * all check it, so only one load runs at a time.
	 */
	private boolean loadingNextPage = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.fra_people_list, null);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUi();
		initListener();
		initData();
	}

	private void initUi() {
		retButton.setVisibility(View.GONE);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		// Also stores the list in the superclass field of the same name, which this class's own
		// field hides.
		super.mListView = this.mListView;
		mDataList = new ArrayList<PeopleModel>();

		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);

		// 加入footer
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.view_list_view_loading, null);
		// Added before setAdapter, which ListView required on older Android versions.
		mListView.addFooterView(mFooterViewLoading);
		mAdapter = new UserListAdapter(getActivity(), mDataList);
		mListView.setAdapter(mAdapter);
		showFooterView(FooterView.HIDE_ALL);
	}

	private enum FooterView {
		MORE, LOADING, NO_CONNECTION, HIDE_ALL, NO_DATA
	}

	/**
	 * The footer is made visible first, and only HIDE_ALL hides it again. The footer click handler
	 * loads the next page in any state, so tapping a NO_CONNECTION or NO_DATA footer acts as a
	 * retry.
	 */
	private void showFooterView(FooterView footerView) {
		mListView.setFooterDividersEnabled(false);
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (footerView == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.VISIBLE);
			((TextView) mFooterViewLoading
					.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
		} else if (footerView == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading
					.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (footerView == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading
					.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if (footerView == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading
					.findViewById(R.id.property_loading)).setText("获取数据失败");
		} else if (footerView == FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}

	private void initData() {
		setTitleText(AppDataModelManage.getInstance().getTitle());
		// The first load goes through the list's refreshing state rather than calling
		// loadDataListData directly.
		mListView.toRefreshing();
	}

	private void initListener() {
		// 下拉刷新
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull-to-refresh during a running load is ignored, so pageId is never reset
				// underneath that task.
				if (!loadingNextPage) {
					pageId = 1;
					loadDataListData();
				}
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mListView.toRefreshing();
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

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Sets the trigger point near the end of the list. With a count of 30, the
					// next page loads once the last visible position passes 25; with a count of 4,
					// once it passes 3.
					int firstScrollPosition = view.getCount();
					if (firstScrollPosition > 5) {
						firstScrollPosition -= 5;
					} else {
						firstScrollPosition -= 1;
					}
					// pageId minus 1 is the number of pages already loaded. For example, with
					// pageId 3, pageSize 15 and totalCount 40, 30 is less than 40, so another page
					// loads. The load also needs no running task.
					if (view.getLastVisiblePosition() > firstScrollPosition
							&& (pageId - 1) * pageSize < totalCount && 
							(mDataLoadTask==null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING)&& !loadingNextPage) {
						showFooterView(FooterView.LOADING);
						loadDataListData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				PeopleListFragment.this.mListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int positionIn, long id) {
				// Ignores positions past the end, such as taps on the footer, and items that are
				// not PeopleModel entries that resolve to null.
				if(mListView==null || mListView.getCount()<=positionIn){
					return;
				}
				PeopleModel clickedItem = (PeopleModel) mListView.getItemAtPosition(positionIn);
				if(clickedItem==null)return;
				
				Intent intent = new Intent(getActivity(), AlbumAllActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("uid", clickedItem.uid);
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}
		});
	}

	private void showReloadLayout(boolean show) {
		// The full-screen reload layout is shown only when nothing is listed yet; otherwise
		// failures are shown in the footer.
		if (show && (mDataList == null || mDataList.size() == 0)) {
			noNetLayout.setVisibility(View.VISIBLE);
			showFooterView(FooterView.HIDE_ALL);
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}

	private void loadDataListData() {
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			mDataLoadTask=new AsyncTask<Void, Void, List<PeopleModel>>() {
				@Override
				protected void onPreExecute() {
					// Runs on the UI thread before doInBackground, so the flag is already set by
					// the time any trigger checks it again.
					loadingNextPage = true;
					showReloadLayout(false);
				}

				@Override
				protected List<PeopleModel> doInBackground(
						Void... arg0) {
					String url = AppConstants.SERVER_NET_ADDRESS_NALI 
							+ AppDataModelManage.getInstance().getId();
					HashMap<String, String>hashMap=new HashMap<String, String>();
					// Only page_id is sent; the page size comes back from the server.
					hashMap.put("page_id",""+pageId);
					String json = new HttpUtil(getActivity()).executeGet(url,hashMap);
					List<PeopleModel> tmpList = null;
					try {
						JSONObject obj = JSON.parseObject(json);
						// A ret other than "0", or any exception while parsing, leaves tmpList
						// null, and onPostExecute treats that as a failed load.
						if ("0".equals(obj.getString("ret"))) {
							if (totalCount == 0) {	
								totalCount = obj.getIntValue("totalCount");
							}
							pageSize = obj.getIntValue("pageSize");
							if (pageSize == 0) {
								pageSize = 30;
							}
							// A response with no list becomes an empty list, which counts as
							// success rather than failure.
							tmpList = JSON.parseArray(obj.getString("list"),PeopleModel.class);
							if (tmpList == null) {
								tmpList = new ArrayList<PeopleModel>();
							}
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage()
								+ Logger.getLineInfo());
					}
					return tmpList;
				}

				@Override
				protected void onPostExecute(List<PeopleModel> resultList) {
					// Stops here if the fragment was detached while loading, because the views
					// below may be gone; loadingNextPage is cleared so that a later load can start.
					if(!isAdded()){
						loadingNextPage = false;
						return;
					}
					loadingNextPage = false;
					mListView.onRefreshComplete();
					if (resultList == null) {
						showReloadLayout(true);
						if (mDataList.size() > 0) {
							showFooterView(FooterView.NO_DATA);
						}
					} else {
						// Page 1 replaces the contents, so a refresh does not duplicate entries.
						if (pageId == 1) {
							mDataList.clear();
							mDataList.addAll(resultList);
							mAdapter.notifyDataSetChanged();
						} else {
							mDataList.addAll(resultList);
							mAdapter.notifyDataSetChanged();
						}

						// Checked before pageId is incremented. For example, with pageSize 15 and
						// totalCount 40, after page 1 the check is 15 < 40 and shows MORE; after
						// page 3 it is 45 < 40, which hides the footer.
						if (moreDataAvailable()) {
							showFooterView(FooterView.MORE);
						} else {
							showFooterView(FooterView.HIDE_ALL);
						}
						pageId += 1;
						showReloadLayout(false);
					}
				}
			}.execute();
		} else {
			// With no network, no task starts and loadingNextPage stays unchanged; only the
			// refresh spinner stops and the failure states show.
			mListView.onRefreshComplete();
			showFooterView(FooterView.NO_CONNECTION);
			showReloadLayout(true);
		}
	}

	private boolean moreDataAvailable() {
		// pageId still counts the page just received here, because the caller checks this before
		// incrementing pageId.
		return (pageId) * pageSize < totalCount;
	}

}
