package com.ximalaya.subting.android.model.album;

/**
 * One cell of an album grid.
 */
public class HotAlbum {
	public long album_id;//专辑ID
	public String title;//专辑名称
	public String album_cover_path_290;//专辑封面

	public HotAlbum() {
	}
}
