/*
 * Shows notes attached to annotations in a web page, built on BaseWebFragment with a
 * NoteContentProvider model and an AnnotationSettingsController presenter from the app factory.
 * onCreateView inflates the note layout and runs initBrowser, which creates the model through
 * createBrowser. It then runs onInitialize, which builds the presenter. Once content is ready,
 * annotationChosen and annotationShowFilter events from the bus are passed to the presenter.
 * showNote opens an AnnotationDialog, and picked or captured images are attached to the note
 * editor after the activity result returns.
 */
package ch.miretec.ilp.android.browser;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.dialog.AnnotationDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.base.browser.NoteContentProvider;
import ch.miretec.ilp.base.browser.NoteContentProviderImpl;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTransientAggregatedNote;
import ch.miretec.ilp.annotation.AnnotationNoteDialog;
import ch.miretec.ilp.annotation.AnnotationSettingsController;
import ch.miretec.ilp.annotation.AnnotationUrlHandler;
import ch.miretec.ilp.settings.AppState;

import org.apache.log4j.Logger;

public class NoteAnnotationFragment extends BaseWebFragment implements AnnotationNoteDialog.NoteDialogCallbacks  {

    private final static Logger log = Logger.getLogger(NoteAnnotationFragment.class);

    /**
     * Created in onInitialize; onViewCreated, the event listener, loadUrl and showNote all use it,
     * so onCreateView must have run first.
     */
    private AnnotationSettingsController annotationPresenter;
    private WebResourceHandler noteHelper;

    @Override
    protected ResourceStore createBrowser(WebView webView, Activity activity, EventBus eventBus) {
        // Delegates to createNoteModel so a subclass can supply another model.
        return createNoteModel(webView, activity, eventBus);
    }

    @Override
    public ResourceStore getBrowser() {
        // getNoteModel reads super.getBrowser, so this override does not call itself.
        return getNoteModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.fragment_note, container, false);
        // Gives the app menu this fragment's action bar view.
        AppContext.getInstance().getMenu().setContentView(contentView.findViewById(R.id.ilp_action_bar));
        initBrowser((WebView)contentView.findViewById(R.id.webView));
        // Needs the model that initBrowser just created, so it must stay after that call.
        noteHelper = new WebResourceHandler(getNoteModel());
        onInitialize();
        initContent();
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is refreshed only once the view exists, because onCreateView has then
        // created it.
        annotationPresenter.refresh();

    }

    @Override
    protected void onContentReady() {
        EventListener eventListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events without a name are ignored.
                if (event.getName() == null) {
                    return;
                }
                // The presenter is pointed at the current model on every event before it is used.
                annotationPresenter.setBrowser(getNoteModel());
                ILPTransientAggregatedNote aggregatedNote = null;
                if (event.getValue("aggregatedNote") != null) {
                    aggregatedNote = (ILPTransientAggregatedNote) event.getValue("aggregatedNote");
                }
                // annotationChosen lists the notes of the aggregated note carried in the event.
                if (event.getName().equals("annotationChosen")) {
                    annotationPresenter.showNotes(aggregatedNote.loadNotes());
                }
                if (event.getName().equals("annotationShowFilter")) {
                    annotationPresenter.refresh();
                }
            }
        };
        // Without a bus the listener is never subscribed, so the fragment does not react to
        // annotation events.
        if (eventBus != null) {
            eventBus.subscribe("annotationChosen", eventListener);
            eventBus.subscribe("annotationShowFilter", eventListener);
        } else {
            log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }

    }

    @Override
    protected void onInitialize() {
        super.onInitialize();
        // This fragment is passed twice, once for each of the two roles the factory method takes.
        annotationPresenter = AppState.getInstance().getFactory().createNoteViewer(getNoteModel(), this, this);
    }

    @Override
    public Object createModel() {
        // Returns the existing presenter rather than building one; it is null before onInitialize.
        return annotationPresenter;
    }

    @Override
    protected boolean loadUrl(UrlRequest urlRequest) {
        String strURL = urlRequest.getUrl().toExternalForm();
        // about: URLs return false without asking the presenter.
        if (strURL != null && strURL.startsWith("about:")) {
            return false;
        }
        return annotationPresenter.handleNavigation(getNoteModel(), urlRequest, null);
    }

    @Override
    public void showNote(ILPNote note) {
        if (note == null) {
            return;
        }
        // Any selection is cleared first. When isNoteOpen returns true, no dialog is shown.
        annotationPresenter.getAnnotationView().releaseCurrentNote();
        // The cast assumes every note shown here is an AbstractSharingModel; a note whose dialog
        // is already open gets no second one.
        if (AnnotationNoteDialog.isNoteOpen((AbstractSharingModel)note)) {
            return;
        }
        FragmentManager fragmentManager = getActivity().getFragmentManager();
        AnnotationDialog newFragment = AnnotationDialog.newInstance(note);
        // When the dialog closes, the editor content is read back into the annotation view.
        newFragment.setDismissListener(new AnnotationDialog.DismissListener() {

            @Override
            public void onDismissed() {
                annotationPresenter.getAnnotationView().readExternalEditorContent();
            }
        });
        newFragment.show(fragmentManager, "note_dialog");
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

    public NoteContentProvider getNoteModel() {
        return (NoteContentProvider) super.getBrowser();
    }

    protected NoteContentProviderImpl createNoteModel(WebView webView, Activity activity, EventBus eventBus) {
        final WebViewController webHelper = new WebViewController(webView, activity, eventBus);
        return new NoteContentProviderImpl(webHelper);
    }

    @Override
    public boolean canPickFile() {
        // Always starts the image picker and reports true.
        resourceHelper.startImagePicker(this);
        return true;
    }

    @Override
    public boolean canTakePhoto() {
        resourceHelper.startImageCapture(this);
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled or failed results are dropped before the resource helper sees them.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The helper turns the result into a resource name; the image is attached first, then the
        // editor content is read again so it includes the image.
        String resourceName = resourceHelper.handleActivityResult(requestCode, resultCode, data);
        AnnotationUrlHandler view = annotationPresenter.getAnnotationView();
        view.attachImage(resourceName);
        view.readExternalEditorContent();
    }

    /**
     * Does nothing before onInitialize has created the presenter or while it has no annotation
     * view.
     */
    public void clearPresenter() {
        Object presenter = createModel();
        if (presenter != null) {
            AnnotationSettingsController controller = (AnnotationSettingsController)presenter;
            if (controller.getAnnotationView() != null) {
                controller.getAnnotationView().releaseCurrentNote();
            }
        }
    }
}
