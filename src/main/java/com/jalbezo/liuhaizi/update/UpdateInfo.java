/*
 * Serializable record of one download: URL, save location, total and downloaded sizes, the last
 * exception code and a numeric state. The download thread writes the sizes and the exception code,
 * while the service sets the state. The predicates map state numbers to meanings: 1 running, 2
 * paused, 3 canceled, 4 success, 5 finished but incomplete, 6 auto-stopped, 7 failed.
 */
package com.jalbezo.liuhaizi.update;

import java.io.Serializable;

/**
 * 类描述：项目的下载信息
 */
public class UpdateInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;                    // 下载的地址
    private String fileName;            // 文件保存的名称
    private String saveDir;                // 文件保存的路径

    /**
     * Stays 0 until a response with a positive content length is read, and a size of 0 is never
     * treated as complete.
     */
    private long fileSize;                // 文件总长度
    private long downloadSize;            // 已下载长度

    // 异常产生时才设置
    private int exceptionCode;

    /**
     * Starts at 0, which matches none of the predicates below.
     */
    private int state;        // 状态

    /**
     * 方法描述：设置下载地址
     *
     * @param url String
     * @see UpdateInfo
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 方法描述：获得下载地址
     */
    public String getUrl() {
        return url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSaveDir(String saveDir) {
        this.saveDir = saveDir;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setDownloadedSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadedSize() {
        return downloadSize;
    }

    public void setExceptionCode(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    /**
     * 状态判断
     * <p>
     */
    public boolean isRunning() {
        return state == 1;
    }

    public boolean isPaused() {
        return state == 2;
    }

    public boolean isCanceled() {
        return state == 3;
    }

    public boolean isSuccuss() {
        return state == 4;
    }

    /**
     * True for both 7 and 5, so a caller that wants only hard failures also has to exclude
     * isFailForNotCompleted.
     */
    public boolean isFail() {
        return state == 7
                || isFailForNotCompleted();
    }

    public boolean isFailForNotCompleted() {
        return state == 5;
    }

    /**
     * Polled by the download loop between reads. The service's pause and cancel both set state 3.
     */
    public boolean isPauseOrCancel() {
        return isPaused()
                || isCanceled();
    }

    public boolean isAutoStopped() {
        return state == 6;
    }

}
