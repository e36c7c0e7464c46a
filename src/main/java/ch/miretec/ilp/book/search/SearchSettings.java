/*
 * Holds the options for a global search: the text, the courses to search, a filter, a
 * classification, and three enum choices for selection, data and display. Each enum maps its
 * lowercase string value back to a constant through a static lookup map and falls back to its
 * UNDEFINED constant for any unknown value. Courses are resolved lazily on the first getCourses
 * call and then cached in the field.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SearchSettings {

	private static Logger logger = Logger.getLogger(SearchSettings.class);

	public enum DisplayType {
		GLOBAL_SEARCH_DISPLAY_TYPE_UNDEFINED("undefined"), 
		GLOBAL_SEARCH_DISPLAY_TYPE_TITLE("title"), 
		GLOBAL_SEARCH_DISPLAY_TYPE_TEXT("text");

		private String value;

		private final static Map<String, DisplayType> lookup = new HashMap<String, DisplayType>();

		DisplayType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		static {
			// This runs once the constants are built; lookup is declared before this block, so the
			// map already exists when it is filled.
			for (DisplayType t : EnumSet.allOf(DisplayType.class))
				lookup.put(t.getValue(), t);
		}

		/**
		 * Keys match exactly, so "Text" or null find nothing and give
		 * GLOBAL_SEARCH_DISPLAY_TYPE_UNDEFINED; HashMap.get accepts a null key and returns null
		 * here.
		 */
		public static DisplayType fromValue(String value) {
			DisplayType ret = lookup.get(value);
			if (ret == null) {
				ret = GLOBAL_SEARCH_DISPLAY_TYPE_UNDEFINED;
			}
			return ret;
		}
	}
	
	public enum DataType {
		GLOBAL_SEARCH_DATA_TYPE_UNDEFINED("undefined"), 
		GLOBAL_SEARCH_DATA_TYPE_TITLE("title"), 
		GLOBAL_SEARCH_DATA_TYPE_TEXT("text");


		private String value;

		private final static Map<String, DataType> lookup = new HashMap<String, DataType>();

		DataType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		static {
			for (DataType t : EnumSet.allOf(DataType.class))
				lookup.put(t.getValue(), t);
		}

		/**
		 * Same fallback rule as DisplayType: any string other than "undefined", "title" or "text"
		 * gives GLOBAL_SEARCH_DATA_TYPE_UNDEFINED.
		 */
		public static DataType fromValue(String value) {
			DataType ret = lookup.get(value);
			if (ret == null) {
				ret = GLOBAL_SEARCH_DATA_TYPE_UNDEFINED;
			}
			return ret;
		}
		
	}

	public enum SelectionType {
		GLOBAL_SEARCH_SELECTION_TYPE_UNDEFINED("undefined"), 
		GLOBAL_SEARCH_SELECTION_TYPE_OR("or"), 
		GLOBAL_SEARCH_SELECTION_TYPE_AND("and"), 
		GLOBAL_SEARCH_SELECTION_TYPE_EQUAL("equal");

		private String value;

		private final static Map<String, SelectionType> lookup = new HashMap<String, SelectionType>();

		SelectionType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		static {
			for (SelectionType t : EnumSet.allOf(SelectionType.class))
				lookup.put(t.getValue(), t);
		}

		/**
		 * "equal" is the only value mapping to the exact-phrase mode; anything unmatched, such as
		 * "AND", becomes GLOBAL_SEARCH_SELECTION_TYPE_UNDEFINED.
		 */
		public static SelectionType fromValue(String value) {
			SelectionType ret = lookup.get(value);
			if (ret == null) {
				ret = GLOBAL_SEARCH_SELECTION_TYPE_UNDEFINED;
			}
			return ret;
		}
	}

	protected String searchText;
	protected List<ILPCourseDef> courses;
	protected String coursePks;
	private String filter;
	private SelectionType selectionType;
	private DataType dataType;
	private DisplayType displayType;
	private ILPClassification classification;

	/**
	 * No repository access happens here; courses stays null until getCourses is called, and the
	 * setters accept null enums without checks.
	 */
	public SearchSettings(String searchText, String coursePks,
			String filter, ILPClassification classification,
			SelectionType selectionType, DataType dataType,
			DisplayType displayType) {
		this.searchText = searchText;
		this.coursePks = coursePks;
		setFilter(filter);
		setClassification(classification);
		setSelectionType(selectionType);
		setDataType(dataType);
		setDisplayType(displayType);
	}

	/**
	 * A non-null cached list is returned without a new query. If findCourses throws
	 * SchemaException, or a lookup yields null, the field stays null, null is returned, and the
	 * next call queries again.
	 */
	public List<ILPCourseDef> getCourses() {
		if (courses != null) {
			return courses;
		}
		
		// A blank coursePks string, meaning null, empty or whitespace only, selects all courses
		// instead of a subset.
		if (StringUtils.isNotBlank(coursePks)) {
			courses = BookRepository.getInstance().findCoursesByPks(
					coursePks);
		} else {
			try {
				courses = BookRepository.getInstance().findCourses();
			} catch (SchemaException e) {
				logger.warn("Could not fetchCoursesHavingTopics, reason: " + e);
			}
		}
		return courses;
	}
	
	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public SelectionType getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(SelectionType selectionType) {
		this.selectionType = selectionType;
	}

	public DisplayType getDisplayType() {
		return displayType;
	}

	public void setDisplayType(DisplayType displayType) {
		this.displayType = displayType;
	}

	public ILPClassification getClassification() {
		return classification;
	}

	public void setClassification(ILPClassification classification) {
		this.classification = classification;
	}
	

}
