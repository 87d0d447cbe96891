/*
 * Shows a grid of category tags, led by an "all" entry, and fetches more tags page by page from
 * the server. The constructors fill the shared dataList through initData. The adapter keeps that
 * same list, so the clears and appends made in onPostExecute show up after notifyDataSetChanged.
 * Pull-down, pull-up, the reload button, the footer and scrolling near the end all call
 * loadDataListData, which requests the page held in pageId on a background task and advances
 * pageId on success. loadingNextPage keeps these triggers from starting overlapping loads, and
 * tapping a tag opens an album activity for it.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.sound.FindingsHotAlbumActivity;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.category.CategoryChlidModel;
import com.ximalaya.subting.android.model.category.Tag;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshBase;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshBase.OnRefreshListener2;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class CategoryTagChlidFragment extends BaseFragment{
	private RelativeLayout noNetLayout, mFooterViewLoading;
	private PullToRefreshGridView mPullToRefreshGridView;
	private GridView mGridView;
	private CategoryAdapter mSoundsHotAdapter;
	/**
	 * Tag list shared by reference with the adapter. When built by initData, its first element is
	 * the "all" tag with position -1.
	 */
	private List<Tag> dataList;
	/**
	 * Total tag count reported by the server, compared with pageId and pageSize to decide whether
	 * more pages remain.
	 */
	private int totalCount = 0;
	/**
	 * Next page number sent as page_id. It starts at 2, is reset to 1 by pull-down and reload, and
	 * is incremented only after a successful load.
	 */
	private int pageId = 2;
	/**
	 * Used only in the remaining-pages arithmetic; the request itself sends just page_id.
	 */
	private int pageSize = 40;
	private String url = "m/category_track_list";
	/**
	 * Set true in onPreExecute and cleared in onPostExecute, so the listeners skip new loads while
	 * one is in flight.
	 */
	private boolean loadingNextPage = false;
	private Button reloadButton;
	private AsyncTask mDataLoadTask;
	private ProgressDialog mProgressDialog;
	private ImageView goSetImageview;
	private CategoryChlidModel chlidModel;
	private String title;
	private int category;
	private enum FooterView {MORE, LOADING, NO_CONNECTION,  HIDE_ALL, NO_DATA}

	/**
	 * With this constructor dataList stays null, so the grid starts empty until a load supplies
	 * the list.
	 */
	public CategoryTagChlidFragment(){
		
	}
	/**
	 * Reads the title from the shared model manager, then seeds the list so the "all" entry
	 * precedes the given tags.
	 */
	public CategoryTagChlidFragment(CategoryChlidModel chlidModel, int category){
		this.category = category;
		this.title = AppDataModelManage.getInstance().getTitle();
		this.chlidModel = chlidModel;
		initData(chlidModel.tags);
		this.totalCount = chlidModel.totalCount;
	}
	public CategoryTagChlidFragment(CategoryChlidModel chlidModel, String title, int category){
		initData(chlidModel.tags);
		this.totalCount = chlidModel.totalCount;
		this.title = title;
		this.category = category;
	}
	
	/*
	 * 在列表前插入“全部”标签，再追加给定的标签
	 */
	private void initData(List<Tag> list){
		Tag tag = new Tag();
		tag.position = -1;
		tag.name = "全部";
		if(dataList == null){
			dataList = new ArrayList<>();
		}
		dataList.add(0, tag);
		dataList.addAll(list);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Type 5 selects a different layout; onActivityCreated checks the same type to hide the
		// return and play buttons.
		if(AppDataModelManage.getInstance().getType() == 5){
			fragmentBaseContainerView = inflater.inflate(R.layout.fra_category_tag_tab, null);
		}else{
			fragmentBaseContainerView = inflater.inflate(R.layout.fra_category_tag, null);
		}
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(AppDataModelManage.getInstance().getType() == 5){
			retButton.setVisibility(View.GONE);
			hidePlayButton();
		}
		// Views must be looked up before listeners are attached to them; the no-network layout
		// then starts hidden.
		initUi();
		initListener();
		showReloadLayout(false);
	}
	

	private void initUi() {
		if(title == null){
			title = AppDataModelManage.getInstance().getTitle();
		}
		setTitleText(title);
		mPullToRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pullToRefreshExpandableListView);
		mGridView = mPullToRefreshGridView.getRefreshableView();
		mGridView.setGravity(Gravity.CENTER);
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
		/* footerView */
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
		mSoundsHotAdapter = new CategoryAdapter(dataList);
		mGridView.setAdapter(mSoundsHotAdapter);
		showFooterView(FooterView.HIDE_ALL);
	}
	private void showReloadLayout(boolean show){
		// Shown only when asked and nothing is displayed. A list holding just the "all" entry
		// already counts as non-empty.
		if(show && (dataList == null || dataList.size() == 0)){
			noNetLayout.setVisibility(View.VISIBLE);
			showFooterView(FooterView.HIDE_ALL);
		}else{
			noNetLayout.setVisibility(View.GONE);
		}
	}
	private void initListener() {
		mPullToRefreshGridView.setOnRefreshListener(new OnRefreshListener2<GridView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				if(!loadingNextPage){
					pageId = 1;
					loadDataListData();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				// Example: pageId 2, pageSize 40, totalCount 100 gives 40 < 100, so a load starts.
				// At pageId 4 it is 120, and the refresh is ended at once so the pull indicator
				// does not spin.
				if((pageId-1) * pageSize < totalCount){
					if (!loadingNextPage) {
						loadDataListData();
					}
				}else{
					showToast("没有更多标签");
					mPullToRefreshGridView.onRefreshComplete();
				}
			}
		});
		
		reloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pageId = 1;
				loadDataListData();
			}
		});
		
		mFooterViewLoading.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!loadingNextPage){
					showFooterView(FooterView.LOADING);
					loadDataListData();
				}
			}
		});
		
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					int count = view.getCount();
					// The threshold makes the last four items trigger a load: with 30 items it is
					// 25. With five or fewer items it equals the last index, which the last
					// visible position never exceeds, so small lists never load on scroll.
					int lastPosition = count>5 ? count-5 : count-1;
 					if (view.getLastVisiblePosition() > lastPosition && (pageId-1)*pageSize < totalCount) {
 						if ((mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING) && !loadingNextPage) {
 							showFooterView(FooterView.LOADING);
 							loadDataListData();
 						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		mGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The index is checked against the grid's count, which reads the same list, before
				// dataList is indexed.
				if(mGridView != null && mGridView.getCount() > position){
					Tag tag = dataList.get(position);
					Intent intent = new Intent(getActivity(), FindingsHotAlbumActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					Bundle toBarBundle = new Bundle();
					// The "all" entry passes position -1 to the album screen.
					toBarBundle.putInt("position", tag.position);
					toBarBundle.putString("title", tag.name);
					toBarBundle.putInt("category", category);
					intent.putExtra("bundle", toBarBundle);
					startActivity(intent);
				}
			}
		});
		
		
		
	}
	
	protected void loadDataListData() {
		if(ToolUtil.isConnectToNetwork(getActivity())){
			new AsyncTask<Void, Void, CategoryChlidModel>() {
				@Override
				protected void onPreExecute() {
					loadingNextPage = true;
				}

				@Override
				protected CategoryChlidModel doInBackground(Void... arg0) {
					// The URL combines the server base, the id from the shared model manager and
					// the category; only page_id is added as a parameter.
					String url = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId() + "/category/" + category;
					Map<String, String> params = new HashMap<String, String>();
					params.put("page_id", pageId+"");
			        String result = new HttpUtil(getActivity()).executeGet(url, params);
			        Logger.log("result:"+result);
					try {
						// The response is parsed once to check that ret is "0" and again into the
						// model. A null result, a missing ret or malformed JSON ends in the catch,
						// and the null return becomes a toast in onPostExecute.
						if(("0").equals(JSON.parseObject(result).get("ret").toString())){
							return JSON.parseObject(result, CategoryChlidModel.class);
						}
					} catch (Exception e) {
						Logger.log("解析json异常："+e.getMessage() +Logger.getLineInfo());
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(final CategoryChlidModel info) {
					// The result is dropped if the host activity is gone or finishing, because the
					// views and the toast would otherwise touch a dead context; a later load may
					// still start.
					if(getActivity() == null || getActivity().isFinishing()){
						loadingNextPage = false;
						return;
					}
					// The pull indicator is stopped before the result is handled, whether it
					// succeeded or not.
					mPullToRefreshGridView.onRefreshComplete();
					loadingNextPage = false;
					if (info == null) {
						showToast("无网络数据");
					} else {
						totalCount = info.totalCount;
						// When the fragment was created without tags, the server list is adopted
						// as is, without an "all" entry, and a new adapter is bound to it.
						if(dataList == null){
							dataList = info.tags;
							mSoundsHotAdapter = new CategoryAdapter(dataList);
							mGridView.setAdapter(mSoundsHotAdapter);
						}else{
							// Page 1 means a refresh, so the list is rebuilt with "all" first; any
							// other page is appended.
							if(pageId == 1){
								dataList.clear();
								initData(info.tags);
							}else{
								dataList.addAll(info.tags);
							}
							mSoundsHotAdapter.notifyDataSetChanged();
						}
						// Advanced only on success, so a failed page is requested again next time.
						pageId ++;
					}
				}
			}.execute();
		}else{
			// Without a network no task starts and loadingNextPage stays unchanged; only the
			// indicator is stopped.
			mPullToRefreshGridView.onRefreshComplete();
			Toast.makeText(getActivity(), "无网络连接", Toast.LENGTH_SHORT).show();
		}
	}
	

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * 显示不同的 footerview 内容
	 */
	private void showFooterView(FooterView state) {
		// The footer is made visible first; each state then sets its text, spinner and
		// clickability, and HIDE_ALL hides it again.
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (state == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (state == FooterView.LOADING) {
			// A loading footer ignores taps, so tapping it cannot queue a second load.
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (state == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		}else if (state == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
		} else if (state == FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}

	private boolean moreDataAvailable() {
		// Counts the pages before pageId as loaded. Example: pageId 2, pageSize 40, totalCount 100
		// gives 80 < 100, so it returns true.
		return pageId * pageSize < totalCount;
	}
	class ViewHolder{
		ImageView cover;
		TextView label;
	}
	private class CategoryAdapter extends BaseAdapter{
		/**
		 * The same list object as the fragment's dataList, so in-place changes need only
		 * notifyDataSetChanged.
		 */
		private List<Tag> tDataList;
		
		public CategoryAdapter(List<Tag> tDataList){
			this.tDataList = tDataList;
		}
		@Override
		public int getCount() {
			return tDataList != null ? tDataList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Tag tag = tDataList.get(position);
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.category_list_item, parent, false);
				holder = new ViewHolder();
				holder.cover = (ImageView) convertView.findViewById(R.id.category_cover);
				LayoutParams params = holder.cover.getLayoutParams();
				// The screen width minus four 10dp gaps, split three ways. Example: 1080px at 3x
				// density gives (1080 - 120) / 3 = 320, and the height is 320 * 140 / 188 = 238.
				params.width = (ToolUtil.getScreenWidth(getActivity()) - ToolUtil.dp2px(getActivity(), 10f) * 4) / 3;
				params.height = (int)(params.width * 140 / 188.0f); 
				holder.label = (TextView) convertView.findViewById(R.id.category_label);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.cover.setTag(R.id.default_in_src, true);
			holder.label.setText(tag.name);
			// The "all" entry uses a bundled drawable; other tags load their cover URL with a
			// default placeholder.
			if(tag.position == -1){
				holder.cover.setImageResource(R.drawable.all_tag_defult);
			}else{
				ImageManager.from(getActivity()).displayImage(holder.cover, tag.cover, R.drawable.category_default, true);
			}
			return convertView;
		}
		
	}
	
}
