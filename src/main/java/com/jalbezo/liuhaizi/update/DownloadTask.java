/*
 * Downloads one file over HTTP on a worker thread, resuming from the bytes already on disk with a
 * Range request and trying at most twice. Progress lives in the shared UpdateInfo: the task writes
 * the downloaded and total sizes as chunks arrive, and it reads the state that the service sets to
 * know when to stop. Each milestone goes to the listener as a small code: 3 start, 2 progress, 1
 * complete and 4 error. Before sending 4, the task stores the reason in the info. The context and
 * the listener are set before run. The context feeds the default save directory and the stored-URL
 * check, and without a listener every event is dropped.
 */
package com.jalbezo.liuhaizi.update;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 类描述：下载任务线程
 */
public class DownloadTask implements Runnable {

    private static final String TAG = "DownloadTask";
    // 连接超时时间为30秒
    public static final int CONNECT_TIME_OUT = 1000 * 30;
    // 读取数据超时时间为30秒
    public static final int READ_TIME_OUT = 1000 * 30;
    // 每次读取的流大小为100K
    public final static int CACHE_SIZE = 1024 * 100;

    /**
     * The same object the service reads through getInfo. This thread writes sizes and exception
     * codes into it and polls its state for pause or cancel.
     */
    private UpdateInfo mInfo;
    private UpdateManager.NotifyEventListener mEventListener;

    private Context mContext;


    /**
     * Only stores the info. The context and the listener are set by separate setters before the
     * thread starts.
     */
    public DownloadTask(UpdateInfo info) {
        mInfo = info;
    }

    /**
     * 方法描述：子线程，执行下载
     *
     * @see Thread#run
     */
    public void run() {
        executeDownload();
    }

    /**
     * With no info or an empty URL, it reports 1001 without touching the disk. This happens before
     * any start event is sent.
     */
    private void executeDownload() {
        if (mInfo == null || TextUtils.isEmpty(mInfo.getUrl())) {
            // 下载地址为空
            onException(1001);

        } else {
            download(mInfo.getUrl());
        }
    }

    /**
     * Makes at most two attempts. Only a response code of 300 or more, or a thrown exception,
     * moves on to the next attempt, and only the last one reports 1003 or 1007. Every other
     * outcome returns at once.
     */
    private void download(String downloadUrl) {
        InputStream is = null;
        FileOutputStream fos = null;
        HttpURLConnection conn = null;
        // Called once before the loop, so a missing save directory or file name is filled in on
        // the shared info before any attempt.
        File saveFile = createSaveFile();

        // 通知开始运行
        notifyEvent(3);
        // 重试
        int max = 2;
        for (int i = 0; i < max; i++) {
            try {
                // 1.获取已下载的长度
                long downloadSize = saveFile != null ? saveFile.length() : 0L;

                // 已有部分下载时，校验url与本地配置文件中的记录是否一致，不一致则重新下载
                if (downloadSize > 0
                        && !mInfo.getUrl().equals(UpdateUtil.getUpdateFileDownloadUrl(mContext))) {
                    deleteFile();
                    downloadSize = 0L;
                }

                // 实时记录已下载的值
                mInfo.setDownloadedSize(downloadSize);

                // 判断是否已下载完毕
                if (isCompleted()) {
                    // On a fresh info the file size is 0, so this returns early only when a size
                    // was already set. isCompleted has then sent event 1 and no connection is
                    // opened.
                    return;
                }

                // 2.建立连接
                conn = createConnection(downloadUrl, downloadSize);
                // The request asks for the range from the current length onward. For example, 5000
                // bytes on disk sends bytes=5000-, which a server that honors ranges answers with
                // 206.
                int responseCode = conn.getResponseCode();
                Log.d(TAG, "responseCode=" + responseCode);
                // Any code from 300 up counts as a failed attempt. The finally block closes this
                // connection before the retry.
                if (responseCode >= 300) {
                    if (i + 1 == max) {
                        // 响应码错误
                        onException(1003);
                    }
                    continue;
                }
                // 服务器忽略Range、返回200及完整内容时，从头重新写入
                if (responseCode == HttpURLConnection.HTTP_OK && downloadSize > 0) {
                    // Without this reset the full body would be appended after the partial bytes
                    // and counted twice in the downloaded size.
                    downloadSize = 0L;
                    mInfo.setDownloadedSize(downloadSize);
                }

                // 3.读取数据并写入文件
                if (conn.getContentType() != null
                        && conn.getContentType().toLowerCase().contains("html")) {
                    // 返回的是一个HTML文件
                    onException(1004);
                    return;
                }
                // getContentLength returns -1 when the length is unknown. Such responses are
                // treated as empty and end with 1005.
                int contentSize = conn.getContentLength();
                if (contentSize <= 0) {
                    // 内容为空
                    onException(1005);
                    return;
                }
                // 实时记录文件总大小
                if (mInfo.getFileSize() < (contentSize + downloadSize)) {
                    // With a 206, the content length covers only the remaining part, so the total
                    // is the remaining bytes plus the bytes on disk. For example, 15000 + 5000 =
                    // 20000. The stored size only ever grows.
                    mInfo.setFileSize(contentSize + downloadSize);
                }

                // 开始读取及写入文件
                is = conn.getInputStream();
                // Opens in append mode only when resuming. With a size of 0, any old file content
                // is truncated.
                fos = new FileOutputStream(saveFile, downloadSize > 0);
                byte[] bytes = new byte[CACHE_SIZE];
                int size;
                // Pause or cancel is checked before each read, so a stop takes effect within one
                // chunk of at most 102400 bytes.
                while (!mInfo.isPauseOrCancel()
                        && (size = is.read(bytes, 0, CACHE_SIZE)) != -1) {
                    // If the save file has vanished mid-download, isFileExist reports 1002 and the
                    // attempt ends.
                    if (!isFileExist(saveFile)) {
                        return;
                    }
                    fos.write(bytes, 0, size);
                    fos.flush();
                    // 实时记录已下载的值
                    mInfo.setDownloadedSize(mInfo.getDownloadedSize() + size);
                    // 通知进行中
                    notifyEvent(2);
                }

                // 未下载完成且不是被暂停或取消，则报告未完成异常
                if (!isCompleted()
                        && !mInfo.isPauseOrCancel()) {
                    Log.d(TAG, "下载完成，但没有成功\n");
                    // Reached when the stream ended short of the known size. A normal finish
                    // instead sends event 1 from the isCompleted call in the condition.
                    onException(1006);
                }
                // Returns after one read pass whatever the outcome, so retries apply only to bad
                // response codes and exceptions.
                return;

            } catch (Exception e) {
                e.printStackTrace();
                // An earlier exception just retries, and the retry resumes from the file length
                // now on disk.
                if (i + 1 == max) {
                    // 下载失败
                    onException(1007);
                }

            } finally {
                // Runs on every exit, including the early returns, so each attempt closes its own
                // input stream, connection and file.
                closeStream(is, fos, conn);
            }
        }
    }

    /**
     * Sends a GET with a Range header starting at downloadSize. It asks for identity encoding so
     * the content length matches the bytes written to disk.
     */
    private HttpURLConnection createConnection(String downloadUrl,
                                               long downloadSize) throws IOException {
        URL url = new URL(downloadUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        String range = new StringBuilder()
                .append("bytes=")
                .append(downloadSize)
                .append("-")
                .toString();
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("RANGE", range);
        conn.setConnectTimeout(CONNECT_TIME_OUT);
        conn.setReadTimeout(READ_TIME_OUT);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.connect();
        return conn;
    }

    /**
     * Each resource is closed independently and close failures are swallowed, so one failure does
     * not leave the others open.
     */
    private void closeStream(InputStream is,
                             FileOutputStream fos,
                             HttpURLConnection conn) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
            }
        }
    }

    public UpdateInfo getInfo() {
        return mInfo;
    }


    /**
     * Stores the code before sending event 4 so the service's handler can read it from the info.
     * The codes are 1001 no URL, 1002 file missing, 1003 bad response, 1004 HTML, 1005 empty, 1006
     * incomplete and 1007 exception.
     */
    public void onException(int code) {
        // 设置异常状态码
        mInfo.setExceptionCode(code);
        notifyEvent(4);
    }

    /**
     * Calls the listener on the current thread, which is the download thread during run.
     */
    private void notifyEvent(int state) {
        if (mEventListener != null) {
            mEventListener.notify(state, this);
        }
    }

    /**
     * Fills in defaults on the shared info. A URL ending in /app.apk gives the file name app.apk,
     * and a URL with no slash is used whole because lastIndexOf returns -1.
     */
    private File createSaveFile() {
        // 默认保存路径
        if (mInfo.getSaveDir() == null || "".equals(mInfo.getSaveDir())) {
            mInfo.setSaveDir(DownloadTask.getDefaultSaveDir(mContext));
        }
        File saveDir = new File(mInfo.getSaveDir());
        if (!saveDir.exists()) {
            saveDir.mkdirs();
        }

        // 默认保存文件名
        if (mInfo.getFileName() == null || "".equals(mInfo.getFileName())) {
            String downloadUrl = mInfo.getUrl();
            if (!TextUtils.isEmpty(downloadUrl)) {
                mInfo.setFileName(downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
            }
        }

        return new File(mInfo.getSaveDir(), mInfo.getFileName());
    }

    /**
     * Returns false only after reporting 1002, so the caller just has to stop.
     */
    private boolean isFileExist(File file) {
        // 文件为空或已被删除时，报告保存文件异常
        if (file == null
                || !file.exists()) {
            Log.e(TAG, "保存文件为空或不存在...");
            onException(1002);
            return false;
        }
        return true;
    }

    /**
     * 方法描述：是否下载完成
     *
     * @return true：下载完成，false：未完成
     * @see DownloadTask
     */
    private boolean isCompleted() {
        // Needs a positive total, so a size of 0 never counts as complete. Sends event 1 as a side
        // effect each time it returns true.
        long fileSize = mInfo.getFileSize();
        long downloadedSize = mInfo.getDownloadedSize();
        if (fileSize > 0 && downloadedSize == fileSize) {// 下载完成
            notifyEvent(1);
            return true;
        }
        return false;
    }

    /**
     * 获取默认的下载目录
     *
     * @param context 上下文对象
     * @return 某 Android sdcard的下载目录
     */
    private static String getDefaultSaveDir(Context context) {
        // Builds the path external storage/Android/data/package/update/. With a null context the
        // package part is empty.
        String pkgName = "";
        if (context != null) {
            pkgName = context.getPackageName();
        }
        String saveDir = Environment.getExternalStorageDirectory()
                + "/Android/data/" + pkgName + "/update/";
        Log.d("save_dir", "Default save dir --> saveDir=" + saveDir);
        File saveDirFile = new File(saveDir);
        if (!saveDirFile.exists()) {
            saveDirFile.mkdirs();
        }
        return saveDir;
    }

    /**
     * 删除更新中的文件
     */
    private void deleteFile() {
        // Rebuilds the path from the info instead of reusing the File from createSaveFile, and
        // ignores the result of delete.
        if (mInfo != null) {
            try {
                File file = new File(mInfo.getSaveDir(), mInfo.getFileName());
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setEventListener(UpdateManager.NotifyEventListener listener) {
        mEventListener = listener;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
}
