/*
 * Lets a user pick one combo of a goods item, set a count from 1 to 100, optionally choose a date
 * and a coupon, and submit an order. The launching Intent supplies the goods id, title, thumbnail
 * and combo list. Combo clicks, the count field and the coupon result all go through
 * setTotalMoney, which keeps mTotalMoney, the shown total and the coupon state in step. Submitting
 * first asks the server whether the purchase is allowed, then posts an order in excuteGetOrderInfo
 * and passes the result to ConfirmOrderActivity. onResume blocks submission while the user has no
 * mobile number.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;
import com.jalbezo.liuhaizi.Constants;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.ComboAdapter;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.Combo;
import com.jalbezo.liuhaizi.model.OrderResult;
import com.jalbezo.liuhaizi.model.UserCanBuyResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 核对订单，提交订单
 *
 */
public class CommitOrderActivity extends BaseActivity implements OnClickListener, TextWatcher {
	/**
	 * Request codes that onActivityResult switches on to tell a date result from a coupon result.
	 */
	static final int REQUEST_CODE_FOR_DATE = 1;
	static final int REQUEST_CODE_FOR_COUPON = 2;
	TextView tvTitle,tvComboDesc,tvPrice,tvTotalMoney,tvCoupon,tvDate,tvPhoneNo;
	EditText etNum;
	ImageView btnAdd,btnMinus;
	Button btnCommit;
	GridView gvCombo;
	View layoutChooseDate,layoutCoupon,layoutPhone;
	
	ComboAdapter comboAdapter;
	
	
	Dialog loadingDialog,bindPhoneDialog;
	
	/**
	 * Comes from the "combos" extra and stays null if there are no extras; grid positions index
	 * straight into this list through mLastSelectedCategoryIndex.
	 */
	ArrayList<Combo> mComboList;
	String goodsId;
	String goodsName;
	/**
	 * Null until a coupon is accepted and "" after one is cleared; on submit, only a non-empty
	 * value counts as using a coupon.
	 */
	String couponId;
	/**
	 * 商品金额
	 */
	double mTotalMoney;

	/**
	 * 优惠券金额
	 */
	double mCouponMoney;
	
	/**
	 * Only builds the UI here; the phone-binding check lives in onResume, so it runs again when
	 * the user comes back from VerifyPhoneActivity.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commit_order);
		initUI();
		
	};
	
	private void initUI() {
		initTopBar();
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("提交订单");
		
		gvCombo = (GridView)findViewById(R.id.gvCombo);
		tvComboDesc = (TextView)findViewById(R.id.tvComboDesc);

		layoutChooseDate = findViewById(R.id.layout_choose_date);
		layoutChooseDate.setOnClickListener(this);

		tvPrice = (TextView)findViewById(R.id.tvPrice);

		btnAdd = (ImageView)findViewById(R.id.ivAdd);
		btnAdd.setOnClickListener(this);

		btnMinus = (ImageView)findViewById(R.id.ivMinus);
		btnMinus.setOnClickListener(this);

		etNum = (EditText)findViewById(R.id.etOrderCount);

		btnCommit = (Button)findViewById(R.id.btnCommit);
		btnCommit.setOnClickListener(this);
		
		tvTotalMoney = (TextView)findViewById(R.id.tvTotalMoney);
		tvDate = (TextView)findViewById(R.id.tvDate);
		tvCoupon = (TextView)findViewById(R.id.tvVouchers);

		etNum.addTextChangedListener(this);
		// Moving the cursor to the end on focus makes typed digits append to the current count.
		etNum.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					etNum.setSelection(etNum.getText().toString().length());
				}
			}
		});
		if (getIntent() != null) {
			goodsId = getIntent().getStringExtra("goods_id");
			Bundle bundle = getIntent().getExtras();
			if(bundle != null){
				mComboList = (ArrayList<Combo>) bundle.getSerializable("combos");
			}
			goodsName = getIntent().getStringExtra("goods_title");
		}
		comboAdapter = new ComboAdapter(this,R.layout.item_combo,R.id.tvComboName,mComboList);
		
		gvCombo.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Restyles every grid child, highlighting only the clicked one. Its description
				// and price are shown before the count is reset to 1, so the total is recomputed
				// from the new combo's price.
				for(int i=0; i<parent.getCount(); i++){
					TextView name = (TextView) parent.getChildAt(i).findViewById(R.id.tvComboName);
					if(position == i){
						if(name != null){
							name.setBackgroundResource(R.drawable.shape_bg_category_selected);
							name.setTextColor(getResources().getColor(R.color.white));
							mLastSelectedCategoryIndex = position;
							Combo combo = mComboList.get(i);
							tvComboDesc.setText(combo.description);
							tvPrice.setText(String.valueOf(combo.price));
							etNum.setText("1");
							setTotalMoney(1);
						}
					}else{
						if(name != null){
							name.setBackgroundResource(R.drawable.shape_bg_category_normal);
							name.setTextColor(getResources().getColor(R.color.black));
						}
					}
				}
			}
		});
		
		gvCombo.setAdapter(comboAdapter);
		
		
		// Posted so it runs after the grid has laid out its children; before that, getChildAt
		// returns null and nothing could be highlighted.
		gvCombo.post(new Runnable() {
			
			@Override
			public void run() {
				handleFirstChildSelected();
			}
		});

		layoutCoupon = findViewById(R.id.layout_coupon);
		layoutCoupon.setOnClickListener(this);
		
		layoutPhone = findViewById(R.id.layout_phone);
		layoutPhone.setOnClickListener(this);
		tvPhoneNo = (TextView) findViewById(R.id.tvUserPhoneNo);
		
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing user or an empty mobile disables and greys out the submit button until a
		// number is bound.
		if(LiuhaiziApp.mUser == null || TextUtils.isEmpty(LiuhaiziApp.mUser.mobile)){
			btnCommit.setEnabled(false);
			btnCommit.setBackgroundColor(getResources().getColor(R.color.order_line_color));
			// The dialog is built once and reused across resumes; show and hide check isShowing
			// first, so repeated calls do nothing.
			if (null == bindPhoneDialog) {
				bindPhoneDialog = DialogUtil.createOkCancelDialog(this, "提示", "绑定手机号，让我们为您更好的服务", "确定", "取消",
						new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CommonUtils.launchActivity(CommitOrderActivity.this, VerifyPhoneActivity.class);
					}
				}, new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancelling closes the whole screen, because an order cannot be submitted
						// without a bound phone.
						hideBindPhoneDialog();
						finish();
					}

				});
			}
			tvPhoneNo.setText(CommitOrderActivity.this.getString(R.string.order_user_add_phone_no)); 
			showBindPhoneDialog();
		}else{
			btnCommit.setEnabled(true);
			btnCommit.setBackgroundColor(getResources().getColor(R.color.orange));
			tvPhoneNo.setText(LiuhaiziApp.mUser.mobile); 
			hideBindPhoneDialog();
		}
	}
	
	void showBindPhoneDialog(){
		if(bindPhoneDialog != null && !bindPhoneDialog.isShowing()){
			bindPhoneDialog.show();
		}
	}
	
	void hideBindPhoneDialog(){
		if(bindPhoneDialog != null && bindPhoneDialog.isShowing()){
			bindPhoneDialog.dismiss();
		}
	}
	
	/**
	 * 设置商品金额
	 */
	private void setTotalMoney(int num) {
		// Total = price × count, cut down (not rounded) to two decimals. Example: price "3.333"
		// and count 3 give 9.999, stored as 9.99. If tvPrice is empty or not numeric, BigDecimal
		// throws, the catch logs it, and mTotalMoney keeps its old value.
		etNum.setSelection(etNum.getText().toString().length());
		try {
			BigDecimal   b   =   new   BigDecimal(tvPrice.getText().toString()).multiply(new BigDecimal(num));  
			double   moneyWithTwoDecimal   =   b.setScale(2,   BigDecimal.ROUND_DOWN).doubleValue();
			
			// A chosen coupon must stay below the goods amount. When a lower count drops the total
			// to or under it, the coupon is cleared, with couponId set to "" and mCouponMoney to 0.
			if (mCouponMoney > 0 && moneyWithTwoDecimal <= mCouponMoney) {
				AbToastUtil.showToast(CommitOrderActivity.this,
						"优惠券不满足使用条件，已经取消");
				couponId = "";
				mCouponMoney = 0;
				tvCoupon.setText(R.string.order_vouchers);
			}
			mTotalMoney = moneyWithTwoDecimal;
			if (!TextUtils.isEmpty(tvPrice.getText().toString())) {
				tvTotalMoney.setText(String.valueOf(mTotalMoney)+"元");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Index of the selected combo; it starts at 0 and is read on submit and when building the
	 * confirmation bundle.
	 */
	int mLastSelectedCategoryIndex = 0;
	/**
	 * Highlights the child at the stored index but fills the description and price from combo 0.
	 * On the first run both are 0. mTotalMoney is set straight to the price, which is the total
	 * for a count of 1.
	 */
	private void handleFirstChildSelected(){
		View v = gvCombo.getChildAt(mLastSelectedCategoryIndex);
		if(v != null){
			TextView name = (TextView) v.findViewById(R.id.tvComboName);
			if(name != null){
				name.setBackgroundResource(R.drawable.shape_bg_category_selected);
				name.setTextColor(getResources().getColor(R.color.white));
			}
		}
		if(mComboList != null && mComboList.size() > 0){
			Combo combo = mComboList.get(0);
			tvComboDesc.setText(combo.description);
			tvPrice.setText(""+combo.price);
			mTotalMoney = combo.price;
			tvTotalMoney.setText(mTotalMoney+"元");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_choose_date:
			Intent intent = new Intent(this, ChooseDateActivity.class);
			startActivityForResult(intent, REQUEST_CODE_FOR_DATE);
			break;

		// Decrementing stops at 1. setText fires afterTextChanged, which also clamps the value and
		// recomputes the total.
		case R.id.ivMinus://"减一"
			if (!TextUtils.isEmpty(etNum.getText().toString())) {
				int countMinus = Integer.valueOf(etNum.getText().toString());
				if (countMinus <= 1) {
					etNum.setText("1");
				} else {
					etNum.setText(String.valueOf((countMinus - 1)));
				}
				setTotalMoney(Integer.valueOf(etNum.getText().toString()));
			}
			break;
		case R.id.ivAdd://加一
			if (!TextUtils.isEmpty(etNum.getText().toString())) {
				int countAdd = Integer.valueOf(etNum.getText().toString());
				// Going past the limit still works: 100 becomes "101", and afterTextChanged shows
				// the limit toast and resets the field to 100.
				etNum.setText(String.valueOf((countAdd + 1)));
				setTotalMoney(Integer.valueOf(etNum.getText().toString()));
			}
			break;
			
		/**选择绑定手机号*/
		case R.id.layout_phone:
			CommonUtils.launchActivity(this, VerifyPhoneActivity.class);
			break;
		case R.id.layout_coupon:
			Intent intentCoupon = new Intent(this, MyCouponActivity.class);
			startActivityForResult(intentCoupon, REQUEST_CODE_FOR_COUPON);
			break;
		case R.id.btnCommit:/**提交订单*/
			if(TextUtils.isEmpty(etNum.getText().toString())){
				AbToastUtil.showToast(this, "至少购买一件商品");
				return;
			}
			showLoading();
			// Pre-check with the selected combo, the coupon id (null, "" or an id) and the trimmed
			// count; the order itself is only requested if the server says the user can pay.
			CommonUtils.queryIsGoodsCanBuy(this.goodsId, mComboList.get(mLastSelectedCategoryIndex).id, 
					couponId, Integer.valueOf(etNum.getText().toString().trim()), new RequestCallBackForJson<UserCanBuyResult>() {

				@Override
				public void onFailure(HttpException error, String msg) {
					hideLoading();
					AbToastUtil.showToast(CommitOrderActivity.this, msg);
				}

				@Override
				public void onSuccess(UserCanBuyResult result) {
					hideLoading();
					if(result != null){
						// A missing data block or isCanPay false shows the server's meta message
						// instead of creating an order.
						if(result.data != null && result.data.isCanPay){
							boolean isUseCoupon = false;
							if(!TextUtils.isEmpty(couponId)){
								isUseCoupon = true;
							}
							CommitOrderActivity.this.excuteGetOrderInfo(CommitOrderActivity.this.goodsId, 
									mComboList.get(mLastSelectedCategoryIndex).id,
									isUseCoupon, couponId, Integer.valueOf(etNum.getText().toString().trim()));
						}else{
							AbToastUtil.showToast(CommitOrderActivity.this, result.meta.msg);
						}
					}else{
						AbToastUtil.showToast(CommitOrderActivity.this, "获取订单失败");
					}
				}
			});
			
			break;
		}
	}

	/**
	 * 获取返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked; each branch acts only when data is present, and for a date
		// only when the extra is non-empty.
		switch (requestCode) {
		case REQUEST_CODE_FOR_DATE:
			String date ;
			if (data != null && !TextUtils.isEmpty(data.getStringExtra(Constants.CHOOSE_DATE_INTENT_EXTRA))) {
				date = data.getStringExtra(Constants.CHOOSE_DATE_INTENT_EXTRA);
				tvDate.setText(date);
			}
			break;
		case REQUEST_CODE_FOR_COUPON:
			if (data != null) {
				String coupon = data.getStringExtra(Constants.CHOOSE_COUPON_INTENT_EXTRA);
				
				/**判断优惠券面额是否大于或等于商品金额*/
				double totalMoney = mTotalMoney;
				// The coupon extra holds the amount as a decimal string. With a total of 30, a 30
				// coupon is rejected and a 20 coupon is accepted, so the accepted amount stays
				// below the goods amount.
				double couponMoney = Double.parseDouble(coupon);
				if (couponMoney >= totalMoney) {
					AbToastUtil.showToast(CommitOrderActivity.this,
							"当前票券不可用！");
					return;
				}
				// Kept so that setTotalMoney can drop the coupon if a later count lowers the total
				// to or below it.
				mCouponMoney = couponMoney;
				couponId = data.getStringExtra("coupon_id");
				tvCoupon.setText(coupon+"元");
			}
			break;
		}
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		Log.d("lb", "current string="+s.toString());
		if(!TextUtils.isEmpty(s)){
			// Values over 100 become 100 with a toast, and zero, negatives or an empty field
			// become 1. The setText calls re-enter this method with the clamped text, which then
			// falls into the plain recompute branch.
			int currentCount = Integer.valueOf(s.toString());
			if(currentCount > 100){
				AbToastUtil.showToast(CommitOrderActivity.this, getResources().getString(R.string.error_order_count_limit));
				etNum.setText("100");
				setTotalMoney(100);
			}else if(currentCount <=0){
				etNum.setText("1");
				setTotalMoney(1);
			}else{
				setTotalMoney(Integer.valueOf(s.toString()));
			}
		}else{
			etNum.setText("1");
			setTotalMoney(1);
		}
	}
	
	@Override
	protected void showLoading(){
		try {
			// Built lazily on first use and reused afterwards; any exception while showing is only
			// logged.
			if(loadingDialog == null){
				loadingDialog = DialogUtil.createLoadingDialog(this);
			}
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void hideLoading(){
		try {
			// If no loading dialog has been created yet, the call throws and the catch logs it.
			loadingDialog.dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void excuteGetOrderInfo(final String goodsId,String comboId,final boolean isUseCoupon,final String couponId,final int count){
		showLoading();
		HttpUtils httpUtils = new HttpUtils();
		// Query parameters: item_id, purpose_id as the combo id, use_coupon as 1 or 0, coupon_id
		// only when non-empty, count, and auth_token when logged in. Example: goods g1, combo c2,
		// no coupon, count 2 gives ?item_id=g1&purpose_id=c2&use_coupon=0&count=2.
		httpUtils.send(HttpMethod.POST, UrlContainer.getGenOrderUrl()+"?item_id="+goodsId+"&purpose_id="+comboId+"&use_coupon="+(isUseCoupon?"1":"0")+(TextUtils.isEmpty(couponId)?"":"&coupon_id="+couponId)+"&count="+String.valueOf(count)+(LiuhaiziApp.isLogined?"&auth_token="+LiuhaiziApp.mUser.accessToken:""), new RequestCallBackForJson<OrderResult>() {

			@Override
			public void onFailure(HttpException error, String msg) {
				hideLoading();
				AbToastUtil.showToast(CommitOrderActivity.this, msg);
			}

			@Override
			public void onSuccess(OrderResult result) {
				hideLoading();
				// The bundle holds the local selection plus the server's order id and real
				// payment. total_money is the shown text including its 元 suffix. The coupon keys
				// are added only when a coupon was used.
				if(result != null && result.data != null){
					Intent intentConfirmOrder = new Intent(CommitOrderActivity.this,ConfirmOrderActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("goods_id", goodsId);
					bundle.putString("combo_id", mComboList.get(mLastSelectedCategoryIndex).id);
					bundle.putString("combo_name", mComboList.get(mLastSelectedCategoryIndex).name);
					if(isUseCoupon){
						bundle.putBoolean("is_use_coupon", true);
						bundle.putString("coupon_money", String.valueOf(mCouponMoney));
						bundle.putString("coupon_id", couponId);
					}
					bundle.putString("goods_title", goodsName);
					bundle.putInt("buy_count", Integer.valueOf(etNum.getText().toString().trim()));
					bundle.putString("order_id", result.data.id);
					bundle.putString("real_money", result.data.realPay);
					bundle.putString("total_money", tvTotalMoney.getText().toString());
					// The thumbnail is passed through unchanged from the Intent that opened this
					// screen.
					final String productImageUrl = getIntent().getStringExtra("order_thumb");
					bundle.putString("order_thumb", productImageUrl);
					
					intentConfirmOrder.putExtra("bundle_buy", bundle);
					startActivity(intentConfirmOrder);
					// Finishing here means going back from the confirmation screen does not return
					// to this form.
					finish();
				}else{
					AbToastUtil.showToast(CommitOrderActivity.this, "获取订单失败");
				}
			}

			@Override
			public void needLogin() {
				hideLoading();
				AbToastUtil
				.showToast(
						CommitOrderActivity.this,
						R.string.login_token_invalid);
				CommonUtils.launchActivity(CommitOrderActivity.this, LoginActivity.class);
			}
		});
	}
}
