/*
 * Binds a list of HotAlbum entries to grid-style cells that each show a square cover image and the
 * album title. getView inflates a cell only when no recycled view is given, and sizes the cover
 * and its click background once at that point. It stores the looked-up child views in a ViewHolder
 * tag so later binds skip findViewById. Each bind then sets the title and asks ImageManager to
 * load the cover with a placeholder.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

/**
 * 热门专辑Adapter
 */
public class AlbumHotAdapter extends BaseAdapter {

    /**
     * Held by reference as given: getCount reads its size on every call, so changes show after
     * notifyDataSetChanged.
     */
    private List<HotAlbum> list;
    private Context mContext;

    public AlbumHotAdapter(Context context, List<HotAlbum> list) {
        super();
        this.list = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        ViewHolder holder = null;
        if (converView == null) {
            holder = new ViewHolder();
            converView = LayoutInflater.from(mContext).inflate(R.layout.item_hot_album, parent, false);
            holder.clickBgRelativeLayout = (RelativeLayout) converView.findViewById(R.id.click_bg);
            holder.albumImageImageView = (ImageView) converView.findViewById(R.id.album_image);
            holder.playTimesTextView = (TextView) converView.findViewById(R.id.play_times);
            holder.albumAuthorTextView = (TextView) converView.findViewById(R.id.album_author);

            ViewGroup.LayoutParams layoutParams = holder.albumImageImageView.getLayoutParams();
            // The cover side is half of the screen width left after three 8dp gaps. For example, a
            // 1080px screen at density 3 gives (1080 - 3 * 24) / 2 = 504px. The cast requires the
            // context passed to the constructor to be an Activity.
            int width = (ToolUtil.getScreenWidth((Activity) mContext) - ToolUtil.dp2px(mContext, 8) * 3) / 2;
            layoutParams.width = width;
            layoutParams.height = width;
            holder.albumImageImageView.setLayoutParams(layoutParams);

            //设置背景的宽度和高度
            ViewGroup.LayoutParams clickBgLayoutParams = holder.clickBgRelativeLayout.getLayoutParams();
            clickBgLayoutParams.width = width;
            // The background is as wide as the cover and 22dp taller, so it extends below the
            // image; at density 3 that is 504 + 66 = 570px.
            clickBgLayoutParams.height = width + ToolUtil.dp2px(mContext, 22);
            holder.clickBgRelativeLayout.setLayoutParams(clickBgLayoutParams);

            converView.setTag(holder);
            Logger.log("convertView new " + converView.toString());
        } else {
            // Recycled cells keep the sizes set when they were inflated, so only the content is
            // rebound below.
            Logger.log("convertView 重用 " + converView.toString());
            holder = (ViewHolder) converView.getTag();
        }

        HotAlbum info = (HotAlbum) getItem(position);
        holder.albumAuthorTextView.setText(info.title);
        // The 290 cover path is loaded, with the large default album drawable given as the
        // placeholder.
        ImageManager.from(mContext).displayImage(holder.albumImageImageView, info.album_cover_path_290, R.drawable.image_default_album_l);
        return converView;
    }


    private static class ViewHolder {
        TextView albumAuthorTextView;
        RelativeLayout mainContainer;
        TextView playTimesTextView;
        ImageView albumImageImageView;
        RelativeLayout clickBgRelativeLayout;
    }

}
