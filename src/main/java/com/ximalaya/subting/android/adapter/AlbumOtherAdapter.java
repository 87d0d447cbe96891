/*
 * Lists AlbumModel entries with a cover, title, author, track count, last update time and a
 * new-content marker, and can offer a per-row action that removes the album from the local list.
 * getView caches child views in a ViewHolder and stores that holder, with the bound entry and
 * position, as the tag of the action view. onClick reads the tag back, asks for confirmation in an
 * AlertDialog and passes the entry to favoriteAlbum. favoriteAlbum drops the row on the UI thread,
 * deletes the album through AlbumModelManage on a background thread, and shows a toast only on
 * failure. releseData clears the context so that late results show nothing.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.util.ImageManager;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class AlbumOtherAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    /**
     * Fixed for the life of the adapter; it decides whether rows offer the action and whether the
     * track count is visible.
     */
    private boolean flag = true;
    public List<AlbumModel> list;
    /**
     * Shown when the last row is removed. It stays null with the three-argument constructor, and
     * favoriteAlbum checks for that.
     */
    private ImageView emptyView;

    /**
     * @param flag    是否需要出现取消收藏按钮
     */
    public AlbumOtherAdapter(Context context, List<AlbumModel> list, ImageView imageView, boolean flag) {
        super();
        this.mContext = context;
        this.flag = flag;
        this.list = list;
        this.emptyView = imageView;
    }

    public AlbumOtherAdapter(Context context, List<AlbumModel> list, boolean flag) {
        super();
        this.mContext = context;
        this.flag = flag;
        this.list = list;
    }


    public int getCount() {
        return list == null ? 0 : list.size();
    }


    /**
     * Never returns null: with no list, or an index past the end, it returns an empty AlbumModel,
     * so getView can always read its fields.
     */
    public AlbumModel getItem(int position) {
        return (list == null || position >= list.size()) ? new AlbumModel() : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = new RelativeLayout(mContext);
            LayoutInflater.from(mContext).inflate(
                    R.layout.item_album_other_list,
                    (RelativeLayout) convertView, true);
            holder.albumImageImageView = (ImageView) convertView
                    .findViewById(R.id.album_image);
            holder.albumNameTextView = (TextView) convertView
                    .findViewById(R.id.album_name);
            holder.albumAuthorTextView = (TextView) convertView
                    .findViewById(R.id.album_author);
            holder.actionTextView = (LinearLayout) convertView.findViewById(R.id.download_del_btn);
            holder.albumNumTextView = (TextView) convertView.findViewById(R.id.album_num);
            holder.albumUpdateTextView = (TextView) convertView.findViewById(R.id.album_update);
            holder.albumUpdataImageView = (ImageView)convertView.findViewById(R.id.album_updata);
            // Visibility and the listener are decided only when the row is first built, and
            // recycled rows keep them. This holds because flag never changes after construction.
            if (flag) {
                holder.actionTextView.setVisibility(View.VISIBLE);
                holder.actionTextView.setOnClickListener(this);
            } else {
                holder.actionTextView.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the track count's space in the layout.
                holder.albumNumTextView.setVisibility(View.INVISIBLE);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AlbumModel info = getItem(position);
        holder.albumNameTextView.setText(info.title);
        holder.albumAuthorTextView.setText("来自   " + info.nickname);
        ImageManager.from(mContext).displayImage(holder.albumImageImageView, info.coverSmall, R.drawable.image_default_album_s);
        holder.albumNumTextView.setText(info.tracks + "");
        // ToolUtil.convertL2DFeed turns the updatedAt value into display text, which is followed
        // by "更新".
        holder.albumUpdateTextView.setText(ToolUtil.convertL2DFeed(info.updatedAt) + "更新");
        holder.info = info;
        // The holder rides on the action view so onClick can find the entry and position of the
        // tapped row. Both are reset on every bind, so a recycled row points to its current entry.
        holder.actionTextView.setTag(holder);
        holder.position = position;
        if(info.hasNew){
            holder.albumUpdataImageView.setVisibility(View.VISIBLE);
        } else {
            holder.albumUpdataImageView.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    private static class ViewHolder {
        LinearLayout actionTextView;
        AlbumModel info;
        int position;
        ImageView albumImageImageView;
        TextView albumNumTextView;
        TextView albumNameTextView;
        TextView albumAuthorTextView;
        TextView albumUpdateTextView;
        ImageView albumUpdataImageView;
    }

    @Override
    public void onClick(View v) {
        ViewHolder holder = (ViewHolder) v.getTag();
        final AlbumModel info = holder.info;
        final int position = holder.position;
        if (v.getId() == R.id.download_del_btn) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("提示");
            builder.setMessage("是否取消收藏？");
            // The positive button keeps the album; the negative button, labelled as the
            // confirmation, performs the removal.
            builder.setPositiveButton("不取消",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (dialog != null) dialog.dismiss();
                        }
                    });
            builder.setNegativeButton("是的",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            favoriteAlbum(info, position);
                        }

                    });
            final AlertDialog dialog = builder.create();
            dialog.show();

        }
    }


    /**
     * 取消收藏
     */
    private void favoriteAlbum(final AlbumModel info, final int position) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the background delete, so the row vanishes at once.
                // The bounds check skips the removal if the position is stale, e.g. position 5
                // after the list has shrunk to 5 entries.
                if (list != null && position < list.size()) {
                    list.remove(position);
                    notifyDataSetChanged();
                    if (emptyView != null && list.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                // "0" marks success; any other string is the message shown to the user.
                boolean result = AlbumModelManage.getInstance().deleteAlbumInLocalAlbumList(info);
                return result ? "0" : "删除失败,请稍候再试";

            }

            @Override
            protected void onPostExecute(String result) {
                // Skips the toast once releseData has cleared the context or the Activity is
                // finishing. The cast requires the context to be an Activity.
                if (mContext != null && !((Activity) mContext).isFinishing() && !"0".equals(result)) {
                    showToast(result);
                }
            }
        }.execute();
    }

    private void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    public void releseData() {
        this.mContext = null;
    }
}
