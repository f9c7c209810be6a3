/*
 * Runs a two-step flow to change or bind the user's phone number. If the stored user already has a
 * number, step one sends a code to it and confirms the unbind, then changeUIToVerifyNewPhone
 * switches to step two, where a new number gets a code and is bound. With no stored number, the
 * bind requests are used from the start. mStep decides which fields are read and which views
 * change, and isFirstBindPhoneNo decides between the bind and unbind requests. phoneNo carries the
 * number from sending to verifying, so a code must be sent before it is verified.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.model.CommonHttpResult;
import com.jalbezo.liuhaizi.model.User;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.JsonUtils;
import com.jalbezo.liuhaizi.utils.UserDataManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 手机号码重新设置类
 * 
 */
public class VerifyPhoneActivity extends BaseActivity implements View.OnClickListener
	{
		/**
		 * 倒计时时间
		 */
		private int mCount = 60;

		/**
		 * 流程步骤：1.验证老的号码;0.输入新的号码
		 */
		private int mStep = VERIFY_OLD_PHONE;

		/**
		 * 记时器
		 */
		private Timer mTimer = new Timer();

		/**
		 * Step values stored in mStep; back(), countDown and the click handlers compare against
		 * them.
		 */
		private static final int VERIFY_NEW_PHONE = 0;

		private static final int VERIFY_OLD_PHONE = 1;

		private Dialog loadingDialog;

		private TextView btnSendVerifyCode;

		private TextView tvCountDown;

		private EditText tvVerifyCode;

		/**
		 * True selects the bind requests and false the unbind requests in excuteGetVerifyCode and
		 * excuteVerify; changeUIToVerifyNewPhone sets it to true after an unbind succeeds.
		 */
		private boolean isFirstBindPhoneNo;

		private Button btnGetVerifyCode;

		/**
		 * 第一步布局控件
		 */
		private View mTvVerifyCodeHint, mLayoutNavigation, mLayoutOldPhoneVerify;

		/**
		 * 第二步布局控件
		 */
		private View mTvNewPhoneNumberHint, mLayoutNewPhoneNmber;

		private TextView mTvNewPhoneVerifyCode;

		private View mTvServicePhone;

		/**
		 * 新旧电话号码
		 */
		String phoneNo;

		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate( savedInstanceState );
				setContentView( R.layout.activity_verify_phone );
				initTopBar();
				// Looked up before the branch below, because the branch fills it from the stored
				// user's number.
				etOldPhoneNumber = (EditText)findViewById( R.id.etOldPhoneNumber );
				if (LiuhaiziApp.mUser != null && !TextUtils.isEmpty( LiuhaiziApp.mUser.mobile ))
					{
						phoneNo = LiuhaiziApp.mUser.mobile;
						// Removing the key listener keeps the stored number visible but stops it
						// from being edited.
						etOldPhoneNumber.setKeyListener( null );
						etOldPhoneNumber.setText( phoneNo );
						isFirstBindPhoneNo = false;
					}
				else
					{
						// With no stored number, the field stays editable and the flow starts at
						// binding.
						etOldPhoneNumber.setEnabled( true );
						isFirstBindPhoneNo = true;
					}
				btnSendVerifyCode = (TextView)findViewById( R.id.btnSendVerifyCode );
				tvCountDown = (TextView)findViewById( R.id.tvCountDown );
				tvVerifyCode = (EditText)findViewById( R.id.verifyCode );
				mLayoutNavigation = findViewById( R.id.layoutNavigation );
				mLayoutOldPhoneVerify = findViewById( R.id.layoutOldPhoneVerify );
				mTvNewPhoneNumberHint = findViewById( R.id.tvNewPhoneNumberHint );
				mLayoutNewPhoneNmber = findViewById( R.id.layoutNewPhoneNmber );
				mTvNewPhoneNumber = (EditText)findViewById( R.id.tvNewPhoneNumber );
				btnGetVerifyCode = (Button)findViewById( R.id.btnGetVerifyCode );
				mTvVerifyCodeHint = findViewById( R.id.tvVerifyCodeHint );
				mTvNewPhoneVerifyCode = (TextView)findViewById( R.id.tvNewPhoneVerifyCode );
				mTvServicePhone = findViewById( R.id.tvServicePhone );
				// One dialog is created here, and both verify requests show and dismiss it.
				loadingDialog = DialogUtil.createLoadingDialog( this );
			}

		@Override
		protected void onDestroy()
			{
				// The countdown's timer thread would otherwise outlive the screen.
				mTimer.cancel();
				super.onDestroy();
			}

		@Override
		protected void initTopBar()
			{
				super.initTopBar();
				findViewById( R.id.layout_left ).setOnClickListener( this );
				mTitle = (TextView)findViewById( R.id.tvTitle );
				// This title matches step one; changeUIToVerifyOldPhone sets the same text when
				// the user returns.
				setTitle( "选择验证方式" );
			}

		public void setTitle(String title)
			{
				mTitle.setText( title );
			}

		public void onSendVerifyCodeBtnClick(View v)
			{
				// The number is read from whichever field the current step shows and kept in
				// phoneNo, which excuteVerify later sends along with the code.
				if (mStep == VERIFY_OLD_PHONE)
					{
						phoneNo = etOldPhoneNumber.getText().toString();
					}
				else
					{
						// 输入新的手机号码
						phoneNo = mTvNewPhoneNumber.getText().toString();
					}

				// An empty number stops here with a toast, and no request is sent.
				if (TextUtils.isEmpty( phoneNo ))
					{
						AbToastUtil.showToast( this, "请输入手机号码" );
					}
				else
					{
						excuteGetVerifyCode( phoneNo );
					}
			}

		/**
		 * 获取验证码的倒计时
		 */
		private void countDown()
			{
				// In step one the send button is hidden behind a countdown label; in step two the
				// button stays in place and is only disabled.
				if (mStep == VERIFY_OLD_PHONE)
					{
						btnSendVerifyCode.setVisibility( View.INVISIBLE );
						tvCountDown.setVisibility( View.VISIBLE );
					}
				else
					{
						btnGetVerifyCode.setEnabled( false );
					}
				// The first tick comes after 1 s, then one every 1 s. Each tick is posted to the
				// UI thread, so mCount and the views are only changed there.
				mTimer.schedule( new TimerTask()
					{
						@Override
						public void run()
							{
								runOnUiThread( new Runnable()
									{
										@Override
										public void run()
											{
												// Starting from 60, the first tick shows "59S" and
												// the 60th shows "0S"; the 61st brings mCount to -1,
												// which ends the countdown.
												mCount--;
												if (mCount < 0)
													{
														// A cancelled Timer cannot accept new tasks, so a
														// fresh one replaces it for the next send and the
														// count returns to 60.
														mTimer.cancel();
														mTimer = new Timer();
														mCount = 60;
														AbToastUtil.showToast( VerifyPhoneActivity.this, "请重新发送验证码" );
														if (mStep == VERIFY_OLD_PHONE)
															{
																btnSendVerifyCode.setVisibility( View.VISIBLE );
																tvCountDown.setVisibility( View.INVISIBLE );
															}
														else
															{
																btnGetVerifyCode.setEnabled( true );
															}
													}
												// After a reset this writes "60S" into the label
												// that was just hidden, so the label reads 60S the
												// next time it appears.
												if (mStep == VERIFY_OLD_PHONE)
													{
														tvCountDown.setText( mCount + "S" );
													}
											}
									} );
							}
					}, 1000, 1000 );

			}

		/**
		 * 校验输入的验证码
		 * 
		 * @param v
		 */
		public void onVerifyClick(View v)
			{
				String verifyCode;
				// Step two reads the code from its own field, and step one reads it from
				// tvVerifyCode.
				if (mStep == VERIFY_NEW_PHONE)
					{
						verifyCode = mTvNewPhoneVerifyCode.getText().toString();
					}
				else
					{
						verifyCode = tvVerifyCode.getText().toString();
					}
				if (TextUtils.isEmpty( verifyCode ))
					{
						AbToastUtil.showToast( this, "请输入验证码" );
					}
				else
					{
						excuteVerify( verifyCode );
					}
			}

		private void changeUIToVerifyNewPhone()
			{
				mStep = VERIFY_NEW_PHONE;
				// From here on the bind requests are used, because the old number has been
				// unbound.
				isFirstBindPhoneNo = true;
				// The old number's countdown ends here, so the new number's starts alone.
				mTimer.cancel();
				mTimer = new Timer();
				mCount = 60;
				// Brings back step one's send button in case a countdown that was cut short left
				// it hidden.
				btnSendVerifyCode.setVisibility( View.VISIBLE );
				tvCountDown.setVisibility( View.INVISIBLE );
				setTitle( "绑定手机号码" );
				mLayoutNavigation.setVisibility( View.GONE );
				mLayoutOldPhoneVerify.setVisibility( View.GONE );
				mTvServicePhone.setVisibility( View.GONE );

				mTvNewPhoneNumberHint.setVisibility( View.VISIBLE );
				mLayoutNewPhoneNmber.setVisibility( View.VISIBLE );
				mTvVerifyCodeHint.setVisibility( View.VISIBLE );
				mTvNewPhoneVerifyCode.setVisibility( View.VISIBLE );
				// Clears any code typed earlier, so step two starts with an empty field.
				mTvNewPhoneVerifyCode.setText( "" );
			}

		private void changeUIToVerifyOldPhone()
			{
				// isFirstBindPhoneNo stays true here, so codes sent after going back still use the
				// bind requests.
				mStep = VERIFY_OLD_PHONE;
				setTitle( "选择验证方式" );
				mLayoutNavigation.setVisibility( View.VISIBLE );
				mLayoutOldPhoneVerify.setVisibility( View.VISIBLE );
				mTvServicePhone.setVisibility( View.VISIBLE );
				// Clears the step-one code field on return.
				tvVerifyCode.setText( "" );
				mTvNewPhoneNumberHint.setVisibility( View.GONE );
				mLayoutNewPhoneNmber.setVisibility( View.GONE );
				mTvVerifyCodeHint.setVisibility( View.GONE );
				mTvNewPhoneVerifyCode.setVisibility( View.GONE );
			}

		private EditText etOldPhoneNumber;

		private View mBack;

		private TextView mTitle;

		private EditText mTvNewPhoneNumber;

		/**
		 * 获取验证码
		 */
		private void excuteGetVerifyCode(String phoneNo)
			{
				HttpUtils httpUtils = new HttpUtils();
				String getVerifyCodeUrl;
				// Chooses the bind or unbind send request; both carry the stored user's access
				// token.
				if (isFirstBindPhoneNo)
					{
						getVerifyCodeUrl = UrlContainer.getVerifyCode( phoneNo, LiuhaiziApp.mUser.accessToken );
					}
				else
					{
						getVerifyCodeUrl = UrlContainer.postUnbindVerifyCode( phoneNo, LiuhaiziApp.mUser.accessToken );
					}
				httpUtils.send( HttpRequest.HttpMethod.POST, getVerifyCodeUrl, new RequestCallBack<String>()
					{
						@Override
						public void onFailure(HttpException exception, String message)
							{
								AbToastUtil.showToast( VerifyPhoneActivity.this, getString( R.string.fail_send_verify_code ) );
							}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo)
							{
								CommonHttpResult result = null;
								try
									{
										// If parsing fails, result stays null and no message is
										// shown.
										result = JsonUtils.findMetaFromJson( responseInfo.result );
									}
								catch (Exception e)
									{
										e.printStackTrace();
									}
								if (result != null)
									{
										// Code 100001 shows the phoneHasBind message, 0 confirms
										// the send and starts the countdown, and any other code
										// shows the server's msg.
										if (result.code == 100001)
											{
												AbToastUtil.showToast( VerifyPhoneActivity.this,
														getString( R.string.phoneHasBind ) );
											}
										else if (result.code == 0)
											{
												AbToastUtil.showToast( VerifyPhoneActivity.this,
														getString( R.string.success_send_verify_code ) );
												// The countdown starts only after the server accepts
												// the send, not when the button is clicked.
												countDown();
											}
										else
											{
												AbToastUtil.showToast( VerifyPhoneActivity.this, result.msg );
											}
									}
							}
					} );
			}

		/**
		 * 验证验证码
		 * 
		 * @param verifyCode
		 */
		private void excuteVerify(String verifyCode)
			{
				if (isFirstBindPhoneNo)
					{
						HttpUtils httpUtils = new HttpUtils();
						RequestParams params = new RequestParams();
						httpUtils.send( HttpRequest.HttpMethod.POST,
								UrlContainer.getVerifyConfirmCodeUrl( verifyCode, phoneNo,
										LiuhaiziApp.mUser.accessToken ), new RequestCallBack<String>()
									{
										@Override
										public void onStart()
											{
												super.onStart();
												// Shown when the request starts and dismissed in
												// both onFailure and onSuccess.
												loadingDialog.show();
											}

										@Override
										public void onFailure(HttpException exception, String message)
											{
												loadingDialog.dismiss();
												AbToastUtil.showToast( VerifyPhoneActivity.this,
														getString( R.string.failed_bind_phone_no ) );
											}

										@Override
										public void onSuccess(ResponseInfo<String> json)
											{
												loadingDialog.dismiss();
												CommonHttpResult result = null;
												try
													{
														result = JsonUtils.findMetaFromJson( json.result );
													}
												catch (Exception e)
													{
														e.printStackTrace();
													}
												/**
												 * 0:表示成功; 122222:验证失败
												 */
												if (result == null)
													{
														// A response that cannot be parsed is reported as a
														// failed bind.
														AbToastUtil.showToast( VerifyPhoneActivity.this,
																getString( R.string.failed_bind_phone_no ) );
													}
												else if (result.code == 122222)
													{
														AbToastUtil.showToast( VerifyPhoneActivity.this,
																getString( R.string.verify_failed ) );
													}
												else if (result.code == 0)
													{
														AbToastUtil.showToast( VerifyPhoneActivity.this,
																getString( R.string.success_bind_phone_no ) );
														// The new number is written into the global user and
														// saved through UserDataManager before the screen
														// closes.
														LiuhaiziApp.mUser.mobile = phoneNo;
														UserDataManager.updateUserData( LiuhaiziApp.mUser );
														// 第一次绑定手机号码，绑定成功后，整个界面即销毁。
														VerifyPhoneActivity.this.finish();
													}
												else
													{
														AbToastUtil.showToast( VerifyPhoneActivity.this, result.msg );
													}
											}
									} );
						/*
						 * 解绑手机号码
						 */
					}
				else
					{
						HttpUtils httpUtils = new HttpUtils();
						httpUtils.send( HttpRequest.HttpMethod.POST,
								UrlContainer.postVerifyUnbind( phoneNo, tvVerifyCode.getText().toString(),
										LiuhaiziApp.mUser.accessToken ), new RequestCallBack<String>()
									{
										@Override
										public void onLoading(long total, long current, boolean isUploading)
											{
												// In this request the dialog is shown from onLoading
												// instead of onStart.
												loadingDialog.show();
											}

										@Override
										public void onFailure(HttpException exception, String message)
											{
												loadingDialog.dismiss();
												AbToastUtil.showToast( VerifyPhoneActivity.this,
														getString( R.string.failed_bind_phone_no ) );
											}

										@Override
										public void onSuccess(ResponseInfo<String> json)
											{
												loadingDialog.dismiss();
												CommonHttpResult result = null;
												try
													{
														result = JsonUtils.findMetaFromJson( json.result );
													}
												catch (Exception e)
													{
														e.printStackTrace();
													}
												// Logs the parsed result, which prints as "null"
												// when parsing failed.
												DebugUtils.msg( String.valueOf( result ) );
												if (result == null)
													{
														AbToastUtil.showToast( VerifyPhoneActivity.this,
																getString( R.string.failed_bind_phone_no ) );
													}
												else if (result.code == 0)
													{
														User user = LiuhaiziApp.mUser;
														// After a successful unbind, the stored user's
														// number is cleared and saved, and the layout
														// switches to entering a new number.
														user.mobile = "";
														UserDataManager.updateUserData( user );
														changeUIToVerifyNewPhone();
													}
												else if (result.code == 122222)
													{
														AbToastUtil.showToast( VerifyPhoneActivity.this,
																getString( R.string.verify_failed ) );
													}
												else
													{
														AbToastUtil.showToast( VerifyPhoneActivity.this, result.msg );
													}

											}
									} );
					}
			}

		@Override
		public void onClick(View v)
			{
				// Only the top bar's left button is handled, and it goes through back() just like
				// the Back key.
				switch (v.getId())
					{
						case R.id.layout_left:
							back();
							break;

						default:
							break;
					}
			}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
			{
				// The Back key is consumed, so that in step two it returns to step one instead of
				// closing the screen.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						back();
						return true;
					}
				return super.onKeyDown( keyCode, event );
			}

		private void back()
			{
				// In step two, going back restores step one; in step one, it closes the screen.
				if (mStep == VERIFY_NEW_PHONE)
					{
						changeUIToVerifyOldPhone();
					}
				else
					{
						finish();
					}
			}
	}
