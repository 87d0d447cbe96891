package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MD5;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * Answers the player's GET for one audio. The request names the real URL in its "url" parameter
 * and the cache name in its path (StreamProxy.createUri). The answer is 200 with the whole audio,
 * or 206 from "Range.start" to the end with a Content-Range. Bytes already cached are read from
 * the chunk file; for each gap a ReadThread fetches that part from the real URL into the cache
 * and the bytes are sent as they arrive.
 */
public class RequestHandler implements ExchangeHandler {
	private static final String TAG = "dl_mp3";
	/**
	 * Caps each read from the chunk file and each write to the player at 32,768 bytes.
	 */
	private static final int BUFFER_SIZE = 32 * 1024;
	/** How long to wait for the next bytes before checking the ReadThread again. */
	private static final long WAIT_STEP = 1000;

	private final String requestInfo;
	/**
	 * volatile, so a thread calling getReadThread sees the newest fetch.
	 */
	private volatile ReadThread readThread;

	/**
	 * requestInfo names the connection in the log; the socket is read and answered through the
	 * HttpExchange built on it.
	 */
	public RequestHandler(Socket socket, String requestInfo) {
		this.requestInfo = requestInfo;
	}

	@Override
	public ReadThread getReadThread() {
		return readThread;
	}

	@Override
	public void doExchange(HttpExchange exchange) throws IOException {
		RandomAccessFile chunk = null;
		try {
			String url = (String) exchange.getGetParameter("url");
			if (url == null || url.length() == 0) {
				exchange.sendResponseHead(HttpConstants.HTTP_NOT_FOUND, "Not Found");
				return;
			}
			String name = (String) exchange.getRequestHeader("uri.path");
			name = name == null ? "" : name.replace("/", "");
			if (name.length() == 0) {
				name = MD5.md5(url);
			}
			AudioFile audioFile = getAudioFile(name);
			Logger.log(TAG, requestInfo + " GET " + name + " <- " + url + " Range.start="
					+ exchange.getRequestHeader("Range.start"), true);

			// Only the header's presence makes the answer 206. An unparsable value becomes
			// Long.MAX_VALUE, which is never below the length, so it ends in 416.
			boolean partial = exchange.requestHeaderContains("Range.start");
			long start = 0;
			if (partial) {
				try {
					start = Long.parseLong((String) exchange.getRequestHeader("Range.start"));
				} catch (NumberFormatException e) {
					start = Long.MAX_VALUE;
				}
			}

			long length = audioFile.getLength();
			// An unparsable start (Long.MAX_VALUE) is no byte position, so that fetch begins at 0.
			if (length < 0) {
				// Nothing known about this audio yet: the origin tells its length.
				startReadThread(audioFile, url, start == Long.MAX_VALUE ? 0 : start);
				// Each wait lasts at most WAIT_STEP, so a ReadThread that ends without a change is
				// still noticed through isAlive.
				while ((length = audioFile.getLength()) < 0 && readThread.isAlive()) {
					audioFile.waitForChange(WAIT_STEP);
				}
				length = audioFile.getLength();
				if (length < 0) {
					// An origin status of 400 or more is passed on; any other failure becomes 502.
					int code = readThread.getResponseCode();
					if (code >= 400) {
						exchange.sendResponseHead(code, "Origin Error");
					} else {
						exchange.sendResponseHead(HttpConstants.HTTP_BAD_GATEWAY, "Bad Gateway");
					}
					return;
				}
			}
			if (start >= length) {
				exchange.setResponseHeader("Content-Range", "bytes */" + length);
				exchange.sendResponseHead(HttpConstants.HTTP_RANGE_NOT_SATISFIABLE,
						"Requested Range Not Satisfiable");
				return;
			}

			exchange.setResponseHeader("Content-Type", audioFile.getContentType());
			// Example: length 1000 and start 200 give Content-Length 800 and "bytes 200-999/1000".
			exchange.setResponseHeader("Content-Length", String.valueOf(length - start));
			exchange.setResponseHeader("Accept-Ranges", "bytes");
			if (partial) {
				exchange.setResponseHeader("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
				exchange.sendResponseHead(HttpConstants.HTTP_PARTIAL, "Partial Content");
			} else {
				exchange.sendResponseHead(HttpConstants.HTTP_OK, "OK");
			}

			OutputStream body = exchange.getResponseBody();
			byte[] buffer = new byte[BUFFER_SIZE];
			long pos = start;
			long lastStart = -1;
			while (pos < length) {
				// n counts the bytes cached from pos on, at most one buffer; 0 means pos is still
				// in a gap.
				int n = audioFile.getCachedLength(pos, buffer.length);
				if (n > 0) {
					if (chunk == null) {
						// Opened on the first cached bytes and kept for the rest of the loop.
						chunk = new RandomAccessFile(audioFile.getChunkFile(), "r");
					}
					chunk.seek(pos);
					chunk.readFully(buffer, 0, n);
					body.write(buffer, 0, n);
					// Sent block by block, so the player gets data while a fetch is still running.
					exchange.sendResponseBody();
					pos += n;
					continue;
				}
				ReadThread current = readThread;
				// A new fetch starts only when none covers pos. A second start at the same pos
				// throws instead of looping forever.
				if (current == null || !current.isFetching(pos)) {
					// A fetch that started at this very byte ended without delivering it.
					if (lastStart == pos) {
						throw new IOException("origin gave no data at " + pos + " for " + url);
					}
					lastStart = pos;
					startReadThread(audioFile, url, pos);
				}
				audioFile.waitForChange(WAIT_STEP);
			}
		} finally {
			if (chunk != null) {
				try {
					chunk.close();
				} catch (IOException e) {
				}
			}
			// Runs on every path, including the early error answers above.
			exchange.sendResponseEnd();
		}
	}

	private void startReadThread(AudioFile audioFile, String url, long pos) {
		ReadThread old = readThread;
		if (old != null) {
			// The old fetch is closed before it is replaced, so readThread always names the newest
			// one.
			old.close();
		}
		// The fetch covers pos up to the end of the gap that holds pos.
		ReadThread thread = new ReadThread(audioFile, url, pos, audioFile.getGapEnd(pos));
		readThread = thread;
		thread.start();
	}

	/**
	 * The session's AudioFile for this name; a new one (reading the index left on disk) when
	 * there is none or its chunk file has been deleted.
	 */
	private static AudioFile getAudioFile(String name) {
		AudioFileManager session = AudioFileManager.getSession();
		// The lock makes lookup and replacement one step, so concurrent requests for one name get
		// the same AudioFile.
		synchronized (session) {
			AudioFile audioFile = session.get(name);
			if (audioFile == null || !audioFile.isValid()) {
				audioFile = new AudioFile(AppConstants.INCOM_AUDIO_FILE_DIRECTORY, name);
				session.put(name, audioFile);
			}
			return audioFile;
		}
	}
}
