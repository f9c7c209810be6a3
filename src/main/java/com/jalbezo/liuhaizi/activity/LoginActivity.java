/*
 * Signs the user in through QQ, Sina Weibo or WeChat authorization via ShareSDK, then sends the
 * platform's user id and token to the app server to get the app's own user record. A button click
 * shows the loading dialog and starts authorization. The three PlatformActionListener callbacks
 * turn the outcome into a Message for handler, which dismisses the dialog and either shows a toast
 * or calls excuteLogin. When the server replies with user data, the record is stored through
 * UserDataManager and the login state is set. The same record is then returned to the caller as
 * the activity result before the screen finishes.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.UserInfo;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.UserDataManager;

import java.util.HashMap;

/**
 * 登录界面
 *
 * @ClassName: LoginActivity
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, PlatformActionListener {

    private final String TAG = LoginActivity.class.getSimpleName();

    TextView btnLoginQQ;
    TextView btnLoginWeibo;
    TextView btnLoginWeixin;
    String lastLoginType;

    Dialog loadDialog; //加载dialog

    /**
     * Message codes carried from the ShareSDK callbacks to handler; each callback sends exactly
     * one message.
     */
    final int MSG_LOGIN_CANCEL = 0;
    final int MSG_LOGIN_ERROR = 1;
    final int MSG_LOGIN_SUCCESS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        initUI();

    }

    private void initUI() {
        btnLoginQQ = (TextView) findViewById(R.id.btnLoginQQ);
        btnLoginQQ.setOnClickListener(this);

        btnLoginWeibo = (TextView) findViewById(R.id.btnLoginWeibo);
        btnLoginWeibo.setOnClickListener(this);

        btnLoginWeixin = (TextView) findViewById(R.id.btnLoginWeixin);
        btnLoginWeixin.setOnClickListener(this);

        // Created once and shared by onClick, which shows it, handler, which hides it, and the
        // server request, which shows and hides it again.
        loadDialog = DialogUtil.createLoadingDialog(LoginActivity.this);

    }

    @Override
    public void onClick(View v) {
        // Shown before authorize so it stays up while the platform authorizes; handler dismisses
        // it once onComplete, onCancel or onError reports back.
        loadDialog.show();
        switch (v.getId()) {
            case R.id.btnLoginQQ: { // qq登录
                Platform qqLogin = ShareSDK.getPlatform(LoginActivity.this, QQ.NAME);
                qqLogin.setPlatformActionListener(this);
                qqLogin.authorize();

            }
            break;
            case R.id.btnLoginWeibo: { // weibo登录
                Platform weiboLogin = ShareSDK.getPlatform(LoginActivity.this, SinaWeibo.NAME);
                weiboLogin.setPlatformActionListener(this);
                weiboLogin.authorize();


            }
            break;
            case R.id.btnLoginWeixin: { // weixin登录
                Platform weixinLogin = ShareSDK.getPlatform(LoginActivity.this, Wechat.NAME);
                weixinLogin.setPlatformActionListener(this);
                weixinLogin.authorize();
            }
            break;
        }

    }

    /**
     * action is ignored. Only the platform is passed on, so the user knows which login was
     * cancelled.
     */
    @Override
    public void onCancel(Platform platform, int action) {

        Message msg = new Message();
        msg.what = MSG_LOGIN_CANCEL;
        msg.obj = platform;
        handler.sendMessage(msg);

    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {

        // The res map is not passed on; excuteLogin later reads the user id and token from
        // platform.getDb() instead.
        Message msg = new Message();
        msg.what = MSG_LOGIN_SUCCESS;
        msg.obj = platform;
        handler.sendMessage(msg);

    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {

        Message msg = new Message();
        msg.what = MSG_LOGIN_ERROR;
        msg.obj = platform;
        handler.sendMessage(msg);

    }

    /**
     * Created while the activity is built, so it handles messages on that thread; the ShareSDK
     * callbacks post here so that dialog and toast calls run there, whatever thread the platform
     * calls back on.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Platform platform = (Platform) msg.obj;

            loadDialog.dismiss();

            switch (msg.what) {
                case MSG_LOGIN_SUCCESS: {
                    //登录成功，执行登录逻辑
                    excuteLogin(platform);

                }
                break;

                case MSG_LOGIN_CANCEL: {
                    AbToastUtil.showToast(LoginActivity.this, "登陆取消");

                }
                break;

                case MSG_LOGIN_ERROR: {
                    AbToastUtil.showToast(LoginActivity.this, "登陆失败");
                }
            }
        }
    };

    // 执行登录操作
    private void excuteLogin(final Platform platform) {
        // The login URL is built from the platform name plus the user id and token that
        // authorization left in the platform's db; for example, a QQ login passes QQ.NAME with the
        // QQ user id and token.
        String url = UrlContainer.getLoginUrl(platform.getName(), platform.getDb().getUserId(), platform.getDb().getToken());
        HttpUtils http = new HttpUtils();
        // Cached GET responses expire after 1000 ms (xUtils counts milliseconds), so a repeated
        // login asks the server again.
        http.configCurrentHttpCacheExpiry(1000);
        http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBackForJson<UserInfo>() {

            @Override
            public void onLoading(long total, long current,
                                  boolean isUploading) {
                loadDialog.show();
            }

            @Override
            public void onSuccess(UserInfo userInfo) {
                loadDialog.dismiss();
                if (userInfo != null) {
                    Intent intent = getIntent();
                    // Only a reply with data finishes the screen; a reply without data, or a
                    // missing launch intent, leaves the screen open with the dialog closed and no
                    // toast.
                    if (intent != null && userInfo != null && userInfo.data != null) {
                        UserDataManager.updateUserData(userInfo.data);
                        System.out.println("data = "+userInfo.data+"");
                        UserDataManager.updataLoginState(true);
                        // The launching intent is reused as the result, so the caller receives the
                        // user record under intent_key_user with RESULT_OK.
                        intent.putExtra("intent_key_user", userInfo.data);
                        setResult(RESULT_OK, intent);
                        LoginActivity.this.finish();

                    }

                } else {
                    AbToastUtil.showToast(LoginActivity.this, "登录失败");
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                loadDialog.dismiss();

                AbToastUtil.showToast(LoginActivity.this, msg);
            }
        });
    }
}
