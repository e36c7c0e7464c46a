package ch.miretec.ilp.client;

import ch.miretec.ilp.settings.UiConstants;

/**
 * Settings of the board's exercise search: characters of context around a match, the most hits
 * kept and the spacing between result entries (the values the topic search uses).
 */
public class Constants {
	public static final int SEARCH_CONTEXT_LENGTH = 90;
	public static final int SEARCH_MAX_RESULTS = 200;
	public static final int SEARCH_SPACING = UiConstants.smallSpacing;
}
