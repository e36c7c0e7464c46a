package ch.miretec.ilp.base.browser;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Builds JavaScript calls as strings and hands each one to runScript. Every public method catches all
 * exceptions and logs them, so callers never see a failure from the page.
 */
public class JsUiBridge extends DelegatingBridge {
	
	private static Logger log = Logger.getLogger(JsUiBridge.class);
	
	public JsUiBridge(ResourceStore listener) {
		super(listener);
	}

	/* -------------------
	 * 
	 * JsUiBridge
	 * 
	 * -------------------*/
	// ILP_InjectHtmlReplace = javascript function which replaces the content of the dom element matching the given css selector with the given html
	public void setHtml(String html, String cssSelector) {
		try {
			// Both values pass through jsString because they sit inside single-quoted literals. An
			// unescaped quote in the html would end the literal early.
			String call = String.format(Locale.ENGLISH, "ILP_InjectHtmlReplace('%s','%s')", jsString(html), jsString(cssSelector));
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "JS Exception in injectHtml:%s with replace cssSelector: %s", html, cssSelector), e);
		}
	}
	// sets the detail content and shows the detail view
	public void scrollToAnchor(String htmlInjection) {
		try {
			// The detail is set before it is shown, so the view never appears with stale content.
			// Both calls share one try, so if the first throws, the second is skipped.
			String call = String.format(Locale.ENGLISH, "ILP_SetDetail('%s')", jsString(htmlInjection));
			runScript(call);
			runScript("ILP_ShowDetail()");
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in setAndShowDetail with htmlInjection: %s", htmlInjection), e);
		}
	}
	// prepares the UI for a download
	public void prepareUIForDownload() {
		try {
			runScript("ILP_PrepareUIForDownload()");
		} catch (Exception e) {
			log.error("Exception in prepareUIForDownload");
		}
	}
	// finalizes the UI after a download
	public void finalizeUIAfterDownload() {
		try {
			runScript("ILP_FinalizeUIAfterDownload()");
		} catch (Exception e) {
			log.error("Exception in finalizeUIAfterDownload");
		}
	}
	// shows the processing overlay with the given message
	public void showOverlayProcessing(String message) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_ShowOverlayProcessing('%s')", jsString(message));
			runScript(call);
		} catch (Exception e) {
			log.error("Exception in showOverlayProcessing");
		}
	}
	// removes processing state from UI
	public void hideOverlayProcessing() {
		try {
			runScript("ILP_HideOverlayProcessing()");
		} catch (Exception e) {
			log.error("Exception in hideOverlayProcessing");
		}
	}
	// shows the freeze overlay with the given message
	public void showOverlayFreeze(String message) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_ShowOverlayFreeze('%s')", jsString(message));
			runScript(call);
		} catch (Exception e) {
			log.error("Exception in showOverlayFreeze");
		}
	}
	// hides the detail view
	public void hideDetail() {
		try {
			runScript("ILP_HideDetail()");
		} catch (Exception e) {
			log.error("Exception in hideDetail");
		}
	}
	// display progress indicator with the given key
	public void showProgressIndicator(String key) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_ShowProgressIndicator('%s')", jsString(key));
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in showProgressIndicator with key: %s", key), e);
		}
	}
	// hide progress indicator with the given key
	public void hideProgressIndicator(String key) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_HideProgressIndicator('%s')", jsString(key));
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in hideProgressIndicator with key: %s", key), e);
		}
	}
	// set the progress of the progress indicator with the given key
	public void setProgress(float progress, String key) {
		setProgress(progress, key, false);
	}
	// set the progress of the progress indicator with the given key, optionally with activity animation
	public void setProgress(float progress, String key, boolean spinning) {
		try {
			// Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, so
			// 0.5f becomes 0.500000. Under a comma locale the number would split into two
			// JavaScript arguments. The boolean is sent as 1 or 0.
			String call = String.format(Locale.ENGLISH, "ILP_SetProgressForProgressIndicatorWithKey(%f, '%s', %d)", progress, jsString(key), spinning ? 1 : 0);
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in setProgressForProgressIndicatorWithKey: %s", key), e);
		}
	}
	// set the label text of the progress indicator with the given key
	public void setActivityForIndicator(String text, String key) {
		setActivityForIndicator(text, key, false);
	}
	// set the label text of the progress indicator with the given key, optionally with activity animation
	public void setActivityForIndicator(String text, String key, boolean spinning) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_SetActivityForProgressIndicatorWithKey('%s', '%s', %d)", jsString(text), jsString(key), spinning ? 1 : 0);
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in setActivityForKey with text: %s, key: %s", text, key), e);
		}
	}
	// scroll to the progress indicator with the given key
	public void scrollToProgressIndicator(String key) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_ScrollUIToProgressIndicator('%s')", jsString(key));
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in scrollUIToProgressIndicator with key: %s", key), e);
		}
	}
	// injects list items into the list with the given id
	public void injectListItems(String htmlInjection, String listId) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_InjectListItems('%s','%s')", jsString(htmlInjection), jsString(listId));
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in injectListItems with htmlInjection: %s and listId: %s", htmlInjection, listId), e);
		}
	}
	// injects a message box into the given target
	public void injectMessageBox(String htmlInjection, String target) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_InjectMessageBox('%s','%s')", jsString(htmlInjection), jsString(target));
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in injectMessageBox with htmlInjection: %s and target: %s", htmlInjection, target), e);
		}
	}
	// removes all message boxes from UI
	public void removeAllMessageBoxes() {
		try {
			String call = "ILP_RemoveAllMessageBoxes()";
			runScript(call);
		} catch (Exception e) {
			log.error("Exception in removeAllMessageBoxes", e);
		}
	}
	// sets the label text and activity animation of all progress indicators
	public void setActivityToAllProgressIndicators(String text, boolean enabled) {
		try {
			// enabled is sent as 1 or 0, matching the spinning flag of the per-key calls.
			String call = String.format(Locale.ENGLISH, "ILP_SetActivityToAllProgressIndicators('%s', %d)", jsString(text), enabled ? 1 : 0);
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in setActivityToAllProgressIndicators with text: %s", text), e);
		}
	}
	// injects cover items into the list with the given id
	public void injectCoverItems(String htmlInjection, String listId) {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_InjectCoverItems('%s','%s')", jsString(htmlInjection), jsString(listId));
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in injectCoverItems with htmlInjection: %s and listId: %s", htmlInjection, listId), e);
		}
	}
	// resets the item selection
	public void resetItemSelection() {
		try {
			String call = String.format(Locale.ENGLISH, "ILP_ResetItemSelection()");
			runScript(call);
		} catch (Exception e) {
			log.error(String.format(Locale.ENGLISH, "Exception in resetItemSelection"), e);
		}
	}
	// enables or disables the JavaScript logger
	public void setLoggerEnabled(boolean enabled) {
		try {
			// The flag is sent as 1 or 0 rather than true or false.
			String call = String.format(Locale.ENGLISH, "ILP_EnableLogger(%d)", enabled ? 1 : 0);
			runScript(call);
		} catch (Exception e) {
			log.error("Could not enable JavaScript Logger", e);
		}
	}

	// encodes a value for use inside a single-quoted JavaScript string literal
	private static String jsString(String value) {
		// escapeEcmaScript escapes quotes, backslashes, slashes and control characters, so the
		// result can sit between single quotes without closing them. A null value yields null,
		// which String.format renders as the text null.
		return StringEscapeUtils.escapeEcmaScript(value);
	}
}
