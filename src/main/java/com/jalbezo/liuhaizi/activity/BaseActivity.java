/*
 * Base class for the app's activities. It starts push handling in onCreate, reports resume and
 * pause to MobclickAgent, and manages an optional loading view and an optional network-error view.
 * The loading view is set only through setLoading, while the error view is looked up by id in each
 * onResume. So showNetworkError shows nothing before the first onResume, or on layouts without
 * that id. Tapping the error view calls the retry callback if one was registered.
 */
package com.jalbezo.liuhaizi.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.callback.NetworkErrorCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * This is simple base activity class which inherits from
 * {@link FragmentActivity}
 * 
 *
 */
public class BaseActivity extends FragmentActivity {
	View loadingView;
	View networkErrorView;
	NetworkErrorCallback networkCallback;
	
	/**
	 * Shared by all subclasses. It finishes whichever Activity owns the tapped view, so it may
	 * only be set on views whose context is an Activity.
	 */
	static View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((Activity) v.getContext()).finish();
		}
	};
	
	protected void initTopBar(){
		View layoutLeft=findViewById(R.id.layout_left);
		if (layoutLeft != null){
			layoutLeft.setVisibility(View.VISIBLE);
			layoutLeft.setOnClickListener(onBackClickListener);
		}
		
	}
	
	 /**
	  * The error view is hidden only when a loading view exists, because both calls sit inside the
	  * null check.
	  */
	 protected void showLoading() {  
	        if (loadingView != null) {  
	            loadingView.setVisibility(View.VISIBLE);  
	            hideNetworkError();
	        }  
	    }  
	  
	    protected void hideLoading() {  
	        if (loadingView != null) {  
	            loadingView.setVisibility(View.GONE);  
	        }  
	    }  

        protected void setLoading(View loadview){
            loadingView = loadview;
        }
	    
	    protected void showNetworkError() {  
	        if (networkErrorView != null) {  
	            networkErrorView.setVisibility(View.VISIBLE);  
	        }  
	        // Called outside the null check, so the loading view is hidden even when the layout
	        // has no error view.
	        hideLoading();
	    }  
	      
	    protected void hideNetworkError() {  
	        if (networkErrorView != null) {  
	            networkErrorView.setVisibility(View.GONE);  
	        }  
	    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The lookup runs after the subclass has set its content view in onCreate, and the click
		// listener is attached again on every resume.
		networkErrorView = findViewById(R.id.network_error);
        if (networkErrorView != null) {
            networkErrorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
					if(networkCallback != null)
					networkCallback.onNetworkErrorRetry();
                }
            });
        }
	}
	
	public void setNetworkErrorRetryCallback(NetworkErrorCallback networkRetryCallback) {
		networkCallback = networkRetryCallback;
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	

}
