/*
 * Loads a two-column table of keys and texts, chosen by language code and a set of per-applet
 * flags, and translates keys through it. Translation fills the %1 to %4 placeholders and expands
 * [[...]] segments piece by piece. set(String) picks the table via getResMsg and hands it to
 * set(String[][]), which rebuilds the instance map, a reverse text-to-key map and a static map
 * that every instance shares and that the static T reads. Because the flags start false, a flag
 * setter changes lookups only after the next set(String) or tLang call. The constructor also
 * builds HTML-wrapped language names by translating the bare language codes.
 */
package com.zalrilio.feapp.ui;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class RS implements RSInterface {
	private static Logger log = Logger.getLogger("RS");
	public static final String ENGLISH = "en";
	public static final String ENGLISH_FX = "enfx";
	public static final String CHINESE_TRADITIONAL = "zh_TW";
	public static final String CHINESE_SIMPILIED = "zh_GB";
	public static final String JAPANESE = "ja";
	public static final String KOREAN = "kr";
	public static final String JAPANESE_DOWJONES = "jpdj";
	public static final String JAPANESE_SEARCHINA = "jpsc";
	public static final String JAPANESE_DJSC = "jpdjsc";
	public static final String HUNGARIAN = "hu";
	public static final String RUSSIAN = "ru";
	public static final String ARABIC = "ar";
	public static final String INDONESIA = "id";
	public static final String FRENCH = "fr";
	/**
	 * getResMsg reads these product flags to pick an applet-specific table, while
	 * isCCIBiTradingFX, isKingsway, isV8 and isDv instead make getCustomValueByAppletTitle
	 * redirect the currency keys.
	 */
	private boolean isHorizon = false;
	private boolean isAyers = false;
	private boolean isHorizonCFD = false;
	private boolean isCityTrader2 = false;
	private boolean isCCIBiTradingFX = false;
	private boolean isCocus = false;
	private boolean isKingsway = false;
	private boolean isV8 = false;
	private boolean isDv = false;
	private boolean isWinnerCap = false;
	private boolean isiStateTrader = false;	
	private boolean isTradeSquare = false;
	private boolean isAA = false;
	private boolean isHPI = false;

	/**
	 * Maps each key to the text shown for this instance; either set overload refills it, and t and
	 * _t read it.
	 */
	private HashMap<String, String> map;
	/**
	 * Maps the table's raw text back to its key for getKey; when two keys share a text, the key
	 * loaded last is kept.
	 */
	private HashMap<String, String> reverseMap;
	/**
	 * All instances share this map, and every set call replaces its contents, so T sees only the
	 * table that any instance loaded most recently.
	 */
	private static HashMap<String, String> staticMap = new HashMap<String, String>();

	/**
	 * These plain defaults are always overwritten by the constructor with HTML built from the
	 * loaded table.
	 */
	private String sLangArabic_html = "Arabic";
	private String sLangEnglish_html = "English";
	private String sLangChineseTrad_html = "Traditional Chinese";
	private String sLangChineseSimp_html = "Simplified Chinese";
	private String sLangJapanese_html = "Japanese";
	private String sLangKorean_html = "Korean";
	private String sLangFrench_html = "French";
	private String sLangIndonesia_html = "Indonesia";
	private String sLangRussian_html = "Russian";
	private String sLangHungarian_html = "Hungarian";

	public String languageCode = "";

    
	/**
	 * The maps must exist before set runs, and set must run before the HTML labels, because t
	 * reads the freshly loaded map; all flags are still false here, so the default table for the
	 * language is loaded.
	 */
	public RS(String langCode) {
		this.languageCode = langCode;

		map = new HashMap<String, String>();
		reverseMap = new HashMap<String, String>();

		set(langCode);

		// Each label wraps the translation of the bare language code in a font tag; a code missing
		// from the table shows as the code itself, for example "fr".
		sLangArabic_html = "<html><font FACE=Verdana>"
				+ t("ar") + "</font><html>";
		sLangEnglish_html = "<html><font FACE=Verdana>"
				+ t("en") + "</font><html>";
					// The font lists name typefaces in order of preference, and both Chinese
					// variants use the same list.
					sLangChineseTrad_html = "<html><font FACE='MingLiU,SimSun,細明體,SimHei'>"
								+ t("zh_TW") + "</font><html>";
					sLangChineseSimp_html = "<html><font FACE='MingLiU,SimSun,細明體,SimHei'>"
								+ t("zh_GB") + "</font><html>";
		sLangJapanese_html = "<html><font FACE='MS Mincho,MS Gothic,MingLiU,SimSun,細明體,SimHei'>"
				+ t("ja") + "</font><html>";
		sLangKorean_html = "<html><font FACE=Gulim>"
				+ t("kr") + "</font><html>";
		sLangIndonesia_html = "<html><font FACE=Verdana>"
				+ t("id") + "</font><html>";
		sLangFrench_html = "<html><font FACE=Verdana>"
				+ t("fr") + "</font><html>";
		sLangRussian_html = "<html><font FACE=Verdana>"
				+ t("ru") + "</font><html>";
		sLangHungarian_html = "<html><font FACE=Verdana>"
				+ t("hu") + "</font><html>";
	}

	public String getHTMLArabic() {
		return sLangArabic_html;
	}

	public String getHTMLEnglish() {
		return sLangEnglish_html;
	}

	public String getHTMLChineseTraditional() {
		return sLangChineseTrad_html;
	}

	public String getHTMLChinseSimplified() {
		return sLangChineseSimp_html;
	}

	public String getHTMLJapanese() {
		return sLangJapanese_html;
	}

	public String getHTMLKorean() {
		return sLangKorean_html;
	}

	public String getHTMLIndonesia() {
		return sLangIndonesia_html;
	}

	public String getHTMLFrench() {
		return sLangFrench_html;
	}

	public String getHTMLRussian() {
		return sLangRussian_html;
	}

	public String getHTMLHungarian() {
		return sLangHungarian_html;
	}
	
	public void setIsAyers(boolean b) {
		this.isAyers = b;
	}
	
	public void setIsHorizon(boolean b) {
		this.isHorizon = b;
	}

	public void setIsHorizonCFD(boolean b) {
		this.isHorizonCFD = b;
	}

	public void setIsCityTrader2(boolean b) {
		this.isCityTrader2 = b;
	}

	public void setIsCCIBiTradingFX(boolean b) {
		this.isCCIBiTradingFX = b;
	}

	public void setIsCocus(boolean b) {
		this.isCocus = b;
	}

	public void setIsKingsway(boolean b) {
		this.isKingsway = b;
	}

	public void setIsV8(boolean b) {
		this.isV8 = b;
	}

	public void setIsDv(boolean b) {
		this.isDv = b;
	}

	public void setIsWinnerCap(boolean b) {
		this.isWinnerCap = b;
	}

	public void setIsiStateTrader(boolean b) {
		this.isiStateTrader = b;
	}

	public void setIsTradeSquare(boolean b) {
		this.isTradeSquare = b;
	}

	public void setIsAA(boolean b) {
		this.isAA = b;
	}

	public void setIsHPI(boolean b) {
		this.isHPI = b;
	}
	
	/**
	 * Call this again after changing any flag, because the table is chosen only here and in tLang.
	 */
	public void set(String langCode) {
		this.languageCode = langCode;

		String[][] res_list = getResMsg(langCode);
		set(res_list);
	}

	/**
	 * Flags are tested in a fixed order, so the first true one wins: with both isHorizon and
	 * isAyers set, English yields ResMsgHorizonE_en. Japanese ignores the flags, and any other
	 * code not handled here, such as enfx or ru, gets the default English table.
	 */
	private String[][] getResMsg(String langCode) {
		if (langCode.equals(RS.ENGLISH)) {
			return isHorizon ? ResMsgHorizonE_en.MSGS
					: isCocus ? ResMsgCocusE_en.MSGS
						: isWinnerCap? ResMsgWinnerE_en.MSGS
							: isiStateTrader ? ResMsgiStateTraderE_en.MSGS 
								: isTradeSquare? ResMsgHorizonE_en.MSGS
									: isAyers? ResMsgAyers_en.MSGS
										: isAA ? ResMsgHorizonE_en.MSGS
												: isHPI ? ResMsgHorizonE_en.MSGS 
														: ResMsgE.MSGS;
		} else if (langCode.equals(RS.CHINESE_TRADITIONAL)) {
			return isHorizon ? ResMsgHorizonE_zh_TW.MSGS
					: isCocus ? ResMsgCocusE_zh_TW.MSGS
						: isWinnerCap ? ResMsgWinnerE_zh_TW.MSGS
							: isiStateTrader ? ResMsgiStateTraderE_zh_TW.MSGS 
								: isTradeSquare? ResMsgHorizonE_zh_TW.MSGS
									: isAyers? ResMsgAyers_zh_TW.MSGS
											: isAA ? ResMsgHorizonE_zh_TW.MSGS
													: isHPI ? ResMsgHorizonE_zh_TW.MSGS 
															: ResMsgE_zh_TW.MSGS;
		} else if (langCode.equals(RS.CHINESE_SIMPILIED)) {
			return isHorizon ? ResMsgHorizonE_zh_GB.MSGS
					: isCocus ? ResMsgCocusE_zh_GB.MSGS
						: isWinnerCap ? ResMsgWinnerE_zh_GB.MSGS
							: isiStateTrader ? ResMsgiStateTraderE_zh_GB.MSGS 
								: isTradeSquare ? ResMsgHorizonE_zh_GB.MSGS
									: isAyers ? ResMsgAyers_zh_GB.MSGS
											: isAA ? ResMsgHorizonE_zh_GB.MSGS
													: isHPI ? ResMsgHorizonE_zh_GB.MSGS 
														: ResMsgE_zh_GB.MSGS;
		} else if (langCode.equals(RS.JAPANESE)) {
			return ResMsgHorizonE_ja.MSGS;
		} else {
			// English, English FX ...
			return ResMsgE.MSGS;
		}
	}

	/**
	 * Scans from the last row backwards, so when a key appears twice the later row wins; returns
	 * sDefaultVal when the key is absent.
	 */
	private String getValueByKey(String sKey, String[][] msg, String sDefaultVal) {
		String sVal = sDefaultVal;

		int total = msg.length;
		for (int i = total; i > 0; i--) {
			if (msg[i - 1][0].equals(sKey)) {
				sVal = msg[i - 1][1];

				break;
			}
		}

		return sVal;
	}

	/**
	 * Returns sDefaultVal unchanged unless one of the four redirect flags is set and the key is a
	 * currency key; in that case it substitutes the product text from the same table.
	 */
	private String getCustomValueByAppletTitle(String sKey, String[][] msg,
			String sDefaultVal) {
		String sVal = sDefaultVal;

		// For some applets, currency keys take the product texts
		if (this.isCCIBiTradingFX || this.isKingsway || this.isV8 || this.isDv) {
			if (sKey.equals("Curr.") || sKey.equals("Curr.")
					|| sKey.equals("Currency")) {
				sVal = getValueByKey("Product", msg, sDefaultVal);
			} else if (sKey.equals("Val_Select_Currency.")) {
				sVal = getValueByKey("Val_Select_Product", msg, sDefaultVal);
			}
		}

		return sVal;
	}

	/**
	 * Each row must hold at least two entries, key then text. map stores the possibly redirected
	 * text, while reverseMap keys on the raw text, so getKey expects the table's own text rather
	 * than the substituted one.
	 */
	public void set(String[][] msg) {
		map.clear();
		reverseMap.clear();
		for (int i = 0; i < msg.length; i++) {
			String key = msg[i][0];
			String value = getCustomValueByAppletTitle(key, msg, msg[i][1]);
			String revValue = msg[i][1];

			map.put(key, value);

			if (log.isLoggable(Level.FINE)) {
				log.fine("Loading " + key + " = " + value);
			}

			// If two keys point to the same value, only the last key is kept.
			// If no key found, getKey returns the value itself
			reverseMap.put(revValue, key);
		}

		// Update static map
		staticMap.clear();
		staticMap.putAll(map);
	}

	/**
	 * Loads straight from the bundle with no currency redirection; getString throws if a bundle
	 * value is not a string.
	 */
	public void set(ResourceBundle res) {
		map.clear();
		reverseMap.clear();
		Enumeration e = res.getKeys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String value = res.getString(key);

			if (log.isLoggable(Level.FINE)) {
				log.fine("Loading " + key + " = " + value);
			}
			map.put(key, value);
			reverseMap.put(value, key);
		}

		// Update static map
		staticMap.clear();
		staticMap.putAll(map);
	}

	public String getLangCode() {
		return languageCode;
	}

	/**
	 * Looks up one key in another language's table without touching map or staticMap, choosing the
	 * table from the current flags on every call. Unlike getValueByKey, it stops at the first
	 * matching row, and it returns the key itself when the key is absent.
	 */
	public String tLang(String lang, String key) {
		String[][] msg = getResMsg(lang);

		int total = msg.length;
		String result = null;
		for (int i = 0; i < total; i++) {
			String key_ = msg[i][0];
			String value = getCustomValueByAppletTitle(key_, msg, msg[i][1]);
			if (key_.equals(key)) {
				result = value;

				break;
			}
		}

		if (result == null) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Resource not found, key: '" + key + "'");
			}
		} else {
			key = result;
		}

		return key;
	}

	public String t(String key) {
		return t(key, null, null, null, null);
	}
	
	public String t(String key, String param1) {
		return t(key, param1, null, null, null);
	}

	public String t(String key, String param1, String param2) {
		return t(key, param1, param2, null, null);
	}


	public String t(String key, String param1, String param2, String param3) {
		return t(key, param1, param2, param3, null);
	}

	/**
	 * The text before, between and after [[...]] groups is translated as separate keys and joined,
	 * and each piece receives the same parameters. Example: "Total [[Qty]]: %1" with param1 "5"
	 * becomes _t("Total ") + _t("Qty") + _t(": %1"), and the last piece, if untranslated, gives ":
	 * 5".
	 */
	public String t(String key, String param1, String param2, String param3, String param4) {

		int idx1 = -1;
		int idx2 = -1;
		int pidx2 = -1;
		int key_length = -1;
		StringBuffer ret = new StringBuffer(key.length());

		String sTmp = "";

		idx1 = key.indexOf("[[");
		idx2 = key.indexOf("]]");
		
		// Without a well-ordered pair of [[ and ]], as in "]] x [[", the whole string is treated
		// as one key.
		if (idx1 == -1 || idx2 == -1 || idx2 <= idx1) {
			// no multiple keys, translate the whole key
			ret.append(_t(key, param1, param2, param3, param4));
		} else {
			key_length = key.length();

			sTmp = key.substring(0, idx1);
			// don't even call _t method when sTmp is empty
			if (sTmp.length() > 0)
				ret.append(_t(sTmp, param1, param2, param3, param4));

			// translate each [[...]] key and the text following it
			while (idx1 != -1 && idx2 != -1 && idx2 > idx1) {
				ret.append(_t(key.substring(idx1 + 2, idx2), param1, param2,
						param3, param4));

				// pidx2 marks the end of the current group; the next search starts from the old
				// idx2, and the trailing text runs up to the next [[ or to the end of the key.
				pidx2 = idx2 + 2;
				idx1 = key.indexOf("[[", idx2);
				idx2 = key.indexOf("]]", idx1);

				if (pidx2 < key_length) {
					sTmp = key.substring(pidx2, (idx1 != -1 && idx2 != -1) ? idx1
							: key_length);
					if (sTmp.length() > 0)
						ret.append(_t(sTmp, param1, param2, param3, param4));
				}
			}			
		}

		return ret.toString();
	}

	/**
	 * A plain lookup with no placeholder handling, returning the key itself when it is absent.
	 */
	public String _t(String key) {
		String msg = map.get(key);

		if (msg == null) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Resource not found, key: '" + key + "'");
			}
		} else {
			key = msg;
		}

		return key;
	}

	/**
	 * An unknown key is used as its own template, so placeholders in raw text are still filled.
	 */
	public String _t(String key, String param1, String param2, String param3,
			String param4) {
		String msg = map.get(key);
		
		if (msg == null) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Resource not found, key: '" + key + "'");
			}
			msg = key;
		}

		// replaceAll treats %1 as a regex, and quoteReplacement keeps any $ or \ in a parameter
		// literal. Replacements run in order, so a param1 containing %2 is itself replaced by
		// param2.
		if (param1 != null)
			msg = msg.replaceAll("%1", Matcher.quoteReplacement(param1));
		if (param2 != null)
			msg = msg.replaceAll("%2", Matcher.quoteReplacement(param2));
		if (param3 != null)
			msg = msg.replaceAll("%3", Matcher.quoteReplacement(param3));
		if (param4 != null)
			msg = msg.replaceAll("%4", Matcher.quoteReplacement(param4));

		return msg;
	}

	/**
	 * Falls back to the input, so an untranslated string maps to itself.
	 */
	public String getKey(String value) {
		String key = reverseMap.get(value);
		return (key != null) ? key : value;
	}

	/**
	 * Looks up staticMap; until some instance has loaded a table, it returns every key unchanged.
	 */
	public static String T(String key) {
		String msg = staticMap.get(key);

		if (msg == null) {
			if (log.isLoggable(Level.FINE)) {
				log.fine("Resource not found, key: '" + key + "'");
			}
		} else {
			key = msg;
		}

		return key;
	}
}
