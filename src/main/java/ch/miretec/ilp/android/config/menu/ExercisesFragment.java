/*
 * Builds the exercises page: the shared menu header with a back button and an options button, and
 * a content area filled by the toc package's exercise list fragment. The back button pops this
 * page. The options button pushes this package's exercise options submenu as a new submenu page.
 */
package ch.miretec.ilp.android.config.menu;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.miretec.ilp.android.config.ConfigResources;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;

/**
 * Exercise screen. It hosts the exercise list (exercise.toc.ExerciseListFragment) in the container, and its options button opens
 * ExerciseListFragment.
 */
public class ExercisesFragment extends BaseMenuFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same header layout as the other menu pages, inflated without a parent.
        rootView = inflater.inflate(ConfigResources.Layouts.MENU, null);

        primaryButton = (ImageButton) rootView.findViewById(ConfigResources.ViewIds.PRIMARY_BUTTON);
        secondaryButton = (ImageButton) rootView.findViewById(ConfigResources.ViewIds.SECONDARY_BUTTON);
        setupPrimaryButton();
        setupSecondaryButton();

        // Uses the child fragment manager, so the hosted list belongs to this fragment. After
        // recreation the restored child is found, and no second one is added.
        if (getChildFragmentManager().findFragmentById(ConfigResources.ViewIds.CONTAINER) == null) {
        // Fully qualified because this package has its own ExerciseListFragment, which is the
        // options submenu opened below.
        final ch.miretec.ilp.android.exercise.toc.ExerciseListFragment exerciseFragment = new ch.miretec.ilp.android.exercise.toc.ExerciseListFragment();
        // The content fragment is added as a child only if none is present yet. commit() only schedules the
        // transaction, so the child appears after this method returns.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(ConfigResources.ViewIds.CONTAINER, exerciseFragment);
        transaction.commit();
        }

        TextView title = (TextView) rootView.findViewById(ConfigResources.ViewIds.TITLE);
        title.setText(this.getTitle());

        return rootView;
    }

    /**
     * No menu items are built, because the content is the hosted child fragment.
     */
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
                hideSubMenu(ExercisesFragment.this);
            }
        });
    }

    @Override
    protected void setupSecondaryButton() {
         // The options icon is loaded from the app's image properties, in the same way as the back
         // icon.
         AppProperties appProperties = AppProperties.getInstance();
        Bitmap optionsIcon = (Bitmap) appProperties.getImage("icons/phone/options_phone.png").getImage();

        // Made VISIBLE explicitly, whereas the chapter, exercise options and portal pages set this
        // button to INVISIBLE.
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setImageBitmap(optionsIcon);
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new submenu instance is created on every tap.
                showSubMenu(new ExerciseListFragment());
            }
        });
    }

    @Override
    protected String getTitle() {
        // Uses the same title key as the exercise options submenu.
        return Localizer.getCommon().get("label.course.exercises");
    }
}
