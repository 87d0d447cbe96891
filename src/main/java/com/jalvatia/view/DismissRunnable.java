/*
 * Posted to the view's handler on the page's close command; tells any set listener the screen was
 * dismissed.
 */
package com.jalvatia.view;

final class DismissRunnable implements Runnable {
	final private WebClient outer;
	DismissRunnable(WebClient client) {
		super();
		this.outer = client;
	}

	@Override
	public void run() {
		if(outer.owner.listener != null){
			outer.owner.listener.onDismissScreen();
		}
	}
}
