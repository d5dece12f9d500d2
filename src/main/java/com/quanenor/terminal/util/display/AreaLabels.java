/*
 * Builds display and spoken text for numbered areas from static state. reloadSettings copies two
 * flags from TerminalSettings, and those flags decide whether a stored area name from
 * AppPreferences replaces the short localized area label or is appended to it. Area 255 always
 * gets an outside-the-map string. The label methods cap the whole text at 10 characters, while the
 * name methods cap only the stored name (4 by default). The list and join helpers build on them.
 * Until reloadSettings runs, both flags are false and only short labels appear.
 */
package com.quanenor.terminal.util.display;

import com.quanenor.terminal.R;
import com.quanenor.terminal.app.MyApplication;
import com.quanenor.terminal.types.KeyValue;
import com.quanenor.terminal.util.AppPreferences;
import com.quanenor.terminal.util.StringUtils;
import com.quanenor.terminal.util.TerminalSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AreaLabels {

	/**
	 * Set only by reloadSettings. When true and replaceWithAreaName is false, labelFor produces
	 * the label, a space and the stored name.
	 */
	private static boolean appendAreaName;
	/**
	 * Set only by reloadSettings. It is checked before appendAreaName, so replacement wins when
	 * both are on.
	 */
	private static boolean replaceWithAreaName;

	/**
	 * str must not be null. Strings at or under maxLen are returned as they are.
	 */
	private static String truncate(String str, int maxLen) {
		if (str.length() > maxLen) {
			return str.substring(0, maxLen);
		}
		return str;
	}

	public static String label(int areaNumber) {
		return labelFor(areaNumber, false, false);
	}

	/**
	 * onlyNumber swaps the localized short label for the bare digits. onlyName only stops a name
	 * from being appended; it does not stop replacement. An empty or null stored name leaves the
	 * label unchanged.
	 */
	public static String labelFor(int areaNumber, boolean onlyName, boolean onlyNumber) {
		String label = null;
		// 255 stands for "outside the map"
		if (areaNumber == 255) {
			return shortLabel(areaNumber);
		}
		label = onlyNumber ? Integer.toString(areaNumber) : shortLabel(areaNumber);
		if (replaceWithAreaName) {
			String name = AppPreferences.getAreaName(areaNumber);
			if(name!=null && !name.equals("")) {

				label = name;
			}
		}
		else if (appendAreaName && !onlyName) {
			String name = AppPreferences.getAreaName(areaNumber);
			if(name!=null && !name.equals("")) {
				label = label + " " + name;
			}
		}
		// The cap covers the whole result, so a name appended to the short label keeps only what
		// fits in 10 characters. A 15-character stored name used as a replacement keeps its first
		// 10.
		label = truncate(label, 10);
		return label;
	}

	/**
	 * Keys are area ids as strings and values are their labels. The outside entry uses key "255"
	 * and is added after sorting, so it always stays last.
	 */
	public static ArrayList<KeyValue> listAreas(boolean addOutside, boolean sort) {
		ArrayList<KeyValue> entries = new ArrayList<KeyValue>();
		KeyValue entry;
		for (Integer area: AppPreferences.getAreaIds()) {
			entry = new KeyValue(area.toString(), label(area));
			entries.add(entry);
		}
		if (sort) {
			Collections.sort(entries, new Comparator<KeyValue>() {
				@Override
				public int compare(KeyValue k1, KeyValue k2) {
					// Compares label strings lexicographically and case-sensitively, so with the
					// same prefix area 10 sorts before area 9.
					return k1.value.compareTo(k2.value);
				}
			});
		}
		if (addOutside) {
            entries.add(new KeyValue(Integer.toString(255),
                    MyApplication.getInstance().getString(R.string.outside_the_map_short)));
		}
		return entries;
	}

	public static String joinLabels(List<Integer> areaList) {
		return joinLabelsLimited(areaList, 0);
	}

	/**
	 * A limit of zero or less means no limit. With limit 2 and areas [3, 5, 8], only the labels of
	 * 3 and 5 are joined. An empty list returns "" before StringUtils is called.
	 */
	public static String joinLabelsLimited(List<Integer> areaList, int limit) {
		ArrayList<String> labels;
		String result;
		if (areaList.size() == 0) {
			return "";
		}
		labels = new ArrayList<String>();
		int count = 0;
		for (int area: areaList) {
			if (limit > 0 && count >= limit) {
				break;
			}
			labels.add(label(area));
			count++;
		}
		result = StringUtils.joinIterable(", ", labels, false);
		return result;
	}

	/**
	 * Because onlyName and onlyNumber are true, the spoken text is the bare number or, with
	 * replacement on, the stored name. It never has the localized prefix or an appended name, and
	 * it is still cut to 10 characters.
	 */
	public static String speakLabel(int areaNumber) {
		String label = null;
		if (areaNumber == 255) {
            label = MyApplication.getInstance().getString(R.string.outside_the_map_to_speak);
		}
		else {
			label = labelFor(areaNumber, true, true);
		}
		return label;
	}

	private static String shortLabel(int areaNumber) {
		return formatLabel(areaNumber, false);
	}

	/**
	 * Used by shortLabel without parentheses, and by nameWithLength for area 255.
	 */
	private static String formatLabel(int areaNumber, boolean parentheses) {
		String areaLabel = "";
		if (areaNumber == 255) {
            areaLabel = MyApplication.getInstance().getString(R.string.outside_the_map_short);
		}
		else {
            areaLabel = MyApplication.getInstance().getString(R.string.area_short) + areaNumber;
		}
		
		if (parentheses) {
			areaLabel = "("+areaLabel+")";
		}
		
		return areaLabel;
	}

	public static String nameOf(int areaNumber) {
		return nameWithOptions(areaNumber, false, false);
	}

	public static String nameWithOptions(int areaNumber, boolean onlyNumber, boolean parentheses) {
		return nameWithLength(areaNumber, onlyNumber, parentheses, 4);
	}

	/**
	 * Unlike labelFor, only the stored name is cut, to maxNameLength, and parentheses wrap only a
	 * stored name. The short or numeric fallback comes back unwrapped and uncut. For 255,
	 * parentheses appear only when replacement is on and requested. For example, "Centrum" with
	 * length 4 and parentheses gives "(Cent)".
	 */
	public static String nameWithLength(int areaNumber, boolean onlyNumber, boolean parentheses, int maxNameLength) {
		if (areaNumber == 255) {
			return formatLabel(areaNumber, replaceWithAreaName && parentheses);
		}

		String areaLabel = onlyNumber ? Integer.toString(areaNumber) : shortLabel(areaNumber);

		if (replaceWithAreaName) {
			String name = AppPreferences.getAreaName(areaNumber);
			if(name!=null && !name.equals("")) {
				name=truncate(name, maxNameLength);
				if (parentheses) {
					return "(" + name + ")";
				}
				return name;
			}
		}

		return areaLabel;
	}

	public static String joinNames(List<Integer> areaList, int limit) {
		return joinNamesWithSeparator(areaList, limit, ", ");
	}

	/**
	 * Uses the same limit rule as joinLabelsLimited, but each entry comes from nameOf, so stored
	 * names are cut to 4 characters and never wrapped.
	 */
	public static String joinNamesWithSeparator(List<Integer> areaList, int limit, String separator) {
		ArrayList<String> names;
		String result;
		if (areaList.size() == 0) {
			return "";
		}
		names = new ArrayList<String>();
		int count = 0;
		for (int area: areaList) {
			if (limit > 0 && count >= limit) {
				break;
			}
			names.add(nameOf(area));
			count++;
		}
		result = StringUtils.joinIterable(separator, names, false);
		return result;
	}

	/**
	 * Must run before labels follow the terminal settings, and again after those settings change,
	 * because the flags are cached in static fields.
	 */
	public static void reloadSettings() {
		appendAreaName = TerminalSettings.isAreaNamesShown();
		replaceWithAreaName = TerminalSettings.isAreaNamesUsed();
	}
	
}
