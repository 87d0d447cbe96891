/*
 * Stand-in server, part: the app's own banner ads and the com/qq/e SDK's config, pings and app wall.
 * - GET /nali/ad/{appId}/{adId}: the app's banner list, from the catalog's "ads" (image and landing paths made
 *   absolute; the images themselves are /files/img/..., the landing pages /ad/landing/{n}).
 * - GET /gdt/mob/sdk/{1.1|1.2}/version.js: the SDK's config, a "banner" and an "appwall" object computed from the
 *   catalog's "gdt" entry; each confurl points back at this route.
 * - /gdt/ping/{name} (GET or POST): tracking pings; the answer carries no body, as the SDK reads only the status.
 * - GET /cgi-bin/r.cgi: the banner's speed report, which the SDK sends to its own host; it arrives here as an
 *   absolute-URI (proxy) request.
 * The APKs an ad downloads are the content server's /files/apk/{name}.apk.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class AdRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
		server.route("GET", "/nali/ad/(\\d+)/([^/]+)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				adList(call);
			}
		});
		server.route("GET", "/ad/landing/(\\d+)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.text(200, "text/html;charset=UTF-8", "<html><body><h1>广告 " + call.group(1)
						+ "</h1></body></html>");
			}
		});
		server.route("GET", "/gdt/mob/sdk/(1\\.1|1\\.2)/version\\.js", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				sdkConfig(call);
			}
		});
		server.route(null, "/gdt/ping/[^/]+", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.body();
				call.text(204, "text/plain", "");
			}
		});
		server.route("GET", "/cgi-bin/r\\.cgi", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.text(204, "text/plain", "");
			}
		});
	}

	/** The materials of the app's ad slot, ret 0; an unknown slot gives ret 1. */
	static void adList(StandInServer.Call call) throws IOException {
		JSONObject answer = new JSONObject(true);
		for (Object o : call.server.list("ads")) {
			JSONObject slot = (JSONObject) o;
			if (slot.getString("appId").equals(call.group(1)) && slot.getString("adId").equals(call.group(2))) {
				JSONArray materials = new JSONArray();
				for (Object m : slot.getJSONArray("materials")) {
					JSONObject material = new JSONObject(true);
					material.put("pic_url", call.url(((JSONObject) m).getString("pic_url")));
					material.put("web_url", call.url(((JSONObject) m).getString("web_url")));
					materials.add(material);
				}
				answer.put("ret", "0");
				answer.put("materials", materials);
				call.json(answer);
				return;
			}
		}
		answer.put("ret", "1");
		answer.put("msg", "no such ad slot");
		call.json(answer);
	}

	/** Both parts' config; each part reads its own object. */
	static void sdkConfig(StandInServer.Call call) throws IOException {
		JSONObject gdt = call.server.catalog.getJSONObject("gdt");
		JSONObject banner = new JSONObject(true);
		banner.put("confurl", call.url("/gdt/mob/sdk/1.1/version.js"));
		banner.put("jsver", gdt.getString("jsver"));
		banner.put("noDetectDownload", gdt.getString("noDetectDownload"));
		banner.put("adshowtouser", gdt.getString("adshowtouser"));
		banner.put("adlog", gdt.getString("adlog"));
		JSONObject appwall = new JSONObject(true);
		appwall.put("confurl", call.url("/gdt/mob/sdk/1.2/version.js"));
		appwall.put("jsver", gdt.getString("jsver"));
		appwall.put("noDetectDownload", gdt.getString("noDetectDownload"));
		appwall.put("adshowtouser", gdt.getString("adshowtouser"));
		appwall.put("matchpkg", gdt.getString("matchpkg"));
		JSONObject answer = new JSONObject(true);
		answer.put("banner", banner);
		answer.put("appwall", appwall);
		call.text(200, "application/javascript;charset=UTF-8", answer.toJSONString());
	}
}
