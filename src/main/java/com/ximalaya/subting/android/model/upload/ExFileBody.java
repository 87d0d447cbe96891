/*
 * Supplies a file as a multipart body part for Apache HttpMime uploads and writes it out in
 * 4096-byte blocks. During writeTo, each block's size is added to the RecordingModel's
 * uploadedBytes. When a GenericRunnable has been set through setPercentChangedCallback, it is
 * given the audio path, percentage and model and started on a new thread about every twentieth of
 * audioFileLen. The callback must be set before writeTo runs to receive any updates. The
 * RecordingModel passed in must be non-null, because writeTo dereferences it.
 */
package com.ximalaya.subting.android.model.upload;

import com.ximalaya.subting.android.model.sound.RecordingModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class ExFileBody extends AbstractContentBody {

	private final File file;

	private final String charset;

	private final String filename;

	/**
	 * Grows over every writeTo call on this instance and is never reset after construction.
	 */
	private long bytesSendOut;// 发送出去的字节

	private RecordingModel mSoundsInfo;

	public interface percentChangedCallback {
		public void execute(String audioPath, int percentage);
	}

	private GenericRunnable runInUIThread;

	/**
	 * A null file is rejected. A null filename falls back to the file's own name.
	 */
	public ExFileBody(RecordingModel soundsInfo, File file, String filename,
			final String mimeType, final String charset) {
		super(mimeType);
		if (file == null) {
			throw new IllegalArgumentException("File may not be null");
		}
		this.file = file;
		if (filename != null) {
			this.filename = filename;
		} else {
			this.filename = file.getName();
		}
		this.charset = charset;
		bytesSendOut = 0;
		mSoundsInfo = soundsInfo;
		runInUIThread = null;
	}

	public ExFileBody(RecordingModel soundsInfo, File file, final String mimeType,
			final String charset) {
		this(soundsInfo, file, null, mimeType, charset);
	}

	public ExFileBody(RecordingModel soundsInfo, File file, final String mimeType) {
		this(soundsInfo, file, mimeType, null);
	}

	public ExFileBody(RecordingModel soundsInfo, File file) {
		this(soundsInfo, file, "application/octet-stream");
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(this.file);
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("Output stream may not be null");
		}
		InputStream in = new FileInputStream(this.file);
		try {
			byte[] tmp = new byte[4096];
			// sum counts the bytes since the last progress notification. bytesSendOut counts them
			// since construction.
			int l = 0, sum = 0;
			while ((l = in.read(tmp)) != -1) {
				out.write(tmp, 0, l);
				bytesSendOut += l;
				sum += l;
				mSoundsInfo.uploadedBytes = bytesSendOut;

				// 每发送约二十分之一的文件长度通知一次进度
				if (sum * 20 >= mSoundsInfo.audioFileLen) {
					// Example: with audioFileLen 100,000 the test needs sum of at least 5,000. The
					// first block leaves sum at 4,096; the second raises it to 8,192, which fires
					// a notification and restarts the count.
					sum = 0;
					if (runInUIThread != null) {
						runInUIThread.setAudioPath(mSoundsInfo.getAudioPath());
						runInUIThread.setPercentage(mSoundsInfo
								.getUploadPercent());
						runInUIThread.rm = mSoundsInfo;
						// Each notification starts a new Thread on the same runnable instance.
						// That instance's fields are overwritten by the next notification.
						new Thread(runInUIThread).start();
					}
				}
			}
			out.flush();
		} finally {
			in.close();
		}
	}

	@Override
	public String getTransferEncoding() {
		return "binary";
	}

	@Override
	public String getCharset() {
		return this.charset;
	}

	/**
	 * Read from the file on each call rather than stored at construction.
	 */
	@Override
	public long getContentLength() {
		return this.file.length();
	}

	@Override
	public String getFilename() {
		return this.filename;
	}

	public File getFile() {
		return this.file;
	}

	public long getBytesSendOut() {
		return bytesSendOut;
	}

	public void setPercentChangedCallback(GenericRunnable o) {
		runInUIThread = o;
	}
}
