package com.ximalaya.subting.android.model.album;

import com.ximalaya.subting.android.model.submodel.AlbumBozhuModel;

/**
 * The last known update time of one album.
 */
public class AlbumUpdataMode {
	public long albumId;//专辑ID
	public long updatedAt;//最后更新时间

	public AlbumUpdataMode() {
	}

	/**
	 * Copies only the id and update time; model must not be null.
	 */
	public AlbumUpdataMode(AlbumBozhuModel model) {
		this.albumId = model.albumId;
		this.updatedAt = model.updatedAt;
	}
}
