/*
 * Implements the ViewController callbacks without behaviour: binding, refresh and display do
 * nothing, requests come back unchanged, navigation always returns false, and the name reported is
 * defaultController.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.SearchUrls.NavigationType;

public class DefaultDashboardController extends ViewController {

	@Override
	public void bindView(ResourceStore resources) {
	}

	@Override
	public String processRequest(String url, BaseBookPresenter context) {
		return url;
	}

	@Override
	public boolean handleNavigation(UrlRequest urlRequest, ResourceStore resources, NavigationType navigationType,
			BaseBookPresenter context) {
		return false;
	}

	@Override
	public void refresh() {
	}

	@Override
	public void display() {
	}

	@Override
	public String getControllerName() {
		return "defaultController";
	}

}
