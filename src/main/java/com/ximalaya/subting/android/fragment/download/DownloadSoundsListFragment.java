/*
 * Shows download tasks in a list with a header row, and lets the user play a finished one, pause
 * or resume the others, delete one, or clear or pause or resume all. mDownloadTaskList is the
 * single list the adapter displays: DoGetDownloadList fills it on each resume, messages reaching
 * mHandler rebuild it or drop tasks from it, and the delete and clear tasks shrink it, each time
 * in place followed by an adapter notify. Progress and status messages redraw only the on-screen
 * row found through getItemView rather than rebinding every row. The fragment registers as a
 * play-service listener when its view is made and unregisters when the view is destroyed,
 * refreshing rows on sound and favorite changes.
 */
package com.ximalaya.subting.android.fragment.download;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SoundsDownloadAdapter;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.PlaylistFromDownload;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节下载列表
 */
public class DownloadSoundsListFragment extends BaseFragment implements LocalMediaService.OnPlayServiceUpdateListener{

	/**
	 * Shown only while mDownloadTaskList is empty; showEmptyView switches it.
	 */
	private ImageView emptyView;
	private ImageView img_batchMake;
	/**
	 * Items of the batch menu last built by getItem; the menu's click handler indexes this field
	 * by the chosen position, so it must hold the same array that was passed to setItems.
	 */
	private String [] itemArray;
	/**
	 * Menu labels; a picked menu item is recognised by comparing its text with these, so every
	 * array built in getItem uses these same strings.
	 */
	private final String OneKeyClear = "一键清空";
	private final String OneKeyPause = "全部暂停";
	private final String OneKeyGoOn = "全部继续";
	/**
	 * Backing list of SoundsDownloadAdapter, so it is only changed in place (clear, add, addAll,
	 * remove) and never reassigned; a new list object would leave the adapter showing the old one.
	 */
	private List<DownloadTask> mDownloadTaskList = new ArrayList<DownloadTask>();

	private SoundsDownloadAdapter mAdapter;
	public Context mAppContext;
	public Activity mActivity;
	/**
	 * Header area made visible only when a load returns at least one task, and hidden again when
	 * the list is cleared or emptied.
	 */
	private RelativeLayout download_action;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Single-row update: the packet's fields go to updateListView, then the empty image is
			// re-checked, since action 4 may have removed the last task.
			case 2147422211:
				PercentUpdatePacket  per1=(PercentUpdatePacket) msg.obj;
				DownloadSoundsListFragment.this.updateListView(per1.percentage,per1.trackId,per1.action,per1.name);
				showEmptyView();
				break;
			// Whole-list update from the packet's downloadList; if the adapter or the packet is
			// missing, the shown list is left as it was.
			case 2147422212:
				if(msg.obj instanceof PercentUpdatePacket){
					PercentUpdatePacket  per =(PercentUpdatePacket) msg.obj;
					if(mAdapter!=null&&per!=null){
						mDownloadTaskList.clear();
						// keep only tasks that have not finished downloading
						for (DownloadTask task : per.downloadList) {
							if(task.downloadStatus<4){
								mDownloadTaskList.add(task);
							}
						}
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}
			
		};
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// getArguments() must not be null here; a fragment created without arguments fails on this
		// call.
		if (getArguments().getBoolean("isHidePlayButton")) {
			hidePlayButton();
		}
		mActivity = getActivity();
		mAppContext =mActivity.getApplicationContext();
		// mListView must be set here, because onActivityCreated attaches its click listeners to
		// it.
		fragmentBaseContainerView = inflater.inflate(R.layout.downloadlist_layout, container, false);
		
		mListView = (BounceListView) fragmentBaseContainerView.findViewById(R.id.downloadsounds_list);
		mAdapter = new SoundsDownloadAdapter(getActivity(),mDownloadTaskList);
		// The header occupies list position 0, which is why the click handlers skip position 0 and
		// the long-click handler subtracts one to index mDownloadTaskList.
		View headerview = LayoutInflater.from(mAppContext).inflate(R.layout.download_list_header, mListView,false);
		download_action = (RelativeLayout) headerview.findViewById(R.id.download_action);
		img_batchMake = (ImageView) headerview.findViewById(R.id.img_batchMake);
		mListView.setHeaderDividersEnabled(false);
		mListView.addHeaderView(headerview);
		mListView.setAdapter(mAdapter);
		emptyView = (ImageView) fragmentBaseContainerView.findViewById(R.id.empty_view);
		// Sets the empty image from the list's current size before any load has run.
		showEmptyView();
		// Paired with unRegisterListener in onDestroyView, so the service stops calling this
		// fragment once its view is gone.
		registerListener();
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemAtPosition counts the header, so positions 1 and up return the task drawn
				// in that row.
				if(mListView!=null&&mListView.getCount()>position&&position!=0){
					DownloadTask task=(DownloadTask) mListView.getItemAtPosition(position);
					// status 4: downloaded, 1: downloading, 2: paused, 3: failed
					if(task.downloadStatus==4){

						// ModelHelper builds a play list from the downloads together with the
						// clicked task's index in it; a negative index skips playback.
						PlaylistFromDownload playList=ModelHelper.downloadlistToPlayList(task, mDownloadTaskList);
						if(playList.index>=0){
							PlayTools.gotoPlayLocals(PlayerConstants.PLAY_FROM_LIST_DOWNLOAD, playList.soundsList, playList.index, getActivity());
						}
					}else if(task.downloadStatus==1){
					      Logger.log("dl_download", "[DOWNLOADING]--ItemClick--Action:pause",true);
	                    DownloadHandler.getInstance(mAppContext).pauseDownload(task);
	                }else if(task.downloadStatus==2){
	                    Logger.log("dl_download", "[DOWNLOADING]--ItemClick--Action:resume from pause",true);
	                    DownloadHandler.getInstance(mAppContext).resumeFromPause(task);
	                }else if(task.downloadStatus==3){
	                    Logger.log("dl_download", "[DOWNLOADING]--ItemClick--Action:resume from failed",true);
	                    DownloadHandler.getInstance(mAppContext).resumeFromFailed(task);
	                }
				}
			}
		});
		 
		 img_batchMake.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getItem() runs while this dialog is built, so itemArray is refreshed before any
				// item can be picked.
				new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need)).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
							dialog.cancel();
						}
					}
				}).setItems(getItem(), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// which indexes the array given to setItems, and that is the array getItem
						// also stored in itemArray.
						final String itemText=itemArray[which];
                        if (itemText.equals(OneKeyClear)) {
                            new AlertDialog.Builder(mActivity)
                            .setTitle(getString(R.string.select_need))
                            .setMessage("是否确定清空所有声音?")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog.cancel();
                                    }
                                }
                            }).
                            setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    new AsyncTask<Void, Void, Boolean>(){
                                        private ProgressDialog pd = null;
                                        
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            pd = new ProgressDialog(mActivity);
                                            pd.show();
                                            // Returning true consumes every key, Back included, so
                                            // the progress dialog cannot be dismissed while the
                                            // deletion runs.
                                            pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override
                                                public boolean onKey(DialogInterface dialog, int keyCode,
                                                        KeyEvent event) {
                                                    return true;
                                                }
                                            });
                                            pd.setCanceledOnTouchOutside(false);
                                            pd.setMessage("正在清除下载列表，请等待...");
                									// Runs on the UI thread, before doInBackground
                									// starts deleting any task.
                									PlayListControl.getPlayListManager().doBeforeDelAllDownload();

                                        };
                                        
                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // Off the UI thread; the result is always true, so
                                            // onPostExecute always empties the shown list.
                                            DownloadHandler.getInstance(mAppContext).delAllDownloadTask();
                                            return true;
                                        }
                                        
                                        protected void onPostExecute(Boolean result) {
                                            super.onPostExecute(result);
                                            if(pd!=null){
                                                pd.cancel();
                                                pd = null;
                                            }
                                            if(result){
                                                if(mAdapter != null){
                                                    // The adapter's list is mDownloadTaskList
                                                    // itself.
                                                    mAdapter.mList.clear();
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                                mDownloadTaskList.clear();
                                                // Nothing is left, so the header action is hidden;
                                                // showEmptyView then shows the empty image.
                                                download_action.setVisibility(View.GONE);

                                                
                                            }
                                            showEmptyView();
                                        };
                                    }.execute();
                                }
                            }).create().show();
                        } else if (itemText.equals(OneKeyPause)) {
                            // Offered only when getItem found a waiting or downloading task.
                            DownloadHandler.getInstance(mAppContext).pauseAllDownload();
                        }else if (itemText.equals(OneKeyGoOn)) {
                            // Offered only when no task was waiting or downloading but at least
                            // one was paused.
                            DownloadHandler.getInstance(mAppContext).resumeAllIncomplete();
                        }
					}
				}).create().show();
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				// position counts the header, so position 1 maps to index 0, and position <= size
				// keeps position-1 inside the list; with 3 tasks, positions 1 to 3 map to indices
				// 0 to 2.
				if(position<=mDownloadTaskList.size()&&position!=0){
					// Only unfinished tasks (status below 4) offer deletion here, and that press is
					// consumed; any other long press falls through to the normal click handling.
					if(mDownloadTaskList.get(position-1).downloadStatus<4){
						// The pressed task is taken now: the list may change before the delete runs.
						final DownloadTask pressed = mDownloadTaskList.get(position-1);
						new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need)).setMessage("是否确定删除该声音?").setNegativeButton("取消", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (dialog != null) {
									dialog.dismiss();
									dialog.cancel();
								}
								
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes in the background, then removes the pressed task from
								// the shown list on the UI thread and hides the header action if
								// the list became empty.
								new AsyncTask<Void, Void, Boolean>(){
									private ProgressDialog pd = null;
									// A copy made on the UI thread, which alone changes the list.
									private List<DownloadTask> tasks = new ArrayList<DownloadTask>(mDownloadTaskList);
									
									protected void onPreExecute() {
										super.onPreExecute();
										pd = new ProgressDialog(mActivity);
										pd.show();
										pd.setMessage("正在清除下载列表，请等待...");
									};
									@Override
									protected Boolean doInBackground(Void... params) {
										for (DownloadTask task : tasks) {
											// This matches by trackId rather than by reference, so
											// every task sharing that track is deleted.
											if(task.trackId== pressed.trackId){
												DownloadHandler.getInstance(mAppContext).delDownloadTask(task);											}
											
										}
										return true;
									}
									protected void onPostExecute(Boolean result) {
										if(pd!=null){
											pd.cancel();
											pd = null;
										}
										if(result){
											
											// The pressed task is removed wherever it is now; a
											// status 4 update may already have removed it.
											if(mDownloadTaskList!=null){
			                                    mDownloadTaskList.remove(pressed);
		                                    }
											if(mDownloadTaskList.size()==0){
												download_action.setVisibility(View.GONE);

											}
											mAdapter.notifyDataSetChanged();

										}
								        showEmptyView();
										};
								}.execute();
							}
						}).create().show();
						return true;
					}
				}
				return false;
			}
		});
	}
	@Override
	public void onDestroyView() {
		// The listener is removed before the base class tears down the view.
		unRegisterListener();
		super.onDestroyView();
	}
	private void showEmptyView() {
		// When empty, the adapter is notified so stale rows vanish, and if hosted by
		// MainTabActivity the main tab's play-state display is refreshed.
		if (mDownloadTaskList.size() == 0) {
		    if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();
		   emptyView.setVisibility(View.VISIBLE);
            if(getActivity() instanceof MainTabActivity){
                MainTabActivity tabAc = (MainTabActivity)getActivity();
                PlayTools.showPlayStateAtMain(tabAc.nextButton,tabAc.playAnimation, getActivity()); 
            }
		} else {
			emptyView.setVisibility(View.GONE);
		}

	}
	
	
	/**
	 * The action picks the row change: 0, 2 and 3 redraw the row's status, 1 shows progress, 4
	 * marks the row done and drops its task, and 5 reloads the whole list; any other action is
	 * ignored.
	 */
	public void updateListView(int per,long trackId,int action,String name){
		Logger.log("dl_download", "updateListView["+per+" | "+trackId+" | "+action+" | "+name+"] ",true);
		switch (action) {
		case 0:
			updateOtherView(trackId,0);
			break;
		case 1:
			// Percentages outside 0 to 100 are dropped; a packet with -1 or 101 leaves the row
			// unchanged.
			if(per>=0&&per<=100)
			updateDownloadingView(trackId,per);
			break;
		case 2:
			updateOtherView(trackId,2);
			break;
		case 3:
			updateOtherView(trackId,3);
			break;
		case 4:
			updateOtherView(trackId,4);
			// Only the first task with this trackId is removed, and the loop stops right after the
			// removal, so iteration never continues over the changed list, which would throw
			// ConcurrentModificationException.
			for (DownloadTask task : mDownloadTaskList) {
				if(task.trackId==trackId){
					mDownloadTaskList.remove(task);
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
			break;
		// reload the whole download page list
		case 5:
			// The list is refilled in place, so the adapter keeps showing mDownloadTaskList.
			ArrayList<DownloadTask> incompleteList=DownloadHandler.getInstance(mAppContext).getDownloadPageList( mHandler);
			if(mAdapter!=null&&incompleteList!=null){
				mDownloadTaskList.clear();
				mDownloadTaskList.addAll(incompleteList);
				mAdapter.notifyDataSetChanged();
			}
			break;
			
		default:
			break;
		}
	
	}
	
	public void delSound(long trackId) {

		
		
	}
    /**
     * Redraws the row for trackId, if it is on screen, in a non-progress state: the bar and
     * percent are hidden, the icon and label are shown, then the status chooses both; status 4
     * hides the whole status block. Rows off screen are left unchanged.
     */
    private void updateOtherView(long trackId,int status) {
        View view = getItemView(trackId);
        if(view != null){
            
            ProgressBar loadProgressBar = (ProgressBar) view.findViewById(R.id.load_progress);
            TextView loadPercent = (TextView) view.findViewById(R.id.status_flag);
            ImageView statusImage = (ImageView) view.findViewById(R.id.status_image);
            TextView statusName = (TextView) view.findViewById(R.id.status_name);
            LinearLayout status_container = (LinearLayout) view.findViewById(R.id.status_container);
            
            if(loadProgressBar!=null)
                loadProgressBar.setVisibility(View.INVISIBLE);
            if(loadPercent!= null)
                loadPercent.setVisibility(View.INVISIBLE);
            if(statusImage!=null)
                statusImage.setVisibility(View.VISIBLE);
            if(statusName!=null)
                statusName.setVisibility(View.VISIBLE);
            // status 0: waiting, 2: paused, 3: failed, 4: downloaded
            switch (status) {
            case 0:
                if(statusImage!=null)
                    statusImage.setImageResource(R.drawable.load_wait);
                if(statusName!= null)statusName.setText("等待下载");
                break;
            case 2:
                if(statusImage!=null)
                    statusImage.setImageResource(R.drawable.load_pause);
                if(statusName!= null)statusName.setText("暂停下载");
                break;
            case 3:
                if(statusImage!=null)
                    statusImage.setImageResource(R.drawable.load_failed);

                if(statusName!= null)statusName.setText("下载失败");
                break;
            case 4:
                if(status_container!= null){
                    status_container.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
        }
    }
    /**
     * Returns the index in mDownloadTaskList of the first task with trackId, or -1. The search
     * starts at the first visible position minus one, the task index of the top visible row (the
     * header is row 0), so tasks scrolled above the screen are skipped; when the header is visible
     * the start is -1 and index 0 is the first one checked.
     */
    private int getItemViewPostion(long trackId){
        if(mDownloadTaskList != null && mDownloadTaskList.size()>0){
            for (int i = mListView.getFirstVisiblePosition() -1 ; i < mDownloadTaskList.size() ; i++){
                if(i >= 0){
                    if(trackId == mDownloadTaskList.get(i).trackId)
                        return i;
                }
            }
        }
        return -1;
    }
    
    private View getItemView(long trackId){
        int position = getItemViewPostion(trackId);
        View view = null;
        if(position>=0){
            // A task's list position is its index plus the header count, and its child index is
            // that position minus the first visible position. With one header, first visible 3 and
            // index 5: 5-(3-1)=3, the fourth child. Indexes past the shown children give null.
            int relativePosition= position-(mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount());
            if(relativePosition>=0&&relativePosition<mListView.getChildCount()){
                view = mListView.getChildAt(relativePosition);
            }
        }
        return view;
    }
    /**
     * Puts the row in the downloading state and sets its progress; per 37 sets the bar to 37 and
     * the text to "37%".
     */
    private synchronized void updateDownloadingView(long trackId, int per) {
        View view = getItemView(trackId);
        if(view != null){
            ProgressBar loadProgressBar = (ProgressBar) view.findViewById(R.id.load_progress);
            TextView loadPercent = (TextView) view.findViewById(R.id.status_flag);
            ImageView statusImage = (ImageView) view.findViewById(R.id.status_image);
            TextView statusName = (TextView) view.findViewById(R.id.status_name);

            if(statusImage!=null)
                statusImage.setImageResource(R.drawable.bg_flag_loadfromnetwork);
            if(loadProgressBar!=null)
                loadProgressBar.setVisibility(View.VISIBLE);
            if(loadPercent!= null)
                loadPercent.setVisibility(View.VISIBLE);
            if(statusImage!=null)
                statusImage.setVisibility(View.VISIBLE);
            if(statusName!=null){
                statusName.setVisibility(View.VISIBLE);
                statusName.setText("正在下载");}
            
            if(loadProgressBar!=null)
                loadProgressBar.setProgress(per);
            if(loadPercent!= null)
                loadPercent.setText("" + per + "%");
        }
    }
	

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the list on every resume, so changes made while the fragment was hidden are
		// shown.
		new DoGetDownloadList().execute();
	}
   
    /**
     * Fetches the task list off the UI thread and applies it to mDownloadTaskList on the UI
     * thread.
     */
    class DoGetDownloadList extends AsyncTask<Void, Void, List<DownloadTask>>{

        @Override
        protected List<DownloadTask> doInBackground(Void... params) {
            List<DownloadTask> downloadList = DownloadHandler.getInstance(mAppContext).getIncompleteList(mHandler);
            return downloadList;
        }
        
        @Override
        protected void onPostExecute(List<DownloadTask> result) {
            // Skips touching the list and header if the fragment was detached before the load
            // finished.
            if(isAdded()){
	            // A null result hides the header action but keeps the current list; an empty
	            // result also empties the list.
	            if (result == null){ 
	            	download_action.setVisibility(View.INVISIBLE);
	            }
	            else {
	            	if(result.size()== 0){
	            		download_action.setVisibility(View.INVISIBLE);	            		
	            	}else{
	            		
	            		download_action.setVisibility(View.VISIBLE);
	            	}
	                mDownloadTaskList.clear();
	                mDownloadTaskList.addAll(result);
	                mAdapter.notifyDataSetChanged();
	            }
            }
            showEmptyView();
        }
        
    }
    
    /**
     * 获取一键请空和全部暂停的list
     */
    private String[] getItem(){
    	// Scans DownloadHandler's own downloadList, not the shown list. The loop stops at the
    	// first waiting or downloading task, because that alone decides the menu; paused tasks
    	// matter only when none is found. So waiting or downloading gives clear and pause,
    	// otherwise any paused task gives clear and resume, otherwise clear alone.
    	boolean isHaveWait=false;
    	boolean isHavePause=false;
    	// This local shadows the field; each branch stores its new array in the field as well, so
    	// the menu's click handler reads the same array that is returned.
    	String[] itemArray = null;
    	List<DownloadTask> tasks = DownloadHandler.getInstance(mAppContext).downloadList;
    	
        // status 0: waiting, 1: downloading, 2: paused
        for(DownloadTask task : tasks){
        	
        	if(task.downloadStatus==1|| task.downloadStatus==0){
        		isHaveWait=true;
				break;
			}
        	if(task.downloadStatus==2){
        		isHavePause=true;
        	}
        
        		
        }
        if(isHaveWait){
        	this.itemArray=null;
      	  this.itemArray=new String []{OneKeyClear,OneKeyPause};
      	  itemArray=this.itemArray;
        }else if(!isHaveWait&&isHavePause){
        	this.itemArray=null;
        	  this.itemArray=new String []{OneKeyClear,OneKeyGoOn};
        	  itemArray=this.itemArray;
        } else if(!isHaveWait&&!isHavePause){
        	this.itemArray=null;
      	  this.itemArray=new String []{OneKeyClear};
      	  itemArray=this.itemArray;
        }
  
        return itemArray;
        
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only requestCode 1 with resultCode 1. Both the position and the trackId must
        // still match, so a list that changed in the meantime is left alone; a missing position
        // extra gives -1 and fails the range check.
        if (isAdded() && requestCode == 1 && resultCode == 1) {
            int position = data.getIntExtra("position", -1);
            long id = data.getLongExtra("trackId", 0);
            if (mDownloadTaskList != null && position < mDownloadTaskList.size() && position >= 0){
                if (mDownloadTaskList.get(position).trackId == id ){
                	mDownloadTaskList.get(position).isRelay=true;
                    mAdapter.notifyDataSetChanged();
                }
            }
            
            
        }
    }
    
    
    private void registerListener() {
        LocalMediaService service = LocalMediaService.getInstance();
        if(service != null ){
            service.setOnPlayServiceUpdateListener(this);
        }
    }
    private void unRegisterListener() {
        LocalMediaService service = LocalMediaService.getInstance();
        if(service != null){
            service.removeOnPlayServiceUpdateListener(this);
        }
    }

    @Override
    public void onPlayCanceled() {
        
    }
    @Override
    public void onSoundChanged(int index) {
        // Rebinds every row when the current sound changes.
        if(mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onSoundInfoChanged(int index, SoundInfo soundInfo) {
        // index is used as a position in mDownloadTaskList; the trackId check ensures the favorite
        // fields are copied only onto the same sound.
        if(index>=0 && soundInfo != null)
            if(index < mDownloadTaskList.size()){
                if(mDownloadTaskList.get(index).trackId == soundInfo.trackId){
                    if(mAdapter != null){
                        DownloadTask item = mDownloadTaskList.get(index);
                        item.is_favorited = soundInfo.is_favorited;
                        item.favorites_counts = soundInfo.favorites_counts;
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
    }
}
