package com.jalbezo.liuhaizi.adapter;

/**
 * 不同的item类型配置类
 */
public class PhotoViewTypeConfig {
    // 普通的图片
    public final static int TYPE_COMMON = 0;
    // 尾部的加载更多
    public final static int TYPE_TAIL = 1;

}
