package com.ximalaya.subting.android.model.category;

import com.ximalaya.subting.android.model.album.HotAlbum;

import java.util.List;

/**
 * The content of one category: either its tags or a page of its albums.
 */
public class CategoryChlidModel {
	public List<Tag> tags;//标签列表
	public int totalCount;//标签总数
	public Albums albums;//专辑列表

	public CategoryChlidModel() {
	}

	public static class Albums {
		public int totalCount;//专辑总数
		public int pageSize;//每页数量
		public int maxPageId;//最后一页页号
		public List<HotAlbum> list;

		public Albums() {
		}
	}
}
