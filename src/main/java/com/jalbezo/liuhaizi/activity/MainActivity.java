/*
 * Hosts the four main screens as tabs of a TabActivity and lets a bottom radio group switch
 * between them by tag. On creation it also asks the server for app update data, refreshes the
 * logged-in user's record, and turns push delivery on or off from a stored preference. The update
 * dialog reports back through updateStateChanged, which installs a downloaded package, shows the
 * dialog or exits the app. The back key is handled here as a two-press exit.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.UpdateResult;
import com.jalbezo.liuhaizi.model.UserInfo;
import com.jalbezo.liuhaizi.update.UpdateState;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import com.jalbezo.liuhaizi.utils.UserDataManager;
import com.jalbezo.liuhaizi.widget.UpdateDialog;
import com.umeng.message.PushAgent;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends TabActivity implements UpdateDialog.UpdateStateNewListener {
    public TabHost tabHost;
    /**
     * Tab tags; the radio group listener selects tabs by these strings, so each must match the tag
     * used when its tab was added.
     */
    public static final String TAB_HOME = "home";
    public static final String TAB_FIND = "find";
    public static final String TAB_ORDERS = "orders";
    public static final String TAB_USERCENTER = "user_center";
    public RadioGroup radioGroup;

    private UpdateDialog updateDialog;

    private PushAgent mPushAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabHost = getTabHost();

        TabHost.TabSpec tsHome = tabHost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME);
        tsHome.setContent(new Intent(this, HomeActivity.class));
        tabHost.addTab(tsHome);

        TabHost.TabSpec tsFind = tabHost.newTabSpec(TAB_FIND).setIndicator(TAB_FIND);
        tsFind.setContent(new Intent(this, FindActivity.class));
        tabHost.addTab(tsFind);

        TabHost.TabSpec tsOrders = tabHost.newTabSpec(TAB_ORDERS).setIndicator(TAB_ORDERS);
        tsOrders.setContent(new Intent(this, OrdersActivity.class));
        tabHost.addTab(tsOrders);

        TabHost.TabSpec tsUserCenter = tabHost.newTabSpec(TAB_USERCENTER).setIndicator(TAB_USERCENTER);
        tsUserCenter.setContent(new Intent(this, UserCenterActivity.class));
        tabHost.addTab(tsUserCenter);

        radioGroup = (RadioGroup) findViewById(R.id.main_radio);
        adjustRadioButtonIconSizeInGroup(radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbHome:
                        tabHost.setCurrentTabByTag(TAB_HOME);
                        break;
                    case R.id.rbFind:
                        tabHost.setCurrentTabByTag(TAB_FIND);
                        break;
                    case R.id.rbOrders:
                        tabHost.setCurrentTabByTag(TAB_ORDERS);
                        break;
                    case R.id.rbUserCenter:
                        tabHost.setCurrentTabByTag(TAB_USERCENTER);
                        break;
                    default:
                        break;
                }
            }
        });



        // Must exist before checkAppUpdate runs, because that method registers this activity as
        // the dialog's listener and the request feeds the reply to the dialog.
        updateDialog = new UpdateDialog(this, R.style.dialog_update);

        checkAppUpdate();

        // Runs only for a remembered login that has a user object; the stored access token
        // identifies the user to the server.
        if (LiuhaiziApp.isLogined && LiuhaiziApp.mUser != null) {
            excuteUpdateUserInfo(LiuhaiziApp.mUser.accessToken);
        }
        initPush();

    }

    /**
     * Every child of the group is cast to RadioButton, so the group may hold nothing else. Each
     * non-null compound drawable is given square bounds of the px70 dimension. Only the top
     * drawable (index 1 in left, top, right, bottom order) is then set back, which drops any left,
     * right or bottom icon.
     */
    private void adjustRadioButtonIconSizeInGroup(RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) radioGroup.getChildAt(i);

            Drawable[] drawables = rb.getCompoundDrawables();
            LogUtils.d("the drawable count = " + drawables.length);
            for (Drawable d : drawables) {
                LogUtils.d("the drawable  = " + d);
                if (d != null) {
                    // setCompoundDrawables uses each drawable's current bounds rather than its
                    // intrinsic size, so the bounds must be set first.
                    d.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.px70),
                            getResources().getDimensionPixelSize(R.dimen.px70));
                }
            }

            rb.setCompoundDrawables(null, drawables[1], null, null);
        }
    }

    private void checkAppUpdate() {
        updateDialog.setUpdateStateListener(this);
        // The listener is set first so the dialog can report the parsed result back through
        // updateStateChanged.
        executeInitial(UrlContainer.getAppUpdateUrl());

    }

    private void initPush() {
        mPushAgent = PushAgent.getInstance(this);
        PushAgent.getInstance(this).onAppStart();

        // Push stays on unless false is stored under is_allow_push; a missing key counts as true.
        boolean isAllowPush = ShareePrefUtil.getPreferenceBoolean("is_allow_push", true);
        if (isAllowPush) {
            mPushAgent.enable();
        } else {
            mPushAgent.disable();
        }
    }

    /**
     * Whatever the outcome, the dialog gets exactly one parseUpdate call: the update data on a
     * non-null reply, or null on a null reply or a request failure. Only a non-null reply is kept
     * in LiuhaiziApp.mUpdate for the rest of the app.
     */
    private void executeInitial(String initialUrl) {
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, initialUrl,
                new RequestCallBackForJson<UpdateResult>() {
                    @Override
                    public void onSuccess(UpdateResult update) {
                        if (update != null) {
                            updateDialog.parseUpdate(update.data);
                            LiuhaiziApp.mUpdate = update.data;
                        } else {
                            updateDialog.parseUpdate(null);
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        updateDialog.parseUpdate(null);
                    }
                });

    }

    private void excuteUpdateUserInfo(String accessToken) {

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.GET, UrlContainer.getUserInfo(accessToken),
                new RequestCallBackForJson<UserInfo>() {

                    // Failures are ignored, so UserDataManager keeps whatever user data it already
                    // holds.
                    @Override
                    public void onFailure(HttpException error, String msg) {


                    }

                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        if (userInfo != null && userInfo.data != null) {
                            UserDataManager.updateUserData(userInfo.data);
                        }
                    }
                });
    }

    @Override
    public void updateStateChanged(int state, File apk) {

        // A non-null apk means a package is ready: the system installer is opened on it and the
        // app exits. The state value is not looked at in that case.
        if (apk != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
            // NEW_TASK lets the installer run in its own task, apart from the app that exits right
            // after.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            CommonUtils.exitApp(this);
        } else {
            switch (state) {
                case UpdateState.EXIT:
                    CommonUtils.exitApp(this);
                    break;

                case UpdateState.SHOW:
                    // Skips showing when the dialog is already open, so a repeated SHOW state does
                    // not stack it.
                    if (updateDialog != null && !updateDialog.isShowing()) {
                        updateDialog.show();
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Set by the first back press and cleared by a Timer thread three seconds later; volatile so
     * the UI thread sees the Timer's write.
     */
    private volatile boolean mToasted;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every back key event is consumed here and never reaches super, including key-up and
        // repeats; only a first key-down acts.
        boolean ret = true;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { // 如果为返回键
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // Example: back at 0 s shows the tip; back again at 2 s exits; a press at 4 s
                // finds the flag cleared and shows the tip again.
                if (!mToasted) {
                    mToasted = true;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mToasted = false;
                        }
                    }, 3000);
                    AbToastUtil.showToast(this, getString(R.string.dialog_exit_tip));
                } else {
                    CommonUtils.exitApp(this);// 退出
                }

                ret = true;
            }
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

}
