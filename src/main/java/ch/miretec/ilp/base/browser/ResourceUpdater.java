package ch.miretec.ilp.base.browser;

/**
 * Sends resource status and media HTML to the page, keyed by an int resource id.
 */
public interface ResourceUpdater extends AnnotationApi
{
	/**
	 * This method sets the status of a resource.<br>
	 */
	 void setResourceStatus(int resourceId,String cssClass,String message);

	/**
	 * Injects HTML into an HTML element for resource with id.<br>
	 */
	 void injectVideo(int resourceId,String html);


	 /**
	  * Injects HTML into an HTML element for resource with id.<br>
	  */
	  void injectAudio(int resourceId, String html);

}
