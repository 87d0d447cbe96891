package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.search.SearchAlbum;
import com.ximalaya.subting.android.util.ImageManager;

import java.util.List;

/**
 * Rows of the album search result: cover, title, broadcaster and intro. The list is held by
 * reference; the activity fills it page by page and then calls notifyDataSetChanged.
 */
public class SearchAlbumAdapter extends BaseAdapter {

	private Context mContext;
	private List<SearchAlbum> list;

	public SearchAlbumAdapter(Context context, List<SearchAlbum> list) {
		super();
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list shows no rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not album ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once per new row and kept in its tag; a recycled row reuses
		// them.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_search_album, parent, false);
			holder.coverImageView = (ImageView) convertView
					.findViewById(R.id.album_image);
			holder.titleTextView = (TextView) convertView
					.findViewById(R.id.album_name);
			holder.authorTextView = (TextView) convertView
					.findViewById(R.id.album_author);
			holder.introTextView = (TextView) convertView
					.findViewById(R.id.album_intro);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every field is set on each bind, so a recycled row shows nothing of its last album.
		SearchAlbum info = list.get(position);
		holder.titleTextView.setText(info.title);
		// No nickname gives an empty text rather than "来自 null".
		holder.authorTextView.setText(info.nickname != null ? "来自 " + info.nickname : "");
		holder.introTextView.setText(info.intro);
		ImageManager.from(mContext).displayImage(holder.coverImageView, info.cover_path,
				R.drawable.image_default_album_s);
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter.
	 */
	private static class ViewHolder {
		ImageView coverImageView;
		TextView titleTextView;
		TextView authorTextView;
		TextView introTextView;
	}
}
