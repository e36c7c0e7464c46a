/*
 * Renders the HTML of the filter board by loading template files and filling their ${...}
 * placeholders with localized labels, CSS state words and "checked" markers taken from the
 * aggregator's exercise settings filter. renderBoard chains the steps: the navigation and close
 * button go into the layout, the content grid goes into its ${content} slot, and buildGridItems
 * adds one titled block per filter section chosen by the view mode. The match-list builders are
 * public, so a caller can also render just the list of matching words, with single or multiple
 * selection, as a page of its own. Each step returns a new string, and the next step works on that
 * result.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.board.render.PageRenderer;
import ch.miretec.ilp.board.render.WebPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Relies on the PageRenderer helpers loadTemplate, replaceText, replacePlaceholder,
 * replaceOrDefault, getLocalizedText, buildButton and finishPage, and declares no fields, so each
 * call builds its output from the templates and its arguments alone.
 */
public class BoardFilterRenderer extends PageRenderer
{
	public BoardFilterRenderer(WebPage page)
	{
		super(page);
	}

	/**
	 * The order matters: buildGridItems looks for ${gridItems} in the text that insertContentGrid
	 * returns, and insertContentGrid fills ${content} in the layout, so layout and grid must be in
	 * place before the blocks are added. finishPage runs once, on the fully assembled text. In
	 * SEARCH mode ilpIssueDef must not be null, because its course is read there.
	 */
	public String renderBoard(ILPSearchItemAggregator ilpSearchItemAggregator, SearchController.ViewMode mode, List<String> results, ILPIssueDef ilpIssueDef)
	{
		String boardLayoutTemplate = insertCloseButton(buildNavigation(getLayoutTemplate(), mode));

		String gridTemplate = insertContentGrid(boardLayoutTemplate);

		gridTemplate = buildGridItems(gridTemplate, ilpSearchItemAggregator, mode, results, ilpIssueDef);

		return finishPage(gridTemplate);
	}

	/**
	 * Puts the search and bookmarks tabs into the layout's ${titleOrNavigation} slot. For SEARCH
	 * or BOOKMARKS exactly one tab gets the CSS word "selected"; for any other mode both stay
	 * "unselected".
	 */
	private String buildNavigation(String gridTemplate, SearchController.ViewMode viewMode)
	{
		String boardNavigation = loadTemplate("templates/board/boardNavigationSearchBookmarksTemplate.html");

		boardNavigation = replaceText("${label.search}", getLocalizedText("filter.exercise.search"), boardNavigation);

		boardNavigation = replacePlaceholder("dashboard.label.bookmarks", boardNavigation);
		boardNavigation = replaceText("${cssSearch}", viewMode == SearchController.ViewMode.SEARCH ? "selected" : "unselected", boardNavigation);

		boardNavigation = replaceText("${cssBookmarks}", viewMode == SearchController.ViewMode.BOOKMARKS ? "selected" : "unselected", boardNavigation);

		return replaceText("${titleOrNavigation}", boardNavigation, gridTemplate);
	}

	/**
	 * Renders the single-selection match list alone, without the board layout, and passes it
	 * through finishPage.
	 */
	public String renderSingleMatchList(List<String> matchingResults, String selectedWord)
	{
		return finishPage(buildSingleMatchList("", matchingResults, selectedWord));
	}

	public String renderMultiMatchList(List<String> matchingResults, List<String> selectedWords)
	{
		return finishPage(buildMultiMatchList("", matchingResults, selectedWords));
	}

	/**
	 * boardTemplate is the text that receives the list under ${matchList}; callers here pass
	 * either "" or the search block template, and the empty case is left to replaceOrDefault.
	 * matchingResults must not be null, since the item loop iterates it.
	 */
	public String buildSingleMatchList(String boardTemplate, List<String> matchingResults, String selectedValue)
	{
		String content = loadTemplate("templates/board/boardBlockSearchMatchListTemplate.html");
		content = buildSingleSelectItems(content, matchingResults, selectedValue);

		return replaceOrDefault(boardTemplate, "${matchList}", content);
	}

	public String buildMultiMatchList(String boardTemplate, List<String> matchingResults, List<String> selectedValues)
	{
		String content = loadTemplate("templates/board/boardBlockSearchMatchListMultiSelecectionTemplate.html");
		content = buildMultiSelectItems(content, matchingResults, selectedValues);

		return replaceOrDefault(boardTemplate, "${matchList}", content);
	}

	/**
	 * Concatenates one item per match value in list order, so duplicates in matchingResults give
	 * duplicate items. An item is highlighted when its value is in selectedValues, and a null or
	 * empty selectedValues highlights nothing. Example: matches [a, b, c] with selected [c, x]
	 * gives only c the classes "highlight selected"; x produces nothing because only match values
	 * make items.
	 */
	private String buildMultiSelectItems(String content, List<String> matchingResults, List<String> selectedValues)
	{
		String match = loadTemplate("templates/board/boardBlockSearchMatchListMultiSelectionItemTemplate.html");
		StringBuilder result = new StringBuilder(200);

		for (String matchValue : matchingResults)
		{
			// Each item starts from the unfilled item template, since Java strings are immutable
			// and replaceText results are only assigned to strMatch, so replacements never carry
			// over between items.
			String strMatch = match;
			String selectionStyle = "";

			if (selectedValues != null && !selectedValues.isEmpty())
			{
				if (selectedValues.contains(matchValue))
					selectionStyle = "highlight selected";
			}

			strMatch = replaceText("${cssSelectedWord}", selectionStyle, strMatch);
			strMatch = replaceText("${matchValue}", matchValue, strMatch);

			result.append(strMatch);
		}

		return replaceText("${matchListItems}", result.toString(), content);
	}

	/**
	 * Same as the multi-select version but compares against one value with equals, which is
	 * case-sensitive: selected "Tree" does not highlight "tree". A blank selectedValue skips the
	 * comparison, so no item is highlighted.
	 */
	private String buildSingleSelectItems(String content, List<String> matchingResults, String selectedValue)
	{
		String match = loadTemplate("templates/board/boardBlockSearchMatchListItemTemplate.html");
		StringBuilder result = new StringBuilder(200);

		for (String matchValue : matchingResults)
		{
			String strMatch = match;
			String selectionStyle = "";

			if (TextUtils.isNotBlankString(selectedValue))
			{
				if (matchValue.equals(selectedValue))
					selectionStyle = "highlight selected";
			}

			strMatch = replaceText("${cssSelectedWord}", selectionStyle, strMatch);
			strMatch = replaceText("${matchValue}", matchValue, strMatch);

			result.append(strMatch);
		}

		return replaceText("${matchListItems}", result.toString(), content);
	}

	@Override
	protected String getLayoutTemplate()
	{
		// Supplies the board structure template that renderBoard fills with navigation, header
		// button and content grid.
		return loadTemplate("templates/board/boardStructureTemplate.html");
	}

	/**
	 * Adds the close button to the page header.
	 */
	private String insertCloseButton(String boardLayoutTemplate)
	{
		String closeButton = buildButton(getLocalizedText("label.close"), "deactivateFilter", true);
		return replaceText("${headerAside}", closeButton, boardLayoutTemplate);
	}

	/**
	 * Puts the grid template into the layout's ${content} slot, so that renderBoard's next step
	 * can fill ${gridItems} in the combined text.
	 */
	private String insertContentGrid(String boardLayoutTemplate)
	{
		String gridTemplate = loadTemplate("templates/board/boardContentGridTemplate.html");

		return replaceText("${content}", gridTemplate, boardLayoutTemplate);
	}

	/**
	 * Builds the filter blocks of the grid for the given view mode.
	 */
	private String buildGridItems(String gridItems, ILPSearchItemAggregator ilpSearchItemAggregator, SearchController.ViewMode viewMode, List<String> matchingResults,
			ILPIssueDef ilpIssueDef)
	{
		// Each filter section is rendered from the same block template with its own ${blockTitle}
		// and ${blockContent}, then appended, so sections appear in this order. SEARCH gives
		// search text, scope, progress, difficulty, rating, then categories; BOOKMARKS gives scope
		// then colours; any other mode gets only the scope block.
		StringBuffer result = new StringBuffer(500);

		// Loaded once and reused: replaceText results go to content, so block keeps its unfilled
		// placeholders for every section.
		String block = loadTemplate("templates/board/boardBlockTemplate.html");

		if (viewMode == SearchController.ViewMode.SEARCH)
		{
			String content = replaceText("${blockTitle}", getLocalizedText("filter.topic.searchtext"), block);
			content = replaceText("${blockContent}", buildSearchBlock("", ilpSearchItemAggregator, matchingResults), content);
			result.append(content);
		}

		String content = replaceText("${blockTitle}", getLocalizedText("filter.topic.filterSection"), block);
		content = replaceText("${blockContent}", buildScopeFilter("", ilpSearchItemAggregator), content);
		result.append(content);

		if (viewMode == SearchController.ViewMode.SEARCH)
		{
			content = replaceText("${blockTitle}", getLocalizedText("filter.topic.progress"), block);
			content = replaceText("${blockContent}", buildProgressFilter("", ilpSearchItemAggregator), content);
			result.append(content);

			// The difficulty block is shown only if the repository returns exercises for the
			// session's current course with the flag true; an empty list drops the whole block.
			BookRepository repo = BookRepository.getInstance();
			List<ILPExercise> list = repo.findExercises(BookSession.getInstance().getCourse(), true);
			if (!list.isEmpty())
			{
				content = replaceText("${blockTitle}", getLocalizedText("label.exercisesFilter.difficulty.title"), block);
				content = replaceText("${blockContent}", buildDifficultyFilter("", ilpSearchItemAggregator), content);
				result.append(content);
			}

			content = replaceText("${blockTitle}", getLocalizedText("label.exercisesFilter.rated.title"), block);
			content = replaceText("${blockContent}", buildRatingFilter("", ilpSearchItemAggregator), content);
			result.append(content);

			// The categories block depends on the course of ilpIssueDef, not on the session course
			// used for the difficulty check, and is left out when that course has no
			// classifications.
			if (ilpSearchItemAggregator.hasCourseClassifications(ilpIssueDef.getCourse()))
			{
				content = replaceText("${blockTitle}", getLocalizedText("label.exercisesFilter.categories"), block);
				content = replaceText("${blockContent}", buildClassificationFilter("", ilpSearchItemAggregator, ilpIssueDef), content);
				result.append(content);
			}
		}
		else
		if (viewMode == SearchController.ViewMode.BOOKMARKS)
		{
			content = replaceText("${blockTitle}", getLocalizedText("board.annotation.settings.colors"), block);
			content = replaceText("${blockContent}", buildColorFilter("", ilpSearchItemAggregator), content);
			result.append(content);
		}

		return replaceText("${gridItems}", result.toString(), gridItems);
	}

	/**
	 * Marks each of the four annotation colours "selected" or "unselected" independently, by
	 * membership in the filter's show-colours collection; with none in it, all four are
	 * "unselected".
	 */
	private String buildColorFilter(String content, ILPSearchItemAggregator ilpSearchItemAggregator)
	{
		String blockbookmarks = loadTemplate("templates/board/boardBlockBookmarkColorTemplate.html");
		String cssColor1State = ilpSearchItemAggregator.getExerciseSettingsFilter().getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_1) ? "selected" : "unselected";
		String cssColor2State = ilpSearchItemAggregator.getExerciseSettingsFilter().getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_2) ? "selected" : "unselected";
		String cssColor3State = ilpSearchItemAggregator.getExerciseSettingsFilter().getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_3) ? "selected" : "unselected";
		String cssColor4State = ilpSearchItemAggregator.getExerciseSettingsFilter().getShowColors().contains(ILPNote.AnnotationColor.ANNOTATION_COLOR_4) ? "selected" : "unselected";

		blockbookmarks = replaceText("${cssColor1State}", cssColor1State, blockbookmarks);
		blockbookmarks = replaceText("${cssColor2State}", cssColor2State, blockbookmarks);
		blockbookmarks = replaceText("${cssColor3State}", cssColor3State, blockbookmarks);
		blockbookmarks = replaceText("${cssColor4State}", cssColor4State, blockbookmarks);

		return replaceOrDefault(content, "${blockAnnotationColors}", blockbookmarks);
	}

	/**
	 * Fills the search field with the current search text, or fills the placeholder for
	 * filter.topic.searchtext instead when the text is null or blank. It then builds the
	 * single-selection match list inside this block so the filter's selected word is highlighted;
	 * a blank selected word is passed as "", which highlights nothing.
	 */
	private String buildSearchBlock(String content, ILPSearchItemAggregator ilpSearchItemAggregator, List<String> matchingResults)
	{
		String blocksearch = loadTemplate("templates/board/boardBlockSearchTemplate.html");

		String strSearchText = ilpSearchItemAggregator.getExerciseSettingsFilter().getSearchText();
		if (strSearchText != null && TextUtils.isNotBlankString(strSearchText))
		{
			blocksearch = replaceText("${searchtext}", strSearchText, blocksearch);
		}
		else
		{
			blocksearch = replacePlaceholder("filter.topic.searchtext", blocksearch);
		}

		String matchList = buildSingleMatchList(blocksearch, matchingResults, TextUtils.isNotBlankString(ilpSearchItemAggregator.getExerciseSettingsFilter().getSelectedWord())
				? ilpSearchItemAggregator.getExerciseSettingsFilter().getSelectedWord() : "");

		return replaceOrDefault(content, "${blockSearch}", matchList);
	}

	/**
	 * The three labels are always filled, but at most one radio placeholder gets "checked", picked
	 * by the filter's processed setting; a value that is none of the three constants checks none.
	 */
	private String buildProgressFilter(String content, ILPSearchItemAggregator ilpSearchItemAggregator)
	{
		String blockProgress = loadTemplate("templates/board/boardBlockExerciseProgressTemplate.html");

		blockProgress = replacePlaceholder("label.exercisesFilter.solved.all", blockProgress);
		blockProgress = replacePlaceholder("label.exercisesFilter.solved.solved", blockProgress);
		blockProgress = replacePlaceholder("label.exercisesFilter.solved.unsolved", blockProgress);

		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_ALL)
		{
			blockProgress = replaceText("${checkedAll}", "checked", blockProgress);
		}
		else
		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_SOLVED)
		{
			blockProgress = replaceText("${checkedSolved}", "checked", blockProgress);
		}
		else
		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getProcessed() == ILPExerciseSettingsFilter.ShowExerciseProcessed.SHOW_EXERCISE_PROCESSED_UNSOLVED)
		{
			blockProgress = replaceText("${checkedUnsolved}", "checked", blockProgress);
		}

		return replaceOrDefault(content, "${blockProgress}", blockProgress);
	}

	/**
	 * Each of the three rows is hidden with the CSS class gHidden when its localized label is
	 * blank.
	 */
	private String buildDifficultyFilter(String content, ILPSearchItemAggregator ilpSearchItemAggregator)
	{
		String blockDifficulty = loadTemplate("templates/board/boardBlockExerciseDifficultyTemplate.html");

		blockDifficulty = replacePlaceholder("label.exercisesFilter.difficulty.easy", blockDifficulty);
		blockDifficulty = replacePlaceholder("label.exercisesFilter.difficulty.moderate", blockDifficulty);
		blockDifficulty = replacePlaceholder("label.exercisesFilter.difficulty.difficult", blockDifficulty);

		// Rows without a translated label are hidden
		String easy = getLocalizedText("label.exercisesFilter.difficulty.easy");
		String moderate = getLocalizedText("label.exercisesFilter.difficulty.moderate");
		String difficult = getLocalizedText("label.exercisesFilter.difficulty.difficult");

		// Clearing ${checkedEasy} here removes the placeholder before the selection checks below,
		// so a hidden row can never be marked checked even if the filter contains that difficulty.
		if (TextUtils.isBlankString(easy))
		{
			blockDifficulty = replaceText("${hideRowEasy}", "gHidden", blockDifficulty);
			blockDifficulty = replaceText("${checkedEasy}", "", blockDifficulty);
		}
		if (TextUtils.isBlankString(moderate))
		{
			blockDifficulty = replaceText("${hideRowModerate}", "gHidden", blockDifficulty);
			blockDifficulty = replaceText("${checkedModerate}", "", blockDifficulty);
		}
		if (TextUtils.isBlankString(difficult))
		{
			blockDifficulty = replaceText("${hideRowDifficult}", "gHidden", blockDifficulty);
			blockDifficulty = replaceText("${checkedDifficult}", "", blockDifficulty);
		}

		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getExerciseDifficulty().contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_EASY))
		{
			blockDifficulty = replaceText("${checkedEasy}", "checked", blockDifficulty);
		}

		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getExerciseDifficulty().contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_MODERATE))
		{
			blockDifficulty = replaceText("${checkedModerate}", "checked", blockDifficulty);
		}

		// The HEAVY difficulty constant maps to the row labelled difficult.
		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getExerciseDifficulty().contains(ILPExercise.ExerciseDifficultyType.EXERCISE_DIFFICULTY_HEAVY))
		{
			blockDifficulty = replaceText("${checkedDifficult}", "checked", blockDifficulty);
		}

		return replaceOrDefault(content, "${blockDifficulty}", blockDifficulty);
	}

	/**
	 * Works like the progress filter with four radio options: at most one of all, wrong, almost
	 * and correct is checked, chosen by the filter's rating. The filled block goes into the
	 * ${blockDifficulty} slot of content.
	 */
	private String buildRatingFilter(String content, ILPSearchItemAggregator ilpSearchItemAggregator)
	{
		String blockDifficulty = loadTemplate("templates/board/boardBlockExerciseRatedTemplate.html");

		blockDifficulty = replacePlaceholder("label.exercisesFilter.rating.all", blockDifficulty);
		blockDifficulty = replacePlaceholder("label.exercisesFilter.rating.wrong", blockDifficulty);
		blockDifficulty = replacePlaceholder("label.exercisesFilter.rating.almost", blockDifficulty);
		blockDifficulty = replacePlaceholder("label.exercisesFilter.rating.correct", blockDifficulty);

		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALL)
		{
			blockDifficulty = replaceText("${checkedAll}", "checked", blockDifficulty);
		}
		else
		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG)
		{
			blockDifficulty = replaceText("${checkedWrong}", "checked", blockDifficulty);
		}
		else
		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST)
		{
			blockDifficulty = replaceText("${checkedAlmost}", "checked", blockDifficulty);
		}
		else
		if (ilpSearchItemAggregator.getExerciseSettingsFilter().getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT)
		{
			blockDifficulty = replaceText("${checkedCorrect}", "checked", blockDifficulty);
		}

		return replaceOrDefault(content, "${blockDifficulty}", blockDifficulty);
	}

	/**
	 * The category search field is shown only from 20 classifications up: a count of 19 hides it
	 * with gHidden, 20 keeps it visible.
	 */
	private String buildClassificationFilter(String content, ILPSearchItemAggregator ilpSearchItemAggregator, ILPIssueDef ilpIssueDef)
	{
		String blocksearch = loadTemplate("templates/board/boardBlockExerciseClassificationTemplate.html");

		if (ilpSearchItemAggregator.getAmountOfClassifications(ilpIssueDef) < 20)
		{
			blocksearch = replaceText("${hideClassificationSearch}", "gHidden", blocksearch);
		}

		blocksearch = replacePlaceholder("label.exercisesFilter.allCategories", blocksearch);

		String strSearchText = ilpSearchItemAggregator.getExerciseSettingsFilter().getClassificationSearchText();
		if (strSearchText != null && TextUtils.isNotBlankString(strSearchText))
		{
			blocksearch = replaceText("${searchtext}", strSearchText, blocksearch);
		}
		else
		{
			blocksearch = replacePlaceholder("filter.topic.searchtext", blocksearch);
		}

		// The match list is built from two empty lists, so its ${matchListItems} slot is filled
		// with an empty string and no category is highlighted here.
		String matchList = buildMultiMatchList(blocksearch, new ArrayList<String>(), new ArrayList<String>());

		return replaceOrDefault(content, "${blockSearch}", matchList);
	}

	/**
	 * The two options are checked independently: show-all-issues and bookmarked can both be
	 * checked, or neither.
	 */
	private String buildScopeFilter(String content, ILPSearchItemAggregator ilpSearchItemAggregator)
	{
		String blockSection = loadTemplate("templates/board/boardBlockScopeTemplate.html");

		String text = getLocalizedText("label.all.exercises.of.group");

		// The ${label.all.issues} placeholder takes the text of the key
		// label.all.exercises.of.group, so the placeholder name and the key differ.
		blockSection = replaceText("${label.all.issues}", text, blockSection);
		blockSection = replacePlaceholder("label.toolitem.bookmarks", blockSection);

		if (ilpSearchItemAggregator.getExerciseSettingsFilter().isShowAllIssues())
		{
			blockSection = replaceText("${checkedAllIssues}", "checked", blockSection);
		}

		if (ilpSearchItemAggregator.getExerciseSettingsFilter().isBookmarkedSelected())
		{
			blockSection = replaceText("${checkedBookmark}", "checked", blockSection);
		}

		return replaceOrDefault(content, "${blockSection}", blockSection);
	}
}
