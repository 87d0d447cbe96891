/*
 * A WebView that renders the ad HTML and sizes itself to the ad. On each measure it converts the
 * AdSize from density-independent units to pixels and clips it to the space the parent offers. It
 * stores the result in AdController's static size and then asks its controller to send any waiting
 * callback, so a pending callback fires once a real size exists.
 */
package com.qq.e.ads;

import android.content.Context;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.qq.e.util.SdkLog;

public final class AdWebView extends WebView {

	AdSize adSize;
	private AdController controller;

	public AdWebView(Context pContext, AdSize pAdSize, AdController pController) {
		super(pContext);
		this.adSize = pAdSize;
		this.controller = pController;
	}

	/**
	 * Content is loaded under a fixed base URL, so relative links in the page resolve against it.
	 */
	public final void loadHtml(String pHtml) {
		loadDataWithBaseURL("http://e.qq.com/", pHtml, "text/html", "utf-8",
				null);
	}

	@Override
	protected final void onMeasure(final int pWidthMeasureSpec,
			final int pHeightMeasureSpec) {
		// The editor preview and a missing size fall back to normal WebView measuring and leave
		// the shared size untouched.
		if (isInEditMode()) {
			super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
		} else if (this.adSize == null) {
			super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
		} else {
			int specWidthMode = View.MeasureSpec.getMode(pWidthMeasureSpec);
			int specWidthSize = View.MeasureSpec.getSize(pWidthMeasureSpec);
			int specHeightMode = View.MeasureSpec.getMode(pHeightMeasureSpec);
			int specHeightSize = View.MeasureSpec.getSize(pHeightMeasureSpec);
			float density = getContext().getResources().getDisplayMetrics().density;
			int requestedWidth = (int) (this.adSize.getWidth() * density);
			int requestedHeight = (int) (this.adSize.getHeight() * density);
			// With UNSPECIFIED the limit stays at Integer.MAX_VALUE, so the requested size always
			// fits in that direction.
			int measuredWidth = Integer.MAX_VALUE;
			int measuredHeight = Integer.MAX_VALUE;
			if ((specWidthMode == MeasureSpec.AT_MOST)
					|| (specWidthMode == MeasureSpec.EXACTLY)) {
				measuredWidth = specWidthSize;
			}
			if ((specHeightMode == MeasureSpec.AT_MOST)
					|| (specHeightMode == MeasureSpec.EXACTLY)) {
				measuredHeight = specHeightSize;
			}
			// Each dimension is clipped separately. With density 2 and a 320x50 ad the request is
			// 640x100; a parent giving at most 600 wide and exactly 200 high yields 600x100.
			if ((requestedWidth <= measuredWidth)
					&& (requestedHeight <= measuredHeight)) {
				measuredWidth = requestedWidth;
				measuredHeight = requestedHeight;
				AdController.adWidth = measuredWidth;
				AdController.adHeight = measuredHeight;
				setMeasuredDimension(measuredWidth, measuredHeight);
			} else {
				if (requestedWidth > measuredWidth) {
					AdController.adWidth = measuredWidth;
				} else {
					AdController.adWidth = requestedWidth;
				}
				if (requestedHeight > measuredHeight) {
					AdController.adHeight = measuredHeight;
				} else {
					AdController.adHeight = requestedHeight;
				}
				setMeasuredDimension(AdController.adWidth,
						AdController.adHeight);
			}
			// Called on every measure pass; it does nothing unless a callback is pending.
			this.controller.sendCallback();
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean pHasWindowFocus) {
		SdkLog.logInfo("webview focusChanged:", "change to " + pHasWindowFocus);
	}

	@Override
	public final void onWindowVisibilityChanged(int pVisibility) {
		SdkLog.logInfo("webview visibilityChanged:", "change to " + pVisibility);
	}

	@Override
	public final void setDownloadListener(final DownloadListener pDownloadlistener) {
		super.setDownloadListener(pDownloadlistener);
	}
}
