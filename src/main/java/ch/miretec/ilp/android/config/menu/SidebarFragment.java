/*
 * Shows the sidebar list of tab holders taken from the app environment and keeps its highlighted
 * row in step with the active course. It also opens a log dialog for the Debug entry. The fragment
 * and its SidebarAdapter share one items list, which reloadItems empties and refills in place
 * before notifying the adapter. Event-bus messages drive reloads and selection changes; the
 * listener is subscribed in onCreateView, using the bus obtained in onAttach, and removed in
 * onDestroy. A click on a normal row activates that holder in the environment, highlights it and
 * publishes a title change and a request to close the left menu.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.res.AppResources;
import ch.miretec.ilp.android.base.TabBarHolder;
import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.android.base.event.EventBusProvider;
import ch.miretec.ilp.android.base.event.EventListener;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.navigation.ItemInfo;
import ch.miretec.ilp.settings.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SidebarFragment extends Fragment{

	private static final Logger log = Logger.getLogger(SidebarFragment.class);

	private View rootView;
	private ListView listView;
	private SidebarAdapter adapter;
	private List<TabBarHolder> items;

	/**
	 * Set only when the activity provides an event bus; it stays null otherwise, and onDestroy
	 * clears it after unsubscribing.
	 */
	protected EventBus eventBroker;
	/**
	 * Collects each listener created here so onDestroy can remove them in a single unsubscribeAll
	 * call.
	 */
	protected List<EventListener> subscriptions = new ArrayList<EventListener>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof EventBusProvider) {
			this.eventBroker = ((EventBusProvider)activity).getEventBus();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(AppResources.LayoutIds.sidebarLayout, null);

		subscribeEvents();

		setupList();

		loadLogo();

		return this.rootView;
	}

	/**
	 * Runs after onCreateView has created the list and adapter; items must be filled first because
	 * the selection is found by searching them.
	 */
	@Override
	public void onStart() {
		//~ Fill the list with the sidebar items
		reloadItems();

		//~ Set the selection
		restoreSelection();

		super.onStart();
	}

	private void restoreSelection() {
		Bundle args = getArguments();
		// Requires the fragment to have been created with arguments. With courses loaded, a row
		// matches when its description equals the course reference and its label equals the course
		// id; otherwise the row whose url is Portal is chosen. When no row matches, the previous
		// selection stays.
		if(args.getBoolean("hasCoursesLoaded")) {
			String courseId = args.getString("courseId");
			String courseReference = args.getString("courseReference");
			//~ Scan the list for the tab with this course
			for (TabBarHolder item : this.items) {
				if (item.getDescription() != null && item.getLabel() != null) {
					if (item.getDescription().equals(courseReference) && item.getLabel().equals(courseId)) {
						//~ Found it
						int itemIndex = this.items.indexOf(item);
						this.adapter.setSelectedPosition(itemIndex);
						// invalidateViews rebinds the visible rows so the adapter's new selected
						// position is drawn.
						this.listView.invalidateViews();
						break;
					}
				}
			}
		} else {
			//~ Show the portal as selected item
			for (TabBarHolder item : this.items) {
				if (item.getUrl().equals("Portal")) {
					int selectedItemIndex = this.items.indexOf(item);
					this.adapter.setSelectedPosition(selectedItemIndex);
					this.listView.invalidateViews();
					break;
				}
			}
		}
	}

	private void subscribeEvents() {
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				// Any event name other than the two handled here leaves the list unchanged.
				if (event.getName().equals("sidebarReload")) {
					//~ Reinitialize list an rebuild the icons
					reloadItems();
				} else if (event.getName().equals("tabActivated")) {
					String courseId = (String)event.getValue("courseId");
					String courseReference = (String)event.getValue("courseReference");
					//~ Scan the list for the tab with this course
					for (TabBarHolder item : items) {
						if (item.getDescription() != null && item.getLabel() != null) {
							// Same two-field match as restoreSelection, with the course id and
							// reference taken from the event's values instead of the arguments.
							if (item.getLabel().equals(courseId) && item.getDescription().equals(courseReference)) {
								//~ Found it
								int itemIndex = items.indexOf(item);
								adapter.setSelectedPosition(itemIndex);
								listView.invalidateViews();
								break;
							}
						}
					}
				}
			}
		};

		//~ Manage subscriptions
		if (this.eventBroker != null) {
			this.eventBroker.subscribe("tabActivated", listener);
			this.eventBroker.subscribe("sidebarReload", listener);
			this.eventBroker.subscribe("search", listener);
		} else {
			log.warn("Event broker null. Could not subscribe to events. Maybe a dangling object.");
		}

		// Recorded so onDestroy can pass it to unsubscribeAll.
		this.subscriptions.add(listener);
	}

	private void setupList() {
		// This instance is handed to the adapter below, and reloadItems refills it in place;
		// assigning a new list later would leave the adapter bound to the old one.
		this.items = new ArrayList<TabBarHolder>();

		//~ Create list and add adapter
		this.listView = (ListView)this.rootView.findViewById(AppResources.ViewIds.sidebarList);
		this.adapter = new SidebarAdapter(getActivity(), this.items);
		this.listView.setAdapter(this.adapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// A click on the position the list reports as selected does nothing.
				if (i == listView.getSelectedItemPosition()) {
					return;
				}

				TabBarHolder selectedTab = items.get(i);
				// The Debug entry only opens the log dialog; it is neither activated nor
				// highlighted.
				if (selectedTab.getUrl().equals("Debug")) {
					showLogDialog();
				} else {
					AppState.getInstance().getEnvironment().activateHolder(selectedTab);
					adapter.setSelectedPosition(i);
					listView.invalidateViews();

					Map<String, Object> payload = new HashMap<String, Object>();
					payload.put("title",selectedTab.getIconName());
					// Uses the bus set in onAttach; the payload carries the tab's icon name as the
					// new toolbar title.
					eventBroker.publish("toolbarTitleCahnged", payload);
					eventBroker.publishEmpty("closeLeftMenu");
				}
			}
		});
	}

	private void showLogDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(Html.fromHtml(ProgramInfo.getLogFileHtml()));
		builder.setTitle("Log");
		final Dialog dialog = builder.create();
		// The scroll is posted from onShow so it runs after the message view is laid out, leaving
		// the end of the log text in view.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				final TextView shownMessage = (TextView)dialog.findViewById(android.R.id.message);
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						shownMessage.scrollTo(0, shownMessage.getBottom());
					}
				});
			}
		});
		dialog.show();
		// The message view can be found only after show(), so its text size and the full-screen
		// window size are set afterward.
		final TextView message = (TextView)dialog.findViewById(android.R.id.message);
		message.setTextSize(10.0f);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	}

	//~ Clears the list and reloads all sidebar items by querying environment
	public void reloadItems() {

		//~ Clear list
		this.items.clear();

		//~ Rebuild list by taking items from Environment
		for (ItemInfo info : AppState.getInstance().getEnvironment().getHolders()) {
			// Each holder from the environment is cast, so every ItemInfo it returns must be a
			// TabBarHolder or a ClassCastException is thrown.
			TabBarHolder item = (TabBarHolder)info;
			this.items.add(item);
		}

		// The adapter notification is posted to the UI thread whichever thread called reloadItems.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void loadLogo() {
		ImageView logo = (ImageView)this.rootView.findViewById(AppResources.ViewIds.logo);
		// The logo is fetched as a generic image object and cast, so the key must resolve to a
		// Bitmap.
		logo.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("ILPView.image.mandant.logo").getImage());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unsubscribes only when a bus was found; clearing the field afterwards makes a repeated
		// call do nothing.
		if (this.eventBroker != null) {
			this.eventBroker.unsubscribeAll(this.subscriptions);
			this.eventBroker = null;
		}
	}
}
