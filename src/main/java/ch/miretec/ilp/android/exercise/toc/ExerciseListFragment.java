/*
 * Shows the exercises of the current issue and exercise group as a single-choice list, with a
 * toolbar for the action dialog, filtering and a progress percentage. The list stays in step with
 * the rest of the app through named events on the shared eventBroker. initViews builds the toolbar
 * and setupListeners binds the list and adapter. subscribeEvents then routes incoming events to
 * selection, group or issue changes, filtering and reloading. The exercises rows and selectedIndex
 * into them are shared by the click, highlight and scroll code, and every path that replaces the
 * rows hands the new list to the adapter. Selecting a row persists it in BookRepository and
 * publishes exerciseChanged so other views can follow.
 */
package ch.miretec.ilp.android.exercise.toc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.dialog.FilterDialog;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.ui.AppResources;
import ch.miretec.ilp.android.exercise.toc.BaseIssueFragment.ContentFilterState;
import ch.miretec.ilp.android.actionmenu.ExerciseActionDialog;
import ch.miretec.ilp.android.exercise.toc.view.adapter.TocAdapter;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.board.ExerciseLoader;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implements ExerciseLoader.Listener so a loader created for the filter dialog can hand its result
 * back through onExercisesLoaded.
 */
public class ExerciseListFragment extends FilterableIssueFragment implements ExerciseLoader.Listener {

// ------------------------------ FIELDS ------------------------------

    private static Logger LOG = Logger.getLogger(ExerciseListFragment.class);

    /**
     * Group whose exercises are listed; null or EXERCISE_GROUP_ANY is replaced by
     * getCurrentExerciseGroup with the first loaded group when one exists.
     */
    protected ILPExercise.ExerciseGroup exerciseGroup = null;
    /**
     * Groups found for the current issue by loadExerciseGroups; their order decides the default
     * group and the group the toolbar label cycles to next.
     */
    protected List<ILPExercise.ExerciseGroup> exerciseGroups = new ArrayList<ILPExercise.ExerciseGroup>();

    protected ListView exerciseList;
    private ImageView actionButton;
    private ImageView filterButton;
    private TextView progressText;

    protected TocAdapter exerciseAdapter;

    /**
     * Last exercise passed through selectItem, or fetched from the repository by applySearch when
     * none was selected yet; handed to the action dialog and re-selected after a search.
     */
    private ILPExercise recentExercise;
    /**
     * Set by focusExercises; its first element is the fallback row for scrollToSelected when
     * selectedIndex is negative.
     */
    private List<ILPExercise> focusedExercises = new ArrayList<ILPExercise>();
    /**
     * Position in exercises of the checked row; can be -1 because it is taken from indexOf when
     * the exercise is not among the rows.
     */
    private int selectedIndex = 0;
    /**
     * True from the moment the filter dialog is shown until setIssue runs; while true, loadIssue
     * events are ignored.
     */
    private boolean filterOpened;

    /**
     * Rows given to the adapter: plain exercises after reloadContent, exercises with
     * classification rows and nested children after onExercisesLoaded, or the aggregator's list
     * after a search filter. Callers map an exercise to a list position with indexOf on it.
     */
    protected List<Object> exercises = new ArrayList<Object>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

// -------------------------- OTHER METHODS --------------------------

    @Override
    protected void initViews(View view) {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // With attachToRoot true the call returns toolItemContainer itself, so the findViewById
        // calls below search the whole container.
        View rootView = inflater.inflate(AppResources.LayoutIds.toolbar_exercises, toolItemContainer, true);

        // The filter is marked active before bindProgressView, because updateContent only writes a
        // percentage while isFilterActive holds.
        setFilterActive(true);
        bindProgressView(rootView);

        // In an e-testing issue the settings button is never wired.
        boolean eTesting = CourseSettings.getInstance().isETestingIssue(currentIssue);

        actionButton = (ImageView) rootView.findViewById(AppResources.ViewIds.action_button);
        Bitmap actionIcon = (Bitmap) AppProperties.getInstance().getImage("icons/common/action.png").getImage();
        actionButton.setImageBitmap(actionIcon);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the action dialog positioned at the clicked button.
                onRootViewReady(view);
            }
        });

        filterButton = (ImageView) rootView.findViewById(AppResources.ViewIds.filter_button);
        Bitmap filterIcon = (Bitmap) AppProperties.getInstance().getImage("icons/content/filter.png").getImage();
        filterButton.setImageBitmap(filterIcon);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new loader per click, bound to the issue and group at that moment; its result
                // comes back to this fragment through onExercisesLoaded.
                ExerciseLoader exerciseLoader =
                        new ExerciseLoader(currentIssue, exerciseGroup, ExerciseListFragment.this);
                FilterDialog filterDialog = new FilterDialog(exerciseLoader);
                filterDialog.setCancelable(true);
                filterDialog.show(getFragmentManager(), "FilterDialog");
                // Nothing in this class clears the flag when the dialog closes; only setIssue
                // does.
                filterOpened = true;
            }
        });

        // Called here only while the settings-style filter is off; updateHeader calls
        // updateFilterButton again in every case.
        if ( !AppProperties.getInstance().getBoolean("ILPView.show.exercise.settings", false) ) {
            updateFilterButton();
        }

        // Course property for the current target, defaulting to true, so the action button is
        // hidden only when a course turns it off.
        boolean actionMenu = currentIssue.getCourse().propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "toolbarExerciseActionButton", true);
        if ( !actionMenu )
            actionButton.setVisibility(View.GONE);

        // The dashboard icon of the shared toolbar layout is not used by this list.
        dashboardIcon = (ImageView) rootView.findViewById(AppResources.ViewIds.dashboard_icon);
        dashboardIcon.setVisibility(View.GONE);

        if ( !eTesting )
            setupSettingsButton(rootView);
    }

    /**
     * Wires the settings filter icon only when the ILPView.show.exercise.settings property is on;
     * it starts unselected with the off icon, and each click calls toggleFilter.
     */
    private void setupSettingsButton(View rootView) {
        if ( AppProperties.getInstance().getBoolean("ILPView.show.exercise.settings", false) ) {
            Bitmap filterOffIcon = (Bitmap) AppProperties.getInstance().getImage("icons/content/filter_settings_off.png").getImage();
            filterIcon = (ImageView) rootView.findViewById(AppResources.ViewIds.filter_settings_icon);
            filterIcon.setSelected(false);
            filterIcon.setImageBitmap(filterOffIcon);
            filterIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleFilter();
                }
            });
        }
    }

    /**
     * Publishes the group together with the issue so listeners can tell which issue the group
     * belongs to; sent after loadExerciseGroups settles the group and before the filter is shown.
     */
    private void postExerciseGroupChanged() {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("exerciseGroup", exerciseGroup);
        args.put("issue", currentIssue);
        eventBroker.publish("exerciseGroupChanged", args);
    }

    /**
     * Must run before updateContent posts its work, since that work writes to progressText.
     */
    private void bindProgressView(View r) {
        progressText = (TextView) r.findViewById(AppResources.ViewIds.progress_text);
        updateContent();
    }

    @Override
    protected void setupListeners(View r) {

        exerciseList = (ListView) r.findViewById(AppResources.ViewIds.exercise_list);
        // Single choice lets setItemChecked keep exactly one row checked.
        exerciseList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Starts with the issue's unsorted exercises so the adapter has rows at once;
        // reloadContent below replaces them with the sorted query for the group.
        exercises = new ArrayList<Object>(currentIssue.getExercises());
        exerciseAdapter = new TocAdapter(getActivity(), exercises, eventBroker);
        exerciseList.setAdapter(exerciseAdapter);

        exerciseList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Object selectable = adapterView.getItemAtPosition(i);
                // A search hit row stands for its exercise; classification rows and other
                // non-exercise items are ignored by the check below.
                if ( selectable instanceof SearchHit )
                    selectable = ((SearchHit)selectable).getExercise();
                if ( selectable == null || !(selectable instanceof ILPExercise) )
                    return;
                ILPExercise ex = (ILPExercise) selectable;
                ex.setSelected(true);
                view.setSelected(true);
                exerciseList.setItemChecked(i, true);
                // Remembered so scrollToSelected can bring this row back into view later.
                selectedIndex = i;
                selectItem(ex);
            }
        });

        reloadContent();
    }

    @Override
    protected void subscribeEvents() {
        super.subscribeEvents();

        // One listener handles all thirteen subscribed names by comparing the event name; most
        // branches return once handled.
        EventListener tmpListener = new EventListener() {
            @Override
            public void onEvent(Event eve) {

                // Progress updates bypass the course checks below and only refresh the percentage.
                if ("updateExerciseProgress".equals(eve.getName())) {
                    updateContent();
                    return;
                }

                String courseId = (String)eve.getValue("courseId");
                String courseRef = (String)eve.getValue("courseReference");
                final ILPIssueDef issueArg = (ILPIssueDef) eve.getValue("issue");
                final ILPExercise exeArg = (ILPExercise)eve.getValue("exercise");
                // An event whose issue belongs to another course, by id or by reference, is
                // dropped; the check uses the fragment's own courseId and courseReference.
                if ( issueArg != null && issueArg.getCourse() != null &&
                    ( !issueArg.getCourse().getCourseId().equals(ExerciseListFragment.this.courseId) || !issueArg.getCourse().getReference().equals(ExerciseListFragment.this.courseReference)) ) {
                    return;
                }
                // A second course check, applied only when the event carries both courseId and
                // courseReference; these are compared with the course of currentIssue.
                if ( courseId != null && courseRef != null &&
                        ( !currentIssue.getCourse().getCourseId().equals(courseId) || !currentIssue.getCourse().getReference().equals(courseRef)) ) {
                    return;
                }

                if ( "focusOnExercises".equals(eve.getName()) ) {

                    List<ILPExercise> explicitExercises = (List<ILPExercise>) eve.getValue("exercises");
                    focusExercises(explicitExercises);
                    return;
                }

                if ( "loadExercises".equals(eve.getName()) ) {

                    ILPExercise.ExerciseGroup eg = (ILPExercise.ExerciseGroup) eve.getValue("exerciseGroup");
                    // eg must be non-null here, because equals is called on it; refresh runs only
                    // when the group actually changes.
                    if ( !eg.equals(exerciseGroup) ) {
                        exerciseGroup = eg;
                        refresh();
                    }
                    // An optional exercise in the event is checked and selected after any group
                    // change.
                    if ( exeArg != null ) {
                        highlightExercise(exeArg);
                        selectItem(exeArg);
                    }
                    return;
                }

                if ( "refreshExerciseInTOC".equals(eve.getName()) ) {

                    selectExercise(exeArg);
                    return;
                }

                if ( "selectExercise".equals(eve.getName()) ) {

                    // A missing offset counts as 0 and selects exeArg itself; an offset of 1 moves
                    // to the next exercise row via getExerciseAtOffset, skipping non-exercise
                    // rows.
                    Integer offset = (Integer) eve.getValue("offset");
                    if ( offset == null )
                        offset = 0;
                    ILPExercise anotherExercise = exeArg;
                    if ( offset != 0 )
                        anotherExercise = getExerciseAtOffset(exeArg, offset);

                    highlightExercise(anotherExercise);
                    selectItem(anotherExercise);
                    return;
                }

                if ( "issueChanged".equals(eve.getName()) ) {

                    // Acts only on a different issue, while reloadIssue below acts only on the
                    // same issue.
                    if ( issueArg != null && !issueArg.equals(currentIssue) ) {
                        setIssue(issueArg);
                        refresh();
                    }
                    return;
                }

                // While the filter dialog is open, a loadIssue event falls through, and no later
                // branch matches its name, so it is ignored.
                if ( !filterOpened )
                    if ( "loadIssue".equals(eve.getName()) ) {
                        if ( issueArg != null ) {
                            setIssue(issueArg);
                            refresh();
                        }
                        return;
                    }

                if ( "reloadIssue".equals(eve.getName()) ) {
                    if (issueArg != null && issueArg.equals(currentIssue)) {
                        refresh();
                    }
                    return;
                }

                if ( eve.getName().equals("exerciseFilterChanged") ) {
                    // A filter change without an aggregator leaves the rows unchanged.
                    if ( eve.getValue("searchItemAggregator") != null ) {
                        ILPSearchItemAggregator aggregator = (ILPSearchItemAggregator) eve.getValue("searchItemAggregator");
                        applySearchFilter(issueArg, aggregator);
                    }
                    return;
                }

                if ( eve.getName().equals("exerciseFilterReset") ) {
                    changeFilterState(ContentFilterState.CONTENT_FILTER_STATE_OFF);
                    return;
                }

                if ( "search".equals(eve.getName()) ) {

                    // Has no return, so the checks below still run, but none of them matches this
                    // name.
                    if ( ApplicationSettings.getInstance().showExerciseSettings() ) {
                        String searchText = (String)eve.getValue("searchText");
                        Boolean indeterminate = (Boolean)eve.getValue("ebook");
                        if ( indeterminate == null )
                            indeterminate = false;
                        applyFilterState(ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED, searchText);
                    }
                }

                if ( eve.getName().equals("disableToc") ) {

                    // disableToc and enableToc only switch whether the list accepts input; the
                    // rows stay unchanged.
                    exerciseList.setEnabled(false);
                }

                if ( eve.getName().equals("enableToc") ) {

                    exerciseList.setEnabled(true);
                }
            }
        };
        // Without a broker nothing is subscribed, but the listener is still recorded in
        // eventSubscribers below.
        if ( eventBroker != null ) {
            eventBroker.subscribe("issueChanged", tmpListener);
            eventBroker.subscribe("search", tmpListener);
            eventBroker.subscribe("reloadIssue", tmpListener);
            eventBroker.subscribe("loadIssue", tmpListener);
            eventBroker.subscribe("focusOnExercises", tmpListener);
            eventBroker.subscribe("loadExercises", tmpListener);
            eventBroker.subscribe("refreshExerciseInTOC", tmpListener);
            eventBroker.subscribe("selectExercise", tmpListener);
            eventBroker.subscribe("updateExerciseProgress", tmpListener);
            eventBroker.subscribe("exerciseFilterChanged", tmpListener);
            eventBroker.subscribe("exerciseFilterReset", tmpListener);
            eventBroker.subscribe("disableToc", tmpListener);
            eventBroker.subscribe("enableToc", tmpListener);

        } else {
            LOG.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
        }
        eventSubscribers.add(tmpListener);
    }

    private void reloadList() {
        reloadContent();
    }

    /**
     * Chooses by filter state. DISPLAYED asks other views to show the filter for searchText.
     * ACTIVE re-selects recentExercise in the environment. OFF reloads the list first and then
     * re-selects it.
     */
    @Override
    protected void applySearch(String searchText) {
        // Fetched lazily, so the repository is asked only when no exercise has been selected since
        // the fragment was created.
        if ( recentExercise == null )
            recentExercise = fetchRecentExercise();
        if ( getFilterState() == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED )
            showFilterState(searchText);
        else if ( getFilterState() == ContentFilterState.CONTENT_FILTER_STATE_ACTIVE ) {
            AppState.getInstance().getEnvironment().selectExercise(recentExercise);
        } else if ( getFilterState() == ContentFilterState.CONTENT_FILTER_STATE_OFF ) {
            reloadList();
            AppState.getInstance().getEnvironment().selectExercise(recentExercise);
        }
    }

    /**
     * Returns null when the repository throws SchemaException, after logging a warning.
     */
    private ILPExercise fetchRecentExercise() {
        try {
            return BookRepository.getInstance().findFirstSelectedExercise(currentIssue, getCurrentExerciseGroup());
        } catch (SchemaException sex) {
            LOG.warn("Could not fetch selected exercise", sex);
        }
        return null;
    }

    /**
     * The group event goes out before showExerciseFilter so receivers already know which group the
     * filter applies to.
     */
    protected void showFilterState(String searchText) {
        postExerciseGroupChanged();
        super.postIssueEvent("showExerciseFilter", searchText);
    }

    /**
     * Asks listeners to reload the exercise of the current issue after a reset from the action
     * dialog.
     */
    @Override
    public void onResetDone() {
        Map<String, Object> ebArgs = new HashMap<String, Object>();
        ebArgs.put("issue", currentIssue);
        eventBroker.publish("reloadExercise", ebArgs);
    }

    /**
     * Builds the aggregator's per-key results, then shows its exercise list for currentIssue.
     * Unlike reloadContent, this sets the adapter directly rather than posting to the UI thread.
     */
    private void applySearchFilter(ILPIssueDef issue, ILPSearchItemAggregator aggregator) {
        aggregator.buildSearchResultsByPk();
        exercises = aggregator.getExerciseList(currentIssue);
        exerciseAdapter.setItems(exercises);
    }

    /**
     * Clears filterOpened so loadIssue is honoured again; no reload happens here, and every event
     * branch that calls it follows with refresh.
     */
    protected void setIssue(ILPIssueDef issue) {
        currentIssue = issue;
        filterOpened = false;
    }

    /**
     * Used by the selectExercise event to move from exe to a neighbouring exercise row.
     */
    private ILPExercise getExerciseAtOffset(ILPExercise exe, Integer offset) {

        int ix = exercises.indexOf(exe);
        if ( ix >= 0 ) {
            // Out-of-range targets and exercises not in the list leave exe unchanged. For example,
            // ix 4 with offset -1 gives row 3, and ix 0 with offset -1 stays at row 0. Rows that
            // are not exercises (headings, search hits) are stepped over in the same direction.
            int nix = ix + offset;
            while ( nix >= 0 && nix < exercises.size() && !(exercises.get(nix) instanceof ILPExercise) )
                nix += offset > 0 ? 1 : -1;
            if ( nix >= 0 && nix < exercises.size() )
                exe = (ILPExercise) exercises.get(nix);
        }
        return exe;
    }

    /**
     * Never returns null: a failed query or a null group yields an empty list.
     * getCurrentExerciseGroup in the sort key call assigns a group when none is set, so the query
     * normally runs.
     */
    protected List<ILPExercise> queryExercises() {
        List<ILPExercise> exeList = null;
        try {
            String sortKey = ILPExercise.sortFieldForIssue_exerciseGroup(currentIssue, getCurrentExerciseGroup());
            if ( exerciseGroup != null ) {
                exeList = BookRepository.getInstance().findExercisesSorted(currentIssue, getCurrentExerciseGroup(),
                    sortKey);
            }
        } catch (SchemaException sex) {
            LOG.error("Could not select exercises of issue: " + currentIssue.getIssueId(), sex);
        }
        if ( exeList == null )
            exeList = new ArrayList<ILPExercise>();

        return exeList;
    }

    /**
     * After the base header, reloads the groups and recomputes filter button visibility for the
     * resulting group.
     */
    @Override
    protected void updateHeader() {
        super.updateHeader();

        loadExerciseGroups();
        updateFilterButton();
    }

    protected void loadExerciseGroups() {
        // The whole body, including the repository query and list reloads, runs on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    exerciseGroups = BookRepository.getInstance().findExerciseGroups(currentIssue);

                    int numberOfGroups = exerciseGroups.size();
                    boolean propertyIsSet = currentIssue.getCourse().propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "toolbarExerciseGroupChange", true);
                    String groupName = getCurrentExerciseGroup().localizedPluralName();
                    // A dropdown sign is shown only when there is more than one group and the
                    // course allows switching groups.
                    if ( numberOfGroups > 1 && propertyIsSet )
                        toolItemLabel.setText(String.format(Locale.ENGLISH, "%s %s", Localizer.getCommon().get("label.dropdown.sign"), groupName));
                    else
                        toolItemLabel.setText(groupName);

                    // Clicking cycles to the next group in list order and wraps around; with three
                    // groups and the second current, ix goes from 1 to 2, then from 2 to 0. A
                    // current group not in the list gives indexOf -1, so the first group is
                    // chosen.
                    if ( propertyIsSet ) {
                        toolItemLabel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                int numberOfGroups = exerciseGroups.size();
                                if ( numberOfGroups > 0 ) {
                                    int ix = exerciseGroups.indexOf(exerciseGroup);
                                    ix = (ix + 1) % numberOfGroups;
                                    exerciseGroup = exerciseGroups.get(ix);
                                }
                                toolItemLabel.setText(String.format(Locale.ENGLISH, "%s %s", Localizer.getCommon().get("label.dropdown.sign"), exerciseGroup.localizedPluralName()));
                                refresh();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Any failure, including a missing course or group, is logged and the group is
                    // still settled below.
                    LOG.error("Could not set list with exerciseGroups for issue: "
                            + currentIssue.getIssueId() + ",  reason: " + e);
                }
                // Settles null or ANY into a concrete group before announcing it and querying
                // exercises.
                exerciseGroup = getCurrentExerciseGroup();
                postExerciseGroupChanged();

                refreshExercises();

                // try the next groups while the current one has no exercises
                for (ILPExercise.ExerciseGroup group : exerciseGroups) {
                    // Stops at the first group that yields rows; if every group is empty, the last
                    // group in the list stays selected.
                    if (exercises==null  ||  exercises.size()!=0)
                        break;
                    exerciseGroup = group;
                    refreshExercises();
                }
            }
        });
    }

    /**
     * Visible only when the license enables the filter dialog for this group and the
     * settings-style filter is off; does nothing before initViews has found the button.
     */
    protected void updateFilterButton() {
        boolean showExerciseSettings = AppProperties.getInstance().getBoolean("ILPView.show.exercise.settings", false);
        if ( filterButton != null ) {
            if ( CourseAccess.isFeatureEnabledForExerciseGroup(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_FILTER_DIALOG, currentIssue, exerciseGroup) &&
                    !showExerciseSettings ) {
                filterButton.setVisibility(View.VISIBLE);
            } else
                filterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebinds the row of selectable by asking the adapter for its view, passing the on-screen
     * child as the view to reuse. ix minus first turns a list position into a child index; ix 12
     * with first visible 10 is child 2, and getChildAt returns null for rows outside that range.
     */
    public void selectExercise(ILPExercise selectable) {

        if (selectable != null) {


            int ix = 0;
            // With no rows ix stays 0, so the first visible child is rebound.
            if ( exercises != null )
                ix = exercises.indexOf(selectable);

            int first = exerciseList.getFirstVisiblePosition();

            if ( ix >= 0 ) {
                View view = exerciseList.getChildAt(ix - first);
                exerciseList.getAdapter().getView(ix, view, exerciseList);
            } else {
                exerciseList.refreshDrawableState();
            }
        }
        scrollToSelected();
        updateContent();
    }

    /**
     * Rebuilds the rows with classification rows and nested children via buildTocList. The posted
     * Runnable reads the field when it runs, so a newer assignment made before then is the one
     * shown.
     */
    @Override
    public void onExercisesLoaded(List<ILPExercise> exercises) {
        this.exercises.clear();
        this.exercises = new ArrayList<Object>(buildTocList((exercises)));
        if ( exerciseList != null ) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exerciseAdapter.setItems(ExerciseListFragment.this.exercises);
                    exerciseList.invalidateViews();
                }
            });
        }
        updateContent();
    }

    /**
     * Each exercise is preceded by its first classification, added once even when several
     * exercises share it, and followed depth-first by its descendants. For example, A and B both
     * in class X, with B having child B1, give X, A, B, B1. An exception ends the walk and returns
     * the rows built so far.
     */
    private List<AbstractCoreDataModel> buildTocList(List<ILPExercise> exercises) {
        List tocList = new ArrayList();
        try {
            for ( ILPExercise exe : exercises ) {
                List classifications = exe.getClassifications();
                if ( !exe.getClassifications().isEmpty() )
                    if ( !tocList.contains(classifications.get(0)) )
                        tocList.add(classifications.get(0));
                tocList.add(exe);
                addChildExercises(exe, tocList);
            }
        } catch (Exception ex) {
            LOG.error("Could not prepare exercise list for toc, reason: " + ex);
        }
        return tocList;
    }

    /**
     * Pre-order recursion: each child comes before its own children, so nesting depth sets the
     * recursion depth.
     */
    private void addChildExercises(ILPExercise e, List<AbstractCoreDataModel> m) {
        for ( ILPExercise kid : e.getChildren() ) {
            m.add(kid);
            addChildExercises(kid, m);
        }
    }

    /**
     * Produces the flat sorted list of the group, without the classification rows and children
     * that refreshExercises adds.
     */
    @Override
    public void reloadContent() {
        super.reloadContent();
        exercises = new ArrayList<Object>(queryExercises());

        if ( exercises != null ) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exerciseAdapter.setItems(exercises);
                    exerciseList.invalidateViews();
                }
            });
        }
    }

    /**
     * Queries on the calling thread, then takes the same path as a result from the filter dialog's
     * loader.
     */
    public void refreshExercises() {
        onExercisesLoaded(queryExercises());
    }

    /**
     * Resolves null or ANY to the first loaded group, or to ANY when no groups are loaded yet, and
     * stores the result. An ANY stored before groups load becomes the first group on a later call.
     */
    public ILPExercise.ExerciseGroup getCurrentExerciseGroup() {
        if ( this.exerciseGroup == null || this.exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY) ) {
            if ( exerciseGroups.size() > 0 )
                this.exerciseGroup = exerciseGroups.get(0);
            else
                this.exerciseGroup = ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY;
        }
        return this.exerciseGroup;
    }

    /**
     * Accepts an exercise or a search hit; for any other item, or a hit without an exercise,
     * nothing happens.
     */
    protected void selectItem(Object item) {

        SearchHit searchItem = null;
        ILPExercise exe = null;
        if ( item instanceof ILPExercise )
            exe = (ILPExercise)item;
        else if ( item instanceof SearchHit ) {
            searchItem = (SearchHit)item;
            exe = searchItem.getExercise();
        }

        if ( exe == null )
            return;

        try {
            // Persists the selection; a failure is logged and the rest of the selection still
            // proceeds.
            BookRepository.getInstance().select(exe);
        } catch (SchemaException sex) {
            LOG.error("Could not mark selected exercise: " + exe);
        }
        // An exercise from another issue, such as one reached through a search hit, switches the
        // environment to that issue first.
        if ( !exe.getIssue().equals(currentIssue) )
            AppState.getInstance().getEnvironment().switchIssue(exe.getIssue(), currentIssue);
        updateContent();

        Map<String, Object> ebArgs = new HashMap<String, Object>();
        ebArgs.put("exercise", exe);
        ebArgs.put("issue", exe.getIssue());
        // Selections made from a search hit also carry the hit and force set to true.
        if ( searchItem != null ) {
            ebArgs.put("searchItem", searchItem);
            ebArgs.put("force", true);
        }

        if ( eventBroker != null )
            eventBroker.publish("exerciseChanged", ebArgs);
        else
            LOG.warn("Event broker null. Could not post event exerciseChanged. Maybe a dangling object.");

        recentExercise = exe;
        // Choosing an exercise while the filter is only displayed moves the filter to ACTIVE.
        if ( getFilterState() == ContentFilterState.CONTENT_FILTER_STATE_DISPLAYED )
            setFilterState(ContentFilterState.CONTENT_FILTER_STATE_ACTIVE);
    }

    protected void clearDetailView() {
        // Blanks the label and hides the action button only when both views exist; the event is
        // published either way.
        if ( toolItemLabel != null && actionButton != null ) {
            toolItemLabel.setText("");
            actionButton.setVisibility(View.GONE);
        }
        Map<String, Object> ebArgs = new HashMap<String, Object>();
        ebArgs.put("issue", currentIssue);
        ebArgs.put("type", "ILPExercise");
        if ( eventBroker != null )
            eventBroker.publish("clearDetailView", ebArgs);
        else
            LOG.warn("Event broker null. Could not post event clearDetailView. Maybe a dangling object.");
    }

    /**
     * Expects a non-null list. The first exercise decides the group: refresh runs when it differs,
     * then that exercise is selected and highlighted. An empty list is only stored.
     */
    public void focusExercises(List<ILPExercise> explicitExercises) {
        focusedExercises = explicitExercises;
        exerciseList.refreshDrawableState();

        if ( explicitExercises.size() > 0 ) {
            ILPExercise e = explicitExercises.get(0);
            if ( exerciseGroup == null  ||  !exerciseGroup.equals(e.getExerciseGroup()) ) {
                exerciseGroup = e.getExerciseGroup();
                refresh();
            }
            selectItem(e);
            highlightExercise(e);
        }
    }

    protected void highlightExercise(ILPExercise selectable) {
        // indexOf gives -1 when the exercise is not among the rows, and that -1 is stored in
        // selectedIndex for scrollToSelected.
        int ix = exercises.indexOf(selectable);

        exerciseList.setItemChecked(ix, true);
        selectedIndex = ix;
        scrollToSelected();
    }

    @Override
    protected void loadSelectedTopic() {
        // Restores the persisted selection for the issue and group, falling back to row 0. When
        // row 0 is a classification row nothing is selected and the detail view is cleared.
        if ( currentIssue == null )
            return;

        try {
            ILPExercise selected = BookRepository.getInstance().findFirstSelectedExercise(currentIssue, getCurrentExerciseGroup());
            if ( selected == null  &&  exercises.size() > 0 ) {
                AbstractCoreDataModel exe = (AbstractCoreDataModel) exercises.get(0);
                if ( exe instanceof ILPExercise )
                    selected = (ILPExercise)exe;
                else
                    LOG.error("Could not select row 0, model is not f type ILPExercise");
            }
            if ( selected != null ) {
                final ILPExercise exerciseToSelect = selected;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ( actionButton != null ) {
                            // The action button comes back only when the course allows it,
                            // matching the check in initViews.
                            boolean propertyIsSet = currentIssue.getCourse().propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "toolbarExerciseActionButton", true);
                            if ( propertyIsSet )
                                actionButton.setVisibility(View.VISIBLE);
                        }
                        // Clears the old check before marking the restored row so only one row
                        // appears checked.
                        exerciseList.clearChoices();

                        selectedIndex = exercises.indexOf(exerciseToSelect);
                        exerciseList.setSelection(selectedIndex);
                        exerciseList.setItemChecked(selectedIndex, true);
                        selectItem(exerciseToSelect);
                        scrollToSelected();
                        updateContent();
                    }
                });


            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clearDetailView();
                    }
                });
            }
        } catch (Exception ex) {
            LOG.error("Could not select recent row for currentIssue: " + currentIssue.getTitle(), ex);
        }
    }

    /**
     * Posted to the list so it runs after pending layout; a row already on screen is smoothly
     * scrolled to, any other row is jumped to directly.
     */
    public void scrollToSelected() {
        if ( exerciseList != null && getView() != null ) {
            exerciseList.post(new Runnable() {
                @Override
                public void run() {
                    // A -1 index falls back to the row of the first focused exercise.
                    if ( selectedIndex < 0 && focusedExercises != null && focusedExercises.size() > 0 )
                        selectedIndex = exercises.indexOf(focusedExercises.get(0));
                    if ( selectedIndex <= exerciseList.getLastVisiblePosition()  &&
                            selectedIndex >= exerciseList.getFirstVisiblePosition() )
                        exerciseList.smoothScrollToPosition(selectedIndex);
                    else
                        exerciseList.setSelection(selectedIndex);
                }
            });
        }
    }

    @Override
    protected void updateContent() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The repository returns a fraction that is scaled and rounded to whole percent;
                // 0.4567 shows as 46%. With the filter inactive the text is blanked.
                if ( isFilterActive() ) {
                    try {
                        float progress = BookRepository.getInstance().getProgress(currentIssue, getCurrentExerciseGroup());
                        progress *= 100f;
                        progressText.setText(String.format(Locale.ENGLISH, "%.0f%%", progress));
                    } catch (SchemaException sex) {
                        LOG.error("Could not fetch number of processed exercises in issue: " + currentIssue.getIssueId());
                    }
                } else
                    progressText.setText("");
            }
        });
    }

    /**
     * Passes recentExercise, the group code and the screen position of the clicked button as x and
     * y. The dialog refreshes through this fragment and copies to the clipboard through filter.
     */
    @Override
    protected void onRootViewReady(View actionBarButton) {
        ExerciseActionDialog actionDialog = new ExerciseActionDialog();
        Bundle args = new Bundle();
        args.putSerializable("exercise", recentExercise);
        args.putInt("exercise_group", getCurrentExerciseGroup().getCode());
        int[] rootViewLoc = new int[2];
        actionBarButton.getLocationOnScreen(rootViewLoc);
        args.putFloat("x", rootViewLoc[0]);
        args.putFloat("y", rootViewLoc[1]);
        actionDialog.setArguments(args);
        actionDialog.setRefreshHandler(this);
        actionDialog.setClipboardHandler(this.filter);
        actionDialog.show(getFragmentManager(), "actionDialog");
    }
}
