/*
 * Shows the downloaded sounds of one album or one user, and lets the user play, pause, resume or
 * delete them. After the activity is created, the fragment finds its views, wires the click
 * handlers, then starts DoGetDownloadList, which fetches tasks off the UI thread and filters them
 * into downloadTaskList. That list is the same instance the adapter draws from, so every change to
 * it is followed by notifyDataSetChanged. While resumed, the fragment is registered with
 * LocalMediaService for playback updates. updateListView patches single visible rows in place, or
 * reloads the whole list for state 5.
 */
package com.ximalaya.subting.android.fragment.download;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SoundsDownloadAdapter;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.PlaylistFromDownload;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载列表(专辑)
 */

@SuppressLint("ValidFragment")
public class DownloadSoundsListForAlbumFragment extends BaseFragment implements
        LocalMediaService.OnPlayServiceUpdateListener {
    /**
     * Shared with soundsDownloadAdapter, which gets this same instance in findViews. It is only
     * cleared and refilled, never replaced, so the adapter keeps seeing its changes. List index i
     * shows at list position i + 1 because of the header row.
     */
    private List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
    private SoundsDownloadAdapter soundsDownloadAdapter;
    View listHeader;
    private RelativeLayout download_action;
    private TextView numTextView;
    private ImageView img_batchMake;
    /**
     * Compared with a task's albumId when flag is "albumId", and with a task's uid otherwise.
     */
    private long albumId;
    private TextView top_view;
    /**
     * Picks the filter in DoGetDownloadList. Only the exact value "albumId" selects album
     * matching; any other value, including null from the no-arg constructor, selects uid matching.
     */
    private String flag;

    /**
     * Leaves albumId at 0 and flag null, so the list keeps only tasks whose uid is 0.
     */
    public DownloadSoundsListForAlbumFragment() {
        super();

    }

    /**
     * Hiding the play button here happens before any view exists, so hidePlayButton must not need
     * the layout.
     */
    public DownloadSoundsListForAlbumFragment(long albumId, String flag, boolean needHidePlayBtn) {
        this.albumId = albumId;
        this.flag = flag;
        if (needHidePlayBtn) {
            hidePlayButton();
        }
    }

    public interface RemoveSounds {
        public void remove();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger.log("DownloadSoundsListForAlbumFragment onCreate");

        // Stored in the base-class field because findViews looks every view up through it.
        fragmentBaseContainerView = inflater.inflate(R.layout.downloadlist_album_layout, container, false);
        return fragmentBaseContainerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: findViews creates mListView and the header views that
        // initViewsListener and the async load both use.
        super.onActivityCreated(savedInstanceState);
        findViews();
        initViewsListener();
        initData();
    }

    private void findViews(){
        mListView = (BounceListView) fragmentBaseContainerView
                .findViewById(R.id.downloadalbum_title_list);
        top_view=(TextView) fragmentBaseContainerView.findViewById(R.id.top_tv);

        // The parent is passed only for layout params; attach is false because addHeaderView
        // inserts the header. From then on, position 0 is the header, and task positions are
        // shifted by one.
        listHeader = LayoutInflater.from(getActivity()).inflate(
                R.layout.download_list_header, mListView, false);

        download_action=(RelativeLayout) listHeader.findViewById(R.id.download_action);
        numTextView=(TextView) listHeader.findViewById(R.id.action_name);
        img_batchMake=(ImageView) listHeader.findViewById(R.id.img_batchMake);
        mListView.addHeaderView(listHeader);
        mListView.setHeaderDividersEnabled(false);
        soundsDownloadAdapter = new SoundsDownloadAdapter(getActivity(), downloadTaskList);
        // Passed to the adapter so it can keep the "N条声音" count text current as well.
        soundsDownloadAdapter.setNumTextView(numTextView);
        mListView.setAdapter(soundsDownloadAdapter);
    }

    private void initViewsListener(){
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // getCount includes the header, so position must be below it. Position 0 is the
                // header and holds no task.
                if (mListView != null && mListView.getCount() > position && position!=0) {
                    DownloadTask downloadTask = (DownloadTask) mListView
                            .getItemAtPosition(position);
                    if (downloadTask != null) {

                        MobclickAgent.onEvent(getActivity(), "play_sound_local_click",
                                AppDataModelManage.getInstance().getEventTag()+downloadTask.albumName+"::"+downloadTask.title);

                        // The status codes follow updateOtherView: 4 done plays the sound, 1
                        // downloading pauses, 2 paused resumes, and 3 failed retries. A task in
                        // state 0 (waiting) is ignored.
                        if (downloadTask.downloadStatus == 4) {
                            // Builds a play queue from the whole shown list, with index pointing
                            // at the clicked task.
                            PlaylistFromDownload playlist = ModelHelper.downloadlistToPlayList(
                                    downloadTask, downloadTaskList);
                            // A negative index means the task was not placed in the queue, so
                            // playback is skipped.
                            if (playlist.index >= 0) {

                                PlayTools.gotoPlayLocals(PlayerConstants.PLAY_FROM_LIST_DOWNLOAD,
                                        playlist.soundsList, playlist.index,getActivity());
                            }

                        } else if (downloadTask.downloadStatus == 1) {
                            DownloadHandler.getInstance(getActivity())
                                    .pauseDownload(downloadTask);
                        } else if (downloadTask.downloadStatus == 2) {
                            Logger.log("dl_download",
                                    "[DOWNLOADING]--ItemClick--Action:resume from pause",
                                    true);
                            DownloadHandler.getInstance(getActivity())
                                    .resumeFromPause(downloadTask);
                        } else if (downloadTask.downloadStatus == 3) {
                            Logger.log("dl_download",
                                    "[DOWNLOADING]--ItemClick--Action:resume from failed",
                                    true);
                            DownloadHandler.getInstance(getActivity())
                                    .resumeFromFailed(downloadTask);
                        }
                    }
                }
            }
        });

        // retButton comes from BaseFragment. The cast assumes the host activity is a
        // MainTabActivity.
        retButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainTabActivity) getActivity()).onBack();
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // position - 1 converts a list position to a list index. For example, with 3
                // tasks, a long press at position 3 selects index 2, and position <= size keeps
                // that index in range. Only tasks with status below 4, which means not completed,
                // can be deleted.
                if (position <= downloadTaskList.size() && position != 0 &&
                        downloadTaskList.get(position - 1).downloadStatus < 4) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getString(R.string.select_need))
                            .setMessage("是否确定删除该声音?")
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    if (arg0 != null) {
                                        arg0.dismiss();
                                        arg0.cancel();
                                    }
                                }
                            })
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The progress dialog opens on the UI thread before the
                                    // deletion and closes in onPostExecute. The deletion itself
                                    // runs on a background thread.
                                    new AsyncTask<Void, Void, Boolean>() {
                                        ProgressDialog pd = null;

                                        @Override
                                        protected void onPreExecute() {
                                            super.onPreExecute();
                                            pd = new ProgressDialog(getActivity());
                                            pd.show();
                                        }

                                        @Override
                                        protected Boolean doInBackground(Void... params) {
                                            // Every task whose trackId equals the selected one is
                                            // handed to delDownloadTask, not just the selected
                                            // element.
                                            for (DownloadTask dt : downloadTaskList) {
                                                if (dt.trackId == downloadTaskList.get(position-1).trackId) {
                                                    DownloadHandler.getInstance(getActivity()).delDownloadTask(
                                                            dt);
                                                }
                                            }
                                            // The result is always true, so onPostExecute always
                                            // updates the list.
                                            return true;
                                        }

                                        @Override
                                        protected void onPostExecute(Boolean result) {
                                            super.onPostExecute(result);
                                            if (pd != null) {
                                                pd.cancel();
                                                pd = null;
                                            }
                                            if (result) {
                                                // Only the single element at position - 1 is removed
                                                // from the shared list. position was captured when
                                                // the long press happened.
                                                downloadTaskList.remove(position - 1);
                                                // When the last task is removed, the header action
                                                // row is hidden as well.
                                                if (downloadTaskList.size() == 0) {
                                                    download_action.setVisibility(View.GONE);
                                                    soundsDownloadAdapter.notifyDataSetChanged();
                                                } else {
                                                    soundsDownloadAdapter.setList(downloadTaskList);
                                                    soundsDownloadAdapter.notifyDataSetChanged();
                                                }
                                                if (numTextView != null) {
                                                    // Refreshes the header count directly, because the
                                                    // async load is not rerun after a delete.
                                                    numTextView.setText(downloadTaskList.size() + "条声音");
                                                }
                                            }
                                        }
                                    }.execute();

                                }
                            })
                            .create().show();
                    // The press that opens the dialog is consumed, so no item click follows it.
                    return true;
                }
                // Any other long press is left unconsumed, so normal click handling may still
                // follow.
                return false;
            }
        });

    }


    /**
     * Each call starts a new task. updateListView also calls this for state 5, so more than one
     * load can be running at once.
     */
    private void initData(){
        new DoGetDownloadList().execute();
    }


    /**
     * Called from onResume and paired with unRegisterListener in onPause, so playback callbacks
     * only arrive while the fragment is resumed.
     */
    private void registerListener() {
        LocalMediaService instance = LocalMediaService.getInstance();
        if (null != instance) {
            instance.setOnPlayServiceUpdateListener(this);
        }
    }

    private void unRegisterListener() {
        LocalMediaService instance = LocalMediaService.getInstance();
        if (null != instance) {
            instance.removeOnPlayServiceUpdateListener(this);
        }
    }

    public void delSound(long trackId) {
    }

    /**
     * Routes a download state change to a single row update, or for state 5 reloads the list as
     * initData does. Progress outside 0 to 100 is dropped for state 1.
     */
    public void updateListView(int progress, long trackId, int downloadState,
                               String errorInfo) {

        Logger.log("dl_download", "updateListView["
                + progress + " | " + trackId + " | " + downloadState
                + " | " + errorInfo + "] ", true);

        switch (downloadState) {
            case 0:
                updateOtherView(trackId, 0);
                break;
            case 1:
                // For example, progress 150 or -1 is ignored and leaves the row as it was.
                if (progress >= 0 && progress <= 100) {
                    updateDownloadingView(trackId, progress);
                }
                break;
            case 4:
                updateOtherView(trackId, 4);
                break;
            case 2:
                updateOtherView(trackId, 2);
                break;
            case 3:
                updateOtherView(trackId, 3);

                break;
            case 5:
                // 刷新整个列表: this album's completed tasks, loaded again into downloadTaskList
                initData();
                break;

            default:
                break;
        }
    }

    /**
     * Changes only a row that is currently on screen. If getItemView returns null, nothing is
     * done. It first switches the row from the downloading look to the status look, then sets the
     * icon and text for the given state.
     */
    private void updateOtherView(long trackId, int downloadStatus) {
        View trackItem = getItemView(trackId);

        if (trackItem != null) {
            ProgressBar prgBar_percent = (ProgressBar) trackItem
                    .findViewById(R.id.load_progress);
            TextView txtView_percent = (TextView) trackItem
                    .findViewById(R.id.status_flag);
            ImageView imgView = (ImageView) trackItem
                    .findViewById(R.id.status_image);
            TextView txtView_title = (TextView) trackItem
                    .findViewById(R.id.status_name);
            LinearLayout histroyLayout = (LinearLayout) trackItem
                    .findViewById(R.id.status_container);

            // Hides the progress bar and percent and shows the icon and label. These are the parts
            // updateDownloadingView set up.
            if (prgBar_percent != null) {
                prgBar_percent.setVisibility(View.INVISIBLE);
            }
            if (txtView_percent != null) {
                txtView_percent.setVisibility(View.INVISIBLE);
            }
            if (imgView != null) {
                imgView.setVisibility(View.VISIBLE);
            }
            if (txtView_title != null) {
                txtView_title.setVisibility(View.VISIBLE);
            }

            switch (downloadStatus) {
                case 0:// 等待下载
                    if (imgView != null) {
                        imgView.setImageResource(R.drawable.load_wait);
                    }
                    if (txtView_title != null) {
                        txtView_title.setText("等待下载");
                    }

                    break;
                case 4:// 下载完成
                    // A finished task shows no status area at all, so the whole container is
                    // hidden rather than given an icon.
                    if (histroyLayout != null) {
                        histroyLayout.setVisibility(View.GONE);
                    }
                    break;
                case 2:// 暂停
                    if (imgView != null) {
                        imgView.setImageResource(R.drawable.load_pause);
                    }
                    if (txtView_title != null) {
                        txtView_title.setText("暂停下载");
                    }

                    break;
                case 3: // 下载失败
                    if (imgView != null) {
                        imgView.setImageResource(R.drawable.load_failed);
                    }
                    if (txtView_title != null) {
                        txtView_title.setText("下载失败");
                    }

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the index in downloadTaskList of the task with this trackId, or -1. The search
     * starts at the first visible list position minus 1, which turns a list position into a list
     * index, so tasks scrolled above the screen are never found. When the first visible position
     * is 0, the start is -1, and the i >= 0 check skips it.
     */
    private int getItemViewPostion(long trackId) {
        int returnPosition = -1;

        if (downloadTaskList != null && downloadTaskList.size() > 0) {
            for (int i = mListView.getFirstVisiblePosition() - 1; i < downloadTaskList
                    .size(); i++) {
                if (i >= 0) {
                    if (trackId == downloadTaskList.get(i).trackId) {
                        returnPosition = i;
                        break;
                    }
                }
            }
        }

        return returnPosition;
    }

    /**
     * Turns a list index into a child index of the on-screen rows. For example, with 1 header,
     * first visible position 5 and task index 6: realPosition = 6 - (5 - 1) = 2. At first visible
     * position 0, index 0 maps to child 1, because child 0 is the header. Indexes outside the
     * attached children give null.
     */
    private View getItemView(long trackId) {
        View trackItem = null;

        // 获取position位置是否可见－1
        int viewPosition = getItemViewPostion(trackId);

        if (viewPosition >= 0) {
            // 计算真实position
            int realPosition = viewPosition
                    - (mListView.getFirstVisiblePosition() - mListView
                    .getHeaderViewsCount());

            if (realPosition >= 0 && realPosition < mListView.getChildCount()) {
                trackItem = mListView.getChildAt(realPosition);
            }
        }

        return trackItem;
    }

    /**
     * Sets a visible row to the downloading look: network icon, label "正在下载", progress bar and
     * percent text, then applies the given progress (0 to 100, already checked by updateListView).
     */
    private synchronized void updateDownloadingView(long trackId, int progress) {
        View trackItem = getItemView(trackId);

        if (trackItem != null) {
            ProgressBar prgBar_percent = (ProgressBar) trackItem
                    .findViewById(R.id.load_progress);
            TextView txtView_percent = (TextView) trackItem
                    .findViewById(R.id.status_flag);
            ImageView imgView = (ImageView) trackItem
                    .findViewById(R.id.status_image);
            TextView txtView_title = (TextView) trackItem
                    .findViewById(R.id.status_name);

            if (imgView != null) {
                imgView.setImageResource(R.drawable.bg_flag_loadfromnetwork);
            }
            if (prgBar_percent != null) {
                prgBar_percent.setVisibility(View.VISIBLE);
            }
            if (txtView_percent != null) {
                txtView_percent.setVisibility(View.VISIBLE);
            }
            if (imgView != null) {
                imgView.setVisibility(View.VISIBLE);
            }
            if (txtView_title != null) {
                txtView_title.setVisibility(View.VISIBLE);
                txtView_title.setText("正在下载");
            }

            if (prgBar_percent != null) {
                prgBar_percent.setProgress(progress);
            }
            if (txtView_percent != null) {
                txtView_percent.setText(progress + "%");
            }
        }
    }

    @Override
    public void onPlayCanceled() {
    }

    /**
     * Redraws every row so the adapter can reflect the newly playing sound.
     */
    @Override
    public void onSoundChanged(int soundIndex) {
        if (soundsDownloadAdapter != null) {
            soundsDownloadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * soundIndex is used directly as an index into downloadTaskList. The favorite fields are
     * copied only when the trackId at that index matches, so an index from another playlist
     * changes nothing.
     */
    @Override
    public void onSoundInfoChanged(int soundIndex, SoundInfo sound) {
        if (soundIndex >= 0 && sound != null) {
            if (soundIndex < downloadTaskList.size()) {
                if (downloadTaskList.get(soundIndex).trackId == sound.trackId) {
                    if (soundsDownloadAdapter != null) {
                        DownloadTask downloadTask = downloadTaskList.get(soundIndex);
                        downloadTask.is_favorited = sound.is_favorited;
                        downloadTask.favorites_counts = sound.favorites_counts;
                        soundsDownloadAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerListener();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterListener();

    }

    /**
     * Loads tasks off the UI thread and fills the shared list on the UI thread in onPostExecute.
     */
    class DoGetDownloadList extends AsyncTask<Void, Void, List<DownloadTask>>{

        @Override
        protected List<DownloadTask> doInBackground(Void... params) {
            // mHandler is created when the fragment is built, so it is not null here.
            List<DownloadTask> list = DownloadHandler
                    .getInstance(getActivity()).getCompleteList(mHandler);
            return list;
        }

        @Override
        protected void onPostExecute(List<DownloadTask> result) {
            // If the fragment was detached before the load finished, the result is dropped, so no
            // detached views or resources are touched.
            if (isAdded()) {
                // A null or empty result only hides the header action row. It does not clear
                // downloadTaskList, so old rows stay until the next change.
                if (result != null && result.size() !=0) {
                    download_action.setVisibility(View.VISIBLE);
                    // Cleared only after a non-empty result. If no task matches the filter, the
                    // list ends up empty and the count reads "0条声音".
                    downloadTaskList.clear();
                    for (DownloadTask downloadTask : result) {
                        if ("albumId".equals(flag)) {
                            if (downloadTask.albumId == albumId) {
                                downloadTaskList.add(downloadTask);
                            }
                        } else {
                            if (downloadTask.uid ==albumId){
                                downloadTaskList.add(downloadTask);
                            }
                        }

                    }

                    numTextView.setText(downloadTaskList.size() + "条声音");
                    // In album mode, the title is the first task's album name. An albumId of 0, or
                    // no matching task, gives "未命名专辑". In uid mode, the title is the first task's
                    // nickname, and it is left unchanged when nothing matches.
                    if ("albumId".equals(flag)) {
                        if (albumId!=0) {
                            if (downloadTaskList.size() != 0) {
                                top_view.setText(downloadTaskList.get(0).albumName);
                            } else {
                                top_view.setText("未命名专辑");
                            }
                        } else {
                            top_view.setText("未命名专辑");
                        }
                    } else {
                        if (downloadTaskList.size()>0) {
                            top_view.setText(downloadTaskList.get(0).nickname);
                        }
                    }
                    // The batch-edit icon in the header is always hidden in this screen.
                    img_batchMake.setVisibility(View.INVISIBLE);
                    soundsDownloadAdapter.notifyDataSetChanged();
                }else{
                    download_action.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Passed to getCompleteList. Any message it receives is ignored, because handleMessage does
     * nothing.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {

        }
    };
}
