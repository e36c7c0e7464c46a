package ch.miretec.ilp.base.xml;

import java.util.List;

import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Wrapper for text and CDATA nodes of an XmlElement
 */
public class XmlText extends XmlNode {

	private Text text;

	/**
	 * Create XMLText type
	 * 
	 * @param text
	 *            jdom text object
	 */
	public XmlText(Text text) {
		this.text = text;
		node = text;
	}

	@Override
	public NodeType getType() {
		// Only text and CDATA are mapped; any other kind yields null.
		switch (text.getCType()) {
		case Text:
			return NodeType.TEXT;
		case CDATA:
			return NodeType.CDATA;
		default:
			return null;
		}
	}

	public String getText() {
		return new XMLOutputter(Format.getCompactFormat()).outputString(text);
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
	public List<XmlElement> selectChildren(String query, List<Namespace> nameSpaces) {
		// Returns null, not an empty list, so callers must check before iterating.
		return null;
	}

}
