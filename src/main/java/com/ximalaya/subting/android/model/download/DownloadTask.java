/*
 * Downloads one audio track over HTTP into a file named by the MD5 of playUrl64, resuming from
 * that file's current length with a Range header. The constructors copy track fields from feed,
 * hot-sound, sound-info or sound models and mark the task runnable. run(), executed on an executor
 * thread, re-queries the size, checks free storage, streams bytes and reports each status through
 * the shared DownloadHandler and DownloadTableHandler. A connect or socket timeout hands over to
 * retryDownload, which reopens the same file and repeats the request. Other threads pause a
 * download by clearing isRunning, which the read loops check before each 2048-byte read, and
 * getDownloadPercent derives progress from downloaded and filesize.
 */
package com.ximalaya.subting.android.model.download;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.communication.RequestBean;
import com.ximalaya.subting.android.database.DownloadTableHandler;
import com.ximalaya.subting.android.model.feed.ChildFeedModel;
import com.ximalaya.subting.android.model.sound.HotSoundModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.sound.SoundModel;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * A track download that runs on an executor thread; equality is by trackId so a task matches the
 * SoundInfo it was built from. downloadStatus uses 1 running, 2 paused, 3 failed, 4 completed, and
 * every exit path of run() sets one of these and, when there is a DownloadHandler, tells the UI and saves
 * the row.
 */
public class DownloadTask extends SoundInfo implements Runnable {
	/**
	 * Set from DownloadHandler.getCurrentInstance() at the start of run(); its appContext is used
	 * to check connectivity after an IOException.
	 */
	private DownloadHandler downloadHandler = null;
	/**
	 * Table handler taken from downloadHandler; status changes are saved through it with
	 * updateSoundRecord, and handleDownloadFailed skips that save while it is still null.
	 */
	private DownloadTableHandler downloadTableHandler = null;
	/**
	 * Client from MyApplication, set in run() before any request and reused by retryDownload.
	 */
	private HttpClient httpclient = null;
	/**
	 * Output file kept between the read in run() and a retry; run() opens it only when null, and
	 * both streaming paths close it and reset it to null afterwards.
	 */
	private RandomAccessFile saveFile = null;
	/**
	 * Constructors set it to true; run() re-queries the size only while it is true, and checks it
	 * again before sending the request and before each read.
	 */
	public volatile boolean isRunning;
	/**
	 * Bytes of this track on disk: the file length found at start plus the bytes written during
	 * this run.
	 */
	public long downloaded;
	public int downloadId;
	// 1 下载中, 2 暂停, 3 失败, 4 完成
	public volatile int downloadStatus;
	/**
	 * Cancelled with interruption on pause and failure.
	 */
	public volatile Future future;
	/**
	 * Keeps getDownloadPercent from starting a second size lookup while one is in flight; it is
	 * set before the lookup and cleared after it finishes.
	 */
	private boolean isGetFileSize = false;
	
	public DownloadTask() {
		super();
	}
	
	/**
	 * A blank toTid gives trackId 0, which equals never matches; a null albumID becomes 0. url
	 * goes to playUrl64, the URL that is downloaded and hashed for the file name.
	 */
	public DownloadTask(ChildFeedModel model) {
		this.trackId = Utilities.isBlank(model.toTid)?0:Long.valueOf(model.toTid);
		this.title = model.title;
		this.playUrl32 =  model.mUrl;
		this.playUrl64 = model.url;
		this.duration = model.duration;
		this.plays_counts = model.playtimes;
		this.favorites_counts = model.likes;
		this.nickname = model.toNickName;
		this.albumId = model.albumID == null ? 0 : model.albumID;
		this.albumName = model.albumName;
		this.uid = model.toUid;
		this.downloaded = 0;
		this.comments_counts = model.comments;
		// not playing
		this.is_playing = false;
		this.isRunning = true;
	}
	
	/**
	 * The only constructor besides the SoundInfo one that copies the small cover, album cover and
	 * avatar paths; duration is cast to long.
	 */
	public DownloadTask(HotSoundModel model) {
		this.trackId = model.id;
		this.title = model.title;
		this.playUrl32 = model.play_path_32;
		this.playUrl64 = model.play_path_64;
		this.duration = (long) model.duration;
		this.create_at = model.createdAt;
		this.plays_counts = model.plays_counts;
		this.favorites_counts = model.favorites_counts;
		this.nickname = model.nickname;
		this.orderNum = model.order_num;
		this.albumId = model.album_id;
		this.albumName = model.album_title;
		this.uid = model.uid;
		this.comments_counts = model.comments_counts;
		this.downloaded = 0;
		this.coverSmall = model.coverSmall;
		this.albumCoverPath = model.album_cover_path_86;
		this.userCoverPath = model.avatar_path;
		// not playing
		this.is_playing = false;
		this.isRunning = true;
	}
	
	/**
	 * downloaded restarts at 0 even when model is itself a DownloadTask; run() restores it from
	 * the length of the file on disk.
	 */
	public DownloadTask(SoundInfo model) {
		this.trackId = model.trackId;
		this.title = model.title;
		this.playUrl32 = model.playUrl32;
		this.playUrl64 = model.playUrl64;
		this.duration = model.duration;
		this.create_at = model.create_at;
		this.plays_counts = model.plays_counts;
		this.favorites_counts = model.favorites_counts;
		this.nickname = model.nickname;
		this.orderNum = model.orderNum;
		this.albumId = model.albumId;
		this.albumName = model.albumName;
		this.uid = model.uid;
		this.downloaded = 0;
		this.comments_counts = model.comments_counts;
		this.albumCoverPath = model.albumCoverPath;
		this.coverSmall = model.coverSmall;
		this.userCoverPath = model.userCoverPath;
		// not playing
		this.is_playing = false;
		this.isRunning = true;
	}
	
	/**
	 * Maps playtimes, likes and comments onto the count fields and copies no cover paths.
	 */
	public DownloadTask(SoundModel model) {
		this.trackId = model.trackId;
		this.title = model.title;
		this.playUrl32 = model.playUrl32;
		this.playUrl64 = model.playUrl64;
		this.duration = model.duration;
		this.create_at = model.createdAt;
		this.plays_counts = model.playtimes;
		this.favorites_counts = model.likes;
		this.nickname = model.nickname;
		this.orderNum = model.orderNum;
		this.albumId = model.albumId;
		this.albumName = model.albumTitle;
		this.uid = model.uid;
		this.downloaded = 0;
		this.comments_counts = model.comments;
		// not playing
		this.is_playing = false;
		this.isRunning = true;
	}
	
	/**
	 * Integer percent: e.g. downloaded 512000 of filesize 2048000 gives 512000*100/2048000 = 25;
	 * it stays 0 while filesize is unknown, and a background lookup may fill filesize in for a
	 * later call.
	 */
	public int getDownloadPercent() {
		//已有下载数据但还没拿到文件大小时，在后台重新获取文件大小
		if(filesize <= 0 && downloaded > 0 && !isGetFileSize){
			new AsyncTask<Void, Void, Void>(){
				protected void onPreExecute() {
					isGetFileSize = true;
				};
				@Override
				protected Void doInBackground(Void... params) {
					filesize = RequestBean.netGetFileLength(playUrl64, MyApplication.getInstance());
					return null;
				}
				
				protected void onPostExecute(Void result) {
					isGetFileSize = false;
				};
			}.execute();
		}
		// Multiplying by 100 before dividing, in long arithmetic, keeps the percent from
		// truncating to 0 before the last byte.
		return (int) (filesize > 0 ? (downloaded * 100 / filesize) : 0);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		// Any SoundInfo with the same nonzero trackId counts as equal, so a list of tasks can be
		// searched with a plain SoundInfo; the DownloadTask test is already covered because
		// DownloadTask extends SoundInfo.
		if ((obj instanceof SoundInfo || obj instanceof DownloadTask)) {
			if (((SoundInfo) obj).trackId != 0
					&& ((SoundInfo) obj).trackId == this.trackId) {
				return true;
			} 
		}
		return false;
	}

	@Override
	public void run() {
		downloadHandler = DownloadHandler.getCurrentInstance();
		if (downloadHandler == null) {
			handleDownloadFailed();
			return;
		} else {
			downloadTableHandler = downloadHandler.downloadTableHandler;
		
			MyApplication myApp = MyApplication.getInstance();
			if (downloadTableHandler == null || myApp == null) {
				handleDownloadFailed();
				return;
			} else {
				//开始下载之前再次获取这首音频的大小
				if(isRunning){
					// Skipped while paused, because a paused task returns before any request.
					filesize =  RequestBean.netGetFileLength(playUrl64, myApp);
				}
				httpclient = myApp.getHttpClient();
				try {
					String iconFolder = AppConstants.DOWNLOAD_DIR;
					ToolUtil.createAppDirectory();
					// Same name that retryDownload builds, so a later run finds the partial data
					// and resumes from it.
					File mp3File = new File(iconFolder, ToolUtil.md5(playUrl64));
					

					long downloadedLength = 0;
					if (mp3File.exists()) {
						downloadedLength = mp3File.length();
						// A file at or beyond the known size is deleted and the track starts again
						// at byte 0; e.g. filesize 1000 with 1000 bytes on disk restarts from 0.
						if (filesize > 0 && mp3File.length() >= filesize) {
							mp3File.delete();
							downloadedLength = 0;
						}
						downloaded = downloadedLength;
						// Saves the progress restored from disk before the pause check, so a
						// paused row still shows how far it got.
						downloadTableHandler.updateSoundRecord(this);
					}

					if (!isRunning) {
						downloadStatus = 2;
						DownloadHandler.getCurrentInstance().informUI(2, this);
						downloadTableHandler.updateSoundRecord(DownloadTask.this);
						if (future != null) future.cancel(true);
						return;
					}
				
					long availableSpace = MemorySpaceUtil.getAvailableExternalMemorySize();
					// Compares the whole track size, not just the remaining bytes, with free
					// space, and also stops when free space reads as zero or less.
					if (availableSpace <= 0 || filesize >= availableSpace) {
						downloadStatus = 2;
						DownloadHandler.getCurrentInstance().informUI(2, this);
						downloadTableHandler.updateSoundRecord(DownloadTask.this);
						if (future != null) future.cancel(true);
						// Pauses every other download too before telling the user through the
						// dialog.
						downloadHandler.pauseAllDownload();
						createNotEnoughSpaceDialog();
						return;
					}
					downloadStatus = 1;
					DownloadHandler.getCurrentInstance().informUI(1, this);
					downloadTableHandler.updateSoundRecord(DownloadTask.this);
					HttpGet get = new HttpGet(playUrl64);
					// 设置Http协议头的断点信息
					get.addHeader("Range", String.format("bytes=%d-", downloadedLength));
					get.addHeader("Connection", "close");
					
					// Catches a pause requested while the status was being reported and saved.
					if (!isRunning) {
						downloadStatus = 2;
						DownloadHandler.getCurrentInstance().informUI(2, this);
						downloadTableHandler.updateSoundRecord(DownloadTask.this);
						return;
					} else {
						long contentLength = 0l, readLength = 0;
						HttpResponse response = httpclient.execute(get);// 开始下载
						// 200 gives the size from Content-Length; 206 takes the total after the
						// slash in Content-Range, e.g. "bytes 4096-9999/10000" gives 10000; any
						// other status leaves 0 and fails below.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							// 返回200表示全部下载
							String lenStr = response.getFirstHeader("Content-Length").getValue();
							contentLength = (lenStr != null && !"".equalsIgnoreCase(lenStr)) ? Long.valueOf(lenStr) : 0;
						} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
							String lenStr = response.getFirstHeader("Content-Range").getValue();
							// 返回206表示部分下载
							contentLength = (lenStr != null && !"".equalsIgnoreCase(lenStr)) ? Long.valueOf(lenStr.substring(lenStr.lastIndexOf("/") + 1)) : 0;
						}
						
						//获取不到文件大小时按下载失败处理
						if (contentLength <= 0) {
							get.abort();
							handleDownloadFailed();
							return;
						}
						// the answer gives the size when the lookup before the download did not
						if (filesize <= 0) filesize = contentLength;
						
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							BufferedInputStream bis = new BufferedInputStream(entity.getContent(), 2048);
							if (ToolUtil.createDirectory(iconFolder)) {
								if (saveFile == null) {
									String fileName = new StringBuilder(iconFolder)
															.append("/")
															.append(ToolUtil.md5(playUrl64))
															.toString();
									// Mode "rwd" writes file content to storage synchronously on
									// each write.
									saveFile = new RandomAccessFile(fileName, "rwd");
								}
								// Writing continues at the end of the file, matching the Range
								// offset taken from its length.
								saveFile.seek(saveFile.length());
								byte[] bArr = new byte[2048];
								int size = 0;
								long update = 0;
								while (isRunning && (readLength = bis.read(bArr, 0, 2048)) > 0) {
									 saveFile.write(bArr, 0, (int)readLength);
									 size += readLength;
									 update += readLength;
									 downloaded = downloadedLength + size;
									 // update*100 >= filesize fires about every 1%, e.g. for
									 // filesize 1000000 after each 10000 bytes, rounded up to
									 // whole reads; from 98% on it fires after every read.
									 if (update*100 >= filesize  || getDownloadPercent() >= 98) {	// 每下载约1%或进度达到98%后通知界面更新进度
										 DownloadHandler.getCurrentInstance().informUI(1, this);
										 update = 0;
									 }
								}
								// Only an exact byte match counts as complete; a stopped loop or a
								// short stream ends as paused and keeps its bytes for the next
								// Range request.
								if (downloaded == filesize) {
									handleDownloadCompleted();
								} else {
									handleDownloadPause();
								}
								
								if (saveFile != null) {
									saveFile.close();
									saveFile = null;
								}
								bis.close();
								get.abort();
							} else {
								handleDownloadFailed();
							}
						} else {
							handleDownloadFailed();
						}
					}
				} catch (ClientProtocolException e) {
					handleDownloadFailed();
				} catch (ConnectTimeoutException e) {
					// Timeouts retry with whatever file is already open, possibly mid-stream.
					retryDownload(saveFile);
				} catch (SocketTimeoutException e) {
					retryDownload(saveFile);
				} catch (IOException e) {
					// 判断是否有网络
					ConnectivityManager manager = (ConnectivityManager) downloadHandler.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = manager.getActiveNetworkInfo();
					if (info != null && info.isConnected()){
						handleDownloadFailed();
					} else {
						handleDownloadPause();
					}
				} catch (Throwable e) {
					e.printStackTrace();
					handleDownloadFailed();
				}
			}
		}
	}

	private void handleDownloadFailed() {
		downloadStatus = 3;//失败
		// run() also fails here when there is no DownloadHandler or no table handler
		if (DownloadHandler.getCurrentInstance() != null) DownloadHandler.getCurrentInstance().informUI(3 ,this);
		if (downloadTableHandler != null) downloadTableHandler.updateSoundRecord(this);
		if (future != null) future.cancel(true);
	}
	/**
	 * Called only after run() has set downloadTableHandler.
	 */
	private void handleDownloadPause() {
		downloadStatus = 2;
		DownloadHandler.getCurrentInstance().informUI(2, this);
		downloadTableHandler.updateSoundRecord(this);
		if (future != null) future.cancel(true);
	}
	
	/**
	 * Unlike pause and failure, completion leaves future uncancelled.
	 */
	private void handleDownloadCompleted() {
		downloadStatus = 4;
		DownloadHandler.getCurrentInstance().informUI(4, this);
		downloadTableHandler.updateSoundRecord(this);
	}
	
	/**
	 * Opens the same MD5-named file when none is passed. It checks neither the size again nor free
	 * space, and its own timeouts land in the IOException branch, so one run retries at most once.
	 */
	private void retryDownload(RandomAccessFile saveFile) {
		try {
			if (saveFile == null) {
				String fileName = new StringBuilder(AppConstants.DOWNLOAD_DIR)
						.append("/").append(ToolUtil.md5(playUrl64)).toString();
				saveFile = new RandomAccessFile(fileName, "rwd");
			}

			long downloadedLength = 0;
			downloadedLength = saveFile.length();
			// Unlike run(), a file longer than filesize is cut in place and one of exactly
			// filesize counts as done; e.g. 1200 bytes for filesize 1000 restarts at 0.
			if (filesize > 0) {
				if (downloadedLength > filesize) {
					saveFile.setLength(0);
					downloadedLength = 0;
				} else if (downloadedLength == filesize) {
					handleDownloadCompleted();
					return;
				}
			}
			downloaded = downloadedLength;
			downloadTableHandler.updateSoundRecord(this);
			HttpGet get = new HttpGet(playUrl64);
			// 设置Http协议头的断点信息
			get.addHeader("Range", String.format("bytes=%d-", downloadedLength));
			get.addHeader("Connection", "close");
			if (!isRunning) {
				handleDownloadPause();
				return;
			} else {
				long contentLength = 0l, readLength = 0;
				HttpResponse response = httpclient.execute(get);// 开始下载
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 返回200表示全部下载
					String lenStr = response.getFirstHeader("Content-Length")
							.getValue();
					contentLength = (lenStr != null && !"".equalsIgnoreCase(lenStr)) ? Long
							.valueOf(lenStr) : 0;
				} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
					String lenStr = response.getFirstHeader("Content-Range")
							.getValue();
					// 返回206表示部分下载
					contentLength = (lenStr != null && !"".equalsIgnoreCase(lenStr)) ? Long
							.valueOf(lenStr.substring(lenStr.lastIndexOf("/") + 1))
							: 0;
				}
				// 获取不到文件大小时按下载失败处理
				if (contentLength <= 0) {
					get.abort();
					handleDownloadFailed();
					return;
				}
				if (filesize <= 0) filesize = contentLength;
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					BufferedInputStream bis = new BufferedInputStream(
							entity.getContent(), 2048);
					if (ToolUtil.createDirectory(AppConstants.DOWNLOAD_DIR)) {
						// Seeks to the same offset that was sent in the Range header.
						saveFile.seek(downloadedLength);
						byte[] bArr = new byte[2048];
						int size = 0;
						long update = 0;
						while (isRunning
								&& (readLength = bis.read(bArr, 0, 2048)) > 0) {
							saveFile.write(bArr, 0, (int) readLength);
							size += readLength;
							update += readLength;
							downloaded = downloadedLength + size;
							if (update * 100 >= filesize
									|| getDownloadPercent() >= 98) { // 每下载约1%或进度达到98%后通知界面更新进度
								DownloadHandler.getCurrentInstance().informUI(
										1, this);
								update = 0;
							}
						}
						if (downloaded == filesize) {
							handleDownloadCompleted();
						} else {
							handleDownloadPause();
						}
						if (saveFile != null) {
							saveFile.close();
							// the field may hold the same file, which the next run must not reuse
							this.saveFile = null;
						}
						bis.close();
						get.abort();
					} else {
						handleDownloadFailed();
					}
				}
			}
		} catch (ClientProtocolException e) {
			handleDownloadFailed();
		} catch (IOException e) {
			// 判断是否有网络
			ConnectivityManager manager = (ConnectivityManager) downloadHandler.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				handleDownloadFailed();
			} else {
				handleDownloadPause();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			handleDownloadFailed();
		}
	}
	
	/**
	 * Runs on the top activity's UI thread because run() is on a worker thread; mTopActivity is
	 * checked again inside, since it may be cleared before the Runnable runs. The user gets a
	 * notification and, if an activity is still on top, a one-button alert.
	 */
	private void createNotEnoughSpaceDialog(){
		if (MyApplication.mTopActivity != null) {
			MyApplication.mTopActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyApplication myApp = MyApplication.getInstance();
					if (myApp != null) {
						ToolUtil.makeDownloadNotification(myApp, "提示", "温馨提示", "磁盘空间不足, 请释放空间再继续下载",
								4);
						if (MyApplication.mTopActivity != null) {
							AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);
							builder.setTitle("温馨提示")
									.setMessage("磁盘空间不足, 请释放空间再继续下载")
									.setPositiveButton("知道了",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
							builder.create().show();
						}
					}
				}
			});
		}
	}
}
