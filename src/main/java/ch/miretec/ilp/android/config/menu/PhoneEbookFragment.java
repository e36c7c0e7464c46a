/*
 * Builds a phone screen whose child fragments share one container and switches the shown child in
 * answer to event bus messages. onCreateView inflates the layout, creates a topic, an exercise and
 * a notes-board child plus a summary child when resources are shown, adds them in one transaction,
 * subscribes to events and shows the topic child. The listener reloads a topic on issue events,
 * forwards bookmark, note and silent actions to the visible child, and maps master view ids to the
 * child to show. release, run from onDestroy, unsubscribes the listeners and releases the topic,
 * exercise and summary children.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.android.config.ConfigResources;
import ch.miretec.ilp.android.browser.NoteAnnotationFragment;
import ch.miretec.ilp.android.browser.ReaderFragment;
import ch.miretec.ilp.android.browser.TocHostFragment;
import ch.miretec.ilp.android.browser.TopicView;
import ch.miretec.ilp.android.topic.ExerciseDetailFragment;
import ch.miretec.ilp.android.topic.TopicFragment;
import ch.miretec.ilp.android.topic.TopicSummaryFragment;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.apache.log4j.Logger;

/**
 *  Phone fragment hosting up to three child fragments and switching between them on master view events.
 */

public class PhoneEbookFragment extends TocHostFragment {

    private View rootView;
    private static Logger LOG = Logger.getLogger(PhoneEbookFragment.class);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(ConfigResources.Layouts.phoneEbookFragment, container, false);
        // The fragment watches its own root for layout changes; onLayoutChange passes each one on
        // to the children.
        rootView.addOnLayoutChangeListener(this);

        // Children are created anew on every onCreateView and stored in the host's fields, which
        // addFragments, release and onLayoutChange then read.
        fragmentManager = getFragmentManager();
        tocFragment = new TopicFragment();
        bookmarkFragment = new ExerciseDetailFragment();
        // the notes board, shown when a note group is chosen in the notes or markings menu
        searchFragment = new NoteAnnotationFragment();
        // Without resources the summary child is not created, which is why addFragments, release
        // and onLayoutChange check it for null.
        if (showsResources()) {
            notesFragment = new TopicSummaryFragment();
        }

        addFragments();
        subscribeEvents();
        showToc(false);

        return rootView;
    }

    protected void subscribeEvents() {
        // One listener serves all five event names and branches on the name; only the issue branch
        // moves its work to the UI thread.
        this.commandListener = new EventListener() {
            @Override
            public void onEvent(final Event event) {
                if (event.getName().equals("issueChanged") || event.getName().equals("loadIssue")) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The visible child is taken when the posted work runs, not when the
                            // event arrived, and is shown alone before the topic reload.
                            final BaseWebFragment frag = getVisibleFragment();
                            showOnly(frag, false);
                            ILPIssueDef issue = (ILPIssueDef) event.getValue("issue");
                            ILPTopic topic = (ILPTopic) event.getValue("topic");

                            // An event that carries only a topic still resolves to that topic's
                            // issue; with neither value set, showIssueTopic gets null.
                            if (issue == null && topic != null) {
                                issue = topic.getIssue();
                            }

                            showIssueTopic(issue);

                        }
                    });
                } else if (event.getName().equals("ebookaction")) {
                    BaseWebFragment frag = getVisibleFragment();
                    // Each action is forwarded only when the visible child has the matching type;
                    // with any other child visible the action does nothing.
                    String action = (String) event.getValue("action");
                    if (action.equals("bookmark")) {
                        if (frag instanceof TopicView) {
                            ((TopicView) frag).toggleBookmark();
                        }
                    } else if (action.equals("note")) {
                        if (frag instanceof ReaderFragment) {
                            ((ReaderFragment) frag).onPostItClick();
                        }
                    } else if (action.equals("silent")) {
                        if (frag instanceof ReaderFragment) {
                            ((TopicView) frag).onSilentClick();
                        }
                    }
                } else if (event.getName().equals("annotationChosen")) {
                    // After a note group is chosen the notes board is shown and the right menu is
                    // asked to close through the bus.
                    showSearch(false);
                    bookHost.publishEmpty("closeRightMenu");
                } else if (event.getName().equals("masterViewChanged")) {
                    String view = (String) event.getValue("view");

                    // The table of contents, bookmarks, notes and search ids all show the topic
                    // child, the exercises id the exercise child and the resources id the summary
                    // child; other ids change nothing.
                    if (view.equals("MASTER_VIEW_TOC_ID")) {
                        showToc(false);
                    } else if (view.equals("MASTER_VIEW_BOOKMARKS_ID")) {
                        showToc(false);
                    } else if (view.equals("MASTER_VIEW_NOTES_ID")) {
                        showToc(false);
                    } else if (view.equals("MASTER_VIEW_SEARCH_ID")) {
                        showToc(false);
                    } else if (view.equals("MASTER_VIEW_EXERCISES_ID")) {
                        showBookmarks(false);
                    } else if (view.equals("MASTER_VIEW_RESOURCES_ID")) {
                        showNotes(false);
                    }
                }
            }
        };

        // If the host's bus is not set yet it is taken from the activity when the activity
        // provides one, and the log tells whether that worked.
        if (bookHost == null && getActivity() instanceof EventBusProvider) {
            bookHost = ((EventBusProvider) getActivity()).getEventBus();
            LOG.info("Trying to fix null eventBroker on Phone fullscreen fragment: " + (bookHost != null ? "fixed" : "could not fix"));
        }

        if (bookHost != null) {
            bookHost.subscribe("masterViewChanged", commandListener);
            bookHost.subscribe("issueChanged", commandListener);
            bookHost.subscribe("ebookaction", commandListener);
            bookHost.subscribe("loadIssue", commandListener);
            bookHost.subscribe("annotationChosen", commandListener);
        } else {
            LOG.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }

        // The listener is kept in listeners even when no bus was found; release hands that list to
        // unsubscribeAll.
        listeners.add(this.commandListener);
    }

    /** Loads the selected topic of the issue, falling back to its first topic. */
    private void showIssueTopic(ILPIssueDef issue) {
        try {
            // Example: an issue with no selected topic loads its first topic; a SchemaException
            // from either lookup skips loading and is only logged.
            ILPTopic selTopic = BookRepository.getInstance().getSelectedTopic(issue);
            if (selTopic == null) {
                selTopic = BookRepository.getInstance().getFirstTopic(issue);
            }
            tocFragment.loadTopic(selTopic,true);
        } catch (SchemaException e) {
            LOG.warn("Could not fetch selected topic: " + e.toString() );
        }
    }

    private void addFragments() {
        FragmentTransaction t = fragmentManager.beginTransaction();

        // All children go into the same container view and are committed together in one
        // transaction.
        t.add(ConfigResources.ViewIds.fragmentContainer, this.tocFragment);
        t.add(ConfigResources.ViewIds.fragmentContainer, this.bookmarkFragment);
        t.add(ConfigResources.ViewIds.fragmentContainer, this.searchFragment);
        if (notesFragment != null) {
            t.add(ConfigResources.ViewIds.fragmentContainer, this.notesFragment);
        }

        // Committing with state loss allowed works even after the host's state was saved, at the
        // cost of this transaction not being part of the saved state.
        t.commitAllowingStateLoss();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release runs after the framework's destroy, so bus listeners and children are freed once
        // the fragment is gone.
        release();

    }

    @Override
    public void release() {
        // Unsubscribing needs the bus; when it is null the listeners stay registered wherever they
        // were added.
        if (bookHost != null) {
            bookHost.unsubscribeAll(listeners);
        }

        if (tocFragment != null) {
            tocFragment.release();
        }
        if (bookmarkFragment != null) {
            bookmarkFragment.release();
        }
        if (notesFragment != null) {
            notesFragment.release();
        }
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (tocFragment != null) {
            // Runs after each change to the root's bounds so the children can refit to the new
            // size.
            tocFragment.refreshLayout();
        }
        if (bookmarkFragment != null) {
            bookmarkFragment.refreshLayout();
        }
        if (notesFragment != null) {
            // The notes child is told through onHide, while the other two use refreshLayout.
            notesFragment.onHide();
        }
    }
}
