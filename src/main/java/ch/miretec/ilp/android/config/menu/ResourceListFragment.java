/*
 * Lists the media resource types of the current issue (topic images, exercise images, videos,
 * audios, documents) between an overview label and an actions label, followed by a chapter entry.
 * A MediaResources object filled in onCreate decides which types appear (hasOption) and which are
 * enabled (isOptionAvailable). Choosing a type fetches its MediaOption and asks the
 * ResourceDetailViewController to load that option's groups and references; that controller comes
 * from the page visible in the master TocHostFragment. Once the view exists, onViewCreated clicks
 * the first enabled entry from index 1 on, so one type opens right away. The chapter entry and the
 * options button open further submenus.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.browser.TocHostFragment;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.board.ResourceDetailViewController;
import ch.miretec.ilp.board.render.WebPage;
import ch.miretec.ilp.book.mo.ILPResource.MediaType;
import ch.miretec.ilp.navigation.MediaResources;

import org.apache.log4j.Logger;

public class ResourceListFragment extends BaseMenuFragment {
	private static Logger log = Logger.getLogger(ResourceListFragment.class);

	/**
	 * Created in the constructor, so it exists before onCreate fills it.
	 */
	private MediaResources resourceTypes;
	/**
	 * May stay null until a list click finds it, and every type action skips loading while it is
	 * null.
	 */
	private ResourceDetailViewController topicController;

	private TopicMenu topicsItem;
	private TopicMenu exercisesItem;
	private TopicMenu videosItem;
	private TopicMenu audiosItem;
	private TopicMenu documentsItem;
	private TopicMenu chapterItem;

	public ResourceListFragment() {
		this.resourceTypes = new MediaResources();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// The issue is set and loaded before initOptions. All three run in onCreate, so the
		// options are ready when onCreateView calls refreshMenuItems.
		this.resourceTypes.setIssue( this.loadCurrentIssue() );
		this.resourceTypes.load( this.loadCurrentIssue() );
		this.resourceTypes.initOptions();

		try {
			// A failed lookup, or a presenter of another type, is only logged. The click handler
			// tries the lookup again later.
			this.topicController=(ResourceDetailViewController)findTopicController();
		} catch (Exception e) {
			log.warn( "Could not create topic action list, reason: "+e );
		}
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		this.rootView = inflater.inflate(R.layout.resource_list, null);

		this.primaryButton = (ImageButton) this.rootView.findViewById( R.id.primaryButton);
		this.secondaryButton = (ImageButton) this.rootView.findViewById( R.id.secondaryButton);

		// Order matters here. The items must exist before refreshMenuItems adds them, and the list
		// view must be set up before refreshMenuItems calls invalidateViews on it.
		this.createMenuItems();
		this.setupListView();
		this.setupPrimaryButton();
		this.loadCurrentIssue();
		this.refreshMenuItems();
		TextView title = (TextView) this.rootView.findViewById( R.id.title);
		title.setText( this.getTitle() );

		return this.rootView;
	}

	/**
	 * The list's first element should always be "resource type overview".
	 */
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		/**
		 * Open first resource type; skip resourceTypeOverview
		 */
		for ( int i=1; i<this.menuItems.size(); i++ ) {
			// Disabled entries are skipped. For example, with items [overview, videos, documents,
			// actions, chapter] and videos unavailable, the click goes to documents at position 2.
			if ( !this.menuItems.get(i).isEnabled() ) continue;
			try {
				// The click is reported for the first enabled item, with its view, position and id.
				this.listView.performItemClick( this.listView.getAdapter().getView(i, null, null ), i, this.listView.getItemIdAtPosition(i) );
			}
			catch( Exception e ) {
				log.warn( "Could not open first resource type in list programmatically, reason: "+e );
			}
			// After the first click attempt, successful or not, the method returns.
			// super.onViewCreated therefore runs only when no enabled entry exists from index 1
			// on.
			return;
		}
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Single-choice list; a click runs the item's action and selects items that are not closable.
	 */
	@Override
	protected void setupListView() {
		super.setupListView();
		// Single choice mode keeps one row checked, and the click handler moves that check to
		// non-closable entries.
		this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id ) {
				// The entry is taken from menuItems by position, so the list and the adapter must
				// stay in step.
				TopicMenu action = menuItems.get(position);
				// the resource view the menu switched the master to is shown only once the drawer's submenu is in
				if ( topicController == null ) {
					topicController = (ResourceDetailViewController)findTopicController();
				}
				if ( action != null ) {
					// The entry's action runs first; the selection is changed only afterwards.
					action.notifyClose();

					// Closable entries run their action without taking the selection. The others
					// are selected only if the list is not already on that position.
					if ( !action.isClosable() && listView.getSelectedItemPosition()!=position ) {
						listView.setSelection(position);
					}
				}
			}
		});
	}

	@Override
	protected void createMenuItems() {
		// Base list setup already runs here, before the items exist. onCreateView calls
		// setupListView afterwards, which runs it again and installs this class's click handler.
		super.setupListView();
		this.topicsItem = new TopicMenu( "tooltip.resources.images.topics", "icons/phone/resource_topic_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				// The five type actions differ only in their MediaType. Each loads that option's
				// groups and references for the current issue, passing the flags true and false.
				MediaResources.MediaOption option = resourceTypes.getOption( MediaType.IMAGE_TOPIC);
				if ( topicController != null ) topicController.loadResources( issue, option.getGroups(), option.getReferences(), true, false );
			}
		});
		this.exercisesItem = new TopicMenu( "tooltip.resources.images.exercises", "icons/phone/resource_exercise_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				MediaResources.MediaOption option = resourceTypes.getOption( MediaType.IMAGE_EXERCISE);
				if ( topicController != null ) topicController.loadResources( issue, option.getGroups(), option.getReferences(), true, false );
			}
		});
		this.videosItem = new TopicMenu( "tooltip.resources.videos", "icons/phone/resource_video_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				MediaResources.MediaOption option = resourceTypes.getOption( MediaType.VIDEO);
				if ( topicController != null ) topicController.loadResources( issue, option.getGroups(), option.getReferences(), true, false );
			}
		});
		this.audiosItem = new TopicMenu( "tooltip.resources.audios", "icons/phone/resource_audio_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				MediaResources.MediaOption option = resourceTypes.getOption( MediaType.AUDIO);
				if ( topicController != null ) topicController.loadResources( issue, option.getGroups(), option.getReferences(), true, false );
			}
		});
		this.documentsItem = new TopicMenu( "tooltip.resources.documents", "icons/phone/resource_document_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				MediaResources.MediaOption option = resourceTypes.getOption( MediaType.DOCUMENT);
				if ( topicController != null ) topicController.loadResources( issue, option.getGroups(), option.getReferences(), true, false );
			}
		});
		// Unlike the type actions, the chapter entry opens a ChapterListFragment as a submenu.
		TopicMenu.CloseListener chapterAction = new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				ChapterListFragment chapterList = new ChapterListFragment();
				showSubMenu(chapterList);
			}
		};
		this.chapterItem = new TopicMenu( "label.phone.ebook.menu.gotochapter", "icons/phone/viewContent_phone.png", true, chapterAction );
	}

	@Override
	protected void refreshMenuItems() {
		this.menuItems.clear();
		// The overview label is always at index 0, which is why onViewCreated starts at index 1.
		// Both labels are new objects on each refresh.
		this.menuItems.add( new TopicMenu( "label.phone.ebook.menu.overview" ));

		// A type appears only if the issue has that option, and its entry is enabled only if the
		// option is available. A listed entry can therefore still be disabled.
		if ( resourceTypes.hasOption(MediaType.IMAGE_TOPIC) ) {
			this.topicsItem.setEnabled(this.resourceTypes.isOptionAvailable(MediaType.IMAGE_TOPIC));
			this.menuItems.add( this.topicsItem );
		}
		if ( resourceTypes.hasOption(MediaType.IMAGE_EXERCISE) ) {
			this.exercisesItem.setEnabled(this.resourceTypes.isOptionAvailable(MediaType.IMAGE_EXERCISE));
			this.menuItems.add( this.exercisesItem );
		}
		if ( resourceTypes.hasOption(MediaType.VIDEO) ) {
			this.videosItem.setEnabled(this.resourceTypes.isOptionAvailable(MediaType.VIDEO));
			this.menuItems.add( this.videosItem );
		}
		if ( resourceTypes.hasOption(MediaType.AUDIO) ) {
			this.audiosItem.setEnabled(this.resourceTypes.isOptionAvailable(MediaType.AUDIO));
			this.menuItems.add( this.audiosItem );
		}
		if ( resourceTypes.hasOption(MediaType.DOCUMENT) ) {
			this.documentsItem.setEnabled(this.resourceTypes.isOptionAvailable(MediaType.DOCUMENT));
			this.menuItems.add( this.documentsItem );
		}

		this.menuItems.add( new TopicMenu( "label.phone.ebook.menu.actions" ));
		this.menuItems.add( this.chapterItem );

		// The adapter is told about the new contents and the visible rows are redrawn, so changed
		// enabled states show at once.
		this.adapter.notifyDataSetChanged();
		this.listView.invalidateViews();
	}

	@Override
	protected void setupPrimaryButton() {
		Bitmap closeButtonBitmap = (Bitmap)AppProperties.getInstance().getImage("icons/phone/navPrev_phone.png").getImage();
		this.primaryButton.setImageBitmap( closeButtonBitmap );
		this.primaryButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				hideSubMenu(ResourceListFragment.this);
			}
		});
	}

	@Override
	protected void setupSecondaryButton() {
		// The options button opens the page actions menu (PageListFragment) as a submenu.
		Bitmap optionsButtonBitmap = (Bitmap)AppProperties.getInstance().getImage("icons/phone/options_phone.png").getImage();
		this.secondaryButton.setVisibility( View.VISIBLE);
		this.secondaryButton.setImageBitmap( optionsButtonBitmap );
		this.secondaryButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageListFragment config = new PageListFragment();
				showSubMenu(config);
			}
		});
	}

	@Override
	protected String getTitle() {
		return Localizer.getCommon().get("label.toolitem.resources");
	}

	/**
	 * Returns the presenter of the master TocHostFragment's visible page (the resource view once
	 * "MASTER_VIEW_RESOURCES_ID" has switched to it). Returns null when the master is not a
	 * TocHostFragment or shows no page. The caller casts the result.
	 */
	protected WebPage findTopicController() {
		Fragment master = this.getMasterFragment();
		if (master instanceof TocHostFragment) {
			TocHostFragment masterScreen = (TocHostFragment)master;
			if (masterScreen.getVisibleFragment() != null) {
				return (WebPage)masterScreen.getVisibleFragment().createModel();
			}
		}
		return null;
	}
}
