/*
 * Holds a public mutable float width and height; toString prints CGSize(width, height).
 */
package ch.miretec.ilp.base.browser;

public class CGSize {
	
	public float width;
	public float height;
	
	public CGSize(float width, float height) {
		this.width = width;
		this.height = height;
	}
	
	@Override
	public String toString() {
		return "CGSize(" + width + ", " + height + ")";
	}
}
