/*
 * Shows a paged grid of albums fetched from the server and opens an album's sound list when one is
 * tapped. Data comes either from the constructor, as a first page already loaded, or from a
 * request built from the category and title arguments. Each load runs in an AsyncTask whose
 * background step picks one of three URL forms and parses the JSON reply. Its UI step then appends
 * to or replaces the shared dataList and advances pageId. Pull-down reloads page 1, while pull-up
 * and idle scrolling near the end request the next page when loadingNextPage is false.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.adapter.AlbumHotAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.model.category.CategoryChlidModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshBase;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshGridView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class AlbumListFragment extends BaseFragment {
	private GridView mGridView;
	private PullToRefreshGridView mPullRefreshGridView;
	private AlbumHotAdapter mAdapter;
	private int totalCount = 0;
	private int maxPageId = 0;//最后一页页号
	/**
	 * Next page to request, starting at 1; incremented after every successful load and reset to 1
	 * by pull-down.
	 */
	private int pageId = 1;
	private int pageSize = 16;
	/**
	 * Last started load; the scroll listener does not start another while this one is RUNNING.
	 */
	private AsyncTask mDataLoadTask;
	private List<HotAlbum> dataList;
	private int category;
	private String title;
	/**
	 * Set to -1 only by the constructor when no title is given; otherwise it keeps the default 0.
	 */
	private int position;//如果值为-1，就请求全部数据
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	private ImageView goSetImageview;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, both on the UI thread, so gestures don't
	 * start overlapping loads.
	 */
	private boolean loadingNextPage = false;
	private boolean isTag = true;//是否按Tag请求数据

	static final int MENU_SET_MODE = 0;

	public AlbumListFragment() {
	}

	/**
	 * Takes an already fetched first page: its list becomes dataList, its totalCount and pageSize
	 * seed paging, and later requests use the category URL form.
	 */
	public AlbumListFragment(CategoryChlidModel.Albums albums, String title, int category) {
		if(title == null){
			this.title = AppDataModelManage.getInstance().getTitle();
			this.position = -1;
		}
		this.title = title;
		this.dataList = albums.list;
		this.totalCount = albums.totalCount;
		this.pageSize = albums.pageSize;
		this.category = category;
		this.isTag = false;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_findings_hot_album, null);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		if (title != null) {
			initCommon();
			setTitleText(title);
		} else {
			getParentData();
		}
		initUi();
		initListener();
		initData();
		// Offline, initData fetched nothing, so the reload layout stays if there is nothing to show.
		showReloadLayout(!ToolUtil.isConnectToNetwork(getActivity()));
	}

	private void getParentData() {
		if (getArguments() != null) {
			if (getArguments().containsKey("title")) {
				title = getArguments().getString("title");
				initCommon();
				setTitleText(title);
			}
		}
	}

	private void initUi() {
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		noNetLayout = (RelativeLayout)findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
	}

	private void initListener() {
		mPullRefreshGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Skipped while a load is in flight, so a page 1 reload doesn't race a next-page
				// request.
				if (!loadingNextPage) {
					pageId = 1;
					loadDataListData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Pages loaded so far are pageId - 1; e.g. pageSize 16 and totalCount 40: at
				// pageId 3, 32 < 40 loads page 3, while at pageId 4, 48 is not below 40 and the
				// no-more-albums toast shows.
				if ((pageId - 1) * pageSize < totalCount) {
					if (!loadingNextPage) {
						loadDataListData();
					}
				} else {
					showToast("没有更多专辑");
					mPullRefreshGridView.onRefreshComplete();
				}
			}

		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position here is the grid index parameter, not the field; the guard ignores
				// clicks beyond the grid's item count.
				if(mGridView == null || mGridView.getCount() <= position) {
					return;
				}

				HotAlbum album = dataList.get(position);
				if (album == null) {
					return;
				}

				//进入详情页，听众点击专辑logo
				Intent intent = new Intent(getActivity(), SoundInAlbumActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("albumId", album.album_id);//专辑id
				intent.putExtra("bundle", bundle);
				startActivity(intent);
			}
		});

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// The threshold is seven items from the end, or the last index for short
					// lists; e.g. 32 items gives 25, so stopping with item 26 or later visible
					// loads the next page, while 5 items gives 4, which the last visible position
					// can't exceed.
					int visibleLastIndex = view.getCount() > 7 ? view.getCount() -7 : view.getCount() - 1;
					if (view.getLastVisiblePosition() > visibleLastIndex && (pageId - 1) * pageSize < totalCount) {
						if ((mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING) && !loadingNextPage) {
							loadDataListData();
						}
					}
				}

			}

		});

		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the refresh indicator and retries the current pageId.
				mPullRefreshGridView.setRefreshing();
				loadDataListData();
			}
		});
	}

	private void initData() {
		// Without preloaded data, the first page is fetched only when the arguments carry a
		// category; with preloaded data, pageId moves to 2 so the next request skips the page
		// already shown.
		if(dataList == null) {
		if (getArguments() != null) {
			if (getArguments().containsKey("category")) {
				category = getArguments().getInt("category");
				//在150毫秒后设置控件为刷新状态，如果不延迟设置，不会有刷新动画（已加载完或未能加载时不再设置）
				mPullRefreshGridView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (loadingNextPage) {
							mPullRefreshGridView.setRefreshing();
						}
					}
				}, 150);
				loadDataListData();
			}
		}
	}else {
		pageId++;
		mAdapter = new AlbumHotAdapter(getActivity(), dataList);
		mGridView.setAdapter(mAdapter);
	}
	}

	//显示或隐藏无网络重新加载布局
	private void showReloadLayout(boolean isShow) {

		// The layout shows only when asked and nothing is listed, so albums already loaded stay
		// visible offline.
		if (isShow && (dataList == null || dataList.size() == 0))
			noNetLayout.setVisibility(View.VISIBLE);
		else
			noNetLayout.setVisibility(View.GONE);
	}

	//加载当前页数据
	private void loadDataListData() {
		// With no network nothing is fetched; the refresh indicator is cleared and the reload
		// layout offered.
		if (!ToolUtil.isConnectToNetwork(getActivity())){
			mPullRefreshGridView.onRefreshComplete();
			showReloadLayout(true);
			return;
		}
		mDataLoadTask = new AsyncTask<Void, Void, List<HotAlbum>>() {
			@Override
			protected void onPreExecute() {
				loadingNextPage = true;
			}

			@Override
			protected List<HotAlbum> doInBackground(Void... params) {
				HashMap<String, String> paramsMap = null;
				String url = null;
				// Three URL forms: the bare id when position is -1, the tag path with category and
				// the URL-encoded title (the title 全部 is sent as "all"), or the category path.
				if(position == -1){
					url = AppConstants.SERVER_NET_ADDRESS_NALI +  AppDataModelManage.getInstance().getId();

				}else if(isTag){
					String tit = URLEncoder.encode(title);
					String tTit = "全部".equals(title) ?  "all" : tit;
				url = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId() + "/tag/" + category + "/" +   tTit;
				}else {
					url = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId() + "/category/" + category;
				}
				paramsMap = new HashMap<String, String>();
				// Sends the current pageId; the UI step advances it only after a non-null result.
				paramsMap.put("page_id", "" + (pageId ));
				HttpUtil mHttpUtil = new HttpUtil(getActivity());
				String result = mHttpUtil.executeGet(url, paramsMap);

				if (result != null) {
					Logger.log("result:" + result);

					try {
						JSONObject json = JSON.parseObject(result);
						if ("0".equals(json.get("ret").toString())) {
							// Tag replies carry the paging fields at the top level; the other two
							// URL forms nest them in an "albums" object.
							if(isTag && position != -1) {
								// totalCount is taken only while it is still 0, so the first
								// reply, or the constructor, fixes it for all later pages.
								if (totalCount == 0) {
									totalCount = json.getIntValue("totalCount");
								}
								maxPageId = json.getInteger("maxPageId");
								pageSize = json.getIntValue("pageSize");
								List<HotAlbum> dataList = JSON.parseArray(json.get("list").toString(), HotAlbum.class);
								return dataList;
							} else {
								JSONObject albumObj = JSON.parseObject(json.getString("albums"));
								if (totalCount == 0) {
									totalCount = albumObj.getIntValue("totalCount");
								}
								maxPageId = albumObj.getInteger("maxPageId");
								pageSize = albumObj.getIntValue("pageSize");
								List<HotAlbum> dataList = JSON.parseArray(albumObj.get("list").toString(), HotAlbum.class);
								return dataList;
							}
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
					}
				}
				// Null covers a missing reply, a non-zero ret and a parse failure alike;
				// onPostExecute shows the same toast for each.
				return null;
			}

			@Override
			protected void onPostExecute(List<HotAlbum> result) {
				// The fragment may be detached before the request returns; views must not be
				// touched then, but a later load may start.
				if (!isAdded()) {
					loadingNextPage = false;
					return;
				}

				loadingNextPage = false;

				{
					mPullRefreshGridView.onRefreshComplete();
					if (result == null) {
						showToast("无网络数据");
						return;
					}

					// The first load creates the adapter; later loads keep the same list object,
					// clearing it first when page 1 was reloaded, and then notify the adapter.
					if (dataList == null) {
						dataList = result;
						mAdapter = new AlbumHotAdapter(getActivity(), dataList);
						mGridView.setAdapter(mAdapter);
					} else {
						if (pageId == 1) {
							dataList.clear();
							dataList.addAll(result);
						} else {
							dataList.addAll(result);
						}
						mAdapter.notifyDataSetChanged();
					}

					if(moreDataAvailable()){
					}
					// Advancing only after success makes pageId the next page to fetch; on a null
					// result it stays put, so a retry asks for the same page.
					pageId++;
				}

			}
		}.execute();

	}

	/**
	 * True while the pages up to pageId hold fewer than totalCount items; e.g. pageId 2, pageSize
	 * 16 and totalCount 40 give 32 < 40, so true.
	 */
	private boolean moreDataAvailable() {
		if (pageId * pageSize < totalCount) {
			return true;
		} else {
			return false;
		}
	}

}
