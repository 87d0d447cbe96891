package com.ximalaya.subting.android.model.search;

/**
 * One album of the album search result.
 */
public class SearchAlbum {
	public long id;//专辑ID
	public String title;//专辑名称
	/**
	 * Both times are stored as received; this class converts nothing.
	 */
	public long updated_at;//最后更新时间
	public long created_at;//创建时间
	public int category_id;//分类ID
	public String cover_path;//专辑封面
	public String intro;//专辑简介
	public long uid;//主播ID
	public boolean is_v;//主播是否加V
	public String nickname;//主播昵称
	public String avatar_path;//主播头像

	public SearchAlbum() {
	}
}
