/*
 * Takes a fixed snapshot of a ResourceStore's size, scroll width and body width at construction;
 * nothing updates it afterwards, so later changes in the store are not seen.
 */
package ch.miretec.ilp.navigation;

import ch.miretec.ilp.base.browser.ResourceStore;

public class LayoutBounds {
    private int width;
    private int height;
    private int padding;
    private int  margin;
	
 

	public LayoutBounds(ResourceStore store) {
		// The int cast drops any fractional part of the size. padding comes from the scroll width
		// and margin from the body width.
		this.width		= (int) store.getSize().width ;
		this.height 	= (int) store.getSize().height ;
		this.padding	= store.getScrollWidth();
		this.margin		= store.getBodyWidth();
	}

	/*
	 * All values must be positive; the margin is only checked when bMargin is set.
	 */
	
	public boolean isValid(boolean bMargin) {
		boolean bRet = true;
		// Example: width 800, height 600, padding 15, margin 0 is valid with bMargin false and
		// invalid with bMargin true.
		if (bMargin) {
			bRet = ((width > 0) && (height > 0) && (padding > 0) && (margin > 0));
		}else {
			bRet = ((width > 0) && (height > 0) && (padding > 0) );
		}
		return bRet;
	}



	public int getWidth() {
		return width;
	}



	public int getHeight() {
		return height;
	}



	public int getPadding() {
		return padding;
	}



	public int getMargin() {
		return margin;
	}
	
	
}
