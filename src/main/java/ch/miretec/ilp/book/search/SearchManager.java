package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.browser.StringScanner;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.g.TaskQueue;
import ch.miretec.ilp.book.course.BookConstants;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseSettingsFilter;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSearchItemAggregator;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchSettings.DataType;
import ch.miretec.ilp.book.search.SearchSettings.DisplayType;
import ch.miretec.ilp.book.search.SearchSettings.SelectionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Background search over one issue or a list of courses. Hits are queued as SearchHit items, and
 * consumers are signalled per batch of getMaxSize(). Every search loop runs only while isRunning()
 * is false, and reachedLimit sets that flag to end them.
 */
public class SearchManager extends TaskQueue<SearchHit> {
	private static Logger logger = Logger.getLogger(SearchManager.class);

	public static String SEARCH_TYPE = "EBOOK_SEARCH";

	private String searchText;
	private String searchId;
	/**
	 * Either issue or courses is used. searchIssue sets courses to null, searchCourses sets issue
	 * to null, and runSearch reads courses only when issue is null.
	 */
	private ILPIssueDef issue; // either this
	private boolean stopped;
	private boolean includeSpaces; // used in resource search to build context
	private ILPClassification classification;
	private ILPSearchItemAggregator aggregator;
	private SearchHit.SearchTarget target;
	private SearchSettings.DataType dataType = DataType.GLOBAL_SEARCH_DATA_TYPE_TEXT; // text is default
	private SelectionType selectionType = SelectionType.GLOBAL_SEARCH_SELECTION_TYPE_EQUAL;
	private DisplayType displayType = DisplayType.GLOBAL_SEARCH_DISPLAY_TYPE_TEXT;
	private int contextLength = 90;
	private int maxResults = Integer.MAX_VALUE;	
	private List<ILPCourseDef> courses = new ArrayList<ILPCourseDef>(); // or this is used

	public SearchManager() {
		super(1);
	}

	/**
	 * search an issue
	 * 
	 * @param searchText
	 * @param myIssue
	 */
	public void searchIssue(String searchText, ILPIssueDef myIssue) {
		// Stops the previous search and drops its hits before the fields it reads are replaced.
		shutdown();
		clear();
		this.searchText = searchText;
		this.issue = myIssue;
		this.courses = null;

		// The fields must be set before this call, because the queued task reads them.
		startSearch();
	}

	/**
	 * search all issues in course
	 * 
	 * @param searchText
	 * @param course
	 */
	public void searchCourse(String searchText, ILPCourseDef course) {
		List<ILPCourseDef> courses = new ArrayList<>();
		courses.add(course);
		searchCourses(searchText, courses);
	}

	/**
	 * search all issues in list of courses
	 * 
	 * @param searchText
	 * @param courses
	 */
	public void searchCourses(String searchText, List<ILPCourseDef> courses) {
		shutdown();
		clear();
		this.searchText = searchText;
		this.courses = courses;
		this.issue = null;

		startSearch();
	}
	
	/**
	 * Exceptions from the search are logged and not passed on.
	 */
	protected void startSearch() {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					runSearch();
				} catch (Exception e) {
					logger.error("Could not do BackgroundSearch", e);
				}
			}
		});

	}

	public void runSearch() throws SchemaException {
		
		String st = searchText;
		// Words for the AND and OR modes. The split is on single blanks, so "a  b" gives "a", "",
		// "b".
		String[] arr = st.split(" ");
		if (isRunning() || Thread.currentThread().isInterrupted()) {
			return;
		}
		// This stays 0, so each search call starts its own count at 0; the counts they return are
		// not kept here.
		int matches = 0;

		boolean found = false;
		// One pass per course, with i indexing courses. In issue mode the first pass breaks out
		// below. The loop also ends once reachedLimit has set the running flag.
		for (int i = 0; !isRunning(); i++) {
			Collection<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();

			if (issue != null) {
				
				issues.add(issue);
				
			} else if (courses.size() == i) {
				
				break;
			
			} else {
				
				// all issues of the current course
				ILPCourseDef course = courses.get(i);
				issues.addAll(BookRepository.getInstance().getIssuesOfCourse(course.getCourseId(), course.getReference()));
				
			}
			
			for (ILPIssueDef iss : issues) {
				try {
					// The search methods return true only when the result limit was hit; the
					// remaining issues are then skipped. An exception leaves found false.
					found = false;
					if (target == SearchHit.SearchTarget.SearchTargetTopic) {
						found = searchTopics(iss, st, arr, matches);
					} else if (target == SearchHit.SearchTarget.SearchTargetExercise) {
						found = searchExercises(iss, st, arr, matches);
					} else if (target == SearchHit.SearchTarget.SearchTargetNote) {
						found = searchNotes(iss, st, arr, matches);
					}
				} catch (Exception e) {
					logger.warn("Could not search in issue: " + iss + " with target: " + target, e);
				}
				
				if (found) {
					break;
				}
			}
			if (issue != null) {
				break; // only searching in this issue
			}
		}
		logger.debug("SearchManager found " + getItems().size() + " items with searchTest: " + searchText);
		// Also sent when the search was cut short by the limit.
		signalStop();
	}
	
	/**
	 * search in Note
	 * 
	 * @param iss
	 * @param st
	 * @param arr
	 * @param pos
	 * @return true if the result limit was reached
	 * @throws Exception
	 */
	private boolean searchNotes(ILPIssueDef iss, String st, String[] arr, int pos) throws Exception {

		Collection<ILPExercise> exList = iss.getExercises();
		Collection<ILPTopic> topList = iss.getTopics();
		Collection<ILPNote> notes = new ArrayList<ILPNote>();

		if (exList.isEmpty() && topList.isEmpty()) {
			return false;
		}

		// get exercise notes
		for (ILPExercise ex : exList) {
			// Annotated-image notes are left out of the text search.
			notes.addAll(BookRepository.getInstance().findExerciseNotesExcludingType(ex, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE));
		}

		// get topic notes
		for (ILPTopic top : topList) {
			notes.addAll(BookRepository.getInstance().findTopicNotesExcludingType(top, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE));
		}

		if (notes.isEmpty()) {
			return false;
		}

		for (ILPNote note : notes) {
			if (reachedLimit()) {
				return true;
			}
			if (note.getTitle() != null) {
				String titleText = HtmlText.toFormattedText(note.getTitle());
				// Title and text are scanned separately, so a word found in both gives two hits
				// with different locations.
				pos = addMatches(note.getPk(), st, arr, pos, titleText, SearchHit.SearchResultLocation.SearchResultLocationNoteTitle);
			}
			if (note.getText() != null) {
				String noteText = HtmlText.toFormattedText(note.getText());
				pos = addMatches(note.getPk(), st, arr, pos, noteText, SearchHit.SearchResultLocation.SearchResultLocationNoteText);
			}
		}

		return false;
	}

	/**
	 * search in Exercises of issue If user has written a answer for the
	 * question, searches in there too
	 * 
	 * @param iss
	 * @param st
	 * @param arr
	 * @param pos
	 * @return true if the result limit was reached
	 * @throws Exception
	 */
	private boolean searchExercises(ILPIssueDef iss, String st, String[] arr, int pos) throws Exception {
		// The filter is null when no aggregator is set.
		Collection<ILPExercise> exList = BookRepository.getInstance().findExercisesByFilter(iss, getExerciseFilter());
		if (exList.isEmpty()) {
			return false;
		}
			
		for (ILPExercise exercise : exList) {

			if (reachedLimit()) {
				return true;
			}
			
			String t = exercise.getPlainText();
			if (t != null) {
				pos = addMatches(exercise.getPk(), st, arr, pos, t, SearchHit.SearchResultLocation.SearchResultLocationExerciseText);
			}
			
			// add matches for exercisetypes like essay,shortanswer etc. we search in user answer
			if (exercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_ESSAY
					|| exercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_SHORTANSWER
					|| exercise.getExerciseType() == ILPExercise.ExerciseType.EXERCISE_TYPE_MATCH_KEYBOARD) {
				
				Collection<ILPQuestion> questions = exercise.getQuestions();
				
				for (ILPQuestion question : questions) {
					List<ILPAnswer> answers = question.getUserAnswers();
					for (ILPAnswer answerList : answers) {
						String userAnswerText = answerList.getText();
						if (userAnswerText != null) {
							String text = HtmlText.toFormattedText(userAnswerText);
							pos = addMatches(answerList.getPk(), st, arr, pos, text, SearchHit.SearchResultLocation.SearchResultLocationAnswerUserText);
						}
						
					}
					answers = question.getSharedAnswers(); 
					for (ILPAnswer answerList : answers) {
						String userAnswerText = answerList.getText();
						if (userAnswerText != null) {
							String text = HtmlText.toFormattedText(userAnswerText);
							pos = addMatches(answerList.getPk(), st, arr, pos, text, SearchHit.SearchResultLocation.SearchResultLocationAnswerSharedText);
						}
					}					
				}
			} 
		}
		return false;
	}

	/**
	 * search in content/PlainData of topic
	 * 
	 * @param iss
	 * @param st
	 * @param arr
	 * @param pos
	 * @return true if the result limit was reached
	 * @throws Exception
	 */
	private boolean searchTopics(ILPIssueDef iss, String st, String[] arr, int pos) throws Exception {
		// An aggregator must be set before topics are searched.
		List<ILPTopic> topics = BookRepository.getInstance().getFilteredTopics(iss, aggregator.getTopicSettingsFilter());

		if (topics == null) {
			logger.warn("No topics found in searchInEbook using issue: " + iss);
			return false;
		}
		
		for (ILPTopic topic : topics) {
			if (topic.isAliasTopic()) {
				continue;
			}
			// A topic loaded without its issue is refreshed before use.
			if (topic.getIssue() == null) {
				PersistenceManager.getInstance().getTopicDao().refresh(topic);
			}
			if (reachedLimit()) {
				return true;
			}
			
			if (classification != null) { // allow search only in topics with same classification
				if (CollectionUtils.isEmpty(topic.getClassifications()) 
						|| !topic.hasClassification(classification)) {
					continue;
				}
			}
			
			ILPResource res = topic.getResource();
			if (res == null) {
				// A missing resource may only be unloaded, so one refresh is tried before the
				// topic is skipped.
				PersistenceManager.getInstance().getTopicDao().refresh(topic);
				res = topic.getResource();
				if ( res == null) {
					continue;
				}
			}

			StringBuffer totalResourceBuffer = null;

			if (dataType == DataType.GLOBAL_SEARCH_DATA_TYPE_TEXT) {
				boolean titleInResource = AppProperties.getInstance()
						.getBoolean(BookConstants.TEXT_RESOURCES_CONTAIN_TITLE_PROPERTY, false);
				//For user Topics, search should be performed in the title as well regardless of the above property
				if (titleInResource && !topic.isUserTopic()) {

					totalResourceBuffer = new StringBuffer(
							(res.getPlainData() != null) ? res.getPlainData().length : 100);
				} else {
					totalResourceBuffer = new StringBuffer(
							((res.getPlainData() != null) ? res.getPlainData().length : 0) + topic.getTitle().length() + 2);
					// a blank separates the title from the text
					totalResourceBuffer.append(topic.getTitle()).append(" ");
				}
				totalResourceBuffer.append(res.getPlainDataString());
			} else if (dataType == DataType.GLOBAL_SEARCH_DATA_TYPE_TITLE) {
				totalResourceBuffer = new StringBuffer(topic.getTitle());
			}
			pos = addMatches(topic.getPk(), st, arr, pos, totalResourceBuffer.toString(), SearchHit.SearchResultLocation.SearchResultLocationTopicText);

		}
		return false;
	}

	/**
	 * Scans one text and adds a hit per match, returning the updated count pos. Each hit covers
	 * its whole snippet: scanning resumes at the snippet end, and later occurrences inside it are
	 * counted in cntCtx instead of becoming hits. An empty search string (filter only) adds hits
	 * without matching.
	 */
	private int addMatches(int pk, String st, String[] arr, int pos, String htmlTitle, SearchHit.SearchResultLocation location) {

		StringScanner titleScanner = new StringScanner(htmlTitle);
		titleScanner.setCaseSensitive(false);
		String caseSensitiveSearchString = st;
		int matchOffset = 0;
		boolean found = false;
		while (!titleScanner.isAtEnd() && !isRunning()) {
			if (reachedLimit()) {
				return pos;
			}
			if (StringUtils.isEmpty(caseSensitiveSearchString)) { // no search string (just filter) -
														  // add dummy item
				found = true;
			} else if (selectionType != SelectionType.GLOBAL_SEARCH_SELECTION_TYPE_EQUAL) {
				// fuzzy search
				int p0 = titleScanner.getPosition();
				String searchWord = null;
				int oldPos = Integer.MAX_VALUE;
				for (String currentSearchString : arr) {
					boolean b = titleScanner.scanString(currentSearchString, null);
					// A match at the current position, or one found after skipping ahead to the
					// next occurrence.
					found = b || (titleScanner.scanUpToString(currentSearchString, null) && titleScanner.scanString(currentSearchString, null));
					if (!found && selectionType == SelectionType.GLOBAL_SEARCH_SELECTION_TYPE_AND) {
						searchWord = null;
						break;
					}

					// Keeps the word whose match leaves the scanner at the smallest position,
					// which is the earliest hit among the words. In AND mode, one missing word
					// ends the scan of this text.
					if (found && titleScanner.getPosition() < oldPos) {
						oldPos = titleScanner.getPosition();
						searchWord = currentSearchString;
					}
					// Every word is tried from the same start.
					titleScanner.setPosition(p0);
				}
				if (searchWord != null) {
					titleScanner.setPosition(oldPos);
					caseSensitiveSearchString = searchWord;
					found = true;
				}
			} else {
				found = titleScanner.scanString(caseSensitiveSearchString, null)
						|| (titleScanner.scanUpToString(caseSensitiveSearchString, null) && titleScanner.scanString(caseSensitiveSearchString, null));
			}
			if (!found) {
				break;
			}
			int position = titleScanner.getPosition();
			Snippet snippet = buildSnippet(htmlTitle, position);
			titleScanner.setPosition(snippet.getEnd());
			// occurrences of the search string within the snippet
			int cntCtx = snippet.getText().toLowerCase().split(Pattern.quote(caseSensitiveSearchString.toLowerCase())).length - 1;
			String word = extractWord(htmlTitle, caseSensitiveSearchString, position, arr.length);
			SearchHit searchHit = new SearchHit(caseSensitiveSearchString, position, snippet.getText(), matchOffset, cntCtx, pk, location, word);
			// Counts occurrences in earlier snippets of this text; with counts 2 and 3, the first
			// two hits get offsets 0 and 2.
			matchOffset += cntCtx;
			
			if (!isRunning()) {
				add(searchHit);
				pos++;
			}
			// Consumers are signalled after every full batch, e.g. at 20 and 40 hits for a batch
			// size of 20.
			if (!isRunning() && pos % getMaxSize() == 0) {
				signalStart();
			}
			if (stopped) {
				break;
			}
		}// end while
		// Signals again when the last hit of this text exactly filled a batch.
		if (pos > 0 && pos % getMaxSize() == 0) {
			signalStart();
		}

		return pos;
	}

	// If a Steinerei was searched and titleText contains Steinereien, extract this word for display in the title of the context line.
	// A word in this context is bordered by a blank or a special character like .,:"!?
	private String extractWord(String titleText, String st, int pos, int arrSize) {
		
		int cntBlanks = 0;
		String delimiters = " .,:;!?\\()\"/-{}[]=\u2022";
		// When the search starts with a digit, '.' and '-' stay inside the word, so "3.5" or "1-2"
		// is returned whole.
		if (Character.isDigit(st.charAt(0))) {
			delimiters = " ,:;!?\\()\"/{}[]=\u2022";
		} 
		
		// Walks back from pos - 1 until arrSize delimiters are passed, so an n-word search takes
		// in n words before pos. It then walks forward to the next delimiter. With pos 0, or on
		// any index error, the result is "".
		int start = pos - 1;
		int end = pos;
		try {
			do {
				if (delimiters.contains("" + titleText.charAt(start))) {
					cntBlanks++;
				}
				if (start == 0) {
					break;
				}
				if (cntBlanks == arrSize) {
					start++;
					break;
				}
				start--;
			} while (true);
			
			while (end < titleText.length()) {
				if (delimiters.contains("" + titleText.charAt(end))) {
					break;
				}
				end++;
			}
			
			return titleText.subSequence(start, end).toString().trim();
		} catch (Exception e) {
			logger.error("Could not get plaintext word from search result.");
		}
		return "";
	}

	/**
	 * Once the limit is hit, this sets the running flag, so every loop checking isRunning() ends
	 * and later calls keep returning true. The limit counts as reached once size() reaches
	 * maxResults; a thread interrupt counts as reaching it too.
	 */
	private boolean reachedLimit() {
		if (isRunning() || size() >= maxResults || Thread.currentThread().isInterrupted()) {
			setRunning(true);
			return true;
		}
		return false;
	}

	/**
	 * Example with contextLength 90 and startIndex 100: p1 = 99 and p0 = 54. p1 moves back to the
	 * nearest delimiter above 54, or to 54 itself, and the snippet starts one char later. The end
	 * p2 = 145 is extended by at most 20 chars to just past the next delimiter. Returns the text
	 * plus "..." with p2 as its end; the text is empty when the range is empty.
	 */
	private Snippet buildSnippet(String text, int startIndex) {
		int p0, p1, p2;
		p1 = Math.max(0, startIndex - 1);

		// find beginning of snippet.
		p0 = Math.max(1, p1 - contextLength / 2);

		// snap context beginning to begin of sentence/word.
		String chars = ".:!;?)-";
		// With includeSpaces, blanks are not snap points, so the start moves back to a punctuation
		// mark instead.
		if (! includeSpaces) {
			chars += " ";
		}
		while (p1 > p0 && -1 == chars.indexOf(text.charAt(p1))) {
			p1--;
		}
		p1++;

		p2 = Math.min(text.length(), startIndex + contextLength / 2);
		int maxlen = Math.min(p2 + 20, text.length());
		// extend the end up to and including the next word or sentence delimiter
		while (p2 < maxlen) {
			char c = text.charAt(p2);
			p2++;
			if (-1 != " .,:!;?".indexOf(c)) {
				break;
			}
		}
		if (p1 <= p2) {
			return new Snippet(text.substring(p1, p2) + "...", p2);
		}
		logger.warn("invalid pos");
		return null;
	}

	public void setSearchId(String searchId) {
		this.searchId = searchId;
	}

	public void setContextLength(int length) {
		this.contextLength = length;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	
	public void setTarget(SearchHit.SearchTarget targ) {
		this.target = targ;

	}
	
	public void setIncludeSpaces(boolean spaces) {
		this.includeSpaces = spaces;

	}
	
	public void setAggregator(ILPSearchItemAggregator aggregator) {
		this.aggregator = aggregator;
	}
	
	public ILPExerciseSettingsFilter getExerciseFilter() {
		if (aggregator != null) {
			return aggregator.getExerciseSettingsFilter();
		}
		return null;
	}
}
