/*
 * Shows a list of AlbumBozhuModel entries as rows with a cover, a title, a track count and an
 * update badge. A row view is built once per recycled slot: the layout is inflated into a fresh
 * RelativeLayout and its child views are cached in a ViewHolder tag. Each bind rewrites every
 * field, including the badge. The badge's visibility comes from AlbumModelManage's isAlbumUpdate
 * check on the same entry.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.submodel.AlbumBozhuModel;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.util.ImageManager;

import java.util.List;

public class AlbumListAdapter extends BaseAdapter {
    private Context mContext;
    private List<AlbumBozhuModel> mList;
    public AlbumListAdapter(Context context, List<AlbumBozhuModel> list) {
        super();
        this.mContext = context;
        this.mList = list;
    }
    @Override
    public int getCount() {
        // There is no null check here, so the list given to the constructor must not be null.
        return this.mList.size();
    }
    @Override
    public Object getItem(int position) {
        return this.mList.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with attachToRoot true places the layout inside this wrapper, so the
            // findViewById calls below search the inflated children.
            convertView = new RelativeLayout(mContext);
            LayoutInflater.from(mContext).inflate(
                    R.layout.findingalbum_list,
                    (RelativeLayout) convertView, true);
            holder.albumImageImageView = (ImageView) convertView
                    .findViewById(R.id.album_image);
            holder.albumNameTextView = (TextView) convertView
                    .findViewById(R.id.album_name);
            holder.albumAuthorTextView = (TextView) convertView
                    .findViewById(R.id.album_author);
            holder.albumUpdateNew = (ImageView) convertView.findViewById(R.id.album_update_new);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AlbumBozhuModel info = (AlbumBozhuModel) getItem(position);
        // A null entry shows as an empty row, and a null title as no text rather than the title
        // the recycled row last showed.
        if(info == null){
            info = new AlbumBozhuModel();
        }
        if(info.title != null){
            holder.albumNameTextView.setText(info.title);
        } else {
            holder.albumNameTextView.setText("");
        }
        // The count is built by string concatenation, so a track count of 12 shows as "节目数 12".
        holder.albumAuthorTextView.setText("节目数 " + info.tracks);
        ImageManager.from(mContext).displayImage(holder.albumImageImageView, info.coverSmall, R.drawable.image_default_album_s);
        // Both branches set visibility because a recycled row may still show the badge from its
        // previous entry. INVISIBLE keeps the badge's space in the layout.
        if(AlbumModelManage.getInstance().isAlbumUpdate(info)){
            holder.albumUpdateNew.setVisibility(View.VISIBLE);
        } else {
            holder.albumUpdateNew.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    private static class ViewHolder {
        ImageView albumImageImageView;
        TextView albumNameTextView;
        TextView albumAuthorTextView;
        ImageView albumUpdateNew;
    }
}
