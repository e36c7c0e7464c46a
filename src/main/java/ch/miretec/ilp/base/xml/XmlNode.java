package ch.miretec.ilp.base.xml;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.d.g_2;

public abstract class XmlNode extends XmlNavigator {
	
	public  enum NodeType {

		ELEMENT(g_2.a_2.Element),
		TEXT(g_2.a_2.Text),
		CDATA(g_2.a_2.CDATA),
		COMMENT(g_2.a_2.Comment);
 
		private static final Map<g_2.a_2, NodeType> typeByDomType = new HashMap<>();
	    static {
	        for (NodeType objectType : EnumSet.allOf(NodeType.class))
	            typeByDomType.put(objectType.getDomType(), objectType);
 	    }
 		
		g_2.a_2 domType;

		
		NodeType(g_2.a_2 domType) {
			this.domType = domType;
		}

		public g_2.a_2 getDomType() {
			return domType;
		}
	}

	protected g_2 node;
	
	public abstract NodeType getType();

	public void release() {
		node.f();
 	}

 
}
