package com.ximalaya.subting.android.model.search;

/**
 * A search suggestion or a search-history word; an id above 0 is an album.
 */
public class AssociateModel {
	/**
	 * 0 or below marks a plain word rather than an album.
	 */
	public long id;//专辑ID
	public String title;//标题
	public String type;//类型

	public AssociateModel() {
	}
}
