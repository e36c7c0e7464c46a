/*
 * Builds the exercise options submenu: toggles for solutions, corrections and statistics, a reset
 * action and, when the course has several exercise groups, one row per group. createMenuItems
 * builds the fixed items, whose listeners read the inherited issue only when fired.
 * refreshMenuItems rebuilds the list from those items, keeping only the toggles whose license
 * feature is enabled. A row tap calls the item's notifyClose, and the actions go out as named
 * eventBroker events that carry the issue. After each refresh, the group saved in CourseSettings
 * is shown as the checked row.
 */
package ch.miretec.ilp.android.config.menu;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.AbstractNotifier;
import ch.miretec.ilp.book.authorization.LicenseManager;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.board.ExerciseView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

public class ExerciseListFragment extends BaseMenuFragment {

    private static Logger logger = Logger.getLogger(ExerciseListFragment.class);

    private TopicMenu solutionItem;
    private TopicMenu correctionItem;
    private TopicMenu statisticsItem;
    private TopicMenu resetItem;
    /**
     * Position of the row last checked by a tap or restored from CourseSettings, or
     * INVALID_POSITION when none is. It is compared with the list's checked position to detect a
     * second tap on the same row.
     */
    private int selectedPosition = AdapterView.INVALID_POSITION;

    @Override
    protected void setupListView() {
        super.setupListView();

        // Single choice mode lets the list keep exactly one checked row, which marks the active
        // exercise group.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes menuItems directly, so the list rows must follow the order
                // refreshMenuItems builds.
                TopicMenu menuItem = menuItems.get(position);
                if (menuItem != null) {
                    // Runs the item's close listener before the selection is updated. The overview
                    // and separator rows are built here without a listener.
                    menuItem.notifyClose();

                    // Tapping the already checked item again clears the selection
                    if (listView.getCheckedItemPosition() == selectedPosition) {
                        // The list checks the tapped row before this listener runs, so clearing
                        // here undoes that. Example: with selectedPosition 6, tapping row 6 again
                        // clears the check and resets the field. Tapping row 7 instead sets
                        // selectedPosition to 7.
                        listView.clearChoices();
                        adapter.notifyDataSetChanged();
                        selectedPosition = AdapterView.INVALID_POSITION;
                    } else {
                        selectedPosition = position;
                    }
                }
            }
        });
    }

    @Override
    protected void createMenuItems() {

        // The three toggle items differ only in label, icon and event name. Each sends the issue
        // that is current at tap time.
        solutionItem = new TopicMenu("label.tooltip.showSolution", "icons/phone/solution_off_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                // HashedMap is the commons-collections map, and only the "issue" key is set.
                Map<String, Object> params = new HashedMap();
                params.put("issue", issue);
                eventBroker.publish("exerciseToggleSolutions", params);
            }
        });

        correctionItem = new TopicMenu("label.tooltip.showCorrection", "icons/phone/correction_off_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                Map<String, Object> params = new HashedMap();
                params.put("issue", issue);
                eventBroker.publish("exerciseToggleCorrections", params);
            }
        });

        statisticsItem = new TopicMenu("label.tooltip.showStatistics", "icons/phone/statistics_off_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                Map<String, Object> params = new HashedMap();
                params.put("issue", issue);
                eventBroker.publish("exerciseToggleStatistics", params);
            }
        });

        resetItem = new TopicMenu("label.tooltip.resetExercises", "icons/phone/resetExercises_phone.png", false, new TopicMenu.CloseListener() {
            @Override
            public void onClose() {
                // Asks for confirmation first. Answers change only when the user picks index 0,
                // the first listed choice ("label.ok").
                AppContext.getInstance().getMenu().showOptions(new AbstractNotifier.SelectionListener() {
                    @Override
                    public void onIndexSelected(int index) {
                        if (index == 0) {
                            // Marks all user answers of every exercise group in the issue as
                            // deleted, then updates the issue's touch date. A failure while
                            // touching is only logged, and the marking stays in place.
                            BookRepository.getInstance().markAnswersDeleted(issue, ILPAnswer.AnswerType.ANSWER_TYPE_USER, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
                            try {
                                BookRepository.getInstance().updateTouchDate(issue);
                            } catch (SchemaException e) {
                                logger.error("Could not touch issue " + issue, e);
                            }
                        }
                    }
                }, "message.confirm.reset.answers", "title.confirmation", "label.ok", "label.cancel");
            }
        });
    }

    @Override
    protected void refreshMenuItems() {

        // Rebuilt from scratch on each call, so feature flags and the group count are read fresh
        // every time. The fixed items are reused, not recreated.
        menuItems.clear();

        // Example order with all three features on and three groups: overview 0, solution 1,
        // correction 2, statistics 3, reset 4, separator 5, groups 6 to 8. Each disabled feature
        // shifts the later rows up by one.
        final TopicMenu overviewItem = new TopicMenu("label.phone.ebook.menu.overview");
        menuItems.add(overviewItem);

        if (CourseAccess.isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_SOLUTION_TOGGLE)) {
            menuItems.add(solutionItem);
        }
        if (CourseAccess.isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_ANSWER_CORRECTED_TOGGLE)) {
            menuItems.add(correctionItem);
        }
        if (CourseAccess.isFeatureEnabled(LicenseManager.FeatureAccess.FEATURE_ACCESS_EXERCISE_STATISTICS_POPUP)) {
            menuItems.add(statisticsItem);
        }

        // Reset is added whatever the license features are.
        menuItems.add(resetItem);

        final String separatorLabel = "label.category";

        try {
            final List<ILPExercise.ExerciseGroup> exerciseGroups = BookRepository.getInstance().findExerciseGroups(issue);

            final int groupCount = exerciseGroups.size();
            // The course can turn off group switching from this menu for the current target; by
            // default it is on.
            final boolean changeExerciseGroupEnabled = issue.getCourse().propertyBooleanForTarget_name_defaultValue(AppUtils.TargetType.detectCurrent(), "toolbarExerciseGroupChange", true);
            // With one group there is nothing to switch to, so no separator or group rows are
            // added.
            if (groupCount > 1 && changeExerciseGroupEnabled) {


                menuItems.add(new TopicMenu(separatorLabel));

                for (final ILPExercise.ExerciseGroup exerciseGroup : exerciseGroups) {
                    // Each row captures its own group, and on tap it acts only when the ebook
                    // model is an ExerciseView.
                    final TopicMenu item = new TopicMenu(exerciseGroup.localizedPluralName(), false, new TopicMenu.CloseListener() {
                        @Override
                        public void onClose() {
                            if (getEbookModel() instanceof ExerciseView) {
                                //Load exercise list
                                List<ILPExercise> exercises;
                                try {
                                    exercises = BookRepository.getInstance().findExercisesInGroup(issue, exerciseGroup);
                                } catch (SchemaException e) {
                                    logger.warn("Could not fetch exercise for issue " + issue + " and " + exerciseGroup + ", reason: " + e);
                                    return;
                                }
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("issue", issue);
                                params.put("courseId", issue.getCourse().getCourseId());
                                params.put("courseReference", issue.getCourse().getReference());
                                params.put("exercises", exercises);
                                params.put("exerciseGroup", exerciseGroup);

                                final ILPCourseDef course = issue.getCourse();
                                // The group code is saved per course before the events go out, so
                                // the next refresh restores this row as checked.
                                CourseSettings.getInstance().setExerciseGroupId(exerciseGroup.getCode(), course.getCourseId());
                                eventBroker.publish("loadExerciseDetailview", params);

                                // The same params map, now also holding the group's first
                                // exercise, is published as a second event.
                                params.put("exercise", exercises.get(0));
                                eventBroker.publish("loadExercises", params);
                            }
                        }
                    });
                    menuItems.add(item);
                }
            }
        } catch (Exception e) {
            // Any failure while adding group rows is only logged, and the rows added so far stay
            // in the list.
            logger.error("Could not fetch available exercise groups for exercise, reason: " + e);
        }

        adapter.notifyDataSetChanged();
        listView.invalidateViews();

        // Restores the checked row from the group saved for this course. Nothing is checked when
        // no group is saved or the code maps to no group.
        Integer exerciseGroupId = CourseSettings.getInstance().getExerciseGroupId(issue.getCourse().getCourseId());
        ILPExercise.ExerciseGroup exerciseGroup = null;
        if (exerciseGroupId != null) {
            exerciseGroup = ILPExercise.ExerciseGroup.get(exerciseGroupId.intValue());
        }
        if (exerciseGroup != null) {
            for (final TopicMenu currentMenu : menuItems) {
                // Rows are matched by title against the group's localized plural name, which is
                // the text the group rows were built with.
                if (currentMenu.getTitle().equals(exerciseGroup.localizedPluralName())) {
                    final int indexOf = menuItems.indexOf(currentMenu);
                    // Posted to the UI thread, so the selection and selectedPosition change only
                    // after this method returns.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(indexOf);
                            listView.setItemChecked(indexOf, true);
                            selectedPosition = indexOf;
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void setupPrimaryButton() {
        AppProperties appProperties = AppProperties.getInstance();
        Bitmap prevIcon = (Bitmap) appProperties.getImage("icons/phone/navPrev_phone.png").getImage();

        // Visibility is not set here, so the button keeps the state it had after inflation.
        primaryButton.setImageBitmap(prevIcon);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSubMenu(ExerciseListFragment.this);
            }
        });
    }

    @Override
    protected void setupSecondaryButton() {
        secondaryButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected String getTitle() {
        return Localizer.getCommon().get("label.course.exercises");
    }

}
