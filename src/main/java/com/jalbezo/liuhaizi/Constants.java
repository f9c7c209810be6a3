/*
 * Intent extra keys and values shared by the screens, so that the launching and the result-reading
 * screens use the same strings.
 */
package com.jalbezo.liuhaizi;

/**
 * 界面之间传递的Intent extra键和取值
 */
public class Constants {

	public static final String CHOOSE_DATE_INTENT_EXTRA = "choose_date";

	public static final String CHOOSE_COUPON_INTENT_EXTRA = "choose_coupon";

	public static final String PHOTO_CHOOSEN_MODE = "photo_choosen_mode";

	public static final String PHOTO_CHOOSEN_MODE_MULTI = "photo_choosen_mode_multi";
}
