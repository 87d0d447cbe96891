/*
 * Tests StreamProxy, which gives the player a local URL from createUri, fetches the real audio
 * from the server and caches it. The cache is a .chunk and .index pair under
 * INCOM_AUDIO_FILE_DIRECTORY, named by the md5 of the real URL. setUp takes one track of album 54
 * and builds its proxied URL and the 48000 bytes the server serves for it. get() requests the
 * proxied URL as the player would, with an optional Cookie and Range, and returns the status code,
 * the Content-Range header and the body. origin() counts the GETs the server received for the real
 * file, which tells a cache hit from a server fetch.
 */
package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayApp;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.ToolUtil;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.CoreRoutes;
import standin.LocalApp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The local stream proxy between the player and the audio server, and its cache. */
@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {

	/**
	 * This is the length the tests expect for track 54001's _32 audio.
	 */
	private static final int BYTES = 48000;

	private PlayApp p;
	private SoundInfo sound;
	private String proxied;
	private byte[] audio;
	private String cookie;

	@Before
	public void setUp() {
		p = new PlayApp();
		sound = p.album(54, 1).get(0);
		proxied = StreamProxy.initInstance().createUri(sound.playUrl32, null).toString();
		// These are the same bytes the server sends for that track.
		audio = CoreRoutes.pattern(54001, BYTES);
	}

	@After
	public void tearDown() {
		p.close();
	}

	/** A GET as the player sends it; returns the status line's code, the Content-Range and the body. */
	private Object[] get(String range) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(proxied).openConnection();
		// A 10 s read timeout makes a stuck proxy fail the test instead of hanging it.
		c.setReadTimeout(10000);
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		int code = c.getResponseCode();
		byte[] body = new byte[0];
		// For codes of 400 and above the body is not read and stays empty; this is the case for
		// the 416 answer.
		if (code < 400) {
			InputStream in = c.getInputStream();
			body = IOUtils.toByteArray(in);
			in.close();
		}
		return new Object[] { code, c.getHeaderField("Content-Range"), body };
	}

	private int origin() {
		int n = 0;
		// toArray takes a copy of the log before counting.
		for (String r : p.server.requests.toArray(new String[0])) {
			// startsWith also counts GETs that carry a query.
			n += r.startsWith("GET /files/audio/54001_32.mp3") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void thePlayerStreamsThroughTheProxyWhichCachesTheAudio() throws IOException {
		PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM, sound, p.screen);
		p.playing(54001);
		// The player's data source is the proxied URL, whose path is the md5 of the real URL
		// followed by ?url=.
		assertEquals(DataSource.toDataSource(proxied), p.player().getDataSource());
		assertTrue(proxied.contains("/" + ToolUtil.md5(sound.playUrl32) + "?url="));

		Object[] answer = get(null);
		assertEquals(200, answer[0]);
		assertArrayEquals(audio, (byte[]) answer[2]);
		assertEquals(ToolUtil.md5(sound.playUrl32), ToolUtil.getIncomPlayingAudioFilename(p.media()));
		File dir = new File(AppConstants.INCOM_AUDIO_FILE_DIRECTORY);
		String name = ToolUtil.md5(sound.playUrl32);
		// After a full GET, the .chunk file holds all 48000 bytes.
		assertArrayEquals(audio, Files.readAllBytes(new File(dir, name + ".chunk").toPath()));
		// the index follows the bytes it lists, when the fetch ends
		final File index = new File(dir, name + ".index");
		// The index lines are the total length, the MIME type and the cached range 0-48000. The
		// test polls for up to 5 s because the index is written when the fetch ends.
		LocalApp.idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws IOException {
				return Arrays.asList("48000", "audio/mpeg", "0-48000").equals(
						Files.readAllLines(index.toPath(), StandardCharsets.UTF_8));
			}
		}, 5000);
	}

	@Test
	public void rangesAreAnsweredFromTheCacheAndTheGapsFromTheServer() throws IOException {
		// A request from 30000 gets 206 with an inclusive range that ends at 47999 of 48000,
		// costing one server GET.
		Object[] tail = get("bytes=30000-");
		assertEquals(206, tail[0]);
		assertEquals("bytes 30000-47999/48000", tail[1]);
		assertArrayEquals(Arrays.copyOfRange(audio, 30000, BYTES), (byte[]) tail[2]);
		assertEquals(1, origin());

		// Offset 40000 lies inside the cached 30000-48000 range, so it is answered without a
		// second server GET.
		Object[] cached = get("bytes=40000-");
		assertEquals(206, cached[0]);
		assertArrayEquals(Arrays.copyOfRange(audio, 40000, BYTES), (byte[]) cached[2]);
		assertEquals(1, origin());

		// Clearing the log resets origin(). The request from 10000 covers the uncached 10000-29999
		// gap and needs exactly one new server GET.
		p.server.requests.clear();
		Object[] gap = get("bytes=10000-");
		assertEquals("bytes 10000-47999/48000", gap[1]);
		assertArrayEquals(Arrays.copyOfRange(audio, 10000, BYTES), (byte[]) gap[2]);
		assertEquals(1, origin());

		Object[] beyond = get("bytes=48000-");
		assertEquals(416, beyond[0]);
		assertEquals("bytes */48000", beyond[1]);
	}

	@Test
	public void theRealUrlKeepsItsQueryAndAnyCookieIsTaken() throws IOException {
		// The real URL carries a query with an escaped percent sign, and the cookie has one part
		// without a value.
		proxied = StreamProxy.initInstance().createUri(sound.playUrl32 + "?a=1&b=50%25", null).toString();
		cookie = "a=1; b";
		Object[] answer = get(null);
		assertEquals(200, answer[0]);
		assertArrayEquals(audio, (byte[]) answer[2]);
		// The server must receive the original query in a single GET.
		assertEquals(1, p.server.requestsStartingWith("GET /files/audio/54001_32.mp3?a=1&b=50%").size());
	}
}
