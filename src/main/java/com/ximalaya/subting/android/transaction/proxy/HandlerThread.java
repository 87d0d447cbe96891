/*
 * Serves one accepted socket on its own thread. run wraps the socket in an HttpExchange and passes
 * it to a RequestHandler built from the socket and request info. However the exchange ends, it
 * then closes the handler's ReadThread if it has one.
 */
package com.ximalaya.subting.android.transaction.proxy;

import com.ximalaya.subting.android.util.Logger;

import java.io.IOException;
import java.net.Socket;

public class HandlerThread extends Thread {
	private static final String TAG = "dl_mp3";
	private ExchangeHandler exchangeHandler;
	private Socket socket;

	public HandlerThread(Socket socket, String requestInfo) {
		this.socket = socket;
		this.exchangeHandler = new RequestHandler(socket, requestInfo);
	}

	private void dispatchRequest() {
		try {
			HttpExchange exchange = new HttpExchange(this.socket);
			this.exchangeHandler.doExchange(exchange);
			return;
		} catch (IOException e) {
			Logger
					.w(
							TAG,
							"!!!error dispatchRequest: SOCKET CLOSED BY REMOTE PEER==============================",
							e);
		}
	}

	public boolean isConnClosed() {
		return (this.socket.isClosed()) || (this.socket.isOutputShutdown());
	}

	public void run() {
		try {
			dispatchRequest();
		} catch (Throwable e) {
			Logger.w(TAG, e.getMessage(), e);
		} finally {
			ReadThread readThread=this.exchangeHandler.getReadThread();
			if (readThread!=null) {
				readThread.close();
			}
		}


	}


}
