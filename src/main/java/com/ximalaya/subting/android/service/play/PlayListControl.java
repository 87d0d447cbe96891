/*
 * Holds the single process-wide play queue: the list type, the sounds, the current index, the
 * current source path or URL, and a cache of sound details keyed by trackId. installPlaylist swaps
 * in a new queue. switchNext and switchPrev only compute a candidate index from the "play_mode"
 * preference, and swtichTo commits an index. The doBeforeDelete methods work with
 * LocalMediaService: when a downloaded file that is playing is about to be removed, they stop it,
 * prune the queue and restart at a nearby position. savePlayList and readPlayList persist the
 * state as JSON under "play_list_record" through PlayListRecord.
 */
package com.ximalaya.subting.android.service.play;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayListControl {

    // <editor-fold defaultstate="collapsed" desc="成员变量">
    /**
     * 专辑列表，收藏列表， 下载列表，本地列表，电台列表
     */
    public int listType = PlayerConstants.PLAY_FROM_LIST_NONE;

    /**
     * Queue contents. installPlaylist refills this list in place with clear and addAll.
     * readPlayList replaces the reference with the parsed list, and releaseOnExit sets it to null.
     */
    public List<SoundInfo> playlist = new ArrayList<>();

    /**
     * 当前播放的索引为
     */
    public int curIndex = -1;

    /**
     * 当前播放的URL 本地的话是playPath 联网的话是FirstPlayUrl
     */
    public String curPlaySrc;

    /**
     * Detail cache keyed by trackId, read by PlayTools.gotoPlayWithoutUrl. installPlaylist empties
     * it as a whole rather than evicting entries.
     */
    public ConcurrentHashMap<Long, SoundDetails> details = new ConcurrentHashMap<>();

    /**
     * Limit on held details plus incoming queue size. With 30 cached details and a 25-sound list,
     * 55 > 50, so installPlaylist clears the cache.
     */
    public static final int MAX_HOLD_SOUND_DETAIL_SIZE = 50;

    /**
     * Playback position restored from the saved record by readPlayList; in this class it is set
     * nowhere else.
     */
    public int lastPlayPositon;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="构造方法&单例组件化">

    private PlayListControl() {
    }



    /**
     * 获取单列播放列表管理器
     *
     * @return
     */
    public final static PlayListControl getPlayListManager() {
        // Double-checked locking: the volatile field lets other threads see a fully built
        // instance, and the second check inside the lock stops two threads that both saw null from
        // each creating one.
        if (playlistManager == null) {
            synchronized (INSTANCE_LOCK) {
                if (playlistManager == null) {
                    playlistManager = new PlayListControl();
                }
            }
        }
        return playlistManager;
    }

    /**
     * 应用启动进完全退出进程池用的
     */
    public static final void releaseOnExit() {
        // Resets the index and source through stop, empties and drops both collections, then drops
        // the instance, so the next getPlayListManager call builds a fresh manager.
        if (playlistManager != null) {
            playlistManager.listType = PlayerConstants.PLAY_FROM_LIST_NONE;
            playlistManager.stop();
            playlistManager.playlist.clear();
            playlistManager.details.clear();
            playlistManager.playlist = null;
            playlistManager.details = null;
            playlistManager = null;
        }
    }

    /**
     * 登出调用
     */
    public static final void releaseOnLogout() {
        // Unlike releaseOnExit, keeps the instance and its collections and only empties them, so
        // existing references stay valid.
        if (playlistManager != null) {
            playlistManager.listType = PlayerConstants.PLAY_FROM_LIST_NONE;
            playlistManager.stop();
            playlistManager.playlist.clear();
            playlistManager.details.clear();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="同步&存储服务">


    /**
     * 同步播放列表
     * 按照不同的列表设置的不同的属性
     *
     * @param listType
     * @param playlist
     * @param curIndex
     */
    public final synchronized boolean installPlaylist(int listType, List<SoundInfo> playlist, int curIndex) {
        // Returns false and leaves all state untouched when the list is null or empty, or when
        // curIndex is not below its size.
        if (playlist != null && playlist.size() > 0 && curIndex < playlist.size()) {

            LocalMediaService mediasrv = LocalMediaService.getInstance();
            if (mediasrv != null) {
                // getCurSound still reads the old queue here. If the service is playing or paused
                // and the requested sound equals the current one, playback continues; otherwise
                // the play task is stopped before the queue changes.
                if ((mediasrv.isMediaPlayerPaused() || mediasrv.isPlaying()) && playlist.get(curIndex).equals(getCurSound())) {
                    // 播放当前歌曲

                } else {
                    mediasrv.stopPlayTask();
                }

            }

            this.playlist.clear();
            this.playlist.addAll(playlist);

            // The cache is cleared before the new list type and index are set.
            if (this.details.size() + playlist.size() > MAX_HOLD_SOUND_DETAIL_SIZE) {
                this.details.clear();
            }

            this.listType = listType; // 播控列表类别由外界设置
            this.curIndex = curIndex;
            return true;
        }
        return false;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="逻辑接口 ==public==>只能使用服务提供的方法">

    /**
     * 获取当前播放的声音详情示例 默认的获取播放列表
     */
    public final SoundInfo getCurSound() {
        // Returns null when there is no queue or curIndex is out of range, for example -1 after
        // stop.
        if (playlist != null && playlist.size() > 0) {
            int pos = playlist.size();
            if (curIndex >= 0 && curIndex < pos) {
                return playlist.get(curIndex);
            }
        }
        return null;
    }

    /**
     * 更新当前声音详情
     *
     * @param soundId
     * @param sound
     */
    public final void updateCurSoundInfo(int soundId, SoundInfo sound) {
        // soundId is compared with curIndex, so it is a queue position. The replacement happens
        // only when the track IDs also match.
        if (playlist == null || playlist.size() == 0 || soundId < 0 || sound == null) {
            return;
        }
        if (soundId == curIndex) {
            SoundInfo old_sound = getCurSound();
            if (old_sound.trackId == sound.trackId) {
                playlist.set(curIndex, sound);
            }
        }
    }

    /**
     * 切换到下一首
     *
     * @return -1表示无有效的下一个
     */
    public final synchronized int switchNext(boolean stopped) {
        // Does not change curIndex; it returns the index to play next, -1 for an empty queue, or 0
        // when nothing is selected yet.
        int tmpIndex = curIndex, pos = playlist.size();
        if (playlist == null || pos <= 0) {
            tmpIndex = -1;
        } else if (curIndex < 0) {
            tmpIndex = 0;
        } else {
            // In list mode with 5 sounds and curIndex 4, the result is (4 + 1) % 5 = 0, which
            // wraps to the first sound.
            switch (SharedPreferencesUtil.getInstance(null).getInt("play_mode", PlayerConstants.PLAY_MODE_LIST)) {
                case PlayerConstants.PLAY_MODE_LIST:
                    // 列表循环
                    tmpIndex = (curIndex + 1) % pos;
                    // With a single sound the result equals curIndex, and curPlaySrc is reset to
                    // an empty string.
                    if (playlist != null && playlist.size() == 1) {
                        curPlaySrc = "";
                    }
                    break;
                // In single mode, stopped = true advances as in list mode; otherwise the index
                // stays the same and curPlaySrc becomes null.
                case PlayerConstants.PLAY_MODE_SINGLE:
                    // 单曲循环
                    if (stopped) {
                        tmpIndex = (curIndex + 1) % pos;
                    } else {

                        curPlaySrc = null;
                    }

                    break;
                case PlayerConstants.PLAY_MODE_RANDOM:
                    // 随机循环
                    Random random;
                    // Seeded from the current time. Any index, including curIndex itself, can be
                    // returned.
                    random = new Random(System.currentTimeMillis());
                    tmpIndex = random.nextInt(pos);
                    if (playlist != null && playlist.size() == 1) {
                        curPlaySrc = null;
                    }
                    break;
                default:
                    break;
            }

        }
        return tmpIndex;
    }

    /**
     * 切换到上一首
     *
     * @return -1表示无有效的上一个
     */
    public final synchronized int switchPrev(boolean stopped) {
        // Mirrors switchNext backwards without touching curPlaySrc. In list mode with curIndex 0
        // and 5 sounds, (0 - 1 + 5) % 5 = 4. In single mode it returns curIndex unless stopped is
        // true.
        int prevIndex, pos;
        Random random;
        prevIndex = curIndex;
        pos = playlist.size();
        if (playlist == null || pos <= 0) {
            prevIndex = -1;
        } else if (curIndex < 0) {
            prevIndex = 0;
        } else {
            int playMode = SharedPreferencesUtil.getInstance(null).getInt("play_mode", PlayerConstants.PLAY_MODE_LIST);
            switch (playMode) {
                case PlayerConstants.PLAY_MODE_LIST:
                    // 列表循环
                    return (curIndex - 1 + pos) % pos;
                case PlayerConstants.PLAY_MODE_SINGLE:
                    // 单曲循环

                    if (stopped) {
                        return (curIndex - 1 + pos) % pos;
                    }

                    break;
                case PlayerConstants.PLAY_MODE_RANDOM:
                    // 随机循环
                    random = new Random(System.currentTimeMillis());
                    return random.nextInt(pos);
                default:
                    break;
            }

        }
        return prevIndex;
    }

    /***
     * 直接切换到目标位置
     *
     * @param index
     *            目标位置
     * @return
     */
    public boolean swtichTo(int index) {
        // Accepts 0 to size - 1 only. For an empty queue the upper bound is -1, so every index is
        // rejected.
        if (index < 0 || index > playlist.size() - 1) {
            return false;
        }
        this.curIndex = index;
        return true;
    }

    /**
     * 停止播放
     */
    public void stop() {
        // Only clears queue state; it does not stop LocalMediaService.
        this.curIndex = -1;
        curPlaySrc = "";
    }


    /**
     * 返回播放列表中第index个SoundInfo对象
     *
     * @param index 编号
     * @return
     */
    public final SoundInfo get(int index) {
        SoundInfo info;
        // Null-safe positional read that returns null for any index outside 0 to size - 1.
        info = playlist != null && index >= 0 && index < playlist.size() ? playlist.get(index) : null;
        return info;
    }

    /**
     * 返回播放列表的长度
     *
     * @return
     */
    public final int getSize() {
        int result;
        result = playlist != null ? playlist.size() : 0;
        return result;
    }


    // 从播放列表中移除
    private final void remove(SoundInfo sound) {
        // Removes the first element equal to sound by equals.
        if (playlist != null && playlist.size() > 0) {
            playlist.remove(sound);
        }
    }


    /**
     * Must run before the file is deleted. Playback is stopped only if the current sound has the
     * same trackId and its source lies under the download directory. The sound leaves the queue
     * only for download-type lists.
     */
    public final void doBeforeDelete(SoundInfo sound) {

        // 播放过程中的删除操作必须销毁播放任务
        if (sound == null) {
            return;
        }
        boolean playDeleted = false;
        int lastStartPos = -1;
        SoundInfo curSound;
        LocalMediaService mediaService;

        curSound = getCurSound();
        mediaService = LocalMediaService.getInstance();
        if (curSound != null && mediaService != null) {
            if (curSound.trackId == sound.trackId) {
                if (Utilities.isNotBlank(curPlaySrc) && curPlaySrc.contains(AppConstants.DOWNLOAD_DIR)) {
                    playDeleted = true;
                    lastStartPos = getPlayListManager().curIndex;
                    mediaService.stopPlayTask();
                }
            }
        }

        // 下载列表
        if (this.listType == PlayerConstants.PLAY_FROM_LIST_DOWNLOAD) {
            remove(sound);
        }

        // Re-locates the current sound after a possible removal; this gives -1 when it was the one
        // removed.
        curIndex = playlist.indexOf(curSound);

        if (playDeleted && playlist.size() > 0) {
            // Restarts at the old position modulo the new size. Deleting position 3 of 4 leaves 3
            // sounds, and 3 % 3 = 0 wraps to the first; deleting position 1 plays the sound that
            // moved into slot 1.
            lastStartPos = lastStartPos % playlist.size();
            Logger.log("doPlay", "doBeforeDelete==Index: " + lastStartPos);
            mediaService.doPlay(lastStartPos);
        }


    }

    /**
     * Batch version: the current sound is matched with tasks.contains, and the restart position is
     * taken from the first task's place in the queue, not from the current sound.
     */
    public final void doBeforeDelete(List<DownloadTask> tasks) {

        if (tasks == null || tasks.size() <= 0) return;

        boolean playDeleted = false;
        int curStartPos = -1;
        SoundInfo curSound;
        LocalMediaService mediaService;

        curSound = getCurSound();
        mediaService = LocalMediaService.getInstance();
        if (curSound != null && mediaService != null && tasks.contains(curSound)) {
            if (curPlaySrc.contains(AppConstants.DOWNLOAD_DIR)) {
                playDeleted = true;
                // Read before removeAll, while the first task still holds its original slot. With
                // tasks at positions 2 and 3 of 5, the queue shrinks to 3 and playback restarts at
                // 2 % 3 = 2.
                curStartPos = playlist.indexOf(tasks.get(0));//包涵原始index
                mediaService.stopPlayTask();
            }
        }

        // 下载列表
        if (listType == PlayerConstants.PLAY_FROM_LIST_DOWNLOAD) {
            playlist.removeAll(tasks);
        }

        curIndex = playlist.indexOf(curSound);

        if (playDeleted && playlist.size() > 0) {
            curStartPos = curStartPos % playlist.size();//当前位置
            Logger.log("doPlay", "doBeforeDelete==Index: " + curStartPos);
            mediaService.doPlay(curStartPos);
        }
    }


    /**
     * Acts only when the current source is a downloaded file: it stops playback and empties the
     * whole queue and cache. Otherwise nothing changes.
     */
    public final void doBeforeDelAllDownload() {
        LocalMediaService mediaService = LocalMediaService.getInstance();
        if (curPlaySrc != null && mediaService != null) {
            if (curPlaySrc.contains(AppConstants.DOWNLOAD_DIR)) {
                mediaService.stopPlayTask();
                playlistManager.listType = PlayerConstants.PLAY_FROM_LIST_NONE;

                stop();
                playlist.clear();
                details.clear();
            }
        }
    }

    public final void onSoundInfoChanged(int trackId, SoundInfo newInfo) {
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="独立接口">

    public static final void savePlayList() {
        // Saves nothing unless a non-empty queue has a selected sound. The position comes from the
        // service, or 0 when it is not running.
        if (playlistManager == null || playlistManager.playlist == null || playlistManager.playlist.size() == 0 || playlistManager.curIndex < 0) {
            return;
        }
        PlayListRecord record = new PlayListRecord();
        record.curIndex = playlistManager.curIndex;
        record.curPlaySrc = playlistManager.curPlaySrc;
        LocalMediaService mediaService = LocalMediaService.getInstance();
        if (mediaService != null) {
            record.lastPlayPositon = mediaService.getCurPosition();
        } else {
            record.lastPlayPositon = 0;
        }
        record.playlist = playlistManager.playlist;
        String json = JSON.toJSONString(record);
        SharedPreferencesUtil.getInstance(null).saveString("play_list_record", json);
    }

    /**
     * Returns false without reading when a non-empty queue is already loaded, so a live queue is
     * never overwritten. listType is not restored. A parse failure is logged and also returns
     * false.
     */
    public static final boolean readPlayList() {
        boolean result = false;
        Logger.log("APP_START", "readPlayList(+)");
        if (playlistManager != null && playlistManager.playlist != null && playlistManager.playlist.size() > 0) {
            return result;
        }
        String json = SharedPreferencesUtil.getInstance(null).getString("play_list_record");
        if (Utilities.isNotBlank(json)) {
            try {
                PlayListRecord retRecord = JSON.parseObject(json, PlayListRecord.class);
                if (retRecord != null) {
                    PlayListControl plist = getPlayListManager();
                    plist.curIndex = retRecord.curIndex;
                    plist.curPlaySrc = retRecord.curPlaySrc;
                    plist.lastPlayPositon = retRecord.lastPlayPositon;
                    plist.playlist = retRecord.playlist;
                    result = true;
                }
            } catch (Exception e) {
                Logger.e("解析json异常", "解析json异常：" + e.getMessage() + Logger.getLineInfo());
            }

        }
        Logger.log("APP_START", "readPlayList(-): " + result);
        return result;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="单例组件">

    private volatile static PlayListControl playlistManager = null;
    private final static Object INSTANCE_LOCK = new Object();
    // </editor-fold>
}
