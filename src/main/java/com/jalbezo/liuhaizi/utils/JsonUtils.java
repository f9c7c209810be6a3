/*
 * Pulls the "meta" object out of a JSON reply and binds it to CommonHttpResult by serializing it
 * back to text and parsing that with fastjson.
 */
package com.jalbezo.liuhaizi.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalbezo.liuhaizi.model.CommonHttpResult;

public class JsonUtils {


    public static CommonHttpResult findMetaFromJson(String json){

        DebugUtils.msg("the json string = " + json);
        JSONObject object = JSON.parseObject(json);
        JSONObject metaJSONObject = object.getJSONObject("meta");

        return JSON.parseObject(metaJSONObject.toString(),CommonHttpResult.class);
    }
}
