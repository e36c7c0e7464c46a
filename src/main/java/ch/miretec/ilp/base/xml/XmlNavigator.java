package ch.miretec.ilp.base.xml;

import java.util.List;

import org.jdom2.Namespace;

/**
 * Abstract base for the xml wrapper classes.
 */
public abstract class XmlNavigator {

	/**
	 * Returns name
	 * 
	 * @return name
	 */
	public abstract String getName();

	/**
	 * Returns list of children as XmlElement
	 * 
	 * @param query
	 *            path to child elements (e.g. /*[local-name() =
	 *            'somelement'])
	 * @return children found
	 */
	public List<XmlElement> selectChildren(String query) {
		// Without namespaces, the query must not use prefixed names.
		return selectChildren(query, null);
	}

	/**
	 * Returns list of children as XmlElement
	 * 
	 * @param query
	 *            path to child elements (e.g. /*[local-name() =
	 *            'somelement'])
	 * @param nameSpaces
	 *            list of namespaces, if using prefixes.
	 * @return children found
	 */
	public abstract List<XmlElement> selectChildren(String query, List<Namespace> nameSpaces);

	/**
	 * Factory method to create an element
	 * 
	 * @param name
	 *            name of the element
	 * @return the created element
	 */
	public static XmlElement createElement(String name) {
		return new XmlElement(name);
	}

	/**
	 * Factory method to create an element holding a text, as the exporters write their values
	 */
	public static XmlElement createElement(String name, String text) {
		XmlElement element = new XmlElement(name);
		element.setValue(text);
		return element;
	}

	/**
	 * Factory method to create an attribute
	 * 
	 * @param name
	 *            name of the attribute
	 * @param value
	 *            value of the attribute
	 * @return the created attribute, or null if this was not possible
	 */
	public static XmlAttribute createAttribute(String name, String value) {
		// A null name or value yields null, which addAttribute then ignores.
		if (name != null && value != null) {
			return new XmlAttribute(name, value);
		} else {
			return null;
		}
	}
}
