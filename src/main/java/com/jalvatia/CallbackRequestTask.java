/*
 * Runs one HTTP request on whatever thread executes it and passes the raw response text to a
 * ResponseListener, which may be null. A non-empty body goes to onReturn; an empty or null body,
 * or a PBException from HttpRequester, goes to onReturnError.
 */
package com.jalvatia;

import android.text.TextUtils;

import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpRequester;
import com.jalvatia.listener.ResponseListener;
import com.jalvatia.request.BaseRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

class CallbackRequestTask
  implements Runnable
{
  final JalvaTia owner;
  final BaseRequest request;
  final ResponseListener callback;
  final String method;

  CallbackRequestTask(JalvaTia centerRef, BaseRequest request, String method, ResponseListener cb)
  {
    this.owner = centerRef;
    this.request = request;
    this.method = method;
    this.callback = cb;
  }

  public void run() {
    String strUrl = this.request.getUrl() + this.request.getGetMethodUrl();
    HttpEntity entity = null;
    // Only POST carries a body; an encoding failure leaves entity null and the POST goes out with
    // no body.
    if ("POST".equals(this.method)) {
      try {
        entity = this.request.getEntity();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    try {
      String responseStr = (String)HttpRequester.getInstance(this.owner.context).request(String.class, strUrl, this.method, entity);
      // request() yields null when the request cannot be built and "" on a non-200 status, so both
      // end up here as -500.
      if (!TextUtils.isEmpty(responseStr)) {
        Logger.info("Jalvatia", "[[response]]:" + responseStr);
        if (this.callback != null)
          this.callback.onReturn(responseStr);
      }
      else {
        Logger.info("Jalvatia", "[[response]]: null");
        if (this.callback != null)
          this.callback.onReturnError(new PBException(-500));
      }
    }
    catch (PBException e) {
      e.printStackTrace();
      if (this.callback != null)
        this.callback.onReturnError(e);
    }
  }
}
