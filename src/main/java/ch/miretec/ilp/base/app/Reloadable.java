/*
 * Two callbacks: one receives a catalog name, the other takes no arguments.
 */
package ch.miretec.ilp.base.app;

public interface Reloadable {

	void refreshDone();

	void refreshFor(String catalog);

}
