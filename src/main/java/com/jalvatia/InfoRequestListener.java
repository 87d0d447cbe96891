/*
 * Turns a successful info response into owner.appInfo, replacing any previous value, then notifies
 * the ConfigListener.
 */
package com.jalvatia;

import com.jalvatia.device.Logger;
import com.jalvatia.exception.PBException;
import com.jalvatia.listener.ConfigListener;
import com.jalvatia.listener.ResponseListener;

class InfoRequestListener implements ResponseListener
{
    final JalvaTia owner;
    final ConfigListener callback;

    InfoRequestListener(JalvaTia centerRef, ConfigListener cb)
    {
        owner = centerRef;
        callback = cb;
    }

    public void onReturn(String result)
    {
        Logger.debug("Jalvatia", result);
        owner.appInfo = new AppInfo(result);
        if(callback != null)
            callback.onComplete();
    }

    /**
     * Errors are only logged; the ConfigListener is not called, so onComplete never fires on
     * failure.
     */
    public void onReturnError(PBException exception)
    {
        Logger.debug("Jalvatia", "requestInfo error:" + exception.getErrorCode());
    }
}
