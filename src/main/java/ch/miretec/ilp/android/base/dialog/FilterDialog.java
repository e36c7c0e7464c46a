/*
 * Lets the user narrow an exercise loader's set by tag, difficulty, solved state and rating, and
 * shows the count of matching exercises after each change. Each control's listener writes its
 * choice into the shared loader and then calls updateCount, which reloads the exercises and shows
 * how many there are, so the loader is both the filter state and the data source. The loader must
 * be given through the constructor or setLoader before the view is created, or the dialog closes
 * itself. initViews sets the defaults, applyTexts the localized labels, and onStart fills the
 * category picker from the loader's tags.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import ch.miretec.ilp.android.base.ResourceIds.AnimStyleIds;
import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.board.ExerciseLoader;
import ch.miretec.ilp.book.mo.ILPExercise;

import java.util.List;

import org.apache.log4j.Logger;

public class FilterDialog extends DialogFragment implements NumberPicker.OnValueChangeListener, RadioGroup.OnCheckedChangeListener {

  private static Logger     LOG            = Logger.getLogger(FilterDialog.class);

  private View             rootView;
  private Switch            tagSwitch;
  private Switch            categoriesSwitch;
  private NumberPicker       categoryPicker;
  private SegmentedRadioGroup difficultyGroup;
  private SegmentedRadioGroup solvedGroup;
  private SegmentedRadioGroup ratedGroup;
  /**
   * Assigned in initViews; until then updateCount computes the count without showing it.
   */
  private TextView          countView;
  /**
   * Shared filter state and data source; every handler writes to it, so it must be non-null from
   * onCreateView on.
   */
  private ExerciseLoader    loader;

  /** Used by the system to recreate the dialog (rotation, process restore), which closes it: the loader is gone. */
  public FilterDialog() {
  }

  public FilterDialog( ExerciseLoader loader ) {

    setLoader( loader );
  }

  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );

    setStyle(DialogFragment.STYLE_NO_FRAME, AnimStyleIds.dialog_theme );
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Without a loader, as after the system recreates the fragment, showing as a dialog is
    // switched off and the fragment dismisses itself; returning null gives it no view.
    if (loader == null) {
      setShowsDialog( false );
      dismiss();
      return null;
    }
    rootView = inflater.inflate( LayoutIds.exercise_filter_dialog, container, false );
    AppContext.getInstance().getMenu().setContentView( rootView );

    float density = this.getResources().getDisplayMetrics().density;

    Window window = this.getDialog().getWindow();

    WindowManager.LayoutParams layoutParams = window.getAttributes();
    layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

    // Offsets scale with density: density 2.0 gives x=900 and y=-100 pixels.
    layoutParams.x = (int) (450 * density);
    layoutParams.y = (int) (-50 * density);

    // Assigning flags leaves dim-behind as the only window flag, with the area behind dimmed by
    // 0.3.
    layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    layoutParams.dimAmount = 0.3f;

    window.setGravity(Gravity.LEFT);
    window.requestFeature(Window.FEATURE_NO_TITLE);
    window.setAttributes(layoutParams);
    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT );

    tagSwitch = (Switch) rootView.findViewById( ItemIds.tags_switch );
    // Both switches are optional in the layout; the picker below is used without a check and must
    // be present.
    if (tagSwitch != null) {
      tagSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          onTagsToggled();
        }
      });
    }

    categoriesSwitch = (Switch)rootView.findViewById(ItemIds.categories_switch);
    if (categoriesSwitch != null ) {
      categoriesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          onCategoriesToggled();
        }
      });
    }

    categoryPicker = (NumberPicker)rootView.findViewById( ItemIds.category_picker );
    categoryPicker.setOnValueChangedListener( this );
    // Blocking descendant focus keeps the picker's text field from taking focus, so its value
    // changes only through the wheel.
    categoryPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    // initViews needs the picker in place, since it disables the picker, and refreshCategories
    // reads tagSwitch.
    initViews(true);

    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();

    TextView tvTags = (TextView)rootView.findViewById(ItemIds.categories_label);
    tvTags.setText( Localizer.getCommon().get("label.exercisesFilter.categories") );
    TextView tvIssues = (TextView)rootView.findViewById(ItemIds.issues_label);
    tvIssues.setText( Localizer.getCommon().get("label.exercisesFilter.issues") );

    // With more than one tag the picker is refilled and set to the first tag; with one or none,
    // the whole category section is hidden. Example: tags {a, b, c} give the range 0..2, with a
    // shown at 0.
    String tags[] = loader.getTags();
    if (tags != null && tags.length > 1) {

      categoryPicker.setMaxValue(tags.length - 1 );
      categoryPicker.setMinValue(0);
      categoryPicker.setValue( 0 );
      categoryPicker.setDisplayedValues( tags );
      categoryPicker.setWrapSelectorWheel( false );
    } else {
      categoriesSwitch.setVisibility( View.GONE );
      categoryPicker.setVisibility( View.GONE );
      tvTags.setVisibility( View.GONE );
    }
  }


  public void initViews( boolean forcedByUI ) {

    countView = (TextView)rootView.findViewById( ItemIds.count_label );

    // The picker starts disabled and dimmed, matching a categories switch that is off.
    categoryPicker.setAlpha(0.5f);
    categoryPicker.setEnabled(false);

    difficultyGroup = (SegmentedRadioGroup)rootView.findViewById( ItemIds.difficulty_group );
    // Listeners are attached before the check calls, so that any default a check selects is pushed
    // into the loader through onCheckedChanged; RadioGroup.check calls back only when the
    // selection actually changes.
    difficultyGroup.setOnCheckedChangeListener(this);

    solvedGroup = (SegmentedRadioGroup)rootView.findViewById( ItemIds.solved_group );
    solvedGroup.setOnCheckedChangeListener(this);

    ratedGroup = (SegmentedRadioGroup)rootView.findViewById( ItemIds.rating_group );
    ratedGroup.setOnCheckedChangeListener(this);

    // The 'all' difficulty button is visible only for an exclusive loader, since applyTexts hides
    // it otherwise, so a non-exclusive loader starts at difficult.
    if (loader.isExclusive())
      difficultyGroup.check( ItemIds.difficulty_all );
    else
      difficultyGroup.check( ItemIds.difficulty_difficult );
    solvedGroup.check( ItemIds.solved_all );
    ratedGroup.check( ItemIds.rating_all );

    applyTexts();

    // After the defaults, the tags are loaded and the count is shown once more, whichever checks
    // fired callbacks.
    this.refreshCategories();
    this.updateCount();
  }

  public void applyTexts()
  {
    TextView tv = (TextView)rootView.findViewById(ItemIds.title_label );
    tv.setText( Localizer.getCommon().get("label.exercisesFilter.title") );

    tv = (TextView)rootView.findViewById(ItemIds.selected_exercises_label);
    tv.setText( Localizer.getCommon().get("label.exercisesFilter.selectedExercises") );

    tv = (TextView)rootView.findViewById( ItemIds.all_title_label );
    tv.setText( Localizer.getCommon().get("label.exercisesFilter.all.title") );

    tv = (TextView)rootView.findViewById( ItemIds.difficulty_title_label );
    tv.setText( Localizer.getCommon().get("label.exercisesFilter.difficulty.title") );

    tv = (TextView)rootView.findViewById( ItemIds.solved_title_label );
    tv.setText( Localizer.getCommon().get("label.exercisesFilter.solved.title") );

    tv = (TextView)rootView.findViewById( ItemIds.rated_title_label );
    tv.setText( Localizer.getCommon().get("label.exercisesFilter.rated.title") );

    Button btn = (Button)rootView.findViewById(ItemIds.reset_button );
    btn.setText( Localizer.getCommon().get("label.exercisesFilter.reset") );

    btn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onReset();
      }
    });

    RadioButton rbTmp = (RadioButton)rootView.findViewById( ItemIds.difficulty_all );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.difficulty.all") );
    // Hidden for a non-exclusive loader, matching the default chosen in initViews.
    rbTmp.setVisibility(loader.isExclusive() ? View.VISIBLE : View.GONE );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.difficulty_easy );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.difficulty.easy") );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.difficulty_moderate );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.difficulty.moderate") );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.difficulty_difficult );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.difficulty.difficult") );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.solved_all );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.solved.all") );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.solved_unsolved );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.solved.unsolved") );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.solved_solved );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.solved.solved") );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.rating_all );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.rating.all") );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.rating_wrong );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.rating.wrong") );

    rbTmp = (RadioButton)rootView.findViewById( ItemIds.rating_correct );
    rbTmp.setText( Localizer.getCommon().get("label.exercisesFilter.rating.correct") );
  }

  @Override
  public void onCheckedChanged( RadioGroup group, int selectedId ) {

    if (group == difficultyGroup) {
      onDifficultyChanged( selectedId );
    } else if (group == ratedGroup) {

      // The check(rating_all) below re-enters this method with rating_all while the group is still
      // disabled; checking an id that is already checked makes no further callback, so this stops
      // there.
      if (ratedGroup.isEnabled())
        onRatedChanged( selectedId );
      else
        ratedGroup.check( ItemIds.rating_all ); // rating stays at 'all' while the group is disabled

    } else if (group == solvedGroup) {
      onSolvedChanged( selectedId );
    }
  }

  public void onDifficultyChanged( int selectedId ) {

    // Each button maps to a difficulty, the difficult button selecting HEAVY; an id matching none
    // of them, such as the -1 of a cleared group, gives UNDEFINED.
    if (selectedId == ItemIds.difficulty_all )
      loader.setDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_ALL );
    else if (selectedId == ItemIds.difficulty_easy )
      loader.setDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY );
    else if (selectedId == ItemIds.difficulty_moderate )
      loader.setDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE );
    else if (selectedId == ItemIds.difficulty_difficult )
      loader.setDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY );
    else
      loader.setDifficulty(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_UNDEFINED );

    this.updateCount();
  }

  public void onSolvedChanged( int selectedId ) {

    // A null processed value means no filter on solved state; only the 'all' and 'solved' choices
    // leave the rating usable.
    if (selectedId == ItemIds.solved_all ) {
      loader.setProcessed( null );
      ratedGroup.setEnabled(true );
      ratedGroup.setAlpha( 1f );
    } else if (selectedId == ItemIds.solved_unsolved ) {
      loader.setProcessed( false );

      // The rating is reset to 'all' before the group is disabled, so the callback still reaches
      // onRatedChanged and clears the loader's correct filter; disabling first would keep the old
      // rating in the loader.
      ratedGroup.check( ItemIds.rating_all );
      ratedGroup.setAlpha( 0.5f );
      ratedGroup.setEnabled( false );
    } else if (selectedId == ItemIds.solved_solved ) {
      loader.setProcessed( true );
      ratedGroup.setEnabled(true );
      ratedGroup.setAlpha( 1f );
    }

    this.updateCount();
  }

  public void onRatedChanged( int selectedId ) {

    // null clears the correctness filter; an id matching none of the buttons leaves it unchanged
    // but still refreshes the count.
    if (selectedId == ItemIds.rating_all )
      loader.setCorrect( null );
    else if (selectedId == ItemIds.rating_wrong )
      loader.setCorrect( false );
    else if (selectedId == ItemIds.rating_correct )
      loader.setCorrect( true );

    this.updateCount();
  }

  public void onCategoriesToggled() {
    // The search text is cleared first, so turning the switch off, or finding no tags, leaves no
    // tag filter in place.
    loader.setSearchText( null );

    if (categoriesSwitch.isChecked()) {
      categoryPicker.setEnabled( true );
      categoryPicker.setAlpha( 1.0f );

      // With more than one tag the picker holds the current tag list, so its value is the shown tag.
      String tags[] = loader.getTags();
      if (tags.length > 0)
        loader.setSearchText( tags[tags.length > 1 ? categoryPicker.getValue() : 0] );
    } else {
      categoryPicker.setEnabled( false );
      categoryPicker.setAlpha( 0.5f );
    }
    this.updateCount();
  }

  public void onTagsToggled() {

    // After the tag source changes, the categories filter is forced on. setChecked fires the
    // switch listener only when the state changes, so onCategoriesToggled is also called directly
    // to apply the new first tag when the switch was already on.
    this.refreshCategories();
    categoriesSwitch.setSelected(true);
    categoriesSwitch.setChecked(true);
    this.onCategoriesToggled();
  }

  public void refreshCategories() {

    // The tag switch chooses which tag set the loader loads; the picker is rebuilt only when more
    // than one tag comes back, so with one or none it keeps its former range.
    loader.loadTags(tagSwitch.isChecked());

    String tags[] = loader.getTags();
    if (tags != null && tags.length > 1) {

      // The displayed values are cleared first so the old, possibly shorter array is never indexed
      // with the new range; the new array is set last, once the range fits it.
      categoryPicker.setDisplayedValues(null);
      categoryPicker.setMaxValue(tags.length - 1);
      categoryPicker.setMinValue(0);
      categoryPicker.setValue(0);
      categoryPicker.setWrapSelectorWheel(false);
      categoryPicker.setDisplayedValues(tags);
    }
  }

  protected void updateCount() {

    // Every filter change reloads the exercises with the current tag source; the count shows 0
    // when the loader returns no list.
    loader.loadExercises(tagSwitch.isChecked());
    List<ILPExercise> exercises = loader.getExercises();

    if (countView != null) {
      countView.setText( String.format("%d", exercises != null ? exercises.size() : 0 ));
    }
  }

  public void onReset() {
    // Hands the reset to the loader for the current tag source and closes the dialog right away.
    loader.confirmResetAnswers(tagSwitch.isChecked());
    this.dismiss();
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    // newVal indexes the loader's current tags, and the picker's range was set from that same
    // array: with tags {a, b, c}, value 2 filters by c.
    String tags[] = loader.getTags();
    loader.setSearchText( tags[newVal] );

    this.updateCount();
  }

  /**
   * Must be called before the view is created, since onCreateView closes the dialog when the
   * loader is still null.
   */
  public void setLoader(ExerciseLoader loader) {
    this.loader = loader;
  }
}
