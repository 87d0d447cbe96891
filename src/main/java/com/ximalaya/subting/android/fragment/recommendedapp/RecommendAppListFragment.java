/*
 * Shows a pull-to-refresh list of recommended entries fetched from the server for the kind named
 * by the "type" argument, and opens a tapped entry's link with a view intent. onCreateView binds
 * the adapter to recommendDatalist, the one list the adapter and the background task share.
 * onActivityCreated starts the first load and installs the refresh and click listeners.
 * DoGetRecommend fetches and parses JSON off the main thread, then onPostExecute refills the
 * shared list in place and notifies the adapter.
 */
package com.ximalaya.subting.android.fragment.recommendedapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.RecommendAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.ad.Recommend;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecommendAppListFragment extends BaseFragment {
	private RecommendAdapter mRecommendAdapter;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Handed to the adapter once and only ever cleared and refilled, never reassigned, so the
	 * adapter always sees the current items.
	 */
	private List<Recommend> recommendDatalist = new ArrayList<Recommend>();

	private String type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must be present; the value is later sent unchanged as the "type" request
		// parameter.
		type = getArguments().getString("type");
		fragmentBaseContainerView = inflater.inflate(R.layout.recommend_layout, container, false);
		pullToRefreshListView = (PullToRefreshListView) fragmentBaseContainerView.findViewById(R.id.recommand_list);
		// Also publishes the list through the inherited mListView field.
		mListView = pullToRefreshListView;
		mRecommendAdapter = new RecommendAdapter(getActivity(), recommendDatalist);
		pullToRefreshListView.setAdapter(mRecommendAdapter);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The indicator is shown before loading; when offline no task runs to close it, so it is
		// closed right away.
		pullToRefreshListView.toRefreshing();
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			new DoGetRecommend().execute();
		} else {
			pullToRefreshListView.onRefreshComplete();
		}

		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-down refresh starts a fresh task without a network check; a failed fetch
				// yields null and leaves the current items on screen.
				new DoGetRecommend().execute();
			}
		});

		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the item only when the position is below the list's count.
				if (pullToRefreshListView != null && pullToRefreshListView.getCount() > position) {
					Recommend temRecommend = (Recommend) pullToRefreshListView.getItemAtPosition(position);
					Uri uri = Uri.parse(temRecommend.link);
					// ACTION_VIEW with the entry's link lets the system choose which app opens it.
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				}
			}
		});
	}

	class DoGetRecommend extends AsyncTask<Void, Void, List<Recommend>> {
		@Override
		protected List<Recommend> doInBackground(Void... arg0) {
			String url = AppConstants.SERVER_NET_ADDRESS + "mobile/ad/subapp";
			HashMap<String, String> params = new HashMap<String, String>();
			// Fixed client value 2 and a page size of 30 accompany the fragment's type.
			params.put("client", 2 + "");
			params.put("type", type + "");
			params.put("pageSize", 30 + "");
			String result = new HttpUtil(getActivity()).executeGet(url, params);

			Logger.log("result:" + result);
			List<Recommend> list = null;
			try {
				JSONObject jsonObject = JSON.parseObject(result);
				// Only a "ret" of "0" counts as success; any other code leaves list null, and a
				// bad body or missing key throws into the catch, also giving null.
				if ("0".equals(jsonObject.get("ret").toString())) {
					list = JSON.parseArray(jsonObject.get("result").toString(), Recommend.class);
				}
			} catch (Exception e) {
				Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Recommend> list) {
			// The task can finish after the fragment is detached; then its views are not touched.
			if(RecommendAppListFragment.this.isAdded()){
			pullToRefreshListView.onRefreshComplete();
			// A null or empty result keeps the previous items instead of blanking the list.
			if (list != null && list.size() != 0) {
				recommendDatalist.clear();
				recommendDatalist.addAll(list);
				mRecommendAdapter.notifyDataSetChanged();
			}
			}
		}
	}
}
