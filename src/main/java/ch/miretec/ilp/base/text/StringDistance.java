package ch.miretec.ilp.base.text;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * How far a found word is from the searched text: the number of single-character edits between
 * the two, ignoring case. Lower is closer; null counts as the empty text.
 */
public class StringDistance {

	@SuppressWarnings("deprecation")
	public float distance(String first, String second) {
		String a = first == null ? "" : first.toLowerCase(Locale.ROOT);
		String b = second == null ? "" : second.toLowerCase(Locale.ROOT);
		return StringUtils.getLevenshteinDistance(a, b);
	}
}
