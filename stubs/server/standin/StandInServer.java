/*
 * Stand-in for the servers the app and its ad SDKs talk to (the content server, the ad networks' servers):
 * a small HTTP server on 127.0.0.1 that computes its answers from the catalog in stubs/server/catalog.json
 * and serves audio, image and APK files with HEAD and Range. It also answers absolute-URI requests, as a
 * proxy would, so an SDK that goes through the JVM's http.proxyHost reaches it without its URLs changing.
 * Each part of the API is a Routes class beside this one.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {

	/** One part of the API. */
	public interface Routes {
		void register(StandInServer server);
	}

	public interface Handler {
		void handle(Call call) throws IOException;
	}

	private static final class Route {
		final String method;
		final Pattern path;
		final Handler handler;

		Route(String method, Pattern path, Handler handler) {
			this.method = method;
			this.path = path;
			this.handler = handler;
		}
	}

	private static StandInServer instance;

	private final HttpServer http;
	private final List<Route> routes = new ArrayList<Route>();
	/** Every request seen, as "METHOD path?query" (the query decoded). */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The catalog the answers are computed from; tests may change it. */
	public JSONObject catalog;

	/** The server of this process, started on a free port on first use. */
	public static synchronized StandInServer get() {
		if (instance == null) {
			try {
				instance = new StandInServer(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return instance;
	}

	public StandInServer(int port) throws IOException {
		reloadCatalog();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				dispatch(exchange);
			}
		});
		for (Routes part : new Routes[] { new CoreRoutes(), new BrowseRoutes(), new SearchRoutes(), new PlayRoutes(),
				new DownloadRoutes(), new AdRoutes(), new JalvaRoutes() }) {
			part.register(this);
		}
		http.start();
	}

	public void reloadCatalog() throws IOException {
		catalog = JSON.parseObject(new String(Files.readAllBytes(new File("stubs/server/catalog.json").toPath()),
				StandardCharsets.UTF_8));
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** http://127.0.0.1:port/ */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/";
	}

	/** Adds a route; the path is a regular expression matched against the whole path, slashes collapsed. */
	public void route(String method, String pathRegex, Handler handler) {
		routes.add(new Route(method, Pattern.compile(pathRegex), handler));
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getRawPath() == null ? "/" : URLDecoder.decode(uri.getRawPath().replaceAll("/{2,}", "/"),
					"UTF-8");
			Map<String, String> query = parseQuery(uri.getRawQuery());
			String method = exchange.getRequestMethod();
			requests.add(method + " " + path + (uri.getRawQuery() == null ? "" : "?" + decode(uri.getRawQuery())));
			for (Route route : routes) {
				String routeMethod = "HEAD".equals(method) && "GET".equals(route.method) ? "HEAD" : route.method;
				Matcher m = route.path.matcher(path);
				if ((route.method == null || routeMethod.equals(method)) && m.matches()) {
					route.handler.handle(new Call(this, exchange, m, path, query));
					return;
				}
			}
			new Call(this, exchange, null, path, query).text(404, "text/plain", "not found: " + path);
		} catch (RuntimeException e) {
			e.printStackTrace();
			new Call(this, exchange, null, "", new LinkedHashMap<String, String>()).text(500, "text/plain",
					String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	static String decode(String raw) {
		try {
			return URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return raw;
		}
	}

	static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (raw == null || raw.length() == 0) {
			return map;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception e) {
				map.put(key, value);
			}
		}
		return map;
	}

	/** One request and its answer. */
	public static final class Call {
		public final StandInServer server;
		public final HttpExchange exchange;
		public final Matcher match;
		public final String path;
		public final Map<String, String> query;

		Call(StandInServer server, HttpExchange exchange, Matcher match, String path, Map<String, String> query) {
			this.server = server;
			this.exchange = exchange;
			this.match = match;
			this.path = path;
			this.query = query;
		}

		public String group(int i) {
			return match.group(i);
		}

		public String param(String name) {
			return query.get(name);
		}

		public int intParam(String name, int def) {
			try {
				return Integer.parseInt(query.get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		public String body() throws IOException {
			return IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		}

		/** Absolute URL of a path on this server. */
		public String url(String path) {
			return server.baseUrl() + (path.startsWith("/") ? path.substring(1) : path);
		}

		public void json(Object value) throws IOException {
			text(200, "application/json;charset=UTF-8", JSON.toJSONString(value));
		}

		public void text(int status, String contentType, String body) throws IOException {
			byte[] data = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", contentType);
			boolean head = "HEAD".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(status, head || data.length == 0 ? -1 : data.length);
			if (!head) {
				OutputStream out = exchange.getResponseBody();
				out.write(data);
				out.close();
			}
		}

		/**
		 * Sends bytes as a file: HEAD gives the headers only; "Range: bytes=a-b" (b optional) gives 206 with
		 * Content-Range, an unsatisfiable range 416.
		 */
		public void file(String contentType, byte[] data) throws IOException {
			long total = data.length;
			long from = 0;
			long to = total - 1;
			int status = 200;
			String range = exchange.getRequestHeaders().getFirst("Range");
			exchange.getResponseHeaders().set("Content-Type", contentType);
			exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
			if (range != null && range.startsWith("bytes=")) {
				String[] parts = range.substring(6).split("-", -1);
				from = Long.parseLong(parts[0].trim());
				if (parts.length > 1 && parts[1].trim().length() > 0) {
					to = Math.min(Long.parseLong(parts[1].trim()), total - 1);
				}
				if (from >= total || from > to) {
					exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
					exchange.sendResponseHeaders(416, -1);
					return;
				}
				status = 206;
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
			}
			long length = to - from + 1;
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
				exchange.sendResponseHeaders(status, -1);
				return;
			}
			exchange.sendResponseHeaders(status, length);
			OutputStream out = exchange.getResponseBody();
			try {
				out.write(data, (int) from, (int) length);
			} catch (IOException e) {
				// the client went away mid-file, as a player or a paused download does
			}
			out.close();
		}
	}

	/** The requests seen so far that start with prefix, in their order. */
	public List<String> requestsStartingWith(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String request : requests) {
				if (request.startsWith(prefix)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	/** The catalog's list of that name, or an empty one. */
	public JSONArray list(String name) {
		JSONArray list = catalog.getJSONArray(name);
		return list == null ? new JSONArray() : list;
	}

	/** The first object of list `name` whose `key` equals value (as text). */
	public JSONObject find(String name, String key, Object value) {
		for (Object o : list(name)) {
			JSONObject item = (JSONObject) o;
			if (String.valueOf(value).equals(item.getString(key))) {
				return item;
			}
		}
		return null;
	}

	/**
	 * The tracks of an album, computed from its trackCount, trackSeconds and trackBytes: track n (from 1) has
	 * id albumId * 1000 + n and its audio at /files/audio/{trackId}_64.mp3 (and _32, half the bytes).
	 */
	public List<JSONObject> tracksOf(JSONObject album) {
		List<JSONObject> tracks = new ArrayList<JSONObject>();
		long albumId = album.getLongValue("albumId");
		for (int n = 1; n <= album.getIntValue("trackCount"); n++) {
			JSONObject t = new JSONObject(true);
			long trackId = albumId * 1000 + n;
			t.put("trackId", trackId);
			t.put("albumId", albumId);
			t.put("albumTitle", album.getString("title"));
			t.put("uid", album.getLongValue("uid"));
			t.put("title", "第" + n + "集");
			t.put("orderNum", n);
			t.put("duration", album.getIntValue("trackSeconds"));
			t.put("bytes", album.getIntValue("trackBytes"));
			t.put("createdAt", album.getLongValue("createdAt") + n * 86400000L);
			t.put("playUrl64", "/files/audio/" + trackId + "_64.mp3");
			t.put("playUrl32", "/files/audio/" + trackId + "_32.mp3");
			t.put("coverSmall", "/files/img/a" + albumId + ".png");
			t.put("coverLarge", "/files/img/a" + albumId + "l.png");
			tracks.add(t);
		}
		return tracks;
	}

	/** The track of that id, or null. */
	public JSONObject findTrack(long trackId) {
		JSONObject album = find("albums", "albumId", trackId / 1000);
		if (album == null) {
			return null;
		}
		List<JSONObject> tracks = tracksOf(album);
		int n = (int) (trackId % 1000);
		return n >= 1 && n <= tracks.size() ? tracks.get(n - 1) : null;
	}

	/** Page `pageId` (from 1) of `items`, `pageSize` a page. */
	public static <T> List<T> page(List<T> items, int pageId, int pageSize) {
		int from = Math.max(0, (pageId - 1) * pageSize);
		if (from >= items.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(items.subList(from, Math.min(items.size(), from + pageSize)));
	}

	/** Pages needed for `total` items, at least 1. */
	public static int maxPageId(int total, int pageSize) {
		return Math.max(1, (total + pageSize - 1) / pageSize);
	}
}
