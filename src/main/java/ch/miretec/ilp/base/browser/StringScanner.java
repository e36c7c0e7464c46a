/*
 * Walks a string with a cursor, matching a literal, a run of characters from a set, text up to a
 * delimiter, or a decimal number. Each scan returns whether it matched and, on success, advances
 * position and stores the consumed text, in the string's own case, in an optional StringResult.
 * Matching ignores case unless setCaseSensitive(true) is called.
 */
package ch.miretec.ilp.base.browser;

import org.apache.commons.lang3.StringUtils;

import ch.miretec.ilp.base.text.TextUtils;

public class StringScanner {

	private int position;
	private CharacterSet characterSet;
	private boolean caseSensitive = false;
	private String string;

	public StringScanner(String string) {
		this.string = string;
	}

	public static StringScanner of(String string) {
		return new StringScanner(string);
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public boolean isAtEnd() {
		return position >= string.length();
	}

	/**
	 * A blank s never matches, and s must start at the cursor: in "Width: 10" at 0, "width" stores
	 * "Width" and moves to 5.
	 */
	public boolean scanString(String s, StringResult result) {
		if (StringUtils.isBlank(s)) {
			return false;
		}

		boolean found = false;
		if (caseSensitive) {
			found = StringUtils.indexOf(string, s, position) == position;
		} else {
			found = StringUtils.indexOfIgnoreCase(string, s.toLowerCase(), position) == position;
		}
		if (found) {
			if (result != null) {
				result.text = string.substring(position, position + s.length());
			}
			position += s.length();
		}
		return found;
	}

	/**
	 * Advances while TextUtils reports offset 0, meaning the character at endIndex is in the set;
	 * returns false, cursor unchanged, if none matched.
	 */
	public boolean scanCharactersFromSet(CharacterSet characters, StringResult result) {
		int endIndex = position;
		boolean matches = false;
		do {
			if (caseSensitive) {
				matches = TextUtils.indexOfAnyFromString(string, endIndex, characters.toString(), false) == 0;
			} else {
				matches = TextUtils.indexOfAnyFromString(string, endIndex, characters.toString(), true) == 0;
			}
			if (matches) {
				endIndex++;
			}
		} while (matches);
		if (endIndex != position) {
			if (result != null) {
				result.text = string.substring(position, endIndex);
			}
			position = endIndex;
			return true;
		}
		return false;
	}

	/**
	 * Stops at the start of the next s: "key=value" scanned up to "=" gives "key" and position 3.
	 * An absent or empty s consumes the rest and returns true. The result is false only when s is
	 * found at index 0 with the cursor at 0; anywhere else an immediate match gives true and empty
	 * text.
	 */
	public boolean scanUpToString(String s, StringResult result) {
		int offset;
		if (caseSensitive) {
			offset = StringUtils.indexOf(string, s, position);
		} else {
			offset = StringUtils.indexOfIgnoreCase(string, s, position);
		}
		if (StringUtils.isEmpty(s)) {
			offset = string.length();
		}
		boolean found;
		if (offset >= position && offset > 0) {
			if (result != null) {
				result.text = string.substring(position, offset);
			}
			position = offset;
			found = true;
		} else if (offset < 0) {
			if (result != null) {
				result.text = string.substring(position);
			}
			position = string.length();
			found = true;
		} else {
			found = false;
		}
		return found;

	}

	/**
	 * The offset counts from position, and a set character right at the cursor gives false. With
	 * "12, 34" and the set ",", the text is "12" and the position 2.
	 */
	public boolean scanUpToCharactersFromSet(CharacterSet characterSet, StringResult result) {
		int offset;
		if (caseSensitive) {
			offset = TextUtils.indexOfAnyFromString(string, position, characterSet.toString(), false);
		} else {
			offset = TextUtils.indexOfAnyFromString(string, position, characterSet.toString(), true);
		}

		boolean found;
		if (offset + position >= position && offset > 0) {
			if (result != null) {
				result.text = string.substring(position, position + offset);
			}
			position = position + offset;
			found = true;
		} else if (offset < 0) {
			if (result != null) {
				result.text = string.substring(position);
			}
			position = string.length();
			found = true;
		} else {
			found = false;
		}
		return found;
	}

	public static class FloatResult {
		public Float value;
	}

	public static class StringResult {
		public String text = "";
	}

	/**
	 * Parses the trimmed run of digits, dots and whitespace: "  3.5px" gives 3.5 with the cursor
	 * at p. A sign, or an inner space as in "3 4", makes the parse fail, which restores the cursor
	 * and nulls value.
	 */
	public boolean scanFloat(FloatResult result) {
		int start = position;
		try {
			StringBuffer buffer = new StringBuffer();
			while (position < string.length()) {
				char ch = string.charAt(position);
				if (Character.isDigit(ch) || ch == '.' || Character.isWhitespace(ch)) {
					buffer.append(ch);
				} else {
					break;
				}
				position++;
			}
			result.value = Float.parseFloat(buffer.toString().trim());
		} catch (Exception x) {
			position = start;
			result.value = null;
			return false;
		}

		return true;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public String getString() {
		return string;
	}

	public void setCharacterSet(CharacterSet characterSet) {
		this.characterSet = characterSet;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("NSScanner: position = " + position + " remainder = " + this.getRemainder());
		return result.toString();
	}

	public String getRemainder() {
		return string.substring(position);
	}

}
