/*
 * Builds the HTML for the annotation-settings board as one string, starting from a layout template
 * and replacing placeholders step by step with values from the ILPAnnotationSettingsFilter. render
 * inserts the content grid, then a row of blocks for colors, note types, search, scope and, when
 * enabled, sharing. Each block builder gets an empty string as page and returns what
 * replaceOrDefault yields for it; the caller places that into a copy of the block template. The
 * filter is the one the controller owns and changes from browser requests, so every render shows
 * its current state.
 */
package ch.miretec.ilp.annotation;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;

public class AnnotationSettingsBoard extends PageRenderer {

  private static final Logger log = Logger.getLogger(AnnotationSettingsBoard.class);
  /**
   * The same instance the controller updates. It is only read here.
   */
  private ILPAnnotationSettingsFilter filter;

  /* (non-Javadoc)
   * @see ch.miretec.ilp.board.render.PageRenderer#getPage()
   */
  @Override
  public WebPage getPage() {
    // Returns the page cast to the controller, so a page of any other type fails with a
    // ClassCastException here.
    return getBoard();
  }

  public AnnotationSettingsBoard(WebPage page, ILPAnnotationSettingsFilter filter) {
    super(page);
    this.filter = filter;
  }

  private ILPIssueDef getIssueDef() {
    return BookSession.getInstance().getIssue();
  }

  public AnnotationSettingsController getBoard() {
    return (AnnotationSettingsController) super.getPage();
  }

  /**
   * Each step works on the output of the one before. The grid items are added after the content
   * grid so they land in the page that already holds the grid template.
   */
  public String render() {
    // render the html step by step
    return finishPage(buildGridItems(buildContentGrid(getLayoutTemplate())));
  }

  @Override
  protected String getLayoutTemplate() {
    return loadTemplate("templates/board/boardStructureTemplate.html");
  }

  private String buildContentGrid(String page) {
    String contentTpl = loadTemplate("templates/board/boardContentGridTemplate.html");
    // The title is filled into the grid template before that template is inserted at ${content} of
    // the layout.
    contentTpl = replaceText("${title}", getLocalizedText("board.annotation.settings.title"), contentTpl);
    page = replaceOrDefault(page, "${content}", contentTpl);
    return page;
  }

  private String buildGridItems(String page) {
    StringBuffer messages = new StringBuffer();
    // Loaded once. Each block starts again from this unchanged text, so a block's title and
    // content never carry over into the next.
    String msgbox = loadTemplate("templates/board/boardBlockTemplate.html");
    // colors
    String msg = replaceText("${blockTitle}", getLocalizedText("board.annotation.settings.colors"), msgbox);
    msg = replaceText("${blockContent}", buildColorBlock(""), msg);
    messages.append(msg);
    // annotation type
    msg = replaceText("${blockTitle}", getLocalizedText("board.annotation.settings.types"), msgbox);
    msg = replaceText("${blockContent}", buildTypeBlock(""), msg);
    messages.append(msg);
    // search filter
    msg = replaceText("${blockTitle}", getLocalizedText("label.search"), msgbox);
    msg = replaceText("${blockContent}", buildSearchBlock(""), msg);
    messages.append(msg);
    // scope selector
    msg = replaceText("${blockTitle}", getLocalizedText("board.annotation.settings.filter"), msgbox);
    msg = replaceText("${blockContent}", buildScopeBlock(""), msg);
    messages.append(msg);

    // Sharing of annotations
    if (AppProperties.getInstance().getBoolean("ILPBase.config.sharing", false)) {
      msg = replaceText("${blockTitle}", getLocalizedText("board.annotation.settings.sharings"), msgbox);
      msg = replaceText("${blockContent}", buildSharingBlock(""), msg);
      messages.append(msg);
    }

    page = replaceOrDefault(page, "${gridItems}", messages.toString());

    return page;
  }

  private String buildColorBlock(String page) {
    String tpl = loadTemplate("templates/board/boardBlockAnnotationColorTemplate.html");
    // Each color gets an explicit CSS state. For example, a filter showing colors 1 and 3 yields
    // selected, unselected, selected, unselected for the four placeholders.
    String state1 = filter.getShowColors().contains(AnnotationColor.ANNOTATION_COLOR_1) ? "selected" : "unselected";
    String state2 = filter.getShowColors().contains(AnnotationColor.ANNOTATION_COLOR_2) ? "selected" : "unselected";
    String state3 = filter.getShowColors().contains(AnnotationColor.ANNOTATION_COLOR_3) ? "selected" : "unselected";
    String state4 = filter.getShowColors().contains(AnnotationColor.ANNOTATION_COLOR_4) ? "selected" : "unselected";
    tpl = replaceText("${cssColor1State}", state1, tpl);
    tpl = replaceText("${cssColor2State}", state2, tpl);
    tpl = replaceText("${cssColor3State}", state3, tpl);
    tpl = replaceText("${cssColor4State}", state4, tpl);
    page = replaceOrDefault(page, "${blockAnnotationColors}", tpl);
    return page;
  }

  private String buildTypeBlock(String page) {
    String tpl = loadTemplate("templates/board/boardBlockAnnotationTypeTemplate.html");
    
    // Decides whether the editable-field row is shown. The value comes from the current course,
    // not from the filter.
    boolean hasEditableFields =
        CourseSettings.getInstance().getCurrentCourse().hasEditableFields();
    boolean imageAnnotationEnabled =
        AppProperties.getInstance().getBoolean("ILPView.image.annotation", false);
    
    // Fills the localized labels for every row, including the image and editable-field rows that
    // may be hidden below.
    tpl = fillPlaceholder("label.noteSidenotes", tpl);
    tpl = fillPlaceholder("label.course.toc.title", tpl);
    tpl = fillPlaceholder("label.done", tpl);
    tpl = fillPlaceholder("label.noteMarkers", tpl);
    tpl = fillPlaceholder("label.noteImages", tpl); // image annotation
    tpl = fillPlaceholder("label.noteEditableFields", tpl); // editable fields
    // note type
    if (filter.getShowNoteTypes().contains(NoteType.NOTE_TYPE_SIDENOTE)) {
      tpl = replaceText("${cssSidenoteState}", "selected", tpl);
    }
    if (filter.getShowNoteTypes().contains(NoteType.NOTE_TYPE_HIGHLIGHT)) {
      tpl = replaceText("${cssMarkerState}", "selected", tpl);
    }
    if (filter.getShowNoteTypes().contains(NoteType.NOTE_TYPE_ANNOTATED_IMAGE)) {
      tpl = replaceText("${cssImageAnnotationState}", "selected", tpl);
    }
   
    if (filter.getShowNoteTypes().contains(NoteType.NOTE_TYPE_EDITABLE_FIELD)) {
      tpl = replaceText("${cssEditableFieldState}", "selected", tpl);
    }
    // Hides the image-annotation row with the gHidden class unless the property is set. The
    // property defaults to false, so the row is hidden by default.
    if (!imageAnnotationEnabled) { // image annotation
      tpl = replaceText("${cssRowImageAnnotation}", "gHidden", tpl);
    }
    if (!hasEditableFields) { // editable fields
      tpl = replaceText("${cssRowEditableField}", "gHidden", tpl);
    }
    // content type
    if (filter.getShowContentTypes().contains(ContentType.CONTENT_TYPE_PLAIN_TEXT)) {
      tpl = replaceText("${cssPlainState}", "selected", tpl);
    }
    if (filter.getShowContentTypes().contains(ContentType.CONTENT_TYPE_RICH_TEXT)) {
      tpl = replaceText("${cssRichTextState}", "selected", tpl);
    }
    if (filter.getShowContentTypes().contains(ContentType.CONTENT_TYPE_DRAWING_TEXT)) {
      tpl = replaceText("${cssDrawingState}", "selected", tpl);
    }
    // The link content type drives the file-pick state placeholder.
    if (filter.getShowContentTypes().contains(ContentType.CONTENT_TYPE_LINK_TEXT)) {
      tpl = replaceText("${cssFilePickState}", "selected", tpl);
    }
    // The checked and unchecked flags are independent, so both, one or neither may be selected.
    if (filter.isShowUnchecked()) {
      tpl = replaceText("${cssUntickedState}", "selected", tpl);
    }
    if (filter.isShowChecked()) {
      tpl = replaceText("${cssTickState}", "selected", tpl);
    }
    page = replaceOrDefault(page, "${annotationTypes}", tpl);
    return page;
  }

  private String buildSearchBlock(String page) {
    String tpl = loadTemplate("templates/board/boardBlockSearchTemplate.html");
    String searchtext = filter.getSearchText();
    // Non-blank search text is HTML-escaped before insertion, so characters like < and & in the
    // user's text are shown as text rather than parsed as markup.
    if (TextUtils.isNotBlankString(searchtext)) {
      tpl = replaceText("${searchtext}", StringEscapeUtils.escapeHtml4(searchtext), tpl);
    } else {
      // With no search text, the localized hint is used instead.
      tpl = replacePlaceholder("filter.topic.searchtext", tpl);
    }
    // The list is always empty here, so the match list is rendered without items.
    List<String> matches = new ArrayList<String>();
    tpl = buildMatchList(tpl, matches);
    page = replaceOrDefault(page, "${blockSearch}", tpl);
    return page;
  }

  

  public String buildMatchList(String page, List<String> matches) {
    String tpl = loadTemplate("templates/board/boardBlockSearchMatchListTemplate.html");
    tpl = buildMatchListItems(tpl, matches);
    page = replaceOrDefault(page, "${matchList}", tpl);
    return page;
  }

  private String buildMatchListItems(String page, List<String> matchValues) {
    String tpl = loadTemplate("templates/board/boardBlockSearchMatchListItemTemplate.html");
    StringBuilder items = new StringBuilder(200);
    // One copy of the item template per value. An empty list puts an empty string at
    // ${matchListItems}.
    for (String s : matchValues) {
      String item = replaceLiteral("${matchValue}", s, tpl);
      items.append(item);
    }
    page = replaceOrDefault(page, "${matchListItems}", items.toString());
    return page;
  }

 

  private String buildScopeBlock(String page) {
    String tpl = loadTemplate("templates/board/boardBlockAnnotationScopeTemplate.html");
    // Whether the course has loaded content and whether it has user data decide which scope tabs
    // exist.
    final boolean loadedContent = CourseAccess.hasLoadedContent(getIssueDef().getCourse());
    final boolean userData = CourseAccess.hasUserData(getIssueDef().getCourse());
    tpl = replacePlaceholder("board.label.showCompleteToc", tpl);
    tpl = fillPlaceholder("label.course.exercises", tpl);
    tpl = fillPlaceholder("label.course.toc.title", tpl);
    tpl = replacePlaceholder("label.all.issues", tpl);

    // current filter settings
    if (filter.isShowAllIssues()) {
      tpl = replaceText("${checkedAllIssues}", "checked", tpl);
    }
	
    // With both sources, two tabs are shown and isShowTopics picks the active one. The exercise
    // area is visible only when the exercises tab is active.
    if (loadedContent && userData) {
      if (filter.isShowTopics()) {
        tpl = replaceText("${cssTopicsState}", "selected", tpl);
        tpl = replaceText("${cssExercisesState}", "unselected", tpl);
        tpl = replaceText("${isExerciseSelected}", "display: none;", tpl);
      } else {
        tpl = replaceText("${cssExercisesState}", "selected", tpl);
        tpl = replaceText("${cssTopicsState}", "unselected", tpl);
        tpl = replaceText("${isExerciseSelected}", "display: block;", tpl);
      }
    } else if (loadedContent) {
      tpl = replaceText("${cssTopicsState}", "single selected", tpl);
      tpl = replaceText("${cssExercisesState}", "gHidden", tpl);
      tpl = replaceText("${isExerciseSelected}", "display: none;", tpl);
    } else if (userData) {
      tpl = replaceText("${cssExercisesState}", "single selected", tpl);
      tpl = replaceText("${cssTopicsState}", "gHidden", tpl);
      tpl = replaceText("${isExerciseSelected}", "display: block;", tpl);
    }
    // The group selector appears only when there are at least two groups. With zero or one,
    // ${exerciseSelector} is left untouched.
    if (filter.getAvailableExerciseGroups().size() > 1) {
      tpl = replaceText("${exerciseSelector}", buildExerciseSelector(""), tpl);
    }

    if (filter.isShowFullToc()) {
      tpl = replaceText("${checkedShowCompleteToc}", "checked", tpl);
    }

    page = replaceOrDefault(page, "${annotationScope}", tpl);
    return page;
  }

  /**
   * Renders one selector entry per available group. Each entry gets its position as ${nr} and the
   * group's numeric code as its value.
   */
  private String buildExerciseSelector(String page) {
    StringBuffer results = new StringBuffer();
    int i = 0;

    for (ExerciseGroup group : filter.getAvailableExerciseGroups()) {
      String tpl =
          loadTemplate("templates/board/boardBlockAnnotationScopeExerciseSelectorTemplate.html");
      final int code = group.getCode();
      tpl = replaceLiteral("${nr}", String.valueOf(i), tpl);
      tpl = replaceText("${value}", "" + code, tpl);
      if ((filter.getSelectedExerciseGroup() != null) && filter.getSelectedExerciseGroup().equals(group)) {
        tpl = replaceText("${checkedselector}", "checked", tpl);
      } else {
        // Fallback for a selection that is not among the available groups: the first entry is
        // checked. For example, groups A, B, C with D selected check A. Exactly one entry ends up
        // checked whenever the list is non-empty.
        if (i == 0 && !filter.getAvailableExerciseGroups().contains(filter.getSelectedExerciseGroup())) {
          tpl = replaceText("${checkedselector}", "checked", tpl);
        } else {
          tpl = replaceText("${checkedselector}", "", tpl);
        }
      }
      tpl = replaceLiteral("${board.label.selectorlabel}", group.localizedPluralName(), tpl);
      results.append(tpl);
      i++;

    }
    page = replaceOrDefault(page, "${annotationScopeExerciseSelector}", results.toString());
    return page;
  }

  
  
  private String buildSharingBlock(String page) {
    String tpl = loadTemplate("templates/board/boardBlockAnnotationSharingTemplate.html");
    tpl = replacePlaceholder("board.label.allAnnotations", tpl);
    tpl = replacePlaceholder("board.label.mySharings", tpl);
    tpl = replacePlaceholder("board.label.receivedSharings", tpl);
    // "My sharings" is checked only when the license has a group-create limit and showShared is
    // set. Otherwise showShared falls through to the received or all checks.
    if (CourseSettings.getInstance().getLicense().hasGroupCreateLimit() && filter.isShowShared()) {
      tpl = replaceText("${checkedMySharings}", "checked", tpl);
    } else if (filter.isShowReceived()) {
      tpl = replaceText("${checkedReceivedSharings}", "checked", tpl);
    } else {
      tpl = replaceText("${checkedAllAnnotations}", "checked", tpl);
    }
    // Hide the "My sharings" row if the issue isn't licensed
    if (!BookSession.getInstance().isLicensed()) {
      tpl = replaceText("${hideMySharingsRow}", "pHidden", tpl);
    }
    page = replaceOrDefault(page, "${annotationSharings}", tpl);
    return page;
  }

}
