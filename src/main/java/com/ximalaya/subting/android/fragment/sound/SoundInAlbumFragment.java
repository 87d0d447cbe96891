/*
 * Shows the tracks of one album as a paged list under a header holding the cover, track count,
 * intro, sort toggle, download-all and collect buttons. initData reads the album id from the
 * arguments, builds the adapter and calls loadDataListData. That method fetches one page in an
 * AsyncTask, fills albumModel from the first successful response, appends the rows and advances
 * pageId. Scrolling near the end or tapping the footer fetches the next page, while the sort
 * toggle clears the list and restarts at page one; loadingNextPage keeps these three from
 * overlapping. Between onResume and onPause the fragment listens to LocalMediaService and redraws
 * rows when the sound changes.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.sound.AlbumIntroActivity;
import com.ximalaya.subting.android.adapter.SoundInAlbumAdapter;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.bounceview.BounceHeadListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 专辑下的音频列表页面
 * 
 */
public class SoundInAlbumFragment extends BaseFragment implements LocalMediaService.OnPlayServiceUpdateListener{

	/**
	 * Backing list handed to the adapter in initData; it is only cleared and refilled in place,
	 * never reassigned, so the adapter always sees the same instance.
	 */
	private ArrayList<AlbumSoundModel> dataList = new ArrayList<AlbumSoundModel>(); // 数据列表
	/**
	 * Set in onPreExecute of a list load and cleared in onPostExecute only while the fragment is
	 * added; the sort button, footer tap and scroll handler skip loading while it is true.
	 */
	private boolean loadingNextPage = false;
	/**
	 * Page to request next; it starts at 1, is reset to 1 by the sort toggle and is incremented
	 * after each successful page.
	 */
	private int pageId = 1;// 加载当前的页
	private boolean isAsc = true;	//正序还是倒序
	/**
	 * Taken from the first successful response only, since it is read only while it is still zero.
	 */
	private int totalCount = 0;// 总共的节目数目
	/**
	 * Overwritten by the pageSize of each response, falling back to 30 when the response gives 0,
	 * so the paging arithmetic never multiplies by zero.
	 */
	private int pageSize = 30;// 每页多少集
	private ImageView coverLargeImg, albumImage;
	private TextView soundsNum, albumIntro, albumSort;
	private TextView downloadAll;
	private SoundInAlbumAdapter mAdapter;
	private long albumId;
	private RelativeLayout mFooterViewLoading;
	/**
	 * Null until the first successful list response parses its "album" object; download-all,
	 * intro, collect and the analytics events do nothing while it is null.
	 */
	private AlbumModel albumModel;
	private ImageView collectAlbum;
	private Button reloadButton ;
	/**
	 * Holds whichever task started last, list load or download-all, and the scroll handler won't
	 * start a load while that task is running.
	 */
	private AsyncTask mDataLoadTask;
	/**
	 * Created on the first download-all and reused afterward.
	 */
	private ProgressDialog mProgressDialog;

	// 显示加入下载队列的进度
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					String message = "正在加入下载队列:" + msg.arg1 + "/" + msg.arg2;
					mProgressDialog.setMessage(message);
				}
				break;
			default:
				break;
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_sound_in_album, null);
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
		// Hidden here and made visible again in initData only when an albumId argument is present.
		retButton.setVisibility(View.GONE);
		mListView = (BounceHeadListView) findViewById(R.id.listview);
		RelativeLayout decorView = (RelativeLayout) LayoutInflater.from(mCon).inflate(R.layout.item_bounce_headview, mListView, false);
		coverLargeImg = (ImageView) decorView.findViewById(R.id.cover_large_img);
		soundsNum = (TextView) decorView.findViewById(R.id.sounds_num);
		downloadAll = (TextView) decorView.findViewById(R.id.download_all);
		albumIntro = (TextView) decorView.findViewById(R.id.album_intro);
		albumSort = (TextView) decorView.findViewById(R.id.album_sort);
		albumImage = (ImageView) decorView.findViewById(R.id.album_image);
		// The header is added before initData sets the adapter, so every list position is offset
		// by getHeaderViewsCount.
		mListView.addHeaderView(decorView);
		// add footer loading
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
		collectAlbum = (ImageView) decorView.findViewById(R.id.btn_collectAlbum);
		// The collect button stays invisible for app data types below 4.
		if(AppDataModelManage.getInstance().getType() < 4){
			collectAlbum.setVisibility(View.INVISIBLE);
		}
	}

	private void initListener() {
		albumImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Plays the whole loaded list from its first row; does nothing before any rows
				// have arrived.
				if(dataList==null||dataList.size()==0){
					return ;
				}
				PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM,ModelHelper.albumSoundlistToSoundInfoList(dataList,albumModel), 0, getActivity());
			}
		});
		
		downloadAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 友盟统计下载整个专辑
				if (albumModel != null) {
					MobclickAgent.onEvent(getActivity(), "download_all_sound", AppDataModelManage.getInstance().getEventTag() + "::"
							+ albumModel.title);
				}
				downloadAllAlbum();
			}
		});

		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The footer is clickable only in the MORE, NO_CONNECTION and NO_DATA states, so
				// this either retries or loads the next page with the current pageId.
				if (loadingNextPage) {
					return;
				}
				 showFooterView(FooterView.LOADING);
				 loadDataListData();
			}
		});
		albumIntro.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (albumModel != null) {
					Intent intent = new Intent(getActivity(), AlbumIntroActivity.class);
					intent.putExtra("intro", albumModel.intro);
					intent.putExtra("name", albumModel.title);
					startActivity(intent);
				}
			}
		});
		// 排序按钮点击事件
		albumSort.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (loadingNextPage) {
					return;
				}
				// Flips the order, then restarts from page one; the list is emptied first so rows
				// in the old order are not mixed with the new ones.
				if (isAsc) {
					isAsc = false;
					albumSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.album_sort_up, 0, 0, 0);
					albumSort.setText("倒序");
				} else {
					isAsc = true;
					albumSort.setCompoundDrawablesWithIntrinsicBounds(R.drawable.album_sort_down, 0, 0, 0);
					albumSort.setText("顺序");
				}
				dataList.clear();
				mAdapter.notifyDataSetChanged();
				pageId = 1;// 加载当前的页
				showFooterView(FooterView.LOADING);
				loadDataListData();
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Loading starts once the last visible row passes the fifth row from the end;
					// with 5 or fewer rows (header and footer counted) it needs the very last row.
					int lastPosition = view.getCount() > 5 ? (view.getCount() - 5) : (view.getCount() -1);
					// Loads only if the rows already fetched, (pageId - 1) * pageSize, are fewer
					// than totalCount. With pageSize 30 and totalCount 75, after pages 1 and 2
					// pageId is 3 and 60 < 75 loads page 3; afterwards pageId is 4 and 90 < 75
					// stops further loads.
					if (view.getLastVisiblePosition() > lastPosition && (pageId - 1) * pageSize < totalCount) {
						if (mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
							if (!loadingNextPage) {
								showFooterView(FooterView.LOADING);
								loadDataListData();
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header, so with one header a tap at position 1 is row 0;
				// taps on the header or footer fall outside the range checked below and are
				// ignored.
				position = position - mListView.getHeaderViewsCount();
				if(dataList==null||dataList.size()==0){
					return ;
				}
				if(position<0||position>=dataList.size()){
					return ;
				}
				// Passes all loaded rows, converted to SoundInfo with the album, together with the
				// tapped index.
				PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM,ModelHelper.albumSoundlistToSoundInfoList(dataList,albumModel), position, getActivity());
				
				if (albumModel != null) {
					// 友盟统计播放声音
					MobclickAgent.onEvent(getActivity(), "play_sound_online_click", AppDataModelManage.getInstance().getEventTag() +
							albumModel.title + "::" + dataList.get(position).title);
				}
			}
		});
		collectAlbum.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(albumModel != null){
					new AsyncTask<AlbumModel, Void, Boolean>() {
						
						ProgressDialog pd = null;
						
						@Override
						protected void onPreExecute() {
							pd = new ProgressDialog(getActivity());
							pd.show();
						}

						@Override
						protected Boolean doInBackground(AlbumModel... params) {
							// Toggles the collection: a collected album is removed, otherwise it
							// is saved, and in both cases the session flag is set; any exception
							// reports failure.
							boolean isSuccess = true;
							try {
								AlbumModelManage modelManage = AlbumModelManage.getInstance();
								if (modelManage.isHadCollected(albumModel)) {//已收藏
									modelManage.deleteAlbumInLocalAlbumList(albumModel);
									Session.getSession().put("IS_NEED_REFERSH_COLLECT_ALBUM", true);
								} else {//未收藏
									modelManage.saveAlbumModel(albumModel);
									Session.getSession().put("IS_NEED_REFERSH_COLLECT_ALBUM", true);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
								isSuccess = false;
							}
							return isSuccess;
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							if(pd != null){
								pd.cancel();
								pd = null;
							}
							if(!result){
								Toast.makeText(mCon, "操作失败", Toast.LENGTH_SHORT).show();
							}else {
								// The icon is chosen by asking the manager again after the toggle,
								// not from the task result.
								if(AlbumModelManage.getInstance().isHadCollected(albumModel)){
									//已收藏
									collectAlbum.setImageResource(R.drawable.collection_has_been_selector);
								}else{
									collectAlbum.setImageResource(R.drawable.collection_no_selector);
								}
							}
						}
						
					}.execute(albumModel);
				}
			}
		});
	}

	private void initData() {
		// Without an albumId argument the field keeps its default of 0.
		if (getArguments() != null && getArguments().containsKey("albumId")) {
			albumId = getArguments().getLong("albumId");
			retButton.setVisibility(View.VISIBLE);
			homeButton.setVisibility(View.VISIBLE);
		}
		// The adapter shares dataList, so every later change only needs notifyDataSetChanged.
		mAdapter = new SoundInAlbumAdapter(getActivity(), dataList);
		mListView.setAdapter(mAdapter);
		showFooterView(FooterView.LOADING);
		loadDataListData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed; onPause removes the listener, so onSoundChanged arrives
		// only while the fragment is in front.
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
	 * 改变底部FooterView的显示
	 * 
	 * @param state
	 *            加载更多、正在加载、网络状态不佳、获取数据失败或全部隐藏
	 */
	private void showFooterView(FooterView state) {
		// The footer is always made visible first and only HIDE_ALL hides it again. MORE,
		// NO_CONNECTION and NO_DATA leave it clickable to load or retry, while LOADING makes it
		// unclickable so a tap cannot start a second request.
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (state == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (state == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (state == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if (state == FooterView.NO_DATA) {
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

	// 下载整个专辑的声音
	private void downloadAllAlbum() {
		// Does nothing before albumModel has been loaded.
		if (albumModel != null) {
			if (ToolUtil.isConnectToNetwork(mCon)) {
				mDataLoadTask = new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPreExecute() {
						if (mProgressDialog == null) {
							mProgressDialog = ToolUtil.createProgressDialog(getActivity(), 0, true, true);
							mProgressDialog.setMessage(getResources().getString(R.string.download_album_soundlist));
						}
						mProgressDialog.show();
					}

					@Override
					protected String doInBackground(Void... params) {
						// Requests the album's whole track list as one page by using
						// albumModel.tracks as the page size.
						String requestURL = AppConstants.SERVER_NET_ADDRESS + "mobile/album/track";
						HashMap<String, String> map = new HashMap<String, String>();
						// albumID&albumUid
						map.put("albumId", "" + albumModel.albumId);
						map.put("albumUid", "" + albumModel.uid);
						map.put("pageId", "" + 1);
						map.put("pageSize", "" + albumModel.tracks);
						String str = new HttpUtil(mCon).executeGet(requestURL, map);
						Logger.log("result:" + str);
						if (str != null) {
							try {
								JSONObject jsonObject = JSON.parseObject(str);
								// Only a ret of "0" reaches the download queue; any other ret, or
								// a null response, falls through to return null, which
								// onPostExecute shows as no network data.
								if ("0".equals(jsonObject.get("ret").toString())) {
									List<AlbumSoundModel> list = JSON.parseArray(jsonObject.getJSONObject("tracks").getString("list"),
											AlbumSoundModel.class);
									// 加入下载队列
									DownloadConstants.InsertResult result = DownLoadTools.getInstance().goDownload(ModelHelper.toSoundInfoforAlbum(list, albumModel),
											(MyApplication) mCon.getApplicationContext(), mHandler);
									// The queue result's name is shown as a toast; an empty string
									// shows nothing.
									return result != null ? result.getName() : "加入下载列表失败";
								}
							} catch (Exception e) {
								Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
								return "解析json异常";
							}
						}
						return null;
					}

					@Override
					protected void onPostExecute(String result) {
						mProgressDialog.dismiss();
						if (result == null) {
							showToast("无网络数据");
						} else if (!"".equals(result)) {
							showToast(result);
						}
					}

				}.execute();
			} else {
				showToast("网络未连接");
			}
		}
	}

	private void loadDataListData() {
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			mDataLoadTask = new AsyncTask<Void, Void, List<AlbumSoundModel>>() {

				@Override
				protected void onPreExecute() {
					loadingNextPage = true;
				}

				@Override
				protected List<AlbumSoundModel> doInBackground(Void... params) {
					List<AlbumSoundModel> list = null;
					// For data type 3 the URL is the base address plus the app id alone; for any
					// other type "/albums/" and albumId are appended.
					String requestURL = AppDataModelManage.getInstance().getType() ==3?
							AppConstants.SERVER_NET_ADDRESS_NALI  + AppDataModelManage.getInstance().getId() :
								AppConstants.SERVER_NET_ADDRESS_NALI  + AppDataModelManage.getInstance().getId() +
								"/albums/" + albumId;
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("page_id", "" + pageId);
					// isAsc is sent as the text "true" or "false".
					map.put("isAsc", "" + isAsc);
					String str = new HttpUtil(getActivity()).executeGet(requestURL, map);
					Logger.log("result:" + str);
					try {
						JSONObject jsonObject = JSON.parseObject(str);
						// A non-"0" ret or any parse failure leaves list null, which onPostExecute
						// reports through the footer.
						if ("0".equals(jsonObject.getString("ret"))) {
							if (albumModel == null) {
								albumModel = JSON.parseObject(jsonObject.getString("album"), AlbumModel.class);
								mAdapter.setAlbumModel(albumModel);
							}
							pageSize = jsonObject.getJSONObject("tracks").getIntValue("pageSize");
							// A response with pageSize 0 therefore pages by 30.
							if (pageSize == 0) {
								pageSize = 30;
							}
							if (totalCount == 0) {
								totalCount = jsonObject.getJSONObject("tracks").getIntValue("totalCount");
							}
							list = JSON.parseArray(jsonObject.getJSONObject("tracks").getString("list"), AlbumSoundModel.class);
							// An empty list here means success with no rows, unlike null, which
							// means failure.
							if (list == null) {
								list = new ArrayList<AlbumSoundModel>();
							}
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
					}
					return list;
				}

				@Override
				protected void onPostExecute(List<AlbumSoundModel> result) {
					// UI work is skipped once the fragment is detached; loadingNextPage then stays
					// true.
					if (isAdded()) {
						loadingNextPage = false;
						if (result == null) {
							// A failure after rows are shown reports a failed fetch, and a failure
							// with an empty list asks for a reconnect; pageId is not advanced, so
							// a footer tap retries the same page.
							if (dataList.size() > 0) {
								showFooterView(FooterView.NO_DATA);
							} else {
								showFooterView(FooterView.NO_CONNECTION);
							}
						} else {
							// Page one replaces the list and fills the header from albumModel;
							// later pages append.
							if (pageId == 1) {
								dataList.clear();
								dataList.addAll(result);
								mAdapter.notifyDataSetChanged();
								//显示封面图片
								ImageManager.from(getActivity()).displayImage(coverLargeImg, albumModel.coverLarge, R.drawable.album_head_bg);
								ImageManager.from(getActivity()).displayImage(albumImage, albumModel.coverSmall,
										R.drawable.image_default_album_l);
								soundsNum.setText("节目数:" + albumModel.tracks);
								setTitleText("" + albumModel.title);
							} else {
								dataList.addAll(result);
								mAdapter.notifyDataSetChanged();
							}
							//判断是否收藏，收藏--》红心
							if (AlbumModelManage.getInstance().isHadCollected(albumModel)){
								collectAlbum.setImageResource(R.drawable.collection_has_been_selector);
							}
							// Checked before pageId++, so it compares rows fetched through this
							// page with totalCount: page 2 at 30 per page with totalCount 75 gives
							// 60 < 75 and shows MORE.
							if (moreDataAvailable()) {
								showFooterView(FooterView.MORE);
							} else {
								showFooterView(FooterView.HIDE_ALL);
							}
							pageId++;
						}
					}
				}
			}.execute();
		} else {
			// Offline, no task starts and loadingNextPage keeps its current value.
			showFooterView(FooterView.NO_CONNECTION);
		}
	}

	private boolean moreDataAvailable() {
		// With totalCount 0 this is always false, so the footer is hidden after the first page.
		if (pageId * pageSize < totalCount) {
			return true;
		}
		return false;
	}

	@Override
	public void onSoundChanged(int position) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSoundInfoChanged(int position, SoundInfo currentSound) {

	}

	@Override
	public void onPlayCanceled() {
		
	}
	

}
