package ch.miretec.ilp.base.text;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Base64 for the basic authentication headers: the text in the given charset, encoded.
 */
public class Base64Encoder {

	public static String encode(String text, Charset charset) {
		return Base64.getEncoder().encodeToString(text.getBytes(charset));
	}
}
