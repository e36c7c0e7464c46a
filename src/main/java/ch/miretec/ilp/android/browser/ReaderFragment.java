/*
 * Serves as the base for a reader screen that shows a course issue in a web view and connects it
 * to a presenter provided by the subclass. When the content is ready, one listener is subscribed
 * to nine event names on the event bus. It turns each event into navigation, marker or note calls
 * on the presenter, after dropping events whose course matches neither the current issue's course
 * id nor its reference. The toolbar buttons open dialogs or switch on note placement. In that mode
 * a post-it click installs a touch listener on the web view that replaces itself on the first
 * event. The next touch-down is converted to content coordinates and handed to the presenter, and
 * swipe navigation is restored.
 */
package ch.miretec.ilp.android.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.miretec.ilp.android.app.R;
import ch.miretec.ilp.android.base.dialog.AnnotationDialog;
import ch.miretec.ilp.android.base.dialog.DeleteMarkersDialog;
import ch.miretec.ilp.android.base.dialog.IssueDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.browser.CGPoint;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.annotation.AnnotationNoteDialog;
import ch.miretec.ilp.settings.ApplicationSettings;

import org.apache.log4j.Logger;

public abstract class ReaderFragment
        extends BaseWebFragment
        implements BaseBookPresenter.BookView {

    @Override
    public void hideOverlay() {

    }

    /**
     * Reports the flag that setMarking stores; this class only reads it here and writes it there.
     */
    @Override
    public boolean isEditing() {
        return markingEnabled;
    }

    /**
     * May return null, which the event filter and usesFixedLayout test for; the swipe handler
     * calls it unchecked inside its try block.
     */
    protected abstract ILPIssueDef getCurrentIssue();

    private static Logger LOG = Logger.getLogger(ReaderFragment.class);

    /**
     * Context for every toolbar ImageView that the add...Button methods create; nothing in this
     * class assigns it.
     */
    protected Activity activity;

    /**
     * Read from CourseSettings in onCreate. The event listener declares locals with the same
     * names, so its course filter does not use these fields.
     */
    protected String courseId;
    protected String courseReference;
    /**
     * Screen density, left at 0 if onCreate runs without an attached activity. Outside fixed
     * layout it divides touch pixels into content units: at density 2, a touch at (300,400)
     * becomes (150,200).
     */
    protected float density;

    private ImageView markerSettingsButton;

    protected ImageView fontSizeButton;
    protected ImageView postItButton;
    protected ImageView silentButton;

    protected ViewGroup toolbarContainer;
    private boolean markingEnabled;

    protected float minZoom = 0f;
    protected float maxZoom = 1f;

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The density is read only when an activity is attached, because the display metrics come
        // from its resources.
        if (getActivity() != null) {
            this.density = getActivity().getResources().getDisplayMetrics().density;
        }
        this.courseId = CourseSettings.getInstance().getCourseId();
        this.courseReference = CourseSettings.getInstance().getCourseReference();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Swipe gestures are attached to the layout's swipe_area view only while the application
        // setting allows swipe navigation.
        if (ApplicationSettings.getInstance().isSwipeNavigation()) {
            addSwipeNavigation(view.findViewById(R.id.swipe_area));
        }
    }

    /**
     * Wraps the web view in a WebViewController bound to the activity and the bus, then in the
     * JavaScript bridge. The bridge is the ResourceStore that getBrowser later returns.
     */
    @Override
    protected ResourceStore createBrowser(WebView webView, Activity root, EventBus eventBus) {
        IlpJavaScriptBridge browser;
        WebViewController webViewController = new WebViewController(webView, root, eventBus);
        browser = new IlpJavaScriptBridge(webViewController);
        return browser;
    }

    @Override
    public ResourceStore getBrowser() {
        return super.getBrowser();
    }

    /**
     * Builds a single listener, subscribes it to each event name it handles, and records it for
     * removal. Each call adds a further listener.
     */
    @Override
    protected void onContentReady() {

        EventListener readerListener = new EventListener() {
            @Override
            public void onEvent(Event event) {

                // An event without a name is ignored before any comparison, so the equals calls
                // below never see null.
                if (event.getName()==null) return;
                if (event.getName().equals("handleCommand")) {

                    // attempt handling intercepted request
                    String rawUrl = (String) event.getValue("command");
                    try {

                        // Navigation runs only while the fragment is visible and its presenter has
                        // an issue, so a hidden reader on the same bus does not act on the
                        // command. A parse or navigation exception is logged and the command is
                        // dropped.
                        UrlRequest request = new UrlRequest(rawUrl);
                        BaseBookPresenter presenter = getPresenter();
                        if (presenter != null && presenter.getIssue() != null && isVisible()) {

                            presenter.getController().handleNavigation(request, getBrowser(), null, presenter);
                        }

                    } catch (Exception e) {
                        LOG.warn("Could not handle command: " + rawUrl, e);
                    }
                    // Command events stop here and never reach the issue and course resolution
                    // below.
                    return;
                }

                // The issue is taken from the event itself, then from its topic, then from its
                // exercise, in that order; each fallback applies only while the issue is still
                // null.
                ILPIssueDef issue = (ILPIssueDef) event.getValue("issue");
                ILPTopic topic = (ILPTopic) event.getValue("topic");
                if (issue==null && topic!=null) issue = topic.getIssue();

                ILPExercise assignment = (ILPExercise) event.getValue("exercise");
                if (issue==null && assignment!=null) issue = assignment.getIssue();

                // Course id and reference come from the event when present, otherwise from the
                // resolved issue's course. An event that carries only a topic of course "A"
                // therefore gets courseId "A" from that topic's issue.
                String courseId = (String) event.getValue("courseId");
                String courseReference = (String) event.getValue("courseReference");
                if (courseId==null && issue!=null) courseId = issue.getCourse().getCourseId();
                if (courseReference==null && issue!=null) courseReference = issue.getCourse().getReference();

                // ignore events that match neither the course id nor the course reference
                if (getCurrentIssue()!=null && !getCurrentIssue().getCourse().getCourseId().equals(courseId) & !getCurrentIssue().getCourse().getReference().equals(courseReference)) {
                    return;
                }

                // Everything below calls the presenter, so an event is dropped while there is
                // none.
                if (!(getPresenter() != null)) return;

                ILPNote note = (ILPNote) event.getValue("note");
                // Notes bound to an exercise apply only to an inline presenter (an exercise's).
                // Notes bound to a topic apply only when the presenter is a topic view.
                if (note!=null && note.getExercise()!=null && (!getPresenter().isInline())) {
                    return;
                }

                if (note!=null && note.getTopic()!=null && (!getPresenter().isTopicView())) {
                    return;
                }

                // Marker colour and image-annotation updates run even when the fragment is hidden.
                // Marked-selection updates and marker deletions run only while it is visible.
                if (event.getName().equals("updateMarkerColor")) {
                    getPresenter().updateMarkerColor();
                } else
                if (note!=null && event.getName().equals("updateImageAnnotation")) {
                    getPresenter().updateNoteAnnotation(note);

                } else
                if (isVisible() && event.getName().equals("updateMarkedSelection")) {
                    // The event must carry a Boolean under "additive"; a missing value fails when
                    // it is unboxed.
                    getPresenter().updateMarkers((Boolean) event.getValue("additive"));
                } else if (isVisible() && event.getName().equals("deleteAllMarkers")) {
                    getPresenter().removeHighlights();
                } else if (isVisible() && event.getName().equals("deleteSelectedMarker")) {
                    getPresenter().removeSelectedMarkers();
                } else

                if (note!=null && event.getName().equals("noteSelected")) {
                    // Likewise, "openPostit" must be present as a Boolean.
                    getPresenter().openNote(note, (Boolean) event.getValue("openPostit"));
                } else 

                if (event.getName().equals("showDashboard")) {
                    showDashboard((String) event.getValue("target"));
                }

                // This check sits outside the else chain, but the event name differs from every
                // name above, so at most one branch runs per event.
                if (note!=null && event.getName().equals("noteUpdated")) {
                    getPresenter().updateNotePresentation(note);

                }
            }
        };
        // Without a bus nothing is subscribed, yet the listener is still recorded below.
        if (eventBus!=null) {
            eventBus.subscribe("handleCommand", readerListener);
            eventBus.subscribe("showDashboard", readerListener);
            eventBus.subscribe("updateMarkedSelection", readerListener);
            eventBus.subscribe("updateImageAnnotation", readerListener);
            eventBus.subscribe("noteSelected", readerListener);
            eventBus.subscribe("noteUpdated", readerListener);
            eventBus.subscribe("deleteAllMarkers", readerListener);
            eventBus.subscribe("deleteSelectedMarker", readerListener);
            eventBus.subscribe("updateMarkerColor", readerListener);
        }
        // so that release and onDestroyView take it off the bus with the subclasses' listeners
        listeners.add(readerListener);
    }

    /**
     * Receives the "target" value of a showDashboard event, which may be null.
     */
    protected abstract void showDashboard(String param);

    /**
     * Empty by default; subclasses may override them.
     */
    public void onShowHook() {}
    public void onHideHook() {}

    /**
     * The flag goes straight to IssueDialog. The font button passes the presenter's isFixedLayout
     * result.
     */
    public void showFontSettings(boolean fontSize) {
        showFontSettingsDialog(fontSize);
    }

    protected void showFontSettingsDialog(boolean fontSize) {
        FragmentManager fm = getFragmentManager();
        // The store returned by getBrowser must also be a WebPlayer, or this cast throws.
        IssueDialog fontDialog = new IssueDialog(getCurrentIssue(), (WebPlayer) getBrowser(), fontSize);
        fontDialog.show(fm, "dialog_container");
    }

    protected abstract void goNext();

    protected abstract void goPrevious();


    /**
     * Detects horizontal flings on the given view. A right-to-left fling calls goNext and a
     * left-to-right fling calls goPrevious, unless the current issue's book property
     * "ILPView.swipe.deactivate" is true.
     */
    protected void addSwipeNavigation(View view) {

        // The system display density scales the distance limits. At density 2, a fling must travel
        // more than 400 px horizontally and drift no more than 600 px vertically.
        final float ns_density = Resources.getSystem().getDisplayMetrics().density;

        final GestureDetector gdt = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

                final int SWIPE_MIN_DISTANCE = (int) (200 * ns_density);
                final int SWIPE_MAX_OFF_PATH = (int) (300 * ns_density);
                // The velocity limit is compared directly with the fling velocity in pixels per
                // second and is not scaled by density.
                final int SWIPE_THRESHOLD_VELOCITY = 200;
                try {
                    // A fling that moves too far vertically does not count as a page swipe.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;
                    // right to left swipe
                    if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        if (!getCurrentIssue().bookPropertyBooleanForKey_defaultValue("ILPView.swipe.deactivate", false)) {
                            goNext();
                        }
                    } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        if (!getCurrentIssue().bookPropertyBooleanForKey_defaultValue("ILPView.swipe.deactivate", false)) {
                            goPrevious();
                        }
                    }
                } catch (final Exception e) {
                    // nothing
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }

            // Claiming the down event makes the touch listener return true for it, so the view
            // keeps receiving the rest of the gesture that the detector needs for onFling.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View tview, final MotionEvent event) {
                // The view processes the event itself first, so its own handling still works. The
                // result returned is the detector's.
                tview.onTouchEvent(event);
                return gdt.onTouchEvent(event);
            }
        });
    }

    public abstract void onSilentClick();

    /**
     * Pauses every audio and video element of the shown page.
     */
    protected void stopAudio() {
        if (getBrowser() != null) {
            getBrowser().runScript("var m = document.querySelectorAll('audio,video'); for (var i = 0; i < m.length; i++) { m[i].pause(); }");
        }
    }

    /**
     * Rewinds every audio and video element of the shown page to its start.
     */
    protected void resetAudio() {
        if (getBrowser() != null) {
            getBrowser().runScript("var m = document.querySelectorAll('audio,video'); for (var i = 0; i < m.length; i++) { m[i].currentTime = 0; }");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Synchronisation is turned off before the result code is checked, so cancelled results
        // turn it off too.
        AppContext.getInstance().setSynchronizeEnabled(false);

        if (resultCode != Activity.RESULT_OK) return;

        // resourceHelper maps the request to a URL to open; null means there is nothing to
        // navigate to.
        String url = resourceHelper.handleActivityResult(requestCode,resultCode,data);
        if (url!=null)
            navigateTo(url);
    }

    protected abstract void navigateTo(String url);

    @Override
    public void onDestroyView() {
        // Removes every recorded listener, including the one from onContentReady.
        super.onDestroyView();
        if (eventBus!=null)
            eventBus.unsubscribeAll(listeners);
    }

    abstract public BaseBookPresenter getPresenter();

    /**
     * Sets the post-it icon to match the presenter's pending-selection flag. A presenter must
     * exist whenever the post-it button does.
     */
    @Override
    public void refresh() {

        if (postItButton !=null) {
            String assetPath;
            if (!getPresenter().getPendingSelection()) {
                assetPath = "icons/edit/postit_off.png";
            } else {
                assetPath = "icons/edit/postit_on.png";
            }
            Bitmap bitmap = (Bitmap) AppProperties.getInstance().getImage(assetPath).getImage();
            postItButton.setImageBitmap(bitmap);
        }
    }


    /**
     * Creates the button every time, but adds it to the toolbar only when there is no issue or the
     * issue's "toolbarShowMarkerSettings" value is true (default true).
     */
    protected void addMarkerSettingsButton(LinearLayout.LayoutParams layoutParams, LinearLayout container, ILPIssueDef issue) {

        markerSettingsButton = new ImageView(activity);
        Bitmap bdOff = (Bitmap) AppProperties.getInstance().getImage("icons/edit/text_marking_off.png").getImage();

        markerSettingsButton.setImageBitmap(bdOff);

        markerSettingsButton.setLayoutParams(layoutParams);
        markerSettingsButton.setScaleType(ImageView.ScaleType.FIT_XY);

        markerSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMarkerSettingsClick();
            }
        });

        if (issue==null || issue.attributeOrPropertyBooleanForKey_defaultValue("toolbarShowMarkerSettings",true))
            container.addView(markerSettingsButton);
    }

    /**
     * Always added to the container. The click passes the presenter's fixed-layout flag as the
     * fontSize argument.
     */
    protected void addFontSizeButton(LinearLayout.LayoutParams layoutParams, LinearLayout container) {

        fontSizeButton = new ImageView(activity);
        Bitmap bdOff = (Bitmap) AppProperties.getInstance().getImage("icons/edit/font_size_off.png").getImage();

        fontSizeButton.setImageBitmap(bdOff);

        fontSizeButton.setLayoutParams(layoutParams);
        fontSizeButton.setScaleType(ImageView.ScaleType.FIT_XY);

        fontSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFontSettings(getPresenter().isFixedLayout());
            }
        });

        container.addView(fontSizeButton);
    }

    /**
     * Shown under the same rule as the marker button, keyed on "toolbarShowAddNotes". The field is
     * set even when the button is not added, so refresh still updates its icon.
     */
    protected void addPostItButton(LinearLayout.LayoutParams layoutParams, LinearLayout container, ILPIssueDef issue) {

        postItButton = new ImageView(activity);
        Bitmap bdOff = (Bitmap) AppProperties.getInstance().getImage("icons/edit/postit_off.png").getImage();

        postItButton.setImageBitmap(bdOff);

        postItButton.setLayoutParams(layoutParams);
        postItButton.setScaleType(ImageView.ScaleType.FIT_XY);

        postItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPostItClick();
            }
        });

        if (issue==null || issue.attributeOrPropertyBooleanForKey_defaultValue("toolbarShowAddNotes",true))
            container.addView(postItButton);
    }

    /**
     * Does nothing until addSilentButton has created the button.
     */
    protected void updateSilentIcon(boolean enabled) {

        if (silentButton !=null) {
            String assetPath;

            if (!enabled) {
                assetPath = "icons/edit/silent_off.png";
            } else {
                assetPath = "icons/edit/silent_on.png";
            }
            Bitmap bitmap = (Bitmap) AppProperties.getInstance().getImage(assetPath).getImage();
            silentButton.setImageBitmap(bitmap);
        }
    }

    protected void addSilentButton(LinearLayout.LayoutParams layoutParams, LinearLayout container) {

        silentButton = new ImageView(activity);
        Bitmap bdOff = (Bitmap) AppProperties.getInstance().getImage("icons/edit/silent_off.png").getImage();

        silentButton.setImageBitmap(bdOff);

        silentButton.setLayoutParams(layoutParams);
        silentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSilentClick();
            }
        });

        container.addView(silentButton);
    }

    public void onMarkerSettingsClick() {
        showMarkerColorDialog();
    }

    /**
     * Installs the one-shot touch listener first, then toggles pending selection and updates the
     * icon. Toggling placement off still installs the listener, so the next touch only restores
     * swipe handling.
     */
    public void onPostItClick() {
        onBrowserCreated(getWebView());
        getPresenter().setPendingSelection(!getPresenter().getPendingSelection());
        refresh();
        AppContext.getInstance().getMenu().showMessage("message.note.tapToAdd", new Object[0]);
    }

    /**
     * The marker settings click opens a DeleteMarkersDialog under the tag "marker_color".
     */
    protected void showMarkerColorDialog() {
        FragmentManager fm = getFragmentManager();
        DeleteMarkersDialog clearDialog = new DeleteMarkersDialog();
        clearDialog.show(fm, "marker_color");
    }

    /**
     * Does nothing for a null note.
     */
    @Override
    public void showNote(ILPNote selectedNote) {

        if (selectedNote==null)
            return;

        // When isNoteOpen returns true, no annotation dialog opens.
        boolean isShareModel = AnnotationNoteDialog.isNoteOpen((AbstractSharingModel) selectedNote);
        if (isShareModel)
            return;

        // Uses the activity's fragment manager, so getActivity must not be null here.
        FragmentManager fm = getActivity().getFragmentManager();
        AnnotationDialog noteDialog = AnnotationDialog.newInstance(selectedNote);
        noteDialog.show(fm, "note_dialog");
    }

    /**
     * The listener handles one event and is then replaced. An up event is consumed; a down event
     * is consumed only while a note placement is pending.
     */
    @Override
    protected void onBrowserCreated(WebView webView) {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Replacing the listener first makes it one-shot, whatever this event turns out to
                // be.
                resetTouchListener(webView);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Pending selection is cleared before the touch is handled, so a second tap
                    // does not place another note.
                    if (getPresenter().getPendingSelection()) {
                        getPresenter().setPendingSelection(false);
                        float x = event.getX();
                        float y = event.getY();
                        float loX = x;
                        float loY = y;

                        // A touch is converted to content coordinates. With a fixed layout it is
                        // scaled by getInnerWidth()/getInnerHeight() of the browser over the view size. For
                        // example, 768 and 1024 over a 1536x2048 view give factors of 0.5, so
                        // (300,400) becomes (150,200).
                        if (usesFixedLayout()) {
                            int width = getBrowser().getInnerWidth();
                            int height = getBrowser().getInnerHeight();

                            int webWidth = v.getWidth();
                            int webHeight = v.getHeight();

                            float px = (float)width / webWidth;
                            float py = (float)height / webHeight;
                            loX = x * px;
                            loY = y * py;
                        } else {
                            // Outside fixed layout, pixels are divided by the density from
                            // onCreate.
                            loX = x / density;
                            loY = y / density;
                        }

                        CGPoint p = new CGPoint(loX, loY);

                        // Refresh runs after the touch so the post-it icon shows the cleared
                        // state.
                        handleTouch(p);
                        refresh();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    public void handleTouch(CGPoint p) {
        getPresenter().onTouchNote(p);
    }

    /**
     * Removes any touch listener, then re-adds swipe detection on the web view if the setting is
     * on, which sets a new touch listener.
     */
    protected void resetTouchListener(WebView webView) {
        webView.setOnTouchListener(null);
        if (ApplicationSettings.getInstance().isSwipeNavigation()) {
            addSwipeNavigation(webView);
        }
    }

    protected boolean usesFixedLayout() {
        // prefer currently opened source
        ILPIssueDef iss = getCurrentIssue();
        // fallback to recently loaded
        if (iss==null)
            iss = BookSession.getInstance().getIssue();
        if (iss != null) {
            ILPCourseDef course = iss.getCourse();
            return course.isFixedLayout();
        }
        // With neither an open nor a session issue, the layout counts as not fixed.
        return false;
    }

    /**
     * INVISIBLE hides the toolbar but keeps its space in the layout; with no toolbar this does
     * nothing.
     */
    public void setContentVisibility(boolean hidden) {
        if (toolbarContainer ==null) return;
        if (hidden) {
            // hide toolbar overlays
            toolbarContainer.setVisibility(View.INVISIBLE);
        } else {
            // show toolbar overlays
            toolbarContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void setMarking(boolean b) {
        markingEnabled = b;
    }

    /**
     * Redraws the web view after the pane that holds this fragment was laid out (called from the
     * pane's layout listener, which has laid the web view out already: a layout request here would
     * start the next pass and call the listener again, frame after frame).
     */
    public void refreshLayout() {
        WebView webView = getWebView();
        if (webView != null) {
            webView.invalidate();
        }
    }

    /**
     * GONE, unlike setContentVisibility, also gives up the toolbar's layout space.
     */
    protected void hideToolbar() {
        if (toolbarContainer !=null)
            toolbarContainer.setVisibility(View.GONE);
    }

}
