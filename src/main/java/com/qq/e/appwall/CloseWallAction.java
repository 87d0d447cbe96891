/*
 * Closes the app wall by finishing the activity it holds, if one is set; setActivity points it at
 * another activity, and any exception from finish is swallowed.
 */
package com.qq.e.appwall;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.qq.e.appwall.util.AppwallLog;

public final class CloseWallAction implements UrlHandler{
  private AppwallActivity activity;
  protected CloseWallAction(AppwallActivity activity){
    AppwallLog.log("closehandler:", "init");
    this.activity=activity;
  }
  @Override
  public void handle(Uri url, Context context, WebView webView) {
    
    try{
      if(activity!=null){
        this.activity.finish();
      }

    }catch(Exception e){
    }
  }
  protected void setActivity(AppwallActivity activity){
    this.activity=activity;
  }
  
}
