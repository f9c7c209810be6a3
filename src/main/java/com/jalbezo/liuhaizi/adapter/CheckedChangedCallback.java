package com.jalbezo.liuhaizi.adapter;

/**
 * Callers receive the row position, its item and its new checked state.
 */
public interface CheckedChangedCallback<T> {
    /**
     * 自定义点击事件接口
     * @param position  点击控件所在条目
     * @param object    泛型类
     * @param isChecked 是否被选中
     */
    public void onCheckedChanged(int position, T object, boolean isChecked);
}
