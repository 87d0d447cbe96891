/*
 * An IOException that also carries a numeric code, exposed as the public final field code.
 */
package com.ximalaya.subting.android.transaction.proxy;

import java.io.IOException;

public class HttpException extends IOException
{
  private static final long serialVersionUID = 1L;
  public final int code;

  public HttpException(int code, String message)
  {
    super(message);
    this.code = code;
  }
}
