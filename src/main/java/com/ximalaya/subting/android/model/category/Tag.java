package com.ximalaya.subting.android.model.category;

/**
 * One tag of a category; position -1 stands for the local "all" entry.
 */
public class Tag {
	public int position;//标签序号
	public String name;//标签名称
	public String cover;//标签图片

	public Tag() {
	}
}
