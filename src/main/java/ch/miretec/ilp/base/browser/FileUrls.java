/*
 * Builds file URLs with no host, so "/tmp/x" becomes file:/tmp/x.
 */
package ch.miretec.ilp.base.browser;

import java.net.MalformedURLException;
import java.net.URL;

public class FileUrls {

	public static URL toFileUrl(String string) throws MalformedURLException {
		return new URL("file", null, string);
	}

}
