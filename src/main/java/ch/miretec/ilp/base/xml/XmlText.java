package ch.miretec.ilp.base.xml;

import java.util.List;

import org.d.v;
import org.d.y;

/**
 * Wrapper for text and CDATA nodes of an XmlElement2
 */
public class XmlText extends XmlNode {

	private y text;

	/**
	 * Create XMLText type
	 * 
	 * @param text
	 *            jdom text object
	 */
	public XmlText(y text) {
		this.text = text;
		node = text;
	}

	@Override
	public NodeType getType() {
		// Only text and CDATA are mapped; any other kind yields null.
		switch (text.g()) {
		case Text:
			return NodeType.TEXT;
		case CDATA:
			return NodeType.CDATA;
		default:
			return null;
		}
	}

	public String getText() {
		return new org.d.d.d_2(org.d.d.b_2.b()).a(text);
	}

	@Override
	public String toString() {
		return getText();
	}

	@Override
	public String getName() {
		// name is not defined for Text object
		return null;
	}

	@Override
	public List<XmlElement2> selectChildren(String query, List<v> nameSpaces) {
		// Returns null, not an empty list, so callers must check before iterating.
		return null;
	}

}
