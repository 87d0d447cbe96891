package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

/**
 * The cache of one audio: the bytes fetched so far and what they are.
 * <p>
 * name.chunk holds each fetched byte at its own offset in the audio (the parts not fetched yet
 * are holes). name.index is a text file: line 1 is the audio's total length in bytes (-1 while
 * unknown), line 2 its content type, then one line "start-end" per cached range (end
 * exclusive), sorted and merged. The index is written after the bytes it lists, so it never
 * claims bytes the chunk file lacks.
 * <p>
 * The methods are synchronized on this object; waitForChange wakes when new bytes or the length
 * arrive or a ReadThread ends.
 */
public class AudioFile {
	private static final String TAG = "dl_mp3";
	public static final String CHUNK_SUFFIX = ".chunk";
	public static final String INDEX_SUFFIX = ".index";
	public static final String DEFAULT_CONTENT_TYPE = "audio/mpeg";
	/** The index is rewritten each time this many new bytes are cached, and when a fetch ends. */
	private static final long INDEX_SAVE_BYTES = 256 * 1024;

	private final String name;
	private final File chunkFile;
	private final File indexFile;
	private long length = -1;
	private String contentType;
	/** Cached ranges as {start, end}, end exclusive, sorted and not touching each other. */
	private final ArrayList<long[]> ranges = new ArrayList<long[]>();
	/**
	 * Counts every byte passed to addRange, including bytes that were already cached.
	 */
	private long unsavedBytes = 0;

	public AudioFile(String directory, String name) {
		this.name = name;
		File dir = new File(directory);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		chunkFile = new File(dir, name + CHUNK_SUFFIX);
		indexFile = new File(dir, name + INDEX_SUFFIX);
		// Called from the constructor before any other thread can reach this object, so it runs
		// without the lock.
		loadIndex();
	}

	public File getChunkFile() {
		return chunkFile;
	}

	/**
	 * False when cached ranges are listed but the chunk file has been deleted meanwhile (the
	 * space screens clear the cache directory).
	 */
	public synchronized boolean isValid() {
		// With no ranges listed, a missing chunk file loses nothing, so it still counts as valid.
		return ranges.isEmpty() || chunkFile.exists();
	}

	/** Total length in bytes, or -1 while unknown. */
	public synchronized long getLength() {
		return length;
	}

	public synchronized String getContentType() {
		return contentType != null ? contentType : DEFAULT_CONTENT_TYPE;
	}

	/**
	 * Records what the origin says about the audio. A total length different from the one known
	 * means the audio has changed, so the cached ranges are dropped.
	 */
	public synchronized void setHead(long totalLength, String type) {
		// A negative totalLength (unknown) leaves the known length alone.
		if (totalLength >= 0) {
			if (length >= 0 && length != totalLength) {
				Logger.log(TAG, "audio " + name + " changed length " + length + " -> " + totalLength
						+ ", cache dropped", true);
				// The chunk file is kept, but its stale bytes are no longer listed and are
				// overwritten as they are fetched again.
				ranges.clear();
			}
			length = totalLength;
		}
		if (type != null && type.length() > 0) {
			contentType = type;
		}
		// Saved even when nothing changed, so the head reaches disk before any bytes are listed.
		saveIndex();
		notifyAll();
	}

	/**
	 * Sets the length when the origin ends the audio without having told its length.
	 */
	public synchronized void setLengthIfUnknown(long totalLength) {
		// A length already known is never replaced here, not even by an earlier end of stream.
		if (length < 0) {
			length = totalLength;
			saveIndex();
		}
		// Called even when the length was known, so waiters re-check after every end of stream.
		notifyAll();
	}

	/**
	 * Number of cached bytes that follow pos without a gap, at most max.
	 */
	public synchronized int getCachedLength(long pos, int max) {
		// Example: with ranges {0, 100} and {200, 300}, pos 50 and max 1000 give 50; pos 150 gives
		// 0.
		for (long[] range : ranges) {
			if (range[0] <= pos && pos < range[1]) {
				return (int) Math.min(max, range[1] - pos);
			}
		}
		return 0;
	}

	/**
	 * Where the gap at pos ends: the start of the next cached range after pos, or the length
	 * (-1 if unknown) when no cached range follows.
	 */
	public synchronized long getGapEnd(long pos) {
		// Example: with ranges {0, 100} and {200, 300}, pos 150 gives 200; pos 250 gives the
		// length, because no range starts after it.
		for (long[] range : ranges) {
			if (range[0] > pos) {
				return range[0];
			}
		}
		return length;
	}

	/**
	 * Marks [start, end) as cached; the bytes must already be in the chunk file.
	 */
	public synchronized void addRange(long start, long end) {
		if (end <= start) {
			return;
		}
		int i = 0;
		// Skip the ranges that end before the new one starts (touching ones are merged).
		while (i < ranges.size() && ranges.get(i)[1] < start) {
			i++;
		}
		long newStart = start;
		long newEnd = end;
		// A range starting exactly at end is absorbed as well.
		while (i < ranges.size() && ranges.get(i)[0] <= end) {
			long[] range = ranges.remove(i);
			newStart = Math.min(newStart, range[0]);
			newEnd = Math.max(newEnd, range[1]);
		}
		// i is where the first absorbed range stood, so the list stays sorted.
		ranges.add(i, new long[] { newStart, newEnd });
		unsavedBytes += end - start;
		if (unsavedBytes >= INDEX_SAVE_BYTES) {
			saveIndex();
		}
		notifyAll();
	}

	/**
	 * Wakes the threads waiting in waitForChange (a ReadThread has ended).
	 */
	public synchronized void notifyChange() {
		notifyAll();
	}

	public synchronized void waitForChange(long timeout) throws IOException {
		// Returns on a change, the timeout or a spurious wake-up, so callers must check their
		// condition again.
		try {
			wait(timeout);
		} catch (InterruptedException e) {
			// Turned into an I/O failure so callers reading audio treat an interrupt as a failed
			// read.
			throw new InterruptedIOException("interrupted while waiting for audio data");
		}
	}

	public synchronized void saveIndex() {
		// Reset even if the write below fails.
		unsavedBytes = 0;
		if (length < 0 && ranges.isEmpty() && !indexFile.exists()) {
			// Nothing is known yet (the origin failed): no files are left behind.
			return;
		}
		Writer writer = null;
		try {
			// FileOutputStream truncates, so the whole index is rewritten each time.
			writer = new OutputStreamWriter(new FileOutputStream(indexFile), "UTF-8");
			StringBuilder sb = new StringBuilder();
			sb.append(length).append('\n');
			// An unknown type becomes an empty line, which loadIndex reads back as null.
			sb.append(contentType != null ? contentType : "").append('\n');
			for (long[] range : ranges) {
				sb.append(range[0]).append('-').append(range[1]).append('\n');
			}
			writer.write(sb.toString());
		} catch (IOException e) {
			Logger.log(TAG, "save index failed: " + indexFile + " " + e.getMessage(), true);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void loadIndex() {
		// An index without its chunk file is ignored, so no ranges are claimed for missing bytes.
		if (!indexFile.exists() || !chunkFile.exists()) {
			return;
		}
		long chunkLength = chunkFile.length();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(indexFile), "UTF-8"));
			String line = reader.readLine();
			if (line == null) {
				return;
			}
			length = Long.parseLong(line.trim());
			line = reader.readLine();
			if (line != null && line.length() > 0) {
				contentType = line;
			}
			while ((line = reader.readLine()) != null) {
				int dash = line.indexOf('-');
				// Skips lines with no dash or no start before it.
				if (dash <= 0) {
					continue;
				}
				long start = Long.parseLong(line.substring(0, dash).trim());
				long end = Long.parseLong(line.substring(dash + 1).trim());
				// Ranges the chunk file does not hold (it was cut short) are dropped.
				end = Math.min(end, chunkLength);
				if (end > start) {
					// Going through addRange re-sorts and merges whatever order the file had.
					addRange(start, end);
				}
			}
			// The loaded ranges are already on disk, so they count as saved.
			unsavedBytes = 0;
		} catch (Exception e) {
			// Any parse error drops the whole index; the chunk file stays, but none of its bytes
			// are listed.
			Logger.log(TAG, "bad index " + indexFile + ", cache dropped: " + e.getMessage(), true);
			length = -1;
			contentType = null;
			ranges.clear();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
