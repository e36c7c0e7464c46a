/*
 * A class with no fields or methods beyond its no-argument constructor.
 */
package ch.miretec.ilp.base.browser;

public class EmptyMarker {
	
	public EmptyMarker() {}
}
