/*
 * Looks up display text by integer index in static string arrays, picking the US English,
 * Traditional Chinese or default Chinese table from a static locale that starts as Locale.CHINA.
 */
package iflb;

import java.util.Locale;

public class LocaleStrings {
	private static Locale locale = Locale.CHINA;
	
	public static String getString(int strID) {
		String[] strings = ChineseStrings.strings;
		if (locale.equals(Locale.US)) strings = EnglishStrings.strings;
		else if (locale.equals(Locale.TRADITIONAL_CHINESE)) strings = TraditionalChineseStrings.strings;
		
		// Index 0 is rejected here, unlike in getLabel, so getString(0) or any out-of-range id
		// returns label 1 instead.
		if (strID > 0 && strID < strings.length) return strings[strID];
		else return getLabel(1);
	}
	
	public static String getLabel(int labelID) {
		String[] labels = ChineseStrings.labels;
		if (locale.equals(Locale.US)) labels = EnglishStrings.labels;
		else if (locale.equals(Locale.TRADITIONAL_CHINESE)) labels = TraditionalChineseStrings.labels;
		
		if (labelID >= 0 && labelID < labels.length) return labels[labelID];
		else return "";
	}
}
