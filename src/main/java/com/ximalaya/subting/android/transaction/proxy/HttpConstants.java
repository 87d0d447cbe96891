package com.ximalaya.subting.android.transaction.proxy;

/**
 * HTTP status codes the proxy answers with.
 */
public interface HttpConstants {
	int HTTP_OK = 200;
	int HTTP_PARTIAL = 206;
	int HTTP_NOT_FOUND = 404;
	int HTTP_RANGE_NOT_SATISFIABLE = 416;
	int HTTP_BAD_GATEWAY = 502;
}
