/*
 * Shows a menu page whose content area holds a marker colour picker instead of a list of items.
 * onCreateView inflates the shared menu layout, wires the header buttons, puts the picker's root
 * view into contentFrame and sets the localized title. It does not call the base onCreateView, and
 * both list hooks are empty.
 */
package ch.miretec.ilp.android.config.menu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.base.dialog.MarkerColorPicker;
import ch.miretec.ilp.android.config.R;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;

public class MarkerColorsFragment extends BaseMenuFragment {

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		// Inflated without a parent, so the container's layout parameters are not applied to the
		// root. rootView and the two buttons are fields inherited from BaseMenuFragment.
		this.rootView = inflater.inflate(R.layout.menu, null);

		this.primaryButton = (ImageButton) this.rootView.findViewById( R.id.primaryButton);
		this.secondaryButton = (ImageButton) this.rootView.findViewById( R.id.secondaryButton);

		this.setupPrimaryButton();
		this.setupSecondaryButton();

		// Only the picker's root view is kept. Index 0 makes it the first child of the frame,
		// drawn beneath any children the layout already holds.
		MarkerColorPicker picker = new MarkerColorPicker( this.getActivity(), null );
		FrameLayout containerLayout = (FrameLayout) this.rootView.findViewById( R.id.contentFrame);
		containerLayout.addView(picker.getRootView(), 0);

		TextView title = (TextView) this.rootView.findViewById( R.id.title);
		title.setText( this.getTitle() );

		return this.rootView;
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
				hideSubMenu(MarkerColorsFragment.this);
			}
		});
	}

	@Override
	protected void setupSecondaryButton() {
		// INVISIBLE hides the button but keeps its space, so the title does not shift.
		this.secondaryButton.setVisibility( View.INVISIBLE);
	}

	@Override
	protected String getTitle() {
		return Localizer.getCommon().get("label.phone.ebook.menu.markerColors");
	}
}
