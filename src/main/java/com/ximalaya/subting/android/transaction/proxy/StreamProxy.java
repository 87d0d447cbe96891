package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MD5;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;

/**
 * The local stream proxy. It listens on 127.0.0.1 and hands each connection to a HandlerThread,
 * which answers it from the audio cache and the real URL (RequestHandler). createUri turns a
 * remote audio URL into http://127.0.0.1:PORT/NAME?url=REMOTE_URL, where NAME is the cache name
 * (the files NAME.chunk and NAME.index in AppConstants.INCOM_AUDIO_FILE_DIRECTORY).
 */
public class StreamProxy implements Runnable {
	private static final String TAG = "dl_mp3";
	private static StreamProxy instance;

	private ServerSocket serverSocket;
	private int port = -1;
	private int connectionCount = 0;

	private StreamProxy() {
	}

	/**
	 * synchronized so only one proxy is made. A failed start keeps the instance with port -1 and
	 * is not retried.
	 */
	public static synchronized StreamProxy initInstance() {
		if (instance == null) {
			instance = new StreamProxy();
			instance.start();
		}
		return instance;
	}

	private void start() {
		try {
			serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			port = serverSocket.getLocalPort();
			Thread thread = new Thread(this, "StreamProxy");
			// Daemon, so the accept loop alone does not keep the process running.
			thread.setDaemon(true);
			thread.start();
			Logger.log(TAG, "stream proxy listening on 127.0.0.1:" + port, true);
		} catch (IOException e) {
			Logger.log(TAG, "stream proxy could not listen: " + e.getMessage(), true);
			serverSocket = null;
			port = -1;
		}
	}

	/**
	 * The proxy URI for remoteUrl. fileName is the cache name to use; when null it is the MD5 of
	 * remoteUrl. When the proxy could not start, remoteUrl itself is returned so that the player
	 * streams directly.
	 */
	public URI createUri(String remoteUrl, String fileName) {
		if (port < 0) {
			return URI.create(remoteUrl);
		}
		String name = fileName != null ? fileName : MD5.md5(remoteUrl);
		try {
			// Encoding keeps characters such as '&' and '?' of remoteUrl inside the one url
			// parameter.
			return URI.create("http://127.0.0.1:" + port + "/" + name + "?url="
					+ URLEncoder.encode(remoteUrl, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			return URI.create(remoteUrl);
		}
	}

	@Override
	public void run() {
		while (true) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				Logger.log(TAG, "stream proxy stopped: " + e.getMessage(), true);
				// An accept error ends the loop; nothing restarts it.
				return;
			}
			// Only this thread changes connectionCount, and it only labels the log.
			connectionCount++;
			new HandlerThread(socket, "conn#" + connectionCount + " " + socket.getRemoteSocketAddress()).start();
		}
	}
}
