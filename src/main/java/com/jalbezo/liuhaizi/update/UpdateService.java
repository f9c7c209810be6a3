/*
 * Bound service that runs a DownloadTask on a new thread and turns its event codes into UpdateInfo
 * state changes. The task's listener posts each code as a Handler message carrying the task, so
 * states change and callbacks run on the handler's looper, not the download thread. The handler
 * maps 3 to running (1), 2 to a progress callback, 1 to success (4) and 4 to failure (5 or 7).
 * Pause and cancel set state 3 directly and save or clear the resume data through UpdateUtil.
 * setStateListener is called before executeDownload, because every callback goes through that
 * listener.
 */
package com.jalbezo.liuhaizi.update;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;

/**
 * 类描述：下载服务封装，实现下载服务的绑定、解绑、并主为管理者提供执行下载任务的方法入口
 */
public class UpdateService extends Service {

    private static final String TAG = "UpdateService";

    private Binder mBinder = null;
    private DownloadTask mTask;
    private UpdateManager.DownloadStateListener mStateListener;


    /**
     * The no-argument Handler uses the looper of the thread that builds the service, and it
     * handles task events there in the order they were posted.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The task travels with the message, so late messages from a dropped task still act on
            // that task's own info.
            DownloadTask task = (DownloadTask) msg.obj;
            switch (msg.what) {
                case 3:
                    onEventRun(task);
                    break;

                case 2:
                    onEventUpdateProcess(task);
                    break;

                case 4:
                    onEventException(task);
                    break;

                case 1:
                    onEventSuccess(task);
                    break;

                default:
                    break;
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once in onCreate, so every onBind returns the same binder.
        mBinder = new UpdateServiceBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "UpdateService --> onStartCommand...");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "UpdateService --> onBind...");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * In-process binder: the manager casts it and calls getService to reach this instance
     * directly.
     */
    public class UpdateServiceBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * 方法描述：执行下载
     *
     * @see UpdateService
     */
    protected void executeDownload(UpdateInfo info) {
        // Each call creates a new task and thread, and mTask points at the latest one.
        mTask = new DownloadTask(info);
        mTask.setContext(getApplicationContext());
        mTask.setEventListener(
                new UpdateManager.NotifyEventListener() {
                    @Override
                    public void notify(int code, DownloadTask task) {
                        sendMessage(code, task);
                    }
                });
        new Thread(mTask).start();
    }

    /**
     * 方法描述：删除
     *
     * @see UpdateService
     */
    protected void executeCancel() {
        // 先取消任务
        onEventPause(mTask, /*为true取消任务，不保存断点*/true);
        // After the task is marked canceled, the partial file is deleted so nothing is left to
        // resume.
        if (mTask != null) {
            // 删除Task
            UpdateInfo info = mTask.getInfo();
            if (info != null) {
                File file = new File(info.getSaveDir(), info.getFileName());
                file.delete();
            }
            mTask = null;
        }
    }

    /**
     * 方法描述：暂停任务，不删除已下载文件并保存断点记录，方便下次进来继续下载
     *
     * @see UpdateService
     */
    protected void executePause() {
        // 先停止任务
        onEventPause(mTask, /*为false保存断点*/false);
        // Keeps the partial file and the saved URL. A later task with the same URL resumes from
        // the file length, and a different URL makes that task delete the file first.
        if (mTask != null) {
            mTask = null;
        }
    }

    // ==================下面的方法用于切换任务执行状态，并回调进度=================

    private void sendMessage(int code, DownloadTask task) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = code;
            msg.obj = task;
            mHandler.sendMessage(msg);
        }
    }

    private void onEventRun(DownloadTask task) {
        modifyState(task.getInfo(), 1);
    }

    /**
     * Sets state 3 for both pause and cancel. The download loop sees it through isPauseOrCancel
     * and stops after its current chunk.
     */
    private void onEventPause(DownloadTask task, boolean cancel) {
        if (task != null) {
            modifyState(task.getInfo(), 3);
            // true任务取消要删除断点记录，false只是任务暂停，要保存断点纪录
            if (cancel) {
                // With the stored URL cleared, the next task's URL check fails, so any leftover
                // partial file is deleted before downloading.
                UpdateUtil.setUpdateFileDownloadUrl(this, "");
                UpdateUtil.setUpdateFileSaveName(this, "");
            }
            else {
                UpdateInfo info = task.getInfo();
                UpdateUtil.setUpdateFileDownloadUrl(this, info.getUrl());
                UpdateUtil.setUpdateFileSaveName(this, info.getFileName());
            }
        }
    }

    private void onEventSuccess(DownloadTask task) {
        modifyState(task.getInfo(), 4);
    }

    private void onEventUpdateProcess(DownloadTask task) {
        UpdateInfo info = task.getInfo();
        // Progress that arrives after a cancel is not passed on.
        if (!info.isCanceled()) {
            mStateListener.onUpdate(info);
        }
    }

    private void onEventException(DownloadTask task) {
        UpdateInfo info = task.getInfo();
        // Only a running download moves to a failure state. Errors after pause or cancel (state 3)
        // are dropped, such as a 1002 from a deleted file. So is a 1001, which arrives before any
        // start event while the state is still 0.
        if (info.isRunning()) {
            int exCode = info.getExceptionCode();
            // 1006：下载结束但未完成
            if (exCode == 1006) {
                // State 5 keeps the manager bound, so the caller can cancel and have the partial
                // file deleted.
                modifyState(info, 5);
            } else {
                modifyState(info, 7);
            }
        }
    }

    /**
     * Every state change is followed at once by a callback with the same info.
     */
    private void modifyState(UpdateInfo info, int state) {
        info.setState(state);
        mStateListener.onUpdate(info);
    }

    // ==================setter & getter=================

    public void setStateListener(UpdateManager.DownloadStateListener l) {
        mStateListener = l;
    }

    public DownloadTask getTask() {
        return mTask;
    }

}
