/*
 * Stand-in server, part: playback: track details, the played report, share content.
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class PlayRoutes implements StandInServer.Routes {

	private static final String PLAYED = "/nali/\\d+/tracks/(\\d+)/played";

	@Override
	public void register(StandInServer server) {
		server.route("GET", "/nali/(\\d+)/tracks/(\\d+)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				details(call, Long.parseLong(call.group(2)));
			}
		});
		server.route("GET", PLAYED, new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				played(call, Long.parseLong(call.group(1)));
			}
		});
		server.route("GET", "/mobile/track/share/content", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				share(call);
			}
		});
	}

	private static JSONObject failure(String msg) {
		JSONObject answer = new JSONObject(true);
		answer.put("ret", 1);
		answer.put("msg", msg);
		return answer;
	}

	/** How many played reports this server has had for the track. */
	private static int playtimes(StandInServer server, long trackId) {
		int n = 0;
		synchronized (server.requests) {
			for (String request : server.requests) {
				String path = request.split("\\?")[0];
				if (path.startsWith("GET /nali/") && path.endsWith("/tracks/" + trackId + "/played")) {
					n++;
				}
			}
		}
		return n;
	}

	/** The track's details at the top level of the answer, with absolute URLs for its audio and covers. */
	static void details(StandInServer.Call call, long trackId) throws IOException {
		JSONObject track = call.server.findTrack(trackId);
		if (track == null) {
			call.json(failure("no such track"));
			return;
		}
		JSONObject album = call.server.find("albums", "albumId", track.getLongValue("albumId"));
		JSONObject person = call.server.find("people", "uid", track.getLongValue("uid"));
		JSONObject category = call.server.find("categories", "category_id", album.getIntValue("categoryId"));
		JSONObject answer = new JSONObject(true);
		answer.put("ret", 0);
		answer.put("trackId", trackId);
		answer.put("title", track.getString("title"));
		answer.put("tags", album.getJSONArray("tags") == null ? "" : String.join(",",
				album.getJSONArray("tags").toJavaList(String.class)));
		answer.put("uid", track.getLongValue("uid"));
		answer.put("nickname", person == null ? "" : person.getString("nickname"));
		answer.put("smallLogo", call.url("/files/img/u" + track.getLongValue("uid") + ".png"));
		answer.put("coverSmall", call.url(track.getString("coverSmall")));
		answer.put("coverLarge", call.url(track.getString("coverLarge")));
		answer.put("albumId", track.getLongValue("albumId"));
		answer.put("albumTitle", track.getString("albumTitle"));
		answer.put("categoryId", album.getIntValue("categoryId"));
		answer.put("categoryName", category == null ? "" : category.getString("title"));
		answer.put("intro", album.getString("intro"));
		answer.put("playUrl32", call.url(track.getString("playUrl32")));
		answer.put("playUrl64", call.url(track.getString("playUrl64")));
		answer.put("createdAt", track.getLongValue("createdAt"));
		answer.put("duration", track.getIntValue("duration"));
		answer.put("processState", 2);
		answer.put("isLike", false);
		answer.put("likes", 0);
		answer.put("comments", 0);
		answer.put("playtimes", playtimes(call.server, trackId));
		answer.put("shares", 0);
		answer.put("isRelay", false);
		answer.put("isPublic", true);
		call.json(answer);
	}

	/** Takes a played report; rk names this report, and the client sends it back as lastRk with the next. */
	static void played(StandInServer.Call call, long trackId) throws IOException {
		if (call.server.findTrack(trackId) == null) {
			call.json(failure("no such track"));
			return;
		}
		JSONObject answer = new JSONObject(true);
		answer.put("ret", 0);
		answer.put("rk", trackId + "-" + playtimes(call.server, trackId));
		call.json(answer);
	}

	/** What a share to WeChat (weixin, weixinGroup) or QQ (qq) carries for a track. */
	static void share(StandInServer.Call call) throws IOException {
		String tpName = call.param("tpName");
		JSONObject track;
		try {
			track = call.server.findTrack(Long.parseLong(call.param("trackId")));
		} catch (NumberFormatException e) {
			track = null;
		}
		if (track == null) {
			call.json(failure("no such track"));
			return;
		}
		if (!"weixin".equals(tpName) && !"weixinGroup".equals(tpName) && !"qq".equals(tpName)) {
			call.json(failure("unknown share target: " + tpName));
			return;
		}
		JSONObject person = call.server.find("people", "uid", track.getLongValue("uid"));
		JSONObject answer = new JSONObject(true);
		answer.put("ret", 0);
		answer.put("msg", "");
		answer.put("content", track.getString("albumTitle") + " " + track.getString("title"));
		answer.put("url", call.url("/share/track/" + track.getLongValue("trackId")));
		answer.put("audioUrl", call.url(track.getString("playUrl64")));
		answer.put("picUrl", call.url(track.getString("coverLarge")));
		answer.put("weixinPic", call.url(track.getString("coverSmall")));
		answer.put("trackId", String.valueOf(track.getLongValue("trackId")));
		answer.put("nickname", person == null ? "" : person.getString("nickname"));
		call.json(answer);
	}
}
