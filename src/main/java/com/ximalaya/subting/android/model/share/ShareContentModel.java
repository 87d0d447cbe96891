/*
 * Holds one share response: a result code and message, plus the text, play links, image addresses,
 * track id and nickname used when sharing.
 */
package com.ximalaya.subting.android.model.share;

public class ShareContentModel {
	public int ret;//是否成功，0：成功，1：失败
	public String msg;//返回结果，比如失败原因
    public String content;//推荐的文字内容
    public String url;//新浪微博推荐用这个分享出去用该url播放
    public String audioUrl;//微信推荐用这个分享出去用该url播放
    public String picUrl;//图片地址
    public String weixinPic;//微信推荐图片地址
    public String trackId;
    public String nickname;
}
