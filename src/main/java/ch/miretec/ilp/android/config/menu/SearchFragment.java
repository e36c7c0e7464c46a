/*
 * onCreateView inflates the shared menu layout and wires the back button. It then creates the
 * search result list with this page's own arguments, adds it as a child fragment in contentFrame,
 * and sets the localized title. The result list is added only when contentFrame holds no fragment
 * yet. The list hooks are empty and the secondary button is not configured.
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
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;

/**
 * Menu page with no list items. It hosts the search result list (exercise.toc.SearchFragment) in contentFrame and has a back
 * button.
 */
public class SearchFragment extends BaseMenuFragment {

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		this.rootView = inflater.inflate(R.layout.menu, null);

		this.primaryButton = (ImageButton) this.rootView.findViewById( R.id.primaryButton);
		this.secondaryButton = (ImageButton) this.rootView.findViewById( R.id.secondaryButton);

		this.setupPrimaryButton();
		this.setupSecondaryButton();

		// The full package name is needed because the result list class has the same simple name
		// as this class.
		ch.miretec.ilp.android.exercise.toc.SearchFragment searchResult = new ch.miretec.ilp.android.exercise.toc.SearchFragment();
		if ( getArguments()!=null ) {
			// The arguments are forwarded unchanged; without arguments, the result list gets none.
			searchResult.setArguments( getArguments() );
		}

		// The child fragment manager ties the result list to this fragment's lifecycle.
		FragmentManager fmanager = this.getChildFragmentManager();
		// If contentFrame already holds a fragment, for example one the child manager restored
		// from saved state, no second one is added and the new instance is dropped.
		if ( fmanager.findFragmentById( R.id.contentFrame )==null ) {
			FragmentTransaction transaction = fmanager.beginTransaction();
			transaction.add( R.id.contentFrame, searchResult );
			// commit is queued, so the child is attached after this method returns.
			transaction.commit();
		}
		TextView title = (TextView) this.rootView.findViewById( R.id.title);
		title.setText( this.getTitle() );

		return this.rootView;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void createMenuItems() {
	}

	@Override
	protected void refreshMenuItems() {
	}

	@Override
	protected void setupPrimaryButton() {
		Bitmap closeButtonBitmap = (Bitmap)AppProperties.getInstance().getImage("icons/phone/navPrev_phone.png").getImage();
		this.primaryButton.setImageBitmap( closeButtonBitmap );
		this.primaryButton.setOnClickListener( new View.OnClickListener() {
			@Override public void onClick(View v) {
				hideSubMenu(SearchFragment.this);
			}
		});
	}

	@Override
	protected void setupSecondaryButton() {
	}

	@Override
	protected String getTitle() {
		return Localizer.getCommon().get("label.toolitem.search");
	}
}
