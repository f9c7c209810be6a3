/*
 * Lists the signed-in user's comments, ten per page. A header pull reloads from page 1 and a
 * footer pull appends the next page. mPageNo is the page being requested: the header path resets
 * it to 1 and replaces the adapter data. The footer path raises it before the call and lowers it
 * again when there is no network or the request fails. excuteGetUserComment drives both paths and
 * then fills the list, shows the empty view, shows the network-error view or shows a no-more-data
 * toast.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.MyCommentAdapter;
import com.jalbezo.liuhaizi.callback.NetworkErrorCallback;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.CommentResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.NetworkUtils;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;
import com.jalbezo.liuhaizi.widget.PullToRefreshViewWindMill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyReviewActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener, NetworkErrorCallback {

	private ListView mlvReview;

	private TextView mTitle;

	private View mBack;

	private PullToRefreshViewWindMill mPullRefreshView;

	// 当前页码
	private int mPageNo = 1;

	// 每页显示的条目
	private int mPageSize = 10;

	private MyCommentAdapter mAdapter;

    private View loadingView;
    private View layoutEmpty;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_review);
		initTopBar();
		initPullRefreshView();
        layoutEmpty = findViewById(R.id.layout_empty);
        loadingView = findViewById(R.id.loading);
        // networkErrorView is not declared in this class, so this sets a field inherited from
        // BaseActivity.
        networkErrorView = findViewById(R.id.network_error);
		
		mlvReview = (ListView) findViewById(R.id.lvMyReviews);
		// The adapter starts empty. Pages arrive through setData, which is called with true for
		// footer pages and false for header reloads.
		mAdapter = new MyCommentAdapter(this, new ArrayList());
		mlvReview.setAdapter(mAdapter);
		
		setLoading(loadingView);

        setNetworkErrorRetryCallback(this);

		// The first load runs as a header load, so an empty result shows the empty view rather
		// than a toast.
		excuteGetUserComment(false);

	}

	private void excuteGetUserComment(final boolean isFooter) {
        // The loading view appears for any request of page 1, whether from onCreate, a header pull
        // or a retry.
        if(mPageNo  == 1 ) {
            showLoading();
        }
        // With no network no request is made. The footer case undoes the increment from
        // onFooterRefresh so the same page is requested next time.
        if(!NetworkUtils.isNetworkAvalible(this)) {
            showNetworkError();
            if (isFooter) {
                mPageNo--;
                mPullRefreshView.onFooterRefreshComplete();
            } else {
                mPullRefreshView.onHeaderRefreshComplete();
            }
        }else {
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.configCurrentHttpCacheExpiry(1000);
            // The request is sent only when the user is logged in, because the URL is built from
            // mUser's access token.
            if (LiuhaiziApp.isLogined) {
                httpUtils.send(HttpRequest.HttpMethod.GET, UrlContainer
                                .getUserComment(mPageNo, mPageSize,
                                LiuhaiziApp.mUser.accessToken),
                        new RequestCallBackForJson<CommentResult>() {

                            @Override
                            public void onFailure(HttpException exception,
                                                  String message) {
                                // Any failure shows the network-error view, including a footer
                                // load, and a footer failure also steps mPageNo back.
                                showNetworkError();
                                if (isFooter) {
                                    mPageNo--;
                                    mPullRefreshView.onFooterRefreshComplete();
                                } else {
                                    mPullRefreshView.onHeaderRefreshComplete();
                                }
                            }

                            @Override
                            public void onSuccess(CommentResult commentResult) {
                                hideLoading();
                                // A page with at least one comment is shown. A footer page is
                                // appended, and a header page replaces the list and stamps the
                                // header with the current time.
                                if (commentResult != null
                                        && commentResult.data.size() > 0) {
                                    mPullRefreshView.setVisibility(View.VISIBLE);
                                    if (isFooter) {
                                        mPullRefreshView.onFooterRefreshComplete();
                                        mAdapter.setData(commentResult.data, true);
                                        mAdapter.notifyDataSetChanged();
                                    } else {
                                        mAdapter.setData(commentResult.data, false);
                                        mAdapter.notifyDataSetChanged();
										mPullRefreshView.onHeaderRefreshComplete("更新于:"
												+ Calendar.getInstance().getTime()
														.toLocaleString());
                                    }
                                } else {
                                    if (!isFooter) {
                                        mPullRefreshView.onHeaderRefreshComplete();
                                        // For a header load, a result whose list is empty means
                                        // the user has no comments, so the empty view is shown. A
                                        // null result is treated as a network error.
                                        if(commentResult != null && commentResult.data.size() == 0) {
                                            layoutEmpty.setVisibility(View.VISIBLE);
                                            mPullRefreshView.setVisibility(View.GONE);
                                        }else {
                                            showNetworkError();
                                        }
                                    } else {
                                        // An empty footer page is reported with a toast saying
                                        // there is no more data.
                                        mPullRefreshView.onFooterRefreshComplete();
                                        AbToastUtil.showToast(MyReviewActivity.this, "没有更多数据");
                                    }
                                }
                            }
                        });
            }
        }

	}

	private void initPullRefreshView() {
        mPullRefreshView = (PullToRefreshViewWindMill) findViewById(R.id.myReiviewPullRefreshView);
		mPullRefreshView.setOnHeaderRefreshListener(this);
		mPullRefreshView.setOnFooterRefreshListener(this);

		// Seeds the header's last-updated text with the current time before any load has run.
		mPullRefreshView.setLastUpdated((new Date()).toLocaleString());
	}

	@Override
	protected void initTopBar() {
		super.initTopBar();
		
		mTitle = (TextView) findViewById(R.id.tvTitle);
		mTitle.setText("我的评论");
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// The page advances before the request, unlike the other lists here, which advance on
		// success. A failed request steps it back.
		mPageNo++;
		excuteGetUserComment(true);

	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		mPageNo = 1;
		excuteGetUserComment(false);

	}

	@Override
	public void onNetworkErrorRetry() {
        // Retry reloads as a header load, so it starts again from page 1.
        mPageNo = 1;
        excuteGetUserComment(false);
	}

}
