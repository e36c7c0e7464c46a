/*
 * Builds the ebook drawer menu. createMenuItems makes each TopicMenu with a close listener. Most
 * listeners open a sub-menu through showSubMenu and publish masterViewChanged with a view id; the
 * rest publish ebookaction or closeRightMenu. refreshMenuItems rebuilds the visible list from an
 * app property, course feature flags, the issue's attributes and the topic on the visible ebook
 * page. onViewCreated can then click the exercises or resources entry automatically, as requested
 * by the arguments.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import ch.miretec.ilp.android.topic.TopicSummaryFragment;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.board.DashboardHandler;
import ch.miretec.ilp.board.TopicView;
import ch.miretec.ilp.book.authorization.LicenseManager.FeatureAccess;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.map.HashedMap;
import org.apache.log4j.Logger;

public class TocMenuFragment extends BaseMenuFragment {
	
	private static Logger log = Logger.getLogger(TocMenuFragment.class);
	
	/**
	 * Built once for each createMenuItems call. refreshMenuItems only picks which of them are
	 * listed, and onViewCreated finds them by identity with indexOf.
	 */
	private TopicMenu contentItem;
	private TopicMenu bookmarksItem;
	private TopicMenu notesItem;
	private TopicMenu markingsItem;
	private TopicMenu searchItem;
	private TopicMenu resourcesItem;
	private TopicMenu exercisesItem;
	private TopicMenu dashboardItem;	
	private TopicMenu addBookmarkItem;
	private TopicMenu removeBookmarkItem;
	private TopicMenu postItItem;
	private TopicMenu fontSizeItem;
	private TopicMenu markerColorsItem;
	private TopicMenu chapterItem;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Bundle args = getArguments();
		if (args == null) {
			return;
		}
		int pos = -1;
		// loadExercise wins over loadResources. If the chosen item was filtered out, indexOf
		// returns -1 and nothing is clicked.
		boolean openExercises = args.getBoolean("loadExercise");
		boolean openResources = args.getBoolean("loadResources");
		
		if (openExercises) {
			pos = menuItems.indexOf(exercisesItem);
		}
		else if (openResources) {
			pos = menuItems.indexOf(resourcesItem);
		}
		
		if (pos >= 0) {
			// A throwaway row view is made only to pass to performItemClick. The click goes
			// through the base listener, so a disabled exercises item (zero exercises) does not
			// open.
			View item = listView.getAdapter().getView(pos, null, null);
			listView.performItemClick(item, pos, 0);
		}
	}
	
	protected void createMenuItems() {
		// Sub-menu fragments are created once here and reused on every click; showSubMenu rejects
		// a click while a fragment of the same class is still added.
		final Fragment tocFragment = new TocFragment();
		contentItem = new TopicMenu("label.toolitem.content", "icons/phone/viewContent_phone.png", true, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				showSubMenu(tocFragment);
				
				Map<String, Object> data = new HashedMap(); 
				data.put("view", "MASTER_VIEW_TOC_ID");
				eventBroker.publish("masterViewChanged", data);
			}
		});
		
		final Fragment bookmarkFragment = new BookmarksMenuFragment();
		bookmarksItem = new TopicMenu("label.toolitem.bookmarks", "icons/phone/viewBookmarks_phone.png", true, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				showSubMenu(bookmarkFragment);
				
				Map<String, Object> data = new HashedMap(); 
				data.put("view", "MASTER_VIEW_BOOKMARKS_ID");
				eventBroker.publish("masterViewChanged", data);
			}
		});
		
		final Fragment notesFragment = new NotesFragment();
		notesItem = new TopicMenu("label.noteType.N", "icons/phone/viewNotes_phone.png", true, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				showSubMenu(notesFragment);
				
				Map<String, Object> data = new HashedMap(); 
				data.put("view", "MASTER_VIEW_NOTES_ID");
				eventBroker.publish("masterViewChanged", data);
			}
		});
		
		// Markings publishes the same notes view id as the notes item.
		Fragment markingsFragment = new MarkingsFragment();
		markingsItem = new TopicMenu("label.noteType.H", "icons/phone/viewMarkings_phone.png", true, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				showSubMenu(markingsFragment);
				
				Map<String, Object> data = new HashedMap(); 
				data.put("view", "MASTER_VIEW_NOTES_ID");
				eventBroker.publish("masterViewChanged", data);
			}
		});
		
		final SearchFragment searchFrag = new SearchFragment();
		searchItem = new TopicMenu("label.toolitem.search", "icons/phone/globalSearch_phone.png", true, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				showSubMenu(searchFrag);
				
				Map<String, Object> data = new HashedMap(); 
				data.put("view", "MASTER_VIEW_SEARCH_ID");
				eventBroker.publish("masterViewChanged", data);
			}
		});
		
		final Fragment resourcesFragment = new ResourceListFragment();
		resourcesItem = new TopicMenu("label.toolitem.resources", "icons/phone/viewMedia_phone.png", true, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				// Unlike the other view items, this one publishes before it shows the sub-menu.
				Map<String, Object> data = new HashedMap(); 
				data.put("view", "MASTER_VIEW_RESOURCES_ID");
				eventBroker.publish("masterViewChanged", data);
				
				showSubMenu(resourcesFragment);
			}
		});
		
		final Fragment exercisesFragment = new ExercisesFragment();
		exercisesItem = new TopicMenu("label.toolitem.exercises", "icons/phone/viewExercises_phone.png", true, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {				
				showSubMenu(exercisesFragment);
				
				Map<String, Object> data = new HashedMap(); 
				data.put("view", "MASTER_VIEW_EXERCISES_ID");
				eventBroker.publish("masterViewChanged", data);
			}
		});
		
		dashboardItem = new TopicMenu("label.dashboard", "icons/content/dashboard_off.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				
				Map<String, Object> data = new HashedMap(); 
				data.put("view", "MASTER_VIEW_TOC_ID");
				eventBroker.publish("masterViewChanged", data);
				
				// issue is non-null here, because refreshMenuItems lists this item only inside its
				// issue != null branch.
				AppState.getInstance().getEnvironment().showDashboard(issue.getCourse(), true);
				
				eventBroker.publishEmpty("closeRightMenu");
				
			}
		});
		
		addBookmarkItem = new TopicMenu("label.tooltip.bookmark", "icons/phone/addBookmark_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				// Add and remove both publish the same "bookmark" action; the following refresh
				// reads topic.isBookmarked again to decide which of the two is listed.
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("action", "bookmark");
				eventBroker.publish("ebookaction", data);
				
				refreshMenuItems();
			}
		});
		
		removeBookmarkItem = new TopicMenu("label.tooltip.bookmark.remove", "icons/phone/deleteBookmark_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("action", "bookmark");
				eventBroker.publish("ebookaction", data);
				
				refreshMenuItems();
			}
		});
		
		TopicMenu.CloseListener appearanceClickListener = new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				// A new IssueFragment is made on each click, carrying course reference, course id
				// and issue id. Because tags are class names, a second click is rejected while one
				// is shown.
				Fragment frag = new IssueFragment();
				
				Bundle bundle = new Bundle();
				bundle.putString("courseRef", issue.getCourse().getReference());
				bundle.putString("courseId", issue.getCourse().getCourseId());
				bundle.putString("issueId", issue.getIssueId());
				frag.setArguments(bundle);
				showSubMenu(frag);
			}
		};
		
		fontSizeItem = new TopicMenu("label.appearance.setup", "icons/phone/editFontsize_phone.png", true, appearanceClickListener);
		
		
		TopicMenu.CloseListener postItClickListener = new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				// Asks the ebook to add a note, then closes the drawer.
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("action", "note");
				eventBroker.publish("ebookaction", data);
				eventBroker.publishEmpty("closeRightMenu");
			}
		};
		
		postItItem = new TopicMenu("label.tooltip.postit", "icons/phone/viewNotes_phone.png", false, postItClickListener);
		
		TopicMenu.CloseListener markersClickListener = new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				Fragment frag = new MarkerColorsFragment();
				showSubMenu(frag);
			}
		};
		
		markerColorsItem = new TopicMenu("label.phone.ebook.menu.markerColors", "icons/phone/editMark_phone.png", true, markersClickListener);
		
		TopicMenu.CloseListener chapterClickListener = new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				Fragment frag = new ChapterListFragment();
				showSubMenu(frag);
			}
		};
		
		chapterItem = new TopicMenu("label.phone.ebook.menu.gotochapter", "icons/phone/viewContent_phone.png", true, chapterClickListener);
	}

	@Override
	protected void refreshMenuItems() {
		
		// Section headers are new TopicMenu instances on every refresh; only the stored items are
		// reused.
		menuItems.clear();
		
		boolean isDisabled = AppProperties.getInstance().getBoolean("ILPView.masterview.disabled", false);
		boolean hasAddNotes = CourseAccess.isFeatureEnabled(FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_ADD_NOTES);
		boolean hasFontSizeCtl = CourseAccess.isFeatureEnabled(FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_FONT_SIZE);
		boolean hasBookmarkCtl = CourseAccess.isFeatureEnabled(FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_BOOKMARK);
		boolean hasMarkerCtl = CourseAccess.isFeatureEnabled(FeatureAccess.FEATURE_ACCESS_TOOLBAR_SHOW_MARKER_SETTINGS);
		
		// With the master view disabled and no toolbar feature enabled, the list is left empty.
		if (isDisabled && !hasAddNotes && !hasFontSizeCtl && !hasBookmarkCtl && !hasMarkerCtl) {
			return;
		}
		
		ILPTopic topic = null;
		// A topic is taken only when the visible page is not a TopicSummaryFragment and its model
		// is a TopicView; that topic's issue replaces the field.
		if (!(getEbookView() instanceof TopicSummaryFragment)) {
			BaseBookPresenter ilpView = getEbookModel();
			if (ilpView instanceof TopicView) {
				topic = ((TopicView)ilpView).getTopic();
				if (topic != null && topic.getIssue() != null) {
					issue = topic.getIssue();
				}
			}
		}
		
		if (!isDisabled) {
			menuItems.add(new TopicMenu("label.phone.ebook.menu.overview"));
		}
		
		// apply rules & restrictions
		if (issue != null && !isDisabled) {			
			// Each attribute defaults to true except tocShowExercises, which defaults to false.
			// tocShowNotes controls both the notes and the markings items.
			if (issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowContent", true)) {
				menuItems.add(contentItem);
			}
			
			if (issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowBookmark", true)) {
				menuItems.add(bookmarksItem);
			}
			
			if (issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowNotes", true)) {
				menuItems.add(notesItem);
			}
			
			if (issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowNotes", true)) {
				menuItems.add(markingsItem);
			}
			
			if (issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowSearch", true)) {
				menuItems.add(searchItem);
			}
			
			if (CourseAccess.isFeatureEnabledForIssue(FeatureAccess.FEATURE_ACCESS_TOC_SHOW_RESOURCES, issue)) {
				menuItems.add(resourcesItem);
			}
			
			if (issue.attributeOrPropertyBooleanForKey_defaultValue("tocShowExercises", false)) {
				menuItems.add(exercisesItem);
				
				// set state
				try {
					// The item is enabled only when the count is above zero; on an exception it
					// keeps its previous enabled state.
					long count = BookRepository.getInstance().countExercisesInGroup(issue, ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY);
					if (count > 0) {
						exercisesItem.setEnabled(true);
					}
					else {
						exercisesItem.setEnabled(false);
					}
				} catch (Exception e) {
					log.warn("Could not count number of exercises, reason: " + e);
				}
			}
			
			if (DashboardHandler.hasDashboardWidgets(issue.getCourse())) {
				menuItems.add(dashboardItem);
			}
		}
		
		// The actions header appears when at least one toolbar flag is on.
		if (hasBookmarkCtl || hasMarkerCtl || hasFontSizeCtl || hasAddNotes) {
			menuItems.add(new TopicMenu("label.phone.ebook.menu.actions"));
		}		
		
		if (hasMarkerCtl) {			
			menuItems.add(markerColorsItem);
		}
		
		if (hasAddNotes) {
			menuItems.add(postItItem);
		}

		if (hasFontSizeCtl) {
			menuItems.add(fontSizeItem);
		}
		
		// The chapter item is shown under the add-notes flag.
		if (hasAddNotes) {
			menuItems.add(chapterItem);
		}
		
		// The bookmark toggle needs a topic. It lists remove when the topic is already bookmarked,
		// otherwise add.
		if (topic != null && hasBookmarkCtl) {
			boolean hasBookmark = topic.isBookmarked();
			if (hasBookmark) {
				menuItems.add(removeBookmarkItem);
			}
			else {
				menuItems.add(addBookmarkItem);
			}
		}
		
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void setupPrimaryButton() {
		Bitmap img  = (Bitmap) AppProperties.getInstance().getImage("icons/phone/mainContent_phone.png").getImage();;
		primaryButton.setImageBitmap(img);
		primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeRightMenu();
			}
		});
	}	

	@Override
	protected void setupSecondaryButton() {
		// hide secondary button directly
		secondaryButton.setVisibility(View.INVISIBLE);	
	}

	@Override
	public void onDestroy() {
		// super.onDestroy calls unsubscribeEvents again, which then does nothing because
		// eventBroker is already null, and it removes the current sub-menu.
		unsubscribeEvents();
		super.onDestroy();
	}
	

	/**
	 * The search text goes to a new SearchFragment as an argument. masterViewChanged is published
	 * even when showSubMenu drops the fragment because of the debounce or an existing
	 * SearchFragment.
	 */
	public void showSearch(String searchText) {	
		final Fragment f = new SearchFragment();
		Bundle args = new Bundle();
		args.putString("searchText", searchText);
		f.setArguments(args);
		
		showSubMenu(f);		
		
		Map<String, Object> data = new HashedMap(); 
		data.put("view", "MASTER_VIEW_SEARCH_ID");
		eventBroker.publish("masterViewChanged", data);
	}

	public void unsubscribeEvents() {
		if (eventBroker != null) {			
			eventBroker.unsubscribeAll(eventListeners);
			eventBroker = null;
		}		
	}

}
