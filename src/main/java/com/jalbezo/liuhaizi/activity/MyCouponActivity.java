/*
 * Lists the user's coupons page by page and, when one is tapped, hands its id and denomination
 * back to the screen that started it. The first page loads on creation and again on a
 * network-error retry. Pulling the footer of the PullToRefreshViewWindMill loads the next page
 * into the same adapter. mCurrentPageNo is shared by both loaders: the first-page request resets
 * it to 1 and requestMoreData moves it forward. Every request reads the access token from
 * LiuhaiziApp.mUser, so a logged-in user must be set before this screen opens.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.Constants;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.CouponAdapter;
import com.jalbezo.liuhaizi.callback.NetworkErrorCallback;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.Coupon;
import com.jalbezo.liuhaizi.model.CouponResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;
import com.jalbezo.liuhaizi.widget.PullToRefreshViewWindMill;

import java.util.List;

/**
 * 优惠券，选中优惠券之后，返回订单界面
 *
 * @ClassName: MyCouponActivity
 */
public class MyCouponActivity extends BaseActivity implements NetworkErrorCallback, PullToRefreshView.OnFooterRefreshListener {
    protected static final String TAG = MyCouponActivity.class.getSimpleName();

    List<Coupon> couponList;//优惠券列表

    ListView lvCoupons; //优惠券列表界面

    View layoutEmpty;

    /**
     * Last page number requested; it is 1 after a first-page load.
     */
    int mCurrentPageNo;

    TextView tvHelp; //优惠券说明
    TextView tvTitle; // 标题


    CouponAdapter couponAdapter;

    // 获取更多刷新layout
    private PullToRefreshViewWindMill mPullRefreshView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_coupon);

        initUI();

        requestFistPageData();

        // Registered after the first request starts; a retry from the error view goes to
        // onNetworkErrorRetry.
        setNetworkErrorRetryCallback(this);

    }

    private void requestFistPageData() {

        mCurrentPageNo = 1;


        showLoading();
        HttpUtils http = new HttpUtils();
        // Responses are cached for only 5 ms, so each request effectively reaches the server.
        http.configCurrentHttpCacheExpiry(5);
        // Page 1 is passed as a literal, matching mCurrentPageNo as reset just above.
        http.send(HttpRequest.HttpMethod.GET, UrlContainer.postCoupon(LiuhaiziApp.mUser.accessToken, null, 1), new RequestCallBackForJson<CouponResult>() {

            @Override
            public void onSuccess(CouponResult result) {

                // 请求成功
                hideLoading();

                // A nonzero meta.code is treated like a failed request and brings up the
                // network-error view.
                if (result != null && result.meta.code == 0) {

                    Log.e(TAG, "the result =  " + result.toString());
                    // 显示优惠券列表
                    couponList = result.data;

                    // An empty first page hides the pull view and shows the empty layout, so there
                    // is no footer to pull for more.
                    if (couponList.size() == 0) {
                        // 数据为空
                        layoutEmpty.setVisibility(View.VISIBLE);
                        mPullRefreshView.setVisibility(View.GONE);
                    } else {
                        // 有数据
                        mPullRefreshView.setVisibility(View.VISIBLE);

                        // A new adapter replaces the one from initUI, so pages loaded later are
                        // added to this adapter built on couponList.
                        couponAdapter = new CouponAdapter(MyCouponActivity.this, couponList);
                        lvCoupons.setAdapter(couponAdapter);
                    }

                } else {

                    showNetworkError();

                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {

                AbToastUtil.showToast(MyCouponActivity.this, getString(R.string.err_refresh));

                showNetworkError();

            }
        });
    }

    /**
     * 请求更多数据
     */
    public void requestMoreData() {

        // The page number advances before the request and steps back if it fails, so the next
        // pull asks for the same page again.
        mCurrentPageNo++;

        HttpUtils http = new HttpUtils();
        http.configCurrentHttpCacheExpiry(5);
        http.send(HttpRequest.HttpMethod.GET, UrlContainer.postCoupon(LiuhaiziApp.mUser.accessToken, null, mCurrentPageNo),
                new RequestCallBackForJson<CouponResult>() {

                    @Override
                    public void onSuccess(CouponResult result) {

                        // 请求成功
                        hideLoading();

                        // A nonzero code gets the same no-more-data toast as an empty page.
                        if (result != null && result.meta.code == 0) {

                            Log.e(TAG, "the result =  " + result.toString());
                            // 显示优惠券列表
                            couponAdapter.addData(result.data);
                            couponAdapter.notifyDataSetChanged();

                            // Example: page 3 comes back empty, so the toast shows and
                            // mCurrentPageNo stays 3; the next pull asks for page 4.
                            if (result.data != null && result.data.size() == 0) {

                                AbToastUtil.showToast(MyCouponActivity.this, "没有更多数据了");

                            }

                        } else {
                            AbToastUtil.showToast(MyCouponActivity.this, "没有更多数据了");
                        }

                        // Ends the footer's refreshing state on both branches so that another pull
                        // can start.
                        mPullRefreshView.onFooterRefreshComplete();

                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {

                        AbToastUtil.showToast(MyCouponActivity.this, getString(R.string.err_refresh));

                        mCurrentPageNo--;
                        mPullRefreshView.onFooterRefreshComplete();

                    }
                });

    }

    private void initUI() {
        initTopBar();

        View loadingView = findViewById(R.id.loading);

        setLoading(loadingView);

        layoutEmpty = findViewById(R.id.layout_empty);

        lvCoupons = (ListView) findViewById(R.id.lvCoupon);

        // Bound before any data arrives, while couponList is still unset; requestFistPageData
        // later replaces it with an adapter holding the first page.
        couponAdapter = new CouponAdapter(this, couponList);
        lvCoupons.setAdapter(couponAdapter);

        lvCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // position indexes couponList, the list taken from the first-page reply.
                Coupon coupon = couponList.get(position);

                if (coupon != null) {
                    // Without a launch intent no result is set, so the caller gets RESULT_CANCELED
                    // when the screen finishes.
                    if (getIntent() != null) {
                        Intent intent = getIntent();

                        // The result carries the coupon id under coupon_id and its denomination
                        // under Constants.CHOOSE_COUPON_INTENT_EXTRA.
                        intent.putExtra("coupon_id", coupon.couponId);
                        intent.putExtra(Constants.CHOOSE_COUPON_INTENT_EXTRA, coupon.denomination);
                        setResult(RESULT_OK, intent);
                    }
                    MyCouponActivity.this.finish();


                }

            }
        });

        tvHelp = (TextView) findViewById(R.id.tvCouponHelp);
        tvHelp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                AbToastUtil.showToast(MyCouponActivity.this, "help");


            }
        });

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(getString(R.string.title_activity_my_coupon));

        mPullRefreshView = (PullToRefreshViewWindMill) findViewById(R.id.mPullRefreshView);
        mPullRefreshView.setOnFooterRefreshListener(this);


    }


    @Override
    public void onNetworkErrorRetry() {
        // A retry restarts from page 1 and rebuilds the list.
        requestFistPageData();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        // Each footer pull requests one more page.
        requestMoreData();
    }


}
