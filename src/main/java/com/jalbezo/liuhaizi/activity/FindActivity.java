/*
 * Shows a paged list of nearby items. onCreate builds the views and requests page mPageNo (1). A
 * footer pull-up or a network-error retry requests page mPageNo again. mPageNo advances only after
 * a page arrives with data, so a failed or empty request repeats the same page next time. On the
 * first page, errors show the network-error view; on later pages they show a toast.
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
import com.jalbezo.liuhaizi.adapter.FindAdapter;
import com.jalbezo.liuhaizi.callback.NetworkErrorCallback;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.NearBy;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;
import com.jalbezo.liuhaizi.widget.PullToRefreshViewWindMill;

import java.util.ArrayList;

public class FindActivity extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener, NetworkErrorCallback {
	TextView tvActivity, tvSubject, tvTitle;
	ListView lvNearby;
	PullToRefreshViewWindMill mPullRefreshView;
	FindAdapter adapter;
	/**
	 * Next page to request. Starts at 1 and is incremented only in onSuccess.
	 */
	int mPageNo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find);
		initUI();
		excuteGetNearBy(mPageNo);
	}

	private void excuteGetNearBy(int pageNo) {
		HttpUtils httpUtils = new HttpUtils();
		// The loading indicator is used only for the first page; later pages rely on the footer
		// spinner.
		if (mPageNo == 1) {
			showLoading();
		}
		httpUtils.send(HttpRequest.HttpMethod.GET,
				UrlContainer.getNearByUrl(pageNo),
				new RequestCallBackForJson<NearBy>() {

					@Override
					public void onFailure(HttpException error, String msg) {
						hideLoading();
						// The footer spinner is completed on failure as well as on success, so
						// pull-up can be triggered again.
						mPullRefreshView.onFooterRefreshComplete();
						if (mPageNo == 1) {
							showNetworkError();
						} else {
							AbToastUtil.showToast(FindActivity.this, "加载出错啦");
						}
					}

					@Override
					public void onSuccess(NearBy nearBy) {
						hideLoading();
						mPullRefreshView.onFooterRefreshComplete();
						// A page with at least one item counts as success; null, missing or empty
						// data falls through to the else branch.
						if (nearBy != null && nearBy.data != null && nearBy.data.size() > 0) {
							mPageNo++;
							adapter.setData(nearBy.data);
						} else {
							// An empty page after page 1 means the end of the list. An empty first
							// page is treated as a load error.
							if (mPageNo > 1) {
								AbToastUtil.showToast(FindActivity.this, "没有更多数据了");
							} else {
								showNetworkError();
								AbToastUtil.showToast(FindActivity.this, "加载出错啦");
							}
						}
					}
				});
	}

	private void initUI() {
		findViewById(R.id.layout_left).setVisibility(View.GONE);
		tvActivity = (TextView) findViewById(R.id.tvActivity);
		tvSubject = (TextView) findViewById(R.id.tvSubject);
		lvNearby = (ListView) findViewById(R.id.lvNearby);
		mPullRefreshView = (PullToRefreshViewWindMill) findViewById(R.id.mPullRefreshView);
		mPullRefreshView.setOnFooterRefreshListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.title_activity_find);
		View loadView = findViewById(R.id.loading);
		setLoading(loadView);
		setNetworkErrorRetryCallback(this);
		adapter = new FindAdapter(this, new ArrayList<>());
		lvNearby.setAdapter(adapter);
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		excuteGetNearBy(mPageNo);

	}

	@Override
	public void onNetworkErrorRetry() {
		excuteGetNearBy(mPageNo);
	}
}
