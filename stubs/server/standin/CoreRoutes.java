/*
 * Stand-in server, part of the content server: the version check and the files (audio, images, APKs).
 */
package standin;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CoreRoutes implements StandInServer.Routes {

	@Override
	public void register(StandInServer server) {
		server.route("GET", "/mobile/version", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				version(call);
			}
		});
		server.route("GET", "/files/audio/(\\d+)_(32|64)\\.mp3", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				JSONObject track = call.server.findTrack(Long.parseLong(call.group(1)));
				if (track == null) {
					call.text(404, "text/plain", "no such track");
					return;
				}
				int bytes = track.getIntValue("bytes") / ("32".equals(call.group(2)) ? 2 : 1);
				call.file("audio/mpeg", pattern(Long.parseLong(call.group(1)), bytes));
			}
		});
		server.route("GET", "/files/apk/([^/]+)\\.apk", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				int bytes = call.server.catalog.getJSONObject("version").getIntValue("apkBytes");
				call.file("application/vnd.android.package-archive", pattern(call.group(1).hashCode(), bytes));
			}
		});
		server.route("GET", "/files/img/([^/]+)\\.png", new StandInServer.Handler() {
			@Override
			public void handle(StandInServer.Call call) throws IOException {
				call.file("image/png", image(call.group(1)));
			}
		});
	}

	/**
	 * Newer than the client's `version` → that version with its download; forced when the client is below the
	 * minimum. Otherwise ret 0 with an empty version (no update).
	 */
	static void version(StandInServer.Call call) throws IOException {
		JSONObject v = call.server.catalog.getJSONObject("version");
		String client = call.param("version") == null ? "0" : call.param("version");
		JSONObject answer = new JSONObject(true);
		answer.put("ret", 0);
		if (compare(v.getString("latest"), client) > 0) {
			answer.put("version", v.getString("latest"));
			answer.put("forceUpdate", compare(v.getString("minimum"), client) > 0);
			answer.put("download", call.url("/files/apk/subting_" + v.getString("latest") + ".apk"));
			answer.put("msg", v.getString("msg"));
		} else {
			answer.put("version", "");
		}
		call.json(answer);
	}

	/** Compares dotted version numbers. */
	static int compare(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i].trim()) : 0) - (i < y.length ? Integer.parseInt(y[i].trim()) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/** The bytes of a file: byte i is (seed * 31 + i) mod 256, so any slice can be checked. */
	public static byte[] pattern(long seed, int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			data[i] = (byte) (seed * 31 + i);
		}
		return data;
	}

	/** A 64 x 64 PNG, one solid colour chosen by the name. */
	static byte[] image(String name) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f));
		g.fillRect(0, 0, 64, 64);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
