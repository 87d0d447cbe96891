/*
 * Wraps an AdListener for the owner's adView: a failure hides the view, and a received ad is
 * reported only if it arrived within owner.hideDelay of startTime; other events pass straight
 * through.
 */
package com.jalvatia;

import android.view.View;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

class HideAdViewListener implements AdListener
{
	final JalvaTia owner;
	final AdListener listener;
	final long startTime;
	
	HideAdViewListener(JalvaTia centerRef, long startTime, AdListener listener) {owner=centerRef;this.startTime=startTime;this.listener=listener;}

    public void onDismissScreen()
    {
        if(listener != null)
            listener.onDismissScreen();
    }
    
    public void onFailedToReceiveAd(PBException exception)
    {
    	if(owner.adView != null)
    		owner.adView.setVisibility(View.INVISIBLE);
        if(listener != null)
            listener.onFailedToReceiveAd(exception);
    }
    
    public void onPresentScreen()
    {
        if(listener != null)
            listener.onPresentScreen();
    }

    public void onReceiveAd()
    {
    	// Example: startTime 1000, now 4000 and hideDelay 2000 give elapsed 3000, so the late ad
    	// is not forwarded.
    	long elapsed = System.currentTimeMillis() - startTime;
    	if(elapsed <= owner.hideDelay) {
    	    if(listener != null)
    	        listener.onReceiveAd();
        }
    }

    public void onTouched()
    {
        if(listener != null)
            listener.onTouched();
    }
}
