/*
 * Builds a right-drawer menu whose entries the subclass supplies. On attach it takes the event bus
 * from the host context. onCreateView inflates the shared menu layout and then calls the subclass
 * hooks in a fixed order: build items, wire the list, subscribe, set up the buttons, load the
 * issue, then filter the items. Item clicks fire the item's close listener, which usually opens a
 * sub-menu. Sub-menus are added and removed through fragment transactions, with one 500 ms
 * debounce shared by show and hide. onDestroy unsubscribes and removes the current sub-menu.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.TabBarHolder;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.android.browser.TocHostFragment;
import ch.miretec.ilp.android.resources.AppResources.Layouts;
import ch.miretec.ilp.android.resources.AppResources.ViewIds;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class BaseMenuFragment extends Fragment {
	
	private static Logger log = Logger.getLogger(BaseMenuFragment.class);

	protected View rootView;
	protected ImageButton primaryButton;	
	protected ImageButton secondaryButton;
	
	/**
	 * Current issue: first set by loadCurrentIssue, then replaced by topicChanged or issueChanged
	 * events; subclasses read it when they filter their items.
	 */
	protected ILPIssueDef issue;
	protected ILPExercise.ExerciseGroup exerciseGroup;
	
	protected OptionAdapter adapter;
	protected EventBus eventBroker;
	protected EventListener eventListener;
	/**
	 * Every listener made by subscribeEvents is appended here, even when there is no bus, so
	 * unsubscribeEvents can drop them all in one call.
	 */
	protected List<EventListener> eventListeners = new ArrayList<EventListener>();
	
	protected ListView listView;	
	protected List<TopicMenu> menuItems = new ArrayList<TopicMenu>();	
	/**
	 * Last sub-menu added by showSubMenu; hideSubMenu clears it. lastTransactionTime holds the
	 * time in ms of the last show or hide that passed the debounce.
	 */
	private Fragment subMenuFragment;
	private long lastTransactionTime;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachEventBroker(activity);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attachEventBroker(context);
	}

	/**
	 * When the context is not a provider, eventBroker keeps its old value (null at first), and
	 * subscribeEvents later only logs a warning.
	 */
	private void attachEventBroker(Context context) {
		if (context instanceof EventBusProvider) {
			eventBroker = ((EventBusProvider)context).getEventBus();
		}
		else {
			log.error("Could not get event broker from activity, activity is not instance of EventBrokerInterface");
		}

	}
	
	@Override	
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {

		 rootView = inflater.inflate(Layouts.menu_options, null);
		 primaryButton = (ImageButton) rootView.findViewById(ViewIds.primary_button);
		 secondaryButton = (ImageButton) rootView.findViewById(ViewIds.secondary_button);		
		 
		 // createMenuItems must run before refreshMenuItems, and setupListView before it too,
		 // because refreshMenuItems fills menuItems and notifies the adapter. loadCurrentIssue
		 // also comes first so the filtering sees an issue.
		 createMenuItems();		 
		 setupListView();
		 subscribeEvents();
		 setupPrimaryButton();
		 setupSecondaryButton();
		 
		 loadCurrentIssue();		 
		 refreshMenuItems();
		 
		 TextView iconTitle = rootView.findViewById(ViewIds.menu_title);
		 iconTitle.setText(getTitle());
		 
		 return rootView;
	}

	/**
	 * Prefers the session's issue and falls back to the course settings; on SchemaException the
	 * issue stays null and is only logged.
	 */
	protected ILPIssueDef loadCurrentIssue() {
		issue = BookSession.getInstance().getIssue();
		if (issue == null) {
			try {
				issue = CourseSettings.getInstance().getCurrentIssue();
			} catch (SchemaException ex) {
				log.warn("Could not set current issue on Master Options Menu, reason: " + ex);
			}
		}
		return issue;
	}
	
	protected void setupListView() {
		listView = (ListView) rootView.findViewById(ViewIds.menu_list);
		
		adapter = new OptionAdapter(getActivity(), menuItems, "icons/phone/navNext_phone.png");
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Null or disabled entries ignore the click; enabled ones run their close listener
				// through notifyClose.
				TopicMenu topMenu = menuItems.get(position);
				if (topMenu != null && topMenu.isEnabled()) {
					topMenu.notifyClose();
				}
			}
		});
	}

	protected void subscribeEvents() {
		eventListener = new EventListener() {
			
			@Override
			public void onEvent(Event event) {				
				// The new issue comes from the "issue" value, or else from the topic's issue. The
				// menu is refilled only when that issue differs from the current one, so a
				// topicChanged event for another topic of the same issue changes nothing.
				if (event.getName().equals("topicChanged") || event.getName().equals("issueChanged")) {
					ILPTopic topic = (ILPTopic) event.getValue("topic");
					ILPIssueDef newIssue = (ILPIssueDef) event.getValue("issue");
					if (newIssue == null && topic != null) {
						newIssue = topic.getIssue();
					}

					if (newIssue != null && !newIssue.equals(BaseMenuFragment.this.issue)) {
						BaseMenuFragment.this.issue = newIssue;
						refreshMenuItems();
					}						
				}
				else if (event.getName().equals("loadExercises")) {
					// The group is stored before the try, so it is kept even if persisting fails.
					// A null group throws inside the try and is only logged.
					ILPExercise.ExerciseGroup group = (ILPExercise.ExerciseGroup) event.getValue("exerciseGroup");
					String courseId = (String) event.getValue("courseId");
					exerciseGroup = group;

					try {
						CourseSettings.getInstance().setExerciseGroupId(group.getCode(), courseId);
					} catch (Exception ex) {
						log.warn("Could not set new exercise group, reason: " + ex);
					}
				}
				else if (event.getName().equals("invalidateMenus")) {
					invalidateMenu();
				}
			}
		};
		
		// The listener is added to eventListeners whether or not the bus exists.
		if (eventBroker != null) {
			eventBroker.subscribe("topicChanged", eventListener);	
			eventBroker.subscribe("issueChanged", eventListener);
			eventBroker.subscribe("loadExercises", eventListener);
			eventBroker.subscribe("invalidateMenus", eventListener);
		}
		else {
			log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}
		
		eventListeners.add(eventListener);
	}

	/**
	 * Rebuilds the item objects first, then filters them again.
	 */
	public void invalidateMenu() {
		createMenuItems();
		refreshMenuItems();
	}
	
	protected abstract void createMenuItems();
	protected abstract void refreshMenuItems();
	protected abstract void setupPrimaryButton();
	protected abstract void setupSecondaryButton();
	protected String getTitle(){ return "";};
	
	protected final void closeRightMenu() {
		eventBroker.dispatchEmpty("closeRightMenu");
	}
	
	protected final void showSubMenu(Fragment submenuFragment) {		
		// Debounce: a call within 500 ms of the last accepted show or hide is dropped. For
		// example, a show at t=0 makes a hide at t=300 return early, while a hide at t=600 goes
		// ahead. The timestamp is set before the tag check, so a show rejected as a duplicate
		// still restarts the window.
		if ((System.currentTimeMillis() - lastTransactionTime) < 500) {
			return;
		}
		else {
			lastTransactionTime = System.currentTimeMillis(); 
		}
		
		try {
			FragmentManager fm = getFragmentManager();
			// The class simple name is the tag, so only one sub-menu of each class can be added at
			// a time.
			String tag = submenuFragment.getClass().getSimpleName();
			Fragment f = fm.findFragmentByTag(tag);
			if (f != null) {
				log.debug("Could not add submenu, fragment is already added");
				return;
			}
			
			subMenuFragment = submenuFragment;			
			FragmentTransaction ft = fm.beginTransaction();		
			ft.add(ViewIds.submenu_container, subMenuFragment, tag);
			ft.commit();
		}		
		catch (Exception ex) {
			log.warn("Could not add sub menu to right navigation drawer, reason: ", ex);
		}
	}
		
	protected final void hideSubMenu(Fragment submenu) {
		// A null sub-menu returns before the debounce, so it does not use up the 500 ms window.
		if (submenu == null) {
			return;
		}
		
		if ((System.currentTimeMillis() - lastTransactionTime) < 500) {
			return;
		}
		else {
			lastTransactionTime = System.currentTimeMillis(); 
		}
		
		try {
			FragmentManager fm = getFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(submenu);
			ft.commit();
			
			subMenuFragment = null;
		}
		catch (Exception ex) {
			log.warn("Could not remove sub menu to right navigation drawer, reason: ", ex);
		}
	}
	
	public void hideCurrentSubMenu() {
		hideSubMenu(subMenuFragment);
	}
	
	/**
	 * Unsubscribes first so no event reaches a dying fragment. The sub-menu removal goes through
	 * the same 500 ms check.
	 */
	public void onDestroy() {
		unsubscribeEvents();
		hideCurrentSubMenu();
		super.onDestroy();
	}
	
	/**
	 * Setting eventBroker to null makes repeated calls do nothing.
	 */
	public void unsubscribeEvents() {
		if (eventBroker != null) {			
			eventBroker.unsubscribeAll(eventListeners);
			eventBroker = null;
		}
	}
	
	protected Fragment getMasterFragment() {
		// Reads the environment's current holder as a TabBarHolder and returns its fragment.
		TabBarHolder master = (TabBarHolder) AppState.getInstance().getEnvironment().findCurrentHolder();
		return master.getFragment();
	}
	
	/**
	 * Returns null unless the master fragment is a TocHostFragment.
	 */
	protected  BaseWebFragment getEbookView() {
		Fragment master = getMasterFragment();
		if (master instanceof TocHostFragment) {
			return ((TocHostFragment)master).getVisibleFragment();
		}
		return null;
	}
	
	/**
	 * Returns null when there is no ebook web fragment, or when it shows a page of another kind (media,
	 * notes board).
	 */
	protected BaseBookPresenter getEbookModel() {
		BaseWebFragment frag = getEbookView();
		Object model = frag != null ? frag.createModel() : null;
		return model instanceof BaseBookPresenter ? (BaseBookPresenter) model : null;
	}
}
