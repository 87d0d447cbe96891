/*
 * Stand-in server, part: browsing: the sub-app feed, categories, tags, albums and their tracks, broadcasters.
 * Every answer is computed from the catalog: "subapps" (id, type and what the type's root shows), "categories"
 * (with their tag names; a category without tags lists its albums), "people" and "albums".
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowseRoutes implements StandInServer.Routes {

	/** Page sizes of the lists; the tag grid's 40 is fixed in the client, which never reads it. */
	static final int TAGS_PAGE = 40;
	static final int ALBUMS_PAGE = 16;
	static final int PEOPLE_PAGE = 15;
	static final int TRACKS_PAGE = 30;
	static final int BOZHU_PAGE = 30;

	@Override
	public void register(StandInServer server) {
		server.route("GET", "/nali/(\\d+)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				root(call);
			}
		});
		server.route("GET", "/nali/(\\d+)/category/(\\d+)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.json(category(call, Integer.parseInt(call.group(2))));
			}
		});
		server.route("GET", "/nali/(\\d+)/tag/(\\d+)/([^/]+)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.json(tagAlbums(call, Integer.parseInt(call.group(2)), call.group(3)));
			}
		});
		server.route("GET", "/nali/(\\d+)/albums/(\\d+)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.json(albumTracks(call, Long.parseLong(call.group(2))));
			}
		});
		server.route("GET", "/nali/(\\d+)/bozhus/(\\d+)", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.json(bozhu(call, Long.parseLong(call.group(2))));
			}
		});
		server.route("GET", "/mobile/album/track", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.json(wholeAlbum(call));
			}
		});
	}

	/**
	 * The root feed NALI{id}, in the shape of the sub-app's type: 1 the people list, 2 the albums of its
	 * broadcaster (uid), 3 the tracks of its album (albumId, else the album of the app's id), 4 the category
	 * list with a page of all albums, 5 its category (category_id) with that id added.
	 */
	static void root(StandInServer.Call call) throws IOException {
		JSONObject app = call.server.find("subapps", "id", call.group(1));
		if (app == null) {
			call.json(error("no such app"));
			return;
		}
		switch (app.getIntValue("type")) {
		case 1:
			call.json(people(call));
			break;
		case 2:
			call.json(bozhu(call, app.getLongValue("uid")));
			break;
		case 4:
			JSONObject answer = ok();
			JSONArray list = new JSONArray();
			for (Object o : call.server.list("categories")) {
				JSONObject c = (JSONObject) o;
				JSONObject item = new JSONObject(true);
				item.put("category_id", c.getIntValue("category_id"));
				item.put("title", c.getString("title"));
				item.put("cover", call.url(c.getString("cover")));
				list.add(item);
			}
			answer.put("list", list);
			answer.put("albums", albumPage(call, albums(call.server, -1, null)));
			call.json(answer);
			break;
		case 5:
			JSONObject category = category(call, app.getIntValue("category_id"));
			category.put("category_id", app.getIntValue("category_id"));
			call.json(category);
			break;
		default:
			call.json(albumTracks(call, app.containsKey("albumId") ? app.getLongValue("albumId") : app.getLongValue("id")));
			break;
		}
	}

	/** A category: its tags (40 a page) or, when it has none, a page of its albums. */
	static JSONObject category(StandInServer.Call call, int categoryId) {
		JSONObject c = call.server.find("categories", "category_id", categoryId);
		if (c == null) {
			return error("no such category");
		}
		JSONObject answer = ok();
		JSONArray names = c.getJSONArray("tags");
		if (names == null || names.isEmpty()) {
			answer.put("albums", albumPage(call, albums(call.server, categoryId, null)));
			return answer;
		}
		List<JSONObject> tags = new ArrayList<JSONObject>();
		for (int i = 0; i < names.size(); i++) {
			JSONObject tag = new JSONObject(true);
			tag.put("position", i);
			tag.put("name", names.getString(i));
			tag.put("cover", call.url("/files/img/t" + categoryId + "_" + i + ".png"));
			tags.add(tag);
		}
		int pageId = call.intParam("page_id", 1);
		answer.put("totalCount", tags.size());
		answer.put("pageSize", TAGS_PAGE);
		answer.put("maxPageId", StandInServer.maxPageId(tags.size(), TAGS_PAGE));
		answer.put("tags", StandInServer.page(tags, pageId, TAGS_PAGE));
		return answer;
	}

	/** The albums of a category with a tag ("all": every album of the category), 16 a page. */
	static JSONObject tagAlbums(StandInServer.Call call, int categoryId, String tag) {
		if (call.server.find("categories", "category_id", categoryId) == null) {
			return error("no such category");
		}
		JSONObject answer = ok();
		answer.putAll(albumPage(call, albums(call.server, categoryId, "all".equals(tag) ? null : tag)));
		return answer;
	}

	/** Albums of the catalog in its order: of a category (-1: any), with a tag (null: any). */
	static List<JSONObject> albums(StandInServer server, int categoryId, String tag) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : server.list("albums")) {
			JSONObject album = (JSONObject) o;
			if (categoryId >= 0 && album.getIntValue("categoryId") != categoryId) {
				continue;
			}
			JSONArray tags = album.getJSONArray("tags");
			if (tag != null && (tags == null || !tags.contains(tag))) {
				continue;
			}
			found.add(album);
		}
		return found;
	}

	/** Page page_id of albums as grid cells, with the paging fields. */
	static JSONObject albumPage(StandInServer.Call call, List<JSONObject> albums) {
		int pageId = call.intParam("page_id", 1);
		JSONObject page = new JSONObject(true);
		page.put("pageId", pageId);
		page.put("pageSize", ALBUMS_PAGE);
		page.put("totalCount", albums.size());
		page.put("maxPageId", StandInServer.maxPageId(albums.size(), ALBUMS_PAGE));
		JSONArray list = new JSONArray();
		for (JSONObject album : StandInServer.page(albums, pageId, ALBUMS_PAGE)) {
			JSONObject cell = new JSONObject(true);
			cell.put("album_id", album.getLongValue("albumId"));
			cell.put("title", album.getString("title"));
			cell.put("album_cover_path_290", call.url("/files/img/a" + album.getLongValue("albumId") + ".png"));
			list.add(cell);
		}
		page.put("list", list);
		return page;
	}

	/** The people list, 15 a page. */
	static JSONObject people(StandInServer.Call call) {
		List<JSONObject> people = new ArrayList<JSONObject>();
		for (Object o : call.server.list("people")) {
			people.add((JSONObject) o);
		}
		int pageId = call.intParam("page_id", 1);
		JSONObject answer = ok();
		answer.put("pageId", pageId);
		answer.put("pageSize", PEOPLE_PAGE);
		answer.put("totalCount", people.size());
		answer.put("maxPageId", StandInServer.maxPageId(people.size(), PEOPLE_PAGE));
		JSONArray list = new JSONArray();
		for (JSONObject p : StandInServer.page(people, pageId, PEOPLE_PAGE)) {
			JSONObject item = new JSONObject(true);
			item.put("uid", p.getLongValue("uid"));
			item.put("nickname", p.getString("nickname"));
			item.put("albums", albumsOf(call.server, p.getLongValue("uid")).size());
			item.put("personDescribe", p.getString("personDescribe"));
			item.put("mediumLogo", call.url("/files/img/u" + p.getLongValue("uid") + ".png"));
			list.add(item);
		}
		answer.put("list", list);
		return answer;
	}

	static List<JSONObject> albumsOf(StandInServer server, long uid) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : server.list("albums")) {
			if (((JSONObject) o).getLongValue("uid") == uid) {
				found.add((JSONObject) o);
			}
		}
		return found;
	}

	/** A broadcaster with a page (page_id, 30 a page) of his albums. */
	static JSONObject bozhu(StandInServer.Call call, long uid) {
		JSONObject p = call.server.find("people", "uid", uid);
		if (p == null) {
			return error("no such user");
		}
		List<JSONObject> albums = albumsOf(call.server, uid);
		int pageId = call.intParam("page_id", 1);
		JSONObject answer = ok();
		answer.put("msg", "");
		answer.put("uid", uid);
		answer.put("nickname", p.getString("nickname"));
		answer.put("personalSignature", p.getString("personalSignature"));
		answer.put("largeLogo", call.url("/files/img/u" + uid + "l.png"));
		answer.put("smallLogo", call.url("/files/img/u" + uid + "s.png"));
		answer.put("pageId", pageId);
		answer.put("pageSize", BOZHU_PAGE);
		answer.put("maxPageId", StandInServer.maxPageId(albums.size(), BOZHU_PAGE));
		answer.put("totalCount", albums.size());
		JSONArray list = new JSONArray();
		for (JSONObject album : StandInServer.page(albums, pageId, BOZHU_PAGE)) {
			JSONObject item = new JSONObject(true);
			item.put("albumId", album.getLongValue("albumId"));
			item.put("title", album.getString("title"));
			item.put("tracks", album.getIntValue("trackCount"));
			item.put("coverSmall", call.url("/files/img/a" + album.getLongValue("albumId") + ".png"));
			item.put("updatedAt", album.getLongValue("updatedAt"));
			list.add(item);
		}
		answer.put("list", list);
		return answer;
	}

	/** An album and a page (page_id, 30 a page) of its tracks, in order or reversed (isAsc=false). */
	static JSONObject albumTracks(StandInServer.Call call, long albumId) {
		JSONObject album = call.server.find("albums", "albumId", albumId);
		if (album == null) {
			return error("no such album");
		}
		List<JSONObject> tracks = tracks(call, album);
		if ("false".equals(call.param("isAsc"))) {
			Collections.reverse(tracks);
		}
		int pageId = call.intParam("page_id", 1);
		JSONObject page = new JSONObject(true);
		page.put("pageId", pageId);
		page.put("pageSize", TRACKS_PAGE);
		page.put("totalCount", tracks.size());
		page.put("maxPageId", StandInServer.maxPageId(tracks.size(), TRACKS_PAGE));
		page.put("list", StandInServer.page(tracks, pageId, TRACKS_PAGE));
		JSONObject answer = ok();
		answer.put("album", album(call, album));
		answer.put("tracks", page);
		return answer;
	}

	/** J: the tracks of an album for download (albumId and albumUid must match), pageId/pageSize. */
	static JSONObject wholeAlbum(StandInServer.Call call) {
		JSONObject album = call.server.find("albums", "albumId", call.param("albumId"));
		if (album == null || !String.valueOf(album.getLongValue("uid")).equals(call.param("albumUid"))) {
			return error("no such album");
		}
		List<JSONObject> tracks = tracks(call, album);
		int pageId = call.intParam("pageId", 1);
		int pageSize = call.intParam("pageSize", TRACKS_PAGE);
		if (pageSize <= 0) {
			pageSize = TRACKS_PAGE;
		}
		JSONObject page = new JSONObject(true);
		page.put("pageId", pageId);
		page.put("pageSize", pageSize);
		page.put("totalCount", tracks.size());
		page.put("maxPageId", StandInServer.maxPageId(tracks.size(), pageSize));
		page.put("list", StandInServer.page(tracks, pageId, pageSize));
		JSONObject answer = ok();
		answer.put("tracks", page);
		return answer;
	}

	/** The album's tracks with absolute URLs and a play count. */
	static List<JSONObject> tracks(StandInServer.Call call, JSONObject album) {
		List<JSONObject> tracks = call.server.tracksOf(album);
		for (JSONObject t : tracks) {
			t.put("playUrl64", call.url(t.getString("playUrl64")));
			t.put("playUrl32", call.url(t.getString("playUrl32")));
			t.put("coverSmall", call.url(t.getString("coverSmall")));
			t.put("coverLarge", call.url(t.getString("coverLarge")));
			t.put("playtimes", (int) (t.getLongValue("trackId") * 37 % 1000));
		}
		return tracks;
	}

	/** The album as the album page shows it. */
	static JSONObject album(StandInServer.Call call, JSONObject album) {
		long albumId = album.getLongValue("albumId");
		long uid = album.getLongValue("uid");
		JSONObject p = call.server.find("people", "uid", uid);
		JSONObject a = new JSONObject(true);
		a.put("albumId", albumId);
		a.put("title", album.getString("title"));
		a.put("uid", uid);
		a.put("nickname", p == null ? "" : p.getString("nickname"));
		a.put("smallLogo", call.url("/files/img/u" + uid + "s.png"));
		a.put("coverSmall", call.url("/files/img/a" + albumId + ".png"));
		a.put("coverLarge", call.url("/files/img/a" + albumId + "l.png"));
		a.put("tracks", album.getIntValue("trackCount"));
		a.put("intro", album.getString("intro"));
		a.put("categoryId", album.getIntValue("categoryId"));
		a.put("createdAt", album.getLongValue("createdAt"));
		a.put("updatedAt", album.getLongValue("updatedAt"));
		return a;
	}

	static JSONObject ok() {
		JSONObject answer = new JSONObject(true);
		answer.put("ret", 0);
		return answer;
	}

	static JSONObject error(String msg) {
		JSONObject answer = new JSONObject(true);
		answer.put("ret", 1);
		answer.put("msg", msg);
		return answer;
	}
}
