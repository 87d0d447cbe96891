package com.ximalaya.subting.android.model.category;

import java.util.List;

/**
 * The list of top-level categories.
 */
public class CategoryModel {
	public List<Category> list;

	public CategoryModel() {
	}
}
