/*
 * Stand-in server, part: the servers of the com/jalvatia ad SDK, which reaches them through the JVM proxy
 * settings (absolute-URI requests; the host tells which server is meant):
 * - mga.api.adnetwork.example: /mrg/full/ (full-screen ad page), /mrg/list/ (recommended list page),
 *   /mrg/info/ (app info), /mrg/config/ (remote config), the reports /mrg/load|close|afreq|amreq/, the
 *   tracking calls of the list page /mrg/track/, and the advertised APKs /apk/{name}.apk;
 * - atm.adserver.example: /imp/ (banner) and /evt/ (event ad), both answering the AdConfig JSON;
 * - www.adserver.example: /click/get_vg and /click/purchase_vg/spend (virtual goods);
 * - stats.example: the install statistics (POST /?socket/track/&...).
 * Answers are computed from the catalog's "jalvatia" entry ("adsOff": no ads; "outage": every call answers
 * 503); the server writes what it is told back into it ("stats": the statistics events, "served": the
 * banner last served per device, "goods[].owned").
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class JalvaRoutes implements StandInServer.Routes {

	static final String MRG_HOST = "mga.api.adnetwork.example";
	static final String ATM_HOST = "atm.adserver.example";
	static final String CLICK_HOST = "www.adserver.example";
	static final String STATS_HOST = "stats.example";

	/** Built APKs by "package version", so aapt runs once per app. */
	private static final Map<String, byte[]> APKS = new HashMap<String, byte[]>();

	@Override
	public void register(StandInServer server) {
		server.route("GET", "/mrg/full/", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, MRG_HOST)) {
					fullPage(call);
				}
			}
		});
		server.route("GET", "/mrg/list/", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, MRG_HOST)) {
					listPage(call);
				}
			}
		});
		server.route("GET", "/mrg/info/", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, MRG_HOST)) {
					info(call);
				}
			}
		});
		server.route("GET", "/mrg/config/", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, MRG_HOST)) {
					config(call);
				}
			}
		});
		server.route("GET", "/mrg/(load|close|afreq|amreq|track)/", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, MRG_HOST)) {
					call.text(200, "text/plain", "ok");
				}
			}
		});
		server.route("GET", "/apk/([^/]+\\.apk)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, MRG_HOST)) {
					apk(call);
				}
			}
		});
		server.route("GET", "/imp/", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, ATM_HOST)) {
					banner(call);
				}
			}
		});
		server.route("POST", "/evt/", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, ATM_HOST)) {
					eventAd(call);
				}
			}
		});
		server.route("GET", "/click/get_vg", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, CLICK_HOST)) {
					goods(call);
				}
			}
		});
		server.route("POST", "/click/purchase_vg/spend", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, CLICK_HOST)) {
					spend(call);
				}
			}
		});
		server.route("POST", "/", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				if (host(call, STATS_HOST)) {
					stats(call);
				}
			}
		});
	}

	/**
	 * True when the request was meant for that host; otherwise answers 404. While the catalog's "outage" is
	 * set, the ad servers answer 503.
	 */
	static boolean host(StandInServer.Call call, String expected) throws IOException {
		String host = call.exchange.getRequestURI().getHost();
		if (!expected.equals(host)) {
			call.text(404, "text/plain", "not a path of " + host);
			return false;
		}
		if (data(call).getBooleanValue("outage")) {
			call.text(503, "text/plain", "service unavailable");
			return false;
		}
		return true;
	}

	static JSONObject data(StandInServer.Call call) {
		return call.server.catalog.getJSONObject("jalvatia");
	}

	static JSONArray apps(StandInServer.Call call) {
		JSONArray apps = data(call).getJSONArray("apps");
		return apps == null || data(call).getBooleanValue("adsOff") ? new JSONArray() : apps;
	}

	/** Absolute link of an app's APK (its "apk" path on the ad host). */
	static String apkLink(JSONObject app) {
		return "http://" + MRG_HOST + app.getString("apk");
	}

	/**
	 * The full-screen ad: the apps take turns, one per request; the page links to the app's APK and
	 * defines the onLoadFinished() the SDK calls once it shows the page. "ad close" when ads are off.
	 */
	static void fullPage(StandInServer.Call call) throws IOException {
		JSONArray apps = apps(call);
		if (apps.isEmpty()) {
			call.text(200, "text/html;charset=UTF-8", "ad close");
			return;
		}
		JSONObject data = data(call);
		int turn;
		synchronized (data) {
			turn = data.getIntValue("fullServed");
			data.put("fullServed", turn + 1);
		}
		JSONObject app = apps.getJSONObject(turn % apps.size());
		String layout = "1".equals(call.param("osr")) ? "landscape" : "portrait";
		call.text(200, "text/html;charset=UTF-8", "<html><head><script>function onLoadFinished(){}</script></head>"
				+ "<body class=\"" + layout + "\"><a href=\"" + apkLink(app) + "\"><h1>" + app.getString("name")
				+ "</h1><p>" + app.getString("intro") + "</p></a></body></html>");
	}

	/**
	 * The recommended list: every app with its APK link (a click also reports a tracking call through the
	 * page's bridge "android"), the "new" mark, and the close link. "ad close" when ads are off.
	 */
	static void listPage(StandInServer.Call call) throws IOException {
		JSONArray apps = apps(call);
		if (apps.isEmpty()) {
			call.text(200, "text/html;charset=UTF-8", "ad close");
			return;
		}
		StringBuilder ids = new StringBuilder();
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < apps.size(); i++) {
			JSONObject app = apps.getJSONObject(i);
			ids.append(i == 0 ? "" : ",").append(app.getIntValue("id"));
			items.append("<li><a href=\"").append(apkLink(app))
					.append("\" onclick=\"android.onClickDownload('http://").append(MRG_HOST)
					.append("/mrg/track/?ev=click&id=").append(app.getIntValue("id")).append("&name=")
					.append(URLEncoder.encode(app.getString("name"), "UTF-8")).append("')\">")
					.append(app.getString("name")).append("</a>").append(app.getBooleanValue("new") ? " <b>NEW</b>" : "")
					.append("<p>").append(app.getString("intro")).append("</p></li>");
		}
		call.text(200, "text/html;charset=UTF-8", "<html><head><script>android.onLoadFinished('http://" + MRG_HOST
				+ "/mrg/track/?ev=show&ids=" + URLEncoder.encode(ids.toString(), "UTF-8") + "');</script></head><body><ul>" + items
				+ "</ul><a href=\"moregame://operation:close\">关闭</a></body></html>");
	}

	/** AppInfo: the window scale, whether the list fills it, the number of apps and of new ones. */
	static void info(StandInServer.Call call) throws IOException {
		JSONObject info = data(call).getJSONObject("appInfo");
		JSONArray apps = apps(call);
		int fresh = 0;
		for (int i = 0; i < apps.size(); i++) {
			if (apps.getJSONObject(i).getBooleanValue("new")) {
				fresh++;
			}
		}
		JSONObject answer = new JSONObject(true);
		answer.put("scale", info.getDoubleValue("scale"));
		answer.put("fullscreen", info.getBooleanValue("fullscreen"));
		answer.put("count", apps.size());
		answer.put("new", fresh);
		call.json(answer);
	}

	/** The remote config in the SDK's sections. */
	static void config(StandInServer.Call call) throws IOException {
		JSONObject config = data(call).getJSONObject("config");
		JSONObject answer = new JSONObject(true);
		JSONObject sdk = new JSONObject(true);
		sdk.put("Impress-Interval", config.getIntValue("impressInterval"));
		answer.put("JalvaTia", sdk);
		JSONObject other = new JSONObject(true);
		other.put("scan", config.getIntValue("scan"));
		answer.put("other-sdks", other);
		JSONObject scan = new JSONObject(true);
		scan.put("scan", config.getIntValue("scan"));
		scan.put("up", config.getBooleanValue("upload") ? 1 : 0);
		answer.put("scan", scan);
		call.json(answer);
	}

	/** An advertised app's APK, built with aapt from its package name, version and name. */
	static void apk(StandInServer.Call call) throws IOException {
		JSONObject app = null;
		JSONArray apps = data(call).getJSONArray("apps");
		for (int i = 0; i < apps.size(); i++) {
			if (("/apk/" + call.group(1)).equals(apps.getJSONObject(i).getString("apk"))) {
				app = apps.getJSONObject(i);
			}
		}
		if (app == null) {
			call.text(404, "text/plain", "no such apk");
			return;
		}
		call.file("application/vnd.android.package-archive", buildApk(app));
	}

	static byte[] buildApk(JSONObject app) throws IOException {
		String key = app.getString("package") + " " + app.getString("version");
		synchronized (APKS) {
			byte[] bytes = APKS.get(key);
			if (bytes != null) {
				return bytes;
			}
			File dir = Files.createTempDirectory("standin-apk").toFile();
			File manifest = new File(dir, "AndroidManifest.xml");
			File apk = new File(dir, "app.apk");
			String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
					+ app.getString("package") + "\" android:versionCode=\"1\" android:versionName=\""
					+ app.getString("version") + "\">\n<application android:label=\"" + app.getString("name")
					+ "\"/>\n</manifest>\n";
			Files.write(manifest.toPath(), xml.getBytes(StandardCharsets.UTF_8));
			Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
					System.getProperty("framework.res", "/usr/share/android-framework-res/framework-res.apk"), "-F",
					apk.getPath()).redirectErrorStream(true).start();
			String output = IOUtils.toString(aapt.getInputStream(), StandardCharsets.UTF_8);
			try {
				if (aapt.waitFor() != 0) {
					throw new IOException("aapt failed: " + output);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			bytes = Files.readAllBytes(apk.toPath());
			manifest.delete();
			apk.delete();
			dir.delete();
			APKS.put(key, bytes);
			return bytes;
		}
	}

	/** The AdConfig JSON of one app's HTML ad of the given size, or an error code. */
	static JSONObject adConfig(StandInServer.Call call, JSONObject app, String size) {
		JSONObject banner = data(call).getJSONObject("banner");
		JSONObject answer = new JSONObject(true);
		answer.put("success", true);
		answer.put("errorCode", 0);
		answer.put("size", banner.getBooleanValue("admob") ? 1 : 0);
		answer.put("itemCount", size);
		answer.put("version", 1);
		answer.put("position", "http://" + ATM_HOST + "/");
		JSONObject ctrl = new JSONObject(true);
		ctrl.put("reqInterval", banner.getIntValue("showSeconds"));
		answer.put("adActCtrl", ctrl);
		JSONObject ad = new JSONObject(true);
		ad.put("html", "<html><body style=\"margin:0\"><a href=\"" + apkLink(app) + "\">" + app.getString("name") + " - "
				+ app.getString("intro") + "</a></body></html>");
		JSONArray ads = new JSONArray();
		ads.add(ad);
		answer.put("adDatas", ads);
		return answer;
	}

	static JSONObject error(int code) {
		JSONObject answer = new JSONObject(true);
		answer.put("success", false);
		answer.put("errorCode", code);
		return answer;
	}

	/**
	 * The banner: the app of the banner's current "version" (apps take turns as it goes up); 113 ("nothing
	 * new") when this device (uid) was last served the same version; error 100 when ads are off.
	 */
	static void banner(StandInServer.Call call) throws IOException {
		JSONArray apps = apps(call);
		if (apps.isEmpty()) {
			call.json(error(100));
			return;
		}
		JSONObject data = data(call);
		int version = data.getJSONObject("banner").getIntValue("version");
		String uid = String.valueOf(call.param("uid"));
		synchronized (data) {
			JSONObject served = data.getJSONObject("served");
			if (served == null) {
				served = new JSONObject();
				data.put("served", served);
			}
			if (served.containsKey(uid) && served.getIntValue(uid) == version) {
				call.json(error(113));
				return;
			}
			served.put(uid, version);
		}
		call.json(adConfig(call, apps.getJSONObject((Math.max(version, 1) - 1) % apps.size()), call.param("size")));
	}

	/** The event ad: the app advertised on that event (body {"n":name,...}); error 100 when there is none. */
	static void eventAd(StandInServer.Call call) throws IOException {
		JSONObject body = JSON.parseObject(call.body());
		String name = body == null ? null : body.getString("n");
		JSONArray apps = apps(call);
		for (int i = 0; i < apps.size(); i++) {
			if (apps.getJSONObject(i).getString("event") != null && apps.getJSONObject(i).getString("event").equals(name)) {
				call.json(adConfig(call, apps.getJSONObject(i), call.param("size")));
				return;
			}
		}
		call.json(error(100));
	}

	/** The virtual goods of the app with what the device owns. */
	static void goods(StandInServer.Call call) throws IOException {
		JSONObject answer = new JSONObject(true);
		answer.put("success", true);
		answer.put("goods", data(call).getJSONArray("goods"));
		call.json(answer);
	}

	/** Spends goods: body {"id":..,"count":..}; fails when fewer are owned. */
	static void spend(StandInServer.Call call) throws IOException {
		JSONObject body = JSON.parseObject(call.body());
		JSONObject data = data(call);
		JSONObject answer = new JSONObject(true);
		synchronized (data) {
			JSONObject item = null;
			JSONArray goods = data.getJSONArray("goods");
			for (int i = 0; i < goods.size(); i++) {
				if (body != null && goods.getJSONObject(i).getIntValue("id") == body.getIntValue("id")) {
					item = goods.getJSONObject(i);
				}
			}
			int count = body == null ? 0 : body.getIntValue("count");
			if (item == null || count <= 0 || item.getIntValue("owned") < count) {
				answer.put("success", false);
				answer.put("error", item == null ? "no such goods" : "not enough");
			} else {
				item.put("owned", item.getIntValue("owned") - count);
				answer.put("success", true);
				answer.put("id", item.getIntValue("id"));
				answer.put("owned", item.getIntValue("owned"));
			}
		}
		call.json(answer);
	}

	/** An install statistics event (the JSON body), kept in "stats" with the app id it came with. */
	static void stats(StandInServer.Call call) throws IOException {
		JSONObject event = JSON.parseObject(call.body());
		event.put("app", call.param("app"));
		JSONObject data = data(call);
		synchronized (data) {
			JSONArray stats = data.getJSONArray("stats");
			if (stats == null) {
				stats = new JSONArray();
				data.put("stats", stats);
			}
			stats.add(event);
		}
		call.text(200, "text/plain", "ok");
	}
}
