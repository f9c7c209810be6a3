/*
 * Turns an xUtils string response into a typed object. The constructor reads T from the subclass's
 * generic superclass, and onSuccess parses the body into that class with fastjson before calling
 * onSuccess(T). A parse failure still delivers null to onSuccess(T). Before that, if the body
 * contains "code":10000 while logged in, the user is logged out and needLogin is called.
 */
package com.jalbezo.liuhaizi.http;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.UserDataManager;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * httpUtils回调类 </br>
 * 将回调内容转化为json
 * 
 * @param <T>
 */
public abstract class RequestCallBackForJson<T> extends RequestCallBack<String> {

    private final Class<T> entityClass;

    /**
     * Needs a direct subclass with a concrete type argument: new
     * RequestCallBackForJson<OrdersResult>() {} yields OrdersResult. A raw subclass makes the cast
     * to ParameterizedType throw.
     */
    protected RequestCallBackForJson() {
        super();
        // Get the entity class that the concrete implementation uses
        Type type = getClass().getGenericSuperclass();
        ParameterizedType parameterizedType = (ParameterizedType) type;
        entityClass = (Class<T>) parameterizedType.getActualTypeArguments()[0];
    }

    @Override
    public void onSuccess(ResponseInfo<String> responseInfo) {
        String resultStr = responseInfo.result;
        DebugUtils.msg("resultStr = " + resultStr);
        Object o = null;
        String errorString = "\"code\":10000";
        try {
            o = JSON.parseObject(resultStr, entityClass);
        } catch (Exception e) {
            e.printStackTrace();
            if (resultStr.contains(errorString) && LiuhaiziApp.isLogined) {
                UserDataManager.logout();
                needLogin();
            }
        }

        onSuccess((T) o);
    }

    /**
     * 结果为要求登录时的回调
     */
    public void needLogin() {
        
    }

    public abstract void onSuccess(T result);
}
