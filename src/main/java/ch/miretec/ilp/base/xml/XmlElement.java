package ch.miretec.ilp.base.xml;

import java.util.List;

import org.d.a_2;
import org.d.v;

public class XmlElement extends XmlNavigator {

	public XmlElement(String name,String text) {
		super();
		element = new a_2(name,text);
	}
	
	public XmlElement(a_2 element) {
		super();
		this.element = element;
	}
	
	@Override
	public String getName() {
		return element.c(); 
	}

	private a_2 element;

	public String getValue() {
		return element.h();
	}
 
	public void setValue(String value) {
 		element.b(value);
	}

	public String getText() {
		if(element != null)
			return element.h();
		else 
			return "";
	}
	
	@Override
	public int hashCode() {
 		return element.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		XmlElement el = (XmlElement) obj;

 		return element.equals(el.element);
	}

	@Override
	public List<XmlElement2> selectChildren(String selector,List<v> nodes) {
		return null;
 	}

	public v getDomNode() {
		return element.g();
	}

 
}
