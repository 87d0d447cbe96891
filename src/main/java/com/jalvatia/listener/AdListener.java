package com.jalvatia.listener;

import com.jalvatia.exception.PBException;

/**
 * Callbacks of an ad view. Only the two load results must be implemented; the other events are
 * optional.
 */
public interface AdListener {

	void onReceiveAd();

	void onFailedToReceiveAd(PBException exception);

	/**
	 * These defaults do nothing, so a listener overrides only the events it needs.
	 */
	default void onPresentScreen() {
	}

	default void onDismissScreen() {
	}

	default void onTouched() {
	}

	default void onCancelDismiss() {
	}
}
