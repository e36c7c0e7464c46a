/*
 * Builds the appearance submenu for an open book. onCreate resolves the requested issue from the
 * fragment arguments. onCreateView then inflates the shared menu layout, wires a back button and
 * hides the second button. When the master fragment is a TocHostFragment, it also places a
 * font-size ToolPanel in the frame container. The panel's FontSizeControl combines the visible web
 * fragment's fixed-layout flag, the resolved issue and its WebPlayer, so onCreate must run before
 * onCreateView for the issue to reach it.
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

import ch.miretec.ilp.android.base.dialog.ToolPanel;
import ch.miretec.ilp.android.base.helper.FontSizeControl;
import ch.miretec.ilp.android.base.ui.BaseWebFragment;
import ch.miretec.ilp.android.browser.TocHostFragment;
import ch.miretec.ilp.android.config.ConfigResources;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPIssueDef;

import org.apache.log4j.Logger;

public class IssueFragment extends BaseMenuFragment {

	private static Logger log = Logger.getLogger(IssueFragment.class);

	/**
	 * Issue resolved from the three argument ids in onCreate; it is read once in onCreateView when
	 * the font control is built.
	 */
	private ILPIssueDef requestedIssue;

	private View view;

	/**
	 * Holds the control built in onCreateView so it stays referenced by the fragment; each new
	 * view replaces it with a fresh instance.
	 */
	private FontSizeControl helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// When arguments are missing or the lookup throws, requestedIssue stays null and is passed on as
		// null to FontSizeControl.
		if (args != null) {
			String issueId = args.getString("issueId");
			String courseId = args.getString("courseId");
			String courseRef = args.getString("courseRef");

			try {
				// The three ids are passed as read, so any of them is null when its key is absent
				// from the bundle.
				this.requestedIssue = BookRepository.getInstance().findIssueByIds(issueId, courseId, courseRef);
			} catch (SchemaException e) {
				log.error("Could not fetch issue with issueId " + issueId + ", courseId " + courseId + " and courseRef " + courseRef + ", reason: " + e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view = inflater.inflate(ConfigResources.Layouts.menuLayout, null);

		this.primaryButton = (ImageButton)this.view.findViewById(ConfigResources.ViewIds.primaryButton);
		this.secondaryButton = (ImageButton)this.view.findViewById(ConfigResources.ViewIds.secondaryButton);

		setupPrimaryButton();
		setupSecondaryButton();

		Fragment fragment = getMasterFragment();
		// The panel is built only under a TocHostFragment. Otherwise the buttons are set up, but
		// the frame stays empty and the title is not set.
		if (fragment instanceof TocHostFragment) {

			BaseWebFragment browserFragment = ((TocHostFragment)fragment).getVisibleFragment();
			// The casts expect the visible fragment's model to be a BaseBookPresenter and its
			// browser a WebPlayer; any other type throws ClassCastException here or on the next
			// line.
			BaseBookPresenter model = (BaseBookPresenter)browserFragment.createModel();

			this.helper = new FontSizeControl(model.isFixedLayout(), this.requestedIssue, (WebPlayer) browserFragment.getBrowser());
			ToolPanel fontPanel = new ToolPanel(this.helper, getActivity());
			FrameLayout frameContainer = (FrameLayout) this.view.findViewById(ConfigResources.ViewIds.frameContainer);
			// Index 0 puts the panel first among the frame's children, so it draws beneath any
			// children the layout already holds.
			frameContainer.addView(fontPanel.getView(), 0);

			TextView title = (TextView) this.view.findViewById(ConfigResources.ViewIds.titleView);
			title.setText(getTitle());
		}

		return this.view;
	}

	@Override
	protected void setupPrimaryButton() {
		// The icon is fetched as a generic image object and cast, so the path must resolve to an
		// Android Bitmap.
		final Bitmap bitmap = (Bitmap) AppProperties.getInstance().getImage("icons/phone/navPrev_phone.png").getImage();
		this.primaryButton.setImageBitmap(bitmap);

		this.primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				BaseMenuFragment fragment = IssueFragment.this;
				// Back asks the base class to hide the submenu shown by this fragment.
				hideSubMenu(fragment);
			}
		});
	}

	@Override
	protected void setupSecondaryButton() {		
		// INVISIBLE rather than GONE keeps the button's space, so the shared layout does not
		// shift.
		this.secondaryButton.setVisibility(View.INVISIBLE);
	}

	@Override
	protected String getTitle() {
		return Localizer.getCommon().get("label.appearance.setup");
	}

	@Override
	protected void createMenuItems() {
	}

	@Override
	protected void refreshMenuItems() {
	}
}
