/*
 * Fetches a JSON config with a GET, copies selected settings onto the owner and into MonitorPrefs,
 * then signals the listener. Each JSON section is read in its own try block, so a missing section
 * only skips that setting. A failed or empty fetch returns early, and then onComplete is never
 * called.
 */
package com.jalvatia;

import android.content.Context;
import android.text.TextUtils;

import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;
import com.jalvatia.http.HttpRequester;
import com.jalvatia.listener.ConfigListener;
import com.jalvatia.monitor.MonitorPrefs;

import org.json.JSONException;
import org.json.JSONObject;

class ConfigFetchTask
  implements Runnable
{
  final JalvaTia owner;
  final String url;
  final ConfigListener listener;
  final Context context;

  ConfigFetchTask(JalvaTia centerRef, String url, Context context, ConfigListener listener)
  {
    this.owner = centerRef;
    this.url = url;
    this.context = context;
    this.listener = listener;
  }

  public void run()
  {
    String config = null;
    try {
      config = (String)HttpRequester.getInstance(this.owner.context).request(String.class, this.url, "GET", null);
    } catch (PBException e) {
      e.printStackTrace();
      return;
    }
    if (TextUtils.isEmpty(config)) return;
    Logger.debug("Jalvatia", config);
    JSONObject configJson = null;
    try {
      configJson = new JSONObject(config);
      JSONObject pbObject = configJson.getJSONObject("JalvaTia");
      // Impress-Interval defaults to 75 when the JalvaTia object exists but lacks the key.
      this.owner.impressInterval = pbObject.optInt("Impress-Interval", 75);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // configJson is assigned before the JalvaTia lookup, so it stays usable even if that section
    // was missing.
    try
    {
      if (configJson != null) {
        JSONObject pbObject = configJson.getJSONObject("other-sdks");
        this.owner.scanMode = pbObject.optInt("scan", 0);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Runs after the other-sdks block, so a present scan object overrides scanMode; optInt without
    // a default gives 0 when the key is absent.
    try {
      if (configJson != null) {
        JSONObject pbObject = configJson.getJSONObject("scan");
        this.owner.scanMode = pbObject.optInt("scan");
        MonitorPrefs prefs = MonitorPrefs.getInstance(this.context);
        // switch becomes true only when up equals 1; a value of 2 or a missing key gives false.
        prefs.setBoolean("switch", pbObject.optInt("up") == 1);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (this.listener != null)
      this.listener.onComplete();
  }
}
