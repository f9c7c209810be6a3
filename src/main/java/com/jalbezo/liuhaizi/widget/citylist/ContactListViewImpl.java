/*
 * Lets the fast scroller show only outside search mode, by remembering the requested setting
 * separately from the one passed to ListView. For example, enabling fast scroll and then entering
 * search mode turns it off, and leaving search mode turns it back on.
 */
package com.jalbezo.liuhaizi.widget.citylist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 城市列表。快速滚动条按拼音首字母分组(适配器实现 SectionIndexer)，搜索结果不分组，不显示快速滚动条。
 */
public class ContactListViewImpl extends ListView {

	/**
	 * Both flags are combined each time either one changes, so the two setters can be called in
	 * any order.
	 */
	private boolean inSearchMode;
	private boolean fastScrollEnabled;

	public ContactListViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setFastScrollEnabled(boolean enabled) {
		fastScrollEnabled = enabled;
		super.setFastScrollEnabled(enabled && !inSearchMode);
	}

	public void setInSearchMode(boolean isInSearchMode) {
		inSearchMode = isInSearchMode;
		super.setFastScrollEnabled(fastScrollEnabled && !inSearchMode);
	}
}
