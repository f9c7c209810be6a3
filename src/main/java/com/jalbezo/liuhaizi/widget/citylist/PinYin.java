/*
 * Turns a string into uppercase, toneless pinyin, one character at a time, with no separators.
 * Each character is looked up with pinyin4j. A small table of city-name readings takes precedence
 * over the library's reading, and characters without pinyin are copied unchanged, so "A重" becomes
 * "ACHONG".
 */
package com.jalbezo.liuhaizi.widget.citylist;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉字转拼音
 */
public class PinYin {

	/** 城市名中的读音不是拼音库第一个读音的多音字，及其在城市名中的读音 */
	private static final String PLACE_CHARS = "都重长厦蚌六那";
	/**
	 * Parallel to PLACE_CHARS: the reading at index i belongs to the character at index i, so any
	 * added character needs its reading at the same position.
	 */
	private static final String[] PLACE_PINYINS = { "DU", "CHONG", "CHANG", "XIA", "BENG", "LU", "NA" };

	/**
	 * 全拼，大写，不带声调；多音字取城市名中的读音，否则取第一个读音，非汉字原样保留
	 */
	public static String getPinYin(String input) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as V, so the result stays in plain A–Z letters.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder sb = new StringBuilder();
		// A null input throws here; an empty input gives an empty string.
		for (char c : input.toCharArray()) {
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// If the format is rejected, pinyins stays null, and the character falls through
				// to the table or is copied as it is.
				e.printStackTrace();
			}
			// The table is checked before the library result, so for these characters the
			// library's readings are ignored.
			if (PLACE_CHARS.indexOf(c) >= 0) {
				sb.append(PLACE_PINYINS[PLACE_CHARS.indexOf(c)]);
			} else if (pinyins != null && pinyins.length > 0) {
				sb.append(pinyins[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
