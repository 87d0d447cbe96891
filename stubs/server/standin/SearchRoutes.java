/*
 * Stand-in server, part: search, collected albums' update times and recommended apps.
 * Stands in for the content server's album search (G), search suggestions (H), album update times (F) and
 * the recommended-app list (I), computed from the catalog's albums, people and apps.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchRoutes implements StandInServer.Routes {

	/** The client asks for 15 a page and pages by that number. */
	static final int SEARCH_PAGE_SIZE = 15;

	@Override
	public void register(StandInServer server) {
		server.route("GET", "/nali/search/\\d+/album_suggest", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				JSONArray list = new JSONArray();
				for (JSONObject album : matching(call.server, call.param("condition"))) {
					JSONObject item = new JSONObject(true);
					item.put("id", album.getLongValue("albumId"));
					item.put("title", album.getString("title"));
					list.add(item);
				}
				JSONObject answer = new JSONObject(true);
				answer.put("ret", 0);
				answer.put("list", list);
				call.json(answer);
			}
		});
		server.route("GET", "/nali/search/\\d+/album", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				List<JSONObject> found = matching(call.server, call.param("condition"));
				JSONArray docs = new JSONArray();
				for (JSONObject album : StandInServer.page(found, call.intParam("page", 1), SEARCH_PAGE_SIZE)) {
					docs.add(doc(call, album));
				}
				JSONObject response = new JSONObject(true);
				response.put("totalCount", found.size());
				response.put("docs", docs);
				JSONObject answer = new JSONObject(true);
				answer.put("ret", 0);
				answer.put("response", response);
				call.json(answer);
			}
		});
		server.route("GET", "/nali/\\d+/albums_uptime", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				// One entry per id asked, in that order (the client pairs them by index); an id the catalog
				// does not hold has never been updated.
				JSONArray list = new JSONArray();
				String ids = call.param("album_ids");
				if (ids != null) {
					for (String id : ids.split(",")) {
						JSONObject album = call.server.find("albums", "albumId", id.trim());
						JSONObject item = new JSONObject(true);
						item.put("albumId", Long.parseLong(id.trim()));
						item.put("updatedAt", album == null ? 0L : album.getLongValue("updatedAt"));
						list.add(item);
					}
				}
				JSONObject answer = new JSONObject(true);
				answer.put("ret", 0);
				answer.put("list", list);
				call.json(answer);
			}
		});
		server.route("GET", "/mobile/ad/subapp", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				List<JSONObject> apps = new ArrayList<JSONObject>();
				for (Object o : call.server.list("apps")) {
					JSONObject app = (JSONObject) o;
					if (app.getString("type").equals(call.param("type"))) {
						JSONObject item = new JSONObject(true);
						item.put("name", app.getString("name"));
						item.put("intro", app.getString("intro"));
						item.put("cover", call.url(app.getString("cover")));
						item.put("link", call.url(app.getString("link")));
						apps.add(item);
					}
				}
				JSONObject answer = new JSONObject(true);
				answer.put("ret", 0);
				answer.put("result", StandInServer.page(apps, 1, call.intParam("pageSize", 30)));
				call.json(answer);
			}
		});
	}

	/** The catalog's albums whose title holds the word, in catalog order; none for a missing or blank word. */
	static List<JSONObject> matching(StandInServer server, String word) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		if (word == null || word.trim().length() == 0) {
			return found;
		}
		for (Object o : server.list("albums")) {
			JSONObject album = (JSONObject) o;
			if (album.getString("title").contains(word.trim())) {
				found.add(album);
			}
		}
		return found;
	}

	static JSONObject doc(StandInServer.Call call, JSONObject album) {
		JSONObject doc = new JSONObject(true);
		long albumId = album.getLongValue("albumId");
		doc.put("id", albumId);
		doc.put("title", album.getString("title"));
		doc.put("cover_path", call.url("/files/img/a" + albumId + ".png"));
		doc.put("intro", album.getString("intro"));
		doc.put("uid", album.getLongValue("uid"));
		JSONObject person = call.server.find("people", "uid", album.getLongValue("uid"));
		doc.put("nickname", person == null ? null : person.getString("nickname"));
		doc.put("category_id", album.getIntValue("categoryId"));
		doc.put("created_at", album.getLongValue("createdAt"));
		doc.put("updated_at", album.getLongValue("updatedAt"));
		return doc;
	}
}
