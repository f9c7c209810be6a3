package com.jalbezo.liuhaizi.callback;

/**
 * 网络错误回调
 */
public interface NetworkErrorCallback{
    /**
     * 网络错误重连点击后回调
     */
    void onNetworkErrorRetry();
}
