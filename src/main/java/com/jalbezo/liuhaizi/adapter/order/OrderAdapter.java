/*
 * Base list adapter for order rows: getView inflates or reuses an item_order row, fills its texts
 * and image from an Orders entry, then wires clicks according to the edit-mode flag. Subclasses
 * supply the state label and the command button's look in normal and edit mode, and may change
 * where a row click leads. In edit mode, taps on the row, its button or its checkbox copy the box
 * state into Orders.isSelected and add or remove the order in a shared selection list.
 * deleteSelection sends one delete request per selected order, drops those orders from the data
 * and empties the list. setEditMode only sets the flag, so rows switch mode only once they are
 * rebound.
 */
package com.jalbezo.liuhaizi.adapter.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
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
import com.jalbezo.liuhaizi.model.Orders;
import com.jalbezo.liuhaizi.model.order.OrderDeleteResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;

import java.util.LinkedList;
import java.util.List;

public abstract class OrderAdapter extends BaseAdapter {
	protected Context mContext;

	private List<Orders> mList;

	/**
	 * Read each time a row is bound, so changing it affects only rows bound after the change.
	 */
	private boolean isInEditMode;

	/**
	 * Holds the same Orders objects as mList, which lets removeAll in deleteSelection drop them
	 * from the data; it is not cleared by setData.
	 */
	List<Orders> listSectection = new LinkedList<Orders>();

	public OrderAdapter(Context ctx, List<Orders> data) {
		this.mContext = ctx;
		this.mList = data;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are only reached once a list is set.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Orders order = mList.get(position);
		ViewHolder viewHolder;
		// A new row gets its holder stored as the view tag by bindViewHolder; a recycled row reads
		// that tag back.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_order, null);
			viewHolder = bindViewHolder(convertView);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Data goes in before listeners because a recycled row may have shown another order, and
		// every listener is replaced on each bind for the same reason.
		updateUIData(convertView, viewHolder, order);
		updateUI(convertView, viewHolder, order);
		// Bound in both modes; outside edit mode the box is GONE, so this listener cannot fire.
		bindSelectBoxListener(viewHolder.selectBox, order);

		return convertView;
	}

	private void updateUI(final View convertView, final ViewHolder viewHolder,
			final Orders order) {
		if (isInEditMode) {
			viewHolder.selectBox.setVisibility(View.VISIBLE);

			View.OnClickListener clickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Row and button taps toggle the box by hand, while a direct tap on the box is
					// handled by bindSelectBoxListener after the widget has toggled itself.
					viewHolder.selectBox.toggle();
					order.isSelected = viewHolder.selectBox.isChecked();
					if (order.isSelected) {
						listSectection.add(order);
					} else {
						listSectection.remove(order);
					}
				}
			};

			// For an order that cannot be deleted the box is disabled and the tap listener is
			// swapped for a toast, so row taps cannot add it to the selection.
			viewHolder.selectBox.setEnabled(order.canDelete());
			if (!order.canDelete()) {
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AbToastUtil.showToast(mContext, "该订单不可删除");
					}
				};
			}

			convertView.setOnClickListener(clickListener);
			viewHolder.button.setOnClickListener(clickListener);

			configButtonInEditMode(viewHolder.button);
		} else {
			viewHolder.selectBox.setVisibility(View.GONE);
			// Replaces the selection listener the button got in edit mode with the subclass's
			// command behaviour.
			configCmdButton(viewHolder.button, order);
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					goDetail(order);
				}
			});
		}
	}

	protected abstract void configButtonInEditMode(Button btn);

	protected abstract void configCmdButton(Button btn, Orders order);

	protected abstract String getOrderState(Orders order);

	protected ViewHolder bindViewHolder(View convertView) {
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.button = (Button) convertView.findViewById(R.id.btnCmd);
		viewHolder.productImage = (ImageView) convertView
				.findViewById(R.id.ivProductImage);
		viewHolder.productName = (TextView) convertView
				.findViewById(R.id.tvProductName);
		viewHolder.count = (TextView) convertView.findViewById(R.id.tvCount);
		viewHolder.totalPrice = (TextView) convertView
				.findViewById(R.id.tvTotalPrice);
		viewHolder.state = (TextView) convertView
				.findViewById(R.id.tvOrderState);
		viewHolder.selectBox = (CheckBox) convertView.findViewById(R.id.cbFlag);
		convertView.setTag(viewHolder);
		return viewHolder;
	}

	private void bindSelectBoxListener(final CheckBox selectBox,
			final Orders order) {
		selectBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				order.isSelected = selectBox.isChecked();

				if (order.isSelected) {
					listSectection.add(order);
				} else {
					listSectection.remove(order);
				}
			}
		});
	}

	private void updateUIData(View convertView, ViewHolder viewHolder,
			Orders order) {
		// setChecked does not fire an OnClickListener, so restoring the box on a recycled row
		// leaves the selection list untouched.
		viewHolder.selectBox.setChecked(order.isSelected);
		viewHolder.productName.setText(order.name);
		ImageLoader.getInstance().displayImage(order.picture,
				viewHolder.productImage);
		// count is a String (subclasses parse it), so this sets text rather than a resource id.
		viewHolder.count.setText(order.count);
		viewHolder.totalPrice.setText(order.total);
		viewHolder.state.setText(getOrderState(order));
	}

	private static class ViewHolder {
		Button button;
		ImageView productImage;
		TextView productName;
		TextView count;
		TextView totalPrice;
		boolean isChecked;
		public CheckBox selectBox;
		TextView state;
	}

	/**
	 * Keeps the caller's list itself; addData later appends into that same list in place.
	 */
	public void setData(List<Orders> data) {
		this.mList = data;
		notifyDataSetChanged();
	}

	/**
	 * Does nothing while no list is set or when data is null.
	 */
	public void addData(List<Orders> data) {
		if (this.mList != null && data != null) {
			this.mList.addAll(data);
			notifyDataSetChanged();
		}
	}

	public void setEditMode(boolean edit) {
		isInEditMode = edit;
	}

	/**
	 * Requests are sent without waiting for answers, and the rows are removed locally at once
	 * whatever the server replies; a failure only shows a toast.
	 */
	public void deleteSelection() {
		for (Orders order : listSectection) {
			DebugUtils.d(OrderAdapter.class, "deletion = " + order);
			requestDeleteOrder(order.order);
		}

		if (mList != null) {
			mList.removeAll(listSectection);
			notifyDataSetInvalidated();
		}

		listSectection.clear();
	}

	protected void goDetail(Orders order) {
		CommonUtils.launchActivity(mContext, DetailActivity.class, "goods_id",
				order.itemId);
	}

	/**
	 * Three outcomes: no network shows a toast, a logged-out user is sent to the login screen,
	 * otherwise a POST is made with the token and order id in the URL.
	 */
	public void requestDeleteOrder(String orderId) {
		if (!NetworkUtils.isNetworkAvalible(mContext)) {
			AbToastUtil.showToast(mContext, "请连网重试");
		} else {
			if (LiuhaiziApp.isLogined) {
				HttpUtils http = new HttpUtils();
				DebugUtils.msg("access Token: <hidden>");
				http.send(
						HttpRequest.HttpMethod.POST,
						UrlContainer.getDeleteOrderUrl(
								LiuhaiziApp.mUser.accessToken, orderId),
						new RequestCallBackForJson<OrderDeleteResult>() {

							@Override
							public void onSuccess(OrderDeleteResult result) {
								if (result != null) {
									// Code 0 passes silently; 10004 and 10005 show their own
									// strings, and any other code, like a null result, shows
									// request_failed.
									if (result.meta.code != 0) {
										if (result.meta.code == 10004) {
											AbToastUtil
													.showToast(mContext,
															R.string.no_such_order);
										} else if (result.meta.code == 10005) {
											AbToastUtil
													.showToast(mContext,
															R.string.can_not_delete_order);
										} else {
											AbToastUtil
													.showToast(mContext,
															R.string.request_failed);
										}
									}
								} else {
									AbToastUtil.showToast(mContext,
											R.string.request_failed);
								}
							}

							@Override
							public void onFailure(HttpException error, String msg) {
								AbToastUtil.showToast(mContext,
										R.string.request_failed);
							}
						});
			} else {
				CommonUtils.launchActivity(mContext, LoginActivity.class);
				AbToastUtil.showToast(mContext, R.string.login_to_favor);
			}
		}
	}

	/**
	 * Resets the flags so rebound rows show unchecked boxes; it does not refresh the list itself.
	 */
	public void clearSelection() {
		for (Orders order : listSectection) {
			order.isSelected = false;
		}
		listSectection.clear();
	}
}
