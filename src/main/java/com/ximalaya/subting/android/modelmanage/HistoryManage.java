/*
 * Keeps the listening history as an in-memory SoundInfo list, newest first and capped at
 * maxLength. The list is mirrored to SharedPreferences as fastjson text under history_listener.
 * updateHistoryList loads the stored text and keeps the same list object once it exists. putSound,
 * deleteSound and deleteAllSound change the list and rewrite storage through saveHistoryRecord.
 * Registered HistoryUpdateListener objects are told to update on changes, including clearInfoList,
 * which empties memory only. Lookups by trackId search only the in-memory list.
 */
package com.ximalaya.subting.android.modelmanage;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史记录模型管理类
 * */
public class HistoryManage {
	private static HistoryManage historyManage;

    private List<SoundInfo> tSoundInfoList = null;
	
	private int maxLength = 50;//最大保持长度
	
	private Context mCon ;

    /**
     * Held until removeHistoryUpdateListener is called. A listener added twice is notified twice.
     */
    private List<HistoryUpdateListener> listenerList;
	
	private HistoryManage() {
        this.mCon = MyApplication.getInstance();
        listenerList = new ArrayList<HistoryUpdateListener>();
	}

	public static HistoryManage getInstance() {
		if (historyManage == null) {
			synchronized (HistoryManage.class) {
				historyManage = new HistoryManage();
			}
		}
		return historyManage;
	}

    /**
     * 更新历史记录列表。
     * @param context 上下文对象。
     * */
    public void updateHistoryList(Context context) {
        if (context == null)
            return;
		// Replaces mCon with the caller's application context before reading.
		mCon = context.getApplicationContext();
		String json = SharedPreferencesUtil.getInstance(mCon).getString("history_listener");
        if (json != null && !json.equals("")) {
            List<SoundInfo> soundList = JSON.parseArray(json, SoundInfo.class);
            // The first load adopts the parsed list. Later loads refill the existing list in
            // place, so lists already returned by getSoundInfoList stay current. Only the refill
            // path notifies listeners.
            if (tSoundInfoList == null) {
                tSoundInfoList = soundList;
            } else {
                tSoundInfoList.clear();
                tSoundInfoList.addAll(soundList);
                for (HistoryUpdateListener listener : listenerList) {
                    if (listener != null)
                        listener.update();
                }
            }
        }
        // When nothing is stored, the list ends up empty rather than null.
        if (tSoundInfoList == null) {
            tSoundInfoList = new ArrayList<SoundInfo>();
        }
    }
	
	/**
	 * 获取历史记录列表
	 * */
	public List<SoundInfo> getSoundInfoList(Context context) {
		// Reloads whenever the list is null or empty, so an emptied history rereads the stored
		// text. Returns the shared live list, not a copy. With a null context and no list yet, the
		// result is null.
		if (tSoundInfoList == null || tSoundInfoList.size() == 0){
			updateHistoryList(context);
        }
		return tSoundInfoList;
	}

    /**
     * Notifies listeners but leaves the stored text untouched. Because the list is now empty, the
     * next getSoundInfoList call reloads it from storage.
     */
    public void clearInfoList() {
        if (tSoundInfoList != null) {
            tSoundInfoList.clear();
            for (HistoryUpdateListener listener : listenerList) {
                if (listener != null)
                    listener.update();
            }
        }
    }
	
	/**
	 * 添加记录
	 * 
	 * @param soundinfo 要添加的声音
	 * */
	public void putSound(SoundInfo soundinfo) {
		if (soundinfo == null)
			return;
        if (tSoundInfoList == null) {
            tSoundInfoList = new ArrayList<SoundInfo>();
        }
        // An entry with the same trackId is removed first, so replaying a sound moves it to the
        // front. Breaking right after the remove stops the for-each loop from continuing over the
        // modified list.
        for (SoundInfo soundInfo : tSoundInfoList) {
            if (soundInfo.trackId == soundinfo.trackId) {
                tSoundInfoList.remove(soundInfo);
                break;
            }
        }
		// The oldest entry is at the end. With 50 entries, the last is dropped before the new one
		// goes to index 0. If a duplicate was just removed, the size is 49 and nothing is dropped.
		if (tSoundInfoList.size() >= maxLength) {
            tSoundInfoList.remove(tSoundInfoList.size() - 1);
        }
        tSoundInfoList.add(0, soundinfo);
		saveHistoryRecord();
	}

	/**
	 * Positions at or past the end are ignored without writing.
	 */
	public void deleteSound(int position) {
		if (tSoundInfoList == null || position >= tSoundInfoList.size())
			return;
        tSoundInfoList.remove(position);
		saveHistoryRecord();
	}

	public void deleteAllSound() {
		if (tSoundInfoList != null){
            tSoundInfoList.clear();
            saveHistoryRecord();
        }
	}
	
	/**
	 * Listeners run before the write, so they see the new in-memory list while storage still holds
	 * the old text.
	 */
	private void saveHistoryRecord(){
        for (HistoryUpdateListener listener : listenerList) {
            if (listener != null)
                listener.update();
        }
		String jsonStr = JSON.toJSONString(tSoundInfoList);
		SharedPreferencesUtil
				.getInstance(mCon).saveString("history_listener", jsonStr);
	}

    /**
     * 添加历史记录改变监听器。
     * @param listener 监听器。
     * */
    public void setOnHistoryUpdateListener(HistoryUpdateListener listener) {
        listenerList.add(listener);
    }

    public void removeHistoryUpdateListener(HistoryUpdateListener listener) {
        listenerList.remove(listener);
    }

    /**
     * 通知所有监听器刷新页面。
     * */
    public void notifyDataSetChanged() {
        for (HistoryUpdateListener listener : listenerList) {
            if (listener != null)
                listener.update();
        }
    }

    /**
     * Returns the track's saved history_listener as an int, or 0 when the track is absent or
     * history_listener has reached history_duration. For example, 30000 of 180000 gives 30000, and
     * 180000 of 180000 gives 0.
     */
    public int getHistoryPlayedPosition(long trackId) {
        if (tSoundInfoList == null || tSoundInfoList.size() == 0)
            return 0;
        for (SoundInfo info : tSoundInfoList) {
            if (info.trackId == trackId) {
                if (info.history_listener >= info.history_duration) {
                    return 0;
                }else {
                    return (int) info.history_listener;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the live entry, so changes made to it show in the history list and are saved on the
     * next write.
     */
    public SoundInfo getHistoryInfo(long trackId) {
        if (tSoundInfoList == null || tSoundInfoList.size() == 0)
            return null;
        for (SoundInfo info : tSoundInfoList) {
            if (info.trackId == trackId) {
               return info;
            }
        }
        return null;
    }

    public interface HistoryUpdateListener {
        public void update();
    }
}
