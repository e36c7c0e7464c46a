/*
 * Builds and handles the contextual menu shown while text is selected in the web view. On creation
 * it inflates the selection menu, caches the current course from BookSession, then localizes the
 * items and hides some by course, glossary availability and app properties. A click reads the
 * selected text through a script call on the ResourceStore. It then publishes an event with the
 * text and issue on the EventBus, starts a course search or copies to the clipboard, and closes
 * the mode. When the mode is destroyed, a script clears the page selection.
 */
package ch.miretec.ilp.android.base.extensions;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.event.EventBus;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.settings.AppState;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * ActionMode.Callback for text selection mode.
 * 
 *
 */
public class SelectionActionModeCallback implements ActionMode.Callback {

	private static Logger logger = Logger.getLogger(SelectionActionModeCallback.class);
	private Activity activity;
	/**
	 * Filled from BookSession on the first onCreateActionMode that finds it null, and never
	 * refreshed afterwards. While it stays null, search and glossary are hidden and a search click
	 * does nothing.
	 */
	private ILPCourseDef courseDef;
	/**
	 * Supplies the script evaluation used to read and clear the selection; WebViewController
	 * passes itself here.
	 */
	private ResourceStore evaluator;
	private EventBus actionDispatcher;

	public SelectionActionModeCallback(ResourceStore _evaluator, Activity _activity, EventBus _actionDispatcher) {
		this.evaluator = _evaluator;
		activity = _activity;
		actionDispatcher = _actionDispatcher;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.ActionMode.Callback#onCreateActionMode(android.view.ActionMode
	 * , android.view.Menu)
	 */
	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		MenuInflater inflater = mode.getMenuInflater();
		inflater.inflate(ResourceIds.MenuIds.selection, menu);
		if (courseDef == null) {
			courseDef = BookSession.getInstance().getCourse();
		}

		setupMenuItems(menu);

		return true;


	}

	/**
	 * @param menu
	 */
	private void setupMenuItems(Menu menu) {

		// Read on every menu build; when true it hides marker, marker delete, lexicon and search,
		// whatever the course checks decide.
		final boolean masterDisabled = AppProperties.getInstance().getBoolean("ILPView.masterview.disabled", false);

		MenuItem itemSearch = menu.findItem(ResourceIds.ItemIds.search);
		itemSearch.setTitle(Localizer.getCommon().get("label.search"));
		itemSearch.setTitleCondensed(Localizer.getCommon().get("label.search"));


		MenuItem itemGlossary = menu.findItem(ResourceIds.ItemIds.glossary);
		itemGlossary.setTitle(Localizer.getCommon().get("label.glossary"));
		itemGlossary.setTitleCondensed(Localizer.getCommon().get("label.glossary"));

		// Glossary shows only when a course is known and has a glossary; with no course, search is
		// hidden as well.
		if (courseDef != null) {
			if ((CourseAccess.getInstance().hasGlossary(courseDef))) {
				itemGlossary.setVisible(true);
			} else {
				itemGlossary.setVisible(false);
			}
		} else {
			itemGlossary.setVisible(false);
			itemSearch.setVisible(false);
		}

		MenuItem itemGoogle = menu.findItem(ResourceIds.ItemIds.google);
		itemGoogle.setTitle(Localizer.getCommon().get("label.google"));
		itemGoogle.setTitleCondensed(Localizer.getCommon().get("label.google"));

		MenuItem itemWikipedia = menu.findItem(ResourceIds.ItemIds.wikipedia);
		itemWikipedia.setTitle(Localizer.getCommon().get("label.wikipedia"));
		itemWikipedia.setTitleCondensed(Localizer.getCommon().get("label.wikipedia"));

		MenuItem itemMarker = menu.findItem(ResourceIds.ItemIds.marker);
		itemMarker.setTitle(Localizer.getCommon().get("label.marker"));
		itemMarker.setTitleCondensed(Localizer.getCommon().get("label.marker"));

		MenuItem itemDeleteMarker = menu.findItem(ResourceIds.ItemIds.markerDelete);
		itemDeleteMarker.setTitle(Localizer.getCommon().get("label.marker.delete"));
		itemDeleteMarker.setTitleCondensed(Localizer.getCommon().get("label.marker.delete"));

		MenuItem itemCopy = menu.findItem(ResourceIds.ItemIds.copy);
		itemCopy.setTitle(Localizer.getCommon().get("label.copy"));
		itemCopy.setTitleCondensed(Localizer.getCommon().get("label.copy"));


		MenuItem itemSearchLexik = menu.findItem(ResourceIds.ItemIds.lexikon);
		itemSearchLexik.setTitle(Localizer.getCommon().get("label.lexikon"));
		itemSearchLexik.setTitleCondensed(Localizer.getCommon().get("label.lexikon"));
		
		if (masterDisabled) {
			itemMarker.setVisible(false);
			itemDeleteMarker.setVisible(false);
			itemSearchLexik.setVisible(false);
			itemSearch.setVisible(false);
		}
		
		// Lexicon needs this property too, so it is visible only when the master view is enabled
		// and the property is on.
		if (!AppProperties.getInstance().isEnabled("ILPView.show.lexikon.search")) {
			itemSearchLexik.setVisible(false);
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.ActionMode.Callback#onPrepareActionMode(android.view.ActionMode
	 * , android.view.Menu)
	 */
	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// False tells the framework the menu was not changed, since all setup happens once in
		// onCreateActionMode.
		return false; // Return false if nothing is done
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.ActionMode.Callback#onActionItemClicked(android.view.ActionMode
	 * , android.view.MenuItem)
	 */
	@Override
	public boolean onActionItemClicked(ActionMode mode, final MenuItem item) {
		// The selection is read before the item is matched, so each click costs one synchronous
		// script round trip, even for unrecognized items.
		final String text = getSelectedText();
		ILPIssueDef issue = BookSession.getInstance().getIssue();


		if (item.getItemId() == ResourceIds.ItemIds.search) {
			// Search does not go through the event bus: it calls the environment directly with the
			// course id and reference, and needs both non-blank text and a cached course.
			if (StringUtils.isNotBlank(text) && courseDef != null) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("text", text);
				params.put("issue", issue);
				AppState.getInstance().getEnvironment()
						.searchTopicsInCourse(text, true, courseDef.getCourseId(), courseDef.getReference());
			}
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		// Glossary, Google, Wikipedia, marker, marker delete and lexicon follow one pattern: with
		// non-blank text they publish an event named for the action with keys text and issue, then
		// finish the mode whether or not the text was blank.
		if (item.getItemId() == ResourceIds.ItemIds.glossary) {
			if (StringUtils.isNotBlank(text)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("text", text);
				params.put("issue", issue);
				actionDispatcher.publish("menuGlossar", params);

			}
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		if (item.getItemId() == ResourceIds.ItemIds.google) {
			if (StringUtils.isNotBlank(text)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("text", text);
				params.put("issue", issue);
				actionDispatcher.publish("menuSearchGoogle", params);
			}
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		if (item.getItemId() == ResourceIds.ItemIds.wikipedia) {
			if (StringUtils.isNotBlank(text)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("text", text);
				params.put("issue", issue);
				actionDispatcher.publish("menuSearchWiki", params);
			}
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		if (item.getItemId() == ResourceIds.ItemIds.marker) {
			if (StringUtils.isNotBlank(text)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("text", text);
				params.put("issue", issue);
				// The additive flag is what sets this event apart from deleteSelectedMarker, which
				// sends only text and issue.
				params.put("additive", true);
				actionDispatcher.publish("updateMarkedSelection", params);

			}
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		if (item.getItemId() == ResourceIds.ItemIds.markerDelete) {
			if (StringUtils.isNotBlank(text)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("text", text);
				params.put("issue", issue);
				actionDispatcher.publish("deleteSelectedMarker", params);

			}
			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		if (item.getItemId() == ResourceIds.ItemIds.copy) {

			// Copy puts the text on the clipboard through the resource helper instead of the event
			// bus.
			if (StringUtils.isNotBlank(text)) {
				AppContext.getInstance().getResourceHelper()
						.copyToClipboard(text);
			}

			mode.finish(); // Action picked, so close the CAB
			return true;
		}

		if (item.getItemId() == ResourceIds.ItemIds.lexikon) {

			if (StringUtils.isNotBlank(text)) {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("text", text);
				params.put("issue", issue);
				actionDispatcher.publish("menuSearchLexikon", params);
			}
			mode.finish(); // Action picked, so close the CAB
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Casts the script result to String. On an ILPException it logs and returns the empty string,
	 * and a null result from the evaluator passes through; isNotBlank rejects both in the click
	 * handlers.
	 */
	private String getSelectedText() {
		String text = "";
		try {
			text = (String) evaluator.evaluateScript("return ILP_GetTextSelection()");
		} catch (ILPException e) {
			logger.warn("Could not get selected text from web view, reason: ", e); 
		}
		return text;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.ActionMode.Callback#onDestroyActionMode(android.view.ActionMode
	 * )
	 */
	@Override
	public void onDestroyActionMode(ActionMode mode) {
		// The page selection is cleared by script here, so the highlight goes away whichever way
		// the mode ended.
		mode.finish();
		this.getEvaluator().runScript("ILP_DeselectSelection()");
	}

	/**
	 * Gets the evaluator.
	 * 
	 * @return the evaluator
	 */
	public ResourceStore getEvaluator() {
		return evaluator;
	}
}
