/*
 * Loads a category's content in the background and shows it in one of two fragments. The category
 * id and title arrive as intent extras. initData sets the title and then, when the device is
 * online, starts an AsyncTask. The task fetches page 1 from a URL built from a server address, an
 * id from AppDataModelManage and the category. The JSON is kept only when its "ret" field is "0".
 * onPostExecute hides the refresh view, and initUi then pushes a tag fragment when tags are
 * present, or else an album list fragment when there are albums.
 */
package com.ximalaya.subting.android.activity.sound;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.sound.AlbumListFragment;
import com.ximalaya.subting.android.fragment.sound.CategoryTagChlidFragment;
import com.ximalaya.subting.android.model.category.CategoryChlidModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;

public class CategoryTagActivity extends BaseFragmentActivity {

	/**
	 * Stays 0 when the extra is absent, and is then used as-is in the request URL.
	 */
	private int category;
	private String title;
	private RelativeLayout onRefresh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_category_tag);

		if (getIntent().hasExtra("category")) {
			category = getIntent().getIntExtra("category", 0);
		}
		if(getIntent().hasExtra("title")){
			title = getIntent().getStringExtra("title");
		}

		onRefresh = (RelativeLayout) findViewById(R.id.onRefresh);
		initData();
	}

	private void initUi(CategoryChlidModel mCategoryModelList){
		// A null model covers both a parse failure and a non-"0" ret. If the model has no tags and
		// an empty or missing album list, no fragment is pushed and no message is shown.
		if (mCategoryModelList == null ) {
			Toast.makeText(this, "无网络数据", Toast.LENGTH_SHORT).show();
		}else if(mCategoryModelList.tags != null){
			//获取所有的标签
			CategoryTagChlidFragment fragment = new CategoryTagChlidFragment(mCategoryModelList,title,category);
			fragment.setArguments(getIntent().getBundleExtra("bundle"));
			pushFragments(fragment,R.id.main_layout);
		}else if(mCategoryModelList.albums != null && mCategoryModelList.albums.list.size() > 0){
			//获取专辑
			AlbumListFragment fragment = new AlbumListFragment(mCategoryModelList.albums,title,category);
			fragment.setArguments(getIntent().getBundleExtra("bundle"));
			pushFragments(fragment,R.id.main_layout);
		}
	}
	
	private void initData() {
		if (title != null) {
			setTitleText(title);
		}
		loadDataListData();
	}
	
	private void loadDataListData() {
		// Going offline returns before any task starts, so the refresh view stays visible.
		if (!ToolUtil.isConnectToNetwork(this)) {
			Toast.makeText(this, "无网络连接", Toast.LENGTH_SHORT).show();
			return;
		}
		new AsyncTask<Void, Void, CategoryChlidModel>(){
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected CategoryChlidModel doInBackground(Void... params) {
				CategoryChlidModel mCategoryModelList = null;
                String url = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId()+"/category/"+category;
                HashMap<String,String> map = new HashMap<String,String>();
               map.put("page_id","1");
                String result = new HttpUtil(getApplicationContext()).executeGet(url,map);
                Logger.log("result:"+result);
				try {
					// Any exception here, including one from a missing "ret" field, is logged and
					// leaves the result null.
					if("0".equals(JSON.parseObject(result).get("ret").toString()))
					mCategoryModelList = JSON.parseObject(result,CategoryChlidModel.class);
				} catch (Exception e) {
					Logger.log("解析json异常："+e.getMessage()+Logger.getLineInfo());
				}
				
				return mCategoryModelList;
			}
			
			@Override
			protected void onPostExecute(CategoryChlidModel result) {
				// Skips all UI work if the activity is already finishing when the task completes.
				if(CategoryTagActivity.this == null || CategoryTagActivity.this.isFinishing()){
					return;
				}
				onRefresh.setVisibility(View.GONE);
				initUi(result);
			}
			
		}.execute();
	}

}
