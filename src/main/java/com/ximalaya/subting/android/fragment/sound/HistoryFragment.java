/*
 * Shows the play history list from HistoryManage, with a header row that clears all history and
 * long presses that delete a single entry, each after a confirmation dialog. The adapter is built
 * over tSoundInfoList, the list returned by getSoundInfoList. The HistoryManage update callback
 * does not fetch that list again: it only re-notifies the adapter and recomputes the empty state.
 * The fragment also listens to LocalMediaService, redrawing when the sound changes and copying
 * favorite fields into the matching entry. Both listeners are registered in onActivityCreated and
 * removed in onDestroyView.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.SoundInforHistoryAdapter;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.List;

public class HistoryFragment extends BaseFragment implements
		LocalMediaService.OnPlayServiceUpdateListener {

	private View headView;
	private BounceListView mListView;
	private List<SoundInfo> tSoundInfoList;
	private HistoryManage.HistoryUpdateListener historyUpdateListener;
	private ImageView emptyView;
	private SoundInforHistoryAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_history,
				container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView=(BounceListView) fragmentBaseContainerView.findViewById(R.id.listview);
		// initData must run before initListener, because initListener attaches a click handler to
		// headView, which initData inflates.
		initData();
		initListener();
		registerListener();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void initData() {
		emptyView=(ImageView) fragmentBaseContainerView.findViewById(R.id.empty_view);
		// Inflated with the list as parent but not attached, so it gets list layout params.
		// addHeaderView then puts it at list position 0.
		headView=LayoutInflater.from(getActivity()).inflate(R.layout.download_list_header, mListView, false);
		mListView.addHeaderView(headView);
		tSoundInfoList=HistoryManage.getInstance().getSoundInfoList(getActivity());
		// Reads headView, so it can only run after the header is inflated.
		showEmptyView();
		mAdapter=new SoundInforHistoryAdapter(getActivity(), tSoundInfoList);
		mListView.setAdapter(mAdapter);
		if (tSoundInfoList.size()==0) {
			headView.setVisibility(View.GONE);
		}
	}

	/**
	 * With an empty history, the empty image shows and the clear-all header hides. Otherwise the
	 * reverse.
	 */
	private void showEmptyView() {
		if (tSoundInfoList.size()==0) {
			emptyView.setVisibility(View.VISIBLE);
			headView.setVisibility(View.GONE);
		}
		else {
			emptyView.setVisibility(View.GONE);
			headView.setVisibility(View.VISIBLE);
		}
	}

	private void initListener() {
		historyUpdateListener=new HistoryManage.HistoryUpdateListener() {
			
			@Override
			public void update() {
				if (mAdapter!=null) {
					mAdapter.notifyDataSetChanged();
					// After each history change the list scrolls back to the top and the empty and
					// header state is recomputed.
					mListView.setSelection(0);
					showEmptyView();
				}
			}
		};
		HistoryManage.getInstance().setOnHistoryUpdateListener(historyUpdateListener);
		headView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When the history is empty, the header click does nothing.
				if (tSoundInfoList.size()!=0) {
					AlertDialog.Builder mDialog=new AlertDialog.Builder(getActivity());
					mDialog.setTitle("提示:");
					mDialog.setMessage("是否清空播放历史？");
					mDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							HistoryManage.getInstance().deleteAllSound();
						}
					});
					mDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					mDialog.show();
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				AlertDialog.Builder mDialog=new AlertDialog.Builder(getActivity());
				mDialog.setTitle("提示:");
				mDialog.setMessage("是否删除该条播放记录？");
				mDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// List positions include the header, so with one header, tapping position
						// 1 deletes history index 0.
						HistoryManage.getInstance().deleteSound(position - mListView.getHeaderViewsCount());
					}
				});
				mDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				mDialog.show();
				// The long press is consumed, so the list does not also treat it as a click.
				return true;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Uses the same header offset as deletion and passes the whole history list
				// together with the tapped entry's index.
				PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_HISTORY, tSoundInfoList, position- mListView.getHeaderViewsCount(), getActivity());
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view goes away, so neither HistoryManage nor the service calls
		// into a fragment whose views are being destroyed.
		HistoryManage.getInstance().removeHistoryUpdateListener(historyUpdateListener);
		unRegisterListener();
		super.onDestroyView();
	}

	private void registerListener() {
		LocalMediaService mLocalMediaService = LocalMediaService.getInstance();
		// When getInstance returns null, no listener is registered and the fragment receives no
		// playback updates.
		if (mLocalMediaService != null) {
			mLocalMediaService.setOnPlayServiceUpdateListener(this);
		}
	}

	private void unRegisterListener() {
		LocalMediaService mLocalMediaService = LocalMediaService.getInstance();
		if (mLocalMediaService != null) {
			mLocalMediaService.removeOnPlayServiceUpdateListener(this);
		}
	}

	@Override
	public void onPlayCanceled() {
	}

	@Override
	public void onSoundChanged(int soundPlayIndex) {
		if (mAdapter != null) {
			// Only redraws the rows; the list contents are not changed.
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSoundInfoChanged(int soundPlayIndex, SoundInfo soundInfo) {
		// Applies only when the index is in range and the entry there has the same trackId. For
		// example, index 3 against a list of size 2 is ignored, as is an entry for a different
		// track.
		if (soundPlayIndex >= 0
				&& soundInfo != null
				&& soundPlayIndex < this.tSoundInfoList.size()
				&& this.tSoundInfoList.get(soundPlayIndex).trackId == soundInfo.trackId && mAdapter != null) {
			SoundInfo mInnerSoundInfo = this.tSoundInfoList.get(soundPlayIndex);
			mInnerSoundInfo.is_favorited = soundInfo.is_favorited;
			mInnerSoundInfo.favorites_counts = soundInfo.favorites_counts;
			mAdapter.notifyDataSetChanged();
		}
	}

}
