/*
 * Builds a view for choosing one of four marker colours and a marker opacity, and writes every
 * choice straight into ApplicationSettings. The constructor loads colours and colour names from
 * AppProperties, restores the stored colour index, creates the buttons and then wires the seek
 * bar. selectedIndex and seekBar must be set before the tint and settings methods read them. A
 * colour click redraws the buttons and stores the index and colour; dragging the seek bar only
 * recolours the bar until the touch ends, when the opacity is stored too.
 */
package ch.miretec.ilp.android.base.dialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.miretec.ilp.android.base.ResourceIds.DrawableIds;
import ch.miretec.ilp.android.base.ResourceIds.ItemIds;
import ch.miretec.ilp.android.base.ResourceIds.LayoutIds;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;

import java.util.Locale;

public class MarkerColorPicker {
	private ImageView[] colorButtons = new ImageView[4];
	private String[] colorNames;
	/**
	 * Filled from properties ILPBook.annotation.color.1 to 4; colorNames shares this index, so it
	 * needs at least four entries.
	 */
	private UIColor[] colors = new UIColor[4];
	private SeekBar seekBar;

	/**
	 * A colour click sets this just before the selected button is redrawn, so that button gets the
	 * "1" icon; every updateColorButton call clears it again.
	 */
	private boolean colorChanged;
	private float density;
	private int selectedIndex;
	/**
	 * Opacity on the seek bar scale 0 to 255, never below 25.
	 */
	private int opacity;
	private View rootView;

	public MarkerColorPicker(final Activity activity, final View.OnClickListener clickListener) {
		this.density = activity.getResources().getDisplayMetrics().density;
		AppProperties settings = AppProperties.getInstance();
		this.colorNames = settings.getStringArray("ILPBook.marker.html.colorNames");

		this.colors[0] = UIColor.fromHex(settings
				.getString("ILPBook.annotation.color.1.hex"));
		this.colors[1] = UIColor.fromHex(settings
				.getString("ILPBook.annotation.color.2.hex"));
		this.colors[2] = UIColor.fromHex(settings
				.getString("ILPBook.annotation.color.3.hex"));
		this.colors[3] = UIColor.fromHex(settings
				.getString("ILPBook.annotation.color.4.hex"));

		LayoutInflater inflater = LayoutInflater.from(activity);
		rootView = inflater.inflate(LayoutIds.markerColorPicker, null);

		// The stored index must be 0 to 3, because it indexes the button and colour arrays
		// directly.
		selectedIndex = ApplicationSettings.getInstance().getMarkerIndex();

		initColorButtons(activity, rootView);
		initSeekBar(rootView);
		ImageButton deleteMarkersButton = (ImageButton) rootView
				.findViewById(ItemIds.deleteMarkersButton);
		String iconName = settings.getString("icons/common/delete.png", "icons/common/delete.png");
		Bitmap icon = (Bitmap) AppProperties.getInstance().loadImage(iconName).getImage();
		deleteMarkersButton.setImageBitmap(icon);

		String markerLabel = Localizer.getCommon().get("label.toolitem.deleteMarker").toUpperCase();
		TextView labelTextView = (TextView) rootView.findViewById(ItemIds.deleteMarkersLabel);
		labelTextView.setText(markerLabel);

		LinearLayout deleteLayout = (LinearLayout) rootView.findViewById(ItemIds.deleteMarkersLayout);
		// With no listener the row is made invisible but still takes its space in the layout.
		if (clickListener != null)
			deleteLayout.setOnClickListener(clickListener);
		else
			deleteLayout.setVisibility(View.INVISIBLE);
		// Reads seekBar, so it must run after initSeekBar.
		updateSeekBarTint();
	}

	protected void initColorButtons(Activity activity, View rootView) {
		LinearLayout colorsLayout = (LinearLayout) this.rootView
				.findViewById(ItemIds.markerColorsLayout);
		for (int i = 0; i < colorButtons.length; i++) {
			ImageView button = new ImageView(activity);

			// Sizes are in density-independent pixels: at density 2 the padding and margins are 4
			// px and each button is 72 by 72 px.
			int lrPadding = (int) (density * 2);
			button.setPadding(lrPadding, lrPadding, lrPadding, lrPadding);
			button.setScaleType(ImageView.ScaleType.FIT_XY);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					(int) (36 * density), (int) (36 * density));
			lp.setMargins(lrPadding, 0, lrPadding, 0);
			button.setLayoutParams(lp);

			colorButtons[i] = button;
			updateColorButton(i, false);

			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Redraws all buttons as unselected and leaves colorChanged true after the
					// loop, so the next selected redraw uses the "1" icon.
					for (int i = 0; i < colorButtons.length; i++) {
						updateColorButton(i, false);
						colorChanged = true;
					}

					// Redrawing with true also moves selectedIndex to the clicked button, so the
					// settings below use the new index.
					int i = indexOfButton((ImageView) v);
					updateColorButton(i, true);

					float luminocity = ApplicationSettings.getInstance()
							.getMarkerLuminosity();
					ApplicationSettings.getInstance().setMarkerIndex(
							selectedIndex);
					// Stores the colour with the stored luminosity as alpha; updateSeekBarTint
					// then stores it again with the picker's current opacity.
					ApplicationSettings.getInstance().setMarkerColor(
							colors[selectedIndex].withAlpha(luminocity));
					updateSeekBarTint();
				}

			});

			colorsLayout.addView(button);

		}

		// Marks the restored selection once all buttons exist.
		updateColorButton(selectedIndex, true);
		GradientDrawable border = (GradientDrawable) colorButtons[selectedIndex]
				.getBackground();
		border.setColor(colors[selectedIndex].toArgb());
	}

	public void initSeekBar(View rootView) {
		seekBar = (SeekBar) rootView.findViewById(ItemIds.opacitySeekBar);

		seekBar.setMax(255);
		// Scales the stored luminosity from 0..1 to 0..255 and clamps it: 0.05 gives 12, which is
		// raised to 25.
		opacity = (int) (ApplicationSettings.getInstance().getMarkerLuminosity() * 255);
		if (opacity <= 25)
			opacity = 25;

		seekBar.setProgress(opacity);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Persists the value on release. applyColorSettings runs before updateSeekBarTint,
				// so the stored marker colour ends up with the opacity as alpha, not the plain
				// colour.
				seekBar.setSecondaryProgress(seekBar.getProgress());
				applyColorSettings();
				updateSeekBarTint();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Dragging only changes the opacity and the bar tint; 10 is held at 25 while 200
				// stays 200.
				if (progress <= 25)
					opacity = 25;
				else
					opacity = progress;
				updateSeekBarTint();
			}
		});

		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// While the finger is down the parent may not intercept touches, so a
					// scrolling container cannot take over the drag; lifting the finger allows it
					// again.
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				// Passes the event on to the seek bar itself and then reports it as consumed.
				v.onTouchEvent(event);
				return true;
			}
		});

		// Writes the restored index, colour and clamped opacity back to the settings once during
		// setup.
		applyColorSettings();
	}

	protected void updateColorButton(int index, boolean isSelected) {
		String iconFileNameFormat = AppProperties.getInstance().getString(
				"icons/markers/marker_%s.png", "icons/markers/marker_%s.png");
		Bitmap icon;

		// The suffix is used only if the configured file name format has a second placeholder;
		// otherwise String.format ignores the extra argument.
		String suffix = isSelected && this.isColorChanged() ? "1" : "0";
		String iconFileName = String.format(Locale.ENGLISH,
				iconFileNameFormat, this.colorNames[index], suffix);
		icon = (Bitmap) AppProperties.getInstance().loadImage(iconFileName)
				.getImage();

		colorButtons[index].setSelected(isSelected);
		colorButtons[index].setImageBitmap(icon);
		// Sets a fresh background from the resource on each call; the casts below need it to be a
		// GradientDrawable.
		colorButtons[index].setBackgroundResource(DrawableIds.markerButtonBackground);

		// Fills selected buttons with their colour and makes the others transparent.
		if (colorButtons[index].isSelected()) {
			GradientDrawable border = (GradientDrawable) colorButtons[index]
					.getBackground();
			border.setColor(colors[index].toArgb());
		} else {
			GradientDrawable backGround = (GradientDrawable) colorButtons[index]
					.getBackground();
			backGround.setColor(Color.TRANSPARENT);
		}

		if (isSelected)
			selectedIndex = index;
		colorChanged = false;
	}

	protected int indexOfButton(ImageView imageButton) {
		for (int i = 0; i < colorButtons.length; i++) {
			if (colorButtons[i] == imageButton) {
				return i;
			}
		}
		// Returns 0 for a view that is not one of the buttons.
		return 0;
	}

	private void applyColorSettings() {
		// Converts the 0..255 scale back to 0..1; for example 25 gives about 0.098.
		float newOpacity = (float) ((float) opacity / 255.0);
		ApplicationSettings.getInstance().setMarkerIndex(selectedIndex);
		ApplicationSettings.getInstance().setMarkerColor(
				colors[selectedIndex]);
		ApplicationSettings.getInstance().setMarkerLuminosity(newOpacity);
	}

	@SuppressWarnings("deprecation")
	private void updateSeekBarTint() {
		float newOpacity = (float) ((float) opacity / 255.0);
		UIColor markerColor = colors[selectedIndex]
				.withAlpha(newOpacity);
		ApplicationSettings.getInstance().setMarkerColor(markerColor);
		String colorString = markerColor.toArgbHex();
		// Parses the ARGB hex string and applies it to the bar's progress drawable with SRC_IN, so
		// the bar shows the marker colour at the chosen opacity.
		seekBar.getProgressDrawable().setColorFilter(Color.parseColor(colorString), PorterDuff.Mode.SRC_IN);
	}

	public View getRootView() {
		return this.rootView;
	}

	public boolean isColorChanged() {
		return this.colorChanged;
	}

}
