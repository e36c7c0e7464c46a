package ch.miretec.ilp.android.config.menu;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.config.ConfigResources.Layouts;
import ch.miretec.ilp.android.config.ConfigResources.ViewIds;
import ch.miretec.ilp.android.exercise.toc.BookmarksFragment;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;

/**
 * Uses its own layout and hosts BookmarksFragment in place of the option list. It does not call
 * the base onCreateView, so it has no list, no event subscription and no loaded issue.
 */
public class BookmarksMenuFragment extends BaseMenuFragment {
	
	@Override	
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {

		 rootView = inflater.inflate(Layouts.bookmarks_menu, null);
				 
		 primaryButton = (ImageButton) rootView.findViewById(ViewIds.primary_button);
		 secondaryButton = (ImageButton) rootView.findViewById(ViewIds.secondary_button);	
		 
		 setupPrimaryButton();
		 setupSecondaryButton();
		 
		 // A new BookmarksFragment is added through the host fragment manager on every
		 // onCreateView.
		 Fragment bookmarkFrag = new BookmarksFragment();		  
		 FragmentManager fm = getFragmentManager();
		 FragmentTransaction ft = fm.beginTransaction();		
		 ft.add(ViewIds.bookmarks_container, bookmarkFrag);
		 ft.commit();
	
		 TextView iconTitle = rootView.findViewById(ViewIds.menu_title);
		 String title = getTitle();
		 iconTitle.setText(title);
		 return rootView;
	}
	
	/**
	 * Left empty because this menu has no option list.
	 */
	protected void createMenuItems() {
	}

	@Override
	protected void refreshMenuItems() {
	}
	
	protected String getTitle(){
		return Localizer.getCommon().get("label.toolitem.bookmarks");
	};

	@Override
	protected void setupPrimaryButton() {
		Bitmap img  = (Bitmap) AppProperties.getInstance().getImage("icons/phone/navPrev_phone.png").getImage();
		primaryButton.setImageBitmap(img);
		primaryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The back button removes this fragment itself, subject to the 500 ms guard in
				// hideSubMenu.
				hideSubMenu(BookmarksMenuFragment.this);
			}
		});
	}

	@Override
	protected void setupSecondaryButton() {
	}
	
}
