package com.jalvatia.listener;

/**
 * Another name for ResponseListener, used by CustomRecommendedView.
 */
public interface RequestListener extends ResponseListener {
}
