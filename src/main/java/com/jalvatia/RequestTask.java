/*
 * Runs one ad request on whatever thread executes it, parses the response text into an AdConfig
 * and reports it to an AdEventListener, which may be null. Transport failures and empty responses
 * become onError.
 */
package com.jalvatia;

import android.text.TextUtils;

import com.jalvatia.config2.AdConfig;
import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpRequester;
import com.jalvatia.listener.AdEventListener;
import com.jalvatia.request.BaseRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;

class RequestTask
  implements Runnable
{
  final JalvaTia owner;
  final BaseRequest request;
  final AdEventListener listener;
  final String method;

  RequestTask(JalvaTia centerRef, BaseRequest request, String method, AdEventListener listener)
  {
    this.owner = centerRef;
    this.request = request;
    this.listener = listener;
    this.method = method;
  }

  public void run()
  {
    String strUrl = this.request.getUrl() + this.request.getGetMethodUrl();
    HttpEntity entity = null;
    if ("POST".equals(this.method)) {
      try {
        entity = this.request.getEntity();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    try {
      String responseStr = (String)HttpRequester.getInstance(this.owner.context).request(String.class, strUrl, this.method, entity);
      if (!TextUtils.isEmpty(responseStr)) {
        Logger.info("Jalvatia", "[[response]]:" + responseStr);
        AdConfig config = new AdConfig();
        config.parse(responseStr);
        // A result is delivered when the server reports success with code 0, or otherwise whenever
        // the config holds entries; for example success false, code 7 and size 3 still go to
        // onResult, while size 0 sends PBException(7).
        if (this.listener != null)
          if ((config.getSuccess()) && (config.getErrorCode() == 0)) {
            this.listener.onResult(config);
          }
          else if (config.getSize() > 0) {
            this.listener.onResult(config);
          }
          else
            this.listener.onError(new PBException(config.getErrorCode()));
      }
      else {
        Logger.info("Jalvatia", "[[response]]: null");
        // An empty response, including null from an unbuildable request or "" from a non-200
        // status, maps to code -500.
        if (this.listener != null)
          this.listener.onError(new PBException(-500));
      }
    }
    catch (PBException e) {
      e.printStackTrace();
      if (this.listener != null)
        this.listener.onError(e);
    }
  }
}
