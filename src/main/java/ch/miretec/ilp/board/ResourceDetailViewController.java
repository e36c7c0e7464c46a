/*
 * Drives a web page that lists a course issue's media resources (images, videos, audio, documents)
 * and reacts to the special URLs the page and its board emit. handleUrl sorts requests by prefix:
 * logger URLs forward page script logs, board URLs choose a media type and load matching
 * resources, and resourceDetail URLs start install, delete, detail, open, inject, cancel and
 * presentation actions. loadResources shows the board first while renderPending is set, then
 * collects topic and exercise resources, and displayResources renders them into the detail view on
 * the view thread. The fields issueDef, resourceGroups, resourceReferences and allIssues hold the
 * current selection, which later reloads and skip checks compare against. Downloads, deletes and
 * presentation reloads run on new threads and push page updates back through runInView.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.ResourceUpdater;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.app.UserDefaults;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.BaseBookPresenter.NoteView;
import ch.miretec.ilp.portal.PortalPresenter.PresentationType;
import ch.miretec.ilp.board.render.ActionLink;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.download.ResourceDownloader;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceDetailState;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPResource.ResourceReference;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.navigation.MediaResources;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * getDetailView and getResourceRenderer cast the inherited browser and renderer, so the browser
 * passed in must be a ResourceUpdater and the renderer stays the MediaOverviewRenderer the
 * constructor installs.
 */
public class ResourceDetailViewController
        extends WebPage {

    /**
     * Also receives messages forwarded from page scripts through logger URLs, each prefixed with
     * "JS:".
     */
    private static final Logger logger = Logger.getLogger(ResourceDetailViewController.class);

    /**
     * Groups from the last collect call; updatePresentation and showIssueAndRefresh reuse them,
     * and they go out with the TOC events.
     */
    private ILPResource.ResourceGroup[] resourceGroups;
    /**
     * Starts true, so the first loadResources shows the board instead of a list (unless the UI is
     * simple); a board URL or displayResources clears it, and showIssue sets it again.
     */
    private boolean renderPending = true;
    /**
     * Issue currently shown; overwritten by loadResources, the collect methods and board URLs, and
     * used to prefer matching topics and exercises when building titles and events.
     */
    private ILPIssueDef issueDef;
    private ILPResource resource;
    /**
     * Kept by setContext and only passed back into it by displayResources.
     */
    private UiListener progress;
    /**
     * References from the last collect call; the topic and exercise branches of loadResources
     * depend on which references it contains.
     */
    private ILPResource.ResourceReference[] resourceReferences;
    /**
     * When true, resources come from every issue of the course; board URLs with ?allIssues=true or
     * ?allIssues=false set it, and no flag keeps the old value.
     */
    private boolean allIssues;
    private List<ILPResource> resources = new ArrayList<ILPResource>();

    @Override
    public AnnotationApi getBrowser() {
        // The return value is the same object getDetailView casts to ResourceUpdater.
        return getDetailView();
    }

    @Override
    public PageRenderer getRenderer() {
        // Returns the MediaOverviewRenderer set in the constructor.
        return getResourceRenderer();
    }

    public ResourceDetailViewController(AnnotationApi browser, NoteView noteView) {
        super(browser, noteView);
        // getResourceRenderer casts to MediaOverviewRenderer, so this renderer must stay in place.
        super.setRenderer(new MediaOverviewRenderer(this));
    }

    /**
     * Sets the current resource, browser and progress listener together; displayResources calls it
     * with the first listed resource.
     */
    private void setContext(AnnotationApi browser, ILPResource resource, UiListener progress) {
        this.resource = resource;
        this.browser = browser;
        this.progress = progress;
    }

    /**
     * Returns false when the URL was consumed here and true for anything unhandled, so the caller
     * can process it further. The first matching prefix wins.
     */
    public boolean handleUrl(ResourceStore store, final UrlRequest request, SearchUrls.NavigationType navigationType) {

        String urlString = request.getUrl().toExternalForm();
        // Prefix matching uses the decoded form, while the logger branch reads the raw string and
        // url-decodes the message on its own.
        String url = decodeUrl(urlString);

        // URLs that are only a fragment on these hosts are consumed without any action.
        if (url.startsWith("http://#")) {
            return false;
        }

        if (url.startsWith("http://bundle/#")) {
            return false;
        }
        if (url.startsWith("http://bundle/webResources/#")) {
            return false;
        }

        if (url.startsWith("http://logger")) {
            String type = TextUtils.substringBetween(urlString, "logger/", "?");
            String message = TextUtils.urlDecode(TextUtils.afterFirstMatch(urlString, "message="));
            if (type.equals("info")) {
                logger.info(String.format(Locale.ENGLISH, "JS: %s", message));
            } else if (type.equals("warn")) {
                logger.warn(String.format(Locale.ENGLISH, "JS: %s", message));
            } else if (type.equals("error")) {
                logger.error(String.format(Locale.ENGLISH, "JS: %s", message));
            } else {
                logger.debug("JS: " + message);
            }
            return false;
        }
        if (url.startsWith("http://board/")) {
            // Load notifications from the board page need no action.
            if (url.contains("loaded")) {
                return false;
            }
            String parameters = TextUtils.afterFirstMatch(url, "http://board/");
            // Clearing renderPending before the loadResources calls below makes them build the
            // list instead of showing the board again.
            issueDef = BookSession.getInstance().getIssue();
            renderPending = false;
            // The allIssues flags are read before the query is stripped, e.g.
            // "showVideos?allIssues=true" sets allIssues to true and leaves "showVideos" as the
            // command.
            if (parameters.contains("?allIssues=true")) {
                allIssues = true;
            }
            if (parameters.contains("?allIssues=false")) {
                allIssues = false;
            }
            if (parameters.contains("?")) {
                parameters = StringUtils.substringBefore(parameters, "?");
            }
            // A new MediaResources is built for every board request; load and then initOptions
            // must run before getOption.
            MediaResources mediaResources = new MediaResources();
            mediaResources.setIssue(issueDef);
            mediaResources.load(issueDef);
            mediaResources.initOptions();
            // Only the two image types also send a TOC sync with the selected media type; videos,
            // audio and documents just load.
            if (parameters.contains("showTopicImages")) {
                MediaResources.MediaOption option = mediaResources.getOption(ILPResource.MediaType.IMAGE_TOPIC);
                loadResources(issueDef, option.getGroups(), option.getReferences(), true, allIssues);
                syncTocForMediaType(ILPResource.MediaType.IMAGE_TOPIC);
                return false;
            }
            if (parameters.contains("showExerciseImages")) {
                MediaResources.MediaOption option = mediaResources.getOption(ILPResource.MediaType.IMAGE_EXERCISE);
                loadResources(issueDef, option.getGroups(), option.getReferences(), true, allIssues);
                syncTocForMediaType(ILPResource.MediaType.IMAGE_EXERCISE);
                return false;
            }
            if (parameters.contains("showVideos")) {
                MediaResources.MediaOption option = mediaResources.getOption(ILPResource.MediaType.VIDEO);
                loadResources(issueDef, option.getGroups(), option.getReferences(), true, allIssues);
                return false;
            }
            if (parameters.contains("showAudios")) {
                MediaResources.MediaOption option = mediaResources.getOption(ILPResource.MediaType.AUDIO);
                loadResources(issueDef, option.getGroups(), option.getReferences(), true, allIssues);
                return false;
            }
            if (parameters.contains("showDocuments")) {
                MediaResources.MediaOption option = mediaResources.getOption(ILPResource.MediaType.DOCUMENT);
                loadResources(issueDef, option.getGroups(), option.getReferences(), true, allIssues);
                return false;
            }
            // The explanation name is read between "/acknowledgedExplanation/" and "?"; any value
            // other than resourceSettings, like any unknown board command, falls through to the
            // unhandled path and returns true.
            if (parameters.contains("acknowledgedExplanation")) {
                String explanation = TextUtils.substringBetween(url, "/acknowledgedExplanation/", "?");
                if (explanation.equals("resourceSettings")) {
                    ApplicationSettings.getInstance().setResourceSettingsAcknowledged(true);
                    return false;
                }
            }
        }
        if (url.startsWith("http://resourceDetail/")) {
            String parameters = TextUtils.afterFirstMatch(url, "http://resourceDetail/");
            if (parameters.contains("?")) {
                parameters = StringUtils.substringBefore(parameters, "?");
            }
            if (parameters.contains("/")) {
                parameters = StringUtils.substringBefore(parameters, "/");
            }
            try {
                if (parameters.equals("loaded")) {
                    // Marks the rendered list as loaded; displayResources clears this before
                    // loading new HTML.
                    pageLoaded = true;
                    return false;
                } else if (parameters.equals("install")) {
                    // Install, delete and presentation changes run on new threads because they
                    // download, delete or reload; their page updates go back through runInView.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            installFromUrl(url);
                        }
                    }).start();
                    return false;
                } else if (parameters.equals("delete")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deleteFromUrl(url);
                        }
                    }).start();
                    return false;
                } else if (parameters.equals("detail")) {
                    // Detail, open, inject and cancel run on the calling thread, so their
                    // exceptions reach the catch below.
                    showDetailFromUrl(url);
                    return false;
                } else if (parameters.equals("openResource")) {
                    openResourceFromUrl(url);
                    return false;
                } else if (parameters.equals("injectVideo")) {
                    injectVideoFromUrl(url);
                    return false;
                } else if (parameters.equals("injectAudio")) {
                    injectAudioFromUrl(url);
                    return false;
                } else if (parameters.equals("cancel")) {
                    // Sets loaded, which stops a running download or delete loop before its next
                    // item.
                    cancelRequest();
                    return false;
                } else if (parameters.equals("navigationPresentation")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updatePresentation(url);
                        }
                    }).start();
                    return false;
                }
            } catch (Exception exception) {
                // The query is stripped from the logged URL; the request still counts as handled.
                ErrorLog.logException(String.format(Locale.ENGLISH, "Could not handle or failed while handling url: %s", TextUtils.stripQuery(url)),
                        exception);
                return false;
            }
        }
        // Reached by URLs with no matching prefix and by board or resourceDetail URLs whose
        // command matched nothing.
        logger.debug("Unhandled request in resourceDetailViewController: " + url);
        return true;
    }

    /**
     * Loads the board page for the issue using the current allIssues mode and adds an explanation
     * box until the user acknowledges it.
     */
    public void showIssue(ILPIssueDef issueDef) {
        BoardRenderer boardRenderer = new BoardRenderer(this, issueDef, allIssues);
        // show explanation
        if (!ApplicationSettings.getInstance().isResourceSettingsAcknowledged()) {
            MessageBox messageBox =
                    new MessageBox(Localizer.getText("board.resource.settings.explanation.title"),
                            Localizer.getText("board.resource.settings.explanation.text"),
                            MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, true);
            // The command path matches the acknowledgedExplanation branch of handleUrl, which
            // stores the acknowledgement so the box is not added again.
            messageBox.addCommand(new ActionLink("acknowledgedExplanation/resourceSettings", Localizer.getText("label.doNotShow")));
            addMessage(messageBox);
        }
        getDetailView().loadHtml(boardRenderer.render());
        // Setting renderPending keeps loadResources showing the board until the board reports a
        // choice through handleUrl.
        renderPending = true;
    }

    /**
     * Finds the resource's first referencing topic, preferring issueDef, and falls back to its
     * first referencing exercise; with neither, parameters stay empty and no event is sent.
     */
    private void notifyResourceChanged(ILPResource resource) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        ILPTopic topic = resource.getFirstReferencingTopicPreferringIssue(issueDef);
        ILPExercise resourceExercise = null;
        if (topic != null) {
            parameters.put("topic", topic);
            parameters.put("issue", topic.getIssue());
        } else {
            resourceExercise = resource.getFirstReferencingExercisePreferringIssue(issueDef);
            if (resourceExercise != null) {
                parameters.put("exercise", resourceExercise);
                parameters.put("issue", resourceExercise.getIssue());
            }
        }
        if (topic != null || resourceExercise != null) {
            // Groups and references go out only with a topic or exercise, so an empty map can only
            // mean nothing was found.
            parameters.put("resourceGroups", resourceGroups);
            parameters.put("resourceReferences", resourceReferences);
        }
        if (parameters.size() > 0) {
            // issueChanged is sent before synchToc with the same parameters.
            AppState.getInstance().getEnvironment().sendEvent("issueChanged", parameters);
            AppState.getInstance().getEnvironment().sendEvent("synchToc", parameters);
        }
    }

    /**
     * Tells the TOC which media type the board selected, together with the groups loaded just
     * before.
     */
    private void syncTocForMediaType(ILPResource.MediaType selectedMediaType) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("resourceGroups", resourceGroups);
        parameters.put("selectedMediaType", selectedMediaType);
        AppState.getInstance().getEnvironment().sendEvent("synchToc", parameters);
    }

    /**
     * A missing or non-numeric resource parameter gives pk 0. Only the listed resource groups
     * raise the change events; lookup or notify failures are logged as a warning.
     */
    private void showDetailFromUrl(String urlString) {
        String resourcePkString = TextUtils.parseQueryString(urlString).getOrElse("resource", "");
        int resourcePk = TextUtils.parseIntOrZero(resourcePkString);
        try {
            ILPResource resource = BookRepository.getInstance().getResourceByPk(resourcePk);
            switch (resource.getResourceGroup()) {
                case RESOURCE_GROUP_IMAGE:
                case RESOURCE_GROUP_VIDEO:
                case RESOURCE_GROUP_AUDIO:
                case RESOURCE_GROUP_DOCUMENT:
                case RESOURCE_GROUP_ZIP:
                    notifyResourceChanged(resource);
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            logger.warn("Could not fetchResourceWithPk: " + resourcePk, exception);
        }
    }

    /**
     * Runs on a background thread from handleUrl; the resources value goes unchanged to the
     * repository, and only resources in the ready-to-download state are downloaded.
     */
    private void installFromUrl(String urlString) {
        Map<String, String> parameters = TextUtils.parseQueryString(urlString);
        String resourcesPk = parameters.get("resources");
        List<ILPResource> resources = fetchResources(resourcesPk);
        downloadResources(filterReadyToDownload(resources));
    }

    /**
     * Runs on a background thread; only resources in the saved-locally state are deleted, so
     * others in the request are skipped.
     */
    private void deleteFromUrl(String urlString) {
        Map<String, String> parameters = TextUtils.parseQueryString(urlString);
        String resourcesPk = parameters.get("resources");
        List<ILPResource> resources = fetchResources(resourcesPk);
        deleteResources(filterSavedLocally(resources));
    }

    /**
     * The presentation type is stored for images when the current groups include images, otherwise
     * for video, audio and documents. An empty parameter skips the setting, but the list is still
     * force-reloaded with the current selection.
     */
    private void updatePresentation(String urlString) {
        DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(urlString);
        String presentationType = parameters.getOrElse("presentationType", "");
        if (!TextUtils.isEmpty(presentationType)) {
            if (hasImageGroup()) {
                ApplicationSettings.getInstance().setResourceImagesPresentationType(PresentationType.fromKey(presentationType));
            } else {
                ApplicationSettings.getInstance().setResourceVideoAudioDocPresentationType(PresentationType.fromKey(presentationType));
            }
        }
        loadResources(issueDef, resourceGroups, resourceReferences, true, allIssues);
    }

    /**
     * A blank resource parameter does nothing. Resources that are not asset resources are opened
     * through openResourceFromUrl instead, which reads the same resource parameter from the URL.
     */
    private void injectVideoFromUrl(String urlString) {
        DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(urlString);
        String resourcePkString = parameters.getOrElse("resource", "");
        try {
            if (TextUtils.isNotBlankString(resourcePkString)) {
                final int resourceId = TextUtils.parseIntOrZero(resourcePkString);
                ILPResource resource = BookRepository.getInstance().getResourceByPk(resourceId);
                if (!resource.isAssetResource()) {
                    // fallback
                    openResourceFromUrl(urlString);
                    return;
                }
                String videoPlayerHtml = getResourceRenderer().renderVideoPlayer(resource);
                getDetailView().injectVideo(resourceId, videoPlayerHtml);
            }
        } catch (Exception exception) {
            logger.error("Could not handleRequestInjectVideo for urlString: " + urlString, exception);
        }
    }

    /**
     * Unlike the video path there is no fallback: resources that are not asset resources are only
     * logged.
     */
    private void injectAudioFromUrl(String urlString) {
        DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(urlString);
        String resourcePkString = parameters.getOrElse("resource", "");
        try {
            if (TextUtils.isNotBlankString(resourcePkString)) {
                final int resourceId = TextUtils.parseIntOrZero(resourcePkString);
                ILPResource resource = BookRepository.getInstance().getResourceByPk(resourceId);
                if (!resource.isAssetResource()) {
                    logger.info("Clicked on resource that is not an asset resource. No injection possible.");
                    return;
                }
                String audioPlayerHtml = getResourceRenderer().renderAudioPlayer(resource);
                getDetailView().injectAudio(resourceId, audioPlayerHtml);
            }
        } catch (Exception exception) {
            logger.error("Could not handleRequestInjectVideo for urlString: " + urlString, exception);
        }
    }

    /**
     * Both loops check loaded before each item, so items not started yet are skipped;
     * downloadResources then resets the page.
     */
    private void cancelRequest() {
        loaded = true;
    }

    /**
     * externally defaults to false and is forced true for videos when resources are set to open
     * externally. Only SchemaException is caught here; other exceptions reach the caller.
     */
    private void openResourceFromUrl(String urlString) {
        DefaultValueMap<String, String> parameters = TextUtils.parseQueryString(urlString);
        String resourcePkString = parameters.getOrElse("resource", "");
        boolean externally = NumberParser.parseBoolean(parameters.get("externally"), false);
        try {
            if (TextUtils.isNotBlankString(resourcePkString)) {
                final int resourcePk = TextUtils.parseIntOrZero(resourcePkString);
                final ILPResource resource = BookRepository.getInstance().getResourceByPk(resourcePk);
                if (resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO && ApplicationSettings.getInstance().isOpenResourcesExternally()) {
                    externally = true;
                }
                // With media downloading on, a resource that is still ready to download is fetched
                // on a new thread and then opened on the view thread, so opening waits for the
                // download.
                if (ApplicationSettings.getInstance().isDownloadMedia() &&
                        resource.getResourceState().equals(ResourceDetailState.RESOURCE_STATE_READY_TO_DOWNLOAD)) {
                    // A final copy is needed because the inner Runnable cannot capture the
                    // reassigned externally variable.
                    final boolean openExternally = externally;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadResources(new ArrayList<ILPResource>(Arrays.asList(resource)));
                            AppState.getInstance().getEnvironment().runInView(new Runnable() {
                                @Override
                                public void run() {
                                    openResource(resource, openExternally);
                                }
                            });
                        }
                    }).start();
                } else {
                    openResource(resource, externally);
                }
            } else {
                logger.warn(String.format("Could not open media. No resourcePk received in url: %s.", urlString));
            }
        } catch (SchemaException exception) {
            logger.error(String.format(Locale.ENGLISH, "Could not fetch resource with pk: %s", resourcePkString), exception);
        }
    }

    /**
     * Reloads the given issue with the groups, references and allIssues mode from the last load.
     */
    public void showIssueAndRefresh(ILPIssueDef issueDef, boolean forceRefresh) {
        loadResources(issueDef, resourceGroups, resourceReferences, forceRefresh, allIssues);
        this.issueDef = issueDef;
    }

    /**
     * Records the new issue first, so even early returns change issueDef. Topic resources are
     * collected when the references contain a topic or user-topic reference and exercise resources
     * when they contain the exercise-text reference; topic resources come first in the combined
     * list.
     */
    public void loadResources(ILPIssueDef issue, ILPResource.ResourceGroup[] resourceGroups, ILPResource.ResourceReference[] resourceReferences,
            boolean forceRefresh, boolean allIssues) {
        ILPIssueDef previousIssue = this.issueDef;
        this.issueDef = issue;
        // Nothing has been selected yet, so there is nothing to list.
        if (resourceGroups == null && resourceReferences == null) {
            return;
        }
        // Until the board has reported a choice, the board is shown instead of a list.
        if (renderPending && !ApplicationSettings.getInstance().isSimpleUi()) {
            // show the board first
            showIssue(this.issueDef);
            return;
        }
        // In all-issues mode a change of issue alone does not reload, e.g. switching issues with
        // the same groups and references returns here because every issue is already covered.
        if (!forceRefresh && allIssues && this.allIssues == allIssues && ArrayUtils.isEquals(resourceGroups, this.resourceGroups) &&
                ArrayUtils.isEquals(resourceReferences, this.resourceReferences)) {
            // do not reload page or resources when nothing has changed
            return;
        }
        // For a single issue, the same issue, groups, references and mode mean nothing changed;
        // forceRefresh skips both checks.
        if (!forceRefresh && issue.equals(previousIssue) && ArrayUtils.isEquals(resourceGroups, this.resourceGroups) &&
                ArrayUtils.isEquals(resourceReferences, this.resourceReferences) && allIssues == this.allIssues) {
            // do not reload page or resources when nothing has changed
            return;
        }
        List<ILPResource> resources = new ArrayList<ILPResource>();
        boolean hasTopicResources =
                (resourceReferences != null && (ArrayUtils.contains(resourceReferences, ResourceReference.RESOURCE_REFERENCE_TOPIC) ||
                        ArrayUtils.contains(resourceReferences, ResourceReference.RESOURCE_REFERENCE_USER_TOPIC)));
        if (hasTopicResources) {
            resources.addAll(collectTopicResources(issue, resourceGroups, resourceReferences, forceRefresh, allIssues));
        }
        boolean hasExerciseResources =
                (resourceReferences != null && (ArrayUtils.contains(resourceReferences, ResourceReference.RESOURCE_REFERENCE_EXERCISE_TEXT)));
        if (hasExerciseResources) {
            resources.addAll(collectExerciseResources(issue, resourceGroups, resourceReferences, forceRefresh, allIssues));
        }
        // If the references contain neither kind, the list is empty and displayResources shows the
        // no-resources message.
        displayResources(resources);
    }

    /**
     * Returns an empty list for a null issue and on any repository error, which is logged. Saving
     * the selection into the fields is what the skip checks in loadResources compare against
     * later.
     */
    private List<ILPResource> collectTopicResources(ILPIssueDef issueDef, ILPResource.ResourceGroup[] resourceGroups,
            ILPResource.ResourceReference[] resourceReferences, boolean forceRefresh, boolean allIssues) {
        if (issueDef == null) {
            return new ArrayList<ILPResource>();
        }
        this.issueDef = issueDef;
        this.resourceGroups = resourceGroups;
        this.resourceReferences = resourceReferences;
        this.allIssues = allIssues;
        try {
            List<ILPResource> list = new ArrayList<ILPResource>();
            // In all-issues mode each issue's batch is appended and the loop stops once the count
            // passes 150 without cutting the list, e.g. 140 plus a batch of 30 keeps all 170; a
            // single issue is cut to its first 150.
            if (allIssues) {
                for (ILPIssueDef issue : issueDef.getCourse().getIssues()) {
                    list.addAll(BookRepository.getInstance().findReferencedResourcesByTopics(issue, resourceGroups, resourceReferences, null, "ZORDER"));
                    if (list.size() > 150) {
                        show("resourceDetail.message.resources.truncated.title", "resourceDetail.message.resources.truncated.text", MessageBox
                                .MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                        break;
                    }
                }
            } else {
                list.addAll(BookRepository.getInstance().findReferencedResourcesByTopics(this.issueDef, resourceGroups, resourceReferences, null, "ZORDER"));
                if (list.size() > 150) {
                    list = list.subList(0, 150);
                    show("resourceDetail.message.resources.truncated.title", "resourceDetail.message.resources.truncated.text",
                            MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                }
            }
            return list;
        } catch (Exception exception) {
            logger.error("Could not load referenced resources by topics of issue: " + issueDef);
        }
        return new ArrayList<ILPResource>();
    }

    /**
     * Same rules as collectTopicResources but for exercise references; since both caps apply
     * separately, a combined single-issue list can hold up to 300 entries.
     */
    private List<ILPResource> collectExerciseResources(ILPIssueDef issueDef, ILPResource.ResourceGroup[] resourceGroups,
            ILPResource.ResourceReference[] resourceReferences, boolean forceRefresh, boolean allIssues) {
        if (issueDef == null) {
            return new ArrayList<ILPResource>();
        }
        this.issueDef = issueDef;
        this.resourceGroups = resourceGroups;
        this.resourceReferences = resourceReferences;
        this.allIssues = allIssues;
        try {
            List<ILPResource> list = new ArrayList<ILPResource>();
            // Reads the fields just assigned from the parameters, so it matches using the
            // parameter values.
            if (this.allIssues) {
                for (ILPIssueDef issue : this.issueDef.getCourse().getIssues()) {
                    list.addAll(BookRepository.getInstance()
                            .findReferencedResourcesByExercises(issue, this.resourceGroups, this.resourceReferences, null, "ZORDER"));
                    if (list.size() > 150) {
                        show("resourceDetail.message.resources.truncated.title", "resourceDetail.message.resources.truncated.text", MessageBox
                                .MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                        break;
                    }
                }
            } else {
                list.addAll(BookRepository.getInstance()
                        .findReferencedResourcesByExercises(this.issueDef, this.resourceGroups, this.resourceReferences, null, "ZORDER"));
                if (list.size() > 150) {
                    list = list.subList(0, 150);
                    show("resourceDetail.message.resources.truncated.title", "resourceDetail.message.resources.truncated.text",
                            MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
                }
            }
            return list;
        } catch (Exception exception) {
            logger.error("Could not load referenced resources by exercises of issue: " + this.issueDef);
        }
        return new ArrayList<ILPResource>();
    }

    /**
     * An empty or null list shows a warning and the bare structure; otherwise the first resource
     * picks the renderer, so a mixed list starting with an image shows as a slideshow.
     */
    private void displayResources(List<ILPResource> resources) {
        String html;
        renderPending = false;
        if (resources == null || resources.size() == 0) {
            String text;
            if (ArrayUtils.isNotEmpty(resourceGroups)) {
                // The title becomes the localized "label.none" text followed by the plural name of
                // the first group; without groups a message key is passed as the title.
                String groupName = resourceGroups[0].localizedPluralName();
                text = Localizer.getCommon().get("label.none") + " " + groupName;
            } else {
                text = "resourceDetail.message.noResources.title";
            }
            show(text, "resourceDetail.message.noResources.text", MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN);
            html = getResourceRenderer().renderStructure();
        } else {
            this.resource = resources.get(0);
            // The first resource becomes the current resource.
            setContext(browser, this.resource, progress);
            logger.info("Loading " + resources.size() + " resources");
            if (resources.get(0).getResourceGroup().equals(ILPResource.ResourceGroup.RESOURCE_GROUP_IMAGE)) {
                PresentationType presentationType = ApplicationSettings.getInstance().getResourceImagesPresentationType();
                html = getResourceRenderer().renderSlideshowOverview(resources, presentationType);
            } else {
                PresentationType presentationType =
                        ApplicationSettings.getInstance().getResourceVideoAudioDocPresentationType();
                html = getResourceRenderer().renderMediaOverview(resources, presentationType);
            }
        }
        // pageLoaded stays false until the page reports loaded through a resourceDetail URL.
        pageLoaded = false;
        context.reset();
        final String finalHtml = html;
        // HTML is loaded on the view thread, and nothing is loaded if no detail view is present.
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                if (getDetailView() != null) {
                    getDetailView().loadHtml(finalHtml);
                    if (UserDefaults.getDefault().getBoolean("dumpHtml", false)) {
                        // With the dumpHtml user default set, the rendered HTML is also written to
                        // a file named after the issue id.
                        ILPInitializer.getInstance().dumpHtml(finalHtml, "resources-" + issueDef.getIssueId() + ".html");
                    }
                }
            }
        });
    }

    /**
     * Synchronized so linking runs one caller at a time; returns at once when the repository
     * counts no resource of the course without a group.
     */
    public synchronized void linkCourseResources(ILPIssueDef issueDef) {
        if (BookRepository.getInstance().countResourcesWithoutGroup(issueDef.getCourse()) == 0) {
            return;
        }
        showSidePop(Localizer.getCommon().get("label.progress.linking.resources"));
        logger.info("Resources need to be linked, starting");
        // Group migration runs before linking, and the course is reloaded afterwards so it
        // reflects the linked resources.
        ILPInitializer.getInstance().migrateResourceGroups(issueDef.getCourse());
        ILPInitializer.getInstance().linkCourseResources(issueDef.getCourse(), null);
        AppState.getInstance().getEnvironment().reloadCurrentCourse();
        refreshDone();
    }

    /**
     * Scrolls to the element whose id is the decimal pk of the first matching topic resource,
     * sorted by ZTITLE; no match leaves the view unchanged, and errors are only logged.
     */
    public void positionAtTopicResources(ILPTopic topic, ILPResource.ResourceGroup[] resourceGroups) {
        try {
            List<ILPResource> resources =
                    BookRepository.getInstance().filterTopicResources(topic, resourceGroups, "ZTITLE");
            if (resources.size() > 0) {
                ILPResource resource = resources.get(0);
                getDetailView().positionAtElementWithId("" + resource.getPk());
            }
        } catch (Exception exception) {
            logger.error("Could not position at resources of topic: " + topic, exception);
        }
    }

    /**
     * Same as positionAtTopicResources but filters by exercise, groups and references.
     */
    public void positionAtExerciseResources(ILPExercise exercise, ResourceGroup[] resourceGroups,
            ResourceReference[] resourceReferences) {
        try {
            List<ILPResource> resources =
                    BookRepository.getInstance().filterExerciseResources(exercise, resourceGroups, resourceReferences, "ZTITLE");
            if (resources.size() > 0) {
                ILPResource resource = resources.get(0);
                getDetailView().positionAtElementWithId("" + resource.getPk());
            }
        } catch (Exception exception) {
            logger.error("Could not position at resources of exercise: " + exercise, exception);
        }
    }

    /**
     * Runs on background threads. It sets up one progress entry per resource, clears paused and
     * loaded, then downloads items until a cancel sets loaded. The result is the AND of all
     * attempts and is true for an empty list.
     */
    private boolean downloadResources(List<ILPResource> itemsToDownload) {
        entries.clear();
        registerModels(itemsToDownload);
        showList();
        resetEntries();
        paused = false;
        loaded = false;
        logger.info("Downloading " + itemsToDownload.size() + " resources");
        boolean success = true;
        for (final ILPResource resource : itemsToDownload) {
            if (!loaded) {
                showModelDetail(resource);
                success &= downloadResource(resource, findEntry(resource));
                // The page status is updated after each item, whether the download succeeded or
                // not.
                updateResourceState(resource);
            }
        }
        resetPage();
        return success;
    }

    /**
     * The progress argument is the list entry for this resource, not the progress field.
     */
    private boolean downloadResource(ILPResource resource, UiListener progress) {
        ResourceDownloader resourceDownloader = ResourceDownloader.getInstance();
        // Scale timeout.
        int timeoutInSeconds = 30;
        // Files over 10,000,000 bytes get a proportionally longer timeout, e.g. 25,000,000 bytes
        // gives scale 2.5 and 75 seconds; smaller files or an unknown size of 0 keep 30 seconds.
        if (resource.getSizeBytes() > 0) {
            float scale = ((float) resource.getSizeBytes() / (float) 10000000);
            if (scale > 1) {
                timeoutInSeconds = (int) (timeoutInSeconds * scale);
            }
        }
        boolean success = resourceDownloader.downloadResourceWithTimeout(resource, progress, timeoutInSeconds);
        if (success) {
            progress.showMessage(Localizer.getCommon().get("resourceDetail.message.downloaded"));
            progress.setProgress(1);
        }
        return success;
    }

    /**
     * Null resources and issues the user cannot view are ignored without a message. Open failures
     * are logged and shown as a resource-not-found message.
     */
    private void openResource(ILPResource resource, boolean externally) {
        if (resource == null) {
            // empty item clicked, pretty much ignore it.
            logger.debug("No item selected");
            return;
        }
        if (!CourseAccess.canViewIssue(resource.getIssue())) {
            return;
        }
        try {
            AppState.getInstance().getEnvironment().openResource(resource, externally);
            if (externally) {
                // Only external opens refresh the resource's status in the page.
                updateResourceState(resource);
            }
        } catch (Exception exception) {
            logger.error("Could not load requested resource: " + resource.getHref(), exception);
            AppContext.getInstance().getMenu().showMessage("message.asset.resourceNotFound");
        }
    }

    /**
     * Same loop as downloadResources, but each entry is set to full progress with a deleted
     * message right after its local copy is removed.
     */
    private void deleteResources(List<ILPResource> itemsToDelete) {
        entries.clear();
        registerModels(itemsToDelete);
        showList();
        resetEntries();
        paused = false;
        loaded = false;
        showTemplate(Localizer.getCommon().get("resourceDetail.message.deleting"));
        for (ILPResource resource : itemsToDelete) {
            if (!loaded) {
                deleteResource(resource);
                showModelDetail(resource);
                findEntry(resource).setProgress(1);
                findEntry(resource).showMessage(Localizer.getCommon().get("resourceDetail.message.deleted"));
                updateResourceState(resource);
            }
        }
        // loaded is cleared again after the loop, so a cancel does not carry over to the next run.
        loaded = false;
        resetPage();
    }

    private void deleteResource(ILPResource resource) {
        ResourceDownloader.getInstance().removeLocalCopy(resource);
    }

    private boolean hasImageGroup() {
        // Returns false when resourceGroups is null, because ArrayUtils.contains treats a null
        // array as empty.
        return ArrayUtils.contains(resourceGroups, ResourceGroup.RESOURCE_GROUP_IMAGE);
    }

    private List<ILPResource> fetchResources(String resourcePks) {
        // The pk string is passed exactly as received from the URL query; the repository parses
        // it.
        return BookRepository.getInstance().findResourcesByPks(resourcePks);
    }

    /**
     * Keeps resources in the ready-to-download state, preserving their order.
     */
    private List<ILPResource> filterReadyToDownload(List<ILPResource> resources) {
        List<ILPResource> readyList = new ArrayList<ILPResource>();
        for (ILPResource resource : resources) {
            if (resource.getResourceState().equals(ResourceDetailState.RESOURCE_STATE_READY_TO_DOWNLOAD)) {
                readyList.add(resource);
            }
        }
        return readyList;
    }

    /**
     * Keeps resources in the saved-locally state, preserving their order.
     */
    private List<ILPResource> filterSavedLocally(List<ILPResource> resources) {
        List<ILPResource> readyList = new ArrayList<ILPResource>();
        for (ILPResource resource : resources) {
            if (resource.getResourceState().equals(ResourceDetailState.RESOURCE_STATE_SAVED_LOCALLY)) {
                readyList.add(resource);
            }
        }
        return readyList;
    }

    /**
     * A null title or the literal text "null" falls back to the first referencing topic's full
     * title, then the first exercise's, then the href; the result is never null and is empty if
     * every fallback is missing.
     */
    String getResourceTitle(ILPResource resource) {
        String title = resource.getTitle();
        if (title == null || title.equals("null")) {
            ILPTopic topic = resource.getFirstReferencingTopicPreferringIssue(issueDef);
            if (topic != null) {
                title = topic.getFullTitle();
            } else {
                ILPExercise resourceExercise = resource.getFirstReferencingExercisePreferringIssue(issueDef);
                if (resourceExercise != null) {
                    title = resourceExercise.getFullTitle();
                } else {
                    title = resource.getHref();
                }
            }
        }
        if (title == null || title.equals("null")) {
            return "";
        }
        return title;
    }

    /**
     * Returns an empty string when the resource has no topic.
     */
    String getTopicTitle(ILPResource resource) {
        if (resource.getTopic() != null) {
            return resource.getTopic().getTitle();
        }
        return "";
    }

    public ResourceUpdater getDetailView() {
        // Throws ClassCastException if the current browser, which setContext may replace, is not a
        // ResourceUpdater.
        return (ResourceUpdater) this.browser;
    }

    public MediaOverviewRenderer getResourceRenderer() {
        // Relies on the renderer the constructor installs.
        return (MediaOverviewRenderer) super.getRenderer();
    }

    /**
     * The state is read on the calling thread and applied later on the view thread, updating the
     * resource's CSS class and localized status label by its pk.
     */
    private void updateResourceState(final ILPResource resource) {
        final ResourceDetailState state = resource.getResourceState();
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getDetailView().setResourceStatus(resource.getPk(), state.getCssClass(), Localizer.getCommon().get(state.getLocalizable()));
            }
        });
    }
}
