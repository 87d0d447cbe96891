/*
 * Decides whether a failed HttpClient attempt is retried: no retry once five attempts have run,
 * always after a missing response, never after an SSL handshake failure, and otherwise only for
 * requests that are not entity-enclosing.
 */
package com.jalvatia.http;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;

class RetryPolicy
  implements HttpRequestRetryHandler
{
  final HttpRequester requester;

  RetryPolicy(HttpRequester requester)
  {
    this.requester = requester;
  }

  public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
    if (executionCount >= 5)
    {
      return false;
    }if ((exception instanceof NoHttpResponseException))
    {
      return true;
    }if ((exception instanceof SSLHandshakeException))
    {
      return false;
    }

    HttpRequest request = (HttpRequest)context.getAttribute("http.request");
    // GET counts as idempotent here and POST does not, so a POST hitting a socket timeout on
    // attempt 1 is not retried.
    boolean idempotent = !(request instanceof HttpEntityEnclosingRequest);

    if (idempotent) {
      return true;
    }

    return false;
  }
}
