/*
 * Declares, without any implementation, the page-level interface calls a browser offers on top of
 * ResourceStore: overlays, message boxes, progress indicators keyed by string with their activity
 * text, HTML injection into lists, cover items or a CSS selector, scrolling, and steps before and
 * after a download.
 */
package ch.miretec.ilp.base.browser;

public interface AnnotationApi extends ResourceStore {
	void hideOverlayProcessing();
	void hideDetail();
	void resetItemSelection();
	void removeAllMessageBoxes();
	void setProgress(float progress, String key);
	void setActivityToAllProgressIndicators(String text, boolean enabled);
	void setActivityForIndicator(String text, String key);
	void injectListItems(String htmlInjection, String listId);
	void injectCoverItems(String htmlInjection, String listId);
	void injectMessageBox(String htmlInjection, String target);
	void setHtml(String html, String cssSelector);
	void scrollToProgressIndicator(String key);
	void scrollToAnchor(String key);
	void prepareUIForDownload();
	void showOverlayProcessing(String message);
	void showOverlayFreeze(String message);
	void showProgressIndicator(String key);
	void hideProgressIndicator(String key);
	void finalizeUIAfterDownload();
}
