/*
 * Response handler that reads the whole entity into a byte array whatever the status code;
 * HttpRequester passes it to client.execute when bytes are requested.
 */
package com.jalvatia.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

class ByteArrayResponseHandler
  implements ResponseHandler<byte[]>
{
  final HttpRequester requester;

  ByteArrayResponseHandler(HttpRequester requester)
  {
    this.requester = requester;
  }

  public byte[] readBytes(HttpResponse response) throws IOException {
    return EntityUtils.toByteArray(response.getEntity());
  }

  public byte[] handleResponse(HttpResponse response) throws IOException
  {
    return readBytes(response);
  }
}
