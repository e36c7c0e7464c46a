/*
 * Produces the HTML for the tab bar item manager popup from a template read at a configured
 * location. It fills in the language code, a localized title and one list item per course that has
 * issues. Each item carries course id and reference attributes, a switch and a title. Failures are
 * logged, not thrown, so callers may get an empty or partly filled string.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.settings.ApplicationSettings;

import org.apache.log4j.Logger;

public class TabBarManager {
	private static Logger log = Logger.getLogger(TabBarManager.class);
	
	private static final String tabBarUrl = AppProperties.getInstance().getString("ILPView.tabBar.itemManager.url"); 

	public static String createHtml() {
		String html = "";
		try {			
			String languageCode = AuthSettings.getInstance().getLanguage();
			String listItems = buildCourseItems();
			
			// If a later step throws, the partly substituted template is still returned.
			html = ApplicationSettings.getInstance().getFileUrl(tabBarUrl);
			html = html.replace("${language.code}", languageCode);
			html = html.replace("${tabbar.item.popup.title}", Localizer.getCommon().get("label.popup.tabBar.title"));
			html = html.replace("${tabbar.list.items}", listItems);
			
		} catch (Exception e) {
			log.error("Creating tabBarManager html failed.", e);
		}
		return html;
	}
	
	private static String buildCourseItems() {
		StringBuilder sb = new StringBuilder();
		try {
			for (ILPCourseDef course : BookRepository.getInstance().findCoursesWithIssues()) {
				String listItemTemplateHtml = "<li data-course-id=\"${tabbar.course.id}\" data-course-ref=\"${tabbar.course.ref}\"><label class=\"ios7-switch\"><input type=\"checkbox\" ${tabbar.item.checked}><span></span></label><div class=\"ebook-title inline\">${tabbar.item.ebook.title}</div><div class=\"handle inline right\">&#9776;</div></li>";
				String checkedTemplate = "";
				// Tab order -1 leaves the switch off, while 0 or above turns it on. A null tab
				// order throws here and is caught in createHtml, not below.
				if (course.getTabOrder().intValue() >= 0) {
					checkedTemplate = "checked";
				}
				// An empty print code falls back to the edition, so course "Math" with edition 3
				// is titled "Math: 3".
				String printCode = TextUtils.isEmpty(course.getPrintCode()) ? "" + course.getEdition() : course.getPrintCode();
				String ebookTitle = course.getTitle() + ": " + printCode;
				String html = listItemTemplateHtml.replace("${tabbar.item.checked}", checkedTemplate);
				html = html.replace("${tabbar.item.ebook.title}", ebookTitle);
				html = html.replace("${tabbar.course.id}", course.getCourseId());
				html = html.replace("${tabbar.course.ref}", course.getReference());
				html = html.replace("${tabbar.course.taborder}", course.getTabOrder().toString());
				
				sb.append(html);
			}	
		} catch (SchemaException e) {
			log.error("Could not fetch courses selected ordered.", e);
		}
		return sb.toString();
	}
}
