package com.ximalaya.subting.android.model.feed;

import java.util.List;

/**
 * A feed list holding its child entries.
 */
public class BaseFeedModel {
	/**
	 * Null until set; getChildFeedList returns this same list, not a copy.
	 */
	public List<ChildFeedModel> childFeedList;

	public BaseFeedModel() {
	}

	public List<ChildFeedModel> getChildFeedList() {
		return childFeedList;
	}
}
