/*
 * Shows the about screen. onCreate inflates the layout, and initUI fills in the title, the version
 * name from LiuhaiziApp and the labels of three rows that reuse one row layout. initUI then
 * registers this activity as the one click listener for those rows and for three text links.
 * onClick dispatches on the clicked view's id to open the store page, share the app, open the
 * cooperation or web screen, or show one of two text dialogs kept in the shared dialog field.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;

/**
 * 关于我们
 *
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    View    layoutRoot;
    TextView tvTitle;

    TextView tvVersion;
    View      layoutRating;
    View      layoutShare;
    View      layoutCooperation;
    TextView  tvWebsite;
    TextView  tvOurDuty;
    TextView  tvService;
    /**
     * Holds the terms dialog that was shown last. Both dialog listeners dismiss through this
     * field, so it must be assigned before show(), and opening a second dialog replaces the
     * reference to the first.
     */
    Dialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initUI();
    }

    private void initUI() {
        initTopBar();

        /*主视图*/
        layoutRoot = findViewById(R.id.layout_root);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.title_activity_settings_for_about_us));

        tvVersion = (TextView) findViewById(R.id.tvVersion);
        tvVersion.setText(LiuhaiziApp.versionName);

        //为我们评分
        layoutRating = findViewById(R.id.layout_rating);
        ((TextView)layoutRating.findViewById(R.id.tvName)).setText(getString(R.string.about_rating));
        layoutRating.setOnClickListener(this);

        //分享app
        layoutShare = findViewById(R.id.layout_share);
        ((TextView)layoutShare.findViewById(R.id.tvName)).setText(getString(R.string.about_share));
        layoutShare.setOnClickListener(this);

        layoutCooperation = findViewById(R.id.layout_cooperation);
        ((TextView)layoutCooperation.findViewById(R.id.tvName)).setText(getString(R.string.about_cooperation));
        layoutCooperation.setOnClickListener(this);

        //进入官网
        tvWebsite = (TextView) findViewById(R.id.tvWebsite);
        tvWebsite.setOnClickListener(this);
        //本站免责条款
        tvOurDuty = (TextView) findViewById(R.id.tvOurDuty);
        tvOurDuty.setOnClickListener(this);
        //服务条款
        tvService = (TextView) findViewById(R.id.tvService);
        tvService.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_rating:
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // 没有能打开应用市场的应用
                    AbToastUtil.showToast(this, "您的手机还没有安装应用市场");
                }

                break;
            case R.id.layout_share:
                // layoutRoot, found in initUI, is passed to the share helper together with this
                // activity.
                LiuhaiziApp.showShare(this, layoutRoot);
                break;
            case R.id.layout_cooperation:
                CommonUtils.launchActivity(this,CooperationActivity.class);
                break;
            case R.id.tvService:
                // The fourth argument is null and the fifth listener dismisses the dialog through
                // the dialog field. The body text comes from a string resource, while the title is
                // a literal.
                dialog = DialogUtil.createOkCancelDialog(this,
                        "服务条款",
                        getString(R.string.service_protocol),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                break;
            case R.id.tvOurDuty:
                dialog = DialogUtil.createOkCancelDialog(this,
                        "免责声明",
                        getString(R.string.disclaimer),
                        null,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                dialog.show();
                break;
            case R.id.tvWebsite:
                // The website address comes from a string resource and is passed to WebActivity
                // under the extra key intent_key_url, so WebActivity must read it with that same
                // key.
                CommonUtils.launchActivity(this,WebActivity.class,"intent_key_url",getString(R.string.liuahizi_website));
                break;

        }
    }
}
