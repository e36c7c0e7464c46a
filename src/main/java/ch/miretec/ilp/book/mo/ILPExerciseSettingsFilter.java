/*
 * Holds the user's filter choices for an exercise list, on top of the search text, bookmark flag
 * and issue setting inherited from ILPBaseSettingsFilter. Its own choices cover the exercise
 * group, classification selections and text, solved state, rating band, difficulty levels,
 * bookmark colours and sharing scope. The defaults restrict nothing: all processed states, all
 * ratings, all three difficulties and all sharing kinds, an empty colour list and empty
 * classification text. equals compares every own field plus the inherited search text, bookmark
 * flag and show-all-issues flag. filterTextHasChanged compares only the two free-text fields.
 */
package ch.miretec.ilp.book.mo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ILPExerciseSettingsFilter extends ILPBaseSettingsFilter {

    /**
     * isShowExericseProcessed maps these constants to a tri-state: ALL gives null, SOLVED gives
     * true and UNSOLVED gives false.
     */
    public enum ShowExerciseProcessed {
        SHOW_EXERCISE_PROCESSED_ALL,
        SHOW_EXERCISE_PROCESSED_SOLVED,
        SHOW_EXERCISE_PROCESSED_UNSOLVED;
    };

    public enum ShowExerciseRating {
        SHOW_EXERCISE_RATING_ALL,
        SHOW_EXERCISE_RATING_WRONG,
        SHOW_EXERCISE_RATING_ALMOST,
        SHOW_EXERCISE_RATING_CORRECT;
    };

    public enum ShowExerciseShared {
        SHOW_EXERCISE_SHARED_ALL,
        SHOW_EXERCISE_SHARED_OWN,
        SHOW_EXERCISE_SHARED_RECEIVED,
        SHOW_EXERCISE_SHARED_SENT;
    };

    private ILPExercise.ExerciseGroup exerciseGroup;

    private List<ILPClassification> matchedAspectClassifications;
    /**
     * Both classification lists start as null; hasSelectedAspectClassifications treats null and
     * empty the same way.
     */
    private List<ILPClassification> selectedAspectClassifications;

    private ShowExerciseProcessed showExerciseProcessed = ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL;
    private ShowExerciseRating exerciseRating = ShowExerciseRating.SHOW_EXERCISE_RATING_ALL;

    /**
     * Copied into an ArrayList because Arrays.asList alone is fixed-size. This lets callers add or
     * remove levels in place.
     */
    private List<ILPExercise.ExerciseDifficultyType> exerciseDifficulty = new ArrayList<>(Arrays.asList(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY,
                                                                                                 ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE,
                                                                                                 ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY));

    /**
     * Starts empty rather than null, so hasCategorySearchText stays false until text is set.
     */
    private String classificationSearchText = "";
    private List<ILPNote.AnnotationColor> showBookmarkColors = new ArrayList<>();
    private ShowExerciseShared showExerciseShared = ShowExerciseShared.SHOW_EXERCISE_SHARED_ALL;

    public ILPExerciseSettingsFilter() {
    }

    /**
     * The trailing return null is needed because the compiler does not treat an enum switch as
     * exhaustive. A null showExerciseProcessed makes the switch throw NullPointerException before
     * reaching it.
     */
    public Boolean isShowExericseProcessed() {
        switch (showExerciseProcessed) {
            case SHOW_EXERCISE_PROCESSED_ALL:
                return null;
            case SHOW_EXERCISE_PROCESSED_SOLVED:
                return true;
            case SHOW_EXERCISE_PROCESSED_UNSOLVED:
                return false;
        }
        return null;
    }

    /**
     * Returns the held list itself, so changes through it alter this filter and its equals result.
     */
    public List<ILPNote.AnnotationColor> getShowColors() {
        return showBookmarkColors;
    }

    public void setShowColors(List<ILPNote.AnnotationColor> showBookmarkColors) {
        this.showBookmarkColors = showBookmarkColors;
    }

    public ShowExerciseProcessed getProcessed() {
        return showExerciseProcessed;
    }

    public void setProcessed(ShowExerciseProcessed showExerciseProcessed) {
        this.showExerciseProcessed = showExerciseProcessed;
    }

    public ShowExerciseRating getExerciseRating() {
        return exerciseRating;
    }

    public void setExerciseRating(ShowExerciseRating exerciseRating) {
        this.exerciseRating = exerciseRating;
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
    }

    public String getClassificationSearchText() {
        return classificationSearchText;
    }

    public void setClassificationSearchText(String classificationSearchText) {
        this.classificationSearchText = classificationSearchText;
    }

    public ILPExercise.ExerciseGroup getExerciseGroup() {
        return exerciseGroup;
    }

    public void setExerciseGroup(ILPExercise.ExerciseGroup exerciseGroup) {
        this.exerciseGroup = exerciseGroup;
    }
    public List<ILPClassification> getMatchedAspectClassifications() {
        return matchedAspectClassifications;
    }

    public void setMatchedAspectClassifications(List<ILPClassification> matchedAspectClassifications) {
        this.matchedAspectClassifications = matchedAspectClassifications;
    }


    /**
     * The getter name differs from its setter, setSelectedAspectClassifications, but both use
     * selectedAspectClassifications.
     */
    public List<ILPClassification> getSelectedFilterClassifications() {
        return selectedAspectClassifications;
    }

    public void setSelectedAspectClassifications(List<ILPClassification> selectedAspectClassifications) {
        this.selectedAspectClassifications = selectedAspectClassifications;
    }

    /**
     * Whitespace-only text counts as present here, unlike hasSelectedWord, which uses isNotBlank.
     */
    public boolean hasCategorySearchText() {
        return classificationSearchText != null && !classificationSearchText.isEmpty();
    }

    public boolean hasSelectedAspectClassifications() {
        return selectedAspectClassifications != null && !selectedAspectClassifications.isEmpty();
    }

    public List<ILPExercise.ExerciseDifficultyType> getExerciseDifficulty() {
        return exerciseDifficulty;
    }

    public void setExerciseDifficulty(List<ILPExercise.ExerciseDifficultyType> exerciseDifficulty) {
        this.exerciseDifficulty = exerciseDifficulty;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain ILPExerciseSettingsFilter.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ILPExerciseSettingsFilter other = (ILPExerciseSettingsFilter) obj;
        if (classificationSearchText == null) {
            if (other.classificationSearchText != null) {
                return false;
            }
        } else if (!classificationSearchText.equals(other.classificationSearchText)) {
            return false;
        }
        if (exerciseDifficulty == null) {
            if (other.exerciseDifficulty != null) {
                return false;
            }
        } else if (!exerciseDifficulty.equals(other.exerciseDifficulty)) {
            return false;
        }
        if (exerciseGroup == null) {
            if (other.exerciseGroup != null) {
                return false;
            }
        } else if (!exerciseGroup.equals(other.exerciseGroup)) {
            return false;
        }
        // Enum constants are single instances, so comparing with != is enough and also handles
        // null on either side.
        if (exerciseRating != other.exerciseRating) {
            return false;
        }
        if (matchedAspectClassifications == null) {
            if (other.matchedAspectClassifications != null) {
                return false;
            }
        } else if (!matchedAspectClassifications.equals(other.matchedAspectClassifications)) {
            return false;
        }
        if (selectedAspectClassifications == null) {
            if (other.selectedAspectClassifications != null) {
                return false;
            }
        } else if (!selectedAspectClassifications.equals(other.selectedAspectClassifications)) {
            return false;
        }
        if (showBookmarkColors == null) {
            if (other.showBookmarkColors != null) {
                return false;
            }
        } else if (!showBookmarkColors.equals(other.showBookmarkColors)) {
            return false;
        }
        if (showExerciseProcessed != other.showExerciseProcessed) {
            return false;
        }
        if (showExerciseShared != other.showExerciseShared) {
            return false;
        }
        // searchText and bookmarked are read directly from the base class; the show-all-issues
        // flag is read through its getter.
        if (searchText == null) {
            if (other.searchText != null) {
                return false;
            }
        } else if (!searchText.equals(other.getSearchText())) {
            return false;
        }
        // This nesting amounts to requiring both isShowAllIssues results to be equal.
        if (isShowAllIssues()) {
            if (!other.isShowAllIssues()) {
                return false;
            }
        } else if (other.isShowAllIssues()) {
            return false;
        }
        if (bookmarked) {
            if (!other.bookmarked) {
                return false;
            }
        } else if (other.bookmarked) {
            return false;
        }
        return true;
    }

    /**
     * other must not be null. The result is true only when searchText or classificationSearchText
     * differs, with null handled on this side. Changing only exerciseRating, for example, gives
     * false.
     */
    public boolean filterTextHasChanged(ILPExerciseSettingsFilter other) {
        if (this.searchText == null) {
            if (other.searchText != null) {
                return true;
            }
        } else if (!this.searchText.equals(other.getSearchText())) {
            return true;
        }

        if (this.classificationSearchText == null) {
            if (other.classificationSearchText != null) {
                return true;
            }
        } else if (!this.classificationSearchText.equals(other.getClassificationSearchText())) {
            return true;
        }

        return false;
    }

    public ShowExerciseShared getShowExerciseShared() {
        return showExerciseShared;
    }

    public void setShowExerciseShared(ShowExerciseShared showExerciseShared) {
        this.showExerciseShared = showExerciseShared;
    }

    /**
     * isNotBlank returns false for a selected word that is null, empty or whitespace only.
     */
    public boolean hasSelectedWord() {
        return StringUtils.isNotBlank(getSelectedWord());
    }

}
