package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.search.AssociateModel;

import java.util.List;

/**
 * Rows of the search screen: album suggestions or the search history, one title each. The list is
 * held by reference; the activity changes it and then calls notifyDataSetChanged.
 */
public class AssocicateAdapter extends BaseAdapter {

	private Context mContext;
	private List<AssociateModel> list;

	public AssocicateAdapter(Context context, List<AssociateModel> list) {
		super();
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// Must equal the list size: the activity tells the footer row apart by position.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView titleView;
		// Rows are bare TextViews: simple_list_item_1 must keep a TextView as its root.
		if (convertView == null) {
			titleView = (TextView) LayoutInflater.from(mContext).inflate(
					R.layout.simple_list_item_1, parent, false);
			convertView = titleView;
		} else {
			titleView = (TextView) convertView;
		}
		// A null list gives count 0, so this is not reached for it.
		AssociateModel model = list.get(position);
		titleView.setText(model.title);
		return convertView;
	}
}
