/*
 * Renders book topics into a page view and reacts to navigation callbacks from the web view.
 * showTopic saves the session's issue, switches to the topic's issue and checks access. Allowed
 * topics go through loadPage, which reads the topic resource, runs it through buildPageHtml and
 * records the access; denied ones get an access-denied page. buildPageHtml wraps fragments in a
 * document, injects styles and a script after the head tag, and on Mac and Windows points
 * localhost links at the local server port. Topic-opening callbacks all funnel into showTopic,
 * some others hand off to the application environment, and the rest do nothing.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.navigation.AbstractNavigator;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class TopicViewController implements WebNavigationHandler.NavigationListener {

	private static Logger log = Logger.getLogger(TopicViewController.class);
	
	/**
	 * Issue active before the latest showTopic. Each call overwrites it, so after two calls
	 * restoreIssue returns to the first topic's issue.
	 */
	private ILPIssueDef issue;
	
	private ResourceStore pageView;
	
	private ILPTopic topic;

	/**
	 * No page is loaded until showTopic is called.
	 */
	public TopicViewController(ILPTopic topic, ResourceStore pageView) {
		this.topic = topic;
		setPageView(pageView);
	}


	/**
	 * The current session issue is kept so restoreIssue can restore it. The session is switched to
	 * the topic's issue before the access check, so it stays switched even when access is denied.
	 */
	public void showTopic(ILPTopic topic) {
		issue = BookSession.getInstance().getIssue();
		BookSession.getInstance().setIssue(topic.getIssue());
		
		if (!BookSession.getInstance().getCatalog().canAccessTopic(topic)) {
			showUnauthorized();
			return;
		}
		
		// Set only after the access check, so a denied topic leaves refresh pointing at the
		// previously shown topic.
		this.topic = topic;
		loadPage();
	}


	private void loadPage() {
		try {
			ILPResource resource = topic.getResource();
			log.info(String.format("Loading page of topic: %s, href: %s", topic.getTitle(), resource.getHref()));
			// A resource without data loads nothing, yet its access is still recorded below. Link
			// topics are built but not loaded into the view.
			if (resource.getData() != null) {
				String html = resource.getDataString();
				html = buildPageHtml(html);

				// Load url
				if (topic.getTopicType() != ILPTopic.TopicType.TOPIC_TYPE_LINK) {
					getPageView().loadHtmlWithBaseUrl(html, AppUtils.getBaseUrl());
				}

			}
			log.info(String.format("Done Loading page of topic: %s, href: %s", topic.getTitle(), resource.getHref()));
			
			// Reached only if loading did not throw; exceptions go to ErrorLog and are not
			// rethrown.
			BookRepository.getInstance().recordTopicAccess(topic);
			
		} catch (Exception e) {
			ErrorLog.logException("Could not load resource", e);
		}
	}


	private String buildPageHtml(String html) {
		String htmlDoc = html;
		boolean fixedLayout = topic.getIssue().getCourse().isFixedLayout();
		String translateDocument = String.format("http://localhost:%d/", AuthSettings.getInstance().getJettyPort());

		String styleExtensions = "";
		String viewport = "";
		String fontSizeStyle = "";
		
		if (fixedLayout) {
			// The view width is truncated to int and passed into the zoom calculation.
			int pageIndex = (int) getPageView().getSize().width;
			float zoomLevel = ApplicationSettings.getInstance().getAdjustedZoomLevel(topic.getIssue().getCourse(), pageIndex);
			// Locale.ENGLISH keeps a dot as the decimal separator, so a zoom of 1.5 becomes
			// scale(1.500000) in every locale.
			styleExtensions = String.format(Locale.ENGLISH, "-webkit-transform: scale(%f); -webkit-transform-origin: 0 0; -moz-transform: scale(%f); -moz-transform-origin: 0 0; transform: scale(%f); transform-origin: 0 0;", zoomLevel, zoomLevel, zoomLevel);
			viewport = "<meta name='viewport' content='width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=5.0, user-scalable=yes'/>";
		} else {
			float fontScale = ApplicationSettings.getInstance().getIssueFontScale(topic.getIssue());
			// Reflowable books scale text instead; for example, 1.25 gives "font-size: 1.2500em;".
			fontSizeStyle = String.format(Locale.ENGLISH, "font-size: %.4fem;", fontScale);
		}
		
		// Fragments get a minimal XHTML wrapper with an empty head, so the head tag lookup below
		// has something to match.
		if (!html.contains("<html")) {
			
			htmlDoc = String.format(
					Locale.ENGLISH,
					"<?xml version='1.0' encoding='utf-8'?> "
							+ "<html xmlns='http://www.w3.org/1999/xhtml'> "
							+ "<head> "
							+ "</head> <body> %s </body></html>",
					html);
		}
		
		// Append the additional style sheets, scripts and body styles right after the head tag
		String headTag = TextUtils.regexGroup1(htmlDoc, "(<head[^>]*?>)");
		// The app stylesheet name stays a placeholder until after insertion, so the app code
		// replacement must run after the head replacement. The style rule covers body and the
		// configured body class, and it hides div.pageNavigationTable.
		String newHeadTag = headTag + String.format(Locale.ENGLISH, "<link href='http://bundle/webResources/StyleAdditions.css' type='text/css' rel='stylesheet'/><script type=\"text/javascript\" src=\"http://localhost/assets/ILPBookAdditions.js\">"
				+ "</script><link  type='text/css' href='http://bundle/webResources/" + "${app.code}"
				+ ".css' rel='stylesheet'/> <link  type='text/css' href='http://localhost/stylesheet.css' rel='stylesheet'/>"
				+ " <link type=\"text/css\" href=\"http://localhost/assets/ILPBookAdditions.css\" rel=\"stylesheet\"/>"
				+ "<style type=\"text/css\">body.%s, body {      %s     %s}div.pageNavigationTable { visibility: hidden; }</style>%s",
				AppProperties.getInstance().getString("ILPView.ILPEBookDetailViewController.cssClassBody"),
				fontSizeStyle, styleExtensions, viewport);
		
		// Replaces the placeholder anywhere in the page with the course's lower-cased language
		// code.
		htmlDoc = htmlDoc.replace("${language.code}", topic.getIssue().getCourse().getLanguageCode().toLowerCase());
		// Every occurrence of the matched head tag text gets the additions appended.
		htmlDoc = htmlDoc.replace(headTag, newHeadTag);
		htmlDoc = htmlDoc.replace("${app.code}", AppProperties.getInstance().getString("ILPView.app.code"));

		
		// Only on Mac and Windows are localhost URLs rewritten to include the port.
		if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS) {
			htmlDoc = htmlDoc.replace("http://localhost/", translateDocument);
			if (fixedLayout) {
				// Make relative links and sources absolute to the local server
				htmlDoc = htmlDoc.replaceAll("href=([\"'])([^:\"']+)[\"']", "href=$1" + translateDocument + "$2$1").replaceAll("src=([\"'])([^:\"']+)[\"']", "src=$1" + translateDocument + "$2$1");							
			}
		}
		// Final URL resolution runs on every platform.
		return AppUtils.resolveUrl(htmlDoc);
	}


	@Override
	public void onPass(WebNavigationHandler webViewNavigationHandler) {
		AbstractNavigator env = AppState.getInstance().getEnvironment();
		env.saveCurrentModels();
	}


	@Override
	public void onClick(WebNavigationHandler webViewNavigationHandler, int height, int x, int y, int z) {
		
	}

	@Override
	public void openTopic(WebNavigationHandler webViewNavigationHandler, ILPTopic topic) {
		showTopic(topic);
	}


	@Override
	public void openImage(WebNavigationHandler webViewNavigationHandler, ImageResource imageResource) {
		
	}


	@Override
	public void openNote(WebNavigationHandler webViewNavigationHandler, ILPNote note) {
		
	}


	@Override
	public void openTopicPopup(WebNavigationHandler webViewNavigationHandler, ILPTopic topic) {
		showTopic(topic);
	}
	

	@Override
	public void openTopicAnchor(WebNavigationHandler webViewNavigationHandler, ILPTopic topic, String anchorName, SearchHit searchHit) {
		// The anchor name and search hit are not used; only the topic is shown.
		showTopic(topic);
	}


	@Override
	public void searchTopics(String searchText, boolean completeTitles) {
		// Search is delegated to the environment, and failures are logged with the search text.
		try {
			AbstractNavigator env = AppState.getInstance().getEnvironment();
			env.searchTopics(searchText, completeTitles);
		} catch (Exception e) {
			log.error("Could not search with searchText: " + searchText, e);
		}
	}

	@Override
	public void openResource(WebNavigationHandler webViewNavigationHandler, ILPResource resource) {
		
	}
	
	@Override
	public void openTopicInPopup(WebNavigationHandler webViewNavigationHandler, ILPTopic topic, boolean searchHitSelected) {
		
	}


	@Override
	public void openImageAt(WebNavigationHandler webViewNavigationHandler, ImageResource imageResource, String whereToStore) {
		
	}
	
	@Override
	public void openImageEdit(WebNavigationHandler webViewNavigationHandler, ImageResource imageResource, String whereToStore, boolean newIssue, String issuePk) {

	}

	@Override
	public void updateNoteAnchor(WebNavigationHandler webViewNavigationHandler, String note, String newAnchorName) {
		// Anchor updates are only logged and otherwise ignored.
		log.warn("Ignoring webViewNavigationHandler: requestedUpdateNote");
	}


	@Override
	public void updatePinnedNoteSize(WebNavigationHandler webViewNavigationHandler, String noteName,
			int width, int height) {
		log.warn("Ignoring webViewNavigationHandler: requestedUpdateNotePinnedPresentation");
		
	}


	@Override
	public void onMarkSelectedText(WebNavigationHandler webViewNavigationHandler, String text) {
		
	}


	@Override
	public void openExercises(WebNavigationHandler webViewNavigationHandler, List<ILPExercise> urlToExercise) {
	}

	@Override
	public void openResourcePopup(WebNavigationHandler webViewNavigationHandler, String href) {
		
	}


	@Override
	public void openUrl(WebNavigationHandler webViewNavigationHandler,
			UrlRequest urlRequest) {
		// Every URL request is passed on to the environment.
		AbstractNavigator env = AppState.getInstance().getEnvironment();
		env.executeRequest(urlRequest);		
	}

	/**
	 * Reselects the current topic through the environment instead of reloading the page here.
	 */
	public void refresh() {
		AbstractNavigator env = AppState.getInstance().getEnvironment();
		env.selectTopic(topic, false, null, null);
	}


	@Override
	public void openUserTopic(ILPTopic topic, String baseUrl) {
		
	}


	/**
	 * Sets the issue saved by the last showTopic, or null if showTopic was never called.
	 */
	public void restoreIssue() {
		BookSession.getInstance().setIssue(issue);
	}


	/**
	 * @return the pageView
	 */
	public ResourceStore getPageView() {
		return pageView;
	}


	/**
	 * @param pageView the pageView to set
	 */
	public void setPageView(ResourceStore pageView) {
		this.pageView = pageView;
	}

	private void showUnauthorized() {
		String htmlAccessDenied = AppProperties.getInstance().getString("ILPView.unauthorized.text.url");
		try {
			String html = FileHelper.readBundleText(htmlAccessDenied);
			html = AppUtils.resolveUrl(html.replace("ilp://", "http://localhost/"));
			if (getPageView() != null) {
				getPageView().loadHtmlWithAssetBaseUrl(html, true);
			}
		} catch (Exception e) {				
			log.error("Could not read html file: " + htmlAccessDenied);
			if (getPageView() != null) {
				getPageView().loadHtml(Localizer.getCommon().get("message.access.denied"));
			}
		}		
	}
}
