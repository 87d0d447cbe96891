package com.ximalaya.subting.android.model.submodel;

/**
 * One broadcaster of the people list.
 */
public class PeopleModel {
	public long uid;//用户ID
	public String nickname;//昵称
	/**
	 * A count of albums, not an album id.
	 */
	public int albums;//专辑数
	public String personDescribe;//个人简介
	public String mediumLogo;//头像

	public PeopleModel() {
	}
}
