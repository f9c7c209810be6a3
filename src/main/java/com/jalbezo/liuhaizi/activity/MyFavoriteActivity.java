/*
 * Shows the signed-in user's favorites as a paged list that loads more on a footer pull, and lets
 * the user select favorites and delete them in one request. onCreate builds the views and requests
 * page 1. Each footer pull or network-error retry requests mPageNo, which moves forward only after
 * a non-empty page arrives. The top-right button toggles edit mode on the adapter and shows the
 * delete bar. Checkbox callbacks fill selectedList, and the delete button posts those ids; on
 * success it removes them from favoriteList, which is the adapter's own list.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.CheckboxAdapter;
import com.jalbezo.liuhaizi.adapter.CheckedChangedCallback;
import com.jalbezo.liuhaizi.callback.NetworkErrorCallback;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.CommonHttpResult;
import com.jalbezo.liuhaizi.model.GuessResult;
import com.jalbezo.liuhaizi.model.Merchandise;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;
import com.jalbezo.liuhaizi.widget.PullToRefreshViewWindMill;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: MyFavoriteActivity
 * @Description: 我的收藏
 */
public class MyFavoriteActivity extends BaseActivity implements
		PullToRefreshView.OnFooterRefreshListener,CheckedChangedCallback<Merchandise>,NetworkErrorCallback {

	PullToRefreshViewWindMill mPullToRefreshView;

	ListView lvFavorite;
	CheckboxAdapter adapter;
	View btnBack;
	View btnEdit;
	Dialog deleteDialog;
	View layoutDelete;
	Button btnDelte;
	View layoutEmpty;
	View layoutRight;
	TextView tvRight;
	/**
	 * True while the adapter is in edit mode and the delete bar is visible. Flipped by the
	 * top-right button.
	 */
	boolean isInEditMode;
	/**
	 * Items the user has ticked. Cleared only after a delete succeeds, so a failed delete keeps
	 * the selection for another try.
	 */
	List<Merchandise> selectedList;
	List<Merchandise> favoriteList;
	TextView tvTitle;
	/**
	 * Next page to request, starting at 1. It is incremented only when a page comes back
	 * non-empty, so a failed or empty load asks for the same page again.
	 */
	int mPageNo = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_favorite);


		initUI();

		excuteGetMyFavorite(mPageNo);

	}

	private void initUI() {
        initTopBar();
        View loadingView = findViewById(R.id.loading);
        setLoading(loadingView);
        layoutEmpty = findViewById(R.id.layout_empty);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.title_activity_favorite));

		layoutRight = findViewById(R.id.layout_right);

        mPullToRefreshView = (PullToRefreshViewWindMill) findViewById(R.id.mPullRefreshView);
		mPullToRefreshView.setOnFooterRefreshListener(this);

		layoutRight.setVisibility(View.VISIBLE);
		// The listener uses adapter and layoutDelete, which are assigned further down in initUI.
		// This works because the listener only runs on a click, after initUI has finished.
		layoutRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isInEditMode = !isInEditMode;
				adapter.setEditMode(isInEditMode);
				if (isInEditMode) {
					layoutDelete.setVisibility(View.VISIBLE);
				} else {
					layoutDelete.setVisibility(View.GONE);
				}
			}
		});
		tvRight = (TextView) findViewById(R.id.tvRight);
		tvRight.setText(getString(R.string.edit));
		tvRight.setVisibility(View.VISIBLE);

		btnDelte = (Button) findViewById(R.id.btnDelete);
		btnDelte.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				excuteDeleteUserFav();
			}
		});

		layoutDelete = findViewById(R.id.layout_delete);

        lvFavorite = (ListView) findViewById(R.id.lvFavorite);
        // The adapter starts with an empty list and reports checkbox changes back to this activity
        // through onCheckedChanged.
        adapter = new CheckboxAdapter(MyFavoriteActivity.this,
                new ArrayList<Merchandise>(), this);
        selectedList = new ArrayList<Merchandise>();
        lvFavorite.setAdapter(adapter);
        // Registers this activity so that a retry from the network-error view calls
        // onNetworkErrorRetry.
        setNetworkErrorRetryCallback(this);

	}

    private void excuteGetMyFavorite(int pageNo) {
        // Only the first page shows the full-screen loading view; later pages load under the
        // footer refresh instead.
        if(pageNo == 1) {
            showLoading();
        }
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.configCurrentHttpCacheExpiry(1000);
        // Without a signed-in user the token is sent as an empty string, and the request still
        // goes out.
        String access_token = "";
        if (LiuhaiziApp.mUser != null) {
            access_token = LiuhaiziApp.mUser.accessToken;
        }
        httpUtils.send(HttpRequest.HttpMethod.GET, UrlContainer.getUserFavorites(access_token,pageNo),
                new RequestCallBackForJson<GuessResult>() {

                    @Override
                    public void onFailure(HttpException exception,
                                          String message) {
                        hideLoading();
                        // Both callbacks end the footer refresh, so the footer is released whether
                        // or not the load worked.
                        mPullToRefreshView.onFooterRefreshComplete();
                        // This reads the field mPageNo, not the pageNo argument; the two match
                        // because the field only changes on success. A failed first page shows the
                        // network-error view, and a failed later page only shows a toast.
                        if(mPageNo == 1) {
                            showNetworkError();
                        }else {
                            AbToastUtil.showToast(MyFavoriteActivity.this,"加载出错啦");
                        }
                    }

                    @Override
                    public void onSuccess(GuessResult guessResult) {
                        hideLoading();
                        mPullToRefreshView.onFooterRefreshComplete();
                        if (guessResult != null && guessResult.data != null && guessResult.data.size() > 0) {
                            mPageNo++;
                            mPullToRefreshView.setVisibility(View.VISIBLE);
                            // favoriteList is the adapter's list of all loaded pages. It is the
                            // list the delete callback removes from, and it stays null until a
                            // non-empty page arrives.
                            adapter.setData(guessResult.data);
                            favoriteList = adapter.getData();
                            adapter.notifyDataSetChanged();
                        } else if(mPageNo > 1){
                            AbToastUtil.showToast(MyFavoriteActivity.this,"没有更多数据了");
                        }else {
                            layoutEmpty.setVisibility(View.VISIBLE);
                            mPullToRefreshView.setVisibility(View.GONE);
                        }
                    }

                });
    }

	@Override
	public void onFooterRefresh(PullToRefreshView view) {
        excuteGetMyFavorite(mPageNo);
	}

	@Override
	public void onCheckedChanged(int position, Merchandise object,
			boolean isChecked) {
        adapter.getData().get(position).isChecked = isChecked;
		if (selectedList.contains(object)) {
			selectedList.remove(object);
		} else {
			selectedList.add(object);
		}
	}

	private void excuteDeleteUserFav() {
		RequestParams params = new RequestParams();
		
		// With nothing selected this is the empty string, and the request is still sent.
		String ids = formatDeletesIds(selectedList);
		params.addBodyParameter("ids", ids);
		HttpUtils httpUtils = new HttpUtils();
		String access_token = "";
		if (LiuhaiziApp.mUser != null) {
			access_token = LiuhaiziApp.mUser.accessToken;
		}
		httpUtils.send(HttpRequest.HttpMethod.POST,
				UrlContainer.getBatchDeleteFav(access_token),
				params,
				new RequestCallBackForJson<CommonHttpResult>() {

					@Override
					public void onSuccess(CommonHttpResult result) {
						// Deleted items are removed from the loaded list and the selection. If none
						// remain, the empty view replaces both the list and the delete bar.
						favoriteList.removeAll(selectedList);
						selectedList.clear();
						if(favoriteList.size() > 0) {
							adapter.notifyDataSetChanged();
						}else {
							layoutEmpty.setVisibility(View.VISIBLE);
							mPullToRefreshView.setVisibility(View.GONE);
							layoutDelete.setVisibility(View.GONE);
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						AbToastUtil.showToast(MyFavoriteActivity.this,
								"删除失败");
					}
					
				});
	}

	/**
	 * Builds the ids string by writing a comma before every id and then cutting off the first
	 * character. For ids 3, 7 and 9 the builder holds ",3,7,9" and the result is "3,7,9". A null
	 * or empty list returns the empty string.
	 */
	private String formatDeletesIds(List<Merchandise> selectedList) {
		String idsString = "";
		StringBuilder sb = new StringBuilder();
		if(selectedList != null && selectedList.size() > 0) {
			for(Merchandise merchandise : selectedList) {
				sb.append("," + merchandise.id);
			}
			idsString = sb.toString().substring(1);
		}
		return idsString;
	}


	@Override
	public void onNetworkErrorRetry() {
        excuteGetMyFavorite(mPageNo);
	}
}
