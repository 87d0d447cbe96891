/*
 * Shows Recommend entries as rows with an image, a name and an intro text. getView inflates a row
 * only when none is recycled and caches its child views in a ViewHolder tag. It binds the entry's
 * cover, name and intro on every call, and setList swaps in a new list.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.Recommend;
import com.ximalaya.subting.android.util.ImageManager;

import java.util.List;

public class RecommendAdapter extends BaseAdapter {
    public RecommendAdapter(Context context, List<Recommend> list) {
        super();
        this.list = list;
        this.context = context;
    }
    public List<Recommend> list;
    Context context;
    /**
     * Shared across calls: every getView points it at the holder of the row being bound, so it
     * only refers to that row during that call.
     */
    ViewHolder mViewHolder;


    @Override
    public int getCount() {
        // A null list counts as empty, so the list view does not ask for any rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the data without notifying the view. Callers must call notifyDataSetChanged
     * afterwards for the change to show.
     */
    public void setList(List<Recommend> list) {
        this.list = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            mViewHolder = new ViewHolder();
            // With a null parent, the layout_ attributes on the XML root are not applied to the
            // row.
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_recommend, null);
            mViewHolder.imageView = (ImageView) convertView
                    .findViewById(R.id.sounds_image);
            mViewHolder.nameTextView = (TextView) convertView
                    .findViewById(R.id.name);
            mViewHolder.introTextView = (TextView) convertView
                    .findViewById(R.id.intro);
            mViewHolder.rigthButton = (ImageButton) convertView
                    .findViewById(R.id.rightbtn);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        Recommend info = (Recommend) getItem(position);
        ImageManager.from(context).displayImage(
                mViewHolder.imageView, info.cover, -1
        );
        mViewHolder.nameTextView.setText(info.name);
        mViewHolder.introTextView.setText(info.intro);
        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
        TextView nameTextView, introTextView;
        ImageButton rigthButton;
    }
}
