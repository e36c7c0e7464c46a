/*
 * Connects font-size buttons and a seek bar to ApplicationSettings for one issue and web player.
 * In course mode, set by the constructor flag, the controls change the course's zoom level and
 * step by getInchesBetween for the course's min and max zoom. Otherwise they change the em font
 * size and step by zoomStep. The seek bar holds the current size times 100; each button press
 * applies the new size and moves the bar, whose change listener then applies the rounded size
 * again. bind must run before any button is pressed, because the apply methods use the seek bar it
 * stores.
 */
package ch.miretec.ilp.android.base.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.navigation.LayoutBounds;
import ch.miretec.ilp.settings.ApplicationSettings;

public class FontSizeControl {

	private boolean useCourse;
	private ILPIssueDef issue;
	private WebPlayer store;
	private SeekBar seekBar;

	public FontSizeControl(boolean useCourse, ILPIssueDef issue, WebPlayer store) {
		this.useCourse = useCourse;
		this.issue = issue;
		this.store = store;
	}

	/**
	 * The reset button is optional and may be null; the other views are required. The zoom limits
	 * are read once here and kept by the button listeners.
	 */
	public void bind(ImageView increaseButton, ImageView decreaseButton, ImageView resetButton, SeekBar seekBar) {
		this.seekBar = seekBar;
		final float minZoom = ApplicationSettings.getInstance().getMinZoomLevel(issue.getCourse());
		final float maxZoom = ApplicationSettings.getInstance().getMaxZoomLevel(issue.getCourse());

	    setupFontButtons(increaseButton, decreaseButton, minZoom, maxZoom);

		if (resetButton != null) {
			setupResetButton(resetButton);
		}

	    setupSeekBar(seekBar, maxZoom);
	}

	private void setupFontButtons(ImageView increaseButton, ImageView decreaseButton, final float minZoom, final float maxZoom) {
		decreaseButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/popups/font_size_small.png").getImage());
		decreaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				final ApplicationSettings settings = ApplicationSettings.getInstance();
				if (isCourseMode()) {
					float storedZoomLevel = settings.getStoredZoomLevel(issue.getCourse());
					// Each press moves the stored zoom by one getInchesBetween step; no clamp to
					// minZoom is applied here.
					applyCourseFontSize(storedZoomLevel - ApplicationSettings.getInstance().getInchesBetween(minZoom, maxZoom));

				} else {
					final float fontSize = settings.getFontSizeEm();
					applyFontSize(fontSize - ApplicationSettings.zoomStep);
				}
			}
		});
	    increaseButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/popups/font_size_big.png").getImage());
	    increaseButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				final ApplicationSettings settings = ApplicationSettings.getInstance();
				if (isCourseMode()) {
					float storedZoomLevel = settings.getStoredZoomLevel(issue.getCourse());
					applyCourseFontSize(storedZoomLevel + ApplicationSettings.getInstance().getInchesBetween(minZoom, maxZoom));

				} else {
					final float fontSize = settings.getFontSizeEm();
					applyFontSize(fontSize + ApplicationSettings.zoomStep);
				}
			}
		});
	}

	private void setupResetButton(ImageView resetButton) {
		resetButton.setImageBitmap((Bitmap) AppProperties.getInstance().getImage("icons/popups/font_size_reset.png").getImage());
		resetButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				final ApplicationSettings settings = ApplicationSettings.getInstance();
				if (isCourseMode()) {
					// In course mode, reset computes the best zoom for the player's current layout
					// bounds instead of a fixed value.
					final LayoutBounds bounds = new LayoutBounds(store);
					float zoom = settings.getOptimalZoomLevel(issue.getCourse(), bounds);
					applyCourseFontSize(zoom);
				} else {
					// Outside course mode, reset returns to 1 em.
					applyFontSize(1);
				}
			}
	    });
	}

	private void setupSeekBar(SeekBar slider, final float maxZoom) {
		float currentSize = isCourseMode() ? ApplicationSettings.getInstance().getStoredZoomLevel(issue.getCourse()) : ApplicationSettings.getInstance().getFontSizeEm();
	    // The bar's range is the maximum size times 100; a max zoom of 3.0 gives 300 steps of
	    // 0.01.
	    slider.setMax((int)((isCourseMode() ? maxZoom :  ApplicationSettings.maxFontSize)*100));
	    slider.setKeyProgressIncrement(1);
	    // A current size of 1.25 puts the bar at 125.
	    slider.setProgress((int)(currentSize*100));
	    slider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 125 is applied as a size of 1.25. This also runs when the apply methods
				// move the bar, not just on user drags.
				float newSize = progress / 100f;
				if (isCourseMode()) {
					ApplicationSettings.getInstance().applyZoom(newSize, issue, store);
				} else {
					ApplicationSettings.getInstance().applyFontSize(newSize, issue, store);
				}
			}
	    });
	}

	private void applyFontSize(float newSize) {
		ApplicationSettings.getInstance().applyFontSize(newSize, issue, store);
		// SeekBar keeps progress within 0 to max, but the settings call above has already received
		// the unrounded and unclamped size; 1.1 becomes progress 110.
		seekBar.setProgress(Math.round(newSize*100));
	}

	private void applyCourseFontSize(float newSize) {
		ApplicationSettings.getInstance().applyZoom(newSize, issue, store);
		seekBar.setProgress(Math.round(newSize*100));
	}

	public boolean isCourseMode() {
		return useCourse;
	}
}
