/*
 * UI callbacks taking nothing, a message string, or a float progress.
 */
package ch.miretec.ilp.base.app;

public interface UiListener {

	void reset();

	void showMessage(String message);

	void setProgress(float linear);

	void onDone();

}
