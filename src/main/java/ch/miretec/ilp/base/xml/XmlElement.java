/*
 * Wraps a JDOM2 Element so callers can build XML trees, look up descendants, read attribute and
 * child text as typed values with defaults, and serialise the result. Each instance points its
 * inherited node field at the same Element, so the wrapper and the base class always act on one
 * shared DOM object. Lookups build fresh wrapper lists on each call, and moving a wrapped element
 * into another tree needs release() first, as addChildren does.
 */
package ch.miretec.ilp.base.xml;

import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.util.IteratorIterable;
import org.jdom2.xpath.XPathFactory;

public class XmlElement extends XmlNode {

	private static Logger log = Logger.getLogger(XmlElement.class);

	private Element element;

	/** {@inheritDoc} */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Goes through copy(), so a clone is a detached deep copy of the element, not a second
        // wrapper around the same one.
        return copy();
    }

    public XmlElement(String name) {
		element = new Element(name);
		node = element;
	}

	public XmlElement(Element element) {
		this.element = element;
		node = this.element;
	}

	@Override
	public String getName() {
		return element.getName();
	}

    public String getElementName() {
        return element.getName();
    }

	public void addAttribute(XmlAttribute attribute) {
		if(attribute != null) {
			// Null attributes are ignored; setting an attribute with an existing name and
			// namespace replaces its value.
			element.setAttribute(attribute.getName(), attribute.getValue(),
			        attribute.getDomNode());
		}
	}

	public void addChild(XmlElement child) {
		// JDOM refuses content that already has a parent, so a child still attached elsewhere must
		// be released before this call.
		element.addContent((Content) child.getDomElement());
	}

	public void addChildren(List<XmlElement> list) {
		for (XmlElement child : list) {
			// Detaching first lets elements be moved here from another tree without a JDOM add
			// error.
			child.release();
			addChild(child);
		}
	}

	public void setValue(String value) {
		element.setText(value);
	}

	public List<XmlElement> selectElements(String query) {
		// Matches by element name only: the query is not XPath, and the search covers every depth
		// below this element, not the element itself.
		ElementFilter filter = new ElementFilter(query);
		return wrapElements((Iterator) element.getDescendants(filter));
	}

	public String getTextValue(String query, String defaultValue) {
		XmlElement selected = selectFirst(query, null);
		// Uses the first match in document order; if no element matches, the default is returned
		// unchanged.
		return selected != null ? TextUtils.cleanWhitespace(selected.getText().trim()) : defaultValue;
	}

	protected List<XmlElement> wrapElements(Iterator<Element> list) {
		List<XmlElement> elements = new ArrayList<XmlElement>();
		while (list.hasNext()) {
			Element element = list.next();
			elements.add(new XmlElement(element));
		}
		return elements;
	}

    protected List<XmlNode> wrapContents(IteratorIterable<Content> contentIterator) {
        List<XmlNode> elements = new ArrayList<XmlNode>();
        while (contentIterator.hasNext()) {
            Content content = contentIterator.next();
            // CDATA is checked by content type, so CDATA sections and plain text both become
            // XmlText; comments, processing instructions and other content are logged and skipped.
            switch (content.getCType()) {
                case Text:
                    elements.add(new XmlText((Text) content));
                    break;
                case Element:
                    elements.add(new XmlElement((Element) content));
                    break;
                case CDATA:
                    elements.add(new XmlText((CDATA) content));
                    break;
                default:
                    log.warn("Unknown content type: '" + content.getCType()
                            + "' did not wrap contents.");
                    break;
            }
        }
        return elements;
    }

	protected List<XmlAttribute> wrapAttributes(Iterator<Attribute> list) {
		List<XmlAttribute> elements = new ArrayList<XmlAttribute>();
		while (list.hasNext()) {
			Attribute element = list.next();
			elements.add(new XmlAttribute(element));
		}
		return elements;
	}

	public XmlElement selectFirst(String query, XmlElement defaultElement) {
		List<XmlElement> elements = selectElements(query);
		if (elements.size() > 0) {
			return elements.get(0);
		}
		return defaultElement;
	}

	public XmlAttribute getAttribute(String name) {
		Attribute attribute = element.getAttribute(name);
		return attribute != null ? new XmlAttribute(attribute) : null;
	}

	public String getAttributeValue(String name, String defaultValue) {
		Attribute a = element.getAttribute(name);
		// A blank value counts as missing, so an attribute of only spaces yields the default.
		if ((a != null) && StringUtils.isNotBlank(a.getValue())) {
			return a.getValue();
		}
		return defaultValue;
	}


	public String getAttributeValue(String name, Namespace nameSpace, String defaultValue) {
		Attribute a = element.getAttribute(name, nameSpace);
		if ((a != null) && StringUtils.isNotBlank(a.getValue())) {
			return a.getValue();
		}
		return defaultValue;
	}

	public String getTrimmedAttributeValue(String name, String defaultValue) {
		String textValue = getAttributeValue(name, defaultValue);
		// When the attribute is missing, the default itself comes back through getAttributeValue
		// and is trimmed too, so a default of " a " returns "a".
		return textValue != null ? textValue.trim() : defaultValue;
	}

	public Float getFloatAttribute(String name, Float defaultValue) {
		String attributeText = getTrimmedAttributeValue(name, null);
		if (StringUtils.isNotBlank(attributeText)) {
			// Text that is not a number lets the NumberFormatException from parseFloat reach the
			// caller; only missing or blank attributes yield the default.
			return Float.parseFloat(attributeText);
		} else {
			return defaultValue;
		}
	}

	public Float getFloatAttributeOrDefault(String attributeName,
			Float defaultValue) {
		return getFloatAttribute(attributeName, defaultValue);
	}

	public Integer getIntegerAttribute(String name, Integer defaultValue) {
		String attributeText = getTrimmedAttributeValue(name, null);
		if (StringUtils.isNotBlank(attributeText)) {
			return NumberParser.parseInteger(attributeText, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public Integer getIntegerAttributeOrDefault(String attributeName,
			Integer defaultValue) {
		return getIntegerAttribute(attributeName, defaultValue);
	}

	public Date getDateAttribute(String attributeName, Date defaultValue) {
		String attributeText = getTrimmedAttributeValue(attributeName, null);
		if (StringUtils.isNotBlank(attributeText)) {
			try {
				// Any exception from the parser is logged and turned into the default, so a
				// malformed timestamp never reaches the caller.
				return NumberParser.parseIsoTimestamp(attributeText);
			} catch (Exception e) {
				log.error("Could not parse ISO timestamp: " + attributeText
						+ ", returning default: " + defaultValue
						+ ". Reason: " + e.getMessage());
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	public Boolean getBooleanAttribute(String attributeName,
			Boolean defaultValue) {
		String attributeText = getTrimmedAttributeValue(attributeName, null);
		if (StringUtils.isNotBlank(attributeText)) {
			// parseBoolean gives true only for "true" in any case; a present value such as "yes"
			// gives false, not the default.
			return Boolean.parseBoolean(attributeText);
		} else {
			return defaultValue;
		}
	}

	/** The trimmed text of the first element with this name, or null. */
	private String childText(String name) {
		XmlElement child = selectFirst(name, null);
		// Blank text is turned into null so that the typed getters below treat it like a missing
		// child.
		return child != null && StringUtils.isNotBlank(child.getText()) ? child.getText().trim() : null;
	}

	public Integer getInteger(String name, Integer defaultValue) {
		return NumberParser.parseInteger(childText(name), defaultValue);
	}

	public Float getFloat(String name, Float defaultValue) {
		try {
			// A missing child makes Float.valueOf fail on null and text like "abc" fails to parse;
			// both are caught and give the default.
			return Float.valueOf(childText(name));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public Boolean getBoolean(String name, Boolean defaultValue) {
		String text = childText(name);
		// Present text other than "true" in any case gives false rather than the default.
		return text != null ? Boolean.valueOf(text) : defaultValue;
	}

	/** Reads the forms NumberParser.parseDate knows, the ISO timestamps of the exporters among them. */
	public Date getDate(String name, Date defaultValue) {
		Date date = NumberParser.parseDateSafely(childText(name));
		return date != null ? date : defaultValue;
	}

	public List<XmlAttribute> getAttributes() {
		return wrapAttributes(element.getAttributes().iterator());
	}

	public Element getDomElement() {
		return element;
	}

	public String getText() {
		return element.getText();
	}

	public String toXmlString() {
		// Compact format removes indentation and trims text, so the output is a single line.
		XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
		StringWriter outputStream = new StringWriter(100);
		try {
			out.output(element, outputStream);
		} catch (IOException e) {
			log.error("Could not output xml element: " + element, e);
		}
		// After a write error, whatever was already written is returned, which may be empty.
		return outputStream.toString();
	}

    public String getContentXml() {
        XMLOutputter out = new XMLOutputter(Format.getCompactFormat());
        StringWriter outputStream = new StringWriter(100);

        try {
            // Writes only the element's content, without its own start and end tags.
            out.outputElementContent(element, outputStream);
        } catch (IOException e) {
            log.error("Could not output content xml element: " + element, e);
        }
        return outputStream.toString();
    }

	@Override
	public List<XmlElement> selectChildren(String query, List<Namespace> nameSpaces) {
		XPathFactory xb = XPathFactory.instance();
		// The XPath expression is evaluated with this element as the context node; the namespace
		// list binds the prefixes used in the query, and Filters.element() drops any result that
		// is not an element.
		return wrapElements((Iterator) (nameSpaces != null ? xb.compile(query, Filters.element(), null, nameSpaces)
				: xb.compile(query, Filters.element())).evaluate(element).iterator());
	}

	public List<XmlElement> selectChildren(String query, Map<String, String> nameSpacePrefixUrl) {
		return selectChildren(query, toNamespaceList(nameSpacePrefixUrl));
	}

	private List<Namespace> toNamespaceList(Map<String, String> nameSpacePrefixUrl) {
		List<Namespace> namespaceList = new ArrayList<Namespace>();
		for (Map.Entry<String, String> entry : nameSpacePrefixUrl.entrySet()) {
			// Each map entry becomes one namespace, with the key as prefix and the value as URI.
			namespaceList.add(Namespace.getNamespace(entry.getKey(), entry.getValue()));
		}
		return namespaceList;
	}

	@Override
	public String toString() {
		return toXmlString();
	}


	public List<XmlElement> getChildren() {
		// Only direct children are wrapped, unlike selectElements, which searches every depth.
		return wrapElements(element.getChildren().iterator());
	}

	public boolean hasChildren() {
		return !element.getChildren().isEmpty();
	}

	public XmlElement copy() {
		// JDOM's clone is deep and detached, so the copy can be added to another tree without
		// release().
		return new XmlElement(element.clone());
	}

	@Override
	public final boolean equals(Object object) {
		if (!(object instanceof XmlElement)) {
			return false;
		}
		// JDOM content compares by identity, so two wrappers are equal only when they hold the
		// same Element instance; a copy is never equal to its source.
		return element.equals(((XmlElement) object).element);
	}

	@Override
	public final int hashCode() {
		return element.hashCode();
	}

	public void addElement(XmlElement e) {
		element.addContent(e.element);
	}

	@Override
	public void release() {
		// The element stays usable after detaching and can then be added to another parent.
		element.detach();
	}

	@Override
	public NodeType getType() {
		return NodeType.ELEMENT;
	}

	public List<XmlText> getTextNodes() {
		// getDescendants walks every depth, so text inside nested children is included, in
		// document order.
		List<XmlNode> wrapContents = wrapContents(element.getDescendants());
		List<XmlText> retVal = new ArrayList<XmlText>();
		for (XmlNode node : wrapContents) {
			if (node.getType().equals(NodeType.TEXT)) {
				retVal.add((XmlText) node);
			}
		}
		return retVal;
	}

	public List<XmlText> getNonBlankTextNodes() {
		List<XmlText> list = getTextNodes();
		List<XmlText> nonBlankText = new ArrayList<XmlText>();
		for (XmlText xmlText : list) {
			// Whitespace-only nodes, such as indentation between tags, are dropped.
			if (StringUtils.isNotBlank(xmlText.getText())) {
				nonBlankText.add(xmlText);
			}
		}
		return nonBlankText;
	}
}
