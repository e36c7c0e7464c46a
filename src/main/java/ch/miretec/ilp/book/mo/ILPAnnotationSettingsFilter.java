/*
 * Holds which annotations a view should show (sets of colors, note types and content types, plus
 * flags for checked and unchecked, sharing direction and topics) and stores them as user defaults
 * through UserDefaults. The add and remove methods keep each of the three lists free of
 * duplicates, and the fill methods reuse the add methods when reading. saveSettings writes each
 * flag as a boolean and each list as a comma-separated string of codes. loadSettings reads them
 * back with per-key defaults and turns the strings back into list entries. The exercise-group
 * fields and showSharingAll are plain properties that neither method saves or loads.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.UserDefaults;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles the filter for annotation display.
 */
public class ILPAnnotationSettingsFilter extends ILPBaseSettingsFilter {

	/**
	 * Keys under which saveSettings and loadSettings keep each value; renaming one means
	 * loadSettings no longer reads what was stored under the old key.
	 */
	public static final String kUserSettingsShowAllIssues		= "annotation.filter.allIssues";
	public static final String kUserSettingsShowChecked			= "annotation.filter.checked";
	public static final String kUserSettingsShowColors			= "annotation.filter.colors";
	public static final String kUserSettingsShowNoteContentTypes= "annotation.filter.noteContentTypes";
	public static final String kUserSettingsShowNoteTypes		= "annotation.filter.noteTypes";
	public static final String kUserSettingsShowReceivedSharings= "annotation.filter.receivedSharings";
	public static final String kUserSettingsShowSendSharings	= "annotation.filter.sendSharings";	
	public static final String kUserSettingsShowTopics			= "annotation.filter.showTopics";
	public static final String kUserSettingsShowUnchecked		= "annotation.filter.unchecked";
	
	private static final String SETTINGS_PREFIX	= "annotation.filter.";

	/**
	 * These lists act as sets as long as they are filled through the add methods, which skip
	 * values already present, so each code then appears at most once in the serialized form.
	 */
	private List<ILPNote.AnnotationColor> showColors		= new ArrayList<ILPNote.AnnotationColor>();
	private List<ILPNote.NoteType> showNoteTypes			= new ArrayList<ILPNote.NoteType>();
	private List<ILPNote.ContentType> showContentTypes		= new ArrayList<ILPNote.ContentType>();	

	private boolean showChecked		;
	private boolean showUnchecked	;

	private boolean showReceived	;
	private boolean showShared		;
	private boolean showSharingAll	;
	private boolean showTopic		;
	
	/**
	 * Set and read only by callers; neither saveSettings nor loadSettings touches them.
	 */
	private List<ILPExercise.ExerciseGroup> availableExerciseGroups; 
	private ILPExercise.ExerciseGroup selectedExerciseGroup;	

	public void addColor(ILPNote.AnnotationColor color) {
		if (!showColors.contains(color))
			showColors.add(color);
	}

	public void removeColor(ILPNote.AnnotationColor color) {
		// Because the add methods skip duplicates, removing the first match clears the value
		// completely; an absent value is a no-op.
		if (showColors.contains(color))
			showColors.remove(color);
	}
	
	public void addNoteType(ILPNote.NoteType noteType) {
		if (!showNoteTypes.contains(noteType)) {
			showNoteTypes.add(noteType);
		}
	}
	
	public void removeNoteType(ILPNote.NoteType noteType) {
		if (showNoteTypes.contains(noteType)) {
			showNoteTypes.remove(noteType);
		}		
	}
	
	public void addContentType(ILPNote.ContentType contentType) {
		if (!showContentTypes.contains(contentType)) {
			showContentTypes.add(contentType);
		}				
	}

	public void removeContentType(ILPNote.ContentType contentType) {
		if (showContentTypes.contains(contentType)) {
			showContentTypes.remove(contentType);
		}						
	}

	/**
	 * Returns the live list rather than a copy, so changes a caller makes to it alter this filter
	 * and what saveSettings writes; the other list getters behave the same way.
	 */
	public List<ILPNote.NoteType> getShowNoteTypes() {
		return showNoteTypes;
	}

	public List<ILPNote.AnnotationColor> getShowColors() {
		return showColors;
	}

	/**
	 * Replaces the list reference, so later add and remove calls and saveSettings work on the list
	 * passed in; passing null makes those calls throw NullPointerException.
	 */
	public void setShowColors(List<ILPNote.AnnotationColor> showColors) {
		this.showColors = showColors;
	}

	public List<ILPExercise.ExerciseGroup> getAvailableExerciseGroups() {
		return availableExerciseGroups;
	}

	public void setAvailableExerciseGroups(
			List<ILPExercise.ExerciseGroup> availableExerciseGroups) {
		this.availableExerciseGroups = availableExerciseGroups;
	}

	public ILPExercise.ExerciseGroup getSelectedExerciseGroup() {
		return selectedExerciseGroup;
	}

	public void setSelectedExerciseGroup(
			ILPExercise.ExerciseGroup selectedExerciseGroup) {
		this.selectedExerciseGroup = selectedExerciseGroup;
	}

	/**
	 * Writes a comma after every code, so colors with codes 1 and 3 give "1,3," and an empty list
	 * gives the empty string.
	 */
	private String getShowColorsSerialized() {
		String showColorsSerialized="";
		for (Iterator<ILPNote.AnnotationColor> iterator = showColors.iterator(); iterator.hasNext();) {
			ILPNote.AnnotationColor aColor = iterator.next();
			showColorsSerialized = showColorsSerialized + ""+aColor.getCode()+",";
		}
		return showColorsSerialized;
	}

	private void fillColorsSerialized(String colors){
		// Null means no value was stored, so the four colors become the default selection; a saved
		// empty list comes back as the empty string, which is not null, and therefore loads as no
		// colors.
		if (colors == null) {
			colors = ""+ILPNote.AnnotationColor.ANNOTATION_COLOR_1.getCode()+","
					+ILPNote.AnnotationColor.ANNOTATION_COLOR_2.getCode()+","
					+ILPNote.AnnotationColor.ANNOTATION_COLOR_3.getCode()+","
					+ILPNote.AnnotationColor.ANNOTATION_COLOR_4.getCode();
		}

		// split drops trailing empty strings, so the trailing comma from getShowColorsSerialized
		// yields no extra part: "1,3," splits into "1" and "3".
		String[] parts = colors.split(",");
		for(int i = 0; i < parts.length; i++) {
			String aCode = parts[i];
			// Blank parts, such as those from ",,", are skipped, while a non-numeric part makes
			// Integer.parseInt throw NumberFormatException, which loadSettings does not catch.
			// Entries already in the list stay, since nothing clears it first.
			if (StringUtils.isNotBlank(aCode))
				this.addColor(ILPNote.AnnotationColor.get(Integer.parseInt(aCode)));
		}
	}

	private String getShowNoteTypesSerialized() {
		String noteTypes = "";
		for (Iterator<ILPNote.NoteType> iterator = showNoteTypes.iterator(); iterator.hasNext();) {
			ILPNote.NoteType type = iterator.next();
			noteTypes = noteTypes + ""+type.getCode()+",";
		}
		return noteTypes;
	}
	
	private void fillNoteTypesSerialized(String types) {
		// Default when nothing is stored: sidenotes and annotated images only.
		if (types == null) {
			types = ""+ILPNote.NoteType.NOTE_TYPE_SIDENOTE.getCode()+","
					 +ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode();
		}
		
		String[] parts = types.split(",");
		for(int i=0; i < parts.length; i++) {
			String aType = parts[i];
			// Unlike the color and content-type readers, this passes each code to NoteType.get as
			// a string instead of parsing it here.
			if (StringUtils.isNotBlank(aType))
				this.addNoteType(ILPNote.NoteType.get(aType));
		}					
	}
	
	private String getShowContentTypesSerialized() {
		String contentTypes = "";
		for (Iterator<ILPNote.ContentType> iterator = showContentTypes.iterator(); iterator.hasNext();) {
			ILPNote.ContentType contentType = iterator.next();
			contentTypes = contentTypes + ""+contentType.getCode()+",";
		}
		return contentTypes;								
	}
	
	private void fillContentTypesSerialized(String types) {
		// Default when nothing is stored: the four text content types listed below.
		if (types == null) {
			types =  ""+ILPNote.ContentType.CONTENT_TYPE_DRAWING_TEXT.getCode()+","
				  +	 ILPNote.ContentType.CONTENT_TYPE_LINK_TEXT.getCode()+","
				  +  ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT.getCode()+","
				  +  ILPNote.ContentType.CONTENT_TYPE_RICH_TEXT.getCode();
		}

		String[] parts = types.split(",");
		for(int i = 0; i < parts.length; i++) {
			String aContentType = parts[i];
			if (StringUtils.isNotBlank(aContentType))
				this.addContentType(ILPNote.ContentType.get(Integer.parseInt(aContentType)));
		}								
	}
	
	public void setShowNoteTypes(List<ILPNote.NoteType> showNoteTypes) {
		this.showNoteTypes = showNoteTypes;
	}

	public List<ILPNote.ContentType> getShowContentTypes() {
		return showContentTypes;
	}

	public void setShowContentTypes(List<ILPNote.ContentType> showContentTypes) {
		this.showContentTypes = showContentTypes;
	}	

	public boolean isShowChecked() {
		return showChecked;
	}

	public void setShowChecked(boolean showChecked) {
		this.showChecked = showChecked;
	}

	public boolean isShowUnchecked() {
		return showUnchecked;
	}

	public void setShowUnchecked(boolean showUnchecked) {
		this.showUnchecked = showUnchecked;
	}

	public boolean isShowReceived() {
		return showReceived;
	}

	public void setShowReceived(boolean value) {
		this.showReceived = value;
	}

	public boolean isShowShared() {
		return showShared;
	}

	public void setShowShared(boolean value) {
		this.showShared = value;
	}

	public boolean isShowSharingAll() {
		return showSharingAll;
	}

	public void setShowSharingAll(boolean value) {
		this.showSharingAll = value;
	}

	public boolean isShowTopics() {
		return showTopic;
	}

	public void setShowTopics(boolean value) {
		this.showTopic = value;
	}
	
	@Override
	public void saveSettings() {
		// showSharingAll has no key and is not written; showAllIssues is read through the
		// inherited getter.
		UserDefaults.getDefault().putBoolean(kUserSettingsShowSendSharings, isShowShared());
		UserDefaults.getDefault().putBoolean(kUserSettingsShowReceivedSharings, isShowReceived());
		UserDefaults.getDefault().putBoolean(kUserSettingsShowAllIssues, isShowAllIssues());
		UserDefaults.getDefault().putBoolean(kUserSettingsShowTopics, isShowTopics());
		UserDefaults.getDefault().putBoolean(kUserSettingsShowChecked, isShowChecked());
		UserDefaults.getDefault().putBoolean(kUserSettingsShowUnchecked, isShowUnchecked());		
		UserDefaults.getDefault().putString(kUserSettingsShowColors, this.getShowColorsSerialized());
		UserDefaults.getDefault().putString(kUserSettingsShowNoteTypes, this.getShowNoteTypesSerialized());
		UserDefaults.getDefault().putString(kUserSettingsShowNoteContentTypes, this.getShowContentTypesSerialized());
		// Called after all nine puts, so one save covers the whole filter state.
		UserDefaults.getDefault().save();
	}

	@Override
	public void loadSettings() {
		// The sharing and all-issues flags default to false, while topics, checked and unchecked
		// default to true, so a first run shows topics and both check states.
		setShowShared(UserDefaults.getDefault().getBoolean(kUserSettingsShowSendSharings, false));
		setShowReceived(UserDefaults.getDefault().getBoolean(kUserSettingsShowReceivedSharings, false));
		setShowAllIssues(UserDefaults.getDefault().getBoolean(kUserSettingsShowAllIssues, false));
		setShowTopics(UserDefaults.getDefault().getBoolean(kUserSettingsShowTopics, true));
		setShowChecked(UserDefaults.getDefault().getBoolean(kUserSettingsShowChecked, true));
		setShowUnchecked(UserDefaults.getDefault().getBoolean(kUserSettingsShowUnchecked, true));
		// The null default lets each fill method tell a missing key from a stored empty list and
		// apply its own default selection.
		fillColorsSerialized(UserDefaults.getDefault().getString(kUserSettingsShowColors, (String) null));
		fillNoteTypesSerialized(UserDefaults.getDefault().getString(kUserSettingsShowNoteTypes, (String) null));
		fillContentTypesSerialized(UserDefaults.getDefault().getString(kUserSettingsShowNoteContentTypes, (String) null));
	}

	@Override
	public String toString() {
		return "ILPAnnotationFilter [showColors=" + showColors
				+ ", showNoteTypes=" + showNoteTypes + ", showContentTypes="
				+ showContentTypes + ", showAllIssues=" + isShowAllIssues()
				+ ", showChecked=" + showChecked + ", showUnchecked="
				+ showUnchecked + ", showReceived=" + showReceived
				+ ", showShared=" + showShared + ", showSharingAll="
				+ showSharingAll + ", showTopic=" + showTopic
				+ ", showFullToc=" + showFullToc + "]";
	}	

}
