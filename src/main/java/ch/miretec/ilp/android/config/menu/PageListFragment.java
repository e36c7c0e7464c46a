/*
 * Builds the page actions menu for the topic shown in the ebook: go to page number, go to chapter,
 * add page, and, for user topics, delete and edit page. onCreateView loads the topic view model
 * into topicController before handing over to the base class's view setup. createMenuItems builds
 * each item once with its action. refreshMenuItems refills the inherited menuItems list from those
 * items according to an issue property and the current topic. Add and edit both open a
 * TopicFragment submenu, while delete asks for confirmation, removes the topic and publishes
 * reload events for the topic that takes its place.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.board.NavigatorBase;
import ch.miretec.ilp.board.TopicView;
import ch.miretec.ilp.board.UserTopicController;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PageListFragment extends BaseMenuFragment {
	private static Logger log = Logger.getLogger(PageListFragment.class);

	private TopicMenu addPageItem;
	private TopicMenu deletePageItem;
	private TopicMenu editPageItem;
	private TopicMenu gotoChapterItem;
	private TopicMenu gotoPageNumberItem;

	private TopicView topicController;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// refreshMenuItems and openPageEditor use topicController without a null check, so the
		// model is loaded before the base view setup runs.
		this.loadTopicController();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void loadTopicController() {
		try {
			// The ebook model is cast to TopicView. If the cast fails or getEbookModel throws,
			// only a warning is logged and topicController keeps its previous value, which is null
			// on a new fragment.
			this.topicController = (TopicView) getEbookModel();
		}
		catch( Exception e ) {
			log.warn( "Could not create topic action list, reason: "+e );
		}
	}

	@Override
	protected void createMenuItems() {
		// One navigator is created each time the items are built, and the page number item's
		// listener captures it.
		final NavigatorBase navigator = new NavigatorBase();
		// Each item gets a label key, an icon path, false as third argument, and a CloseListener
		// whose onClose is the item's action.
		this.addPageItem = new TopicMenu( "label.tooltip.add.page", "icons/content/new_page.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				openPageEditor(false);
			}
		});
		this.deletePageItem = new TopicMenu( "label.tooltip.delete.page", "icons/phone/deleteOwnTopic_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				// The list is refreshed after deleting, so the delete and edit entries follow
				// whichever topic is current afterwards.
				deleteCurrentPage();
				refreshMenuItems();
			}
		});
		this.editPageItem = new TopicMenu( "label.tooltip.edit.page", "icons/phone/editOwnTopic_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				openPageEditor(true);
			}
		});
		this.gotoChapterItem = new TopicMenu( "label.phone.ebook.menu.gotochapter", "icons/phone/goToPage_phone.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				ChapterListFragment chapterList = new ChapterListFragment();
				showSubMenu(chapterList);
			}
		});

		this.gotoPageNumberItem = new TopicMenu("label.toolitem.goto.pageNumber", "icons/content/new_page.png", false, new TopicMenu.CloseListener() {
			@Override
			public void onClose() {
				// issue is the inherited field, read when the action runs, not when the item is
				// built.
				navigator.gotoPageNumber(issue);
			}
		});
	}

	/**
	 * Add and edit share this method; edit is listed only for a user page.
	 */
	private void openPageEditor(boolean isEdit) {
		// The topic is read when the editor opens. It is dereferenced only in the edit branch, so
		// adding a page relies on the issue fields alone.
		final ILPTopic topic = this.topicController.getTopic();

		Fragment newTopicFragment = new TopicFragment();
		Bundle args = new Bundle();
		args.putString( "issueId", this.issue.getIssueId());
		args.putString( "courseId", this.issue.getCourse().getCourseId() );
		args.putString( "courseRef", this.issue.getCourse().getReference() );
		// Edit and create differ only in the action string and isEditMode. The issue id, course id
		// and course reference are sent in both cases.
		args.putString("action", isEdit ? "EditOwnPageDialog" : "create" );
		args.putBoolean("isEditMode", isEdit);

		if ( isEdit ) {
			// For edit, the form is prefilled. The title gets " - " appended, isUrl is true only
			// for link topics, and url is sent only when the topic has a resource.
			args.putString( "title", topic.getTitle()+" - " );
			args.putBoolean("isUrl", topic.getTopicType()==ILPTopic.TopicType.TOPIC_TYPE_LINK );
			if ( topic.getResource()!=null ) {
				args.putString("url", topic.getResource().getDataString() );
			}
		}
		newTopicFragment.setArguments(args);
		this.showSubMenu(newTopicFragment);
	}

	@Override
	protected void refreshMenuItems() {
		// Clearing first keeps repeated refreshes from adding entries twice. The resulting order
		// is: page number (only if the issue's tocShowNotes is true, default true), chapter, add,
		// then delete and edit for user topics only.
		this.menuItems.clear();
		if ( this.issue.attributeOrPropertyBooleanForKey_defaultValue( "tocShowNotes", true) ) {
			this.menuItems.add( this.gotoPageNumberItem );
		}

		this.menuItems.add( this.gotoChapterItem );
		this.menuItems.add( this.addPageItem );
		if (this.topicController.getTopic().isUserTopic()) {
			this.menuItems.add( this.deletePageItem );
		}
		if (this.topicController.getTopic().isUserTopic()) {
			this.menuItems.add( this.editPageItem );
		}

		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void setupPrimaryButton() {
		Bitmap closeButtonBitmap = (Bitmap)AppProperties.getInstance().getImage("icons/phone/navPrev_phone.png").getImage();
		this.primaryButton.setImageBitmap( closeButtonBitmap );
		this.primaryButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				hideSubMenu(PageListFragment.this);
			}
		});
	}

	@Override
	protected void setupSecondaryButton() {
		this.secondaryButton.setVisibility( View.INVISIBLE);
	}

	@Override
	protected String getTitle() {
		// This page shows an empty title.
		return "";
	}

	private void deleteCurrentPage() {
		// The model is fetched again here rather than taken from topicController.
		TopicView controller = (TopicView)getEbookModel();
		final ILPTopic topic = controller.getTopic();
		// Only user topics can be deleted. A null topic or a book topic leaves everything
		// unchanged.
		if ( topic==null || !topic.isUserTopic() ) return;

		// If the user declines the question, nothing is deleted.
		if ( !AppContext.getInstance().getMenu().askQuestion("message.deleteUserTopicWithTitle", topic.getTitle() ) ) return;

		// The topic to select afterwards is looked up by order. A topic with order 5 and no
		// sub-order selects order 4, while one with a sub-order selects order 5.
		int order = topic.getOrder();
		if ( topic.getSubOrder()==null ) order--;
		try {
			// The lookup runs before the delete and inside the same try, so a SchemaException from
			// it leaves the topic undeleted.
			ILPTopic newSelection = BookRepository.getInstance().getTopicByOrder( new Integer(order), topic.getIssue() );
			UserTopicController userController = new UserTopicController( topic );
			userController.deleteTopic(topic);
			// If no topic exists at that order, the deletion still happens but no reload event is
			// published.
			if ( newSelection!=null ) this.postTopicReload( newSelection );
		}
		catch( SchemaException e ) {
			log.warn( "Could not fetch topic: "+topic.getIssue()+e.toString() );
		}
	}

	protected void postTopicReload( ILPTopic newTopic ) {
		// Both events receive the same map, holding the new topic, its issue and force set to
		// true.
		Map<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("topic", newTopic);
		eventData.put("force", true);
		eventData.put("issue", newTopic.getIssue() );
		// Without an event broker the deletion stands but nothing is told to reload; only a
		// warning is logged.
		if ( this.eventBroker!=null ) {
			this.eventBroker.publish( "reloadTopics", eventData);
			this.eventBroker.publish( "topicChanged", eventData);
		}
		else {
			log.warn( "Event broker null. Could not post event for reloadTocAndFocusOn. Maybe a dangling object." );
		}
	}
}
