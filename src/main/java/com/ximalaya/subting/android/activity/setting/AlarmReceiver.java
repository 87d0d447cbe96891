/*
 * Handles the broadcasts that alarms and local reminders deliver, branching on the "intent_type"
 * extra. "sleep_termination" clears the sleep-timer settings and pauses playback; "wake_up" opens
 * WakeUpSettingActivity if waking is enabled; "local_notify" posts a notification that opens
 * WelcomeActivity, but only when no top activity is recorded. Any other type is ignored.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.WelcomeActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.Random;

/**
 * 用于定时唤醒和停止
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String intent_type = intent.getStringExtra("intent_type");
		// Storing index -1 and switch off means PlanTerminateActivity next opens with its switch
		// off and no row selected, since no row position equals -1; playback is paused only if the
		// player is in the STARTED state.
		if ("sleep_termination".equalsIgnoreCase(intent_type)) {
			// 睡眠终止
			SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
			sp.saveBoolean("is_delay_opend", false);
			sp.saveInt("delay_minutes_index", -1);
			LocalMediaService host = LocalMediaService.getInstance();
			if (host != null) {
				if (host.getMediaPlayerState() == PlayerConstants.STARTED) {
					host.pause();
				}
			}
		} else if ("wake_up".equalsIgnoreCase(intent_type)) {
			// 定时唤醒
			boolean isOnForWake = false;
			SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
			// Waking stays off unless the "isOnForWake" key exists and holds true, so without the
			// stored key the wake screen never opens.
			if(sp.contains("isOnForWake")){
				isOnForWake = sp.getBoolean("isOnForWake", true);
			}
			
			if (isOnForWake) {
				Bundle bundle = new Bundle();
				bundle.putString("flag", "alarm");
				intent.putExtras(bundle);
				// The incoming intent is reused with a "flag" of "alarm"; starting from the top
				// activity needs no extra flag, but starting from the receiver's context requires
				// FLAG_ACTIVITY_NEW_TASK.
				if (MyApplication.mTopActivity != null) {
					intent.setClass(MyApplication.mTopActivity, WakeUpSettingActivity.class);
					MyApplication.mTopActivity.startActivity(intent);
				} else {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(context, WakeUpSettingActivity.class);
					context.startActivity(intent);
				}
			}

		} else if("local_notify".equalsIgnoreCase(intent_type)) {
			
			// Skipped whenever MyApplication records a top activity, so the reminder only appears
			// while none is tracked.
			if(MyApplication.mTopActivity != null) 
				return ;
			
			SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(context);
			sp.saveBoolean("local_notify", true);
			
			// A random request code and a random notification id keep each reminder and its
			// PendingIntent separate from earlier ones instead of replacing them.
			Random r = new Random(System.currentTimeMillis());
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification notification = new Notification();
			notification.icon = R.drawable.ic_launcher;
			
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.when = System.currentTimeMillis();
			notification.tickerText = context.getString(R.string.alarm_ticker);
			
			Intent intentForward = new Intent(Intent.ACTION_MAIN);
			intentForward.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".WelcomeActivity"));
			// setClass replaces the component set on the line above; with MAIN, LAUNCHER and
			// RESET_TASK_IF_NEEDED, tapping the notification opens WelcomeActivity much like a
			// launcher tap.
			intentForward.setClass(context, WelcomeActivity.class);
			intentForward.setAction(Intent.ACTION_MAIN);
			intentForward.addCategory(Intent.CATEGORY_LAUNCHER);
			intentForward.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			//包含了一个全局的Context的引用，并且该Intent同应用程序完全分离，即使程序不在了，也可以执行Intent
			PendingIntent contentIntent = PendingIntent.getActivity(context, r.nextInt(), intentForward, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.setLatestEventInfo(context, "声海电台-听我想听", "声海电台又有好多新节目更新啦，没事来瞧瞧呗", contentIntent);
			
			notificationManager.notify(r.nextInt(), notification);
		}

	}
}
