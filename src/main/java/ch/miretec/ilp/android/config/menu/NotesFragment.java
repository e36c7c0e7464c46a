/*
 * Builds the side notes page: the shared menu header with a back button, and an AnnotationFragment
 * in the content container whose arguments name the side note type. The back button pops this page
 * from the side menu. The title is the localized side notes label.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.config.ConfigResources;
import ch.miretec.ilp.android.exercise.toc.AnnotationFragment;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.book.mo.ILPNote;

/**
 * Side note list screen. It hosts AnnotationFragment filtered by the side note type.
 */
public class NotesFragment extends BaseMenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(ConfigResources.Layouts.MENU, null);

        primaryButton = (ImageButton) rootView.findViewById(ConfigResources.ViewIds.PRIMARY_BUTTON);
        secondaryButton = (ImageButton) rootView.findViewById(ConfigResources.ViewIds.SECONDARY_BUTTON);
        setupPrimaryButton();
        setupSecondaryButton();

        // The note type's code goes under the "type" argument key. MarkingsFragment passes the
        // highlight code under the same key.
        Fragment sidenoteFragment = new AnnotationFragment();

        Bundle args = new Bundle();
        args.putString("type", ILPNote.NoteType.NOTE_TYPE_SIDENOTE.getCode());
        sidenoteFragment.setArguments(args);

        // Added through getFragmentManager rather than the child manager, on each call to
        // onCreateView. commit only schedules the transaction, so the child appears after this
        // method returns.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.add(ConfigResources.ViewIds.CONTAINER, sidenoteFragment);
        transaction.commit();

        TextView title = (TextView) rootView.findViewById(ConfigResources.ViewIds.TITLE);
        title.setText(this.getTitle());

        return rootView;
    }

    @Override
    protected void createMenuItems() {
    }

    @Override
    protected void refreshMenuItems() {
    }

    @Override
    protected void setupPrimaryButton() {
        AppProperties appProperties = AppProperties.getInstance();
        Bitmap prevIcon = (Bitmap) appProperties.getImage("icons/phone/navPrev_phone.png").getImage();

        primaryButton.setImageBitmap(prevIcon);
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only this page, and the rest of the side menu stays open.
                hideSubMenu(NotesFragment.this);
            }
        });
    }

    @Override
    protected void setupSecondaryButton() {
    }

    @Override
    protected String getTitle() {
        return Localizer.getCommon().get("label.noteSidenotes");
    }


}
