/*
 * Keeps the pending update's download address and saved file name in a private preferences file,
 * and runs shell commands through su to change a path's permissions or install an APK without a
 * prompt. Each root call starts one su process, writes a single command followed by exit to its
 * input, and reports success only when that process ends with exit status 0.
 */
package com.jalbezo.liuhaizi.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataOutputStream;
import java.io.File;

/**
 * 类描述：更新工具，保存断点下载记录，root权限静默安装
 */
public class UpdateUtil {

    private static final String PREF_NAME = "update_info";
    private static final String KEY_DOWNLOAD_URL = "download_url";
    private static final String KEY_SAVE_NAME = "save_name";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getUpdateFileDownloadUrl(Context context) {
        // An address that was never stored comes back as the empty string, not null.
        return getPreferences(context).getString(KEY_DOWNLOAD_URL, "");
    }

    public static void setUpdateFileDownloadUrl(Context context, String url) {
        // commit writes synchronously, so the value is on disk before the caller goes on, for
        // example before a download begins.
        getPreferences(context).edit().putString(KEY_DOWNLOAD_URL, url).commit();
    }

    public static void setUpdateFileSaveName(Context context, String name) {
        getPreferences(context).edit().putString(KEY_SAVE_NAME, name).commit();
    }

    /**
     * 方法描述：申请root权限，把应用的包路径改为可读写
     *
     * @return su执行成功返回true，否则false（无root权限）
     */
    public static boolean upgradeRootPermission(String packageCodePath) {
        return runAsRoot("chmod 777 " + packageCodePath);
    }

    /**
     * 方法描述：用root权限静默安装apk
     *
     * @return 安装成功返回true
     */
    public static boolean installWithRoot(File apk, Context context) {
        // The -r option makes the package manager replace an already installed package instead of
        // failing.
        return runAsRoot("pm install -r " + apk.getAbsolutePath());
    }

    private static boolean runAsRoot(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            // Without exit the su shell would keep waiting for input and waitFor below would never
            // return.
            os.writeBytes("exit\n");
            os.flush();
            // Blocks the calling thread until su ends; a refused root request or a failed command
            // gives a nonzero exit code and so false.
            return process.waitFor() == 0;
        } catch (Exception e) {
            // Any exception, including exec throwing when there is no su binary, is reported as
            // false.
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
            } catch (Exception e) {
            }
        }
    }
}
