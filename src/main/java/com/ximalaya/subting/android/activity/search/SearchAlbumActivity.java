/*
 * Shows album search results for the word passed in the "search_word" extra, fetched one page at a
 * time from the server's album search endpoint. onCreate builds the views and wires the listeners,
 * then starts a pull-to-refresh. The refresh callback resets pageId to 1 and calls
 * loadDataListData. Each load runs an AsyncTask that requests page pageId, stores totalCount and
 * returns the parsed albums. onPostExecute then replaces page 1 or appends later pages to
 * dataList, advances pageId and picks the footer state. Later pages are requested by tapping the
 * footer or by scrolling near the end, both guarded by the loadingNextPage flag.
 */
package com.ximalaya.subting.android.activity.search;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.adapter.SearchAlbumAdapter;
import com.ximalaya.subting.android.model.search.SearchAlbum;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.SlideRightOutView;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAlbumActivity  extends BaseActivity{
	
	
	/**
	 * Backs the adapter, which is built on this same list instance, so every load changes it in
	 * place and then calls notifyDataSetChanged.
	 */
	private List<SearchAlbum> dataList;

	/**
	 * 滑动退出控件
	 */
	private SlideRightOutView mSlideRightOutView;
	private PullToRefreshListView mListView;
	private RelativeLayout mFooterViewLoading;
	private SearchAlbumAdapter mSoundsHotAdapter;
	private RelativeLayout noNetLayout; // 无网络显示界面
	private Button reloadButton; // 重新加载按钮
	/**
	 * The most recently started load; the scroll listener checks its status so that a load is not
	 * started while one is running.
	 */
	private AsyncTask<Void, Void, List<SearchAlbum>> mDataLoadTask;
	/** 数据的总条数 */
	private int totalCount = 0;

	/** 当前页数 */
	private int pageId = 1;

	/** 每页展示条数 */
	private int pageSize = 15;
	
	private String url = "m/category_track_list";
	/** 请求服务器获取数据 */
	private boolean loadingNextPage = false;
	
	/**
	 * Read from the launching intent and sent as the condition parameter; it stays null if the
	 * extra is absent.
	 */
	private String searchWord;
	

	/**
	 * initUi must run before initListener, which attaches listeners to the views it looks up, and
	 * initData runs last because it triggers the first load.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_search_personal_radio);
		initCommon();
		if (getIntent().hasExtra("search_word")) {
			searchWord = getIntent().getStringExtra("search_word");
			setTitleText(("搜索  " + searchWord));
		}
		initUi();
		initListener();
		initData();
	}

	private void initUi() {
		mSlideRightOutView = (SlideRightOutView) this
				.findViewById(R.id.slideRightOutView);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		dataList = new ArrayList<SearchAlbum>();
		mSoundsHotAdapter = new SearchAlbumAdapter(this,dataList);
		mListView.setAdapter(mSoundsHotAdapter);

		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);

		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.view_list_view_loading, null);

		// The loading footer stays in the list for good; only its visibility, text and
		// clickability change afterwards.
		mListView.addFooterView(mFooterViewLoading);
		showFooterView(FooterView.HIDE_ALL);
	}
	
	/** 底部加载view的类型 */
	private enum FooterView {
		MORE, LOADING, NO_CONNECTION, HIDE_ALL, NO_DATA
	}

	/**
	 * 展示底部加载等按钮
	 */
	private void showFooterView(FooterView footerView) {
		// Every state except HIDE_ALL shows the footer. Clickable states let a tap retry through
		// the footer listener, while LOADING is not clickable, so a tap cannot start a second
		// load.
		mListView.setFooterDividersEnabled(false);
		mFooterViewLoading.setVisibility(View.VISIBLE);

		if (footerView == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
		} else if (footerView == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("努力加载中...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.VISIBLE);
		} else if (footerView == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("网络状态不佳,点击重新载入");
		} else if (footerView == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("获取数据失败");
		} else if (footerView == FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading)
					.setVisibility(View.GONE);
			// The whole footer is hidden after its children, so nothing of it shows in the list.
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}

	private void initData() {
		// Starts the refresh, which calls the refresh listener and so performs the first page
		// load.
		mListView.toRefreshing();
	}

	private void initListener() {
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// A pull during a running load is ignored. Otherwise the list restarts from page
				// 1, and onPostExecute replaces the old rows because pageId is 1.
				if (!loadingNextPage) {
					pageId = 1;
					loadDataListData();
				}
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListView.toRefreshing();
			}
		});

		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!loadingNextPage) {
					showFooterView(FooterView.LOADING);
					loadDataListData();
				}
			}
		});

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView absListView, int scrollSate) {
				if (scrollSate == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The trigger is five rows before the end, or the last row when there are five
					// or fewer. With 20 rows s is 15, so once position 16 or later is visible,
					// more is loaded.
					int count = absListView.getCount();
					int s;
					if (count > 5) {
						s = count - 5;
					} else {
						s = count - 1;
					}
					if (absListView.getLastVisiblePosition() > s) {
						// pageId is the next page to fetch. With pageSize 15 and totalCount 40,
						// pageId 3 passes (30 < 40) and pageId 4 does not (45).
						if ((pageId - 1) * pageSize < totalCount) {
							if ( mDataLoadTask == null|| mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
								if (!loadingNextPage) {
									showFooterView(FooterView.LOADING);
									loadDataListData();
								}
							}
						}
					}

				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The pull-to-refresh list still needs scroll events, so they are passed on to it.
				mListView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// List positions count header views first, so these are subtracted. A tap on the
				// footer falls outside 0..size-1 and is ignored.
				int p = position - mListView.getHeaderViewsCount();
				if (dataList != null && p < dataList.size() && p >= 0) {
					Intent intent = new Intent(SearchAlbumActivity.this, SoundInAlbumActivity.class);
					Bundle bundle = new Bundle();
					// The album id is passed inside a Bundle stored as the "bundle" extra.
					bundle.putLong("albumId",  dataList.get(p).id);
					intent.putExtra("bundle", bundle);
					startActivity(intent);
				}
			}
		});
	}

	private void showReloadLayout(boolean showIt) {
		// The full-screen no-network layout only stands in for an empty list; when rows are
		// already shown, failures are reported through the footer.
		if (showIt && (dataList == null || dataList.size() == 0)) {
			// 无网络的时候，如果列表中没有数据，显示无网络图片，
			noNetLayout.setVisibility(View.VISIBLE);
			showFooterView(FooterView.HIDE_ALL);
		} else {
			// 否则去掉无网络提示图片
			noNetLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载数据
	 */
	private void loadDataListData() {
		// Without a connection no task starts: the refresh spinner is stopped and the footer
		// offers a retry.
		if (ToolUtil.isConnectToNetwork(this)) {
			mDataLoadTask = new AsyncTask<Void, Void, List<SearchAlbum>>() {

				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// onPreExecute runs on the UI thread inside execute, so the listeners that
					// check this flag see the load as soon as execute returns.
					loadingNextPage = true;
					showReloadLayout(false);
				};

				@Override
				protected List<SearchAlbum> doInBackground(Void... arg0) {
					String result = null;
					// The URL embeds the id from AppDataModelManage; only the condition and the
					// 1-based page number are sent.
					String messageURL = AppConstants.SERVER_NET_ADDRESS_NALI + "search/"+AppDataModelManage.getInstance().getId()+"/album";
					HashMap<String,String> params = new HashMap<String, String>();
					params.put("condition", searchWord);
					params.put("page", pageId+"");
					result = new HttpUtil(getApplicationContext()).executeGet(messageURL,
							params);
					Logger.log("result:" + result);
					// list stays null when ret is nonzero or when parsing throws; a null docs
					// array becomes an empty list.
					List<SearchAlbum> list = null;
					try {
						JSONObject json = JSON.parseObject(result);
						int ret = json.getIntValue("ret");
						if (ret == 0) {
							JSONObject response = json.getJSONObject("response");
							// totalCount is updated here before onPostExecute reads it through
							// moreDataAvailable.
							totalCount = response.getIntValue("totalCount");
							list = JSON.parseArray(response.get("docs").toString(), SearchAlbum.class);
							if (list == null) {
								list = new ArrayList<SearchAlbum>();
							}
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
					}
					return list;
				}

				@Override
				protected void onPostExecute(List<SearchAlbum> result) {
					if (SearchAlbumActivity.this == null
							|| SearchAlbumActivity.this.isFinishing())
						return;

					// Cleared before any branch, so a failed load can be retried.
					loadingNextPage = false;
					mListView.onRefreshComplete();
					if (result == null) {
						showReloadLayout(true);
						Toast.makeText(SearchAlbumActivity.this, "无网络数据", Toast.LENGTH_SHORT).show();

						// When rows are already listed, the failure is shown in the footer,
						// because showReloadLayout keeps the full-screen layout hidden in that
						// case.
						if (dataList.size() > 0) {
							showFooterView(FooterView.NO_DATA);
						}
					} else if (result.size() == 0) {
						// An empty page with rows already shown means the end was reached. An
						// empty first result shows a no-results message in a footer that cannot be
						// clicked.
						showReloadLayout(false);
						if (dataList.size() > 0) {
							showFooterView(FooterView.HIDE_ALL);
						} else {
							mFooterViewLoading.setVisibility(View.VISIBLE);
							mFooterViewLoading.setClickable(false);
							mFooterViewLoading.findViewById(R.id.property_loading)
									.setVisibility(View.VISIBLE);
							((TextView) mFooterViewLoading
									.findViewById(R.id.property_loading))
									.setText("没有搜索到相关数据");
							mFooterViewLoading
									.findViewById(R.id.property_footer_loading)
									.setVisibility(View.GONE);
						}
					} else {
						// Page 1 replaces the list as a refresh does; later pages append to it.
						if (pageId == 1) {
							dataList.clear();
							dataList.addAll(result);
							mSoundsHotAdapter.notifyDataSetChanged();
						} else {
							dataList.addAll(result);
							mSoundsHotAdapter.notifyDataSetChanged();
						}
						if (moreDataAvailable()) {
							showFooterView(FooterView.MORE);
						} else {
							showFooterView(FooterView.HIDE_ALL);
						}
						// pageId advances only on success, so a failed page is requested again by
						// the next tap or scroll.
						pageId++;
						showReloadLayout(false);
					}
				}
			};
			mDataLoadTask.execute();
		} else {
			mListView.onRefreshComplete();
			showFooterView(FooterView.NO_CONNECTION);
			showReloadLayout(true);
			Toast.makeText(this, "无网络连接", Toast.LENGTH_SHORT).show();
		}
	}

	/** 是否有更多数据 */
	private boolean moreDataAvailable() {
		// Runs before pageId++, so it uses the page just loaded: with 40 items, page 2 gives 30 <
		// 40 and more remain; page 3 gives 45 and none remain.
		return (pageId * pageSize < totalCount);

	}
}
