package ch.miretec.ilp.base.xml;

import ch.miretec.ilp.base.text.TextUtils;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Helper class for looking up xml elements by their name and optional
 * namespace prefix, and then retrieve their values.
 */
public class XmlLookup {

	private static Logger log = Logger.getLogger(XmlLookup.class);

	/**
	 * Looks up the element with the given name and returns its value. Optionally
	 * a namespace for selecting nodes that have namespace prefixes.
	 * 
	 * @param elementName
	 *            of the element to lookup.
	 * @param nameSpace
	 *            optional, may be null, if content uses no namespace prefixes
	 * @param parent
	 *            to select the searched element(s) from.
	 * @param defaultText
	 *            return value, if no element was found.
	 * @return the text of the found element. may be default text.
	 */
	public static String lookupText(String elementName, String nameSpace,
			XmlElement parent, String defaultText) {
		XmlElement element = lookupElement(elementName, nameSpace, parent);

		if (element != null) {
			// The text is returned untrimmed, unlike XmlElement.getTextValue.
			return element.getText();
		} else {
			return defaultText;
		}
	}

	/**
	 * Looks up the element with the given name. Optionally a namespace for
	 * selecting nodes that have namespace prefixes.
	 * 
	 * @param elementName
	 *            of the element to lookup.
	 * @param nameSpace
	 *            optional, may be null, if content uses no namespace prefixes
	 * @param parent
	 *            to select the searched element(s) from.
	 * @return the found element.
	 * @see XmlElement
	 */
	public static XmlElement lookupElement(String elementName, String nameSpace,
			XmlElement parent) {
		
		// The prefix is the part of nameSpace before ':', and it is prepended to elementName to
		// form a query such as "a:item".
		String prefix = nameSpace != null ? TextUtils.substringBefore(nameSpace, ":") : null;		
		if (prefix != null) {
			elementName = String.format(Locale.ENGLISH, "%s:%s", prefix, elementName);
		}

		List<XmlElement> elements = parent.selectElements(elementName);
		// Several matches only raise a warning; the first one is used.
		if (elements.size() > 1) {
			log.warn(String
					.format(Locale.ENGLISH,
							"More than one element selected with %s. Returning first.",
							elementName));
		}

		if (elements.size() > 0) {
			return elements.get(0);
		} else {
			log.error(String
					.format(Locale.ENGLISH,
							"No element selected with %s. Returning nil.",
							elementName));
			// No match is logged as an error, and lookupText turns the null into defaultText.
			return null;
		}
	}
}
