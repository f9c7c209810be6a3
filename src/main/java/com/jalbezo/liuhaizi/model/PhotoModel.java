package com.jalbezo.liuhaizi.model;

import java.io.Serializable;

/**
 * 一张图片：本地路径或网络地址，是否被选中，以及在已选图片列表中的显示类型
 * (PhotoViewTypeConfig: 0 普通图片, 1 尾部的添加图片)。
 * equals is left as identity, so lists find the "add" tile (null path) by the instance itself.
 */
public class PhotoModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private String originalPath;
	private boolean isChecked;
	private int viewType;

	public PhotoModel() {
	}

	public PhotoModel(String originalPath) {
		this.originalPath = originalPath;
	}

	public String getOriginalPath() {
		return originalPath;
	}

	public void setOriginalPath(String originalPath) {
		this.originalPath = originalPath;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
