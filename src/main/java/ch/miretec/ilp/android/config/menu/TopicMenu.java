/*
 * Holds one topic menu entry: a title localized from a key, an optional icon, a closable flag, an
 * optional close listener and an enabled flag that starts true. Only the one-argument constructor
 * marks the entry as a single topic; it leaves icon and listener null and closable false.
 */
package ch.miretec.ilp.android.config.menu;

import android.graphics.Bitmap;

import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;

public class TopicMenu {

	private String title;
	private Bitmap icon;
	private boolean closable;
	private CloseListener listener;
	private boolean enabled = true;
	private boolean singleTopic = false;

	public TopicMenu(String can) {
		this.title = Localizer.getCommon().get(can);
		this.singleTopic = true;
	}

	public TopicMenu(String can, String icon, boolean closable, CloseListener listener) {
		this.title = Localizer.getCommon().get(can);
		// The icon name is looked up as an image and cast, so it must resolve to a Bitmap.
		Object image = AppProperties.getInstance().getImage(icon).getImage();
		this.icon = (Bitmap)image;
		this.closable = closable;
		this.listener = listener;
	}

	/**
	 * Same as the four-argument form but without an icon, so getIcon returns null.
	 */
	public TopicMenu(String can, boolean closable, CloseListener listener) {
		this.title = Localizer.getCommon().get(can);
		this.closable = closable;
		this.listener = listener;
	}

	public String getTitle() {
		return title;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public boolean isClosable() {
		return closable;
	}

	/**
	 * Without a listener, closing does nothing.
	 */
	public void notifyClose() {
		if (listener != null) {
			listener.onClose();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public interface CloseListener {
		void onClose();
	}

	public boolean isSingleTopic() {
		return singleTopic;
	}

}
