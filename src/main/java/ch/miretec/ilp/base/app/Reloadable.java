package ch.miretec.ilp.base.app;

/**
 * Reloads either everything or only the named catalog.
 */
public interface Reloadable {

	void refresh3();

	void refreshFor(String catalog);

}
