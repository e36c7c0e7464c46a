package ch.miretec.ilp.base.browser;

/**
 * Annotation operations a page bridge offers. Because it extends ResourceStore, every
 * implementation must also satisfy ResourceStore.
 */
public interface AnnotationApi extends ResourceStore {
	void hideOverlayProcessing();
	void hideDetail();
	void resetItemSelection();
	void removeAllMessageBoxes();
	void setProgress(float alpha, String key);
	void setActivityToAllProgressIndicators(String id, boolean enabled);
	void setActivityForIndicator(String text, String id);
	void injectListItems(String src, String id);
	void injectCoverItems(String text, String html);
	void injectMessageBox(String id, String src);
	void setHtml(String id, String text);
	void scrollToProgressIndicator(String key);
	void scrollToAnchor(String key);
	void prepareUIForDownload();
	void showOverlayProcessing(String url);
	void showOverlayFreeze(String url);
	void showProgressIndicator(String script);
	void hideProgressIndicator(String msg);
	void finalizeUIAfterDownload();
}
