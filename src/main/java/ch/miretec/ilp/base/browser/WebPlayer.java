/*
 * Declares the annotation operations that a web player page offers. These cover reading and
 * marking selections or encoded ranges, and placing, updating and refreshing postits. The
 * interface also covers highlighting and jumping to text, zoom and font size, editable fields,
 * click handling, and reading page content. Many operations take a key string alongside the range
 * or text.
 */
package ch.miretec.ilp.base.browser;

import java.net.URL;
import java.util.List;

public interface WebPlayer extends AnnotationApi {

	public abstract String getSelectedText();

	public abstract String getElementXPathAtPoint(CGPoint p);

	/**
	 * The rangeStart flag and the key are passed together with the colour; the returned String is
	 * left for implementations to define.
	 */
	public abstract String markSelectedText(UIColor color,String key,boolean rangeStart);

	public abstract String markEncodedRangeHavingText(String encodedRange,String text,UIColor color,String key,boolean rangeStart);

	public abstract String updateImageAnnotation(String text,String key,String id,boolean emptyBeforeReturn);

	public abstract void setFontSize(float size);

	public abstract void jumpToAndHighlightPosition(int index,String style);

	public abstract void jumpToAnchor(String text);

	public abstract void fillEditableField(String key,String text,boolean emptyBeforeReturn);

	public abstract void setLoggerEnabled(boolean bit);

	/**
	 * Six consecutive String parameters run from title to key, so swapping two of them still
	 * compiles; implementations and callers must agree on the order.
	 */
	public abstract boolean addPostitAtPoint(CGPoint point,float duration,URL image,String title,String text, String place,String recording,
										 String name,String key,boolean draggable,float width,float height, String localContentUrl);

	/**
	 * Same rule as addPostitAtPoint: several adjacent String parameters whose order the compiler
	 * cannot check.
	 */
	public abstract boolean addPostitAfterElementWithPosition(CGPoint point,URL image,String title,String text,String place,String recording,String name,
			String key,boolean draggable,String label);

	public abstract boolean markEncodedRange(String encodedRange,UIColor color,String key,boolean rangeStart);

	/**
	 * Starts with an XPath string instead of a point, followed by the same run of adjacent String
	 * parameters, whose order the compiler cannot check.
	 */
	public abstract boolean addPostitAtXPath(String  xpath,URL  image,String title,String  text,String place,String  recording,String name,String key,
			boolean draggable,String  titleHtmlUnescaped);

	/**
	 * Mixes booleans, Strings and two trailing floats; the width and height keep the same relative
	 * order as in addPostitAtPoint.
	 */
	public abstract boolean updatePostitPresentation(boolean minimized,String title,String text, String note,String name,String key,String place,
			boolean draggable ,float width,float height,String localContentUrl);

	public abstract int highlightAllOccurrences(String text,String style);

	public abstract void activateSlideSelection();

	public abstract void setZoom(float zoomLevel);

	public abstract void setMarkerColor(String key,boolean mark);

	public abstract void setContinuousMarking(boolean enabled);

	/**
	 * Returns a list of keys, the same kind of key string that the marking methods accept.
	 */
	public abstract List<String> getMarkedSelectionKeys();

	public abstract void removeMarkedText(String range,String key);

	public abstract boolean refreshAllAnnotationElementSizes(boolean draggable);

	public abstract void disableEditableFields();

	public abstract void injectHtmlIntoElement(String source,String encodedRange);

	public abstract void activateDragAndDropPostit(boolean enabled);

	public abstract void hideAndShowEditableFields();

	public abstract void installDoubleClickHandler(boolean onBody);

	public abstract void initAnnotations();

	public abstract void setJavaScriptClickCallback(boolean enabled);

	public abstract int getNodeIndex(String xpath);

	public abstract String getTextFromEncodedRange(String encodedRange);

	public abstract void positionAtElementWithKey(String key);

	public abstract String getContentOfElementsWithClass(String className);

	public abstract String getPageContent(String id);

	public abstract void removeElementWithId(String id);
}
