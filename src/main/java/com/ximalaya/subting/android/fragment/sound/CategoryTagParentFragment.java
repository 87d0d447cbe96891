/*
 * Shows a three-column grid of categories for the current app entry and opens a category's tag
 * screen when a cell is tapped. The title and id come from AppDataModelManage. onActivityCreated
 * runs initUi, initListener and initData in that order, because the listeners and the first load
 * use the views that initUi looks up. loadDataListData fetches the list in the background when the
 * device is online and caches the raw JSON in shared preferences. When it is offline or the fetch
 * fails, readLocalData parses that cache instead. The field categoryModel is the state shared by
 * the loader, the adapter and the grid click handler.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.search.WordAssociatedActivity;
import com.ximalaya.subting.android.activity.sound.CategoryTagActivity;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.category.Category;
import com.ximalaya.subting.android.model.category.CategoryModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;

/**
 * 类别顶层（页面上方展示大分类，页面下方gradview显示小分类）
 * 
 */
public class CategoryTagParentFragment extends BaseFragment implements LocalMediaService.OnPlayServiceUpdateListener {
	/**
	 * Current category data. It is null until a fetch or the cache gives a response whose ret is
	 * "0". The adapter and the click handler both index its list directly.
	 */
	private CategoryModel categoryModel;
	private GridView mGridView;
	private GridViewAdapter mAdapter;
	private RelativeLayout onRefresh;
	private TextView topTV;
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	private ImageView serachBtn;
	private ProgressDialog mProgressDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_category_in_parent, container, false);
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
		onRefresh = (RelativeLayout) findViewById(R.id.onRefresh);
		topTV = (TextView) findViewById(R.id.top_tv);
		// The header text is the title held by AppDataModelManage, not something loaded by this
		// fragment.
		topTV.setText(AppDataModelManage.getInstance().getTitle());
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
		mGridView = (GridView) findViewById(R.id.tag_gridview);
		serachBtn = (ImageView) findViewById(R.id.search_img);
		String pkName = getActivity().getPackageName();
		serachBtn.setImageResource(R.drawable.search_button_selector_for_maintab);
		// The search icon is shown only when the running package matches this one literal name,
		// and is hidden for every other package.
		if(pkName != null && "com.ting.ximalaya.tingba.android".equals(pkName)){
			serachBtn.setVisibility(View.VISIBLE);
		}else{
			serachBtn.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					String hintString = "正在加入下载队列:" + msg.arg1+"/" + msg.arg2;
					mProgressDialog.setMessage(hintString);
				}
				break;
			}
			default:
				break;
			}
		}
	};

	private void initListener() {
		serachBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WordAssociatedActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid has no header rows, so the click position is used as the list index as
				// it stands. The title and category_id are passed as the "title" and "category"
				// extras.
				Category category = categoryModel.list.get(position);
				Intent intent = new Intent();
				intent.setClass(getActivity(), CategoryTagActivity.class);
				intent.putExtra("title", category.title);
				intent.putExtra("category", category.category_id);
				startActivity(intent);
			}
		});
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reload runs the whole online-or-cache path again, including the loading
				// indicator.
				loadDataListData();
			}
		});
	}

	/**
	 * 是否可以加载更多
	 */
	private boolean moreDataAvailable() {
		return false;
	}

	private void initData() {
		loadDataListData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The service instance may not exist yet, so registering is skipped when it is null. The
		// listener is held only between onResume and onPause.
		if (LocalMediaService.getInstance() != null) {
			LocalMediaService.getInstance().setOnPlayServiceUpdateListener(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (LocalMediaService.getInstance() != null) {
			LocalMediaService.getInstance().removeOnPlayServiceUpdateListener(this);
		}
	}

	/**
	 * 加载数据
	 */
	private void loadDataListData() {
		// The loading indicator is shown before the connectivity check, and each branch below
		// hides it again.
		onRefresh.setVisibility(View.VISIBLE);
		// When offline, the network is skipped and the cached response is read at once.
		if (ToolUtil.isConnectToNetwork((getActivity()))) {
			new AsyncTask<Void, Void, CategoryModel>() {

				@Override
				protected void onPreExecute() {
					showReloadLayout(false);
				};

				@Override
				protected CategoryModel doInBackground(Void... params) {
					// The URL is the server base with the entry id appended directly. This class
					// adds no separator or query parameters.
					String urlString = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId();
					HashMap<String, String> param = new HashMap<String, String>();
					String result = new HttpUtil(getActivity()).executeGet(urlString, param);
					Logger.log("result:" + result);
					CategoryModel categoryModel = null;
					try {
						JSONObject josnObject = JSON.parseObject(result);
						// Only ret "0" counts as success. The raw response, not the parsed model,
						// is cached so that readLocalData can parse it the same way later. A null
						// or malformed response lands in the catch, and the task returns null.
						if ("0".equals(josnObject.getString("ret"))) {
							categoryModel = JSON.parseObject(result, CategoryModel.class);
							saveLocalData(result);
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
					}
					return categoryModel;
				}

				@Override
				protected void onPostExecute(CategoryModel boxInfo) {
					// The task can finish after the fragment is detached. Without this check, the
					// view updates and getActivity calls below would run against a dead fragment.
					if(!isAdded()) {
						return;
					}
					
					onRefresh.setVisibility(View.GONE);
					if (boxInfo != null) {
						showReloadLayout(false);
						categoryModel = boxInfo;
						if (mAdapter == null) {
							mAdapter = new GridViewAdapter();
							mGridView.setAdapter(mAdapter);
						} else {
							mAdapter.notifyDataSetChanged();
						}
					} else {
						// Any failed fetch falls back to the cache, so data from an earlier
						// session is still shown.
						readLocalData();
					}
				}

			}.execute();
		} else {
			onRefresh.setVisibility(View.GONE);
			readLocalData();
		}
	}

	private void saveLocalData(String json) {
		SharedPreferencesUtil.getInstance(getActivity()).saveString("LocalData",
				json);
	}

	private void readLocalData() {
		String json = SharedPreferencesUtil.getInstance(getActivity())
				.getString("LocalData");
		// An empty stored string means nothing has been cached. In that case the reload layout and
		// a network toast are shown instead of the grid.
		if (!"".equals(json)) {
			try {
				JSONObject josnObject = JSON.parseObject(json);
				if ("0".equals(josnObject.getString("ret"))) {
					categoryModel = JSON.parseObject(json, CategoryModel.class);
					saveLocalData(json);
				}
			} catch (Exception e) {
				Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
			}
			// The grid is attached or refreshed even if the cached JSON fails to parse.
			// categoryModel then keeps its previous value, and getCount returns 0 if that value is
			// null.
			showReloadLayout(false);
			if (mAdapter == null) {
				mAdapter = new GridViewAdapter();
				mGridView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		} else {
			showReloadLayout(true);
			Toast.makeText(getActivity(), "亲，请检查网络是否连接，再重试",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * true shows the no-network layout that holds the reload button; false hides it.
	 */
	private void showReloadLayout(boolean b) {
		if (b) {
			noNetLayout.setVisibility(View.VISIBLE);
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Reads the outer categoryModel on every call instead of keeping its own copy.
	 * notifyDataSetChanged alone therefore picks up a replaced model.
	 */
	private class GridViewAdapter extends BaseAdapter {
		private int margin = 10;

		@Override
		public int getCount() {
			// Returns 0 while no data has loaded, so the grid stays empty and getView is not
			// called.
			return categoryModel != null ? categoryModel.list.size() : 0;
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
			// Cell sizing happens only when a view is first inflated. Recycled views keep the size
			// and ViewHolder they were given here.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_category, parent, false);
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);

				holder.main_container = (RelativeLayout) convertView.findViewById(R.id.main_container);

				ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
				// Three square cells share the screen width after four gaps of the margin: one on
				// each side and two between the cells. For example, with a 1080 px screen and 10
				// dp equal to 30 px, (1080 - 120) / 3 gives 320 px per cell.
				int widthdpi = (ToolUtil.getScreenWidth(getActivity())-4*ToolUtil.dp2px(getActivity(),margin))/3;
				layoutParams.width = widthdpi;
				layoutParams.height = layoutParams.width;
				holder.imageView.setLayoutParams(layoutParams);

				ViewGroup.LayoutParams mainlayoutParams = holder.main_container.getLayoutParams();
				mainlayoutParams.width = widthdpi;
				mainlayoutParams.height = mainlayoutParams.width;
				holder.main_container.setLayoutParams(mainlayoutParams);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Category category = categoryModel.list.get(position);
			// The background is cleared before the cover is loaded, so a recycled cell does not
			// keep an old background behind the new image.
			holder.imageView.setBackgroundDrawable(null);
			ImageManager.from(getActivity()).displayImage(holder.imageView, category.cover, -1, true);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			RelativeLayout main_container;
		}

	}

	/**
	 * The play-service callbacks registered in onResume do nothing on this screen.
	 */
	@Override
	public void onSoundChanged(int playModeIndex) {

	}

	@Override
	public void onSoundInfoChanged(int playModeIndex, SoundInfo curSound) {

	}

	@Override
	public void onPlayCanceled() {

	}

}
