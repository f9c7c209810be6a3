/*
 * Shows a splash screen with the app version, waits three seconds, then opens WelcomeActivity on
 * the first launch or MainActivity after that. Meanwhile, if a network is available, it fetches
 * the city list over HTTP. On a zero result code it stores the city data in preferences and in
 * LiuhaiziApp, and sets current_city only when none is saved yet. A failed request or a non-zero
 * code removes current_city instead. onDestroy cancels the delayed launch task, so a closed splash
 * does not start another screen.
 */
package com.jalbezo.liuhaizi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.CityD;
import com.jalbezo.liuhaizi.model.CityResult;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;

/**
 * app中的第一。<br/>
 * 如果是第一次启动，则跳转到WelcomeActivity(程序介绍页面) <br/>
 * 否则跳转到主页面<br/>
 */
public class SplashActivity extends BaseActivity  {

	private static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * onCreate posts this task and onDestroy cancels it; removeCallbacks only matches this same
	 * instance.
	 */
	private Runnable delayTask;
	private Handler handler;
	
	TextView tvVersionInfo;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        tvVersionInfo = (TextView) findViewById(R.id.tvVersionInfo);
        
        // 获取设备信息
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        StringBuilder sb = new StringBuilder();
        sb.append("V " + LiuhaiziApp.versionName +"\n");
        tvVersionInfo.setText(sb.toString());
        
        delayTask = new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent();
				// 确定是否为第一次打开
				boolean isFirstOpen = ShareePrefUtil.getPreferenceBoolean("is_first_open", true);
				if (isFirstOpen) {
					// Cleared before starting the welcome page, so every later launch goes
					// straight to MainActivity.
					ShareePrefUtil.putPreferenceBoolean("is_first_open", false);
					i.setClass(SplashActivity.this,WelcomeActivity.class);
				} else {
						i.setClass(SplashActivity.this, MainActivity.class);
				}
				startActivity(i);
				// 移除可能存在的消息，避免内存泄露
				handler.removeCallbacks(this);
				finish();
			}
		};
		
		// 延时3秒跳转到对应的页面
		handler = new Handler();
		// 3*1000 gives a delay of 3000 ms.
		handler.postDelayed(delayTask, 3*1000);
		
		//请求城市列表数据
		requestCitysData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 页面关闭（如按返回键离开）后不再跳转
        handler.removeCallbacks(delayTask);
    }
    
    private void requestCitysData() {
    	// With no network the request is skipped and the saved city data stays as it was.
    	if(NetworkUtils.isNetworkAvalible(this) == false){
    		return;
    	}
    	
    	HttpUtils http = new HttpUtils();
		
		http.send(HttpRequest.HttpMethod.GET, UrlContainer.getCitysUrl(),
				new RequestCallBackForJson<CityResult>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(CityResult result) {
						
						// A null result or any non-zero meta.code falls through to the else branch
						// and is treated as a failure.
						if(result != null && result.meta.code == 0){
							
							CityD.Config config = result.data.config;
							// A current city that is already saved is kept, and only a missing one
							// is filled from the server config. cityCode becomes a string through
							// +"".
							if(ShareePrefUtil.preferenceContains("current_city") == false){
								
								GpsUtils.saveCurrentCityAndCode(config.cityName, config.cityCode+"");
							}
							
							//保存可用城市列表 供首页切换城市时查询
							LiuhaiziApp.mShowCityList = config.showList;
							
							//保存城市列表数据
							ShareePrefUtil.putPreferenceString("citys_data", JSON.toJSONString(result.data));
							
						}else{
							
							//非正常成功状态，移除偏好中的当前城市，后面再次打开app调用会在请求一次
							ShareePrefUtil.removePrefrenceKey("current_city");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						
						//非正常成功状态，移除偏好中的当前城市，后面再次打开app调用会在请求一次
						ShareePrefUtil.removePrefrenceKey("current_city");
					
					}
				});
    }
    
   
}
