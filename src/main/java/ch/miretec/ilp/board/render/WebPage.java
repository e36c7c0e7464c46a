/*
 * Base for HTML views that drive a browser component through AnnotationApi, with every browser
 * call wrapped in runInView or runLater. Message boxes take one of two paths. Queued boxes
 * (addMessage, show, showPersistent) wait in messageBoxes until the renderer's finishPage reads
 * and clears them, or until reshowMessageBoxes displays them. Immediate boxes (showAt,
 * showMessageBox) are rendered through the PageRenderer and injected at once, skipping texts
 * already in messageKeys until clearMessageHistory. The class also tracks busy, page-load and
 * cloud flags, keeps one SearchProgressListener per model key, and offers precondition checks that
 * warn the user and return false. A renderer must be set before any box is rendered.
 */
package ch.miretec.ilp.board.render;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.Reloadable;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.cloud.CloudServiceType.CloudServiceKind;
import ch.miretec.ilp.base.cloud.CloudService;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.render.MessageBox.MessageBoxHandler;
import ch.miretec.ilp.board.render.MessageBox.MessageState;
import ch.miretec.ilp.board.render.MessageBox.MessageTarget;
import ch.miretec.ilp.board.BaseBookPresenter.NoteView;
import ch.miretec.ilp.book.authorization.LicenseManager.LoginFailedException;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.sharing.SharingManager;
import ch.miretec.ilp.book.sync.CourseSynchronizer;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Base for HTML based views
 * 
 */
public abstract class WebPage implements Reloadable, MessageBoxHandler {

    public static final Logger LOG = Logger.getLogger(WebPage.class);

    protected AnnotationApi browser;
    protected NoteView context;
    protected boolean loaded = false;
    protected boolean paused = false;
    /**
     * Polled by waitForPageLoad; this class only reads it.
     */
    protected boolean pageLoaded = false;
    private boolean busy = false;
    private boolean cloudActive = false;
    /**
     * Upper bound in milliseconds for waitForPageLoad, also quoted in the timeout log.
     */
    protected int timeout = 3000;
    /**
     * Delay for the first deferred scroll; nextDelay lowers it to 100 after the first use.
     */
    private int delay = 1000;
    protected List<SearchProgressListener> entries = new ArrayList<SearchProgressListener>();
    /**
     * Queue of boxes waiting for the next finished page; handed out live by getMessageBoxes.
     */
    private List<MessageBox> messageBoxes = new ArrayList<MessageBox>();
    /**
     * Texts of boxes already injected, used to skip repeats; it only grows until
     * clearMessageHistory.
     */
    private List<String> messageKeys = new ArrayList<String>();
    private PageRenderer renderer;

    public WebPage(AnnotationApi browser, NoteView context) {
        setBrowser(browser);
        setContext(context);
    }

    public WebPage(AnnotationApi browser, NoteView context, PageRenderer renderer) {
        this(browser, context);
        this.renderer = renderer;
    }
    
    /**
     * The first call returns 1000 and every later call returns 100, so only the first deferred
     * scroll waits the full second.
     */
    protected int nextDelay() {
        int lastDelay = delay;
        delay = 100;
        return lastDelay;
    }
    
    @Override
    public List<MessageBox> getMessageBoxes() {
        // Returns the live list, not a copy; PageRenderer iterates it and then calls clearAll.
        return messageBoxes;
    }

    public void addMessageBox(String title, String text, MessageState state, boolean closeable) {
        // Title and text are treated as localization keys here, whereas queueMessageBox takes them
        // verbatim.
        queueMessageBox(Localizer.getCommon().get(title), Localizer.getCommon().get(text), state, closeable);
    }

    public void queueMessageBox(String title, String text, MessageState state, boolean closeable) {
        MessageBox message = new MessageBox(title, text, state, closeable);
        addMessage(message);
    }

    /**
     * Localizes title and message and queues the message box.
     */
    @Override
    public void show(String title, String message, MessageState state) {
        showPersistent(Localizer.getCommon().get(title), Localizer.getCommon().get(message), state);
    }

    /**
     * Queue a message box for later display.
     */
    @Override
    public void showPersistent(String title, String message, MessageState state) {
        addMessage(new MessageBox(title, message, state));
    }

    /**
     * Queues the message box unless it is already queued.
     */
    public void addMessage(MessageBox messageBox) {
        // Duplicate detection relies on MessageBox equality; a duplicate is neither logged nor
        // queued.
        if (messageBoxes.contains(messageBox)) {
            return;
        }
        // Logged as "prepared" to tell queued boxes apart from injected ones.
        logMessage(messageBox.getText(), messageBox.getState(), true);
        messageBoxes.add(messageBox);
    }

    @Override
    public void clearAll() {
        messageBoxes.clear();
    }

    public void addMessageBoxWithCommands(String title, String message, MessageState state, MessageTarget target, boolean closeable, boolean unique,
            List<ActionLink> messages) {
        MessageBox messageBox = new MessageBox(Localizer.getCommon().get(title), Localizer.getCommon().get(message), state, target,
                closeable);
        if (messages != null) {
            for (ActionLink msg : messages) {
                messageBox.addCommand(msg);
            }
        }
        // With unique set to true the box is shown even if its text was already injected; a null
        // command list simply adds no commands.
        injectMessageBox(messageBox, unique);
    }

    public void showLocalizedMessageAt(String title, String message, MessageState state, MessageTarget target) {
        showAt(Localizer.getCommon().get(title), Localizer.getCommon().get(message), state, target);
    }

    public void showMessageAtUnlocalized(String title, String message, MessageState state, MessageTarget target) {
        showAt(title, message, state, target);
    }

    /**
     * Show a message at specified target. The message is not queued.
     */
    @Override
    public void showAt(String title, String message, MessageState state, MessageTarget target) {
        // Still goes through injectMessageBox, so a box whose text was already injected is
        // dropped.
        showMessageBox(new MessageBox(title, message, state, target, true));
    }

    /**
     * Shows a message immediately and queues it, so that it is also
     * shown after the next page load.
     */
    @Override
    public void showPersistentAt(String title, String message, MessageState state, MessageTarget target) {
        MessageBox messageBox = new MessageBox(title, message, state, target, true);
        addMessage(messageBox);
        showMessageBox(messageBox);
    }

    public void showMessageBox(MessageBox messageBox) {
        injectMessageBox(messageBox, false);
    }

    private void injectMessageBox(MessageBox messageBox, boolean unique) {
        if (messageBox == null) {
            return;
        }

        // check unique key
        if ((!unique) && messageKeys.contains(messageBox.getText())) {
            return;
        }
        messageKeys.add(messageBox.getText());

        // process message
        String messageBoxString = renderMessageBox(messageBox);
        logMessage(messageBox.getText(), messageBox.getState(), false);
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().injectMessageBox(messageBoxString, messageBox.getTarget().getValue());
            }
        });

    }

    public void reshowMessageBoxes() {
        // Works on a copy because each render goes through finishPage, which may call clearAll on
        // this page and empty messageBoxes in the middle of the loop.
        List<MessageBox> messageCopy = new ArrayList<MessageBox>();
        for (MessageBox msgb : messageBoxes) {
            messageCopy.add(msgb);
        }

        for (MessageBox message : messageCopy) {
            showMessageBox(message);
        }

        // Emptied afterwards so the same boxes are not shown again on the next finished page.
        clearAll();
    }

    private void logMessage(String text, MessageState state, boolean isPrepared) {
        // Empty texts are not logged, nor are states outside the four handled below.
        if (StringUtils.isEmpty(text)) {
            return;
        }
        switch (state) {
        case WEBV2_BOX_MESSAGE_STATE_INFO:
        case WEBV2_BOX_MESSAGE_STATE_SUCCESS:
            LOG.info(String.format(Locale.ENGLISH, "MessageBox Info: %s [%s]", HtmlText.toPlainText(text), isPrepared ? "prepared" : "injected"));
            break;

        case WEBV2_BOX_MESSAGE_STATE_WARN:
            LOG.warn(String.format(Locale.ENGLISH, "MessageBox Warn: %s [%s]", HtmlText.toPlainText(text), isPrepared ? "prepared" : "injected"));
            break;
        case WEBV2_BOX_MESSAGE_STATE_ERROR:
            LOG.error(String.format(Locale.ENGLISH, "MessageBox Error: %s [%s]", HtmlText.toPlainText(text), isPrepared ? "prepared" : "injected"));
            break;
        default:
            break;
        }

    }

    private String renderMessageBox(MessageBox messageBox) {
        return getRenderer().renderMessage(messageBox);
    }

    public void clearMessageHistory() {
        // Forgets the injected texts so that the same messages can be shown again, and removes the
        // boxes already in the browser.
        messageKeys.clear();
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().removeAllMessageBoxes();
            }
        });
    }

    @Override
    public void refreshFor(String message) {
        showBusy(message);
    }

    @Override
    public void refreshDone() {
        hideBusy();

    }

    protected void showBusy(String message) {
        // The busy flag changes at once on the calling thread, while the overlay appears only when
        // the view runs the task.
        setBusy(true);
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().showOverlayProcessing(message);
            }
        });
    }

    protected void hideBusy() {
        setBusy(false);
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().hideOverlayProcessing();
            }
        });
    }

    protected void registerModels(List<? extends AbstractCoreDataModel> dataEntries) {
        if (dataEntries == null) {
            return;
        }

        // Each model's unique key gets one listener; keys that already have one are skipped by
        // registerEntry.
        if (dataEntries.size() > 0) {
            for (AbstractCoreDataModel entry : dataEntries) {
                String key = entry.getUniqueKey();
                registerEntry(key);
            }
        }
    }

    private void registerEntry(String key) {
        SearchProgressListener entry = findEntryByKey(key);
        if (entry == null) {
            entries.add(new SearchProgressListener(key, getBrowser()));
        }
    }

    protected SearchProgressListener findEntry(AbstractCoreDataModel dataEntry) {
        return findEntryByKey(dataEntry.getUniqueKey());
    }

    protected SearchProgressListener findEntryByKey(String key) {
        for (SearchProgressListener entry : entries) {
            // Linear search by target key; a null key throws NullPointerException.
            if (key.equals(entry.getTarget())) {
                return entry;
            }
        }
        return null;
    }

    protected void resetEntries() {
        for (SearchProgressListener entry : entries) {
            entry.reset();
        }
    }

    protected void showList() {
        // Counterpart of resetPage, which finalizes the UI, clears busy and drops all listeners.
        setBusy(true);
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().prepareUIForDownload();
            }
        });
    }

    protected void showTemplate(String metaTag) {
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().setActivityToAllProgressIndicators(metaTag, true);
            }
        });
    }

    protected void showModelDetail(AbstractCoreDataModel dataEntry) {
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().scrollToProgressIndicator(dataEntry.getUniqueKey());
            }
        });
    }

    protected void resetPage() {
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().finalizeUIAfterDownload();
            }
        });
        setBusy(false);
        entries.clear();
    }

    protected void showDetailPage(String uniqueId) {
        // Blocks the caller for up to timeout ms; if the page has not loaded by then, only an
        // error is logged.
        waitForPageLoad();
        if (pageLoaded) {
            AppState.getInstance().getEnvironment().runLater(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any failure while scrolling is caught and logged, so it never reaches
                        // the scheduler.
                        getBrowser().scrollToAnchor(uniqueId);
                    } catch (Throwable e) {
                        LOG.error("Could not inject side pop, reason: ", e);
                    }
                }
            }, nextDelay());
        } else {
            LOG.error("Could not setAndShowDetail, timeout occured after " + timeout + " ms");
        }
    }

    public void showSidePop(String string) {
        // The side-pop HTML is wrapped in the renderer's layout and finished before being handed
        // to the browser.
        String wrapInLayout = getRenderer().wrapInLayout(string);
        AppState.getInstance().getEnvironment().runInView(new Runnable() {
            @Override
            public void run() {
                getBrowser().scrollToAnchor(wrapInLayout);
            }
        });
    }

    protected void waitForPageLoad() {
        long startTime = System.currentTimeMillis();
        long stopTime = startTime + timeout;
        long currentTime = startTime;
        // Polls every 50 ms, e.g. with timeout 3000 at most about 60 checks; returns at once if
        // the page is already loaded. Callers read pageLoaded afterwards.
        while (!pageLoaded && (stopTime > currentTime)) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt is logged, the thread's interrupt status is restored and waiting
                // stops.
                LOG.error("Thread, sleep when waiting page to be loaded failed.", e);
                // Restores the interrupt flag so that code further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
                return;
            }
            currentTime = System.currentTimeMillis();
        }
    }

    public PageRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(PageRenderer renderer) {
        this.renderer = renderer;
    }

    public AnnotationApi getBrowser() {
        return browser;
    }

    public void setBrowser(AnnotationApi browser) {
        this.browser = browser;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public NoteView getContext() {
        return context;
    }

    public void setContext(NoteView context) {
        this.context = context;
    }

    public String decodeUrl(String text) {
        // The text is normalized first and then URL-decoded.
        return TextUtils.urlDecode(AppUtils.normalizeUrl(text));
    }

    protected boolean checkNetwork() {
        if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
            // Each check warns at the current target and returns false when its precondition
            // fails; checkNetwork, checkCloudConnection and checkSyncRunning all follow this
            // pattern.
            showLocalizedMessageAt("title.warning", "message.network.notAvailable", MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                    MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            return false;
        }
        return true;
    }

    protected boolean checkCloudConnection() {
        try {
            BookSession.getInstance().getCatalog().loginAllUsers();
        } catch (LoginFailedException e) {
            // The failure message from the exception is shown as is; only the title is localized.
            showMessageAtUnlocalized(Localizer.getCommon().get("title.warning"), e.message, MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                    MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            return false;
        }
        return true;
    }

    protected boolean checkSyncRunning() {
        if (CourseSynchronizer.getInstance().isSynchronizingAll()) {
            showLocalizedMessageAt("title.warning", "message.cloud.synch.running", MessageState.WEBV2_BOX_MESSAGE_STATE_WARN,
                    MessageTarget.WEBV2_BOX_MESSAGE_TARGET_CURRENT);
            return false;
        }
        return true;
    }

    protected boolean isCloudActive() {
        return cloudActive;
    }

    protected void startCloudSession() {
        cloudActive = true;
    }

    protected void endCloudSession() {
        cloudActive = false;
    }

    protected void logJavaScriptMessage(String msg) {
        // The level is the path segment after the logger prefix and before "?message=", and the
        // text is the URL-decoded rest, e.g. level "warn" with "a%20b" logs "JS: a b" as a
        // warning.
        String level = TextUtils.substringBetween(msg, "http://logger/", "?message=");
        String messageText = TextUtils.urlDecode(TextUtils.afterFirstMatch(msg, "?message="));
        // Info messages are logged as info only in the debug environment; elsewhere they fall
        // through to debug, as do unknown levels.
        if (level.contentEquals("info")
                && AuthSettings.getInstance().getEnvironmentType() == AppUtils.EnvironmentType.ENVIRONMENT_TYPE_DEBUG) {
            LOG.info(String.format(Locale.ENGLISH, "JavaScript Info: %s", messageText));
        } else if (level.equals("warn")) {
            LOG.warn(String.format(Locale.ENGLISH, "JS: %s", messageText));
        } else if (level.contentEquals("error")) {
            LOG.error(String.format(Locale.ENGLISH, "JavaScript Error: %s", messageText));
        } else {
            LOG.debug(String.format(Locale.ENGLISH, "JavaScript Debug: %s", messageText));
        }
    }
    
    protected void activateCloud() {

        try {

            showBusy(Localizer.getCommon().get("cloud.label.initializing"));
            // The service kind must be set before setupCloudService, which checks it before
            // linking.
            AuthSettings.getInstance().setLinkedCloudService(CloudServiceKind.CLOUD_SERVICE_AMAZONS3);
            CloudService directories = AppContext.getInstance().getFolders();

            setupCloudService();

            onCloudSetup();

            // notify user
            if (directories.isLinked()) {
                addMessage(new MessageBox("", Localizer.getCommon().get("message.cloud.linked.successfully"),
                        MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_SUCCESS, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_MAIN, true));
            } else {
                addMessage(new MessageBox("", Localizer.getCommon().get("message.cloud.linked.failed"),
                        MessageBox.MessageState.WEBV2_BOX_MESSAGE_STATE_WARN, MessageBox.MessageTarget.WEBV2_BOX_MESSAGE_TARGET_MAIN, true));
            }

        } catch (Exception e) {

            // Any exception is only logged as a warning; the finally block still hides the busy
            // overlay.
            LOG.warn("Could not activate cloud, reason: " + e);

        } finally {
            refreshDone();
        }
    }

    protected void setupCloudService() {

        // forces full synch
        BookRepository.getInstance().resetCloudSyncDates();

        // delete the secondary view
        FileHelper.deleteFile(AppContext.getInstance().getFolders().getSecondaryView());

        if (AuthSettings.getInstance().getLinkedCloudService() == CloudServiceKind.CLOUD_SERVICE_AMAZONS3) {
            if (SharingManager.linkCloudService()) {
                CourseSynchronizer.getInstance().synchronizeAll(false, true);
            } else {
                // Without a link no synchronization runs, but the sharing service is still
                // initialized below.
                LOG.error("SetupCloudService failed.");
            }

            // initialize the sharing service
            SharingService.getInstance().initialize();
        }
    }

    /**
     * Hook for subclasses, called after setupCloudService and before the user is notified; empty
     * by default.
     */
    protected void onCloudSetup() {

    }

    /**
     * Each constant carries the CSS class it stands for, e.g. the hidden state maps to "pHidden",
     * the class buildMessageBox uses for hidden boxes.
     */
    public enum ButtonState {
        PORTAL_BUTTON_STATE_ACTIVE("active"), PORTAL_BUTTON_STATE_DISABLED("disabled"), PORTAL_BUTTON_STATE_HIDDEN("pHidden");

        private static final Map<String, ButtonState> STATE_BY_VALUE = new HashMap<String, ButtonState>();

        static {
            for (ButtonState state : EnumSet.allOf(ButtonState.class)) {
                STATE_BY_VALUE.put(state.getValue(), state);
            }
        }

        private String value;

        ButtonState(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
