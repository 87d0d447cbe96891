/*
 * Reacts to connectivity-change broadcasts by steering downloads through DownloadHandler. With an
 * active, available network, net type 1 resumes downloads at once on a new thread, while net type
 * 0 first asks the user through a dialog; with no usable network, all downloads are paused on a
 * new thread. Download work runs off the receiver's thread, and the prompt runs on the UI thread
 * of MyApplication.mTopActivity.
 */
package com.ximalaya.subting.android.broadcast;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.ToolUtil;

/**
 * 全局的Receiver（监听网络变化）
 */
public class GlobalBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared as a literal string, so any other broadcast delivered to this
        // receiver is ignored.
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // A null result means no active network, which falls through to the pause branch just
            // like an unavailable one.
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                // Net type 1 resumes downloads right away on a background thread, where
                // getInstance with RESUME_DOWNLOAD is expected to start them. Net type 0 asks the user first.
                if (NetworkUtils.getNetType(context) == 1) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            DownloadHandler mDownloadHandler = DownloadHandler.getInstance(context, DownloadHandler.RESUME_DOWNLOAD);
                        }
                    };
                    thread.start();
                }
                else if (NetworkUtils.getNetType(context) == 0) {
                    // The application context is passed so the later background resume does not
                    // hold the short-lived receiver context.
                    verifyForContinueDownload(context.getApplicationContext());
                }
            }
            else {
                // No usable network: pausing also runs on a new thread, keeping the receiver's
                // callback short.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // getCurrentInstance is used here instead of getInstance; pausing happens
                        // only when it returns a handler.
                        DownloadHandler mDownloadHandler = DownloadHandler.getCurrentInstance();
                        if (mDownloadHandler != null)
                            mDownloadHandler.pauseAllDownload();

                    }
                };
                thread.start();
            }
        }

    }

    // 检测到移动网络且有未完成的下载时，询问用户是否继续下载
    private void verifyForContinueDownload(final Context appContext) {
        // The prompt appears only when there is a top activity, a download handler and at least
        // one incomplete task; otherwise nothing happens and downloads stay as they are.
        if (appContext != null) {
            final DownloadHandler mDownloadHandler = DownloadHandler.getInstance(appContext);
            if (MyApplication.mTopActivity != null && mDownloadHandler != null && mDownloadHandler.getIncompleteTaskCount() > 0) {
                // The dialog must be built and shown on the UI thread of an activity, so the work
                // is posted to the current top activity.
                MyApplication.mTopActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyApplication myApp = MyApplication.getInstance();
                        if (myApp != null) {
                            ToolUtil.makeDownloadNotification(myApp, "提示", "温馨提示",
                                    "检测到3G/2G网络，需要继续未完成的下载吗?", 5);
                            // The same message is passed to the notification above and shown in
                            // this dialog, which is tied to the top activity's window.
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MyApplication.mTopActivity);
                            builder.setTitle("温馨提示").setMessage("检测到3G/2G网络，需要继续未完成的下载吗?")
                                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Accepting resumes downloads on a new thread, the
                                            // same way net type 1 does without asking.
                                            dialog.dismiss();
                                            Thread thread = new Thread() {
                                                @Override
                                                public void run() {
                                                    DownloadHandler mDownloadHandler = DownloadHandler.getInstance(appContext, DownloadHandler.RESUME_DOWNLOAD);
                                                }
                                            };
                                            thread.start();
                                        }
                                    }).setNegativeButton("不，谢谢", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Declining only closes the dialog and leaves the
                                            // incomplete tasks untouched.
                                            dialog.dismiss();
                                        }
                                    });
                            android.app.AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                });
            }
        }
    }

}
