/*
 * Wraps a JDOM Attribute so an attribute can stand where an XmlNavigator node is expected; name,
 * value, equality and hash all go to the wrapped attribute, so wrappers of equal attributes are
 * equal.
 */
package ch.miretec.ilp.base.xml;

import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Namespace;

public class XmlAttribute extends XmlNavigator {

	public XmlAttribute(String name,String text) {
		super();
		element = new Attribute(name,text);
	}
	
	public XmlAttribute(Attribute element) {
		super();
		this.element = element;
	}
	
	@Override
	public String getName() {
		return element.getName(); 
	}

	private Attribute element;

	public String getValue() {
		return element.getValue();
	}
 
	public void setValue(String value) {
 		element.setValue(value);
	}

	public String getText() {
		// Only the wrapping constructor can leave the attribute null; the text is then the empty
		// string.
		if(element != null)
			return element.getValue();
		else 
			return "";
	}
	
	@Override
	public int hashCode() {
 		return element.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof XmlAttribute))
			return false;
		XmlAttribute el = (XmlAttribute) obj;

 		return element.equals(el.element);
	}

	@Override
	public List<XmlElement> selectChildren(String selector,List<Namespace> nodes) {
		return null;
 	}

	public Namespace getDomNode() {
		return element.getNamespace();
	}

 
}
