/*
 * Shows a paged list of comments for one goods item, fetched with an HTTP GET carrying the goods
 * id, page number and page size. A header pull and the network-error retry both reload with the
 * loading view shown, and a footer pull asks for the next page. Replies go through the comment
 * adapter. An empty first load swaps the list for an empty layout. The goods id is read from the
 * intent before the first request is sent.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.CommentAdapter;
import com.jalbezo.liuhaizi.callback.NetworkErrorCallback;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.CommentResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;
import com.jalbezo.liuhaizi.widget.PullToRefreshViewWindMill;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * 评论列表
 * 
 */
public class ReviewActivity extends BaseActivity implements
		PullToRefreshView.OnHeaderRefreshListener,
		PullToRefreshView.OnFooterRefreshListener, NetworkErrorCallback {

	private ListView mlvReview;
	private CommentAdapter mAdapter;

	private View mBack;
	private TextView mTitle; // 顶部栏中间的标题

	/**
	 * 顶部刷新控件
	 */
	private PullToRefreshViewWindMill mPullRefreshView;

	/**
	 * Page numbers start at 1. A header refresh resets to 1, and a footer refresh increments
	 * before the request is sent and decrements again if the request fails.
	 */
	int mPageNo = 1;  //page no
	/**
	 * Page size sent with every request, so each page asks for up to 10 comments.
	 */
	int mPageSize = 10;
	
	/**
	 * Taken from the "goods_id" extra and passed as-is to the URL builder, so it stays null if the
	 * extra is missing.
	 */
	String merchandiseId;

	/**
	 * Shown only when a non-footer load returns zero comments; the pull view is hidden at the same
	 * time.
	 */
	View layoutEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		// The top bar, the pull view and the loading view are all set up before the first request,
		// because its callbacks and showLoading use them.
		initTopBar();

		initPullRefreshView();
		
		initUI();
		
		if (this.getIntent() != null) {
			merchandiseId = this.getIntent().getStringExtra("goods_id");
		}

		mlvReview = (ListView) findViewById(R.id.lvReviews);
		// The adapter must exist before the request below, since both success branches write into
		// it.
		mAdapter = new CommentAdapter(this, new ArrayList<>());
		mlvReview.setAdapter(mAdapter);
		
		// 第一次进入,自动加载一次数据
		excuteGetCommentData(false);
	}

	private void initUI() {
		View loadingView = findViewById(R.id.loading);
		setLoading(loadingView);
		setNetworkErrorRetryCallback(this);
		
		layoutEmpty = findViewById(R.id.layout_empty);
	}

	private void initPullRefreshView() {
		mPullRefreshView = (PullToRefreshViewWindMill) findViewById(R.id.reiviewPullRefreshView);
		mPullRefreshView.setOnHeaderRefreshListener(this);
		mPullRefreshView.setOnFooterRefreshListener(this);
		
		// Initial "last updated" label in the device's locale date format.
		mPullRefreshView.setLastUpdated(new Date().toLocaleString());
	}

	@Override
	protected void initTopBar() {
		super.initTopBar();

		mTitle = (TextView) findViewById(R.id.tvTitle);
		mTitle.setText("评论");
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		// 加载更多
		mPageNo++;
		// Example: from page 2 this sends a request for page 3, and a failure steps back to 2.
		excuteGetCommentData(true);
	}

	@Override
	public void onHeaderRefresh(PullToRefreshView view) {
		//刷新
		mPageNo = 1;
		excuteGetCommentData(false);
	}

	/**
	 * isFooter picks the mode: false is a first-page load with the loading view shown, and true is
	 * a load-more without it. The flag is captured by the callback to choose which refresh to end
	 * and what to show.
	 */
	private void excuteGetCommentData(final boolean isFooter) {
		if (!isFooter) {
			showLoading();
		}
		HttpUtils httpUtils = new HttpUtils();
		httpUtils.send(HttpRequest.HttpMethod.GET,
				UrlContainer.getGoodsComments(merchandiseId, mPageNo, mPageSize),
				new RequestCallBackForJson<CommentResult>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						hideLoading();
						// A failed load-more keeps the list, ends the footer refresh and steps the
						// page back, so the next pull asks for the same page.
						if (isFooter) {
							mPageNo--;
							mPullRefreshView.onFooterRefreshComplete();
							AbToastUtil.showToast(ReviewActivity.this,
									"没有更多数据了");
						} else {
							showNetworkError();
							mPullRefreshView.onHeaderRefreshComplete();
							AbToastUtil.showToast(ReviewActivity.this, "加载失败");
						}
					}

					@Override
					public void onSuccess(CommentResult commentResult) {
						hideLoading();
						if (commentResult != null) {
							if (isFooter) {
								mPullRefreshView.onFooterRefreshComplete();
								// An empty page on load-more is taken as the end of the list; the
								// list is left unchanged and mPageNo keeps its incremented value.
								if (commentResult.data.size() == 0) {
									AbToastUtil.showToast(ReviewActivity.this,
											"没有更多数据了");
								} else {
									mAdapter.setData(commentResult.data);
									mAdapter.notifyDataSetChanged();
								}
							} else {
								// For a header load, zero items means nothing to show at all, so
								// the empty layout replaces the list.
								if (commentResult.data.size() == 0) {
									layoutEmpty.setVisibility(View.VISIBLE);
									mPullRefreshView.setVisibility(View.GONE);
									mPullRefreshView.onHeaderRefreshComplete();
								} else {
									mPullRefreshView.setVisibility(View.VISIBLE);
									
									mAdapter.setData(commentResult.data, false);
									mAdapter.notifyDataSetChanged();
									// Ends the header refresh with a label holding the current
									// time.
									mPullRefreshView
									.onHeaderRefreshComplete("更新于:"
											+ Calendar.getInstance()
													.getTime().toLocaleString());
								}
							}
						} else {
							// A null parsed result is handled like a network failure, with the
							// error view and a toast.
							showNetworkError();
							
							AbToastUtil.showToast(ReviewActivity.this, "加载失败");
						}
					}
				});
	}


	@Override
	public void onNetworkErrorRetry() {
		// Retry reuses the non-footer path, so the loading view is shown again and the current
		// mPageNo is requested.
		excuteGetCommentData(false);
	}

}
