package com.ximalaya.subting.android.transaction.proxy;

import java.io.IOException;

/**
 * Answers one parsed request. getReadThread gives the thread fetching from the origin for it, if
 * any, so that the caller can close it when the exchange ends.
 */
public interface ExchangeHandler {
	void doExchange(HttpExchange exchange) throws IOException;

	ReadThread getReadThread();
}
