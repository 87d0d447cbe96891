/*
 * Opens an ad click target outside the app. handle reads the "url" query parameter as the page to
 * view and an optional "browser" parameter of the form package:class. The named activity is used
 * only when handlesIntent finds it exported and able to take the intent. Every other case goes to
 * launchIntent, which prefers the system default handler, avoids the chooser by taking the first
 * matching activity, and as a last resort starts the intent as it is.
 */
package com.qq.e.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import java.util.List;

import com.qq.e.util.SdkLog;
import com.qq.e.util.StringUtils;

public final class ClickHandler implements UrlActionHandler {

	private static void launchIntent(Intent intent, Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			intent.addCategory("android.intent.category.DEFAULT");
			ResolveInfo resolveInfo = pm.resolveActivity(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo != null) {
				ActivityInfo activity = resolveInfo.activityInfo;
				if (activity != null) {
					String name = activity.name;
					SdkLog.logInfo("resolver:", name);
					// The resolver activity means no default handler is set, so instead of showing
					// the chooser the first match below is used.
					if ((name != null) && (!(name.equals("com.android.internal.app.ResolverActivity")))) {
						intent.setComponent(new ComponentName(
								activity.packageName, activity.name));
						// NEW_TASK is needed to start an activity from a context that is not an
						// Activity; setFlags replaces any earlier flags.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						return;
					}
				}
			}
	
			List intentList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			// With no matches, get(0) throws, and the catch below starts the intent without a
			// component.
			ResolveInfo ri = (ResolveInfo) intentList.get(0);
			if (ri != null) {
				intent.setComponent(new ComponentName(ri.activityInfo.packageName,ri.activityInfo.name));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			try {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			catch(Exception ex){}
		}
	}

	private static boolean handlesIntent(Context context, Intent intent, String packageName, String className) {
		List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 0);
		if (handlers == null) {
			return false;
		}
		for (ResolveInfo info : handlers) {
			ActivityInfo activity = info.activityInfo;
			// The package and class must match exactly and the activity must be exported, so an
			// explicit launch cannot target a missing or private component.
			if (activity != null && activity.exported
					&& packageName.equals(activity.packageName)
					&& className.equals(activity.name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final void handle(Uri uri, AdController controller, WebView wv) {
		String website = uri.getQueryParameter("url");
		SdkLog.logInfo("click website", website);
		String resolver = uri.getQueryParameter("browser");
		if (StringUtils.isNotEmpty(website)) {
			Intent adIntent = new Intent();
			adIntent.setAction("android.intent.action.VIEW");
			adIntent.setData(Uri.parse(website));
			if (StringUtils.isNotEmpty(resolver)) {
				// A value like "a.b:a.b.Main" gives the package and the class; a value without a
				// colon makes resolvers[1] throw, which falls back to launchIntent.
				String[] resolvers = resolver.split(":");

				try {
					String packageName = resolvers[0];
					String className = resolvers[1];
					if (ClickHandler.handlesIntent(controller.getContext(), adIntent, packageName, className)) {
						adIntent.setComponent(new ComponentName(packageName, className));
						controller.getContext().startActivity(adIntent);
					} else {
						ClickHandler.launchIntent(adIntent, controller.getContext());
					}
				} catch (Exception ex) {
					ClickHandler.launchIntent(adIntent, controller.getContext());
				}

			} else {
				ClickHandler.launchIntent(adIntent, controller.getContext());
			}
			
		}
	}
}
