/*
 * Shows the user's total score and a paged list of score details, and loads further pages on a
 * footer pull. requestData asks for one page using the current access token. When the result
 * carries data, it advances mPageNo, updates the total and passes the details to the adapter. When
 * the result is missing, a later page only shows a toast, while page 1 shows the network-error
 * view.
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
import com.jalbezo.liuhaizi.adapter.ScoresAdapter;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.ScoreResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;
import com.jalbezo.liuhaizi.widget.PullToRefreshViewWindMill;

import java.util.Date;

public class MyScoreActivity extends BaseActivity implements PullToRefreshView.OnFooterRefreshListener {
	
	private TextView tvTotalScore;
	
	private ListView mlvScores;
	
	private ScoresAdapter mAdapter;
	
	private TextView mTitle;
	
	private View mBack;
	
	private PullToRefreshViewWindMill mPullRefreshView;
	
	/**
	 * Next page to request. It is raised only when a response carries data, so a failed request
	 * repeats the same page.
	 */
	private int mPageNo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_score);
		initTopBar();
		initPullRefreshView();
		
		tvTotalScore = (TextView) findViewById(R.id.tvTotalScore);
		mlvScores = (ListView) findViewById(R.id.lvScores);
		// The adapter is created with no data and receives details through setData once a page
		// arrives.
		mAdapter = new ScoresAdapter(this, null);
		mlvScores.setAdapter(mAdapter);
		
		requestData(mPageNo);
	}

	private void requestData(final int pageNo) {
		// For page 1 the loading view is shown and any pending footer refresh is ended before the
		// request.
		if(pageNo == 1) {
            showLoading();
            mPullRefreshView.onFooterRefreshComplete();
        }

        HttpUtils httpUtils = new HttpUtils();
        String access_token = "";
        if (LiuhaiziApp.mUser != null) {
            access_token = LiuhaiziApp.mUser.accessToken;
        }

        httpUtils.send(
                HttpRequest.HttpMethod.GET,
                UrlContainer.getScoreUrl(access_token, pageNo),
                new RequestCallBackForJson<ScoreResult>() {

                    @Override
                    public void onFailure(HttpException exception,
                                          String message) {
                        mPullRefreshView.onFooterRefreshComplete();
                        hideLoading();
                        // A failed first page shows the network-error view, and a failed later
                        // page only shows a toast.
                        if(mPageNo == 1) {
                            showNetworkError();
                        }else {
                            AbToastUtil.showToast(MyScoreActivity.this,"加载出错啦");
                        }
                    }

                    @Override
                    public void onSuccess(ScoreResult result) {
                        // Success depends only on data being present, so a page with an empty
                        // details list still advances mPageNo. The total score is rewritten from
                        // every page that has data.
                        if (result != null&& result.data!= null) {
                            mPageNo++;
                            tvTotalScore.setText(result.data.totalScore);
                            mAdapter.setData(result.data.details);
                            mAdapter.notifyDataSetChanged();
                        } else if(mPageNo > 1){
                            AbToastUtil.showToast(MyScoreActivity.this,getString(R.string.no_more_data));
                        }else {
                            showNetworkError();
                            AbToastUtil.showToast(MyScoreActivity.this,getString(R.string.err_network));
                        }
                        // The footer refresh ends after every branch of onSuccess.
                        mPullRefreshView.onFooterRefreshComplete();
                    }

                });
	}

	private void initPullRefreshView() {
        mPullRefreshView = (PullToRefreshViewWindMill) findViewById(R.id.pullRefreshView);
		mPullRefreshView.setOnFooterRefreshListener(this);
		mPullRefreshView.setLastUpdated((new Date()).toLocaleString());
	}
	
	@Override
	protected void initTopBar() {
		super.initTopBar();
		
		mTitle = (TextView) findViewById(R.id.tvTitle);
		mTitle.setText("我的积分");
	}

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
		requestData(mPageNo);
	}

}
