package com.ximalaya.subting.android.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.activity.setting.AlarmReceiver;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ToolUtil {

	/**
	 * Request code of the wake-up alarm's PendingIntent. The sleep timer uses 0, so the two
	 * alarms do not replace each other.
	 */
	public static final int REQUEST_CODE_WAKE_UP = 1;

	/**
	 * Minutes of the rows of R.array.sleep_delay_list; row 0 is the switch.
	 */
	private static final int[] DELAY_MINUTES = { 0, 10, 20, 30, 60, 90 };

	/**
	 * Changing the id makes a new channel; the user's settings for the old one do not carry over.
	 */
	private static final String CHANNEL_ID = "subting";

	/** Notification ids; 3 is the player's own notification. */
	private static final int NOTIFY_ID_PLAY = 1;
	private static final int NOTIFY_ID_ALARM = 2;

	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// The 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, giving 5.
		return (int) (dp * density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isConnectToNetwork(Context context) {
		// True for any connection, mobile or Wi-Fi.
		return NetworkUtils.getNetType(context) != -1;
	}

	/**
	 * The same digest as MD5.md5; download and cache files are named by it.
	 */
	public static String md5(String str) {
		return MD5.md5(str);
	}

	/**
	 * Creates the app's folders on the external storage, when it is mounted.
	 */
	public static void createAppDirectory() {
		// Without mounted storage no folder is made, so callers cannot count on them existing.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return;
		}
		createDirectory(AppConstants.DOWNLOAD_DIR);
		createDirectory(AppConstants.CACHE_DIR);
		createDirectory(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
		createDirectory(AppConstants.UPDATE_DIR);
	}

	/**
	 * True when the folder exists afterwards.
	 */
	public static boolean createDirectory(String path) {
		if (Utilities.isBlank(path)) {
			return false;
		}
		File dir = new File(path);
		// A folder that is already there is success; a plain file at the path makes mkdirs fail.
		if (dir.isDirectory()) {
			return true;
		}
		return dir.mkdirs();
	}

	/**
	 * A dialog that is set up but not shown yet.
	 */
	public static ProgressDialog createProgressDialog(Context context, int style,
			boolean indeterminate, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setProgressStyle(style);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		return dialog;
	}

	/**
	 * Seconds as "mm:ss"; the minutes go beyond 59 for long tracks.
	 */
	public static String formatTime(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		// Locale.US keeps ASCII digits; 3725 seconds gives "62:05".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * A duration in seconds as "mm:ss".
	 */
	public static String toTime(long seconds) {
		// The cast keeps the low 32 bits; a value past int range can turn negative and show as
		// 00:00.
		return formatTime((int) seconds);
	}

	/**
	 * The place reached in a track of the history, both values in seconds; "" when it was not
	 * kept.
	 */
	public static String toTimeForHistory(double listened, double duration) {
		// Zero or less means no position was kept.
		if (listened <= 0) {
			return "";
		}
		// Only a known duration caps the position: 200.7 of 180 shows "听至03:00".
		if (duration > 0 && listened > duration) {
			listened = duration;
		}
		// The cast drops fractions: 65.9 seconds shows 01:05.
		return "听至" + toTime((long) listened);
	}

	/**
	 * How long ago a time in milliseconds was: "刚刚", "5分钟前", "3小时前", "2天前", or the date
	 * beyond 30 days.
	 */
	public static String convertL2DFeed(long time) {
		// A time in the future gives a negative difference and reads as "刚刚".
		long diff = System.currentTimeMillis() - time;
		long minute = 60 * 1000L;
		long hour = 60 * minute;
		long day = 24 * hour;
		if (diff < minute) {
			return "刚刚";
		} else if (diff < hour) {
			return diff / minute + "分钟前";
		} else if (diff < day) {
			// Whole hours, rounded down: 7,500,000 ms is 2.08 hours, giving "2小时前".
			return diff / hour + "小时前";
		} else if (diff < 30 * day) {
			return diff / day + "天前";
		}
		// A new formatter each call, since SimpleDateFormat must not be shared between threads;
		// the date is in the device's time zone.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
	}

	/**
	 * GETs the URL through the app's HTTP client; null unless the answer is 200 with a body.
	 */
	public static byte[] loadByteArrayFromNetwork(String url) {
		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = MyApplication.getInstance().getHttpClient().execute(get);
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				// The body is read to its end so the client can release the connection for reuse.
				EntityUtils.consume(entity);
				return null;
			}
			return entity == null ? null : EntityUtils.toByteArray(entity);
		} catch (Exception e) {
			// Any failure, a bad URL or network error included, is logged and gives null.
			Logger.log(e);
			return null;
		}
	}

	/**
	 * Decodes the image and shrinks it to 32 KB or less.
	 */
	public static byte[] imageZoom32(byte[] data) {
		if (data == null) {
			return null;
		}
		// An undecodable array decodes to null, which the bitmap overload turns into null.
		return imageZoom32(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	/**
	 * JPEG bytes of the bitmap, 32 KB or less: the quality goes down first, then the size.
	 */
	public static byte[] imageZoom32(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		final int max = 32 * 1024;
		Bitmap current = bitmap;
		while (true) {
			byte[] data = null;
			// Qualities 90, 70, 50 and 30 are tried at each size.
			for (int quality = 90; quality >= 30; quality -= 20) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				current.compress(Bitmap.CompressFormat.JPEG, quality, out);
				data = out.toByteArray();
				if (data.length <= max) {
					return data;
				}
			}
			// Each round halves both sides, a quarter of the pixels: 1000x800 becomes 500x400.
			int width = current.getWidth() / 2;
			int height = current.getHeight() / 2;
			if (width < 1 || height < 1) {
				// When a side would reach 0, the last quality-30 result is returned even above 32
				// KB.
				return data;
			}
			current = Bitmap.createScaledBitmap(current, width, height, true);
		}
	}

	/**
	 * Base name of the stream cache files (.chunk / .index) of the sound now played from the
	 * network, or null when nothing streams. The cache files are named md5 of the remote URL.
	 */
	public static String getIncomPlayingAudioFilename(LocalMediaService service) {
		if (service == null) {
			return null;
		}
		String src = PlayListControl.getPlayListManager().curPlaySrc;
		// Only a source containing "http" streams; local file paths give null.
		if (Utilities.isBlank(src) || !src.contains("http")) {
			return null;
		}
		// The whole source URL is hashed, so one URL always maps to the same cache files.
		return md5(src);
	}

	/**
	 * Minutes of a row of R.array.sleep_delay_list; 0 for the switch row or an unknown row.
	 */
	public static int getDelayMinutes(int index) {
		if (index < 0 || index >= DELAY_MINUTES.length) {
			return 0;
		}
		return DELAY_MINUTES[index];
	}

	/**
	 * Time in milliseconds of the next alarm at hour:minute, on one of the repeat days when any
	 * is set. A time that has passed today goes to a later day.
	 */
	public static long calculateAlarm(int hour, int minute, DaysOfWeek daysOfWeek) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);
		// A time equal to the current minute counts as passed, so it goes to tomorrow.
		if (hour < nowHour || (hour == nowHour && minute <= nowMinute)) {
			// The day is added before the hour is set; Calendar carries it over month and year
			// ends.
			c.add(Calendar.DAY_OF_YEAR, 1);
		}
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		int addDays = daysOfWeek.getNextAlarm(c);
		// Only a positive count moves the date; otherwise the day found above stands.
		if (addDays > 0) {
			c.add(Calendar.DAY_OF_YEAR, addDays);
		}
		return c.getTimeInMillis();
	}

	/**
	 * Arms the wake-up alarm again for its next repeat day, from the saved time and days. A
	 * one-time alarm (no repeat day) is not armed again.
	 */
	public static void setNextAlarm(Context context) {
		SharedPreferencesUtil spu = SharedPreferencesUtil.getInstance(context);
		int hour = spu.getInt("alarm_hour", -1);
		int minute = spu.getInt("alarm_minute", -1);
		DaysOfWeek daysOfWeek = new DaysOfWeek(spu.getInt("repeat_week_days", 0));
		// The -1 defaults mean no time was saved.
		if (hour < 0 || minute < 0 || !daysOfWeek.isRepeatSet()) {
			return;
		}
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("intent_type", "wake_up");
		// The same request code and target as when first armed, so this replaces a pending wake-up
		// alarm instead of adding one.
		PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE_WAKE_UP, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calculateAlarm(hour, minute, daysOfWeek), sender);
	}

	/**
	 * The ringing wake-up alarm; a tap opens the alarm screen.
	 */
	public static void makeNotification(Context context, String ticker, String title, String text) {
		notify(context, NOTIFY_ID_ALARM, ticker, title, text,
				new Intent(context, WakeUpSettingActivity.class));
	}

	/**
	 * A playback notice; a tap opens the player.
	 */
	public static void makePlayNotification(Context context, String ticker, String title, String text) {
		notify(context, NOTIFY_ID_PLAY, ticker, title, text,
				new Intent(context, PlayerActivity.class));
	}

	/**
	 * A download notice under the caller's id; a tap opens the main screen.
	 */
	public static void makeDownloadNotification(Context context, String ticker, String title,
			String text, int id) {
		// Ids 1, 2 and 3 belong to the play, alarm and player notifications; a download using one
		// replaces it.
		notify(context, id, ticker, title, text, new Intent(context, MainTabActivity.class));
	}

	private static void notify(Context context, int id, String ticker, String title, String text,
			Intent target) {
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Needed because the context may be a service or receiver, not an Activity.
		target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			// FLAG_IMMUTABLE exists from API 23; from API 31 one of mutable or immutable must be
			// given.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// The notification id doubles as request code, so each notification keeps its own
		// PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, target, flags);
		Notification.Builder builder = newNotificationBuilder(context, manager);
		builder.setSmallIcon(R.drawable.ic_launcher)
				.setTicker(ticker)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentIntent(contentIntent);
		// Posting with an id already shown replaces that notification.
		manager.notify(id, builder.build());
	}

	/**
	 * A builder on the app's notification channel where the system has channels.
	 */
	@SuppressWarnings("deprecation")
	public static Notification.Builder newNotificationBuilder(Context context, NotificationManager manager) {
		if (Build.VERSION.SDK_INT >= 26) {
			// A channel's importance is fixed once it exists; changing it here does not affect
			// existing installs.
			if (manager.getNotificationChannel(CHANNEL_ID) == null) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
						context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
			return new Notification.Builder(context, CHANNEL_ID);
		}
		// Systems below API 26 have no channels and use the one-argument builder.
		return new Notification.Builder(context);
	}
}
