/*
 * Static entry points that start playback from UI code. Each checks its arguments, checks the
 * network unless the files are local, starts LocalMediaService if it is absent, and passes the
 * queue to doPlayAndUpdatePlaylist. PlayerActivity opens only when that call succeeds.
 * gotoPlayWithoutUrl first tries the detail cache in PlayListControl and otherwise loads details
 * with LoadSoundDetailAndPlay. The showPlayState methods turn the service's numeric state into an
 * ImageView animation.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.play.PlayerActivity;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public final class PlayTools {

    /**
     * Does nothing unless pos is within 0 to size - 1 and a context is given. With no network it
     * shows a toast and stops.
     */
    public final static void gotoPlay(final int type, final List<SoundInfo> sounds, final int pos, Context appContext) {
        if (sounds != null && sounds.size() > 0 && pos < sounds.size() && pos >= 0 && appContext != null) {
            if(!NetworkUtils.isNetworkAvaliable(appContext.getApplicationContext())){
                CustomToast.showToast(appContext,"网络不给力",1000);
                return;
            }
            LocalMediaService service = LocalMediaService.getInstance();
            // The service is started only when getInstance returned null. A failed start shows a
            // toast and aborts.
            if (service == null && !LocalMediaService.startLocalMediaService(appContext.getApplicationContext())) {
                Toast.makeText(appContext, "多媒体服务启动失败，请重启应用或者设备", Toast.LENGTH_SHORT).show();
                return;
            }
            // a service that was absent has just been started
            service = LocalMediaService.getInstance();

            // PlayerActivity opens only if the service accepted the queue and position.
            if (service.doPlayAndUpdatePlaylist(type, sounds, pos)) {
                startPlayerActivity(appContext);
            }
        }
    }

    /**
     * Same flow as the list version of gotoPlay but without the network check, for sounds played
     * from local storage.
     */
    public final static void gotoPlayLocals(final int type, final List<SoundInfo> sounds, final int pos, Context appContext) {
        if (sounds != null && sounds.size() > 0 && pos < sounds.size() && pos >= 0 && appContext != null) {
            LocalMediaService service = LocalMediaService.getInstance();
            if (service == null && !LocalMediaService.startLocalMediaService(appContext.getApplicationContext())) {
                Toast.makeText(appContext, "多媒体服务启动失败，请重启应用或者设备", Toast.LENGTH_SHORT).show();
                return;
            }
            service = LocalMediaService.getInstance();

            Logger.log("doPlay", "gotoPlayLocals==Index: " + pos);
            if (service.doPlayAndUpdatePlaylist(type, sounds, pos)) {
                startPlayerActivity(appContext);
            }
        }
    }

    public final static void gotoPlay(int listType, SoundInfo sound, Context appContext) {
        // Requires at least one of the two play URLs to be non-blank. The sound is wrapped in a
        // one-element queue played from index 0.
        if ( sound != null && appContext != null && (!Utilities.isBlank(sound.playUrl32) || !Utilities.isBlank(sound.playUrl64))) {
            if(!NetworkUtils.isNetworkAvaliable(appContext.getApplicationContext())){
                CustomToast.showToast(appContext,"网络不给力",1000);
                return;
            }
            LocalMediaService service = LocalMediaService.getInstance();
            if (service == null && !LocalMediaService.startLocalMediaService(appContext.getApplicationContext())) {
                Toast.makeText(appContext, "多媒体服务启动失败，请重启应用或者设备", Toast.LENGTH_SHORT).show();
                return;
            }
            service = LocalMediaService.getInstance();
            Logger.log("doPlay", "gotoPlay==Index0: 0");
            List<SoundInfo> sounds = new ArrayList<>();
            sounds.add(sound);
            if(service.doPlayAndUpdatePlaylist(listType, sounds, 0))
                startPlayerActivity(appContext);
        }
    }

    /**
     * Needs a positive trackId. A cached detail is turned into a SoundInfo and sent through
     * gotoPlay, which then applies its own URL check; otherwise details are fetched
     * asynchronously.
     */
    public final static void gotoPlayWithoutUrl(int listType, SoundInfo sound, Context context) {
        if (sound == null || sound.trackId <= 0 || context == null) {
            return;
        }
        if(!NetworkUtils.isNetworkAvaliable(context.getApplicationContext())){
            CustomToast.showToast(context,"网络不给力",1000);
            return;
        }
        if (PlayListControl.getPlayListManager().details.containsKey(sound.trackId)) {
            SoundDetails details = PlayListControl.getPlayListManager().details.get(sound.trackId);
            gotoPlay(listType, new SoundInfo(details), context);
            return;
        } else {
            new LoadSoundDetailAndPlay(listType, context).execute(sound);
        }
    }

    public static final void startPlayerActivity(Context appContext) {
        // Only an Activity context starts the screen here; any other context is handed to
        // Logger.throwRuntimeException with a message instead.
        Intent i = new Intent(appContext, PlayerActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (appContext instanceof Activity) {
            ((Activity) appContext).startActivity(i);
        } else {
            Logger.throwRuntimeException(
                    "gotoPlay" + " 方法必须在ui线程中调用" + " 且" + " appContext" + "必须是activity的context" + Logger.getLineInfo());
        }
    }

    public static final void startPlay(Activity activity){
        // REORDER_TO_FRONT brings an existing PlayerActivity in the task forward instead of
        // stacking another.
        Intent intent = new Intent(activity, PlayerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Per the inline notes, state 0 is stopped, 1 playing and 2 paused; any other value leaves the
     * view as it is. A missing service is treated like stopped.
     */
    public static final void showPlayState(ImageView playImage, AnimationDrawable animDrawable) {
        if (playImage == null || animDrawable == null) {
            return;
        }
        LocalMediaService mediaService = LocalMediaService.getInstance();
        if (mediaService == null) {
            playImage.setVisibility(View.INVISIBLE);
        } else {
            switch (mediaService.getPlayServiceState()) {
                case 0:
                    // 停止
                    playImage.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    // 播放中
                    playImage.setVisibility(View.VISIBLE);
                    playImage.setImageDrawable(animDrawable);
                    // Stopping first makes start restart the animation, because start does nothing
                    // while an AnimationDrawable is already running.
                    animDrawable.stop();
                    animDrawable.start();
                    break;
                case 2:
                    // 暂停
                    playImage.setVisibility(View.VISIBLE);
                    playImage.setImageResource(R.drawable.next_btn_selector_finding);
                    animDrawable.stop();
                    break;
            }
        }
    }

    /**
     * Never changes visibility: states 0 and 2, or a missing service, stop the animation, and
     * state 1 restarts it.
     */
    public static final void showPlayStateAtMain(ImageView playImage, AnimationDrawable animDrawable,
                                                 Context context) {
        if (playImage == null || animDrawable == null) {
            return;
        }
        LocalMediaService mediaService = LocalMediaService.getInstance();
        if (mediaService == null) {
            animDrawable.stop();
        } else {
            switch (mediaService.getPlayServiceState()) {
                case 0:
                case 2:
                    // 停止或暂停
                    animDrawable.stop();
                    break;
                case 1:
                    // 播放中
                    animDrawable.stop();
                    animDrawable.start();

                    break;
            }
        }
    }

    public final static boolean isLocalAudioSource(String playUrl) {
        return Utilities.isNotBlank(playUrl) && !playUrl.contains("http");
    }
}
