package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches one gap of an audio from its real URL and writes the bytes into the AudioFile's chunk
 * file at their own offsets, marking them cached as they arrive. It asks the origin for
 * "bytes=start-" (or "bytes=start-(end-1)" when the gap ends at a cached range) and stops at the
 * end of the gap, at the end of the audio, or when closed.
 */
public class ReadThread extends Thread {
	private static final String TAG = "dl_mp3";
	private static final int BUFFER_SIZE = 16 * 1024;
	private static final int CONNECT_TIMEOUT = 15 * 1000;
	private static final int READ_TIMEOUT = 30 * 1000;
	/**
	 * Example: "bytes 100-199/1000" gives start 100 and total 1000; a total of "*" means unknown.
	 */
	private static final Pattern RX_CONTENT_RANGE = Pattern
			.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)");

	private final AudioFile audioFile;
	private final String url;
	private final long start;
	/** End of the gap, exclusive; -1 to read to the end of the audio. */
	private final long end;

	private volatile boolean closed = false;
	private volatile HttpURLConnection connection;
	private volatile int responseCode = -1;

	public ReadThread(AudioFile audioFile, String url, long start, long end) {
		super("ReadThread");
		this.audioFile = audioFile;
		this.url = url;
		this.start = start;
		this.end = end;
	}

	/** The origin's status code, or -1 before it answered or when it could not be reached. */
	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * True while this thread is running and will still deliver the byte at pos.
	 */
	public boolean isFetching(long pos) {
		// Example: with start 100 and end 200, true for pos 100 to 199 while running.
		return isAlive() && !closed && start <= pos && (end < 0 || pos < end);
	}

	/**
	 * Stops the fetch; a blocked read is broken by closing the connection.
	 */
	public void close() {
		// Set before disconnecting, so run treats the failure it causes as a close and does not
		// log it.
		closed = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	@Override
	public void run() {
		InputStream in = null;
		RandomAccessFile out = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			// The connection is published before closed is checked, so a racing close either
			// disconnects it or is seen here.
			if (closed) {
				return;
			}
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			// Example: start 100 and end 200 send "bytes=100-199"; start 100 and end -1 send
			// "bytes=100-"; from 0 with no end no header is sent.
			if (start > 0 || end >= 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-" + (end >= 0 ? String.valueOf(end - 1) : ""));
			}
			responseCode = conn.getResponseCode();
			long pos;
			long total = -1;
			if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
				Matcher m = RX_CONTENT_RANGE.matcher(String.valueOf(conn.getHeaderField("Content-Range")));
				if (!m.find()) {
					throw new IOException("bad Content-Range: " + conn.getHeaderField("Content-Range"));
				}
				// Writing starts where the origin says its bytes begin, not at start, so every
				// byte lands at its own offset.
				pos = Long.parseLong(m.group(1));
				if (!"*".equals(m.group(3))) {
					total = Long.parseLong(m.group(3));
				}
			} else if (responseCode == HttpURLConnection.HTTP_OK) {
				// The origin sent the whole audio: it is cached from its first byte.
				pos = 0;
				String contentLength = conn.getHeaderField("Content-Length");
				if (contentLength != null) {
					total = Long.parseLong(contentLength.trim());
				}
			} else {
				Logger.log(TAG, "origin answered " + responseCode + " for " + url, true);
				return;
			}
			// Before any bytes are added, so a length change drops stale ranges first and does not
			// clear the new ones.
			audioFile.setHead(total, conn.getContentType());

			long stop = end >= 0 ? end : Long.MAX_VALUE;
			in = conn.getInputStream();
			out = new RandomAccessFile(audioFile.getChunkFile(), "rw");
			byte[] buffer = new byte[BUFFER_SIZE];
			boolean eof = false;
			while (!closed && pos < stop) {
				// Never reads past the end of the gap; the cast cannot overflow because the value
				// is at most the buffer size.
				int n = in.read(buffer, 0, (int) Math.min(buffer.length, stop - pos));
				if (n < 0) {
					eof = true;
					break;
				}
				out.seek(pos);
				out.write(buffer, 0, n);
				// Marked cached only after the bytes are in the chunk file.
				audioFile.addRange(pos, pos + n);
				pos += n;
			}
			if (eof && !closed) {
				// An early end of stream sets the length only when none was known.
				audioFile.setLengthIfUnknown(pos);
			}
		} catch (IOException e) {
			// After close, a failure is the expected result of disconnecting and is not logged.
			if (!closed) {
				Logger.log(TAG, "fetch " + url + " from " + start + " failed: " + e.getMessage(), true);
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			HttpURLConnection conn = connection;
			if (conn != null) {
				conn.disconnect();
			}
			// Saves the last bytes below the save threshold, then wakes waiters so they re-check.
			audioFile.saveIndex();
			audioFile.notifyChange();
		}
	}
}
