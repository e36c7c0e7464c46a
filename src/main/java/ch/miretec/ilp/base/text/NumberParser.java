package ch.miretec.ilp.base.text;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Parsing and formatting of numbers, booleans, dates and mime types. Exported dates and stored
 * timestamps use ISO 8601; a date kept in a string or a folder name (licences, backups) uses
 * yyyy-MM-dd HH.mm.ss, which parseDate reads back to the second; dates shown to the user use
 * dd.MM.yyyy.
 */
public class NumberParser {

	private static final String DISPLAY_DATE = "dd.MM.yyyy";
	private static final String DISPLAY_DATE_TIME = "dd.MM.yyyy HH:mm";
	private static final String FOLDER_DATE = "yyyy-MM-dd HH.mm.ss";
	private static final String STORED_DATE_WITH_ZONE = "yyyy-MM-dd HH:mm:ss zzz";
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", FOLDER_DATE, DISPLAY_DATE_TIME, DISPLAY_DATE };
	private static final String[] ALTERNATIVE_PATTERNS = { DISPLAY_DATE, "MM.yyyy", "MM/yyyy", "yyyy" };

	private static final DateTimeFormatter ISO_OUT = ISODateTimeFormat.dateTime();
	private static final DateTimeFormatter ISO_IN = ISODateTimeFormat.dateTimeParser();

	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	static {
		String[] table = { "html", "text/html", "htm", "text/html", "xhtml", "application/xhtml+xml", "css", "text/css",
				"js", "application/javascript", "json", "application/json", "xml", "text/xml", "txt", "text/plain",
				"csv", "text/csv", "pdf", "application/pdf", "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg",
				"gif", "image/gif", "svg", "image/svg+xml", "bmp", "image/bmp", "tif", "image/tiff", "tiff", "image/tiff",
				"webp", "image/webp", "mp3", "audio/mpeg", "m4a", "audio/mp4", "wav", "audio/wav", "ogg", "audio/ogg",
				"mp4", "video/mp4", "m4v", "video/mp4", "mov", "video/quicktime", "webm", "video/webm", "zip", "application/zip",
				"epub", "application/epub+zip", "doc", "application/msword",
				"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				"xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				"ppt", "application/vnd.ms-powerpoint",
				"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
				"woff", "font/woff", "ttf", "font/ttf", "otf", "font/otf" };
		for (int i = 0; i < table.length; i += 2) {
			MIME_TYPES.put(table[i], table[i + 1]);
		}
	}

	// --- numbers

	public static int parseIntOr(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static int parseIntOrDefault(String s, int defaultValue) {
		return parseIntOr(s, defaultValue);
	}

	public static int parseOrDefault(String s, int defaultValue) {
		return parseIntOr(s, defaultValue);
	}

	/** The number, or defaultValue (which may be null) when the text is no integer. */
	public static Integer parseInteger(String s, Integer defaultValue) {
		try {
			return Integer.valueOf(s.trim());
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static Integer parseInt(String s, Integer defaultValue) {
		return parseInteger(s, defaultValue);
	}

	public static float parseFloatOr(String s, float defaultValue) {
		try {
			return Float.parseFloat(s.trim().replace(',', '.'));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** Blank gives defaultValue; otherwise only "true" in any case is true. */
	public static boolean parseBooleanOr(String s, boolean defaultValue) {
		return StringUtils.isBlank(s) ? defaultValue : Boolean.parseBoolean(s.trim());
	}

	public static boolean parseBoolean(String s, boolean defaultValue) {
		return parseBooleanOr(s, defaultValue);
	}

	public static boolean parseBooleanOrDefault(String s, boolean defaultValue) {
		return parseBooleanOr(s, defaultValue);
	}

	/** "true" or "false"; null counts as false. */
	public static String formatBoolean(Boolean value) {
		return String.valueOf(value != null && value.booleanValue());
	}

	public static String booleanToString(Boolean value) {
		return formatBoolean(value);
	}

	public static String toText(Boolean value) {
		return formatBoolean(value);
	}

	/** The value's text, or defaultValue for null. */
	public static String formatOrDefault(Object value, String defaultValue) {
		return value == null ? defaultValue : String.valueOf(value);
	}

	public static String toStringOrDefault(Object value, String defaultValue) {
		return formatOrDefault(value, defaultValue);
	}

	public static String formatInteger(Integer value, String defaultValue) {
		return formatOrDefault(value, defaultValue);
	}

	/** At most digits decimals, without trailing zeros: 2.50 with 2 gives "2.5". */
	public static String formatFloat(float value, int digits) {
		DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		format.setMaximumFractionDigits(Math.max(0, digits));
		return format.format(value);
	}

	public static String formatWithMaxDigits(float value, int digits) {
		return formatFloat(value, digits);
	}

	/** Rounds to the nearest multiple of step; a step of 0 or less leaves the value as it is. */
	public static float roundToStep(float value, float step) {
		if (step <= 0) {
			return value;
		}
		return Math.round(value / step) * step;
	}

	public static float roundTo(float value, float step) {
		return roundToStep(value, step);
	}

	public static float roundToPrecision(float value, float step) {
		return roundToStep(value, step);
	}

	public static int roundToInt(double value) {
		return (int) Math.round(value);
	}

	/** "1.5 MB" style size; 0 bytes give "0". */
	public static String formatSize(long bytes) {
		if (bytes <= 0) {
			return "0";
		}
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int unit = 0;
		double size = bytes;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return formatFloat((float) size, unit == 0 ? 0 : 1) + " " + units[unit];
	}

	public static String formatStorageSize(long bytes) {
		return formatSize(bytes);
	}

	// --- durations

	/** "mm:ss", or "h:mm:ss" from one hour on; negative values count as 0. */
	public static String formatSeconds(int seconds) {
		int s = Math.max(0, seconds);
		int hours = s / 3600;
		int minutes = (s % 3600) / 60;
		if (hours > 0) {
			return String.format(Locale.ENGLISH, "%d:%02d:%02d", hours, minutes, s % 60);
		}
		return String.format(Locale.ENGLISH, "%02d:%02d", minutes, s % 60);
	}

	public static String formatDuration(int seconds) {
		return formatSeconds(seconds);
	}

	public static String formatTime(int seconds) {
		return formatSeconds(seconds);
	}

	/** The time passed since start, as formatSeconds writes it. */
	public static String formatElapsed(Date start) {
		return formatSeconds((int) ((System.currentTimeMillis() - start.getTime()) / 1000));
	}

	/** Days since 1970-01-01 in the local time zone. */
	public static int toDayNumber(Date date) {
		long time = date.getTime();
		return (int) TimeUnit.MILLISECONDS.toDays(time + TimeZone.getDefault().getOffset(time));
	}

	public static String newTransactionId() {
		return UUID.randomUUID().toString();
	}

	// --- dates

	private static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/** Export form of a date: an ISO 8601 timestamp, "" for null. */
	public static String formatDate(DateTime date) {
		return date == null ? "" : ISO_OUT.print(date);
	}

	/** A date kept in a string or a folder name, to the second (see formatFolderDate); "" for null. */
	public static String formatDate(Date date) {
		return date == null ? "" : formatFolderDate(date);
	}

	/** Display form of a date: dd.MM.yyyy, "" for null. */
	public static String formatEbookDate(Date date) {
		return date == null ? "" : format(DISPLAY_DATE, date);
	}

	public static String formatPublishDate(Date date) {
		return formatEbookDate(date);
	}

	public static String formatDateLong(Date date) {
		return date == null ? "" : format("d. MMMM yyyy", date);
	}

	public static String formatDateTime(Date date) {
		return date == null ? "" : format(DISPLAY_DATE_TIME, date);
	}

	public static String formatFolderDate(Date date) {
		return format(FOLDER_DATE, date);
	}

	/** ISO 8601 timestamp with milliseconds and zone offset. */
	public static String formatTimestamp(Date date) {
		return ISO_OUT.print(date.getTime());
	}

	public static String formatSyncDate(Date date) {
		return formatTimestamp(date);
	}

	/** Reads an ISO 8601 date or timestamp. */
	public static Date parseTimestamp(String s) throws ParseException {
		if (s == null) {
			throw new ParseException("No date given", 0);
		}
		try {
			return ISO_IN.parseDateTime(s.trim()).toDate();
		} catch (IllegalArgumentException e) {
			throw new ParseException("Not an ISO 8601 date: " + s, 0);
		}
	}

	public static Date parseIsoTimestamp(String s) throws ParseException {
		return parseTimestamp(s);
	}

	public static Date parseStoredDate(String s) throws ParseException {
		return parseTimestamp(s);
	}

	/** Reads a cloud sync date; the empty value the settings give before the first sync is none. */
	public static Date parseSyncDate(String s) throws ParseException {
		return StringUtils.isEmpty(s) ? null : parseTimestamp(s);
	}

	public static Date parseDateStrict(String s) throws ParseException {
		return parseTimestamp(s);
	}

	private static Date parseWith(String s, String[] patterns) throws ParseException {
		if (s == null) {
			throw new ParseException("No date given", 0);
		}
		String text = s.trim();
		for (String pattern : patterns) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length()) {
				return date;
			}
		}
		throw new ParseException("Unknown date format: " + s, 0);
	}

	/**
	 * Reads an ISO 8601 date or timestamp, "yyyy-MM-dd HH:mm:ss", the form of formatDate and
	 * formatFolderDate (yyyy-MM-dd HH.mm.ss), "dd.MM.yyyy HH:mm" or "dd.MM.yyyy".
	 */
	public static Date parseDate(String s) throws ParseException {
		try {
			return parseTimestamp(s);
		} catch (ParseException e) {
			return parseWith(s, DATE_PATTERNS);
		}
	}

	/** Like parseDate, but null for text that is no date. */
	public static Date parseDateSafely(String s) {
		try {
			return parseDate(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/** Reads the form with a zone name that installation dates are stored in. */
	public static Date parseDateFallback(String s) throws ParseException {
		return parseWith(s, new String[] { STORED_DATE_WITH_ZONE });
	}

	/** Reads "dd.MM.yyyy", "MM.yyyy", "MM/yyyy" or a year alone. */
	public static Date parseAlternativeDate(String s) throws ParseException {
		return parseWith(s, ALTERNATIVE_PATTERNS);
	}

	/**
	 * Reads the time server's answer: the first number of at least nine digits is taken as epoch
	 * seconds (milliseconds from 13 digits on); otherwise the first quoted value as ISO 8601.
	 */
	public static Date parseNetworkTime(String line) throws ParseException {
		if (line == null) {
			throw new ParseException("No network time given", 0);
		}
		Matcher number = Pattern.compile("\\d{9,}").matcher(line);
		if (number.find()) {
			long value = Long.parseLong(number.group());
			return new Date(number.group().length() >= 13 ? value : value * 1000);
		}
		Matcher quoted = Pattern.compile("\"([^\"]*\\d{4}-\\d{2}-\\d{2}[^\"]*)\"").matcher(line);
		if (quoted.find()) {
			return parseTimestamp(quoted.group(1));
		}
		throw new ParseException("Unknown network time: " + line, 0);
	}

	// --- mime types and extensions

	/** The extension of a file name or url in lower case, without the dot, or "". */
	public static String extractExtension(String name) {
		return TextUtils.getExtension(name).toLowerCase(Locale.ENGLISH);
	}

	/** Lower case, without a leading dot, "jpeg" as "jpg". */
	public static String normalizeExtension(String extension) {
		if (extension == null) {
			return null;
		}
		String ext = StringUtils.removeStart(extension.trim().toLowerCase(Locale.ENGLISH), ".");
		return ext.equals("jpeg") ? "jpg" : ext;
	}

	/** The mime type of an extension, or "application/octet-stream" for an unknown one. */
	public static String mimeTypeOfExtension(String extension) {
		String type = extension == null ? null : MIME_TYPES.get(normalizeExtension(extension));
		return type != null ? type : "application/octet-stream";
	}

	/** The mime type of a url, path or bare extension. */
	public static String getMimeType(String urlOrExtension) {
		if (urlOrExtension == null) {
			return mimeTypeOfExtension(null);
		}
		boolean bare = !urlOrExtension.contains(".") && !urlOrExtension.contains("/");
		return mimeTypeOfExtension(bare ? urlOrExtension : extractExtension(urlOrExtension));
	}

	public static String mimeTypeOf(String url) {
		return getMimeType(url);
	}

	public static String guessMimeType(String url) {
		return getMimeType(url);
	}

	public static String detectMimeType(String url) {
		return getMimeType(url);
	}

	/** The usual extension for a mime type, or null for an unknown one. */
	public static String getFileExtension(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		String type = StringUtils.substringBefore(mimeType, ";").trim().toLowerCase(Locale.ENGLISH);
		if (type.equals("image/jpeg")) {
			return "jpg";
		}
		for (Map.Entry<String, String> entry : MIME_TYPES.entrySet()) {
			if (entry.getValue().equals(type) && !entry.getKey().equals("htm") && !entry.getKey().equals("m4v")
					&& !entry.getKey().equals("tif")) {
				return entry.getKey();
			}
		}
		return null;
	}
}
