/*
 * Shows network or local images in ImageViews and prefetches images into a download directory. It
 * looks in a memory LRU keyed by url (or url plus width and height), then a disk LRU, then a
 * permanent download directory, then local DCIM paths, and finally the network. Callers get the
 * single instance from from(); displayImage serves memory hits at once and otherwise pushes an
 * ImageRef onto a capped stack. One HandlerThread worker takes one ref at a time and posts its
 * result to a handler on the thread that built the instance, which applies the bitmap if the view
 * still carries the url as its tag. mImageLoaderIdle, mRequestQueue and isFromNet are shared by
 * both threads and drive that hand-off.
 */
package com.ximalaya.subting.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.view.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * 图片缓存类
 * 
 */
public class ImageManager {
	/**
	 * 图片内存缓存
	 */
	public LruCache<String, Bitmap> mMemoryCache;

	/**
	 * 图片磁盘缓存
	 */
	public DiskLruCache mDiskCache;
	
	/**
	 * 图片大小阈值，超过时按2倍采样解码
	 */
	private int bitmapSizeMax = 1600000;

	/**
	 * 本地缓存文件夹
	 */
	private static final String DOWNLOAD_CACHE_DIR = AppConstants.CACHE_DIR;
	
	/**
	 * Single instance, created lazily by from().
	 */
	private static ImageManager imageManager = null;

	/**
	 * 缓存文件夹的名字
	 */
	private static final String DISK_CACHE_SUBDIR = "thumbnails";

	/**
	 * 分配的磁盘缓存空间大小
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20;
	/**
	 * Application context used to build the instance and to reach the shared HTTP client.
	 */
	private static MyApplication myapp = null;

	/**
	 * Sizes the memory cache from the per-app heap class in megabytes, defaulting to 32 if the
	 * lookup fails and capping it at 32, so the cache gets at most 32 MB / 8 = 4 MiB (4,194,304
	 * bytes); a 24 MB class gives 3 MiB.
	 */
	private ImageManager(Context context) {
		int memClass = 32;
		try {
			memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		} catch (Exception e) {
			
		}

		if (memClass > 32) {
			memClass = 32;
		}

		int memoryCacheSize = 1024 * 1024 * memClass / 8;
		// 分配可用内存的8分之1

		mMemoryCache = new LruCache<String, Bitmap>(memoryCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Charges each entry its pixel bytes so the limit is in bytes, e.g. a 100×100
				// ARGB_8888 bitmap has 400 row bytes and costs 40,000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

		File diskCacheDir = DiskLruCache.getDiskCacheDir(context, DISK_CACHE_SUBDIR);
		// Disk LRU in the "thumbnails" cache subfolder, capped at 20 MiB (20,971,520 bytes); the
		// worker writes non-permanent network results here.
		mDiskCache = DiskLruCache.openCache(context, diskCacheDir, DISK_CACHE_SIZE);
	}
	
	/**
	 * Builds the singleton on the application context, falling back to MyApplication.getInstance()
	 * when context is null; later calls ignore their context and return the same instance.
	 */
	public static ImageManager from(Context context) {
		if(myapp == null) {
			if(context != null) {
				myapp = (MyApplication) context.getApplicationContext();
			} else {
				myapp = MyApplication.getInstance();
			}
		}
		if (imageManager == null) {
			synchronized (ImageManager.class) {
				imageManager = new ImageManager(myapp);
			}
		}
		return imageManager;
	}

	/**
	 * 加载Bitmap从网上
	 * 
	 * @param url
	 */
	public void downLoadBitmap(String url) {
		if(!TextUtils.isEmpty(url)) {
			// The ref has no view and zero size, so the worker stores the full-size image in the
			// download directory and posts no reply.
			queueImage(new ImageRef(null, url, -1));
		}
	}

	/**
	 * 显示图片
	 * 
	 * @param imageView
	 *            需要显示的View
	 * @param url
	 *            图片的下载路径
	 * @param resid
	 *            图片显示错误或者缺省时显示的图片ID，若小于0则不显示
	 */
	public void displayImage(ImageView imageView, String url, int resid) {
		displayImage(imageView, url, resid, false);
	}
	/**
	 * 显示图片
	 * 
	 * @param imageView
	 *            需要显示的View
	 * @param url
	 *            图片的下载路径
	 * @param resid
	 *            图片显示错误或者缺省时显示的图片ID，若小于0则不显示
	 * @param isSavePermanent 是否需要指定长期保存
	 */
	public void displayImage(ImageView imageView, String url, int resid, boolean isSavePermanent) {
		if(imageView == null)
			return;
		
		// 如果请求的路径已经是当前的路径时，直接返回
		if(imageView.getTag() != null && imageView.getTag().toString().equals(url))
			return;
		
		// With a default_in_src tag the placeholder becomes the image; otherwise it becomes the
		// background only if none is set, and the old image is cleared unless the view shows
		// images as its background.
		if (resid >= 0) {
			if(imageView.getTag(R.id.default_in_src)!=null){
				imageView.setImageDrawable(imageView.getResources().getDrawable(resid));
			}else{
				if (imageView.getBackground() == null) {
					imageView.setBackgroundResource(resid);
				}
				if(imageView.getTag(R.id.show_in_backGround) == null){
					imageView.setImageDrawable(null);//清除原图
				}
			}
		}
		
		if (url == null || url.equals("")) {
			return;
		}

		// The reply handler compares against this tag to skip views since reused for another url,
		// and the duplicate check above reads it.
		imageView.setTag(url);
		Bitmap bitmap = mMemoryCache.get(url);

		if (bitmap == null) {
			// Falls back to the permanent download directory, decoding the file synchronously on
			// the calling thread; the disk LRU is only consulted by the worker.
			bitmap = loadBitmapFromDownLoadCache(url);
		}
		
		if (bitmap != null) {
			imageView.setImageDrawable(null);//清除原图
			setImageBitmap(imageView, bitmap, true);
		} else {
			// Width and height stay 0, so the worker caches the result under the bare url.
			queueImage(new ImageRef(imageView, url, resid, isSavePermanent));
		}

	}

	/**
	 * 显示图片
	 * 
	 * @param imageView
	 *            需要显示的View
	 * @param url
	 *            图片的下载路径
	 * @param resid
	 *            图片显示错误或者缺省时显示的图片ID，若小于0则不显示
	 * @param width
	 *            指定返回图片的宽度
	 * @param height
	 *            指定返回图片的高度
	 */
	public void displayImage(ImageView imageView, String url, int resid, int width, int height) {
		displayImage(imageView, url, resid, width, height, false);
	}


	/**
	 * 显示图片
	 * 
	 * @param imageView
	 *            需要显示的View
	 * @param url
	 *            图片的下载路径
	 * @param resid
	 *            图片显示错误或者缺省时显示的图片ID，若小于0则不显示
	 * @param width
	 *            指定返回图片的宽度
	 * @param height
	 *            指定返回图片的高度
	 */
	public void displayImage(ImageView imageView, String url, int resid, int width, int height, boolean isSavePermanent) {
		if(imageView == null)
			return;
		
		// Unlike the four-argument form, this one neither skips a repeated url nor clears the
		// current image; it only sets the placeholder as background when none exists.
		if (resid >= 0 && imageView.getBackground() == null) {
			imageView.setBackgroundResource(resid);
		}
		
		if (url == null || url.equals("")) {
			return;
		}

		imageView.setTag(url);
		// Sized images are keyed as url followed by width and height, so ".../a.jpg" at 120×90
		// becomes ".../a.jpg12090"; the download directory is not checked here.
		Bitmap bitmap = mMemoryCache.get(url + width + height);
		if (bitmap != null) {
			setImageBitmap(imageView, bitmap, true);
		} else {
			queueImage(new ImageRef(imageView, url, resid, width, height, isSavePermanent));
		}
	}


	/**
	 * 图片加入到下载队列
	 * 
	 * @param imageRef
	 *            图片信息
	 */
	public synchronized void queueImage(ImageRef imageRef) {

		// Only the latest request per view stays pending. View-less download refs are all kept.
		Iterator<ImageRef> iterator = mImageQueue.iterator();
		while (iterator.hasNext()) {
			ImageRef iRef = iterator.next();
			if (imageRef.imageView != null && iRef.imageView == imageRef.imageView) {
				iterator.remove();
			}
		}

		// remove(0) drops the bottom of the stack, i.e. the oldest entries; pop serves the newest
		// first. A dropped view loses its url tag, so that showing the same url in it loads again.
		while (mImageQueue.size() > mImageQueueMaxSize) {
			ImageRef dropped = mImageQueue.remove(0);
			if (dropped.imageView != null) dropped.imageView.setTag(null);
		}

		mImageQueue.push(imageRef);

		sendRequest();
	}

	/**
	 * The worker thread starts on first use. Only one ref is in flight at a time, guarded by
	 * mImageLoaderIdle. Called from the UI thread and from the image_loader thread, hence the lock.
	 */
	private synchronized void sendRequest() {
		if (mImageLoaderHandler == null) {
			HandlerThread thread = new HandlerThread("image_loader");
			thread.start();
			mImageLoaderHandler = new ImageLoaderHandler(thread.getLooper());
		}

		if (mImageLoaderIdle && mImageQueue.size() > 0) {
			ImageRef mRef = mImageQueue.pop();
			Message message = mImageLoaderHandler.obtainMessage(MSG_REQUEST, mRef);
			mImageLoaderHandler.sendMessage(message);

			// Set back to true by the worker for view-less or null-url refs, or by the reply
			// handler, each of which then calls sendRequest to pop the next ref.
			mImageLoaderIdle = false;

			// Records in-flight refs in send order; since only one is in flight, the reply
			// handler's remove() yields the ref its bitmap belongs to.
			mRequestQueue.add(mRef);
		}
	}

	/***
	 * 设置Bitmap
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap, boolean defaultTransition) {
		boolean isTransition = defaultTransition;
		// A Boolean img_load_istran tag on the view overrides the caller's transition choice.
		if(imageView.getTag(R.id.img_load_istran)!=null){
			isTransition=((Boolean) imageView.getTag(R.id.img_load_istran)).booleanValue();
		}
		// 需要时显示图片渐变动画，RoundedImageView除外
		if (isTransition  && !(imageView instanceof RoundedImageView)) {
			// Cross-fades from a transparent layer to the bitmap over 300 ms, into the background
			// instead of the image when the view has a show_in_backGround tag.
			TransitionDrawable drawable = new TransitionDrawable(new Drawable[] { new ColorDrawable(android.R.color.transparent), new BitmapDrawable(bitmap) });
			drawable.setCrossFadeEnabled(true);
			if(imageView.getTag(R.id.show_in_backGround) == null){
				imageView.setImageDrawable(drawable);
			}else{
				imageView.setBackgroundDrawable(drawable);
			}
			drawable.startTransition(300);
		} else {
			if(imageView.getTag(R.id.show_in_backGround) == null){
				imageView.setImageBitmap(bitmap);
			}else{
				imageView.setBackgroundDrawable(new BitmapDrawable(bitmap));
			}
		}
	}

	/**
	 * 从缓存目录中读Bitmap
	 * 
	 * @param url
	 *            图片路径
	 * @return 从缓存目录中读出的Bitmap
	 */
	private Bitmap loadBitmapFromDownLoadCache(String url) {
		// Null when storage is unavailable, the url has no '.', the file is missing, or decoding
		// runs out of memory; the file is decoded at full size with no sampling.
		String fileName = getSavePermanentPath(url);
		Bitmap bitmap = null;
		if (!TextUtils.isEmpty(fileName)) {
			try {
				File file = new File(fileName);
				if (file.exists()) {

					bitmap = BitmapFactory.decodeFile(fileName);

				}
			} catch (OutOfMemoryError e) {
			}
		}
		return bitmap;
	}
	
	/**
	 * Removes only the download-directory copy; memory and disk LRU entries for the url stay.
	 */
	public void deleteBitmapFromDownloadCache(String url) {
		String fileName = getSavePermanentPath(url);
		if (! TextUtils.isEmpty(fileName)) {
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
			}
		}
	}


	/**
	 * 清除下载的缓存图片
	 */
	public void clearDownloadCache() {
		// Clears the whole download directory, only when the storage check passes; the memory and
		// disk LRU caches are untouched.
		if (StorageUtils.isInternalSDcardAvaliable()) {
			DiskLruCache.clearCache(new File(DOWNLOAD_CACHE_DIR));
		}
	}

	/**
	 * Worker path for view-less refs: returns when no path can be built or the file exists, else
	 * reuses a cached bitmap or downloads one and writes it to the permanent path. Width or height
	 * 0 selects the bare-url key and skips cropping.
	 */
	private void downLoadBitmap(String urlPath,int width,int height) throws FileNotFoundException,
	IOException {
		String fileName = getSavePermanentPath(urlPath);
		if (TextUtils.isEmpty(fileName)) {
			return;
		}
		File file = new File(fileName);
		if(file.exists())
			return;
		
		Bitmap bitmap = null;
		if(width==0 || height==0){
			bitmap = mMemoryCache.get(urlPath);
		}else{
			bitmap = mMemoryCache.get(urlPath+width+height);
		}
		if (bitmap == null) {
			if(width==0 || height==0){
				bitmap = mDiskCache.get(urlPath);
			}else{
				bitmap = mDiskCache.get(urlPath+width+height);
			}
				
		}

		if (bitmap == null){
			byte[] data = loadByteArrayFromNetwork(urlPath);
			if (data != null) {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 1;
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				// Estimates decoded bytes at 4 per pixel: 800×600 gives 1,920,000 > 1,600,000, so
				// it decodes at half size, 400×300, while 600×600 gives 1,440,000 and stays full
				// size.
				if ((opt.outHeight * opt.outWidth * 4) > bitmapSizeMax){
					opt.inSampleSize = 2;
				}
				opt.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
				if(width!=0 && height!=0){
					// Crops and scales to exactly width×height, recycling the decoded input.
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				}
			}
		}
		saveBitmapPermanent(bitmap,urlPath);
	}
	/**
	 * Builds DOWNLOAD_CACHE_DIR + separator + md5 + extension, creating the directory on the way;
	 * null when storage is unavailable, urlPath is empty or has no '.'.
	 */
	private String getSavePermanentPath(String urlPath) {
		if(StorageUtils.isInternalSDcardAvaliable() && ! TextUtils.isEmpty(urlPath)) {
			String fileName = urlToFileName(urlPath);
			if (! TextUtils.isEmpty(fileName)) {
				File dir = new File(DOWNLOAD_CACHE_DIR);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				StringBuffer fileNameBuffer = new StringBuffer();
				fileNameBuffer.append(DOWNLOAD_CACHE_DIR);
				fileNameBuffer.append(File.separator);
				fileNameBuffer.append(fileName);
				
				return fileNameBuffer.toString();
			}
		}
		
		return null;
	}
	private void saveBitmapPermanent(Bitmap bitmap,String urlPath) throws FileNotFoundException,
	IOException {
		// Silently skipped when there is no bitmap, no disk cache, or no path for the url.
		if (bitmap != null && mDiskCache != null) {
			String fileName = getSavePermanentPath(urlPath);
			if (! TextUtils.isEmpty(fileName)) {
				mDiskCache.writeBitmapToFile(bitmap, fileName, urlPath);
			}
			
		}
	}
	/**
	 * 从网络中下载图片
	 * @param url
	 * @return 图片数据，失败时为null
	 */
	private byte[] loadByteArrayFromNetwork(String url) {
		// Executes a GET with the application's shared HTTP client and returns the whole entity
		// body; any exception leaves the result null.
		byte[] data = null;
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = myapp.getHttpClient().execute(get);
			HttpEntity entity = response.getEntity();
			data = EntityUtils.toByteArray(entity);
		} catch (Exception e) {
	
		}
		return data;
	}

	/**
	 * 从网上加载Bitmap
	 * 
	 * @param urlPath
	 *            图片路径
	 * @return Bitmap
	 */
	public final Bitmap getBitmapFromUrl(String urlPath) {
		// Blocks the calling thread on the network and decodes at full size, with no sampling and
		// no caching; null when download or decoding fails.
		Bitmap bitmap = null;
		byte[] data = loadByteArrayFromNetwork(urlPath);
		//解析bitmap
		if (data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}

	/**
	 * 将链接转换为缓存文件名（MD5加扩展名）
	 */
	public String urlToFileName(String url) {
		int index = url.lastIndexOf('.');
		if (index == -1) {
			return null;
		}else  {
			StringBuilder filenameBuilder = new StringBuilder();
			filenameBuilder.append(MD5.md5(url));
			filenameBuilder.append(url.substring(index));
			return filenameBuilder.toString();
		}
	}

	/** 下载模式 */
	private static final int MSG_REQUEST = 1;
	/**
	 * Posted by the worker to mImageManagerHandler with the loaded bitmap, or null, for each
	 * request that ends in a reply.
	 */
	private static final int MSG_REPLY = 2;
	private static final int MSG_STOP = 3;

	/** 图片获取消息 */
	private Handler mImageLoaderHandler;

	/** 图片缓存栈 */
	private Stack<ImageRef> mImageQueue = new Stack<ImageManager.ImageRef>();

	/** 图片缓存栈的最大值 */
	private int mImageQueueMaxSize = 30;

	/** 图片处理队列入口，线程启动，请求图片，获取图片完成都会引起该队列变化 */
	private Queue<ImageRef> mRequestQueue = new LinkedList<ImageRef>();

	/** 图片加载线程是否在工作状态 */
	private volatile boolean mImageLoaderIdle = true;
	
	/**
	 * Set on the worker when a bitmap came from a fresh decode (network, or a resized DCIM file),
	 * then read and reset by the reply handler to decide whether to fade in.
	 */
	private boolean isFromNet = false;

	/**
	 * Runs on the image_loader thread and handles one ref per MSG_REQUEST.
	 */
	class ImageLoaderHandler extends Handler {
		public ImageLoaderHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_REQUEST:
					Bitmap b = null;
					if (msg.obj != null && msg.obj instanceof ImageRef) {
						ImageRef imageRef = (ImageRef) msg.obj;
						
						String url = imageRef.url;

						// A null url releases the worker without a reply and moves on to the next
						// ref.
						if (url == null) {
							mRequestQueue.remove(imageRef);
							
							mImageLoaderIdle = true;
							sendRequest();
							
							break;
						}
						
						// 下载到本地缓存目录
						if(imageRef.imageView == null) {
							try {
								
								// View-less refs are prefetches: on success or failure the ref is
								// released and the next one sent, with no MSG_REPLY, keeping
								// mRequestQueue in step with replies.
								downLoadBitmap(url, imageRef.width, imageRef.height);
								mRequestQueue.remove(imageRef);
								
								mImageLoaderIdle = true;
								sendRequest();
								
								break;
							}catch (Exception e) {
								Logger.e("DOWNLOAD_BITMAP", e.getMessage());
								mRequestQueue.remove(imageRef);
								
								mImageLoaderIdle = true;
								sendRequest();
								
								break;
							}
						}

						// 从硬盘缓存中获取, under the key the ref's size gives, as it is stored below
						b = imageRef.width == 0 || imageRef.height == 0 ? mDiskCache.get(url) : mDiskCache.get(url + imageRef.width + imageRef.height);
						// Disk hits are copied into memory only if that key is still empty, so an
						// existing entry is not replaced.
						if (b != null) {
							if(imageRef.width == 0 || imageRef.height == 0) {
								if (mMemoryCache.get(url) == null) {
									mMemoryCache.put(url, b);
								}
							}else {
								if (mMemoryCache.get(url + imageRef.width + imageRef.height) == null) {
									mMemoryCache.put(url + imageRef.width + imageRef.height, b);
								}
							}
						}
						
						// 从本地DCIM图片文件获取，尺寸较大时采样解码
						if (b == null && url.toLowerCase().contains("dcim")) {
							// Urls containing "dcim" are read as local file paths, with the same
							// bounds-then-sample decode as network images.
							BitmapFactory.Options opt = new BitmapFactory.Options();
							opt.inSampleSize = 1;
							opt.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(url, opt);
							if ((opt.outHeight * opt.outWidth * 4) > bitmapSizeMax){
								opt.inSampleSize = 2;
							}
							opt.inJustDecodeBounds = false;
							b = BitmapFactory.decodeFile(url, opt);
							
							if(imageRef.width != 0 && imageRef.height != 0) {
								b = ThumbnailUtils.extractThumbnail(b, imageRef.width, imageRef.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
								isFromNet = true;
							}
							if(b!=null){
								if(imageRef.width != 0 && imageRef.height != 0) {
									if(mMemoryCache.get(url + imageRef.width + imageRef.height)==null){
										mMemoryCache.put(url + imageRef.width + imageRef.height, b);
									}
								}else {
									if(mMemoryCache.get(url)==null){
										mMemoryCache.put(url, b);
									}
								}
							}
						}
						if (b == null) {
							// Next the download directory, found by the bare url's file name even
							// for sized refs, then promoted to memory under the ref's key.
							b = loadBitmapFromDownLoadCache(url);
							if(b != null) {
								if(imageRef.width == 0 || imageRef.height == 0) {
									if(mMemoryCache.get(url) == null){
										mMemoryCache.put(url, b);
									}
								}else {
									if(mMemoryCache.get(url + imageRef.width + imageRef.height)==null){
										mMemoryCache.put(url + imageRef.width + imageRef.height, b);
									}
								}
							}
						}
						// 从网上获取
						if (b == null) {
							// Out-of-memory errors are swallowed and other exceptions logged, so
							// the reply below is still posted.
							try {
								try {
									byte[] data = loadByteArrayFromNetwork(url);
									if (data != null) {
										BitmapFactory.Options opt = new BitmapFactory.Options();
										opt.inSampleSize = 1;
										opt.inJustDecodeBounds = true;
										BitmapFactory.decodeByteArray(data, 0, data.length, opt);
										if ((opt.outHeight * opt.outWidth * 4) > bitmapSizeMax){
											opt.inSampleSize = 2;
										}
										opt.inJustDecodeBounds = false;
										b = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
										if(imageRef.width != 0 && imageRef.height != 0) {
											b = ThumbnailUtils.extractThumbnail(b, imageRef.width, imageRef.height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
										}
										if(b != null && url != null){
											if(imageRef.width != 0 && imageRef.height != 0) {
												// With isSavePermanent the bitmap goes to the
												// download directory instead of the disk LRU; memory
												// receives it in both cases.
												if(imageRef.isSavePermanent){
													saveBitmapPermanent(b,url);
												}else{
													mDiskCache.put(url + imageRef.width + imageRef.height, b);
												}
												mMemoryCache.put(url + imageRef.width + imageRef.height, b);
											}else {
												if(imageRef.isSavePermanent){
													saveBitmapPermanent(b,url);
												}else{
													mDiskCache.put(url, b);
												}
												mMemoryCache.put(url, b);
											}
											isFromNet = true;
										}
									}
								}catch(OutOfMemoryError e){
									
								}
							}catch (Exception e) {
								Logger.log("MSG_REQUEST:" + e.toString());
							}
						}
					}

					// Every MSG_REQUEST that did not break out above posts one reply, with b null
					// when all sources failed.
					if (mImageManagerHandler != null) {
						Message replyMessage = mImageManagerHandler.obtainMessage(MSG_REPLY, b);
						mImageManagerHandler.sendMessage(replyMessage);
					}
					break;
				case MSG_STOP:
					Looper.myLooper().quit();
					break;
				}
			}

		}
	}

	/**
	 * Created with no Looper argument, so it binds to the thread running the constructor, normally
	 * the UI thread via from(); that thread needs a Looper.
	 */
	private Handler mImageManagerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
				case MSG_REPLY:
					// Removes the head of mRequestQueue, which is the ref this reply answers.
					ImageRef imageRef = mRequestQueue.remove();
					if (imageRef != null && imageRef.imageView != null 
							&& imageRef.imageView.getTag() != null
							&& imageRef.url != null) {
						if (msg.obj instanceof Bitmap && msg.obj != null) {
							Bitmap bitmap = (Bitmap) msg.obj;
							// 判断图片对应的View是否被重用
							if (imageRef.url.equals((String)imageRef.imageView.getTag())) {
								setImageBitmap(imageRef.imageView, bitmap, isFromNet);
								isFromNet = false;
							}
						}else {
							// With no bitmap the tag is cleared, so the duplicate-url check in
							// displayImage lets a retry through.
							imageRef.imageView.setTag(null);
						}
					}
					break;
				}
			}

			// Whatever the message, the worker is marked idle and the next pending ref is sent.
			mImageLoaderIdle = true;
			if (mImageLoaderHandler != null) {
				sendRequest();
			}
		}
	};

	/**
	 * Drops pending refs only; a request already sent to the worker still completes and replies.
	 */
	public void stop() {
		mImageQueue.clear();
	}

	/**
	 * 图片引用类
	 * 
	 */
	class ImageRef {
		/** 显示图片的View */
		ImageView imageView = null;
		/** 图片的路径 */
		String url = null;
		/** 图片显示错误或者缺省时显示的图片ID，若小于0则不显示 */
		int resId = 0;
		/** 缩图宽度 */
		int width = 0;
		/** 缩图高度 */
		int height = 0;
		
		/**
		 * When true, network results go to the permanent download directory instead of the disk
		 * LRU.
		 */
		boolean isSavePermanent = false;

		/**
		 * Width and height stay 0 here, which selects the bare-url cache keys and full-size
		 * decoding.
		 */
		ImageRef(ImageView imageView, String url, int resId) {
			this.imageView = imageView;
			this.url = url;
			this.resId = resId;
		}

		ImageRef(ImageView imageView, String url, int resId, int width, int height) {
			this.imageView = imageView;
			this.url = url;
			this.resId = resId;
			this.width = width;
			this.height = height;
		}
		
		ImageRef(ImageView imageView, String url, int resId, int width, int height,boolean isSave) {
			this.imageView = imageView;
			this.url = url;
			this.resId = resId;
			this.width = width;
			this.height = height;
			this.isSavePermanent = isSave;
		}
		ImageRef(ImageView imageView, String url, int resId, boolean isSave) {
			this.imageView = imageView;
			this.url = url;
			this.resId = resId;
			this.isSavePermanent = isSave;
		}
	}
}
