/*
 * Builds the topic submenu. onCreate resolves an issue from the fragment arguments. onCreateView
 * then inflates the shared menu layout, sets up a back button and a hidden second button, and,
 * under a TocHostFragment, fills the frame with a UserTopicView for the current topic. A
 * UserTopicController built from that topic supplies the page names as templates and also serves
 * as the view's repository. Dismissing that view publishes closeRightMenu on the event bus
 * inherited from the base class.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.base.dialog.UserTopicView;
import ch.miretec.ilp.android.browser.TocHostFragment;
import ch.miretec.ilp.android.config.ConfigResources;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.board.TopicView;
import ch.miretec.ilp.board.UserTopicController;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.apache.log4j.Logger;

public class TopicFragment extends BaseMenuFragment {

	private static Logger log = Logger.getLogger(TopicFragment.class);

	/**
	 * Created anew on each view build and only under a TocHostFragment; it stays null otherwise.
	 */
	private UserTopicView topicMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			String issueId = args.getString("issueId");
			String courseId = args.getString("courseId");
			String courseRef = args.getString("courseRef");

			try {
				// Stores into the issue field inherited from the base class; it stays unset when
				// arguments are missing or the lookup throws, in which case only the error is
				// logged.
				this.issue = BookRepository.getInstance().findIssueByIds(issueId, courseId, courseRef);
			} catch (SchemaException e) {
				log.error("Could not fetch issue with issueId " + issueId + ", courseId " + courseId + " and courseRef " + courseRef + ", reason: " + e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(ConfigResources.Layouts.menuLayout, null);

		this.primaryButton = (ImageButton)this.rootView.findViewById(ConfigResources.ViewIds.primaryButton);
		this.secondaryButton = (ImageButton)this.rootView.findViewById(ConfigResources.ViewIds.secondaryButton);

		setupPrimaryButton();
		setupSecondaryButton();

		Fragment currentFragment = getMasterFragment();
		if (currentFragment instanceof TocHostFragment) {
			// The ebook model from the base class must be a TopicView here, or the cast throws
			// ClassCastException.
			final ILPTopic topic = (((TopicView)getEbookModel()).getTopic());

			UserTopicView.DismissListener dismissListener = new UserTopicView.DismissListener() {
				@Override
				public void onDismiss() {
					// The bus is read when the dismiss happens, not when the listener is created.
					eventBroker.publishEmpty("closeRightMenu");
				}
			};

			UserTopicController controller = new UserTopicController(topic);
			// The view gets the raw fragment arguments, the dismiss listener and the bus; its
			// topic, templates and repository are set before its view is added to the frame.
			topicMenu = new UserTopicView(getActivity(), getArguments(), dismissListener, this.eventBroker);
			topicMenu.setTopic(topic);
			topicMenu.setTemplates(controller.getPageNames());
			topicMenu.setRepository(controller);

			FrameLayout frameContainer = (FrameLayout) this.rootView.findViewById(ConfigResources.ViewIds.frameContainer);
			frameContainer.addView(this.topicMenu.getView(), 0);

			TextView title = (TextView)this.rootView.findViewById(ConfigResources.ViewIds.titleView);
			title.setText(getTitle());
		}

		return this.rootView;
	}

	@Override
	protected void setupPrimaryButton() {
		final Bitmap bitmap = (Bitmap) AppProperties.getInstance().getImage("icons/phone/navPrev_phone.png").getImage();
		this.primaryButton.setImageBitmap(bitmap);

		this.primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideSubMenu(TopicFragment.this);
			}
		});
	}

	@Override
	protected void setupSecondaryButton() {		
		this.secondaryButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected String getTitle() {
		// An empty title leaves the title view blank.
		return "";
	}

	@Override
	protected void createMenuItems() {
	}

	@Override
	public void refreshMenuItems() {
	}
}
