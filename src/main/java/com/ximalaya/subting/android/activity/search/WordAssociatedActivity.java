/*
 * A search input screen that lists album suggestions while the user types and shows the search
 * history otherwise. The history is read from SharedPreferences as JSON in initData, kept in
 * historyList, updated by searchAciton and written back in finish. Every text change starts a
 * WordAssociateTask whose result replaces dataList. An empty result puts the history back in the
 * list along with a footer that clears it. A typed word, or an entry without a positive id, opens
 * SearchAlbumActivity; an entry with a positive id opens that album directly.
 */
package com.ximalaya.subting.android.activity.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.adapter.AssocicateAdapter;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.search.AssociateModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WordAssociatedActivity extends BaseActivity implements View.OnClickListener  {
	
	private Button searchButton;
	private EditText searchText;
	private ListView listView;
	/**
	 * Rows the adapter shows, holding either the current suggestions or the history entries.
	 */
	private List<AssociateModel> dataList;
	private AssocicateAdapter adapter;
	private TextView footerView;
	private View clearSearchText;
	/**
	 * Most recent search comes first; searchAciton removes an earlier entry with the same title.
	 */
	private List<AssociateModel>  historyList;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_word_associated);
		initUi();
		// initData runs before initListener because the listeners use historyList, dataList and
		// adapter, which it creates.
		initData();
		initListener();
	}
	
	private void initUi() {
		listView = (ListView) findViewById(R.id.list);
		footerView = (TextView) getLayoutInflater().inflate(R.layout.simple_list_item_1,
																	this.listView, false);
		footerView.setGravity(Gravity.CENTER);
		// The footer is added before setAdapter, and as selectable, so that its own click listener
		// receives taps.
		listView.addFooterView(footerView, null, true);
		
		searchButton = (Button) findViewById(R.id.search_button);
		searchText = (EditText) findViewById(R.id.search_et);
		clearSearchText = findViewById(R.id.clear_search_text);
	 
	}

	private void initData() {
		SharedPreferencesUtil preferencesUtil = SharedPreferencesUtil.getInstance(getApplicationContext());
		String history = preferencesUtil.getString("history_search_word");
		if(!TextUtils.isEmpty(history)){
			// Stored JSON that fails to parse is ignored, and the history starts empty.
			try {
				historyList = JSON.parseArray(history, AssociateModel.class);
			} catch (Exception e) {
			}
		}
		dataList = new ArrayList<AssociateModel>();
		if (historyList == null) {
			historyList = new ArrayList<AssociateModel>();
		}else{
			// dataList is a separate list holding the same entries, so clearing one list does not
			// clear the other.
			dataList.addAll(historyList);
		}
		adapter = new AssocicateAdapter(this, dataList);
		if (dataList.size() != 0) {
			footerView.setText("清除历史记录");
		} else {
			footerView.setText("无历史记录");
		}
		listView.setAdapter(adapter);
	}

	private void initListener() {
		searchButton.setOnClickListener(this);
		clearSearchText.setOnClickListener(this);
		searchText.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean result = false;
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					// Enter on key down searches the typed text; returning true consumes the key
					// so the EditText does not handle it.
					searchAciton(searchText.getText().toString(),true,0);
					result = true;
				}
				return result;
			}
		});
		searchText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// Each edit, including clearing the field, starts a new suggestion request.
				new WordAssociateTask().execute(new String[] { s.toString() });
			}

		});
		footerView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both lists are emptied, and the empty history is what finish later stores.
				dataList.clear();
				historyList.clear();
				adapter.notifyDataSetChanged();
				footerView.setText("无历史记录");
			}

		});
		listView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false hides the keyboard but still lets the list scroll and take
				// clicks.
				hideSoftInput();
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The footer sits at position dataList.size() and is excluded here, because it has
				// its own listener.
				if (dataList != null && position <= dataList.size()-1) {
					AssociateModel  model = dataList.get(position);
					// A positive id marks an album entry: that album is opened, and the title is
					// recorded in the history without starting a word search.
					if (model.id > 0) {
						Intent intent = new Intent(WordAssociatedActivity.this, SoundInAlbumActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						AlbumModel ablumModel = new AlbumModel();
						ablumModel.albumId = model.id;
						Bundle bundle = new Bundle();
						bundle.putLong("albumId", ablumModel.albumId);
						intent.putExtra("bundle", bundle);
						startActivity(intent);
						
						searchAciton(model.title,false,model.id);
					}else{
						searchAciton(model.title,true,0);
					}
				}
			}
		});
	}
	
	private void openSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchText, 0);
	}

	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 隐藏软键盘    
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}
	public void onClick(View v) {
		if (v.getId() == R.id.search_button) {
			searchAciton(searchText.getText().toString(),true,0);
		} else if (v.getId() == R.id.clear_search_text) {
			searchText.setText("");
		}
	}

	private void gotoActivity(String searchWord) {
		Intent intent = new Intent(WordAssociatedActivity.this, SearchAlbumActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("search_word", searchWord);
		startActivity(intent);
	}

	private class WordAssociateTask extends AsyncTask<String, Void, String> {
		String scope = "all";

		public WordAssociateTask() {
		}

		@Override
		protected void onPreExecute() {
			scope = "album";
		}

		@Override
		protected String doInBackground(String... arg0) {
			String url = AppConstants.SERVER_NET_ADDRESS_NALI + "search/"+AppDataModelManage.getInstance().getId()+"/album_suggest";
			HashMap<String, String> params = new HashMap<String, String>();
			// The condition is sent only when exactly one argument is given; otherwise the request
			// goes without it.
			if (arg0 != null && arg0.length == 1) {
				params.put("condition",arg0[0]);
			}
			return new HttpUtil(getApplicationContext()).executeGet(url, params);
		}

		@Override
		protected void onPostExecute(String response) {
			try {
				JSONObject json = JSON.parseObject(response);
				List<AssociateModel> tempList = null;
				if (json.getIntValue("ret") == 0) {
					tempList = JSON.parseArray(json.getString("list"),AssociateModel.class);
					// Each parsed suggestion is tagged as an album.
					for(AssociateModel model : tempList){
						model.type = "album";
					}
				}
				// If parsing throws before this clear, the previous rows stay.
				dataList.clear();
				if (tempList != null) {
					dataList.addAll(tempList);
				}
			} catch (Exception e) {
			}finally{
				// An empty result falls back to the history, and the footer is shown only in that
				// case.
				if (dataList.size() == 0) {
					if (historyList.size()>0) {
						dataList.addAll(historyList);
						footerView.setText("清除历史记录");
					}else{
						footerView.setText("无历史记录");
					}
					listView.setFooterDividersEnabled(true);
					footerView.setVisibility(View.VISIBLE);
				} else {
					footerView.setVisibility(View.GONE);
					listView.setFooterDividersEnabled(false);
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	
	/**
	 * 向列表添加一条搜索记录，并执行搜索跳转页面
	 * @param word   搜索字符串
	 * @param gotoSearch  是否根据word搜索
	 */

	public void searchAciton(String word,boolean gotoSearch,long albumid) {
		// A null word is treated as empty, which only shows a prompt.
		word = word != null ? word : "";
		if (!word.equals("")) {
			
			// The loop breaks right after the removal, so the for-each iterator never advances
			// past the change; the word is then added again at the front.
			for(AssociateModel model : historyList){
				if (word.equals(model.title)) {
					historyList.remove(model);
					break;
				}
			}
			AssociateModel model = new AssociateModel();
			model.title = word;
			// An albumid of 0 marks a plain search word; a positive id makes a later click on this
			// entry reopen the album.
			model.id = albumid;
			historyList.add(0, model);
			// The footer shows only while the list holds the history; then it shows the new order.
			if (footerView.getVisibility() == View.VISIBLE) {
				dataList.clear();
				dataList.addAll(historyList);
				footerView.setText("清除历史记录");
			}
			adapter.notifyDataSetChanged();
			if (gotoSearch)
				gotoActivity(word);
		} else {
			showToast("请输入搜索关键词！");
		}
	}
	


	@Override
	public void finish() {
		// The history, including any clearing, is stored here as JSON under the same key that
		// initData reads.
		if (historyList != null) {
			String es = JSON.toJSONString(historyList);
			SharedPreferencesUtil preferencesUtil = SharedPreferencesUtil.getInstance(getApplicationContext());
			preferencesUtil.saveString("history_search_word", es);
		}
		super.finish();
	}
}
