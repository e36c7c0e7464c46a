package ch.miretec.ilp.base.browser;

import java.net.URL;
import java.util.List;

/**
 * In an interface these methods are implicitly public and abstract, so the explicit modifiers
 * change nothing.
 */
public interface WebPlayer extends AnnotationApi {

	public abstract String getSelectedText();

	public abstract String getElementXPathAtPoint(CGPoint p);

	public abstract String markSelectedText(UIColor color,String name,boolean active);

	public abstract String markEncodedRangeHavingText(String encodedRange,String alt,UIColor color,String title,boolean visible);

	public abstract String updateImageAnnotation(String description,String content,String source,boolean visible);

	public abstract void setFontSize(float volume);

	public abstract void jumpToAndHighlightPosition(int offset,String data);

	public abstract void jumpToAnchor(String lower);

	public abstract void fillEditableField(String key,String message,boolean idx);

	public abstract void setLoggerEnabled(boolean bit);

	/**
	 * The parameters are positional, with long runs of String arguments in a row. Callers must
	 * keep the order exact, because the compiler cannot catch two swapped strings.
	 */
	public abstract boolean addPostitAtPoint(CGPoint point,float duration,URL image,String title,String text, String place,String recording,
										 String name,String key,boolean draggable,float width,float height, String localContentUrl);

	/**
	 * Same rule as addPostitAtPoint: several adjacent String parameters whose order the compiler
	 * cannot check.
	 */
	public abstract boolean addPostitAfterElementWithPosition(CGPoint point,URL image,String title,String text,String place,String recording,String name,
			String key,boolean draggable,String label);

	public abstract boolean markEncodedRange(String name,UIColor b,String rv,boolean ret);

	/**
	 * Eight of the ten parameters are Strings, so argument order must be kept by hand.
	 */
	public abstract boolean addPostitAtXPath(String  xpath,URL  image,String title,String  text,String place,String  recording,String name,String key,
			boolean draggable,String  titleHtmlUnescaped);

	/**
	 * Mixed boolean, String and float parameters; the adjacent Strings can be swapped without a
	 * compile error.
	 */
	public abstract boolean updatePostitPresentation(boolean minimized,String title,String text, String note,String name,String key,String place,
			boolean draggable ,float width,float height,String localContentUrl);

	public abstract int highlightAllOccurrences(String key,String name);

	public abstract void activateSlideSelection();

	public abstract void setZoom(float speed);

	public abstract void setMarkerColor(String r,boolean s);

	public abstract void setContinuousMarking(boolean visible);

	public abstract List<String> getMarkedSelectionKeys();

	public abstract void removeMarkedText(String di,String v);

	public abstract boolean refreshAllAnnotationElementSizes(boolean bit);

	public abstract void disableEditableFields();

	public abstract void injectHtmlIntoElement(String n,String key);

	public abstract void activateDragAndDropPostit(boolean bit);

	public abstract void hideAndShowEditableFields();

	public abstract void installDoubleClickHandler(boolean v);

	public abstract void initAnnotations();

	public abstract void setJavaScriptClickCallback(boolean wrap);

	public abstract int getNodeIndex(String n);

	public abstract String getTextFromEncodedRange(String k);

	public abstract void positionAtElementWithKey(String e);

	public abstract String getContentOfElementsWithClass(String v);

	public abstract String getPageContent(String e);

	public abstract void removeElementWithId(String s);
}
