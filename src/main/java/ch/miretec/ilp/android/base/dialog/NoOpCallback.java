/*
 * Implements UiListener with empty methods, so progress updates, messages, resets and completion
 * notices are all discarded.
 */
package ch.miretec.ilp.android.base.dialog;

import ch.miretec.ilp.base.app.UiListener;

public class NoOpCallback implements UiListener {

	private String key;

	public NoOpCallback(String key) {
		this.key = key;
	}

	@Override
	public void setProgress(float fraction) {
	}

	@Override
	public void showMessage(String message) {
	}

	@Override
	public void reset() {
	}

	@Override
	public void onDone() {
	}

}
