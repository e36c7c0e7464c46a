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
import org.d.m;
import org.d.v;
import org.d.y;

/**
 * Wraps one element object; equality, hashing and string output all delegate to it.
 */
public class XmlElement2 extends XmlNode {

	private static Logger log = Logger.getLogger(XmlElement2.class);

	private m element;

	/** {@inheritDoc} */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Delegates to copy(), so this never actually throws CloneNotSupportedException.
        return copy();
    }

    public XmlElement2(String name) {
		element = new m(name);
		// node must point to the same object as element, since inherited XmlNode code works
		// through node.
		node = element;
	}

	public XmlElement2(m element) {
		this.element = element;
		node = this.element;
	}

	@Override
	public String getName() {
		return element.b();
	}

    public String getElementName() {
        return element.b();
    }

	public void addAttribute(XmlElement attribute) {
		// A null attribute is ignored, so createAttribute results can be passed in without checks.
		if(attribute != null) {
			element.a(attribute.getName(), attribute.getValue(),
			        attribute.getDomNode());
		}
	}

	public void addChild(XmlElement2 child) {
		element.a((org.d.g_2) child.getDomElement());
	}

	public void addChildren(List<XmlElement2> list) {
		for (XmlElement2 child : list) {
			// Each child is released before it is attached; addChild alone does not release it.
			child.release();
			addChild(child);
		}
	}

	public void setValue(String value) {
		element.c(value);
	}

	public List<XmlElement2> selectElements(String query) {
		org.d.a.d_2 filter = new org.d.a.d_2(query);
		return wrapElements((Iterator) element.a(filter));
	}

	public String getTextValue(String query, String defaultValue) {
		// A null default is passed so absence can be detected; a found element's text is trimmed
		// and whitespace-cleaned, but the default is returned as given.
		XmlElement2 selected = selectFirst(query, null);
		return selected != null ? TextUtils.cleanWhitespace(selected.getText().trim()) : defaultValue;
	}

	protected List<XmlElement2> wrapElements(Iterator<m> list) {
		List<XmlElement2> elements = new ArrayList<XmlElement2>();
		while (list.hasNext()) {
			m element = list.next();
			elements.add(new XmlElement2(element));
		}
		return elements;
	}

    protected List<XmlNode> wrapContents(org.d.e.a_2<org.d.g_2> contentIterator) {
        List<XmlNode> elements = new ArrayList<XmlNode>();
        while (contentIterator.hasNext()) {
            org.d.g_2 content = contentIterator.next();
            // Text and CDATA both become XmlText; any other content is logged and dropped, so the
            // result can be shorter than the content.
            switch (content.g()) {
                case Text:
                    elements.add(new XmlText((y) content));
                    break;
                case Element:
                    elements.add(new XmlElement2((m) content));
                    break;
                case CDATA:
                    elements.add(new XmlText((org.d.d_2) content));
                    break;
                default:
                    log.warn("Unknown content type: '" + content.g()
                            + "' did not wrap contents.");
                    break;
            }
        }
        return elements;
    }

	protected List<XmlElement> wrapAttributes(Iterator<org.d.a_2> list) {
		List<XmlElement> elements = new ArrayList<XmlElement>();
		while (list.hasNext()) {
			org.d.a_2 element = list.next();
			elements.add(new XmlElement(element));
		}
		return elements;
	}

	public XmlElement2 selectFirst(String query, XmlElement2 defaultElement) {
		List<XmlElement2> elements = selectElements(query);
		// With no match this returns defaultElement, which may be null.
		if (elements.size() > 0) {
			return elements.get(0);
		}
		return defaultElement;
	}

	public XmlElement getAttribute(String name) {
		org.d.a_2 attribute = element.d(name);
		return attribute != null ? new XmlElement(attribute) : null;
	}

	public String getAttributeValue(String name, String defaultValue) {
		org.d.a_2 a = element.d(name);
		// A blank value counts as absent, so an attribute of "  " yields defaultValue.
		if ((a != null) && StringUtils.isNotBlank(a.h())) {
			return a.h();
		}
		return defaultValue;
	}


	public String getAttributeValue(String name, v nameSpace, String defaultValue) {
		org.d.a_2 a = element.a(name, nameSpace);
		if ((a != null) && StringUtils.isNotBlank(a.h())) {
			return a.h();
		}
		return defaultValue;
	}

	public String getTrimmedAttributeValue(String name, String defaultValue) {
		String textValue = getAttributeValue(name, defaultValue);
		// The default also passes through getAttributeValue, so a default of " x " comes back as
		// "x".
		return textValue != null ? textValue.trim() : defaultValue;
	}

	public Float getFloatAttribute(String name, Float defaultValue) {
		// The null default lets blank or absent attributes fall back to defaultValue.
		String attributeText = getTrimmedAttributeValue(name, null);
		if (StringUtils.isNotBlank(attributeText)) {
			// Non-numeric text throws NumberFormatException here instead of returning the default.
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
				// Any parse failure is logged and the default is returned.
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
			// Only "true", in any case, gives true; "yes" or "1" give false, not the default.
			return Boolean.parseBoolean(attributeText);
		} else {
			return defaultValue;
		}
	}

	public List<XmlElement> getAttributes() {
		return wrapAttributes(element.u().iterator());
	}

	public m getDomElement() {
		return element;
	}

	public String getText() {
		return element.q();
	}

	public String toXmlString() {
		org.d.d.d_2 out = new org.d.d.d_2(org.d.d.b_2.b());
		StringWriter outputStream = new StringWriter(100);
		try {
			// On IOException the error is logged and any partial output, possibly empty, is
			// returned.
			out.a(element, outputStream);
		} catch (IOException e) {
			log.error("Could not output xml element: " + element, e);
		}
		return outputStream.toString();
	}

    public String getContentXml() {
        org.d.d.d_2 out = new org.d.d.d_2(org.d.d.b_2.b());
        StringWriter outputStream = new StringWriter(100);

        try {
            // Error handling is the same as toXmlString: log and return whatever was written.
            out.b(element, outputStream);
        } catch (IOException e) {
            log.error("Could not output content xml element: " + element, e);
        }
        return outputStream.toString();
    }

	@Override
	public List<XmlElement2> selectChildren(String query, List<v> nameSpaces) {
		org.d.f.b_2 xb = org.d.f.b_2.a();
		// A null list picks the overload without namespaces, so the query must then use no
		// prefixes.
		return wrapElements((Iterator) (nameSpaces != null ? xb.a(query, org.d.a.f_2.a(), null, nameSpaces)
				: xb.a(query, org.d.a.f_2.a())).a(element).iterator());
	}

	public List<XmlElement2> selectChildren(String query, Map<String, String> nameSpacePrefixUrl) {
		return selectChildren(query, toNamespaceList(nameSpacePrefixUrl));
	}

	private List<v> toNamespaceList(Map<String, String> nameSpacePrefixUrl) {
		List<v> namespaceList = new ArrayList<v>();
		// The map must not be null; use selectChildren(query) when there are no namespaces.
		for (Map.Entry<String, String> entry : nameSpacePrefixUrl.entrySet()) {
			namespaceList.add(v.a(entry.getKey(), entry.getValue()));
		}
		return namespaceList;
	}

	@Override
	public String toString() {
		// Logging or concatenating an element serializes the whole subtree.
		return toXmlString();
	}


	public List<XmlElement2> getChildren() {
		return wrapElements(element.x().iterator());
	}

	public boolean hasChildren() {
		return !element.x().isEmpty();
	}

	public XmlElement2 copy() {
		return new XmlElement2(element.v());
	}

	@Override
	public final boolean equals(Object object) {
		// Final, so subclasses cannot break the consistency between equals and hashCode.
		if (!(object instanceof XmlElement2)) {
			return false;
		}
		return element.equals(((XmlElement2) object).element);
	}

	@Override
	public final int hashCode() {
		return element.hashCode();
	}

	public void addElement(XmlElement2 e) {
		element.b(e.element);
	}

	@Override
	public void release() {
		element.y();
	}

	@Override
	public NodeType getType() {
		return NodeType.ELEMENT;
	}

	public List<XmlText> getTextNodes() {
		List<XmlNode> wrapContents = wrapContents(element.w());
		List<XmlText> retVal = new ArrayList<XmlText>();
		for (XmlNode node : wrapContents) {
			// CDATA nodes are left out because XmlText reports them as NodeType.CDATA.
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
			// Whitespace-only text nodes are dropped.
			if (StringUtils.isNotBlank(xmlText.getText())) {
				nonBlankText.add(xmlText);
			}
		}
		return nonBlankText;
	}
}
