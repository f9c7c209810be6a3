/*
 * Sums the size of a file, or of everything under a directory, and formats it with binary units;
 * it also writes a Bitmap as a uniquely named JPEG in the external cache directory and returns the
 * path.
 */
package com.jalbezo.liuhaizi.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileSizeUtil {

	/**
	 * 获取文件或文件夹的大小，自动换算单位，如 "0B"、"12.5KB"、"1.2MB"
	 */
	public static String getAutoFileOrFilesSize(String filePath) {
		return formatFileSize(getFileSize(new File(filePath)));
	}

	private static long getFileSize(File file) {
		if (file.isDirectory()) {
			long size = 0;
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					// A directory adds up everything beneath it; when listFiles returns null, as
					// for an unreadable directory, it counts as 0, and a missing path gives 0 from
					// length().
					size += getFileSize(child);
				}
			}
			return size;
		}
		return file.length();
	}

	private static String formatFileSize(long size) {
		if (size == 0) {
			return "0B";
		}
		// One decimal place is kept, e.g. 1536 bytes gives 1.5KB; sizes under 1024 are printed as
		// whole bytes, e.g. 500B.
		DecimalFormat df = new DecimalFormat("#.0");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format((double) size / 1024) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format((double) size / (1024 * 1024)) + "MB";
		} else {
			// 1024 * 1024 * 1024 is 2^30, which still fits in an int, so none of the divisors
			// overflow.
			return df.format((double) size / (1024 * 1024 * 1024)) + "GB";
		}
	}

	/**
	 * 把图片以JPEG保存到应用的缓存目录
	 * 
	 * @return 保存的文件路径
	 */
	public static String saveToLocal(Context context, Bitmap bitmap, int quality) {
		File file = null;
		FileOutputStream fos = null;
		try {
			// createTempFile adds a unique part to the name, so saves never overwrite each other;
			// a null directory makes it fall back to the system temp directory.
			file = File.createTempFile("photo_", ".jpg", context.getExternalCacheDir());
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		// An IOException before the file is created leaves file null, so null is returned.
		return file == null ? null : file.getAbsolutePath();
	}
}
