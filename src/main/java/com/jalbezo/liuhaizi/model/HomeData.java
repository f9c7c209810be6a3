/*
 * Home screen payload grouping banners, menu entries, a Merchandise list and a promote string.
 * Banner and Menu are inner classes, and Banner nests a Parameter holding an id and a url;
 * toString on each level lets the whole tree print in one call.
 */
package com.jalbezo.liuhaizi.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class HomeData {

	public List<Banner> banners;

	public List<Menu> menus;

	/**
	 * Printed under the label guess in toString.
	 */
	public List<Merchandise> guesses;
	
	public String promote;		//项目促销期自愿

	public class Banner {
		public String title;
		@JSONField(name = "pic_url")
		public String pictureUrl;
		public String type;
		/**
		 * Kept as a string; if sorted as text, 10 would come before 9.
		 */
		public String order;
		public Parameter parameter;
		public String enabled;		//是否有效，1有效，0无效
		@JSONField(name = "city_code")
		public String cityCode;
		@JSONField(name = "deleted_at")
		public String deletedAt;	//删除时间
		@JSONField(name = "created_at")
		public String createdAt;	//创建时间
		@JSONField(name = "updated_at")
		public String updatedAt;	//升级时间
		
		public class Parameter {
			public String id;
			public String url;
			
			/**
			 * Prints only id and leaves url out.
			 */
			@Override
			public String toString() {
				return "Parameter [id=" + id + "]";
			}
			
		}

		@Override
		public String toString() {
			return "Banner [title=" + title + ", pictureUrl=" + pictureUrl
					+ ", type=" + type + ", parameter=" + parameter
					+ ", enabled=" + enabled + ", order=" + order
					+ ", cityCode=" + cityCode + ", deletedAt=" + deletedAt
					+ ", createdAt=" + createdAt + ", updatedAt=" + updatedAt
					+ "]";
		}
	}

	public class Menu {
		public String id;
		public String icon;
		public String name;
		public String type;
		public String url;
		
		/**
		 * Leaves url out of the printed form.
		 */
		@Override
		public String toString() {
			return "Menu [icon=" + icon + ", type=" + type + ", name=" + name
					+ ", id=" + id + "]";
		}
	}

	@Override
	public String toString() {
		return "HomeData [banners=" + banners + ", menus=" + menus
				+ ", guess=" + guesses + "]";
	}
	
}
