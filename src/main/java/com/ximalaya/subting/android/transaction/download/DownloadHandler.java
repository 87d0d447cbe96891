/*
 * Keeps one shared download queue for the app. An in-memory list of DownloadTask objects is loaded
 * from, and mirrored to, a database table through DownloadTableHandler. Each task runs on one
 * static single-thread executor, so queued tasks run one at a time in submission order. Every
 * queueing path follows the same steps: set isRunning and status 0, notify the UI, update the
 * stored record, then submit. Pause, cancel and delete clear isRunning and cancel the stored
 * Future. Deletion also removes the table row and the cached files named by the md5 of each play
 * URL. Progress and list changes go to a UI Handler as Message objects, and the incomplete-task
 * count goes to registered listeners.
 */
package com.ximalaya.subting.android.transaction.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.constants.DownloadConstants;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.util.DefaultThreadFactory;
import com.ximalaya.subting.android.util.FileUtils;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 下载类<BR>
 */
public class DownloadHandler {
	/**
	 * Static executor shared by all download work. It is created by start, by the resume path of
	 * getInstance and by delAllDownloadTask, and set to null by shutdownAndAwaitTermination.
	 */
	private static volatile ExecutorService downloadPool;
	/**
	 * Holds tasks of every status. Status 4 is treated as complete, and statuses -1 through 3 as
	 * incomplete.
	 */
	public ArrayList<DownloadTask> downloadList;

	/**
	 * Receives progress and list messages. It is set by the methods that take a Handler, and while
	 * it is null every UI notification returns early.
	 */
	public Handler uiHandler;

	public Context appContext = null;

	public DownloadTableHandler downloadTableHandler = null;

	/**
	 * Static lock held while insert, insertAll, delDownloadTask, delAllDownloadTask and start
	 * change or replace downloadList.
	 */
	private static final Object listLock = new Object();

	private static DownloadHandler instance = null;

	/**
	 * Each listener here receives the incomplete count from gotoUpdateUI.
	 */
	private List<DownloadSoundsListener> downloadListeners = new ArrayList<DownloadSoundsListener>();

	/**
	 * Status value that selects the resume path of getInstance(Context, int).
	 */
	public static final int RESUME_DOWNLOAD = 0xa1;

	/**
	 * Pairs a found flag with a list position. The index is stored only when the flag is true, so
	 * callers must check isContained before trusting getIndex.
	 */
	private class ContainsResult {
		private boolean isContained;
		private int index;

		public ContainsResult(boolean isContained, int index) {
			this.isContained = isContained;
			if (isContained)
				this.index = index;
		}

		public boolean isContained() {
			return isContained;
		}

		public int getIndex() {
			return index;
		}
	}

	/**
	 * Creates the table handler and an empty list but no executor. The pool comes from start or
	 * from the resume path of getInstance.
	 */
	private DownloadHandler(Context context) {
		appContext = context;
		downloadTableHandler = new DownloadTableHandler(appContext);
		downloadList = new ArrayList<DownloadTask>();
	}

	/**
	 * 获取下载类实例
	 * 
	 * @param context
	 * @return
	 */
	public static DownloadHandler getInstance(Context context) {
		// On the first call this ensures the app directory exists, builds the instance and calls
		// start, which creates the pool and loads saved tasks. Later calls return the existing
		// instance.
		if (instance == null) {
			synchronized (DownloadHandler.class) {
				ToolUtil.createAppDirectory();

				instance = new DownloadHandler(context);
				instance.start();

			}
		}
		return instance;
	}

	public static DownloadHandler getInstance(Context context, int status) {
		// Any status other than RESUME_DOWNLOAD just returns the current instance, which may be
		// null.
		if (status == RESUME_DOWNLOAD) {

			// The first resume-mode call builds the instance with its own pool and loads tasks
			// through the status overload of readDownloadList instead of start. If an instance
			// already exists, the call restarts its tasks in status 2 or 3.
			if (instance == null) {

				synchronized (DownloadHandler.class) {
					ToolUtil.createAppDirectory();

					instance = new DownloadHandler(context);
					downloadPool = Executors
							.newSingleThreadExecutor(new DefaultThreadFactory(
									"DownloadHandler-ThreadPool-02"));

					if (instance.downloadTableHandler != null) {
						instance.downloadList = instance.downloadTableHandler
								.readDownloadList(downloadPool, status);
					}
				}
			} else {
				instance.resumeAllIncomplete();
			}

		}
		return instance;
	}

	/**
	 * Never creates an instance, so this returns null before any getInstance call or after a
	 * release.
	 */
	public static DownloadHandler getCurrentInstance() {
		return instance;

	}

	/**
	 * Drops only the static reference; the pool and any running tasks are left as they are.
	 */
	public static void releaseCurrentInstance() {
		instance = null;
	}

	/**
	 * Replaces the static pool, then loads saved tasks under listLock, handing the new pool to
	 * readDownloadList.
	 */
	public void start() {
		// 实际的实例化语句在此！
		downloadPool = Executors
				.newSingleThreadExecutor(new DefaultThreadFactory(
						"DownloadHandler-ThreadPool-01"));

		synchronized (listLock) {
			downloadList = downloadTableHandler.readDownloadList(downloadPool);
		}
	}

	/**
	 * 取消所有下载任务
	 * 
	 */
	public void stop() {
		cancelAll();
	}

	/**
	 * Two-phase shutdown: refuse new tasks and wait up to 1 s, then interrupt running tasks and
	 * wait another 1 s.
	 */
	private final void shutdownAndAwaitTermination() {

		if ((downloadPool != null)) {
			downloadPool.shutdown(); // Disable new tasks from being submitted
			try {
				// Wait a while for existing tasks to terminate
				if (!downloadPool.awaitTermination(1000, TimeUnit.MILLISECONDS)) {
					downloadPool.shutdownNow(); // Cancel currently executing
												// tasks
					// Wait a while for tasks to respond to being cancelled
					if (!downloadPool.awaitTermination(1000,
							TimeUnit.MILLISECONDS))
						System.err.println("Pool did not terminate");
				}
			} catch (InterruptedException ie) {
				// (Re-)Cancel if current thread also interrupted
				downloadPool.shutdownNow();
				// Preserve interrupt status
				Thread.currentThread().interrupt();
			}

			// With the pool null, nothing can be submitted until start, resume-mode getInstance or
			// delAllDownloadTask creates a new one.
			downloadPool = null;

		}
	}

	/**
	 * Cancels every task, shuts the pool down, then clears the list and drops the singleton, so
	 * the next getInstance rebuilds everything.
	 */
	public final static void releaseOnExit() {

		if (instance != null) {

			instance.stop();
			instance.shutdownAndAwaitTermination();

			if (instance != null) {
				instance.downloadList.clear();
				instance.downloadList = null;
				instance = null;
			}

		}
	}

	/**
	 * 增加一个下载请求
	 * 
	 * @param downloadTask
	 * @return
	 */
	public DownloadConstants.InsertResult insert(DownloadTask downloadTask) {

		// Stays ENUM_SUCCESS when the track is already in the table, so a duplicate reports
		// success without being queued. Only a failed save changes the result.
		DownloadConstants.InsertResult result = DownloadConstants.InsertResult.ENUM_SUCCESS;

		try {
			if (downloadTableHandler != null && !downloadTableHandler.contains(downloadTask.trackId)) {

				synchronized (listLock) {

					// 加锁后再次检查
					if (downloadTableHandler != null && !downloadTableHandler.contains(downloadTask.trackId)) {

						// Marked -1 while the row is being saved; status 0 and isRunning are set
						// only after the save succeeds.
						downloadTask.downloadStatus = -1;

						if (!downloadTableHandler.save(downloadTask)) {
							result = DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
						} else {
							downloadTask.isRunning = true;
							downloadList.add(downloadTask);
							downloadTask.downloadStatus = 0;

							// 更新UI
							informUI(0, downloadTask);

							Logger.log("download_debug", "[insert]---[updateSoundRecord]", true);
							// 更新数据库
							downloadTableHandler.updateSoundRecord(downloadTask);

							// Submitted after the list add and the record update. The Future is
							// kept so that pause and delete can cancel the task.
							downloadTask.future = downloadPool.submit(downloadTask);

							refreshDownloadListUI();
							gotoUpdateUI();
						}
					}
				}
			}
		} catch (Exception e) {

		}

		return result;

	}

	/**
	 * Counts tasks in status -1 to 3. For example, statuses [0, 2, 4, 4] give 2; status 4 and any
	 * other value are skipped.
	 */
	public final int getIncompleteTaskCount() {

		int total = 0;

		if (downloadList != null) {
			for (DownloadTask t : downloadList) {
				switch (t.downloadStatus) {
				case -1:
				case 0:
				case 1:
				case 2:
				case 3:
					total += 1;
					break;
				}
			}

		}

		return total;
	}

	/**
	 * Uses the same filter as getIncompleteTaskCount, returned as a new list. It returns null when
	 * downloadList is null and an empty list when nothing matches.
	 */
	public final ArrayList<DownloadTask> getIncompleteTask() {

		ArrayList<DownloadTask> incompleteList;

		if (downloadList == null) {
			incompleteList = null;
		} else {
			incompleteList = new ArrayList<DownloadTask>();
			for (DownloadTask t : downloadList) {
				switch (t.downloadStatus) {
				case -1:
				case 0:
				case 1:
				case 2:
				case 3:
					incompleteList.add(t);
					break;
				}
			}

		}

		return incompleteList;
	}

	/**
	 * Collects only status-4 tasks into a new list, or returns null when downloadList is null.
	 */
	public final ArrayList<DownloadTask> getCompleteTask() {

		ArrayList<DownloadTask> completeList;

		if (downloadList == null) {
			completeList = null;
		} else {
			completeList = new ArrayList<DownloadTask>();
			for (DownloadTask t : downloadList) {
				switch (t.downloadStatus) {
				case 4:
					completeList.add(t);
					break;
				}
			}

		}

		return completeList;
	}

	/**
	 * Sends the current incomplete count to each non-null listener, and does nothing while the
	 * list is null.
	 */
	public void gotoUpdateUI() {
		if (downloadList != null) {
			int total = getIncompleteTaskCount();
			for (DownloadSoundsListener listener : downloadListeners) {
				if (listener != null) {
					listener.updateDownloadInfo(total);
				}
			}
		}
	}

	/**
	 * 删除本地数据
	 * 
	 * @param downloadTask
	 */
	private void delLocalData(DownloadTask downloadTask) {

		// Deletes the row, then both cached files in DOWNLOAD_DIR named by the md5 of playUrl32
		// and playUrl64. hasDownloaded looks for files under the same naming.
		downloadTableHandler.deleteRecord(downloadTask.trackId);

		FileUtils.deleteFile(new File(AppConstants.DOWNLOAD_DIR, ToolUtil
				.md5(downloadTask.playUrl32)));

		FileUtils.deleteFile(new File(AppConstants.DOWNLOAD_DIR, ToolUtil
				.md5(downloadTask.playUrl64)));

		gotoUpdateUI();

	}

	/**
	 * 删除下载任务
	 * 
	 * @param downloadTask
	 * @return
	 */
	public int delDownloadTask(DownloadTask downloadTask) {

		// Stays -1 when the task is not in the list; the local data is deleted either way.
		int reVal = -1;

		/*
		 * <p>DownloadTask要么还在队列中，但不同在运行， 或者队伍中根本就没有， 因为可能insert尚未形成downloadList
		 * </p>
		 */
		ContainsResult ret = containsTask(downloadTask);

		int index = ret.getIndex();

		if (ret.isContained()) {

			synchronized (listLock) {

				// Searches again under the lock, because the first search ran unlocked and its
				// index may no longer match.
				ContainsResult resultXsync = containsTask(downloadTask); // again
				index = resultXsync.getIndex();
				if (resultXsync.isContained()) {

					DownloadTask task = downloadList.get(index);

					task.isRunning = false;

					// cancel(true) interrupts the task if it is running on the pool thread.
					if (task.future != null)
						task.future.cancel(true);

					downloadList.remove(index);
					reVal = 0;

				}

			}

		}

		// Runs whether or not the task was listed, so a saved record that never reached the list
		// is still removed.
		delLocalData(downloadTask);

		return reVal;
	}

	public void delAllDownloadTask() {

		// Returns without touching the table or files when the list is empty.
		if (instance == null || downloadList == null || downloadList.isEmpty())
			return;

		synchronized (listLock) {

			if ((instance != null) && (downloadList != null)
					&& (downloadList.isEmpty() == false)) {

				// Cancels all tasks and shuts the pool down, which sets it to null. It then wipes
				// the list, the table and the download directory and creates a fresh pool, so
				// later inserts can still submit.
				cancelAll();
				instance.shutdownAndAwaitTermination();

				if (instance != null) {
					instance.downloadList.clear();

					if (instance.downloadTableHandler != null)
						instance.downloadTableHandler.deleteAllRows();

					FileUtils.deleteFile(new File(AppConstants.DOWNLOAD_DIR));
					downloadPool = Executors
							.newSingleThreadExecutor(new DefaultThreadFactory("DownloadHandler-ThreadPool-01"));
				}

			}

		}

		// Runs outside the lock; after a wipe, listeners receive 0.
		gotoUpdateUI();
	}

	/**
	 * 暂停下载
	 * 
	 * @param downloadTask
	 */
	public void pauseDownload(DownloadTask downloadTask) {

		Logger.log("dl_download", "[Action: pause]==================, Status0:" + downloadTask.downloadStatus
				+ "==============", true);

		Logger.log("download_debug", "=====================[pauseDownload]==================" + downloadTask.trackId, true);

		// Expects a task that has been submitted, since its future is cancelled directly.
		downloadTask.isRunning = false;
		downloadTask.future.cancel(true);

	}

	/**
	 * 暂停所有下载，不销毁实例
	 * 
	 */
	public void pauseAllDownload() {

		Logger.log("dl_download", "[pauseAllDownload]==================", true);

		// Only clears isRunning on tasks in status 0 or 1. No futures are cancelled and no
		// statuses change.
		for (DownloadTask t : downloadList) {

			if ((t.downloadStatus == 0)
					|| (t.downloadStatus == 1)) {
				t.isRunning = false;
			}
		}

	}

	/**
	 * 取消所有下载任务
	 * 
	 */
	public void cancelAll() {

		Logger.log("dl_download", "[pauseAllAndExit]==================",
				true);

		// Applies to every task whatever its status. It clears is_playing as well and cancels each
		// future, but leaves statuses and the list unchanged.
		for (DownloadTask t : downloadList) {
				
			// 暂停
			t.isRunning = false;
			t.is_playing = false;

			if (t.future != null)
				t.future.cancel(true);
		}

	}

	/**
	 * 继续下载
	 * 
	 * @param downloadTask
	 */
	public void resumeFromPause(DownloadTask downloadTask) {
		// Follows the same sequence as insert: set the flag and status 0, send the UI notice,
		// update the record, then submit to the pool.
		downloadTask.isRunning = true;
		downloadTask.downloadStatus = 0;
		informUI(0, downloadTask);
		downloadTableHandler.updateSoundRecord(downloadTask);
		downloadTask.future = downloadPool.submit(downloadTask);
	}

	public void resumeAllIncomplete() {

		try {

			// Restarts only tasks in status 2 or 3. Unlike resumeFromPause, it sends no per-task
			// notice and no record update, only one list message with no obj at the end.
			for (DownloadTask t : downloadList) {
				if ((t.downloadStatus == 2)
						|| (t.downloadStatus == 3)) {
					t.isRunning = true;
					t.downloadStatus = 0;
					t.future = downloadPool.submit(t);
				}
			}

			if (uiHandler != null) {
				Message message = new Message();
				message.what = 2147422212;
				uiHandler.sendMessage(message);
			}

		} catch (Exception e) {

		}

	}

	/**
	 * Repeats the steps of resumeFromPause, with an extra log line.
	 */
	public void resumeFromFailed(DownloadTask downloadTask) {

		Logger.log("dl_download", "[Action: resumeFromFailed]==================, Status0:" + downloadTask.downloadStatus
				+ "==============", true);

		downloadTask.isRunning = true;
		downloadTask.downloadStatus = 0;
		informUI(0, downloadTask);
		downloadTableHandler.updateSoundRecord(downloadTask);
		downloadTask.future = downloadPool.submit(downloadTask);
	}

	/**
	 * 返回下载任务列表
	 * 
	 * @return
	 */
	public ArrayList<DownloadTask> getDownloadPageList(Handler handler) {
		// Remembers the handler for later notifications and updates listeners. It then returns, as
		// a new list, the tasks below status 4, or null when downloadList is null.
		Logger.log("download_test", "===getDownloadPageList:", true);

		this.uiHandler = handler;
		gotoUpdateUI();

		ArrayList<DownloadTask> downloadPageList = new ArrayList<DownloadTask>();

		if (downloadList == null) {
			downloadPageList = null;
		} else {
			for (DownloadTask t : downloadList) {
				if (t.downloadStatus < 4)
					downloadPageList.add(t);
			}
		}

		return downloadPageList;
	}

	/**
	 * 下载——未下载完成列表
	 * 
	 * @param handler
	 * @return
	 */
	public ArrayList<DownloadTask> getIncompleteList(Handler handler) {
		Logger.log("download_test", "===getDownloadPageList:", true);

		// Stores the handler for later progress messages before filtering.
		this.uiHandler = handler;

		return getIncompleteTask();
	}

	/**
	 * 下载——已下载完成列表
	 * 
	 * @param handler
	 * @return
	 */
	public ArrayList<DownloadTask> getCompleteList(Handler handler) {
		Logger.log("download_test", "===getDownloadPageList:", true);

		this.uiHandler = handler;

		return getCompleteTask();
	}

	/**
	 * 返回下载任务列表
	 * 
	 * @return
	 */
	public ArrayList<DownloadTask> getDownloadPageList() {
		Logger.log("download_test", "===getDownloadPageList:", true);

		// Returns the live list itself, completed tasks included; refreshDownloadListUI sends this
		// same list.
		return downloadList;
	}

	public List<DownloadTask> getDownloadList() {
		return downloadList;
	}

	public void setDownloadList(ArrayList<DownloadTask> downloadList) {
		// Replaces the list reference without taking listLock.
		this.downloadList = downloadList;
	}

	public void informUI(int action, DownloadTask task) {

		// Messages go to the singleton's handler, not necessarily to this object's.
		if (instance == null || instance.uiHandler == null)
			return;

		// 获取实例
		DownloadHandler handler = DownloadHandler.getCurrentInstance();

		if (null == handler) {
			return;
		}

		Handler uiH = handler.uiHandler;
		if (uiH == null) {
			return;
		}

		Logger.log("dl_download", "[Action: informUI]--" + action
				+ ", " + task.title + "--" + task.getDownloadPercent() + "%");

		// A progress packet is sent unless the task is status 4 or its downloaded count equals a
		// non-zero filesize. With filesize 500 and downloaded 500, the task is marked 4 and gets
		// an action-4 packet with no percentage. With filesize 0, it always gets a progress
		// packet.
		if ((4 != task.downloadStatus)
				&& ((task.downloaded != task.filesize) || (task.filesize == 0))
				) {

			PercentUpdatePacket packet = new PercentUpdatePacket();
			packet.percentage = task.getDownloadPercent();
			packet.trackId = task.trackId;
			
			packet.action = action;

			Message message = new Message();
			// Per-task packets and uiRefreshDownloadList share this message code.
			message.what = 2147422211;
			message.obj = packet;
			uiH.sendMessage(message);

		} else {

			PercentUpdatePacket packet = new PercentUpdatePacket();
			task.downloadStatus = 4;
			packet.trackId = task.trackId;
			packet.action = 4;

			Message message = new Message();
			message.what = 2147422211;
			message.obj = packet;
			uiH.sendMessage(message);

			gotoUpdateUI();
		}

	}

	/**
	 * Sends the whole live list, under the same message code that resumeAllIncomplete uses.
	 */
	public void refreshDownloadListUI() {

		if (instance == null || instance.uiHandler == null)
			return;

		PercentUpdatePacket packet = new PercentUpdatePacket();
		packet.downloadList = getDownloadPageList();

		Message message = new Message();
		message.what = 2147422212;
		message.obj = packet;
		uiHandler.sendMessage(message);

		gotoUpdateUI();
	}

	/**
	 * [简述]:是否下载完成<br/>
	 * [详述]:返回是否下载完成,true:完成, false:其他<br/>
	 * 
	 * @param playPathAacv224
	 * @return
	 */
	public boolean isDownloadCompleted(String playPathAacv224) {
		// 遍历下载列表，所有与下载播放地址相同，且状态为下载完成
		if (Utilities.isNotBlank(playPathAacv224)) {
			// Compares only against playUrl64, ignoring case, and counts a match only when its
			// status is 4.
			for (DownloadTask task : downloadList) {
				if (playPathAacv224.equalsIgnoreCase(task.playUrl64)
						&& task.downloadStatus == 4) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * [简述]:是否已下载<br/>
	 * [详述]:返回是否已下载,true:是, false:不是<br/>
	 * 
	 * @param playPathAacv224
	 * @param context
	 * @return
	 */
	public static boolean hasDownloaded(String playPathAacv224, Context context) {
		// A path inside DOWNLOAD_DIR counts as downloaded without any lookup. An http URL counts
		// only when its md5-named file exists and a completed task has that playUrl64. getInstance
		// here may create and start the singleton.
		if (!Utilities.isBlank(playPathAacv224)) {
			if (playPathAacv224.contains(AppConstants.DOWNLOAD_DIR)) {
				return true;
			}
			if (playPathAacv224.contains("http")) {
				String localPath = AppConstants.DOWNLOAD_DIR + "/"
						+ ToolUtil.md5(playPathAacv224);
				File localFile = new File(localPath);
				// 判断本地缓存文件是否存在
				if (localFile.exists()) {
					DownloadHandler downloadHandler = DownloadHandler
							.getInstance(context);
					if (downloadHandler != null) {
						boolean isDownloaded = downloadHandler
								.isDownloadCompleted(playPathAacv224);
						return isDownloaded;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Linear search by trackId that returns the first match. The -1 passed on a miss is not
	 * stored, since the constructor keeps the index only when the task is found.
	 */
	private ContainsResult containsTask(DownloadTask t) {

		int index = 0;

		for (DownloadTask _t : downloadList) {

			if (_t.trackId == t.trackId) {
				return (new ContainsResult(true, index));
			} else {
				++index;
			}

		}

		return (new ContainsResult(false, -1));

	}

	/**
	 * Uses the same trackId comparison but reports only whether a match exists.
	 */
	public boolean containsTask(long trackId) {

		boolean isContainsList = false;

		for (DownloadTask _t : downloadList) {

			if (_t.trackId == trackId) {

				isContainsList = true;
				break;
			}
		}

		return isContainsList;

	}

	public DownloadTableHandler getDownloadTableHandler() {
		return downloadTableHandler;
	}

	public void setDownloadTableHandler(
			DownloadTableHandler downloadTableHandler) {
		this.downloadTableHandler = downloadTableHandler;
	}

	public Context getAppContext() {
		return appContext;
	}

	public void setAppContext(Context appContext) {
		this.appContext = appContext;
	}

	/**
	 * ArrayList.remove drops only the first occurrence of the listener.
	 */
	public void removeDownloadListeners(DownloadSoundsListener listener) {
		this.downloadListeners.remove(listener);
	}

	/**
	 * Duplicates are allowed, and a listener added twice is notified twice per update.
	 */
	public void addDownloadListeners(DownloadSoundsListener listener) {
		this.downloadListeners.add(listener);
	}

	/**
	 * 增加多个下载请求
	 * 
	 * @param downloadList
	 * @return
	 */
	public final DownloadConstants.InsertResult insertAll(List<DownloadTask> downloadList) {

		// Empty input gives ENUM_EMPTY_LIST, a missing table handler ENUM_SAVE_FAILED, and no
		// network ENUM_NONE_NETWORK before anything is saved. The parameter shadows the field;
		// this.downloadList is the queue.
		DownloadConstants.InsertResult result = DownloadConstants.InsertResult.ENUM_SUCCESS;

		/*
		 * Action
		 * 1 检查是否存子在
		 * 2 新入列表
		 * 3 更新列表信息
		 * 4 启动下载
		 */

		if ((downloadList == null) || (downloadList.size() <= 0)) {
			result = DownloadConstants.InsertResult.ENUM_EMPTY_LIST;

		} else if (downloadTableHandler == null) {
			result = DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
		} else {

			int successfulCount = 0;
			result = DownloadConstants.InsertResult.ENUM_SUCCESS;

			try {

				synchronized (listLock) {
					if (!ToolUtil.isConnectToNetwork(appContext)) {

						return DownloadConstants.InsertResult.ENUM_NONE_NETWORK;

					}
					// Save in Sqlite
					List<Boolean> saveResultList = downloadTableHandler
							.save(downloadList);

					// The save must return one result per input task, otherwise the whole call
					// reports ENUM_SAVE_FAILED.
					if ((saveResultList != null) && (saveResultList.size() > 0)
							&& (saveResultList.size() == downloadList.size())) {
					} else {
						return DownloadConstants.InsertResult.ENUM_SAVE_FAILED;
					}

					int index = 0;
					// index walks the results and the input in step. For results [true, false,
					// true], tasks 0 and 2 are queued the way insert queues a task, and task 1 is
					// skipped.
					for (boolean result_ : saveResultList) {

						if (result_ == false) {

						} else {

							DownloadTask t = downloadList.get(index);

							t.isRunning = true;
							t.downloadStatus = 0;
							this.downloadList.add(t);

							++successfulCount;

							// 更新UI
							informUI(0, t);
							// 更新数据库
							downloadTableHandler.updateSoundRecord(t);

							t.future = downloadPool.submit(t);
							// 更新比例
							gotoUpdateUI();

						}

						++index;

					}
				}

			} catch (Exception e) {

			}

			// When every save result is false, for example [false, false, false], the call reports
			// ENUM_DUMP_TASK instead of success.
			if (successfulCount == 0) {
				result = DownloadConstants.InsertResult.ENUM_DUMP_TASK;
			}

		}

		return result;
	}

	/**
	 * 有下载内容时，更新Ui数据
	 */
	public final void uiRefreshDownloadList() {
		// Sends a bare packet with action 5, carrying no track or list.
		if (instance == null || instance.uiHandler == null)
			return;

		PercentUpdatePacket packet = new PercentUpdatePacket();
		packet.action = 5;

		Message message = new Message();
		message.what = 2147422211;
		message.obj = packet;
		uiHandler.sendMessage(message);

	}

	/*
	 * 是否下载当前的内容
	 */
	public boolean isDownload(List<AlbumSoundModel> modelList) {
		boolean flag = false;
		if (modelList != null && downloadList != null) {
			return flag;
		}
		return flag;
	}

	/**
	 * Callback that receives the number of incomplete tasks, with status -1 to 3.
	 */
	public static interface DownloadSoundsListener {
		public void updateDownloadInfo(int number);
	}

}
