/*
 * Holds a font name, style and point size, set only in the constructor. parse builds an instance
 * from a hyphenated font string, and value-based equals and hashCode let instances serve as map
 * keys.
 */
package ch.miretec.ilp.base.browser;

import ch.miretec.ilp.base.text.TextUtils;

public class UIFont {
	public enum FontStyle {
		Italics,
		Bold,
		Normal,
		BoldItalics
	}
	
	private String fontName;
	private FontStyle style;
	private float pointSize;
	
	public UIFont(String fontName,FontStyle style,float pointSize) {
		super();
		this.fontName = fontName;
		this.style = style;
		this.pointSize = pointSize;
	}
	
	/**
	 * Style words are matched case-insensitively anywhere in str, except "normal", which must end
	 * it. "Helvetica-BoldOblique" gives BoldItalics and "Times-Bold" gives Bold. "Arial-Normal"
	 * keeps Normal but has its name cut at the last hyphen. "Times-Italic" matches nothing, since
	 * only "italics" is looked for, so it keeps its full name and Normal style. str must not be
	 * null.
	 */
	public static UIFont parse(String str,float pointSize) {
		String fontName = str;
		if(str.toLowerCase().contains("oblique") || str.toLowerCase().contains("italics") ||
						str.toLowerCase().contains("bold") || str.toLowerCase().endsWith("normal")) { 
			fontName = TextUtils.beforeLast(str, "-");
		}
		
		FontStyle style = FontStyle.Normal;
		if(str.toLowerCase().contains("oblique") || str.toLowerCase().contains("italics")) {
			if(str.toLowerCase().contains("bold"))
				style = FontStyle.BoldItalics;
			else
				style = FontStyle.Italics;
		} else if(str.toLowerCase().contains("bold")) {
			style = FontStyle.Bold;
		}
		
		return new UIFont(fontName, style, pointSize);
	}

	public String getFontName() {
		return fontName;
	}

	public FontStyle getStyle() {
		return style;
	}

	public float getPointSize() {
		return pointSize;
	}

	@Override
	public String toString() {
		return "UIFont [fontName=" + fontName + ", style=" + style
						+ ", pointSize=" + pointSize + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
						+ ((fontName == null) ? 0 : fontName.hashCode());
		// floatToIntBits keeps hashCode in step with equals, so NaN sizes equal each other while
		// 0.0 and -0.0 do not.
		result = prime * result + Float.floatToIntBits(pointSize);
		result = prime * result + ((style == null) ? 0 : style.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UIFont other = (UIFont) obj;
		if (fontName == null) {
			if (other.fontName != null)
				return false;
		} else if (!fontName.equals(other.fontName))
			return false;
		if (Float.floatToIntBits(pointSize) != Float
						.floatToIntBits(other.pointSize))
			return false;
		if (style != other.style)
			return false;
		return true;
	}
	
}
