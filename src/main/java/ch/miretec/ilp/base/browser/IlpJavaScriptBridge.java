/*
 * Implements WebPlayer by turning each call into a JavaScript snippet, usually a call to a page
 * function prefixed ILP_, and running it through the runScript or evaluateScript methods inherited
 * from JsUiBridge. Text arguments sit inside single quotes after passing through jsString,
 * booleans mostly travel as 1 or 0, and numbers are formatted with Locale.ENGLISH. String results
 * that start with ERROR count as failures. Each scripting method catches any Exception, logs it
 * and returns a neutral value such as 0, an empty string, false or its own input, so no Exception
 * from scripting reaches the caller.
 */
package ch.miretec.ilp.base.browser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

public class IlpJavaScriptBridge extends JsUiBridge implements WebPlayer {

	private static Logger logger = Logger.getLogger(IlpJavaScriptBridge.class);

	public IlpJavaScriptBridge(ResourceStore store) {
		super(store);
	}

	/**
	 * Empty hook that subclasses can override. Most methods call it before scripting; only
	 * markSelectedText and removeMarkedText call afterScript, and only when the script did not throw.
	 */
	public void beforeScript() {}

	public void afterScript() {}

	@Override
	public void setLoggerEnabled(boolean enabled) {
		try {
			// The flag goes to the script as 1 or 0 rather than true or false, and a failure only
			// logs, so the caller cannot tell whether logging was switched on.
			runScript(String.format(Locale.ENGLISH,  "ILP_EnableLogger(%d)", enabled ? 1 : 0));
		} catch (Exception e) {
			logger.error("Could not enable JavaScript Logger", e);
		}
	}

	@Override
	public int highlightAllOccurrences(String text, String style) {
		// Null text or style returns 0 at once, before beforeScript runs and without touching the
		// page.
		if (text == null || style == null)
			return 0;
		try {
			beforeScript();

			// Highlighting and counting take two round trips: this call marks the matches, and the
			// count is then read back from the page variable ILP_SearchResultCount, so it reflects
			// the state this call left behind.
			runScript(String.format(Locale.ENGLISH, "ILP_HighlightAllOccurencesOfString ('%s', '%s') ", jsString(text), jsString(style)));
			Object result = evaluateScript("return ILP_SearchResultCount");
			// The result becomes text by string concatenation, so a null result turns into the
			// text null before parsing; 0 is the fallback handed to parseIntOr and is also what
			// any exception yields.
			return NumberParser.parseIntOr("" + result, 0);
		} catch (Exception e) {
			logger.error("Exception in highlightAllOccurencesOfString_style", e);
		}
		return 0;
	}

	@Override
	public void jumpToAndHighlightPosition(int index, String style) {
		try {
			// Unlike most methods here it does not call beforeScript, and its log carries only the
			// message built by ExceptionFormatter rather than the exception itself.
			runScript(String.format(Locale.ENGLISH, "ILP_JumpToAndHighlightPosition (%d, '%s') ", index, jsString(style)));
		} catch (Exception e) {
			logger.error(ExceptionFormatter.formatWithDot("Error executing positionHighlight_style", e));
		}
	}

	@Override
	public void jumpToAnchor(String text) {
		try {
			beforeScript();
			runScript(String.format(Locale.ENGLISH, "ILP_JumpToAnchor ('%s') ", jsString(text)));
		} catch (Exception e) {
			logger.error("Exception in positionToAnchor", e);
		}
	}

	@Override
	public String getElementXPathAtPoint(CGPoint point) {
		try {
			beforeScript();
			// Coordinates are truncated to int, so a point at 12.9, 40.2 is sent as 12, 40. A
			// non-String result makes the cast throw, which the catch turns into an empty string,
			// just as null or an ERROR prefix does.
			String result = (String) evaluateScript(String.format(Locale.ENGLISH, "return ILP_GetElementXPathFromPoint (%d, %d) ", (int)point.x, (int)point.y));
			if (result == null || result.startsWith("ERROR")) {
				logger.error(String.format(Locale.ENGLISH, "return elementXPathAtPoint: %s", result));
				return "";
			}
			return result;
		} catch (Exception e) {
			logger.error("Exception in elementXPathAtPoint", e);
		}
		return "";
	}

	@Override
	public int getNodeIndex(String xpath) {
		try {
			Object result = evaluateScript(String.format(Locale.ENGLISH, "return ILP_NodeIndex ('%s') ", jsString(xpath)));
			// Only a String result is checked for the ERROR prefix; other results, such as a
			// number, go to parsing through their string form.
			if (result instanceof String) {
				String text = (String) result;
				if (text.startsWith("ERROR")) {
					logger.error(String.format(Locale.ENGLISH, "Could not detect the node index for xpath: %s. Result is: %s", xpath, result));
					return 0;
				}
			}
			return NumberParser.parseIntOr("" + result, 0);
		} catch (Exception e) {
			logger.error("Exception in nodeIndexForXPath", e);
		}
		return 0;
	}

	@Override
	public String getSelectedText() {
		try {
			beforeScript();
			Object resultObj = evaluateScript("return ILP_GetTextSelection()");
			// remove softHyphen character from javaScript
			String resultString = "" + resultObj;
			return resultString.replace("\u00ad", "");
		} catch (Exception e) {
			logger.error("Exception in selectedText", e);
		}
		return "";
	}

	@Override
	public void setMarkerColor(String key, boolean mark) {
		// The script text is built outside the try block; only running it is guarded.
		String function = String.format(Locale.ENGLISH, "ILP_SetMarkerColor('%s',%d) ", jsString(key), mark ? 1 : 0);
		try {
			runScript(function);
		} catch (Exception e) {
			logger.error("Exception in updateMarkerColor", e);
		}
	}

	@Override
	public void activateSlideSelection() {
		try {
			runScript("ILP_ActivateSlideSelection();");
		} catch (Exception e) {
			logger.error("Exception in activateSlideSelection", e);
		}
	}

	@Override
	public void setContinuousMarking(boolean enabled) {
		String function = String.format(Locale.ENGLISH, "ILP_SetContinuousMarking(%d) ", enabled ? 1 : 0);
		try {
			// runScript reports success as a boolean; false only adds a warning and the method
			// still returns normally.
			boolean successfullySet = runScript(function);
			if (!successfullySet) {
				logger.warn("Could not execute setContinuousMarking(" + enabled + ")");
			}
		} catch (Exception e) {
			logger.error("Exception in setContinuousMarking", e);
		}
	}

	@Override
	public String markSelectedText(UIColor color, String key, boolean rangeStart) {
		try {
			beforeScript();

			// The null check comes after beforeScript, so the hook has already run, and this early
			// return skips afterScript. It returns the literal ERROR, matching the page's error
			// prefix, while an exception yields an empty string instead.
			if (color == null) {
				logger.warn("Could not mark selected text with color null");
				return "ERROR";
			}

			// The CSS flag is the inverse of rangeStart, so marking a range start calls
			// toCss(false) and any other mark calls toCss(true).
			String colorFunctionString = color.toCss(!rangeStart);
			String function = String.format(Locale.ENGLISH,"return ILP_MarkSelectedTextWithColor ('%s', '%s', %d) ", jsString(colorFunctionString), jsString(key), rangeStart ? 1 : 0);
			// The page's result is returned unchanged, including any ERROR text; afterScript runs
			// only once evaluation and the cast have succeeded.
			String result = (String) evaluateScript(function);
			afterScript();
			return result;
		} catch (Exception e) {
			logger.error("Exception in markSelectedTextWithColor_uniqueId", e);
		}
		return "";
	}

	@Override
	public boolean markEncodedRange(String encodedRange, UIColor color, String key, boolean rangeStart) {
		try {
			beforeScript();

			// Without a colour it returns false without scripting, though beforeScript has already
			// run.
			if (color == null) {
				logger.warn("Could not mark encoced range with color null");
				return false;
			}

			String colorFunctionString = color.toCss(!rangeStart);
			String function = String.format(Locale.ENGLISH,
					"ILP_MarkEncodedRangeWithColor('%s','%s','%s', %d)", jsString(encodedRange), jsString(colorFunctionString), jsString(key), rangeStart ? 1 : 0);
			// Success depends only on runScript's boolean, so the error log prints the word false
			// rather than a reason from the page.
			boolean result = runScript(function);

			if (!result) {
				logger.error(String.format(Locale.ENGLISH, "Could not mark encoded range: %s", result));
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Exception in markEncodedRange_color_uniqueId", e);
		}
		return false;
	}

	@Override
	public String markEncodedRangeHavingText(String encodedRange, String text, UIColor color, String key, boolean rangeStart) {
		try {
			beforeScript();

			if (color == null) {
				logger.warn("Could not mark encoced range with color null");
				// Without a colour the given range comes back unchanged, as it also does for a
				// null result, an ERROR: result or an exception.
				return encodedRange;
			}
			String colorFunctionString = color.toCss(!rangeStart);
			// Order matters. HTML entities are decoded first, so that "&#39;" becomes an
			// apostrophe that the replace two lines below then removes.
			text = StringEscapeUtils.unescapeHtml4(text);
			text = TextUtils.removeSpaces(text);
			text = text.replace("'", "");
			String function = String.format(Locale.ENGLISH,
					"return ILP_MarkEncodedRangeHavingText('%s','%s','%s','%s', %d)", 
					jsString(encodedRange), jsString(text), jsString(colorFunctionString), jsString(key), rangeStart ? 1 : 0);
			String newEncodedRange = (String) evaluateScript(function);

			// Four outcomes: null or a result starting with ERROR: (colon included, unlike the
			// ERROR checks elsewhere) keeps the given range, an empty result returns an empty
			// string, and anything else is the new range the page computed. The empty string is
			// thus distinguishable from the given range that the other failures return.
			if (newEncodedRange == null) {
				return encodedRange;
			} else if (newEncodedRange.startsWith("ERROR:")) {
				logger.error(newEncodedRange);
				return encodedRange;
			} else if (TextUtils.isEmpty(newEncodedRange)) {
				logger.warn(String.format(Locale.ENGLISH,
						"Could not mark encoded range with text: %s; Note with key: %s will be set orphaned.",
						text, key));	
				return "";
			}
			return newEncodedRange;
		} catch (Exception e) {
			logger.error("Exception in markEncodedRangeHavingText. Returning given encodedRange.", e);
		}
		return encodedRange;
	}

	@Override
	public String getTextFromEncodedRange(String encodedRange) {
		try {
			beforeScript();
			String function = String.format(Locale.ENGLISH, "return ILP_TextFromEncodedRange('%s')", jsString(encodedRange));

			String text = (String) evaluateScript(function);
			// A null result is returned as null, while an ERROR result and an exception both
			// become an empty string.
			if (text != null && text.startsWith("ERROR")) {
				logger.error(String.format(Locale.ENGLISH, "Could not get text of encoded range: %s", text));
				return "";
			}
			return text;
		} catch (Exception e) {
			logger.error("Exception in textFromEncodedRange", e);
		}
		return "";
	}

	@Override
	public List<String> getMarkedSelectionKeys() {
		try {
			beforeScript();
			String keys = (String) evaluateScript("return ILP_MarkedSelectionKeys()");
			// Null or an ERROR result gives null, but an exception gives an empty list, so callers
			// must handle both.
			if (keys == null || keys.startsWith("ERROR")) {
				logger.error(String.format(Locale.ENGLISH,
						"Could not detect key (s) of selection: %s", keys));
				return null;
			}
			// An empty string yields an empty ArrayList; otherwise the keys are split on commas
			// into the fixed-size list from Arrays.asList, e.g. a,b gives [a, b], and split drops
			// trailing empty parts, so a,, gives [a].
			return keys.length() > 0 ? Arrays.asList(keys.split(",")) : new ArrayList<String>();
		} catch (Exception e) {
			logger.error("Exception in markedSelectionKeys", e);
		}
		return new ArrayList<String>();
	}

	@Override
	public void removeMarkedText(String range, String key) {
		try {
			beforeScript();
			String function = String.format(Locale.ENGLISH, "ILP_RemoveMarkedText ('%s', '%s') ", jsString(range), jsString(key));
			runScript(function);
			// afterScript runs whenever runScript returns, whatever its boolean says, but not when
			// it throws.
			afterScript();
		} catch (Exception e) {
			logger.error("Exception in removeMarkedTextWithRange_key", e);
		}
	}

	@Override
	public boolean addPostitAfterElementWithPosition(CGPoint point, URL image, String title, String text, String place, String recording, String name, String key, boolean draggable, String label) {
		try {
			beforeScript();
			// The label passes through TextUtils.htmlEscapeQuote first and jsString last, so the
			// JavaScript literal escaping applies to the final text and is not altered afterwards.
			label = TextUtils.htmlEscapeQuote(label);

			// Eleven arguments in the order the page function takes: x and y truncated to int,
			// seven quoted strings, draggable as 1 or 0, then the label. A null point or image
			// throws here, and the catch returns false.
			String function = String.format(Locale.ENGLISH, "ILP_AddPostitAfterElementWithPosition (%d, %d, '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s') ", (int)point.x, (int)point.y, jsString(image.toExternalForm()), jsString(title), jsString(text), jsString(place), jsString(recording), jsString(name), jsString(key), draggable ? 1 : 0, jsString(label));
			boolean success = runScript(function);
			if (!success) {
				logger.warn(String.format(Locale.ENGLISH, "Could not add Postit at postition %d,%d. Error is: %s", (int)point.x, (int)point.y, success));
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Exception in addPostitAfterElementWithPosition_link_key_image", e);
		}
		return false;
	}

	@Override
	public boolean addPostitAtPoint(CGPoint point, float duration, URL image, String title, String text, String place, String recording, String name, String key, boolean draggable, float width, float height, String localContentUrl) {
		try {
			beforeScript();
			localContentUrl = TextUtils.htmlEscapeQuote(localContentUrl);
			place = TextUtils.flattenQuotes(place);

			// Width and height use %f, so with Locale.ENGLISH 120.5 becomes 120.500000 with a dot;
			// a decimal comma would split it into two JavaScript arguments.
			String function = String.format(Locale.ENGLISH, "ILP_AddPostitAtPoint(%d, %d, '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', %f, %f)", (int)point.x, (int)point.y, jsString(image.toExternalForm()), jsString(title), jsString(text), jsString(place), jsString(recording), jsString(name), jsString(key), draggable ? 1 : 0, jsString(localContentUrl), width, height);
			boolean success = runScript(function);
			if (!success) {
				logger.warn(String.format(Locale.ENGLISH, "Could not position at Postit with postition %d,%d. Error is: %s", (int)point.x, (int)point.y, success));
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Exception in addPostitAtPoint", e);
		}
		return false;
	}

	@Override
	public void positionAtElementWithKey(String key) {
		try {
			beforeScript();
			String function = String.format(Locale.ENGLISH, "ILP_PositionAtMarkerWithKey ('%s') ", jsString(key));
			boolean success = runScript(function);
			if (!success) {
				logger.error(String.format(Locale.ENGLISH, "Could not position at element with key: %s", key));
			}
		} catch (Exception e) {
			logger.error("Exception in positionAtElementWithKey", e);
		}
	}

	@Override
	public boolean addPostitAtXPath(String xpath, URL image, String title, String text, String place, String recording, String name, String key, boolean draggable, String titleHtmlUnescaped) {
		try {
			beforeScript();
			// The title goes through htmlEscapeQuote and place through flattenQuotes before
			// jsString quotes both for the literal.
			titleHtmlUnescaped = TextUtils.htmlEscapeQuote(titleHtmlUnescaped);
			place = TextUtils.flattenQuotes(place);

			String function = String.format(Locale.ENGLISH, "ILP_AddPostitAtXPath('%s', '%s', '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s')", jsString(xpath), jsString(image.toExternalForm()), jsString(title), jsString(text), jsString(place), jsString(recording), jsString(name), jsString(key), draggable ? 1 : 0, jsString(titleHtmlUnescaped));
			boolean success = runScript(function);
			if (!success) {
				logger.warn(String.format(Locale.ENGLISH, "Could not add Postit at xpath %s. Error is: %s", xpath, success));
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Exception in addPostitAtXPath: " + xpath, e);
		}
		return false;
	}

	@Override
	public boolean updatePostitPresentation(boolean minimized, String title, String text, String note, String name, String key, String place, boolean draggable, float width, float height, String localContentUrl) {
		try {
			beforeScript();
			note = TextUtils.flattenQuotes(note);
			// Only note is flattened here; the other strings reach the page after jsString alone.
			String function = String.format(Locale.ENGLISH, "ILP_UpdatePostitPresentation(%d, '%s', '%s', '%s', '%s', '%s', '%s', %d, '%s', %f, %f)", minimized ? 1 : 0, jsString(title), jsString(text), jsString(note), jsString(name), jsString(key), jsString(place), draggable ? 1 : 0, jsString(localContentUrl), width, height);

			boolean success = runScript(function);
			if (!success) {
				// StringUtils.substring caps the logged script at its first 50 characters and
				// copes with shorter strings.
				logger.warn("Could not update postit presentation with function: " + StringUtils.substring(function, 0, 50));
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Exception in updatePostitPresentation().");
		}
		return false;
	}

	@Override
	public boolean refreshAllAnnotationElementSizes(boolean draggable) {
		try {
			beforeScript();
			String function = String.format(Locale.ENGLISH, "ILP_RefreshAllAnnotationElementSizes(%d)", draggable ? 1 : 0);
			boolean success = runScript(function);
			if (!success) {
				logger.warn("Could not refresh image annotation svg sizes: " + function);
				return false;
			}
			return true;
		} catch (Exception e) {
			logger.error("Exception in refreshAllAnnotationElementSizes().");
		}
		return false;
	}

	@Override
	public void disableEditableFields() {
		try {
			String function = String.format(Locale.ENGLISH, "ILP_DisableEditableFields()");
			boolean success = runScript(function);
			if (!success) {
				logger.warn("Could not disable editableFields: " + function);
			}
		} catch (Exception e) {
			logger.error("Exception in ILP_DisableEditableFields().");
		}
	}

	@Override
	public String updateImageAnnotation(String text, String key, String id, boolean emptyBeforeReturn) {
		try {
			beforeScript();
			// A null text is sent as an empty string; otherwise each occurrence of the local host
			// prefix is swapped for AppUtils.getHostUrl() before the text is quoted.
			if (text != null)
				text = text.replace("http://localhost/", AppUtils.getHostUrl());
			else
				text = "";
			id = TextUtils.flattenQuotes(id);
			String function = String.format(Locale.ENGLISH, "return ILP_UpdateImageAnnotation('%s', '%s', '%s', %d)", jsString(text), jsString(key), jsString(id), emptyBeforeReturn ? 1 : 0);

			String result = (String) evaluateScript(function);
			// Only a non-null result is checked for ERROR, which yields an empty string; any other
			// result, null included, is handed to TextUtils.urlDecode.
			if (result != null) {
				if (result.startsWith("ERROR")) {
					logger.warn("Could not update image annotation: " + function);
					return "";
				}
			}
			return TextUtils.urlDecode(result);
		} catch (Exception e) {
			// The log names the inputs but drops the exception itself.
			logger.error("Exception in updateImageAnnotationAtAccessPath_key_text: " + text + " " + key + " " + id);
		}
		return "";
	}

	@Override
	public void fillEditableField(String key, String text, boolean emptyBeforeReturn) {
		try {
			// Null text is replaced by an empty string before beforeScript runs, so the page
			// always receives a quoted string.
			if (text == null)
				text = "";

			beforeScript();
			text = TextUtils.flattenQuotes(text);
			String function = String.format(Locale.ENGLISH, "ILP_FillEditableField('%s', '%s', %d) ", jsString(key), jsString(text), emptyBeforeReturn ? 1 : 0);
			// The result is only inspected for an ERROR prefix to log a warning; nothing goes back
			// to the caller.
			String result = (String) evaluateScript(function);
			if ( result != null ) {
				if (result.startsWith("ERROR")) {
					logger.warn(String.format(Locale.ENGLISH, "Could not add editable text with key: %s. Reason: %s", key, result));
				}
			}
		} catch (Exception e) {
			logger.error("Exception in fillEditableFieldWithKey_text: " + key, e);
		}
	}

	@Override
	public void hideAndShowEditableFields() {
		try {
			beforeScript();
			// This page function is called without the ILP_ prefix the other calls use.
			runScript("hideAndShowEditableFields()");
		} catch (Exception e) {
			logger.error("Could not hide and show the editable fields.");
		}
	}

	@Override
	public String getContentOfElementsWithClass(String id) {
		try {
			beforeScript();
			String function = String.format(Locale.ENGLISH, "return ILP_ContentOfElementsWithClass('%s')", jsString(id));

			String result = (String)evaluateScript(function);
			if ( result != null ) {
				if (result.startsWith("ERROR")) {
					logger.warn(String.format(Locale.ENGLISH, "Could not get content of elements with class: %s. Error is: %s", id, result));
					return null;
				}
			}
			return result;
		} catch (Exception e) {
			logger.error("Exception in contentOfElementsWithClass: " + id, e);
		}
		return null;
	}

	@Override
	public String getPageContent(String id) {
		// The script is built before the try block; result starts empty, so a failure returns an
		// empty string, while a null script result is returned as null.
		String function = String.format(Locale.ENGLISH, "return getContent ('%s') ;", jsString(id));
		String result = "";
		try {
			result = (String) evaluateScript(function);
		} catch (Exception e) {
			logger.error("Could not getContent: " + function);
		}
		return result;
	}

	@Override
	public void activateDragAndDropPostit(boolean enabled) {
		try {
			beforeScript();
			// The boolean is concatenated, so the page receives the JavaScript literal true or
			// false rather than 1 or 0.
			runScript("ILP_ActivateDragAndDropPostit(" + enabled + ")");
		} catch (Exception e) {
			logger.error("Exception in installPostitDragAndDrop", e);
		}
	}

	@Override
	public void initAnnotations() {
		try {
			beforeScript();
			runScript("ILP_InitAnnotations()");
		} catch (Exception e) {
			logger.error("Exception in initAnnotations", e);
		}
	}

	@Override
	public void installDoubleClickHandler(boolean b) {
		try {
			beforeScript();
			boolean success;
			// The remove flag comes from ProgramInfo.isOtherPlatform() and is sent as true or
			// false; b picks the handler, e.g. b false on such a platform runs
			// ILP_InstallDoubleClickEventOnImages(true).
			boolean remove = ProgramInfo.isOtherPlatform();
			String function = b ? "ILP_InstallDoubleClickHandlerOnBody(" + remove + ") " : "ILP_InstallDoubleClickEventOnImages(" + remove + ") "; 
			success = runScript(function);
			if (!success)
				logger.warn("Could not install doubleClickeEventOnImages");
		} catch (Exception e) {
			logger.error("Exception in installDoubleClickEventOnImages", e);
		}
	}

	@Override
	public void removeElementWithId(String key) {
		try {
			beforeScript();
			// JavaScript parses the leading javascript: as a statement label, so it does not
			// change what runs; a missing element leaves the page unchanged.
			String selectElementWithIdFunction = String.format(Locale.ENGLISH,
					"javascript:var element = document.getElementById('%s');if (element) { element.parentNode.removeChild(element); }",
					jsString(key));

			runScript(selectElementWithIdFunction);
		} catch (Exception e) {
			logger.error("Exception in removeElement", e);
		}
	}

	@Override
	public void setFontSize(float size) {
		try {
			boolean success;
			// Locale.ENGLISH keeps the decimal dot, so 1.5 becomes 1.500000 + 'em', which the
			// script's own concatenation turns into 1.5em.
			String fontSizeFunctionString = String.format(Locale.ENGLISH, "document.body.style.fontSize = %f + 'em';", size);
			success = runScript(fontSizeFunctionString);
			if (!success)
				logger.warn("Could not set fontsize: " + size);
		} catch (Exception e) {
			logger.error("Exception in setFontSizeEm");
		}
	}

	@Override
	public void setZoom(float zoomLevel) {
		try {
			boolean success;
			// A zoom of 1.25 is sent as ILP_SetZoom(1.250000); under a locale with a decimal comma
			// it would become two arguments.
			String fontSizeFunctionString = String.format(Locale.ENGLISH, "ILP_SetZoom(%f);", zoomLevel);
			success = runScript(fontSizeFunctionString);
			if (!success)
				logger.warn("Could not set zoomLevel: " + zoomLevel);
		} catch (Exception e) {
			logger.error("Exception in setZoom");
		}
	}

	@Override
	public void setJavaScriptClickCallback(boolean enabled) {
		try {
			runScript(String.format(Locale.ENGLISH, "ILP_SetJavaScriptClickCallback(%d);", enabled ? 1 : 0));
		} catch (Exception e) {
			logger.error("Exception in setJavaScriptClickCallback", e);
		}
	}

	@Override
	public void injectHtmlIntoElement(String source, String encodedRange) {
		try {
			// Only the source is flattened; the encoded range is just escaped by jsString.
			source = TextUtils.flattenQuotes(source);
			runScript(String.format(Locale.ENGLISH, "ILP_InjectHtmlIntoElement('%s','%s');", jsString(source), jsString(encodedRange)));
		} catch (Exception e) {
			logger.error("Exception in replaceSrcInteractiveContent", e);
		}
	}

	/**
	 * Makes a value safe inside a single-quoted JavaScript literal; null reaches the script as ''.
	 */
	private static String jsString(String value) {
		return value == null ? "" : StringEscapeUtils.escapeEcmaScript(value);
	}
}
