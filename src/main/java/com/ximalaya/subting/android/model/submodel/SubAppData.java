package com.ximalaya.subting.android.model.submodel;

/**
 * App settings parsed from a raw JSON resource by AppDataModelManage.
 */
public class SubAppData {
	public String adId;//String 国内第三方广告位
	public String name;//String 名称
	public String qq_android_key;//String 腾讯分析Key
	public String title;//String 标题
	public int content_type;
	public int id;//	int 专辑ID
	public String googlead_android_key;//	String GoogleAD广告Key  
	public String duomeng_android_key;
	public int android_ads;//广告控件控制
	public String baidu_android_id;//String 百度统计ID
	public String baidu_android_key;//String 百度统计Key
	public String qq_android_id;//String 腾讯分析ID
	public boolean androidIsChaping;//是否显示插屏
}
