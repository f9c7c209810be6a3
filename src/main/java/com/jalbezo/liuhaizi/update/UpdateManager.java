/*
 * Singleton entry point that binds to UpdateService, starts the download once bound, relays state
 * updates to the app's listener and installs the APK. update() only binds. onServiceConnected then
 * registers a forwarding listener and calls executeDownload, so the state listener is set before
 * update(). unbindService clears the instance, service and info on success, on a hard failure, and
 * on cancel or pause, and the next getInstance builds a fresh manager. Installing is separate:
 * install checks the file, then opens the system installer or tries a root install.
 */
package com.jalbezo.liuhaizi.update;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * 类描述：升级管理器实现
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    /**
     * While this is set, later getInstance calls ignore their arguments.
     */
    private static UpdateManager _instance;
    private Context mContext;
    private UpdateInfo mInfo;

    private UpdateService mService;
    private DownloadStateListener mStateListener;

    /**
     * A single connection object, so that binding and unbinding refer to the same registration.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = ((UpdateService.UpdateServiceBinder) service).getService();
            mService.setStateListener(new DownloadStateListener() {
                public void onUpdate(UpdateInfo info) {
                    // Forwarded before any unbind, so the app still sees the final state.
                    mStateListener.onUpdate(info);
                    // 下载成功或出错结束后释放绑定；未下载完整时由调用方cancel删除文件并解绑
                    if (info.isSuccuss() || info.isFail() && !info.isFailForNotCompleted()) {
                        unbindService();
                    }
                }
            });
            // 开始下载任务
            mService.executeDownload(mInfo);
            Log.d(TAG, "onServiceConnected: mService = " + mService);
        }

        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private UpdateManager(Context context, UpdateInfo info) {
        // Keeps the application context, which stays valid however long the singleton lives.
        mContext = context.getApplicationContext();
        mInfo = info;
    }


    /**
     * Not synchronized. The first caller's context and info are kept until unbindService resets
     * the instance, so a second call with a new info returns the old manager.
     */
    public static UpdateManager getInstance(Context context, UpdateInfo info) {
        if (_instance == null) {
            _instance = new UpdateManager(context, info);
        }
        return _instance;
    }


    // ==================以下是开放方法=================

    /**
     * 方法描述：开始下载远程apk
     *
     * @see UpdateManager
     */
    public void update() {
        // The download starts later in onServiceConnected, after the bind completes
        // asynchronously.
        Intent intent = new Intent(mContext, UpdateService.class);
        mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 方法描述：取消
     *
     * @see UpdateManager
     */
    public void cancel() {
        // If the service has not connected yet, only the unbind happens.
        if (mService != null) {
            mService.executeCancel();
        }
        unbindService();
    }

    /**
     * 方法描述：暂停下载任务，实际是取消
     *
     * @see UpdateManager
     */
    public void pause() {
        if (mService != null) {
            mService.executePause();
        }
        unbindService();
    }

    private void unbindService() {
        // 销毁引用；_instance已不是本对象时，说明已解绑过
        if (_instance == this) {
            mContext.unbindService(mServiceConn);
        }
        mService = null;
        // With its info cleared, this object cannot restart the download, so a new getInstance
        // call is needed.
        mInfo = null;
        _instance = null;
    }

    /**
     * 方法描述：获取当前下载任务的信息
     *
     * @return the info
     * @see UpdateManager
     */
    public UpdateInfo getInfo() {
        // Returns null before the service connects, after unbind, and after cancel or pause clears
        // the service's task.
        UpdateInfo info = null;
        if (mService != null) {
            DownloadTask task = mService.getTask();
            if (task != null) {
                info = task.getInfo();
            }
        }
        return info;
    }

    /**
     * 方法描述：自定义安装包
     *
     * @see UpdateManager
     */
    public void install(String apkPath, boolean toRoot) {
        // Result codes: 1 done, 2 missing or empty path, 3 unreadable, and 4 root failed so the
        // system installer was opened. Only 2 and 3 show a toast.
        int result = toInstall(apkPath, toRoot);

        String errorMsg = "";
        switch (result) {
            case 1:
                break;

            case 2:
                errorMsg = "安装文件不存在...";
                break;

            case 3:
                errorMsg = "安装文件不可读，已损坏...";
                break;

            case 4://走系统安装
                break;

            default:
                break;
        }

        if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 方法描述：安静安装 或 其他
     * <p>
     * return 1：成功，2：文件不存在，3：不可读，4：提权失败，转入交给系统安装
     *
     * @see UpdateManager
     */
    private int toInstall(String apkPath, boolean toRoot) {
        // Starts at 2 so an empty path is reported the same way as a missing file.
        int result = 2;

        if (!TextUtils.isEmpty(apkPath)) {
            File installFile = new File(apkPath);
            if (!installFile.exists()) {
                // 判断是否存在
                result = 2;

            } else if (!installFile.canRead()) {
                // 判断是否可读
                result = 3;

            } else if (!toRoot) {
                // 交给系统安装
                installByOs(apkPath);
                result = 1;

            } else {
                // A root install is tried only when toRoot is set and the permission step
                // succeeds. Otherwise it falls back to the system installer and returns 4.
                if (UpdateUtil.upgradeRootPermission(mContext.getPackageCodePath())) {
                    // 有权限，完成安静安装
                    UpdateUtil.installWithRoot(installFile, mContext);
                    result = 1;
                } else {
                    // 无权限，交给系统安装
                    installByOs(apkPath);
                    result = 4;
                }
            }
        }

        return result;
    }

    private void installByOs(String apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
                Uri.fromFile(new File(apkFile)),
                "application/vnd.android.package-archive");
        // 从非Activity的Context启动Activity需要新建任务栈
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    /**
     * 方法描述：下载进度观察者设置，只要入口调用过该方法，只管等待回调进去处理UI即可
     *
     * @param l DownloadStateListener
     * @see UpdateManager
     */
    public void setStateListener(DownloadStateListener l) {
        mStateListener = l;
    }

    // ==================以下是内部类、或接口=================

    /**
     * 类描述：下载任务事件的内部监听器，DownloadTask的属性
     */
    public interface NotifyEventListener {
        /**
         * Receives the task's event codes: 3 start, 2 progress, 1 complete and 4 error.
         */
        public void notify(int code, DownloadTask task);
    }

    /**
     * 类描述：下载进度观察者，它只是内部Handler到外部的回调
     */
    public interface DownloadStateListener {
        /**
         * Called with the shared info on each state change and progress step, delivered through
         * the service's Handler.
         */
        public void onUpdate(UpdateInfo info);
    }

}
