/*
 * onCreateView inflates the toc layout and wires two buttons: back closes this page, and options
 * opens a PageListFragment submenu. It then adds a new CourseTocFragment into tocFrame and sets
 * the localized title. The list hooks are empty; the content is the table of contents rather than
 * menu items.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.android.exercise.toc.CourseTocFragment;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;

/**
 * Hosts a CourseTocFragment in tocFrame. The secondary button opens the page actions menu.
 */
public class TocFragment extends BaseMenuFragment {

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		this.rootView = inflater.inflate(R.layout.toc, null);
		this.primaryButton = (ImageButton) this.rootView.findViewById( R.id.primaryButton);
		this.secondaryButton = (ImageButton) this.rootView.findViewById( R.id.secondaryButton);

		this.setupPrimaryButton();
		this.setupSecondaryButton();

		CourseTocFragment tocList = new CourseTocFragment();
		// Unlike SearchFragment, this uses the fragment manager this fragment belongs to, not a
		// child manager, and does not check tocFrame first. The commit is queued, so the add runs
		// after this view is returned.
		FragmentManager fmanager = this.getFragmentManager();
		FragmentTransaction transaction = fmanager.beginTransaction();
		transaction.add( R.id.tocFrame, tocList );
		transaction.commit();

		TextView title = (TextView) this.rootView.findViewById( R.id.title);
		title.setText( this.getTitle() );

		return this.rootView;
	}

	@Override
	protected void createMenuItems() {}

	@Override
	protected void refreshMenuItems() {
	}

	@Override
	protected void setupPrimaryButton() {
		// The back button closes only this page, through hideSubMenu.
		Bitmap closeButtonBitmap = (Bitmap)AppProperties.getInstance().getImage("icons/phone/navPrev_phone.png").getImage();
		this.primaryButton.setImageBitmap( closeButtonBitmap );
		this.primaryButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				hideSubMenu(TocFragment.this);
			}
		});
	}

	@Override
	protected void setupSecondaryButton() {
		Bitmap optionsButtonBitmap = (Bitmap)AppProperties.getInstance().getImage("icons/phone/options_phone.png").getImage();
		// The options button gets its image and listener and is then made visible explicitly,
		// whereas other pages hide it.
		this.secondaryButton.setImageBitmap( optionsButtonBitmap );
		this.secondaryButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PageListFragment pageList = new PageListFragment();
				showSubMenu(pageList);
			}
		});
		this.secondaryButton.setVisibility( View.VISIBLE);
	}

	@Override
	protected String getTitle() {
		return Localizer.getCommon().get("label.course.toc.title");
	}
}
