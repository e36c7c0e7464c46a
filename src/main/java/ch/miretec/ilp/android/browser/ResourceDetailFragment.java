/*
 * Shows course resources for an issue in a web view, driven by a ResourceDetailViewController from
 * the app factory. onCreateView inflates getLayoutId() and runs initBrowser, which creates a
 * ResourceUpdaterImpl model. It then runs onInitialize, which builds the presenter. onContentReady
 * subscribes one listener to five bus events. The listener works out the issue and course from the
 * event, drops events for another course and passes the rest to the presenter. issueChanged work
 * starts on a new thread and is then run on the view thread through runInView.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.base.browser.ResourceUpdater;
import ch.miretec.ilp.base.browser.ResourceUpdaterImpl;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.board.ResourceDetailViewController;
import ch.miretec.ilp.settings.AppState;

import org.apache.log4j.Logger;

public class ResourceDetailFragment extends BaseWebFragment {

    private ResourceDetailViewController presenter;
    /**
     * Compared with each event's course so that events for another course are dropped; while it is
     * null both course checks are skipped.
     */
    private ILPResource resource;
    private final static Logger log = Logger.getLogger(ResourceDetailFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutId(), container, false);
        AppContext.getInstance().getMenu().setContentView(contentView.findViewById(R.id.ilp_action_bar));

        initBrowser((WebView)contentView.findViewById(R.id.webView));
        onInitialize();
        initContent();
        return contentView;
    }

    protected ILPIssueDef getResourceIssue() {
        // Copied to a local before the null check, and the issue is null when there is no
        // resource.
        ILPResource resource = this.resource;
        return resource != null ? resource.getIssue() : null;
    }

    protected int getLayoutId() {
        // Subclasses can return another layout; it must contain the ilp_action_bar and webView ids
        // used in onCreateView.
        return R.layout.fragment_note;
    }

    @Override
    protected ResourceStore createBrowser(WebView webView, Activity activity, EventBus eventBus) {
        final WebViewController webViewHelper = new WebViewController(webView, activity, eventBus);
        return new ResourceUpdaterImpl(webViewHelper);
    }

    @Override
    public ResourceStore getBrowser() {
        return super.getBrowser();
    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        // The cast relies on the model built by createBrowser.
        presenter = AppState.getInstance().getFactory().createResourceDetailViewController((ResourceUpdater)getBrowser(), this);
    }

    @Override
    protected void onContentReady() {

        EventListener eventListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                if (event.getName() == null) {
                    return;
                }

                // The issue comes from the event first, then from the topic, the exercise and the
                // resource, in that order. Example: an event with topic T and exercise E but no
                // issue uses T's issue.
                ILPIssueDef issue = (ILPIssueDef) event.getValue("issue");
                ILPTopic topic = (ILPTopic) event.getValue("topic");
                if (issue == null && topic != null) {
                    issue = topic.getIssue();
                }
                ILPExercise exercise = (ILPExercise) event.getValue("exercise");
                if (issue == null && exercise != null) {
                    issue = exercise.getIssue();
                }

                ILPResource resource = (ILPResource) event.getValue("resource");
                if (issue == null && resource != null) {
                    issue = resource.getIssue();
                }

                // Course id and reference fall back to the issue's course only when the event does
                // not carry them.
                String courseId = (String) event.getValue("courseId");
                String courseReference = (String) event.getValue("courseReference");
                if (courseId == null && issue != null) {
                    courseId = issue.getCourse().getCourseId();
                }
                if (courseReference == null && issue != null) {
                    courseReference = issue.getCourse().getReference();
                }

                // An issue from a different course than the shown resource's ends handling here.
                if (issue != null && ResourceDetailFragment.this.resource != null &&
                        !ResourceDetailFragment.this.resource.getIssue().getCourse().equals(issue.getCourse())) {
                    // course has changed
                    return;
                }

                // With a resource shown, an event is dropped when both its course id and its
                // reference differ from the resource's course; a match on either one keeps it.
                if (getResourceIssue() != null && !getResourceIssue().getCourse().getCourseId().equals(courseId)
                        & !getResourceIssue().getCourse().getReference().equals(courseReference)) {
                    // must be for another course
                    return;
                }

                // Both tab events are subscribed but end here after the course checks, with no
                // further action.
                if ("tabActivated".equals(event.getName())) {
                    return;
                }

                if (event.getName().equals("tabDeactivating")) {
                    return;
                }

                // Read for every remaining event and may be null; only the positioning calls below
                // use them.
                final ILPResource.ResourceGroup[] groups = (ILPResource.ResourceGroup[]) event.getValue("resourceGroups");
                final ILPResource.ResourceReference[] references = (ILPResource.ResourceReference[]) event.getValue("resourceReferences");
                if (event.getName().equals("resourceFilterSelected")) {
                    // Links the issue's course resources, then shows the issue on the view thread.
                    presenter.setBrowser((AnnotationApi) getBrowser());
                    presenter.linkCourseResources(issue);
                    final ILPIssueDef issueToShow = issue;
                    AppState.getInstance().getEnvironment().runInView(new Runnable() {
                        @Override
                        public void run() {
                            presenter.showIssue(issueToShow);
                        }
                    });

                }

                if (event.getName().equals("selectResourceInDetailview")) {
                    presenter.setBrowser((AnnotationApi) getBrowser());
                    // When both topic and exercise are present, both positioning calls run, topic
                    // first.
                    if (topic != null) {
                        presenter.positionAtTopicResources(topic, groups);
                    }
                    if (exercise != null) {
                        presenter.positionAtExerciseResources(exercise, groups, references);
                    }
                } else if (event.getName().equals("issueChanged")) {
                    // A missing force value means false; a present one must be a Boolean.
                    boolean force = event.getValue("force") != null ? (Boolean)event.getValue("force") : false;
                    final ILPIssueDef issueToShow = issue;
                    final boolean forceRefresh = force;
                    // setBrowser runs on the new thread, and showIssueAndRefresh runs in the view
                    // through runInView.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            presenter.setBrowser((AnnotationApi) getBrowser());
                            AppState.getInstance().getEnvironment().runInView(new Runnable() {
                                @Override
                                public void run() {
                                    presenter.showIssueAndRefresh(issueToShow, forceRefresh);
                                }
                            });
                        }
                    }).start();
                }
            }
        };
        if (eventBus != null) {
            eventBus.subscribe("selectResourceInDetailview", eventListener);
            eventBus.subscribe("issueChanged", eventListener);
            eventBus.subscribe("tabActivated", eventListener);
            eventBus.subscribe("tabDeactivating", eventListener);
            eventBus.subscribe("resourceFilterSelected", eventListener);
        } else {
            log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        // Also kept in the base class's listeners list.
        listeners.add(eventListener);
    }

    @Override
    public Object createModel() {
        // Returns the presenter built in onInitialize, or null before it.
        return this.presenter;
    }

    public void onHide() {
    }


    @Override
    protected boolean loadUrl(UrlRequest urlRequest) {
        String strURL = urlRequest.getUrl().toExternalForm();
        // about: URLs return false without asking the presenter.
        if (strURL != null && strURL.startsWith("about:")) {
            return false;
        }
        String url = strURL.replace("ilp://", "http://");
        // The presenter gets the request as it came in.
        return presenter.handleUrl(getBrowser(), urlRequest, null);
    }

    @Override
    public void showNote(ILPNote note) {
        // no action
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean closeDialog() {
        return false;
    }

    @Override
    protected void initContent() {
        // do nothing
    }

}
