/*
 * Wraps an AdListener for owner.bannerView: a failure makes the banner invisible before
 * forwarding, and onReceiveAd is forwarded only while the elapsed time is at most owner.hideDelay.
 */
package com.jalvatia;

import android.view.View;

import com.jalvatia.exception.PBException;
import com.jalvatia.listener.AdListener;

class HideBannerViewListener implements AdListener
{
	final JalvaTia owner;
	final AdListener listener;
	final long startTime;
        
        HideBannerViewListener(JalvaTia centerRef, long startTime, AdListener listener) {owner=centerRef;this.startTime=startTime;this.listener=listener;}
    
    public void onDismissScreen()
    {
        if(listener != null)
            listener.onDismissScreen();
    }

    public void onFailedToReceiveAd(PBException exception)
    {
    	// INVISIBLE keeps the banner's layout space, unlike GONE.
    	if(owner.bannerView != null)
    		owner.bannerView.setVisibility(View.INVISIBLE);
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
    	long elapsed = System.currentTimeMillis() - startTime;
    	// The bound is inclusive: with hideDelay 2000, an ad arriving at exactly 2000 ms is still
    	// reported.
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
