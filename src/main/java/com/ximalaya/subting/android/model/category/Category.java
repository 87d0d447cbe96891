package com.ximalaya.subting.android.model.category;

/**
 * One top-level category.
 */
public class Category {
	public int category_id;//分类ID
	public String title;//分类名称
	public String cover;//分类图片

	public Category() {
	}
}
