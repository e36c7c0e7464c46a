/*
 * Wraps a string of characters used as a set; plus concatenates two sets into a new instance and
 * keeps any duplicates.
 */
package ch.miretec.ilp.base.browser;

import java.util.Locale;

public class CharacterSet {
	
	private String value;
	
	public CharacterSet(String s) {
		this.value = s;
	}
	
	public static CharacterSet of(String s) {
		return new CharacterSet(s);
	}
	
	public String toString() {
		return this.value;
	}
	
	public static CharacterSet whitespace() {
		// Each %C turns an int into the character with that code point.
		return CharacterSet.of(String.format(Locale.ENGLISH, " \t\n\r%C%C%C%C", 133, 12, 8232, 8233));
	}
	
	public static CharacterSet punctuation() {
		return CharacterSet.of(".,;-?:(){}[]/'\"");
	}

	public CharacterSet plus(CharacterSet set) {
		return CharacterSet.of(this.value + set.value);
	}
}
