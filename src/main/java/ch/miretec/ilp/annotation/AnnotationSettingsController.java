package ch.miretec.ilp.annotation;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.NoteContentProvider;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.BaseBookPresenter.NoteView;
import ch.miretec.ilp.annotation.AnnotationNoteDialog.NoteDialogCallbacks;
import ch.miretec.ilp.board.render.ActionLink;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnnotationSettingsFilter;
import ch.miretec.ilp.book.mo.ILPExercise.ExerciseGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.ContentType;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AnnotationSettingsController extends WebPage {

  /**
   * The logger is created for AnnotationNoteDialog, so this class's messages appear under that
   * category.
   */
  private static Logger log = Logger.getLogger(AnnotationNoteDialog.class);
  /**
   * The first note passed to showNotes. Annotation URLs later build their handler from this note.
   */
  private ILPNote note;
  private AnnotationUrlHandler annotationView;
  private NoteDialogCallbacks listener;
  private AnnotationSettingsBoard boardView;
  private ILPAnnotationSettingsFilter filter = new ILPAnnotationSettingsFilter();

  /**
   * The renderer is cast to AnnotationSettingsBoard, so any other renderer type fails here. A null
   * renderer casts without error.
   */
  public AnnotationSettingsController(AnnotationApi browser, NoteView context,
      PageRenderer renderer, NoteDialogCallbacks listener) {
    super(browser, context, renderer);
    this.listener = listener;
    // Stored settings are loaded before the exercise groups, so the group list from the repository
    // replaces any stored one.
    filter.loadSettings();
    loadExerciseGroups();
    boardView = (AnnotationSettingsBoard) renderer;
  }

  private ILPIssueDef getIssueDef() {
    return BookSession.getInstance().getIssue();
  }

  public AnnotationSettingsController(AnnotationApi browser, NoteView context,
      NoteDialogCallbacks listener) {
    this(browser, context, null, listener);
    this.listener = listener;
    // The board is given this controller and the filter it owns, so both work on one filter
    // instance.
    boardView = new AnnotationSettingsBoard(this, filter);
  }
  
  
  public void refresh() {

    // Releases any open note so the settings board replaces the note view.
    if (annotationView != null) {
      annotationView.releaseCurrentNote();
    }
    annotationView = null;
    // The explanation is added until the user acknowledges it. Its link target is the
    // acknowledgedExplanation URL handled in handleNavigation.
    if (!ApplicationSettings.getInstance().isAnnotationSettingsAcknowledged()) {
      MessageBox m = new MessageBox(Localizer.getText("board.annotation.settings.explanation.title"), Localizer.getText("board.annotation.settings.explanation.text"), MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, true);
      m.addCommand(new ActionLink("acknowledgedExplanation/annotationSettings", Localizer.getText("label.doNotShow")));
      this.addMessage(m);
    }
    // Reloaded on each refresh so the scope selector matches the current issue's groups.
    loadExerciseGroups();
    String page = boardView.render();
    getBrowser().loadHtmlWithAssetBaseUrl(page, true);
  }

  

  
  private void loadExerciseGroups() {
    try {
      filter.setAvailableExerciseGroups(BookRepository.getInstance().findExerciseGroups(getIssueDef()));
    } catch (SchemaException e) {
      log.warn("Could not load available exercise groups from isse: " + getIssueDef());
    }    
  }

  public void showNotes(List<ILPNote> notes) {
    // Über die Annotation Darstellung informieren
    annotationView = new AnnotationUrlHandler(browser, context, listener, notes);
    // Throws on an empty list. A null first note still replaces annotationView but loads no page.
    note = notes.get(0);
    if (note != null) {
      String page = annotationView.buildHtml();
      getBrowser().loadHtmlWithAssetBaseUrl(page, true);
    }
  }

  public boolean handleNavigation(NoteContentProvider component, UrlRequest request, Object arguments) {

    String url = request.getUrl().toExternalForm();
    // about:blank is checked on the raw URL, while all other prefixes are checked on the decoded
    // form.
    String fullUrl = decodeUrl(url);

    if (url.startsWith("about:blank")) {
      return false;
    } else if (fullUrl.startsWith("http://#") || fullUrl.startsWith("http://bundle/#") || fullUrl.startsWith("http://bundle/webResources/#")) {
      // Hier gibt es nichts weiter zu tun.
      return false;
    } else if (fullUrl.startsWith("http://logger")) {
      // Log aus dem Browser.
      String logger = TextUtils.substringBetween(url, "logger/", "?");
      String message = TextUtils.stripQuery(TextUtils.afterFirstMatch(url, "message="));
      if (logger.equals("info")) log.info(String.format(Locale.ENGLISH, "JS: %s", message));
      else if (logger.equals("warn")) log.warn(String.format(Locale.ENGLISH, "JS: %s", message));
      else if (logger.equals("error")) log.error(String.format(Locale.ENGLISH, "JS: %s", message));
      else log.debug("JS: " + message);
      return false;
    } else if (fullUrl.startsWith("http://board/")) {
      String parameter = TextUtils.parseSegment(fullUrl, "http://board/");

      if (parameter.equals("loaded")) {
        // Offensichtlich abgeschlossen. Nichts weiter zu tun!
      } else if (parameter.equals("filter")) {
        DefaultValueMap<String, String> queryParams = TextUtils.parseQueryString(fullUrl);
        try {
          applyFilterParameters(queryParams);
        } catch (Exception e) {
          log.error("Could not send annotation filter changed event, reason: " + e);
        }

      } else if (parameter.equals("acknowledgedExplanation") && TextUtils.substringBetween(fullUrl, "/acknowledgedExplanation/", "?").equals("annotationSettings")) {
        // Persisted, so later refreshes no longer add the explanation message.
        ApplicationSettings.getInstance().setAnnotationSettingsAcknowledged(true);
      }
      else if (parameter.equals("annotation")) {
        // nothing to do
      } else {
        log.warn("Could not handle board URL: " + url);
      }
      return false;
    } else if (fullUrl.startsWith("http://annotation/")) {
      if (annotationView != null) {
        annotationView.releaseCurrentNote();
      }
      // Each annotation URL gets a fresh handler for the stored note, after the previous one is
      // released. The handler's result becomes the return value.
      annotationView = new AnnotationUrlHandler(browser, context, listener, Arrays.asList(note));
      return annotationView.handleUrl(component, request, arguments);
    }
    // Any URL not matched above is returned as true, while every matched URL except annotation
    // URLs returns false.
    return true;
  }

  /**
   * Applies every parameter in a fixed order, then sends the change event only after all of them
   * have been applied.
   */
  private void applyFilterParameters(Map<String, String> map) {
    applySharingsParam(map.get("sharings"));
    applyColorsParam(map.get("filterColors"));
    applyNoteTypesParam(map.get("noteTypes"));
    applyScopeParam(map.get("scope"));
    applyAllIssues(map.get("allIssues"));
    applyCompleteTocParam(map.get("showCompleteToc"));
    applyExerciseGroupsParam(map.get("exerciseGroups"));
    applySearchTextParam(map.get("searchText"));
    Map<String, Object> valueMap = new HashMap<String, Object>();
    valueMap.put("issue", getIssueDef());
    valueMap.put("annotationFilter", filter);
    AppState.getInstance().getEnvironment().sendEvent("annotationFilterChanged", valueMap);
  }
  
  
  private void applyExerciseGroupsParam(String value) {
    ExerciseGroup selected;
    // A non-blank value is parsed as a group code, and a non-numeric value throws. A blank value
    // picks the first available group; with no groups the filter is unchanged.
    if (StringUtils.isNotBlank(value)) {
      selected = ExerciseGroup.get(Integer.parseInt(value));
    } else {
      if (filter.getAvailableExerciseGroups().size() > 0) {
        selected = filter.getAvailableExerciseGroups().get(0);
      } else return;
    }
    // A code that matches no available group leaves the previous selection in place.
    for (ExerciseGroup g : filter.getAvailableExerciseGroups()) {
      if (selected.equals(g)) {
        filter.setSelectedExerciseGroup(g);
        return;
      }
    }
  }

  private void applyAllIssues(String value) {
    filter.setShowAllIssues(NumberParser.parseBooleanOr(value, Boolean.FALSE));    
  }

  /**
   * Each known value sets exactly one of the three sharing flags. A blank or unknown value leaves
   * all three unchanged.
   */
  private void applySharingsParam(String value) {
    if (StringUtils.isNotBlank(value)) {
      if (value.equals("sent")) {
        filter.setShowShared(true);
        filter.setShowReceived(false);
        filter.setShowSharingAll(false);
      } else if (value.equals("received")) {
        filter.setShowReceived(true);
        filter.setShowShared(false);
        filter.setShowSharingAll(false);
      } else if (value.equals("all")) {
        filter.setShowSharingAll(true);
        filter.setShowReceived(false);
        filter.setShowShared(false);
      } else {
        log.warn("Filter sharings parameter contains uncaptured value: " + value);
      }
    }
  }
  
  /**
   * Accepts a comma-separated list of color codes, so "1,3" shows colors 1 and 3. A blank value
   * sets an empty list, and the board then marks all four colors unselected.
   */
  private void applyColorsParam(String value) {
    if (StringUtils.isNotBlank(value)) {
      String[] values;
      if (value.contains(",")) {
        values = value.split(",");
      } else {
        values = new String[] {value};
      }
      AnnotationColor[] colors = new AnnotationColor[values.length];
      for (int i = 0; i < values.length; i++) {
        colors[i] = AnnotationColor.get(Integer.valueOf(values[i]).intValue());
      }
      filter.setShowColors(Arrays.asList(colors));
    } else {
      filter.setShowColors(new ArrayList<AnnotationColor>());
    }
  }
  
  /**
   * Sorts each token by form: numeric tokens are content-type codes, "checked" and "unchecked" set
   * the two flags, and any other token is a note-type name. A blank value clears only the content
   * types, keeping note types and flags.
   */
  private void applyNoteTypesParam(String value) {
    if (StringUtils.isNotBlank(value)) {
      String[] values;
      if (value.contains(",")) {
        values = value.split(",");
      } else {
        values = new String[] {value};
      }
      List<NoteType> typeList = new ArrayList<NoteType>();
      List<ContentType> contentTypeList = new ArrayList<ContentType>();
      boolean showChecked = false;
      boolean showUnchecked = false;
      for (int i = 0; i < values.length; i++) {
        if (StringUtils.isNumeric(values[i])) {
          contentTypeList.add(ContentType.get(Integer.valueOf(values[i]).intValue()));
        } else if (values[i].equalsIgnoreCase("checked")) {
          showChecked = true;
        } else if (values[i].equalsIgnoreCase("unchecked")) {
          showUnchecked = true;
        } else {
          typeList.add(NoteType.get(values[i]));
        }
      }
      filter.setShowNoteTypes(typeList);
      filter.setShowContentTypes(contentTypeList);
      filter.setShowChecked(showChecked);
      filter.setShowUnchecked(showUnchecked);
      // Selecting editable fields also adds their content type, which the board's content-type
      // checkboxes do not offer.
      if (typeList.contains(NoteType.NOTE_TYPE_EDITABLE_FIELD)) {
        filter.addContentType(ContentType.CONTENT_TYPE_EDITABLE_TEXT_ENTRY);
      }
    } else {
      filter.setShowContentTypes(new ArrayList<ContentType>());
    }
  }
  
  private void applyScopeParam(String value) {
    // Any value other than the two known ones, including null, is logged and falls back to topics.
    if ("topics".equals(value)) {
      filter.setShowTopics(true);
    } else if ("exercises".equals(value)) {
      filter.setShowTopics(false);
    } else {
      log.warn("Undefinde scope: " + value + ". Defaulting to topics");
      filter.setShowTopics(true);
    }
  }
  
  private void applyCompleteTocParam(String value) {
    filter.setShowFullToc(NumberParser.parseBooleanOr(value, Boolean.FALSE));
  }
  
  private void applySearchTextParam(String value) {
    // Stored as received, possibly null or blank. The board escapes it when rendering.
    filter.setSearchText(value);
  }

  public AnnotationUrlHandler getAnnotationView() {
    return annotationView;
  }

}
