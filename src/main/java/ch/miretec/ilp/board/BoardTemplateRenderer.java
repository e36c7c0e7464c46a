/*
 * Builds the HTML of the board's filter panel by loading named templates and replacing ${...}
 * placeholders one step at a time, and separately renders a stand-alone list of search matches.
 * The panel mode, SEARCH or BOOKMARKS, decides which navigation button is marked and which blocks
 * the grid contains. The filter settings decide which options are marked checked or selected. Each
 * helper fills a freshly loaded template and injects it into a host string under one placeholder
 * through replaceOrDefault. finishPage turns the assembled text into the result, and the licence
 * flag is read from the BookSession singleton during rendering.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPBaseSettingsFilter;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopicSettingsFilter;

import java.util.ArrayList;
import java.util.List;

public class BoardTemplateRenderer extends PageRenderer {

	public BoardTemplateRenderer(WebPage webPage) {
		super(webPage);
	}

	/**
	 * Each step fills placeholders only in text already present. A placeholder brought in by
	 * insertContentGrid can therefore only be filled by a later step such as renderGrid, so keep
	 * this order.
	 */
	public String render(ILPTopicSettingsFilter filterSettings, SearchController.ViewMode panelMode) {
		String content = getLayoutTemplate();
		content = renderNavigation(content, panelMode);
		content = insertCloseButton(content);
		content = insertContentGrid(content);
		content = renderGrid(content, filterSettings, panelMode);
		
	
		return finishPage(content);
	}

	/**
	 * Renders only the match list, without the layout template: the list is injected into an empty
	 * host string, and that string goes straight to finishPage.
	 */
	public String renderSearchMatches(List<String> matchList, String selWord) {
		String search = "";
		
		search = renderSearchMatchList(search, matchList, selWord);
		
		return finishPage(search);		
	}
	
	/**
	 * Fills the match-list template with one entry per item and injects it at ${matchList}.
	 * renderSearchBlock calls this with an empty list, so the search block gets the list markup
	 * with no entries in it.
	 */
	public String renderSearchMatchList(String search, List<String> matchList, String selWord) {
		String content = "";
		
		content = loadTemplate("templates/board/boardBlockSearchMatchListTemplate.html");
		content = renderMatchListItems(content, matchList, selWord);		
		// inject
		search = replaceOrDefault(search, "${matchList}", content);
		
		return search;		
	}
	
	private String renderMatchListItems(String matchList, List<String> matchItems, String selWord) {
		String content = "";
		String template = loadTemplate("templates/board/boardBlockSearchMatchListItemTemplate.html");
		
		StringBuilder sb = new StringBuilder(200);
		// Each item starts from its own copy of the item template. With items "a" and "b" and
		// selWord "b", the second entry's ${cssSelectedWord} becomes "highlight" and the first
		// entry's becomes an empty string. The match is exact and case-sensitive, and a blank
		// selWord highlights nothing.
		for(String item : matchItems) {
			String sel = "";
			if(TextUtils.isNotBlankString(selWord) && (item.equals(selWord))) {
				sel = "highlight";
			}
			String itemEntry = template;
			itemEntry = replaceText("${cssSelectedWord}", sel, itemEntry);
			itemEntry = replaceLiteral("${matchValue}", item, itemEntry);
			sb.append(itemEntry);
		}
		
		content = sb.toString();
		// inject
		matchList = replaceOrDefault(matchList, "${matchListItems}", content);
		
		return matchList;		
	}	

	private String renderNavigation(String page, SearchController.ViewMode panelMode) {
		String section;

		section = loadTemplate("templates/board/boardNavigationSearchBookmarksTemplate.html");
		section = replaceLiteral("${label.search}", getLocalizedText("filter.topic.search"), section);
		section = replacePlaceholder("dashboard.label.bookmarks", section);
		// press state of search
		String cssValue = panelMode == SearchController.ViewMode.SEARCH ? "selected" : "unselected";
		section = replaceText("${cssSearch}", cssValue, section);
		// press state of bookmarks
		cssValue = panelMode == SearchController.ViewMode.BOOKMARKS ? "selected" : "unselected";
		section = replaceText("${cssBookmarks}", cssValue, section);
		
		
		page = replaceOrDefault(page, "${titleOrNavigation}", section);
		
		return page;
	}

	private String insertCloseButton(String page) {
		String close;
		
		// close button
		close = buildButton(getLocalizedText("label.close"), "deactivateFilter", true);
		page = replaceOrDefault(page, "${headerAside}", close);
		
		return page;
	}
	
	private String insertContentGrid(String page) {
		String content = "";

		content = loadTemplate("templates/board/boardContentGridTemplate.html");

		
		page = replaceOrDefault(page, "${content}", content);
		
		return page;
	}

	/**
	 * Appends blocks in a fixed order, each from a fresh copy of the block template with
	 * ${blockTitle} and ${blockContent} filled. SEARCH mode yields four blocks: search, scope,
	 * progress and shared topics. BOOKMARKS mode yields scope, then the bookmark colors. The scope
	 * block appears in every mode.
	 */
	private String renderGrid(String page, ILPTopicSettingsFilter filter, SearchController.ViewMode panelMode) {
		StringBuffer sb = new StringBuffer();
		String gridItems;
		String block;
		String content;
		String template;

		template = loadTemplate("templates/board/boardBlockTemplate.html");
		// search block
		if(panelMode == SearchController.ViewMode.SEARCH) {
			block = template;
			content = getLocalizedText("filter.topic.searchtext");
			block = replaceText("${blockTitle}", content, block);
			// Each block helper receives an empty host string. Whatever replaceOrDefault returns
			// for that host becomes the block's content.
			content = renderSearchBlock("", filter);
			block = replaceText("${blockContent}", content, block);
			sb.append(block);
		}
		// scope
		block = template;
		content = getLocalizedText("filter.topic.filterSection");
		block = replaceText("${blockTitle}", content, block);
		content = renderScopeBlock("", filter);
		block = replaceText("${blockContent}", content, block);
		sb.append(block);
		// progress
		if(panelMode == SearchController.ViewMode.SEARCH) {
			block = template;
			content = getLocalizedText("filter.topic.progress");
			block = replaceText("${blockTitle}", content, block);
			content = renderProgressBlock("", filter);
			block = replaceText("${blockContent}", content, block);
			sb.append(block);
		}		
		// user topics
		if(panelMode == SearchController.ViewMode.SEARCH) {
			block = template;
			content = getLocalizedText("filter.topic.userTopicShared");
			block = replaceText("${blockTitle}", content, block);
			content = renderUserTopicSharedBlock("", filter);
			block = replaceText("${blockContent}", content, block);
			sb.append(block);
		}
		// bookmarks
		if(panelMode == SearchController.ViewMode.BOOKMARKS) {
			block = template;
			content = getLocalizedText("board.annotation.settings.colors");
			block = replaceText("${blockTitle}", content, block);
			content = renderBookmarkColors("", filter);
			block = replaceText("${blockContent}", content, block);
			sb.append(block);
		}
		// insert
		gridItems = sb.toString();
		page = replaceOrDefault(page, "${gridItems}", gridItems);
		
		return page;
	}

	private String renderBookmarkColors(String section, ILPTopicSettingsFilter filter) {
		String cssValue2;
		String cssValue3;
		String cssValue4;
		
		String colors = loadTemplate("templates/board/boardBlockBookmarkColorTemplate.html");
		// A color is "selected" when the filter's shown-colors collection contains it. The four
		// tests are independent, so any combination can be marked, including none.
		String cssValue1 = filter.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_1) ? "selected" : "unselected";
		cssValue2 = filter.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_2) ? "selected" : "unselected";
		cssValue3 = filter.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_3) ? "selected" : "unselected";
		cssValue4 = filter.getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_4) ? "selected" : "unselected";
		colors = replaceText("${cssColor1State}", cssValue1, colors);
		colors = replaceText("${cssColor2State}", cssValue2, colors);
		colors = replaceText("${cssColor3State}", cssValue3, colors);
		colors = replaceText("${cssColor4State}", cssValue4, colors);
		
		section = replaceOrDefault(section, "${blockAnnotationColors}", colors);
		return section;
	}	
	
	private String renderScopeBlock(String section, ILPBaseSettingsFilter filter) {
		
		String scope = loadTemplate("templates/board/boardBlockScopeTemplate.html");
		scope = replacePlaceholder("label.all.issues", scope);
		String cssValue;
		// A false flag leaves its placeholder unreplaced in this method. The all-issues and
		// bookmark tests are independent, so both can be checked at once.
		if(filter.isShowAllIssues()) {
			cssValue = "checked";
			scope = replaceText("${checkedAllIssues}", cssValue, scope);
		}
		scope = replacePlaceholder("label.toolitem.bookmarks", scope);
		if(filter.isBookmarkedSelected()) {
			cssValue = "checked";
			scope = replaceText("${checkedBookmark}", cssValue, scope);
		} 
		
		section = replaceOrDefault(section, "${blockSection}", scope);
		
		return section;
	}
	
	private String renderProgressBlock(String section, ILPTopicSettingsFilter filter) {
		String cssValue;		
		
		String progress = loadTemplate("templates/board/boardBlockTopicProgressTemplate.html");
		progress = replacePlaceholder("filter.topic.progress.all", progress);
		progress = replacePlaceholder("filter.topic.progress.read", progress);
		progress = replacePlaceholder("filter.topic.progress.unread", progress);
		// The else-if chain marks at most one of the three progress options. A value outside these
		// three marks none.
		if(filter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL) {
			cssValue = "checked";
			progress = replaceText("${checkedAll}", cssValue, progress);
		} else
		if(filter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_READ) {
			cssValue = "checked";
			progress = replaceText("${checkedRead}", cssValue, progress);
		} else
		if(filter.getProcessed() == ILPTopicSettingsFilter.ShowTopicProcessed.SHOW_TOPIC_PROCESSED_UNREAD) {
			cssValue = "checked";
			progress = replaceText("${checkedUnread}", cssValue, progress);
		}
		
		section = replaceOrDefault(section, "${blockProgress}", progress);
		
		return section;
	}

	private String renderUserTopicSharedBlock(String section, ILPTopicSettingsFilter filter) {
		String cssValue;		
		
		String userTopic = loadTemplate("templates/board/boardBlockTopicUserTopicTemplate.html");
		
		userTopic = replacePlaceholder("filter.topic.userTopicShared.all", userTopic);
		userTopic = replacePlaceholder("filter.topic.userTopicShared.own", userTopic);
		userTopic = replacePlaceholder("filter.topic.userTopicShared.received", userTopic);
		userTopic = replacePlaceholder("filter.topic.userTopicShared.sent", userTopic);
		// As with progress, at most one of the four sharing options gets "checked".
		if(filter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL) {
			cssValue = "checked";
			userTopic = replaceText("${checkedAll}", cssValue, userTopic);
		} else 
		if(filter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_OWN) {
			cssValue = "checked";
			userTopic = replaceText("${checkedOwn}", cssValue, userTopic);
		} else 
		if(filter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_RECEIVED) {
			cssValue = "checked";
			userTopic = replaceText("${checkedReceived}", cssValue, userTopic);
		} else
		if(filter.getUserTopicShared() == ILPTopicSettingsFilter.ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_SENT) {
			cssValue = "checked";
			userTopic = replaceText("${checkedSent}", cssValue, userTopic);
		}
		
		// hide the sharing row when not licensed
		if(!BookSession.getInstance().isLicensed()) {
			userTopic = replaceText("${hideMySharingsRow}", "pHidden", userTopic);
		}

		section = replaceOrDefault(section, "${blockUserTopic}", userTopic);
		
		return section;
	}
	
	private String renderSearchBlock(String section, ILPBaseSettingsFilter filter) {
		
		String search = loadTemplate("templates/board/boardBlockSearchTemplate.html");
	
		String searchText = filter.getSearchText();
		// A non-blank stored search text fills ${searchtext}. Otherwise replacePlaceholder fills
		// the template's filter.topic.searchtext placeholder instead.
		if(TextUtils.isNotBlankString((searchText))) {
			search = replaceText("${searchtext}", searchText, search);
		} else {
			search = replacePlaceholder("filter.topic.searchtext", search);
		}
		
	    List<String> emptylist = new ArrayList<String>();
		search = renderSearchMatchList(search, emptylist, "");
		
		section = replaceOrDefault(section, "${blockSearch}", search);
		
		return section;
	}

	@Override
	protected String getLayoutTemplate() {
		String template;

		template = loadTemplate("templates/board/boardStructureTemplate.html");
		
		return template;
	}

}
