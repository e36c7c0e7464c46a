/*
 * Three ordering results, each carrying -1, 0 or 1 as rawValue.
 */
package ch.miretec.ilp.base.browser;

public enum ComparisonResult {
	NSOrderedAscending(-1),
	NSOrderedSame(0),
	NSOrderedDescending(1),
	;
	
	int rawValue;
	
	ComparisonResult(int rawValue) {
		this.rawValue = rawValue;
	}
}
