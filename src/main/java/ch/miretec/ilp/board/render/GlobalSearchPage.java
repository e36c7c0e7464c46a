/*
 * Renders the global search board as HTML by loading templates and replacing ${...} placeholders
 * with localized labels and data. buildPage assembles the full layout, buildSidePopup the
 * course-selection popup and buildResults the hit list, each reading the course selection and the
 * current TopicSearcher from the GlobalSearchController passed to the constructor. Several insert
 * methods return their fragment alone when given an empty string, which lets the controller redraw
 * a single region without rebuilding the page. Course and classification lists come from
 * BookRepository at render time, so each rebuild reflects the current selection.
 */
package ch.miretec.ilp.board.render;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.search.SearchSettings;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * Every build method ends in finishPage from PageRenderer, applied to the completed text.
 */
public class GlobalSearchPage extends PageRenderer
{
    private static Logger logger = Logger.getLogger(GlobalSearchPage.class);

    @Override
    public WebPage getPage()
    {
        // Returns the same controller object as the superclass page, seen through the
        // GlobalSearchController cast.
        return getController();
    }

    GlobalSearchPage(WebPage controller)
    {
        super(controller);
    }

    public GlobalSearchController getController()
    {
        return (GlobalSearchController) super.getPage();
    }

    /**
     * Each step fills one placeholder of the layout. A placeholder inside an inserted fragment is
     * filled only if a later step replaces it. If the layout is empty, insertEbookSelection returns its
     * fragment alone and the later steps work on that fragment.
     */
    String buildPage()
    {
        String text = getLayoutTemplate();
        text = insertMainTitle(text, getLocalizedText("label.globalSearch"));
        text = insertEbookSelection(text);
        text = insertSubHeaderSpacer(text);
        text = insertViewFilter(text);
        text = insertSearchCriteria(text);
        return finishPage(text);
    }

    /**
     * Fills the popup's labels, then the select-all state, and only then the per-course list,
     * whose placeholder the template must still contain at that point.
     */
    String buildSidePopup()
    {
        String courseSelectionListTemplate = loadTemplate(
                "templates/globalSearch/globalSearchSidePopCourseSelectionTemplate.html");
        String skipCheckMarks = "";
        final int count = getController().getCourseCount();
        // With no course selected the select-all checkbox starts checked, matching
        // buildCourseSelectionList, which then checks every course.
        if (count == 0)
            skipCheckMarks = "checked";
        String text = courseSelectionListTemplate;
        text = text.replace("${portalV2.aria.sidePop.close}",
                getLocalizedText("portalV2.aria.sidePop.close"));
        text = text.replace("${globalSearch.aria.sidePop.region.courseSelection}",
                getLocalizedText("globalSearch.aria.sidePop.region.courseSelection"));
        text = text.replace("${globalSearch.label.chooseCoursesForSearch}",
                getLocalizedText("globalSearch.label.chooseCoursesForSearch"));
        text = text.replace("${portalV2.aria.label.selectAllBooks}",
                getLocalizedText("portalV2.aria.label.selectAllBooks"));
        text = text.replace("${portalV2.label.list.course}", getLocalizedText("portalV2.label.list.course"));
        text = text.replace("${portalV2.label.list.mandant}",
                getLocalizedText("portalV2.label.list.mandant"));
        text = text.replace("${portalV2.label.list.edition}",
                getLocalizedText("portalV2.label.list.edition"));

        text = text.replace("${allItemsChecked}", skipCheckMarks);
        text = buildCourseSelectionList(text);
        return finishPage(text);
    }

    /**
     * Reads display type, hits and data type from the controller's current TopicSearcher, so it
     * must only run after a search has created one; onStop calls it through pushSearchResults.
     */
    String buildResults()
    {

        SearchSettings.DisplayType displayType = getController().getSearchResult().getDisplayType();
        String searchResultsListTemplate;
        // TITLE display uses the title-only templates; any other display type, including TEXT,
        // uses the detail templates.
        if (displayType == SearchSettings.DisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TITLE)
            searchResultsListTemplate = loadTemplate(
                    "templates/globalSearch/globalSearchContentResultsTitleTemplate.html");
        else
            searchResultsListTemplate = loadTemplate(
                    "templates/globalSearch/globalSearchContentResultsDetailTemplate.html");

        List<SearchHit> hits = getController().getSearchResult().getItems();

        String searchResultsTitle;
        // Exactly one hit uses the singular label; zero and more than one both use the plural
        // label formatted with the count, e.g. "0" or "27".
        if (hits.size() == 1)
            searchResultsTitle = getLocalizedText("globalSearch.label.searchResults.title.singular");
        else
            searchResultsTitle = AuthSettings.formatText(
                    "globalSearch.label.searchResults.title.plural",
                    new Object[]{String.format(Locale.ENGLISH, "%d", hits.size())});
        final int count = getController().getCourseCount();
        String searchResultsTarget;
        // The target wording follows the course selection, not the hits: 0 selected courses means
        // all, 1 means one, otherwise the count such as 4 is formatted in.
        if (count == 0)
        {
            searchResultsTarget = getLocalizedText("globalSearch.label.searchResults.target.all");
        } else if (count == 1)
        {
            searchResultsTarget = getLocalizedText("globalSearch.label.searchResults.target.one");
        } else
        {
            searchResultsTarget = AuthSettings.formatText("globalSearch.label.searchResults.target.count",
                    new Object[]{String.format(Locale.ENGLISH, "%d", count)});
        }
        String searchResultsIn = getLocalizedText("globalSearch.label.searchResults.in");

        // TEXT data type shows the full-text label; any other data type shows the title label.
        String dataTypeString = (getController()
                .getSearchResult()
                .getDataType() == SearchSettings.DataType.GLOBAL_SEARCH_DATA_TYPE_TEXT)
                ? getLocalizedText("globalSearch.label.searchInFullText")
                : getLocalizedText("globalSearch.label.searchInTitle");
        // Produces a parenthesised phrase with surrounding spaces, for example " (<full text
        // label> <in label> <all label>) ".
        String searchResultsTargetInfo = String.format(" (%s %s %s) ", dataTypeString, searchResultsIn,
                searchResultsTarget);
        String text = searchResultsListTemplate;
        text = text.replace("${label.detail}", getLocalizedText("label.detail"));
        text = text.replace("${portalV2.label.list.title}", getLocalizedText("portalV2.label.list.title"));
        text = text.replace("${portalV2.label.list.issue}", getLocalizedText("portalV2.label.list.issue"));
        text = text.replace("${label.ebook}", getLocalizedText("label.ebook"));
        text = text.replace("${searchResultsTitle}", searchResultsTitle);
        text = text.replace("${searchResultsTargetInfo}", searchResultsTargetInfo);
        // Labels are replaced first; the item list is inserted last so that placeholder text
        // inside hit content is not replaced by the label steps.
        text = buildResultList(text, hits, displayType);
        return finishPage(text);
    }

    /**
     * Hits without a topic or without an issue are skipped; the counter advances only for appended
     * items and is written into ${searchItemIndex}, which the controller's jumpToSearchItem parses
     * back to pick the hit.
     */
    private String buildResultList(final String text, List<SearchHit> hits, SearchSettings.DisplayType displayType)
    {
        String listItemsTemplate;
        if (displayType == SearchSettings.DisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TITLE)
            listItemsTemplate = loadTemplate(
                    "templates/globalSearch/globalSearchContentResultsTitleListItemTemplate.html");
        else
            listItemsTemplate = loadTemplate(
                    "templates/globalSearch/globalSearchContentResultsDetailListItemTemplate.html");

        StringBuffer list = new StringBuffer(300);
        int index = 0;
        for (SearchHit hit : hits)
        {
            String detailText = "";
            // Highlighted text is only shown for TEXT display; other display types get an empty
            // detail.
            if (displayType == SearchSettings.DisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT)
                detailText = hit.getHighlightedText();                

            ILPTopic topic = hit.getTopic();
            if (topic == null)
                continue;

            ILPIssueDef issue = topic.getIssue();
            if (issue == null)
                continue;

            // The course is reached through the issue of the topic; the subtitle falls back to
            // empty when the course has no abstract or the abstract has no title.
            ILPCourseDef course = issue.getCourse();

            String ebookTitle = course.getTitle();
            String ebookSubTitle = "";
            if (course.getIlpAbstract() != null && course.getIlpAbstract().getTitle() != null)
                ebookSubTitle = course.getIlpAbstract().getTitle();

            // The icon URL comes from ApplicationSettings for the course, with the same second
            // argument used for the course selection list.
            String srcIconImage = ApplicationSettings.getInstance().getSymbolUrl(course, true);
            String itemString = listItemsTemplate;
            
            itemString = itemString.replace("${searchItemIndex}", String.format(Locale.ENGLISH, "%d", index));            
            itemString = itemString.replace("${itemDetail}", detailText);
            itemString = itemString.replace("${itemTopic}", topic.getTitle());
            itemString = itemString.replace("${itemIssue}", issue.getTitle());
            itemString = itemString.replace("${itemEbookTitle}", ebookTitle);
            itemString = itemString.replace("${itemEbookSubTitle}", ebookSubTitle);
            itemString = itemString.replace("${srcIconImage}", srcIconImage);

            list.append(itemString);
            index++;
        }
        // With an empty target text the joined items are returned alone instead of being inserted
        // into a template.
        if (text.length() == 0)
        {
            return list.toString();
        }
        return text.replace("${searchResultsDetailListItems}", list);
    }

    private String insertMainTitle(String text, String title)
    {
        String contentModTemplate = "templates/globalSearch/globalSearchMainTitleTemplate.html";
        String titleModText = loadTemplate(contentModTemplate);
        titleModText = titleModText.replace("${mainTitle}", title);
        text = text.replace("${titleOrNavigation}", titleModText);
        return text;
    }

    /**
     * Called with the full layout by buildPage and with an empty string by the controller's
     * updateCourseSelection, where only the fragment is needed for the .pjsEbookSelectionGroup
     * region.
     */
    String insertEbookSelection(String text)
    {
        String textAdd = loadTemplate("templates/globalSearch/globalSearchHeaderAsideEBookSelectionTemplate.html");
        textAdd = textAdd.replace("${globalSearch.label.ebookSelection}",
                getLocalizedText("globalSearch.label.ebookSelection"));
        final int count = getController().getCourseCount();
        String replacement;
        // Selection wording: 0 courses gives the all label, 1 gives the one label, and e.g. 5
        // gives the count label formatted with "5".
        if (count == 0)
            replacement = getLocalizedText("globalSearch.label.ebooksSelectedInfo.all");
        else if (count == 1)
            replacement = getLocalizedText("globalSearch.label.ebooksSelectedInfo.one");
        else
            replacement = AuthSettings.formatText("globalSearch.label.ebooksSelectedInfo.count",
                    new Object[]{String.format(Locale.ENGLISH, "%d", count)});
        textAdd = textAdd.replace("${globalSearch.label.ebooksSelectedInfo}", replacement);
        if (text.length() == 0)
            return textAdd;
        return text.replace("${headerAside}", textAdd);
    }

    private String insertSubHeaderSpacer(String text)
    {
        String mainAreaApppGlobal = loadTemplate("templates/globalSearch/globalSearchSubHeaderMainSpacerTemplate.html");
        // Like insertEbookSelection, an empty input yields the spacer fragment by itself.
        if (text.length() == 0)
            return mainAreaApppGlobal;
        return text.replace("${subHeaderMain}", mainAreaApppGlobal);
    }

    /**
     * Only the three view-filter labels are filled in; the fragment then replaces
     * ${subHeaderViewFilter} in the given text.
     */
    private String insertViewFilter(String text)
    {
        String subHeaderViewFilterText = loadTemplate(
                "templates/globalSearch/globalSearchSubHeaderViewFilterTextEntryTemplate.html");
        subHeaderViewFilterText = subHeaderViewFilterText.replace("${globalSearch.label.searchTextPlaceholder}",
                getLocalizedText("globalSearch.label.searchTextPlaceholder"));
        subHeaderViewFilterText = subHeaderViewFilterText.replace("${globalSearch.label.searchInTitle}",
                getLocalizedText("globalSearch.label.searchInTitle"));
        subHeaderViewFilterText = subHeaderViewFilterText.replace("${globalSearch.label.searchInFullText}",
                getLocalizedText("globalSearch.label.searchInFullText"));
        return text.replace("${subHeaderViewFilter}", subHeaderViewFilterText);
    }

    /**
     * The criteria dropdowns are inserted into the template before the labels are replaced, so the
     * dropdown placeholder is filled in the same pass that builds this header region.
     */
    private String insertSearchCriteria(String text)
    {
        String stripped = loadTemplate("templates/globalSearch/globalSearchSubHeaderAsideSearchCriteriaTemplate.html");
        String containMiddleWordText = stripped;
        containMiddleWordText = insertCriteriaDropdowns(containMiddleWordText);
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.label.contain}",
                getLocalizedText("globalSearch.label.contain"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.aria.label.selectionOr}",
                getLocalizedText("globalSearch.aria.label.selectionOr"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.label.selectionOr}",
                getLocalizedText("globalSearch.label.selectionOr"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.aria.label.selectionAnd}",
                getLocalizedText("globalSearch.aria.label.selectionAnd"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.label.selectionAnd}",
                getLocalizedText("globalSearch.label.selectionAnd"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.aria.label.selectionEqual}",
                getLocalizedText("globalSearch.aria.label.selectionEqual"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.label.selectionEqual}",
                getLocalizedText("globalSearch.label.selectionEqual"));
        containMiddleWordText = containMiddleWordText.replace("${label.display}",
                getLocalizedText("label.display"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.aria.label.displayTitle}",
                getLocalizedText("globalSearch.aria.label.displayTitle"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.label.displayTitle}",
                getLocalizedText("globalSearch.label.displayTitle"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.aria.label.displayText}",
                getLocalizedText("globalSearch.aria.label.displayText"));
        containMiddleWordText = containMiddleWordText.replace("${globalSearch.label.displayText}",
                getLocalizedText("globalSearch.label.displayText"));
        return text.replace("${subHeaderAside}", containMiddleWordText);
    }

    /**
     * The classification dropdown is built for the courses currently selected in the controller;
     * the controller calls this with an empty string to redraw only the .pjsDropdownCriteria
     * region.
     */
    String insertCriteriaDropdowns(String text)
    {
        StringBuffer fillup = new StringBuffer(300);

        // criteria dropdowns...
        String dropdownTemplate = loadTemplate("templates/globalSearch/globalSearchCriteriaDropdownTemplate.html");
        String separatorLineTemplate = loadTemplate(
                "templates/globalSearch/globalSearchCriteriaDropdownEmptyTemplate.html");

        List<ILPCourseDef> selectedCourses = BookRepository.getInstance().findCoursesByPks(getController().getCourses());
        List<ILPClassification> commands = null;
        try
        {
            // With selected courses only aspect classifications of those courses are offered; with
            // none, every aspect classification is listed.
            if (selectedCourses.size() > 0)
                commands = BookRepository.getInstance().findClassificationsForCourses(
                        ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT, selectedCourses, null);
            else
                commands = BookRepository.getInstance().findClassifications(
                        ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT);
        } catch (SchemaException e)
        {
            logger.warn("Could not fetchClassificationsOfType: " + ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT);
        }
        // If the lookup failed or found nothing, the separator template replaces the dropdown so
        // the layout keeps its slot.
        if (CollectionUtils.isNotEmpty(commands))
        {
            String dropdownMainLabel = getLocalizedText("portalV2.label.section");
            // The reset entry uses the section label as its value and the localized "all" text as
            // its label.
            String dropdownResetValue = dropdownMainLabel;
            String dropdownResetLabel = getLocalizedText("label.all");
            String listItems = insertDropdownItems(dropdownTemplate.replace("${dropdownDataName}", "classification")
                    .replace("${dropdownMainLabel}", dropdownMainLabel)
                    .replace("${dropdownResetValue}", dropdownResetValue)
                    .replace("${dropdownResetLabel}", dropdownResetLabel), commands);
            fillup.append(listItems);
        } else
        {
            fillup.append(separatorLineTemplate);
        }
        if (text.length() == 0)
        {
            return fillup.toString();
        } else
        {
            return text.replace("${criteriaDropdowns}", fillup);
        }
    }

    /**
     * One dropdown item per classification, with the pk as value and the short and localized names
     * as labels; an empty target returns only the items.
     */
    private String insertDropdownItems(String text, List<ILPClassification> commands)
    {
        StringBuffer commandList = new StringBuffer(300);
        String itemTemplate = loadTemplate("templates/globalSearch/globalSearchSimpleDropdownItemTemplate.html");
        for (ILPClassification command : commands)
        {
            // A classification without a type is refreshed from its DAO before its names are read;
            // an SQLException there is swallowed and the item is still rendered.
            if (command.getType() == null)
            {
                try
                {
                    PersistenceManager.getInstance().getClassificationDao().refresh(command);
                } catch (SQLException e)
                {
                    // ignore
                }
            }
            String value = String.valueOf(command.getPk());
            String labelShort = command.getName();
            String labelFull = command.localizedName();
            commandList.append(itemTemplate.replace("${dropdownValue}", value).replace("${labelShort}", labelShort)
                    .replace("${labelFull}", labelFull));

        }

        if (text.length() == 0)
        {
            return commandList.toString();
        } else
        {
            return text.replace("${simpleDropdownItems}", commandList);
        }
    }

    /**
     * Lists every course from BookRepository with its mandant, edition and print code, marking
     * each as checked when no course is selected or when its pk is one of the selected entries.
     */
    private String buildCourseSelectionList(String text)
    {
        StringBuffer list = new StringBuffer(300);
        String listItemsTemplate = loadTemplate(
                "templates/globalSearch/globalSearchSidePopCourseSelectionListItemTemplate.html");
        // Starts as an empty list so a SchemaException from the lookup renders an empty selection
        // list instead of failing.
        List<ILPCourseDef> courses = new ArrayList<ILPCourseDef>();
        try
        {
            courses = BookRepository.getInstance().findCourses();
        } catch (SchemaException e)
        {
            logger.warn("Could not fetchAllCoursesWithLicenseInfoOrLoaded", e);
        }
        for (ILPCourseDef course : courses)
        {
            String coursePk = String.valueOf(course.getPk());
            String ebookSubTitle = "";
            if (course.getIlpAbstract() != null && course.getIlpAbstract().getTitle() != null)
                ebookSubTitle = course.getIlpAbstract().getTitle();
            String srcIconImage = ApplicationSettings.getInstance().getSymbolUrl(course, true);
            // The mandant name is looked up in the AppContext registry by the course's mandant id.
            String itemMandant = AppContext.getInstance()
                    .getMandantRegistry()
                    .getMandant(course.getMandantId())
                    .getName();
            String itemChecked = "";
            // automatically mark if no course was marked for search, or if this course is part of the
            // list
            // of
            // selected.
            if (getController().getCourseCount() == 0 || ArrayUtils.contains(getController().getCourses()
                    .split(","), coursePk))
                itemChecked = "checked";
            String itemString = listItemsTemplate;
            itemString = itemString.replace("${coursePk}", coursePk);
            itemString = itemString.replace("${courseId}", course.getCourseId());
            itemString = itemString.replace("${courseRef}", course.getReference());
            itemString = itemString.replace("${itemUniqueKey}", course.getUniqueKey());
            itemString = itemString.replace("${itemChecked}", itemChecked);
            itemString = itemString.replace("${itemTitle}", course.getTitle());
            itemString = itemString.replace("${itemSubTitle}", ebookSubTitle);
            itemString = itemString.replace("${srcIconImage}", srcIconImage);
            itemString = itemString.replace("${itemMandant}", itemMandant);
            // The edition number is formatted with an English locale; a null print code becomes an
            // empty string.
            itemString = itemString.replace("${itemEdition}",
                    String.format(Locale.ENGLISH, "%d", course.getEdition()));
            itemString = itemString.replace("${itemEditionPrintCode}",
                    course.getPrintCode() != null ? course.getPrintCode() : "");
            itemString = itemString.replace("${portalV2.aria.label.selectBook}",
                    getLocalizedText("portalV2.aria.label.selectBook"));

            // add to total list;
            list.append(itemString);
        }
        if (text.length() == 0)
        {
            return list.toString();
        }
        return text.replace("${courseSelectionListItems}", list);
    }

    /**
     * Supplies the structure template that buildPage starts from.
     */
    @Override
    protected String getLayoutTemplate()
    {
        return loadTemplate("templates/globalSearch/globalSearchStructureTemplate.html");
    }

}
