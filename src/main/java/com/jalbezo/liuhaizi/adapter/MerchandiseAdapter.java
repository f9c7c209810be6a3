/*
 * Backs a list of merchandise rows. getView inflates a row or reuses a recycled one, keeps its
 * child views in a holder stored as the row's tag, then rebinds the click listeners and fills the
 * views from the item at that position. Tapping a row opens the detail screen with the item's id.
 * Tapping the favourite checkbox sends a toggle request only when the network is up and the user
 * is logged in. A successful reply updates the item's flag, the box and the shared user's
 * favourite count; every other outcome flips the box back.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.activity.LoginActivity;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.FavorateData;
import com.jalbezo.liuhaizi.model.FavorateResult;
import com.jalbezo.liuhaizi.model.Merchandise;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;
import com.jalbezo.liuhaizi.widget.MyRatingBar;

import java.util.List;

/**
 * 商品列表的adapter
 */
public class MerchandiseAdapter extends BaseAdapter {

    protected static final String TAG = MerchandiseAdapter.class.getSimpleName();
    /**
     * May be null; getCount treats null as an empty list.
     */
    private List<Merchandise> mList;
    private Context mContext;

    public MerchandiseAdapter(Context context, List<Merchandise> list) {
        this.mContext = context;
        this.mList = list;
    }

    /**
     * Appends when the list already holds items; otherwise the caller's list object itself becomes
     * the backing list, so later appends change that caller-owned list.
     */
    public void setData(List<Merchandise> appendData) {
        if (mList != null && mList.size() > 0) {
            mList.addAll(appendData);
        } else {
            mList = appendData;
        }
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it is not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Merchandise merchandise = mList.get(position);
        ViewHolder viewHolder;
        // A recycled row already carries the holder that bindViewHolder stored as its tag, so only
        // new rows pay for inflation and findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_merchandise, null);
            viewHolder = bindViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Listeners are rebound on every call because a recycled row's old listeners still capture
        // the item it showed before.
        bindLinstener(convertView, viewHolder, merchandise);
        updateUI(viewHolder, merchandise);
        return convertView;
    }

    private void bindLinstener(View convertView, final ViewHolder viewHolder, final Merchandise merchandise) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 商品详情页面
                CommonUtils.launchActivity(mContext, DetailActivity.class, "goods_id", merchandise.id);
            }
        });
        // 收藏
        viewHolder.cbFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestToggleFavor(viewHolder, merchandise);
            }

        });
    }

    /**
     * A CheckBox changes its checked state before its click listener runs. So each failure path
     * calls toggle() to restore the earlier state, and only the success path sets the state from
     * the server's answer.
     */
    private void requestToggleFavor(final ViewHolder viewHolder, final Merchandise merchandise) {
    	if (!NetworkUtils.isNetworkAvalible(mContext)) {
    		AbToastUtil.showToast(mContext, "请连网重试");
    		viewHolder.cbFavorite.toggle();
    		return;
    	}
        // Not logged in skips the request entirely and goes to the else branch below.
        if (LiuhaiziApp.isLogined) {
            HttpUtils http = new HttpUtils();
            Log.d(TAG, "access Token: <hidden>");
            // POSTs to a URL built from the item id and the logged-in user's access token; the
            // callback receives the parsed FavorateResult.
            http.send(HttpRequest.HttpMethod.POST, UrlContainer.getToggleFavorate(merchandise.id, LiuhaiziApp.mUser.accessToken),
                    new RequestCallBackForJson<FavorateResult>() {

                    // 对UI的全部更新应在这里进行
						@Override
						public void onSuccess(FavorateResult result) {
                            if (result != null) {
                                // A meta code of 0 means the toggle was accepted; any other code
                                // takes the error branch.
                                if (result.meta.code == 0) {
                                    // 提示用户
                                    AbToastUtil.showToast(mContext,  FavorateData.getResult(result.data.action));
                                    // 根据返回的action字段设置收藏状态
                                    boolean isFavor = TextUtils.equals(result.data.action, "create");
                                    // The action "create" means the item is now a favourite; any
                                    // other action is treated as a removal.
                                    merchandise.favorite = isFavor;
									viewHolder.cbFavorite.setChecked(merchandise.favorite );
                                    // 更新收藏数
                                    int updateNumber = Integer
                                            .parseInt(LiuhaiziApp.mUser.favorite_num)
                                            + (isFavor ? 1 : -1);
                                    // The count is kept as a string. For example, "5" with action
                                    // "create" becomes "6", and with any other action becomes "4";
                                    // a non-numeric value would make parseInt throw.
                                    LiuhaiziApp.mUser.favorite_num = updateNumber + "";
                                } else {
                                    // Code 10000 gets the login prompt, and every other non-zero
                                    // code gets the generic failure text.
                                    if (result.meta.code == 10000) {
                                        AbToastUtil.showToast(mContext, R.string.login_to_favor);
                                    } else {
                                        AbToastUtil.showToast(mContext, R.string.request_failed);
                                    }
                                    viewHolder.cbFavorite.toggle();
                                }
                            } else {
                                // A null result is handled like a failed request.
                                AbToastUtil.showToast(mContext, R.string.request_failed);
                                viewHolder.cbFavorite.toggle();
                            }
						}

						@Override
						public void onFailure(HttpException error, String msg) {
                                // A network or HTTP failure also undoes the checkbox's own state
                                // change.
                                AbToastUtil.showToast(mContext, R.string.request_failed);
                                viewHolder.cbFavorite.toggle();

						}

            });
        } else {
            // Opens the login screen, shows the prompt and flips the box back, since no request
            // was made.
            CommonUtils.launchActivity(mContext, LoginActivity.class);
            AbToastUtil.showToast(mContext, R.string.login_to_favor);
            viewHolder.cbFavorite.toggle();
        }
    }

    /**
     * Every view is set on each bind, including the fallback cases, so a recycled row never shows
     * the previous item's text.
     */
    private void updateUI(ViewHolder viewHolder, final Merchandise merchandise) {
        ImageLoader.getInstance().displayImage(merchandise.pic, viewHolder.ivMerchandiseImg);
        viewHolder.tvMerchandiseName.setText(merchandise.name);
        // An empty description falls back to the subtitle.
        if(!TextUtils.isEmpty(merchandise.description)){
            viewHolder.tvMerchandiseDesc.setText(merchandise.description);
        }else {
            viewHolder.tvMerchandiseDesc.setText(merchandise.subTitle);
        }
        viewHolder.rbStar.setRating(merchandise.rating);
        // An empty price shows the placeholder string; otherwise the value is prefixed with the
        // yuan sign, e.g. "99" shows as "￥99".
        if(TextUtils.isEmpty(merchandise.originalPrice)) {
            viewHolder.tvOrigPrice.setText(mContext.getResources().getText(R.string.empty_data_tips));
        } else{
            viewHolder.tvOrigPrice.setText("￥" + merchandise.originalPrice);
        }
        if(TextUtils.isEmpty(merchandise.discountPrice)) {
            viewHolder.tvDiscountPrice.setText(mContext.getResources().getText(R.string.empty_data_tips));
        } else {
            viewHolder.tvDiscountPrice.setText("￥" + merchandise.discountPrice);
        }
        viewHolder.tvDistance.setText(merchandise.distance);
        // Set from the model each time so a reused row does not keep the previous item's favourite
        // state.
        viewHolder.cbFavorite.setChecked(merchandise.favorite);
        setTags(viewHolder.ll_marklayout,merchandise.tags);
    }

    /**
     * Clears the old tag views first so recycled rows don't accumulate them, then inflates one tag
     * view per string. A null list leaves the area empty.
     */
    private void setTags(LinearLayout ll_marklayout, List<String> tags) {
        ll_marklayout.removeAllViews();
        if(tags != null){
            android.widget.LinearLayout.LayoutParams params;
            params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // One params object with a px10 left margin is shared by all tag views, spacing each
            // tag from the one before it.
            params.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.px10),0,0,0);
            for(String tag : tags) {
            	TextView tagView = (TextView) LayoutInflater.from(mContext).inflate(R.layout.merchandise_item_tag, null);
            	tagView.setText(tag);
            	ll_marklayout.addView(tagView, params);
            }
        }
    }

    private ViewHolder bindViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.ivMerchandiseImg = (ImageView) convertView.findViewById(R.id.ivMerchandiseImg);
        viewHolder.tvMerchandiseName = (TextView) convertView.findViewById(R.id.tvMerchandiseName);
        viewHolder.tvMerchandiseDesc = (TextView) convertView.findViewById(R.id.tvMerchandiseDesc);
        viewHolder.rbStar = (MyRatingBar) convertView.findViewById(R.id.rbStar);
        viewHolder.tvOrigPrice = (TextView) convertView.findViewById(R.id.tvOrigPrice);
        // The strike-through flag stays on the view's paint, so setting it once at creation covers
        // every later rebinding.
        viewHolder.tvOrigPrice.getPaint().setStrikeThruText(true);
        viewHolder.tvDiscountPrice = (TextView) convertView.findViewById(R.id.tvDiscountPrice);
        viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
        viewHolder.cbFavorite = (CheckBox) convertView.findViewById(R.id.cbFavorite);
        viewHolder.ll_marklayout = (LinearLayout) convertView.findViewById(R.id.ll_marklayout);
        // Stored so getView can fetch the holder from a recycled row.
        convertView.setTag(viewHolder);
        return viewHolder;
    }

    /**
     * Caches the row's child views so rebinding avoids repeated findViewById calls.
     */
    private static class ViewHolder {
        ImageView ivMerchandiseImg;
        TextView tvMerchandiseName;
        TextView tvMerchandiseDesc;
        MyRatingBar rbStar;
        TextView tvOrigPrice;
        TextView tvDiscountPrice;
        TextView tvDistance;
        CheckBox cbFavorite;
        LinearLayout ll_marklayout;
    }
}
