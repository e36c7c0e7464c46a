/*
 * Holds an RGB color as three integers on a 0–255 scale plus a float alpha from 0 to 1. It
 * converts to and from many text forms: hex codes, CSS rgb() and rgba() strings, CSS color names,
 * brace lists, comma lists and an r…g…b… code. Float inputs are scaled by 255 and rounded on
 * construction, and every writer works from the stored integers, so a float round trip lands on
 * the nearest integer step. The name table is a static map filled on first use by fromString.
 * blend and toCss flatten a translucent color onto white for outputs that carry no alpha.
 */
package ch.miretec.ilp.base.browser;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.text.TextUtils;

public class UIColor {
	private static Logger log = Logger.getLogger(UIColor.class);

	/**
	 * Channel values on the 0–255 scale; they are not clamped, so floats outside 0..1 give values
	 * outside that range.
	 */
	private int red;
	private int green;
	private int blue;
	/**
	 * Stays 1.0 (opaque) for the constructor that takes no alpha.
	 */
	private float alpha = 1.0f;

	/**
	 * Filled lazily by initHtmlColorNames; maps a hex code to a lowercase CSS name.
	 */
	private static Map<String, String> htmlColorNames;

	public UIColor(float red, float green, float blue) {
		// Scaled and rounded, e.g. 0.5f * 255 = 127.5, which rounds to 128.
		this.red = Math.round(red * 255f);
		this.green = Math.round(green * 255f);
		this.blue = Math.round(blue * 255f);
	}

	public UIColor(float red, float green, float blue, float alpha) {
		this.red = Math.round(red * 255f);
		this.green = Math.round(green * 255f);
		this.blue = Math.round(blue * 255f);
		this.alpha = alpha;
	}

	public UIColor(int red, int green, int blue, float alpha) {
		// Takes channels already on the 0–255 scale, unchanged, unlike the float constructors.
		super();
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/**
	 * Copies the channels into a new instance; this color is left as it is.
	 */
	public UIColor withAlpha(float alpha) {
		return new UIColor(getRed(), getGreen(), getBlue(), alpha);
	}

	public static UIColor black() {
		return new UIColor(0, 0, 0, 1);
	}

	public static UIColor white() {
		return new UIColor(255, 255, 255, 1);
	}

	public static UIColor parseBraced(String value) {
		// Parses forms like {0.5, 1} or {1, 0.5, 0, 0.8} with StringScanner; any syntax error
		// gives null.
		StringScanner s = new StringScanner(value.trim());

		if (!s.scanString("{", null))
			return null;

		StringScanner.FloatResult fr = new StringScanner.FloatResult();
		int colorCount = 0;
		float[] rgb = new float[4];
		{
			// At least one number must follow the opening brace.
			if (!s.scanFloat(fr))
				return null;
			rgb[colorCount++] = fr.value;
		}
		while (!s.scanString("}", null)) {
			// A fifth number would overrun rgb, so the value is rejected with null.
			if (colorCount >= rgb.length)
				return null;
			if (!s.scanString(",", null))
				return null;
			if (!s.scanFloat(fr))
				return null;
			rgb[colorCount++] = fr.value;
		}

		// Any text after the closing brace makes the whole value invalid.
		if (!s.isAtEnd())
			return null;

		UIColor color = null;
		// Two numbers mean gray plus alpha, three mean RGB and four mean RGBA; a single number
		// matches no case and yields null. Example: {0.5, 1} gives 128,128,128, opaque.
		switch (colorCount) {
		case 2:
			color = UIColor.fromGray(rgb[0], rgb[1]);
			break;
		case 3:
			color = UIColor.fromFloats(rgb[0], rgb[1], rgb[2]);
			break;
		case 4:
			color = UIColor.fromFloats(rgb[0], rgb[1], rgb[2], rgb[3]);
			break;
		}
		return color;
	}

	public static UIColor parseCsv(String string) {
		// Null or empty input gives white, not null.
		if (string == null || string.length() == 0) {
			log.warn("Empty color, defaulting to white");
			return UIColor.white();
		}
		String[] sizes = string.split(",");
		// Needs exactly four comma-separated parts; a part that is not a number throws
		// NumberFormatException from Float.parseFloat.
		if (sizes.length != 4)
			return null;

		float red = Float.parseFloat(sizes[0]);
		float green = Float.parseFloat(sizes[1]);
		float blue = Float.parseFloat(sizes[2]);
		float alpha = Float.parseFloat(sizes[3]);

		// If any RGB part exceeds 1, all three are read as 0–255 values and divided by 255, so
		// 255,128,0,1 becomes 1, 0.502 and 0. Alpha is checked on its own: 0.5 stays, while 128
		// becomes about 0.502.
		if (red > 1 || green > 1 || blue > 1) {
			red = (float) (red / 255.0);
			green = (float) (green / 255.0);
			blue = (float) (blue / 255.0);
		}
		if (alpha > 1) {
			alpha = (float) (alpha / 255.0);
		}
		return UIColor.fromFloats(red, green, blue, alpha);
	}

	/**
	 * Make an UIColor form a Hexadecimal String of the type #FFFFFF
	 * 
	 * @param hexString the color code
	 * @return the UIColor with the given hex value or null if it could not be
	 *         identified
	 */
	public static UIColor fromHex(String hexString) {
		if (hexString == null)
			return null;

		try {
			if (hexString.length() > 0 && hexString.charAt(0) == '#')
				hexString = hexString.substring(1);

			// After the optional '#', only three- or six-digit codes are accepted; anything else,
			// including non-hex digits caught below, returns null.
			if (hexString.length() != 6 && hexString.length() != 3)
				return null;

			// Each channel is one digit in short codes and two in long ones. A single digit tops
			// out at 15, so F80 gives 15/15, 8/15 and 0, i.e. channels 255, 136 and 0.
			int step = hexString.length() / 3;
			float denominator = 255f;
			if (step == 1)
				denominator = 15f;
			float red = Integer.parseInt(hexString.substring(step * 0, step * 1), 16) / denominator;
			float green = Integer.parseInt(hexString.substring(step * 1, step * 2), 16) / denominator;
			float blue = Integer.parseInt(hexString.substring(step * 2, step * 3), 16) / denominator;
			return UIColor.fromFloats(red, green, blue);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Make an UIColor from RGBA float parts
	 * 
	 * @param red   RGB float red part (0 to 1)
	 * @param green RGB float green part (0 to 1)
	 * @param blue  RGB float blue part (0 to 1)
	 * @param alpha the opacity (0 to 1)
	 * @return the UIColor with the given rgba value
	 */
	public static UIColor fromFloats(float red, float green, float blue, float alpha) {
		return new UIColor(red, green, blue, alpha);
	}

	/**
	 * Make an UIColor from RGB float parts
	 * 
	 * @param red   RGB float red part (0 to 1)
	 * @param green RGB float green part (0 to 1)
	 * @param blue  RGB float blue part (0 to 1)
	 * @return the UIColor with the given rgb value
	 */
	public static UIColor fromFloats(float red, float green, float blue) {
		return new UIColor(red, green, blue);
	}

	/**
	 * Make a gray UIColor from a gray level
	 * 
	 * @param gray  the gray level (0 to 1) used for all RGB parts
	 * @param alpha the opacity (0 to 1)
	 * @return the gray UIColor
	 */
	public static UIColor fromGray(float gray, float alpha) {
		return new UIColor(gray, gray, gray, alpha);
	}

	public static UIColor fromString(String colorValue) {
		// Null is treated as empty; that reaches the name lookup, which logs a warning and returns
		// null.
		if (colorValue == null)
			colorValue = "";
		if (colorValue.startsWith("#"))
			return fromHex(colorValue.substring(1));
		// Must be tested before the rgb prefix, since every rgba string also starts with rgb.
		if (colorValue.startsWith("rgba")) {
			// Removes the letters r, g, b and a, the parentheses and spaces, so rgba(255, 0, 0,
			// 0.5) becomes 255,0,0,0.5; the first three parts must be integers on the 0–255 scale.
			colorValue = StringUtils.replaceChars(colorValue, "rgba() ", null);
			String[] vals = colorValue.split(",");
			return new UIColor(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]), Integer.parseInt(vals[2]),
					Float.parseFloat(vals[3]));

		}
		if (colorValue.startsWith("rgb")) {
			colorValue = StringUtils.replaceChars(colorValue, "rgb() ", null);
			String[] vals = colorValue.split(",");
			// The rgb form is always opaque.
			return new UIColor(Integer.parseInt(vals[0]), Integer.parseInt(vals[1]), Integer.parseInt(vals[2]), 1);
		}

		initHtmlColorNames();
		// Names match case-insensitively through a linear scan of the table's values; the key of
		// the hit is passed to fromHex.
		String lowerValue = colorValue.toLowerCase();
		for (Map.Entry<String, String> entry : htmlColorNames.entrySet()) {
			String name = entry.getValue();
			if (lowerValue.equals(name))
				return fromHex(entry.getKey());
		}
		log.warn("No color found for html name: " + colorValue);

		return null;
	}

	/**
	 * Get the red part of this UIColor as a fraction
	 * 
	 * @return the red part from 0 to 1
	 */
	public float getRedFraction() {
		return getRed() / 255f;
	}

	/**
	 * Get the green part of this UIColor as a fraction
	 * 
	 * @return the green part from 0 to 1
	 */
	public float getGreenFraction() {
		return getGreen() / 255f;
	}

	/**
	 * Get the blue part of this UIColor as a fraction
	 * 
	 * @return the blue part from 0 to 1
	 */
	public float getBlueFraction() {
		return getBlue() / 255f;
	}

	/**
	 * The opacity of this UIColor
	 * 
	 * @return A number from 0 (transparent) to 1.0 (opaque)
	 */
	public float getAlpha() {
		return alpha;
	}

	/**
	 * Get the Hexadecimal String representation (Format #FFFFFF)
	 * 
	 * @return The Hex String
	 */
	public String toHex() {
		// Converts to fractions and back with rounding, so the stored integers come out unchanged;
		// alpha is not written. Example: 255,128,0 gives #ff8000 in lowercase.
		float[] rgbaval = new float[] { getRedFraction(), getGreenFraction(), getBlueFraction(), getAlpha(), };
		int len = rgbaval.length;
		if (len == 2) {
			char val = (char) (255 * rgbaval[0]);
			return String.format(Locale.ENGLISH, "#%02x%02x%02x", val, val, val);
		} else if (len >= 3) {
			int r = Math.round(255 * rgbaval[0]);
			int g = Math.round(255 * rgbaval[1]);
			int b = Math.round(255 * rgbaval[2]);
			return String.format(Locale.ENGLISH, "#%02x%02x%02x", r, g, b);
		}
		return null;
	}

	public static UIColor fromRgbPattern(String colorString) {
		String red = TextUtils.substringBetween(colorString, "r", "g");
		String green = TextUtils.substringBetween(colorString, "g", "b");
		String blue = TextUtils.afterFirstMatch(colorString, "b");
		// Reads the code written by toRgbCode, e.g. r255g128b0; the parts are divided by 255, and
		// the float constructor rounds them back.
		float redValue = (float) (Integer.parseInt(red.trim()) / 255.0);
		float greentValue = (float) (Integer.parseInt(green.trim()) / 255.0);
		float blueValue = (float) (Integer.parseInt(blue.trim()) / 255.0);
		return UIColor.fromFloats(redValue, greentValue, blueValue, 1);

	}

	public String toRgbCode() {
		// Integer channels without alpha, e.g. r255g128b0; fromRgbPattern reads this back.
		return String.format("r%dg%db%d", getRed(), getGreen(), getBlue());
	}

	/**
	 * Get the Hexadecimal String (Upper case, no #)
	 * 
	 * @return The Upper Case Hex String
	 */
	public String toUpperHex() {
		// Example: #ff8000 becomes FF8000.
		String string = toHex().toUpperCase();
		if (string != null)
			string = string.substring(1);
		return string;
	}

	/**
	 * Get the ARGB Hexadecial String of this UIColor
	 * 
	 * @return the ARGB Hex String
	 */
	public String toArgbHex() {
		// Alpha comes first and is rounded like the channels, so red at alpha 0.5 gives #80ff0000.
		float[] rgbaval = new float[] { getRedFraction(), getGreenFraction(), getBlueFraction(), getAlpha(), };
		int r = Math.round(255 * rgbaval[0]);
		int g = Math.round(255 * rgbaval[1]);
		int b = Math.round(255 * rgbaval[2]);
		int a = Math.round(255 * rgbaval[3]);
		return String.format(Locale.ENGLISH, "#%02x%02x%02x%02x", a, r, g, b);
	}

	public String toBraceString() {
		// Fractions to three decimals, with Locale.ENGLISH keeping the dot as decimal separator,
		// e.g. {1.000, 0.502, 0.000, 1.000}.
		return String.format(Locale.ENGLISH, "{%.3f, %.3f, %.3f, %.3f}", getRed() / 255f, getGreen() / 255f,
				getBlue() / 255f, getAlpha());
	}

	public String toCsvString() {
		// Same values as toBraceString but without braces or spaces, the four-part shape that
		// parseCsv expects.
		return String.format(Locale.ENGLISH, "%.3f,%.3f,%.3f,%.3f", getRedFraction(), getGreenFraction(),
				getBlueFraction(), getAlpha());
	}

	public String toRgbaString() {
		// Channels are truncated by the int cast, not rounded; %f writes alpha with six decimals,
		// e.g. rgba(255,0,0,0.500000).
		return String.format(Locale.ENGLISH, "rgba(%d,%d,%d,%f)", (int) (getRedFraction() * 255),
				(int) (getGreenFraction() * 255), (int) (getBlueFraction() * 255), getAlpha());
	}

	public String toRgbString() {
		return String.format(Locale.ENGLISH, "rgb(%d,%d,%d)", (int) (getRedFraction() * 255),
				(int) (getGreenFraction() * 255), (int) (getBlueFraction() * 255));
	}

	/**
	 * Return the color by blending it with white
	 * 
	 * @return the blended color
	 */
	public UIColor blendWithWhite() {
		return blend(white());
	}

	/**
	 * Composites this color over other: each channel is alpha*this + (1-alpha)*other, rounded. The
	 * other color's alpha is ignored and the result is opaque. Example: red 255,0,0 at alpha 0.5
	 * over white gives 255,128,128.
	 */
	public UIColor blend(UIColor other) {
		float r1 = other.getRed();
		float g1 = other.getGreen();
		float b1 = other.getBlue();

		float r0 = this.getRed();
		float g0 = this.getGreen();
		float b0 = this.getBlue();

		float a0 = alpha;
		float a1 = 1 - a0;

		return UIColor.fromFloats(Math.round(a1 * r1 + a0 * r0) / 255f, Math.round(a1 * g1 + a0 * g0) / 255f,
				Math.round(a1 * b1 + a0 * b0) / 255f);
	}

	/**
	 * Calculate color distance, the max value is 4 (a null color counts as the
	 * maximum distance)
	 * 
	 * @param other The color to compare with
	 * @return The distance between 0 (fully equal) and 4 (max difference)
	 */
	public float distance(UIColor other) {
		if (other == null)
			return 4;
		// Sums the absolute differences of the four fractions, so colors that differ only in
		// alpha, 1 against 0, are at distance 1.
		return componentDifference(this.getRedFraction(), other.getRedFraction())
				+ componentDifference(this.getGreenFraction(), other.getGreenFraction())
				+ componentDifference(this.getBlueFraction(), other.getBlueFraction())
				+ componentDifference(this.getAlpha(), other.getAlpha());
	}

	public float componentDifference(float a, float b) {
		// Equals max minus min, i.e. the absolute difference.
		return Math.abs(Math.min(a, b) - Math.max(a, b));
	}

	public int toArgb() {
		// The shift binds tighter than the mask, so each value is shifted first and then masked to
		// its byte. Alpha is truncated, so 0.5 gives 0x7F, and opaque red yields 0xFFFF0000, a
		// negative int.
		int a = 0xFF000000 & (int) (getAlpha() * 255) << 24;
		int r = 0x00FF0000 & getRed() << 16;
		int g = 0x0000FF00 & getGreen() << 8;
		int b = 0x000000FF & getBlue();
		return a | r | g | b;
	}

	/**
	 * The table is built on the first call and reused afterwards. Keys are hex codes, with a
	 * leading '#' where a second name shares a code. fromHex accepts both forms.
	 */
	public static void initHtmlColorNames() {
		if (htmlColorNames == null) {
			htmlColorNames = new HashMap<>();
			htmlColorNames.put("F0F8FF", "aliceblue");
			htmlColorNames.put("FAEBD7", "antiquewhite");
			htmlColorNames.put("00FFFF", "aqua");
			htmlColorNames.put("7FFFD4", "aquamarine");
			htmlColorNames.put("F0FFFF", "azure");
			htmlColorNames.put("F5F5DC", "beige");
			htmlColorNames.put("FFE4C4", "bisque");
			htmlColorNames.put("000000", "black");
			htmlColorNames.put("FFEBCD", "blanchedalmond");
			htmlColorNames.put("0000FF", "blue");
			htmlColorNames.put("8A2BE2", "blueviolet");
			htmlColorNames.put("A52A2A", "brown");
			htmlColorNames.put("DEB887", "burlywood");
			htmlColorNames.put("5F9EA0", "cadetblue");
			htmlColorNames.put("7FFF00", "chartreuse");
			htmlColorNames.put("D2691E", "chocolate");
			htmlColorNames.put("FF7F50", "coral");
			htmlColorNames.put("6495ED", "cornflowerblue");
			htmlColorNames.put("FFF8DC", "cornsilk");
			htmlColorNames.put("DC143C", "crimson");
			htmlColorNames.put("#00FFFF", "cyan");
			htmlColorNames.put("00008B", "darkblue");
			htmlColorNames.put("008B8B", "darkcyan");
			htmlColorNames.put("B8860B", "darkgoldenrod");
			htmlColorNames.put("A9A9A9", "darkgray");
			htmlColorNames.put("#A9A9A9", "darkgrey");
			htmlColorNames.put("006400", "darkgreen");
			htmlColorNames.put("BDB76B", "darkkhaki");
			htmlColorNames.put("8B008B", "darkmagenta");
			htmlColorNames.put("556B2F", "darkolivegreen");
			htmlColorNames.put("FF8C00", "darkorange");
			htmlColorNames.put("9932CC", "darkorchid");
			htmlColorNames.put("8B0000", "darkred");
			htmlColorNames.put("E9967A", "darksalmon");
			htmlColorNames.put("8FBC8F", "darkseagreen");
			htmlColorNames.put("483D8B", "darkslateblue");
			htmlColorNames.put("2F4F4F", "darkslategray");
			htmlColorNames.put("#2F4F4F", "darkslategrey");
			htmlColorNames.put("00CED1", "darkturquoise");
			htmlColorNames.put("9400D3", "darkviolet");
			htmlColorNames.put("FF1493", "deeppink");
			htmlColorNames.put("00BFFF", "deepskyblue");
			htmlColorNames.put("696969", "dimgray");
			htmlColorNames.put("#696969", "dimgrey");
			htmlColorNames.put("1E90FF", "dodgerblue");
			htmlColorNames.put("B22222", "firebrick");
			htmlColorNames.put("FFFAF0", "floralwhite");
			htmlColorNames.put("228B22", "forestgreen");
			htmlColorNames.put("FF00FF", "fuchsia");
			htmlColorNames.put("DCDCDC", "gainsboro");
			htmlColorNames.put("F8F8FF", "ghostwhite");
			htmlColorNames.put("FFD700", "gold");
			htmlColorNames.put("DAA520", "goldenrod");
			htmlColorNames.put("808080", "gray");
			htmlColorNames.put("#808080", "grey");
			htmlColorNames.put("008000", "green");
			htmlColorNames.put("ADFF2F", "greenyellow");
			htmlColorNames.put("F0FFF0", "honeydew");
			htmlColorNames.put("FF69B4", "hotpink");
			htmlColorNames.put("CD5C5C", "indianred");
			htmlColorNames.put("4B0082", "indigo");
			htmlColorNames.put("FFFFF0", "ivory");
			htmlColorNames.put("F0E68C", "khaki");
			htmlColorNames.put("E6E6FA", "lavender");
			htmlColorNames.put("FFF0F5", "lavenderblush");
			htmlColorNames.put("7CFC00", "lawngreen");
			htmlColorNames.put("FFFACD", "lemonchiffon");
			htmlColorNames.put("ADD8E6", "lightblue");
			htmlColorNames.put("F08080", "lightcoral");
			htmlColorNames.put("E0FFFF", "lightcyan");
			htmlColorNames.put("FAFAD2", "lightgoldenrodyellow");
			htmlColorNames.put("D3D3D3", "lightgray");
			htmlColorNames.put("#D3D3D3", "lightgrey");
			htmlColorNames.put("90EE90", "lightgreen");
			htmlColorNames.put("FFB6C1", "lightpink");
			htmlColorNames.put("FFA07A", "lightsalmon");
			htmlColorNames.put("20B2AA", "lightseagreen");
			htmlColorNames.put("87CEFA", "lightskyblue");
			htmlColorNames.put("778899", "lightslategray");
			htmlColorNames.put("#778899", "lightslategrey");
			htmlColorNames.put("B0C4DE", "lightsteelblue");
			htmlColorNames.put("FFFFE0", "lightyellow");
			htmlColorNames.put("00FF00", "lime");
			htmlColorNames.put("32CD32", "limegreen");
			htmlColorNames.put("FAF0E6", "linen");
			htmlColorNames.put("#FF00FF", "magenta");
			htmlColorNames.put("800000", "maroon");
			htmlColorNames.put("66CDAA", "mediumaquamarine");
			htmlColorNames.put("0000CD", "mediumblue");
			htmlColorNames.put("BA55D3", "mediumorchid");
			htmlColorNames.put("9370DB", "mediumpurple");
			htmlColorNames.put("3CB371", "mediumseagreen");
			htmlColorNames.put("7B68EE", "mediumslateblue");
			htmlColorNames.put("00FA9A", "mediumspringgreen");
			htmlColorNames.put("48D1CC", "mediumturquoise");
			htmlColorNames.put("C71585", "mediumvioletred");
			htmlColorNames.put("191970", "midnightblue");
			htmlColorNames.put("F5FFFA", "mintcream");
			htmlColorNames.put("FFE4E1", "mistyrose");
			htmlColorNames.put("FFE4B5", "moccasin");
			htmlColorNames.put("FFDEAD", "navajowhite");
			htmlColorNames.put("000080", "navy");
			htmlColorNames.put("FDF5E6", "oldlace");
			htmlColorNames.put("808000", "olive");
			htmlColorNames.put("6B8E23", "olivedrab");
			htmlColorNames.put("FFA500", "orange");
			htmlColorNames.put("FF4500", "orangered");
			htmlColorNames.put("DA70D6", "orchid");
			htmlColorNames.put("EEE8AA", "palegoldenrod");
			htmlColorNames.put("98FB98", "palegreen");
			htmlColorNames.put("AFEEEE", "paleturquoise");
			htmlColorNames.put("DB7093", "palevioletred");
			htmlColorNames.put("FFEFD5", "papayawhip");
			htmlColorNames.put("FFDAB9", "peachpuff");
			htmlColorNames.put("CD853F", "peru");
			htmlColorNames.put("FFC0CB", "pink");
			htmlColorNames.put("DDA0DD", "plum");
			htmlColorNames.put("B0E0E6", "powderblue");
			htmlColorNames.put("800080", "purple");
			htmlColorNames.put("FF0000", "red");
			htmlColorNames.put("BC8F8F", "rosybrown");
			htmlColorNames.put("4169E1", "royalblue");
			htmlColorNames.put("8B4513", "saddlebrown");
			htmlColorNames.put("FA8072", "salmon");
			htmlColorNames.put("F4A460", "sandybrown");
			htmlColorNames.put("2E8B57", "seagreen");
			htmlColorNames.put("FFF5EE", "seashell");
			htmlColorNames.put("A0522D", "sienna");
			htmlColorNames.put("C0C0C0", "silver");
			htmlColorNames.put("87CEEB", "skyblue");
			htmlColorNames.put("6A5ACD", "slateblue");
			htmlColorNames.put("708090", "slategray");
			htmlColorNames.put("#708090", "slategrey");
			htmlColorNames.put("FFFAFA", "snow");
			htmlColorNames.put("00FF7F", "springgreen");
			htmlColorNames.put("4682B4", "steelblue");
			htmlColorNames.put("D2B48C", "tan");
			htmlColorNames.put("008080", "teal");
			htmlColorNames.put("D8BFD8", "thistle");
			htmlColorNames.put("FF6347", "tomato");
			htmlColorNames.put("40E0D0", "turquoise");
			htmlColorNames.put("EE82EE", "violet");
			htmlColorNames.put("F5DEB3", "wheat");
			htmlColorNames.put("FFFFFF", "white");
			htmlColorNames.put("F5F5F5", "whitesmoke");
			htmlColorNames.put("FFFF00", "yellow");
			htmlColorNames.put("9ACD32", "yellowgreen");
		}
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public void setAlpha(float alpha) {
		// Changes this instance in place, unlike withAlpha, which returns a copy.
		this.alpha = alpha;
	}

	@Override
	public String toString() {
		return "UIColor [red=" + red + ", green=" + green + ", blue=" + blue + ", alpha=" + alpha + "]";
	}

	public String toCss(boolean preserveAlpha) {
		// With preserveAlpha the alpha goes into an rgba() string; otherwise the color is
		// flattened onto white and written as an opaque rgb() string.
		if (preserveAlpha)
			return this.toRgbaString();
		return this.blendWithWhite().toRgbString();
	}

}
