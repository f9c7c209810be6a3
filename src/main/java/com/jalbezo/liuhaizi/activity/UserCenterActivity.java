/*
 * Shows the user center screen, switching between a logged-out layout and a logged-in layout.
 * onResume reads the login flag and the user held in LiuhaiziApp each time the screen comes back
 * to the front. A result from LoginActivity fills the logged-in layout directly from the User it
 * returns. Click handlers named in the layout open the review, favorite and wallet screens only
 * while the user is logged in, and otherwise show a login hint.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.model.User;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.widget.RoundedImageView;

public class UserCenterActivity extends BaseActivity
	{

		/**
		 * Shown while no user is logged in; onResume and chageLoginState swap it with loginedView.
		 */
		View noLoginView;

		View loginedView;

		RoundedImageView ivUserAvatar;

		TextView tvUserName;

		TextView tvUserCity;

		TextView tvCommentNum;

		TextView tvFavNum;

		TextView tvCommentTitle;

		TextView tvFavTitle;

		@Override
		protected void onCreate(Bundle savedInstanceState)
			{
				super.onCreate( savedInstanceState );
				// initUI must run after setContentView, because the views it looks up come from
				// this layout and every later method uses those fields.
				setContentView( R.layout.activity_user_center );
				initUI();
				// The city is read from GpsUtils only when the screen is created, not on each
				// resume.
				setCurrentcity();
			}

		private void setCurrentcity()
			{
				// 获取定位城市
				tvUserCity.setText( GpsUtils.getCurrentCity() );

			}

		private void initUI()
			{
				noLoginView = findViewById( R.id.not_login );
				loginedView = findViewById( R.id.logined );
				ivUserAvatar = (RoundedImageView)findViewById( R.id.my_user_head );
				tvUserName = (TextView)findViewById( R.id.my_user_name );
				tvUserCity = (TextView)findViewById( R.id.my_user_city );
				tvCommentTitle = (TextView)findViewById( R.id.tvCommentTitle );
				tvCommentNum = (TextView)findViewById( R.id.tvCommentNum );
				tvFavTitle = (TextView)findViewById( R.id.tvFavTitle );
				tvFavNum = (TextView)findViewById( R.id.tvFavNum );
			}

		@Override
		protected void onResume()
			{
				super.onResume();
				// Both checks are needed, because the flag alone does not guarantee a User to read
				// the name, avatar and counts from.
				if (LiuhaiziApp.isLogined && LiuhaiziApp.mUser != null)
					{
						chageLoginState( LiuhaiziApp.mUser );
					}
				else
					{
						noLoginView.setVisibility( View.VISIBLE );
						loginedView.setVisibility( View.INVISIBLE );
						// When logged out, the comment and favorite titles turn gray and their
						// counts are removed from the layout; chageLoginState undoes all four
						// changes.
						tvCommentTitle.setTextColor( getResources().getColor( R.color.gray_white ) );
						tvCommentNum.setVisibility( View.GONE );
						tvFavTitle.setTextColor( getResources().getColor( R.color.gray_white ) );
						tvFavNum.setVisibility( View.GONE );
					}
			}

		public void onLoginClick(View v)
			{
				login();
			}

		private void login()
			{
				// Request code 20 must match the check in onActivityResult, or the returned user
				// is ignored.
				CommonUtils.launchActivityForResult( this, LoginActivity.class, 20 );
			}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data)
			{
				// A cancelled login, or a result without data, leaves the screen as onResume last
				// set it.
				if (requestCode == 20 && resultCode == RESULT_OK && data != null)
					{
						// The User comes from the result's "intent_key_user" extra, not from
						// LiuhaiziApp.
						User user = (User)data.getSerializableExtra( "intent_key_user" );
						chageLoginState( user );
					}
			}

		private void chageLoginState(User user)
			{
				noLoginView.setVisibility( View.INVISIBLE );
				loginedView.setVisibility( View.VISIBLE );
				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading( R.color.transparent ).build();
				// The transparent placeholder keeps the avatar blank until the image at
				// user.avatar has loaded.
				ImageLoader.getInstance().displayImage( user.avatar, ivUserAvatar, options );
				tvUserName.setText( user.userName );
				tvCommentTitle.setTextColor( getResources().getColor( R.color.black ) );
				tvCommentNum.setVisibility( View.VISIBLE );
				// Empty or null counts show as "0"; for example, a comment_num of "" shows "0",
				// while "12" shows "12".
				tvCommentNum.setText( TextUtils.isEmpty( user.comment_num ) ? "0" : user.comment_num );
				tvFavTitle.setTextColor( getResources().getColor( R.color.black ) );
				tvFavNum.setVisibility( View.VISIBLE );
				tvFavNum.setText( TextUtils.isEmpty( user.favorite_num ) ? "0" : user.favorite_num );
			}

		public void onUserHeadClick(View v)
			{
				// Opens the user info screen whether or not anyone is logged in.
				Intent userInfoIntent = new Intent( this, UserInfoActivity.class );
				startActivity( userInfoIntent );
			}

		public void onMyReviewClick(View v)
			{
				// Only the flag is checked here, unlike onResume, which also requires a User.
				if (LiuhaiziApp.isLogined)
					{
						CommonUtils.launchActivity( this, MyReviewActivity.class );
					}
				else
					{
						AbToastUtil.showToast( this, R.string.my_login_hint );
					}

			}

		public void onMyFavoriteClick(View v)
			{
				if (LiuhaiziApp.isLogined)
					{
						CommonUtils.launchActivity( this, MyFavoriteActivity.class );
					}
				else
					{
						AbToastUtil.showToast( this, R.string.my_login_hint );
					}

			}

		public void onWalletClick(View v)
			{
				if (LiuhaiziApp.isLogined)
					{
						CommonUtils.launchActivity( this, MyWalletActivity.class );
					}
				else
					{
						AbToastUtil.showToast( this, R.string.my_login_hint );
					}

			}

		public void onRecentViewClick(View v)
			{
				// Shows a fixed text only; no screen is opened.
				AbToastUtil.showToast( this, "onRecentReviewClick" );
			}

		public void onSettingsClick(View v)
			{
				CommonUtils.launchActivity( this, SettingsActivity.class );
			}

		public void onRecommentAppClick(View v)
			{
				// Like the recent-view click, this only shows a fixed text.
				AbToastUtil.showToast( this, "onRecommentAppClick" );
			}

	}
