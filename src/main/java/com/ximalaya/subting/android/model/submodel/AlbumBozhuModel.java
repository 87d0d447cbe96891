package com.ximalaya.subting.android.model.submodel;

/**
 * One album row in the list of a broadcaster's albums; updatedAt feeds the album update check.
 */
public class AlbumBozhuModel {
	public long albumId;//Long 专辑ID
	public String title;//String 专辑名称
	public int tracks;//Int 声音数
	public String coverSmall;//String 专辑封面地址
	public long updatedAt;//Long 最后一条声音的发表时间
}
