/*
 * Holds the choices that filter a topic list: read state, which shared topics to show and which
 * bookmark colors to show. It adds these to the base filter, and loading and saving are left
 * entirely to ILPBaseSettingsFilter. Defaults show all topics with an empty color list.
 */
package ch.miretec.ilp.book.mo;

import java.util.ArrayList;
import java.util.List;

public class ILPTopicSettingsFilter extends ILPBaseSettingsFilter {

	public static enum ShowTopicProcessed {
		SHOW_TOPIC_PROCESSED_ALL, SHOW_TOPIC_PROCESSED_READ, SHOW_TOPIC_PROCESSED_UNREAD
	};

	public static enum ShowUserTopicShared {
		SHOW_USER_TOPIC_SHARED_ALL, SHOW_USER_TOPIC_SHARED_OWN, SHOW_USER_TOPIC_SHARED_RECEIVED, SHOW_USER_TOPIC_SHARED_SENT
	};

	private ShowTopicProcessed showTopicProcessed = ShowTopicProcessed.SHOW_TOPIC_PROCESSED_ALL;
	private ShowUserTopicShared showUserTopicShared = ShowUserTopicShared.SHOW_USER_TOPIC_SHARED_ALL;
	/**
	 * addColor keeps this list free of duplicates, but setShowColors installs the given list as
	 * is.
	 */
	private List<ILPNote.AnnotationColor> showBookmarkColors = new ArrayList<ILPNote.AnnotationColor>();

	public void addColor(ILPNote.AnnotationColor color) {
		if (!showBookmarkColors.contains(color))
			showBookmarkColors.add(color);
	}

	public void removeColor(ILPNote.AnnotationColor color) {
		if (showBookmarkColors.contains(color))
			showBookmarkColors.remove(color);
	}

	/**
	 * Returns the live list, so callers that change it change this filter's state.
	 */
	public List<ILPNote.AnnotationColor> getShowColors() {
		return showBookmarkColors;
	}

	public void setShowColors(List<ILPNote.AnnotationColor> showBookmarkColors) {
		this.showBookmarkColors = showBookmarkColors;
	}

	public ShowTopicProcessed getProcessed() {
		return showTopicProcessed;
	}

	public void setProcessed(ShowTopicProcessed processed) {
		this.showTopicProcessed = processed;
	}

	public ShowUserTopicShared getUserTopicShared() {
		return showUserTopicShared;
	}

	public void setUserTopicShared(ShowUserTopicShared userTopicShared) {
		this.showUserTopicShared = userTopicShared;
	}

	/**
	 * Both overrides only call the base class, so the processed, sharing and color fields are
	 * handled only as far as ILPBaseSettingsFilter does so.
	 */
	@Override
	public void saveSettings() {
		super.saveSettings();
	}

	@Override
	public void loadSettings() {
		super.loadSettings();
	}

}
