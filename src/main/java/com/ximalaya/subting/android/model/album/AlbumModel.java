package com.ximalaya.subting.android.model.album;

/**
 * One album as the album page receives it and as the collected-album list stores it. Two albums
 * are equal when their albumId is equal.
 */
public class AlbumModel {
	public long albumId;//专辑ID
	public String title;//专辑名称
	public long uid;//主播ID
	public String nickname;//主播昵称
	public String smallLogo;//主播头像
	public String avatarPath;//主播头像
	public boolean isVerified;//主播是否加V
	public String coverSmall;//专辑小封面
	public String coverLarge;//专辑大封面
	public int tracks;//声音数
	public String intro;//专辑简介
	public int categoryId;//分类ID
	public long createdAt;//创建时间
	public long updatedAt;//最后更新时间
	public boolean hasNew;//收藏后是否有更新(本地)

	public AlbumModel() {
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof AlbumModel) {
			// Only albumId counts, so a fresh copy of a collected album is found by contains or
			// indexOf.
			return ((AlbumModel) obj).albumId == this.albumId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Same value as Long.hashCode(albumId), so equal albums share a hash.
		return (int) (albumId ^ (albumId >>> 32));
	}
}
