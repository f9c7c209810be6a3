/*
 * JSON model for city data: a config block, the full city list, and hot cities read from
 * "hot_cities".
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class CityD {
    public Config config;
    public List<City> cities;
    @JSONField(name="hot_cities")
    public List<HotCity> hotCities;

    public class Config{
        @JSONField(name="city_code")
        public int cityCode;
        @JSONField(name="city_name")
        public String cityName;
        @JSONField(name="show_list")
        public boolean showList;
    }

    public class City{
        public String id;
        public String name;
        public String premier;
    }

    public class HotCity{
        public String id;
        public String name;
    }
}
