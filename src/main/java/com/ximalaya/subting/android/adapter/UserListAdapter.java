/*
 * Binds a list of PeopleModel entries to list rows, one row per entry in the list given to the
 * constructor. getView reuses a recycled row when one is offered, keeping its child views in a
 * ViewHolder stored as the row's tag. It then fills the name, album count, description and avatar
 * from the entry at that position. The list is held by reference, so the adapter shows whatever
 * that list holds when the list view asks.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.submodel.PeopleModel;
import com.ximalaya.subting.android.util.ImageManager;

import java.util.List;

public class UserListAdapter extends BaseAdapter {
  private List<PeopleModel> mList;
  private Context mContext;

  public UserListAdapter(Context context, List<PeopleModel> trackList) {
    mContext = context;
    mList = trackList;
  }

  public int getCount() {
    return mList.size();
  }

  public Object getItem(int pos) {
    return mList.get(pos);
  }

  public long getItemId(int pos) {
    // The id is the position itself, so an id names the same person only while the list's order
    // stays the same.
    return pos;
  }

  public View getView(int position, View convertView, ViewGroup viewGroup) {
    ViewHolder viewHolder;
    // Only a newly inflated row gets a holder built and tagged; a recycled row already carries one
    // from an earlier call, which is why the else branch can cast its tag.
    if (convertView == null) {
      viewHolder = new ViewHolder();
      convertView = LayoutInflater.from(mContext).inflate(R.layout.users_list, null);
      viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.users_name);
      viewHolder.introTextView = (TextView) convertView.findViewById(R.id.users_intro);
      viewHolder.itemImageView = (ImageView) convertView.findViewById(R.id.users_image);
      viewHolder.flagImageView = (ImageView) convertView.findViewById(R.id.new_image_flag);
      viewHolder.numTextView = (TextView) convertView.findViewById(R.id.users_tracks);
      convertView.setTag(viewHolder);
    } else {
      viewHolder = (ViewHolder) convertView.getTag();
    }
    PeopleModel trackM = ((PeopleModel) getItem(position));
    // Joining with an empty string turns a null nickname into the text "null" instead of throwing.
    viewHolder.nameTextView.setText("" + trackM.nickname);

    // The albums value is shown after a fixed label prefix.
    viewHolder.numTextView.setText("节目数 " + trackM.albums);

    // A null description clears the text, so a recycled row does not keep another person's.
    if (trackM.personDescribe != null) {
      viewHolder.introTextView.setText(trackM.personDescribe);
    } else {
      viewHolder.introTextView.setText("");
    }
    // The avatar is loaded from mediumLogo through ImageManager, with the default user drawable
    // passed along as well.
    ImageManager.from(mContext).displayImage(viewHolder.itemImageView, trackM.mediumLogo,
        R.drawable.image_default_userimage);
    return convertView;
  }

  private static class ViewHolder {
    TextView nameTextView;
    TextView introTextView;
    TextView numTextView;
    ImageView itemImageView;
    ImageView flagImageView;
  }
}
