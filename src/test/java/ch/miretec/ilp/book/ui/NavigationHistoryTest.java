/*
 * Tests NavigationHistory: goBack returns the previous page and keeps the page left behind for
 * goForward. Pushing the page that is already current does not drop that forward entry. goBack
 * with a single page returns null but still offers that page forward.
 */
package ch.miretec.ilp.book.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NavigationHistoryTest {

	@Test
	public void backReturnsThePreviousPageAndForwardTheOneLeft() {
		NavigationHistory history = new NavigationHistory();
		history.push("a");
		history.push("b");
		history.push("b");
		history.push("c");

		assertEquals("b", history.goBack());
		assertEquals("c", history.peekForward());
		// "b" is already current here, so the push keeps "c" as the forward entry.
		history.push("b");
		assertEquals("c", history.goForward());
		assertFalse(history.hasForward());
		assertEquals("b", history.goBack());
	}

	@Test
	public void backWithOnePageLeavesNothingToShow() {
		NavigationHistory history = new NavigationHistory();
		history.push("a");
		// With only "a" pushed there is no previous page, yet "a" is then available to goForward.
		assertNull(history.goBack());
		assertEquals("a", history.goForward());
	}
}
