package com.ximalaya.subting.android.model.submodel;

import java.util.ArrayList;

/**
 * One page of a broadcaster's albums with paging fields pageId and maxPageId.
 */
public class BozhuModel {
	public int totalCount;//声音总数量
	public String msg;//返回说明
	public int pageSize;//每页数量
	public String nickname;//昵称
	public ArrayList<AlbumBozhuModel> list;
	public long uid;//用户ID
	public String personalSignature;//个性签名
	public String largeLogo;//播主大头像
	public int maxPageId;//最大分页标识
	public String smallLogo;//播主小头像
	public int ret;//是否成功，0--成功，1--表示失败
	public int pageId;//分页标识
}
