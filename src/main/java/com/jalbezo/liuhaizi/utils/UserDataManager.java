/*
 * Keeps the login flag and user record on LiuhaiziApp in step with their shared-preference copies;
 * each method writes both, storing the user as fastjson text.
 */
package com.jalbezo.liuhaizi.utils;

import com.alibaba.fastjson.JSON;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.model.User;

public class UserDataManager {

    public static void updateUserData(User user) {
        LiuhaiziApp.mUser = user;
        ShareePrefUtil.putPreferenceString("user_info", JSON.toJSONString(user));
    }

    public static void updataLoginState(boolean isLogined) {
        LiuhaiziApp.isLogined = isLogined;
        ShareePrefUtil.putPreferenceBoolean("is_logined", isLogined);
    }
    public static void logout() {
        LiuhaiziApp.isLogined = false;
        LiuhaiziApp.mUser = null;
        ShareePrefUtil.putPreferenceBoolean("is_logined", false);
        // Logout blanks the user entry to an empty string rather than removing the key.
        ShareePrefUtil.putPreferenceString("user_info", "");
    }
}
