/*
 * Satisfies AnnotationBrowser entirely through what it inherits from JsUiBridge, handing the given
 * store to that constructor.
 */
package ch.miretec.ilp.base.browser;

public class DefaultAnnotationBridge extends JsUiBridge implements AnnotationBrowser {

	public DefaultAnnotationBridge(ResourceStore store) {
		super(store);
	}
}
