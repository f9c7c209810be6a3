/*
 * Deletes a file or a directory tree depth-first, so each directory is already empty when its own
 * delete runs.
 */
package com.jalbezo.liuhaizi.utils;

import java.io.File;

public class DeleteFileUtil {

	/**
	 * 递归删除目录及其中所有文件
	 * 
	 * @return 全部删除成功返回true
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (!deleteDir(child)) {
						return false;
					}
				}
			}
		}
		return dir.delete();
	}
}
