/*
 * Base for wrappers around JDOM content, pairing each NodeType with the JDOM content type it
 * stands for.
 */
package ch.miretec.ilp.base.xml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Content;

public abstract class XmlNode extends XmlNavigator {
	
	public  enum NodeType {

		ELEMENT(Content.CType.Element),
		TEXT(Content.CType.Text),
		CDATA(Content.CType.CDATA),
		COMMENT(Content.CType.Comment);
 
		private static final Map<Content.CType, NodeType> typeByDomType = new HashMap<>();
	    static {
	        for (NodeType objectType : EnumSet.allOf(NodeType.class))
	            typeByDomType.put(objectType.getDomType(), objectType);
 	    }
 		
		Content.CType domType;

		
		NodeType(Content.CType domType) {
			this.domType = domType;
		}

		public Content.CType getDomType() {
			return domType;
		}
	}

	/**
	 * Subclasses must set this, as XmlElement does to its element; release detaches it from its
	 * parent.
	 */
	protected Content node;
	
	public abstract NodeType getType();

	public void release() {
		node.detach();
 	}

 
}
