package ch.miretec.ilp.base.text;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * String helpers for urls, paths, titles and the texts passed into page scripts. Null input gives
 * null output unless a method says otherwise.
 */
public class TextUtils {

	private static final Pattern UUID = Pattern.compile("([0-9a-fA-F]{8})-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
	private static final Pattern LEADING_NUMBER = Pattern.compile("^\\d+(\\.\\d+)*");
	private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

	// --- emptiness

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static boolean isBlankString(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlankString(String s) {
		return StringUtils.isNotBlank(s);
	}

	/** Null gives "", anything else is trimmed. */
	public static String trimNull(String s) {
		return s == null ? "" : s.trim();
	}

	/** Trims ordinary and non-breaking whitespace from both ends. */
	public static String trimWhitespace(String s) {
		return s == null ? null : normalizeSpaces(s).trim();
	}

	// --- substrings

	/** The text after the first separator, or null when the separator is missing. */
	public static String substringAfter(String s, String separator) {
		if (s == null || separator == null) {
			return null;
		}
		int index = s.indexOf(separator);
		return index < 0 ? null : s.substring(index + separator.length());
	}

	public static String substringAfterOrDefault(String s, String separator, String defaultValue) {
		String result = substringAfter(s, separator);
		return result != null ? result : defaultValue;
	}

	/** The text after the first separator, or "" when the separator is missing. */
	public static String afterFirstMatch(String s, String separator) {
		return StringUtils.substringAfter(s, separator);
	}

	/** The text after the separator's index; the separator itself is kept. "" when missing. */
	public static String afterIndexOf(String s, String separator) {
		if (s == null || separator == null) {
			return null;
		}
		int index = s.indexOf(separator);
		return index < 0 ? "" : s.substring(index);
	}

	/** The text after the last separator, or the whole text when the separator is missing. */
	public static String afterLastMatch(String s, String separator) {
		if (s == null || separator == null) {
			return s;
		}
		int index = s.lastIndexOf(separator);
		return index < 0 ? s : s.substring(index + separator.length());
	}

	/** The text after the last separator, or "" when the separator is missing. */
	public static String substringAfterLast(String s, String separator) {
		return StringUtils.substringAfterLast(s, separator);
	}

	/** The text before the first separator, or the whole text when the separator is missing. */
	public static String substringBefore(String s, String separator) {
		return StringUtils.substringBefore(s, separator);
	}

	/** The text before the last separator, or the whole text when the separator is missing. */
	public static String substringUpToLast(String s, String separator) {
		return StringUtils.substringBeforeLast(s, separator);
	}

	public static String beforeLast(String s, String separator) {
		return substringUpToLast(s, separator);
	}

	/**
	 * The text between the first open and the next close after it; to the end of the text when
	 * close is missing, "" when open is missing. "id=3&x=1" between "id=" and "&" gives "3".
	 */
	public static String substringBetween(String s, String open, String close) {
		if (s == null || open == null) {
			return "";
		}
		int start = s.indexOf(open);
		if (start < 0) {
			return "";
		}
		start += open.length();
		int end = close == null || close.isEmpty() ? -1 : s.indexOf(close, start);
		return end < 0 ? s.substring(start) : s.substring(start, end);
	}

	/** Like substringBetween, but the text ends at any of the characters in closeChars. */
	public static String substringBetweenAny(String s, String open, String closeChars) {
		if (s == null || open == null) {
			return "";
		}
		int start = s.indexOf(open);
		if (start < 0) {
			return "";
		}
		start += open.length();
		int end = StringUtils.indexOfAny(s.substring(start), closeChars);
		return end < 0 ? s.substring(start) : s.substring(start, start + end);
	}

	/** The segment after marker, up to the next '/', '?' or '#'; "" when marker is missing. */
	public static String parseSegment(String url, String marker) {
		String rest = afterFirstMatch(url, marker);
		if (rest == null) {
			return "";
		}
		int end = StringUtils.indexOfAny(rest, "/?#");
		return end < 0 ? rest : rest.substring(0, end);
	}

	/** Substring with the bounds clamped to the text; null gives "". */
	public static String safeSubstring(String s, int start, int end) {
		if (s == null) {
			return "";
		}
		start = Math.max(0, Math.min(start, s.length()));
		end = Math.max(start, Math.min(end, s.length()));
		return s.substring(start, end);
	}

	/** Group 1 of the first match, or null when nothing matches. */
	public static String regexGroup1(String s, String regex) {
		if (s == null) {
			return null;
		}
		Matcher matcher = Pattern.compile(regex).matcher(s);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** Offset from start of the first character that is in chars, or -1. */
	public static int indexOfAnyFromString(String s, int start, String chars, boolean ignoreCase) {
		if (s == null || chars == null || start < 0) {
			return -1;
		}
		String set = ignoreCase ? chars.toLowerCase() + chars.toUpperCase() : chars;
		for (int i = start; i < s.length(); i++) {
			char c = s.charAt(i);
			if (set.indexOf(c) >= 0 || (ignoreCase && (set.indexOf(Character.toLowerCase(c)) >= 0 || set.indexOf(Character.toUpperCase(c)) >= 0))) {
				return i - start;
			}
		}
		return -1;
	}

	// --- replacing and removing

	public static String replaceFirstOccurrence(String search, String replacement, String text) {
		if (text == null || isEmpty(search)) {
			return text;
		}
		int index = text.indexOf(search);
		return index < 0 ? text : text.substring(0, index) + StringUtils.defaultString(replacement) + text.substring(index + search.length());
	}

	public static String replaceRange(String s, int start, int end, String replacement) {
		return s.substring(0, start) + replacement + s.substring(end);
	}

	public static String removePrefix(String s, String prefix) {
		return StringUtils.removeStart(s, prefix);
	}

	public static String removeStart(String s, String prefix) {
		return removePrefix(s, prefix);
	}

	public static String removeSuffix(String s, String suffix) {
		return StringUtils.removeEnd(s, suffix);
	}

	/** Removes all whitespace. */
	public static String removeSpaces(String s) {
		return s == null ? null : s.replaceAll("[\\s\\u00A0]+", "");
	}

	/** Line breaks become single spaces. */
	public static String removeNewlines(String s) {
		return s == null ? null : s.replaceAll("\\r\\n|\\r|\\n", " ");
	}

	/** A phone number for a tel: link: only digits and a leading plus stay. */
	public static String removeFormatting(String phone) {
		if (phone == null) {
			return null;
		}
		String digits = phone.replaceAll("[^0-9]", "");
		return phone.trim().startsWith("+") ? "+" + digits : digits;
	}

	/** Removes the brackets ( ) [ ] around and inside a list text. */
	public static String stripBrackets(String s) {
		return s == null ? null : s.replaceAll("[\\(\\)\\[\\]]", "");
	}

	/** Removes one pair of matching single or double quotes around the text. */
	public static String unquote(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		if (t.length() >= 2 && (t.startsWith("'") && t.endsWith("'") || t.startsWith("\"") && t.endsWith("\""))) {
			return t.substring(1, t.length() - 1);
		}
		return s;
	}

	/** Every character that is not a letter or digit becomes the replacement. */
	public static String replaceNonAlnum(String s, String replacement) {
		return s == null ? null : s.replaceAll("[^\\p{L}\\p{N}]", replacement);
	}

	/** The characters that text shares with the start of prefix become blanks. */
	public static String blankCommonChars(String prefix, String text) {
		if (prefix == null || text == null) {
			return text;
		}
		int n = 0;
		while (n < prefix.length() && n < text.length() && prefix.charAt(n) == text.charAt(n)) {
			n++;
		}
		return StringUtils.repeat(' ', n) + text.substring(n);
	}

	// --- whitespace and normal forms

	/** Runs of whitespace become one space, and the ends are trimmed. */
	public static String normalizeWhitespace(String s) {
		return s == null ? null : s.replaceAll("[\\s\\u00A0]+", " ").trim();
	}

	public static String cleanWhitespace(String s) {
		return normalizeWhitespace(s);
	}

	/** Non-breaking and other special spaces become plain spaces. */
	public static String normalizeSpaces(String s) {
		return s == null ? null : s.replaceAll("[\\u00A0\\u2000-\\u200A\\u202F\\u205F\\u3000]", " ");
	}

	/** Unicode composed form with plain, single spaces. */
	public static String normalize(String s) {
		return s == null ? null : normalizeWhitespace(normalizeSpaces(Normalizer.normalize(s, Normalizer.Form.NFC)));
	}

	/** Drops accents: "Übung" gives "Ubung". */
	public static String normalizeAccents(String s) {
		return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static String normalizeLetter(String letter) {
		return normalizeAccents(letter);
	}

	/** Letters, digits, '.', '-' and '_' stay; every other character becomes '_'. */
	public static String toSafeIdentifier(String s) {
		return s == null ? null : s.trim().replaceAll("[^A-Za-z0-9._\\-]", "_");
	}

	/** True when both texts, lower case and without anything but letters and digits, are equal or one holds the other. */
	public static boolean similar(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		String x = normalizeAccents(a).toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
		String y = normalizeAccents(b).toLowerCase().replaceAll("[^\\p{L}\\p{N}]", "");
		if (x.isEmpty() || y.isEmpty()) {
			return x.equals(y);
		}
		return x.contains(y) || y.contains(x);
	}

	public static String capitalize(String s) {
		return StringUtils.capitalize(s);
	}

	public static String leftPad(String s, int size) {
		return StringUtils.leftPad(s, size);
	}

	public static String abbreviate(String s, int maxWidth) {
		return StringUtils.abbreviate(s, maxWidth);
	}

	public static String abbreviate(String s) {
		return abbreviate(s, 100);
	}

	/** Keeps the first length characters and adds "..." when the text is longer. */
	public static String truncateWithEllipsis(String s, int length) {
		if (s == null || s.length() <= length) {
			return s;
		}
		return s.substring(0, length) + "...";
	}

	/** Every UUID in the text is shortened to its first eight characters and "..". */
	public static String shortenUuid(String s) {
		return s == null ? null : UUID.matcher(s).replaceAll("$1..");
	}

	public static String truncateUuid(String s) {
		return shortenUuid(s);
	}

	/**
	 * Shortens a file name to maxLength by cutting its base name and adding the hash of the whole
	 * name, so that different long names stay different. The extension is kept.
	 */
	public static String trimWithHashSuffix(String fileName, int maxLength) {
		if (fileName == null || fileName.length() <= maxLength) {
			return fileName;
		}
		String hash = "_" + Integer.toHexString(fileName.hashCode());
		String extension = FilenameUtils.getExtension(fileName);
		String suffix = hash + (extension.isEmpty() ? "" : "." + extension);
		String base = FilenameUtils.removeExtension(fileName);
		int keep = Math.max(0, Math.min(base.length(), maxLength - suffix.length()));
		return base.substring(0, keep) + suffix;
	}

	// --- numbers in text

	public static boolean isNumeric(String s) {
		return StringUtils.isNotEmpty(s) && StringUtils.isNumeric(s);
	}

	public static boolean isSignedInteger(String s) {
		return s != null && s.trim().matches("[+-]?\\d+");
	}

	public static boolean startsWithDigit(String s) {
		return s != null && s.length() > 0 && Character.isDigit(s.charAt(0));
	}

	public static boolean startsWithLowerCase(String s) {
		return s != null && s.length() > 0 && Character.isLowerCase(s.charAt(0));
	}

	public static int parseIntOrZero(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The number the text starts with, after leading blanks (" 18px Arial" gives 18), or defaultValue. */
	public static float parseFloatOr(String s, float defaultValue) {
		if (s == null) {
			return defaultValue;
		}
		Matcher matcher = Pattern.compile("^[+-]?(\\d+([.,]\\d*)?|[.,]\\d+)").matcher(s.trim());
		return matcher.find() ? Float.parseFloat(matcher.group().replace(',', '.')) : defaultValue;
	}

	/** The page number one lower, or null when the text is no number or the result would be negative. */
	public static String decrementInteger(String s) {
		try {
			int value = Integer.parseInt(s.trim()) - 1;
			return value < 0 ? null : String.valueOf(value);
		} catch (Exception e) {
			return null;
		}
	}

	/** The leading digits, or "". */
	public static String leadingDigits(String s) {
		if (s == null) {
			return "";
		}
		Matcher matcher = Pattern.compile("^\\d*").matcher(s);
		return matcher.find() ? matcher.group() : "";
	}

	/** The leading number with its dotted parts ("1.2.3 Title" gives "1.2.3"), or "". */
	public static String leadingNumber(String s) {
		if (s == null) {
			return "";
		}
		Matcher matcher = LEADING_NUMBER.matcher(s.trim());
		return matcher.find() ? matcher.group() : "";
	}

	/** The digits at the end, or "". */
	public static String trailingNumber(String s) {
		if (s == null) {
			return "";
		}
		Matcher matcher = Pattern.compile("\\d*$").matcher(s);
		return matcher.find() ? matcher.group() : "";
	}

	/**
	 * The access paths that may follow the given one in a table of contents: its first child, its
	 * next sibling and the next siblings of its parents. "1.2" gives "1.2.1", "1.3" and "2". A path
	 * with a part that is no number gives none.
	 */
	public static List<String> numberingCandidates(String accessPath) {
		List<String> result = new ArrayList<String>();
		if (accessPath == null || !accessPath.matches("\\d+(\\.\\d+)*")) {
			return result;
		}
		String[] parts = accessPath.split("\\.");
		result.add(accessPath + ".1");
		for (int n = parts.length; n > 0; n--) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < n - 1; i++) {
				sb.append(parts[i]).append('.');
			}
			sb.append(Integer.parseInt(parts[n - 1]) + 1);
			result.add(sb.toString());
		}
		return result;
	}

	/**
	 * The numbering of the next entry on the given level after path: "1.2.3" on level 2 gives
	 * "1.3", on level 4 "1.2.3.1". A blank path gives "".
	 */
	public static String incrementNumberedSuffix(String path, int level, String separator) {
		if (StringUtils.isBlank(path) || level < 1) {
			return "";
		}
		String[] parts = StringUtils.splitByWholeSeparator(path.trim(), separator);
		if (level > parts.length) {
			return StringUtils.join(parts, separator) + StringUtils.repeat(separator + "1", level - parts.length);
		}
		try {
			parts[level - 1] = String.valueOf(Integer.parseInt(parts[level - 1].trim()) + 1);
		} catch (NumberFormatException e) {
			return "";
		}
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 1; i < level; i++) {
			sb.append(separator).append(parts[i]);
		}
		return sb.toString();
	}

	// --- lists

	/** Splits at the literal separator; the parts are trimmed and empty ones dropped. */
	public static List<String> splitToList(String s, String separator) {
		List<String> result = new ArrayList<String>();
		if (s == null) {
			return result;
		}
		for (String part : StringUtils.splitByWholeSeparator(s, separator)) {
			if (part.trim().length() > 0) {
				result.add(part.trim());
			}
		}
		return result;
	}

	public static String join(Collection<?> items, String separator) {
		return StringUtils.join(items, separator);
	}

	// --- escaping and encoding

	/** Escapes the single quotes of HTML text as &#39;, so it fits in single-quoted attributes and script strings; its markup stays. */
	public static String htmlEscapeQuote(String s) {
		return s == null ? null : s.replace("'", "&#39;");
	}

	public static String encodeHtml(String s) {
		return StringEscapeUtils.escapeHtml4(s);
	}

	public static String escapeSingleQuote(String s) {
		return s == null ? null : s.replace("'", "\\'");
	}

	public static String unescapeApostrophe(String s) {
		return s == null ? null : s.replace("\\'", "'").replace("&#39;", "'").replace("&apos;", "'");
	}

	/** Puts the text on one line for a quoted script argument: line breaks become spaces. */
	public static String flattenQuotes(String s) {
		return removeNewlines(s);
	}

	/** UTF-8 url decoding; a plus sign is a space, as a form sends it. Text that does not decode is returned as given. */
	public static String urlDecode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** UTF-8 url encoding with %20 for spaces. */
	public static String urlEncode(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String md5Hex(String s) {
		return DigestUtils.md5Hex(s);
	}

	/** Hex digits of the text's UTF-8 bytes. */
	public static String hexEncodeBytes(String s) {
		return Hex.encodeHexString(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static byte[] hexToBytes(String hex) throws DecoderException {
		return Hex.decodeHex(hex.toCharArray());
	}

	// --- urls and paths

	/** The text without the query: everything from the first '?' is dropped. */
	public static String stripQuery(String s) {
		return s == null ? null : StringUtils.substringBefore(s, "?");
	}

	public static String urlWithoutQuery(Object url) {
		return url == null ? null : stripQuery(url.toString());
	}

	public static String urlToString(Object url) {
		return url == null ? "" : stripQuery(url.toString());
	}

	/** The url without its scheme, query and fragment (host and path), as "https://" + the bare url rebuilds it. */
	public static String toBareUrl(String url) {
		return url == null ? null : url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "").replaceFirst("[?#].*$", "");
	}

	/** Adds a url-encoded parameter with '?' or '&'. */
	public static String appendUrlParam(String url, String name, String value) {
		return url + (url.contains("?") ? "&" : "?") + name + "=" + urlEncode(value);
	}

	/**
	 * The url's query parameters, values url-decoded. A text without '?' is read as a query when it
	 * holds '='. A name without '=' maps to "". A '#' ends the query unless it stands in "$#$".
	 */
	public static DefaultValueMap<String, String> parseQueryString(String url) {
		DefaultValueMap<String, String> result = new DefaultValueMap<String, String>();
		if (url == null) {
			return result;
		}
		String query;
		if (url.contains("?")) {
			query = url.substring(url.indexOf('?') + 1);
		} else if (url.contains("=")) {
			query = url;
		} else {
			return result;
		}
		// a fragment ends the query; "$#$" joins the values of a multiple choice and stays
		query = query.split("(?<!\\$)#(?!\\$)", 2)[0];
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			result.put(urlDecode(name), urlDecode(value));
		}
		return result;
	}

	public static DefaultValueMap<String, String> parseParams(String url) {
		return parseQueryString(url);
	}

	/**
	 * A value from "name=value" entries (java properties form), one a line or separated by ';' (the
	 * importer folds an element's line breaks into spaces). With ignoreCase the name is matched
	 * regardless of case. A missing or unreadable value gives defaultValue.
	 */
	public static String getParamValue(String properties, String name, String defaultValue, boolean ignoreCase) {
		if (properties == null || name == null) {
			return defaultValue;
		}
		Properties props = new Properties();
		try {
			props.load(new StringReader(properties.replace(';', '\n')));
		} catch (IOException | IllegalArgumentException e) {
			return defaultValue;
		}
		for (String key : props.stringPropertyNames()) {
			if (ignoreCase ? key.equalsIgnoreCase(name) : key.equals(name)) {
				return props.getProperty(key).trim();
			}
		}
		return defaultValue;
	}

	public static URI toUri(String url) {
		return URI.create(url.replace(" ", "%20"));
	}

	/** Joins two path parts with exactly one '/'. */
	public static String joinPath(String first, String second) {
		if (first == null) {
			return second;
		}
		if (second == null) {
			return first;
		}
		return StringUtils.stripEnd(first, "/") + "/" + StringUtils.stripStart(second, "/");
	}

	/** The part before the last '/' (or '\'), or "" when there is none. */
	public static String parentPath(String path) {
		if (path == null) {
			return null;
		}
		int index = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return index < 0 ? "" : path.substring(0, index);
	}

	public static String getParentPath(String path) {
		return parentPath(path);
	}

	/** The directory part of a topic path ("Part 1/Chapter 2/Title" gives "Part 1/Chapter 2/"), or "". */
	public static String leadingPath(String title) {
		if (title == null) {
			return "";
		}
		int index = title.lastIndexOf('/');
		return index < 0 ? "" : title.substring(0, index + 1);
	}

	/** A path without leading and trailing slashes or blanks. */
	public static String normalizePath(String path) {
		return path == null ? null : StringUtils.strip(path.trim(), "/").trim();
	}

	public static String toForwardSlashes(String path) {
		return path == null ? null : path.replace('\\', '/');
	}

	/**
	 * A download url with forward slashes, no doubled slashes after the scheme and %20 for
	 * spaces.
	 */
	public static String normalizeUrl(String url) {
		if (url == null) {
			return null;
		}
		String result = toForwardSlashes(url.trim()).replace(" ", "%20");
		int scheme = result.indexOf("://");
		String head = scheme < 0 ? "" : result.substring(0, scheme + 3);
		String tail = scheme < 0 ? result : result.substring(scheme + 3);
		return head + tail.replaceAll("/{2,}", "/");
	}

	/** The last path segment of a url or path, without query and fragment. */
	public static String getFileName(String url) {
		if (url == null) {
			return null;
		}
		String path = StringUtils.substringBefore(StringUtils.substringBefore(url, "?"), "#");
		return afterLastMatch(toForwardSlashes(path), "/");
	}

	/** The extension of the url's file name without the dot, or "". */
	public static String getExtension(String url) {
		String name = getFileName(url);
		if (name == null || name.lastIndexOf('.') < 0) {
			return "";
		}
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static String stripExtension(String fileName) {
		return FilenameUtils.removeExtension(fileName);
	}

	/** Rejects a sharedData:// uri that climbs out of the shared data folder. */
	public static void checkSharedDataUri(String uri) {
		String path = urlDecode(afterFirstMatch(uri, "sharedData://"));
		for (String segment : toForwardSlashes(path).split("/")) {
			if (segment.equals("..")) {
				throw new IllegalArgumentException("Shared data uri leaves the shared data folder: " + uri);
			}
		}
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/** True for a 10-digit (last may be X) or 13-digit (978/979) ISBN; dashes and blanks are ignored. */
	public static boolean isIsbn(String s) {
		if (s == null) {
			return false;
		}
		String isbn = s.replaceAll("[\\s-]", "");
		return isbn.matches("\\d{9}[\\dXx]") || isbn.matches("97[89]\\d{10}");
	}
}
