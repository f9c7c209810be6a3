/*
 * Shows an order summary passed in through the "bundle_buy" extra and lets the user pay for it
 * with Alipay or WeChat Pay. onCreate binds the views first and fills them from the bundle only
 * after that, because getIntentData writes into the TextViews that initUI looks up. Pressing
 * commit first asks the server whether the goods, combo, coupon and count may still be bought.
 * Only after that does the checked payment option start: Alipay through AliPayUtil, or WeChat
 * through a prepay request followed by WxPayTask. A WeChat result delivered to onNewIntent with a
 * success code triggers an order status query, which opens the success screen. One loading dialog
 * field is shared by all these asynchronous steps.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.PayResult;
import com.jalbezo.liuhaizi.model.UserCanBuyResult;
import com.jalbezo.liuhaizi.model.WxPrepayResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.AliPayUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.WxPayTask;
import com.jalbezo.liuhaizi.widget.TextViewRorateable;

/**
 * Title:确认订单 <br>
 */
public class ConfirmOrderActivity extends BaseActivity implements
        View.OnClickListener {

    View layoutOrderTitle;
    /**
     * Rotated on each tap of the order title row to mirror the open or closed state of
     * layoutOrderInfo.
     */
    TextViewRorateable ivArrow;
    View layoutOrderInfo;
    private View btnCommit;
    TextView tvTitle;
    TextView tvCount;
    TextView tvComboName;
    TextView tvGoodsName;
    TextView tvTotalMoney;

    TextView tvOrderNo;
    TextView tvOrderName;
    TextView tvRealMoney;

    ImageView ivOrderThumb;
    View layoutWxPay;
    View layoutAliPay;

    CheckBox cbAliPay;
    CheckBox cbWxPay;
    RelativeLayout layoutCoupon;
    TextView tvCouponInfo;

    /**
     * Both amounts are kept as the strings received in the bundle and are never parsed. realMoney
     * is shown and is passed to AliPayUtil.pay, while totalMoney is only formatted for display.
     */
    String totalMoney; // 订单总金额
    String realMoney; // 订单实际金额

    String mGoodsName; // 商品的名称
    String mGoodsId; // 商品ID
    String mComboId; // 套餐ID
    String mComboName; // 套餐名称
    String mOrderId; // 订单ID
    /**
     * Stays null when the bundle says no coupon was used, and is sent to the can-buy query as null
     * in that case.
     */
    String mCouponId; // 券Id
    /**
     * Read with a default of 1 when the bundle has no buy_count.
     */
    int mCount; // 购买数量
    String mCouponMoney; // 券的金额
    boolean mIsUseCoupon; // 是否使用了优惠券

    /**
     * Holds the dialog from the latest showLoading call; hideLoading can only dismiss this one.
     */
    Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order);
        initUI();
        getIntentData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // A missing pay_code reads as -1, so it is handled the same as an explicit failure
            // code. Any other non-zero code only dismisses the loading dialog, with no toast.
            int wxPayCode = intent.getIntExtra("pay_code", -1);
            hideLoading();
            // The activity finishes right after starting the status query. The query's callback
            // then either opens PurchaseSuccessActivity or shows a toast.
            if (wxPayCode == 0) {
                excuteGetOrderStatus();
                finish();
            } else if (wxPayCode == -1) {
                AbToastUtil.showToast(
                        ConfirmOrderActivity.this,
                        "支付失败: "
                                + intent.getStringExtra("failed_msg"));
            }
        }
    }

    /**
     * Asks the server for the state of mOrderId. A result with its data block is treated as paid and
     * opens the success screen with the vouchers and integral it reports.
     */
    private void excuteGetOrderStatus() {

        HttpUtils http = new HttpUtils();
        // When no user is signed in, the request is still sent, with an empty token instead of
        // being skipped.
        String authToken = "";
        if (LiuhaiziApp.mUser != null) {
            authToken = LiuhaiziApp.mUser.accessToken;
        }
        http.send(HttpRequest.HttpMethod.GET, UrlContainer.getOrderStatus(mOrderId, authToken),
                new RequestCallBackForJson<PayResult>() {
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        AbToastUtil.showToast(ConfirmOrderActivity.this,
                                "订单查询失败");
                    }

                    @Override
                    public void onSuccess(PayResult payResult) {
                        if (payResult != null && payResult.data != null) {
                            AbToastUtil.showToast(ConfirmOrderActivity.this,
                                    "支付成功");

                            Intent intent = new Intent(
                                    ConfirmOrderActivity.this,
                                    PurchaseSuccessActivity.class);
                            // The vouchers and integral from the server, together with the goods
                            // and order ids, are what the success screen receives.
                            intent.putExtra("pay_vouchers",
                                    payResult.data.vouchers);
                            intent.putExtra("pay_integral",
                                    payResult.data.integral);
                            intent.putExtra("goods_id", mGoodsId);
                            intent.putExtra("order_id", mOrderId);
                            startActivity(intent);

                        } else {
                            AbToastUtil
                                    .showToast(ConfirmOrderActivity.this, "支付失败");
                        }

                    }

                });
    }

    private void initUI() {
        initTopBar();
        // The title comes from a string resource, not from the bundle.
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.title_activity_comfirm_order));
        layoutOrderInfo = findViewById(R.id.layout_order_info);
        layoutOrderTitle = findViewById(R.id.layout_order_title);
        layoutOrderTitle.setOnClickListener(this);

        ivArrow = (TextViewRorateable) findViewById(R.id.ivArrow);

        btnCommit = findViewById(R.id.btnCommit);
        btnCommit.setOnClickListener(this);
        ivOrderThumb = (ImageView) findViewById(R.id.ivOrderThumb);

        tvCouponInfo = (TextView) findViewById(R.id.tvCouponInfo);

        layoutCoupon = (RelativeLayout) findViewById(R.id.layoutCoupon);

        tvGoodsName = (TextView) findViewById(R.id.tvGoodsName);

        tvOrderName = (TextView) findViewById(R.id.tvOrderName);

        tvRealMoney = (TextView) findViewById(R.id.tvOrderMoney);

        tvComboName = (TextView) findViewById(R.id.tvComboName);
        tvCount = (TextView) findViewById(R.id.tvCount);

        tvOrderNo = (TextView) findViewById(R.id.tvOrderNo);

        tvTotalMoney = (TextView) findViewById(R.id.tvTotalMoney);

        layoutAliPay = findViewById(R.id.layout_alipay);
        layoutAliPay.setOnClickListener(this);

        layoutWxPay = findViewById(R.id.layout_wxpay);
        layoutWxPay.setOnClickListener(this);

        cbAliPay = (CheckBox) findViewById(R.id.cb_alipay);
        // A direct tap on the box selects Alipay and clears WeChat, the same as tapping the
        // surrounding row.
        cbAliPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlipayChecked();
            }
        });
        // Any uncheck of the Alipay box is turned back into selecting Alipay, so a second tap on a
        // checked box does not leave it cleared.
        cbAliPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {
                    setAlipayChecked();
                }

            }
        });
        cbWxPay = (CheckBox) findViewById(R.id.cb_wxpay);
        cbWxPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWxPayChecked();
            }
        });
        // Same rule for WeChat: an uncheck of this box routes back to setWxPayChecked.
        cbWxPay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (!isChecked) {
                    setWxPayChecked();
                }
            }
        });
    }

    private void getIntentData() {
        if (getIntent() != null) {
            Bundle data = getIntent().getBundleExtra("bundle_buy");
            // Without the bundle nothing is filled in, so the ids stay null and every view keeps
            // its layout text.
            if (data != null) {

                mGoodsId = data.getString("goods_id");
                mComboId = data.getString("combo_id"); // 套餐id
                mComboName = data.getString("combo_name");
                tvComboName.setText(mComboName);
                // Coupon id and amount are read only when is_use_coupon is true. Otherwise the
                // coupon row is hidden and both coupon fields stay null.
                mIsUseCoupon = data.getBoolean("is_use_coupon", false);
                if (mIsUseCoupon) {
                    mCouponId = data
                            .getString("coupon_id");
                    mCouponMoney = data
                            .getString("coupon_money");
                    tvCouponInfo.setText(mCouponMoney);
                    layoutCoupon.setVisibility(View.VISIBLE);
                } else {
                    layoutCoupon.setVisibility(View.GONE);
                }

                mGoodsName = data.getString("goods_title");
                tvGoodsName.setText(mGoodsName);
                tvOrderName.setText(mGoodsName);
                mCount = data
                        .getInt("buy_count", 1);
                // The layout's own text is the format pattern, and mCount is substituted into it.
                // Running this a second time would find the already formatted text instead of the
                // pattern.
                tvCount.setText(String.format(tvCount.getText().toString(),
                        mCount));
                // The order id is both displayed and reused later for the Alipay call, the WeChat
                // prepay request and the status query.
                mOrderId = data.getString("order_id");
                tvOrderNo.setText(mOrderId);
                realMoney = data
                        .getString("real_money");
                totalMoney = data
                        .getString("total_money");
                // The real amount is set on tvOrderMoney as is, whereas the total is formatted
                // into tvTotalMoney's layout text below.
                tvRealMoney.setText(realMoney);

                // 设置商品缩略图
                String pic = data.getString("order_thumb");
                // ImageLoader fetches the thumbnail URL and sets it on the view asynchronously.
                ImageLoader.getInstance().displayImage(pic, ivOrderThumb);

                String textTotalMoney = String.format(tvTotalMoney.getText().toString(),
                        totalMoney);
                tvTotalMoney.setText(textTotalMoney);
            }
        }

    }

    /**
     * Description：显示订单摘要
     */
    private void showOrderInfo() {
        if (layoutOrderInfo.getVisibility() != View.VISIBLE) {
            layoutOrderInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Description：隐藏订单摘要
     */
    private void hideOrderInfo() {
        if (layoutOrderInfo.getVisibility() == View.VISIBLE) {
            layoutOrderInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnCommit:
                // The dialog stays up only during the can-buy query. It is dismissed as soon as
                // that query answers, before any payment starts.
                showLoading();
                CommonUtils.queryIsGoodsCanBuy(mGoodsId, mComboId, mCouponId,
                        mCount, new RequestCallBackForJson<UserCanBuyResult>() {
                            @Override
                            public void onSuccess(UserCanBuyResult result) {
                                hideLoading();
                                // A response without data counts as a load failure. A response
                                // that does not allow payment shows the server's message from meta
                                // instead.
                                if (result != null && result.data != null) {
                                    if (result.data.isCanPay) {
                                        // Alipay takes precedence when checked. If neither box is
                                        // checked, the purchase check still runs but no payment
                                        // starts.
                                        if (cbAliPay.isChecked()) {

                                            if (CommonUtils
                                                    .isInstalled(
                                                            ConfirmOrderActivity.this,
                                                            "com.eg.android.AlipayGphone")) {
                                                // Goods name, combo name, order id and real amount
                                                // are all taken from the bundle values stored in
                                                // getIntentData.
                                                new AliPayUtil(
                                                        ConfirmOrderActivity.this)
                                                        .pay(mGoodsName,
                                                                mComboName,
                                                                mOrderId,
                                                                realMoney);
                                            } else {
                                                AbToastUtil
                                                        .showToast(
                                                                ConfirmOrderActivity.this,
                                                                getString(R.string.no_alipay));
                                            }

                                        } else if (cbWxPay.isChecked()) {

                                            if (CommonUtils
                                                    .isInstalled(
                                                            ConfirmOrderActivity.this,
                                                            "com.tencent.mm")) {
                                                // The WeChat path needs a second request to get a
                                                // prepay id before anything can be paid.
                                                excuteGetWxOrderUrl(mOrderId);
                                            } else {
                                                AbToastUtil
                                                        .showToast(
                                                                ConfirmOrderActivity.this,
                                                                getString(R.string.no_weixin));
                                            }
                                        }

                                    } else {
                                        AbToastUtil.showToast(
                                                ConfirmOrderActivity.this,
                                                result.meta.msg);
                                    }

                                } else {
                                    AbToastUtil.showToast(
                                            ConfirmOrderActivity.this, "加载失败！");
                                }
                            }

                            @Override
                            public void onFailure(HttpException error,
                                                  String msg) {
                                hideLoading();
                                AbToastUtil.showToast(ConfirmOrderActivity.this,
                                        "加载失败！");

                            }
                        });

                break;

            case R.id.layout_order_title:

                // The arrow turns on every tap, and the branch below flips the panel on every tap
                // too, so the two stay in step.
                ivArrow.rotate();
                if (layoutOrderInfo.getVisibility() == View.VISIBLE) {
                    hideOrderInfo();
                } else {
                    showOrderInfo();
                }
                break;

            case R.id.layout_alipay:
                setAlipayChecked();
                break;

            case R.id.layout_wxpay:
                setWxPayChecked();
                break;
        }
    }

    /**
     * Description： 设置支付宝CheckBox的checked
     */
    private void setAlipayChecked() {
        // Each setChecked is guarded so the change listeners fire only when a box really changes
        // state.
        if (!cbAliPay.isChecked()) {
            cbAliPay.setChecked(true);
        }
        if (cbWxPay.isChecked()) {
            cbWxPay.setChecked(false);
        }

    }

    /**
     * Description： 设置微信CheckBox的checked
     */
    private void setWxPayChecked() {
        if (!cbWxPay.isChecked()) {
            cbWxPay.setChecked(true);
        }
        if (cbAliPay.isChecked()) {
            cbAliPay.setChecked(false);
        }

    }

    /**
     * Description：获取微信统一下单URL
     */
    private void excuteGetWxOrderUrl(String orderId) {

        HttpUtils http = new HttpUtils();
        // The token is read straight from LiuhaiziApp.mUser, so this needs a signed-in user when
        // it is called.
        http.send(HttpRequest.HttpMethod.GET, UrlContainer.getWxPayUrl(orderId,
                        LiuhaiziApp.mUser.accessToken, "wechat"),
                new RequestCallBackForJson<WxPrepayResult>() {
            @Override
            public void onFailure(HttpException error, String msg) {
                hideLoading();
                AbToastUtil.showToast(ConfirmOrderActivity.this, msg);
            }

            @Override
            public void onSuccess(WxPrepayResult wxPrepayResult) {
                // Only the presence of data is checked before its prepay id is used.
                if (wxPrepayResult != null
                        && wxPrepayResult.data != null) {

                    // The server's prepay id is handed to WxPayTask, which is run with execute
                    // rather than inline.
                    WxPayTask wxPayTask = new WxPayTask(
                            ConfirmOrderActivity.this,
                            wxPrepayResult.data.prepayId);
                    wxPayTask.execute();

                } else {
                    hideLoading();
                    AbToastUtil.showToast(
                            ConfirmOrderActivity.this, "获取订单失败");
                }

        }
        });
    }

    @Override
    protected void showLoading() {
        // A new dialog is created on every call and replaces the field. Only the latest one can
        // then be dismissed by hideLoading.
        loadingDialog = DialogUtil.createLoadingDialog(this);
        loadingDialog.show();
    }

    @Override
    protected void hideLoading() {
        // The null check covers hideLoading calls, such as the one in onNewIntent, that come
        // before any showLoading.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
