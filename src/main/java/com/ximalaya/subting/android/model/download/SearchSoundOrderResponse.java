package com.ximalaya.subting.android.model.download;

/**
 * The position of a track within its album.
 */
public class SearchSoundOrderResponse {
	public int orderNum;//在专辑中的序号

	public SearchSoundOrderResponse() {
	}
}
