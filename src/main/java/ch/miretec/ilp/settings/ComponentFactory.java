/*
 * Creates the views, controllers and note dialogs of the book screens from collaborators the
 * caller passes in. AppState holds one instance and lets it be replaced, so a subclass that
 * overrides these methods changes what every caller of AppState.getFactory receives.
 */
package ch.miretec.ilp.settings;

import ch.miretec.ilp.base.browser.AnnotationBrowser;
import ch.miretec.ilp.base.browser.NoteContentProvider;
import ch.miretec.ilp.base.browser.ResourceUpdater;
import ch.miretec.ilp.base.browser.ScriptApi;
import ch.miretec.ilp.base.browser.StatusUpdater;
import ch.miretec.ilp.board.BaseBookPresenter;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.board.ResourceDetailViewController;
import ch.miretec.ilp.board.TopicView;
import ch.miretec.ilp.annotation.AnnotationNoteDialog;
import ch.miretec.ilp.annotation.AnnotationSettingsController;
import ch.miretec.ilp.portal.PortalController;
import ch.miretec.ilp.board.render.GlobalSearchController;
import ch.miretec.ilp.sharing.SharingController;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.ui.WebNavigationHandler;

/**
 * Has no fields and only the implicit no-argument constructor, so instances carry no state.
 */
public class ComponentFactory {
	/**
	 * Each method builds a new instance on every call and passes its arguments through unchanged.
	 * Nothing is cached.
	 */
	public TopicView createTopicView() {
		return new TopicView();
	}

	public ExerciseView createExerciseView() {
		return new ExerciseView();
	}

	/**
	 * The detail, portal, sharing and search controllers each take a BaseBookPresenter.NoteView
	 * along with one other collaborator.
	 */
	public ResourceDetailViewController createResourceDetailViewController(ResourceUpdater updater, BaseBookPresenter.NoteView noteDestination) {
		return new ResourceDetailViewController(updater, noteDestination);
	}

	public PortalController createPortalController(StatusUpdater updater, BaseBookPresenter.NoteView noteDestination) {
		return new PortalController(updater, noteDestination);
	}

	public WebNavigationHandler createWebNavigationHandler(WebNavigationHandler.NavigationListener listener) {
		return new WebNavigationHandler(listener);
	}

	public SharingController createSharingController(AnnotationBrowser browser, BaseBookPresenter.NoteView noteDestination) {
		return new SharingController(browser, noteDestination);
	}

	public GlobalSearchController createGlobalSearchController(ScriptApi scriptApi, BaseBookPresenter.NoteView noteDestination) {
		return new GlobalSearchController(scriptApi, noteDestination);
	}

	/**
	 * Takes the ILPNote to edit, in addition to the content provider, the target view and the
	 * callbacks.
	 */
	public AnnotationNoteDialog createNoteEditor(NoteContentProvider contentProvider, BaseBookPresenter.NoteView destination,
			AnnotationNoteDialog.NoteDialogCallbacks annotationController, ILPNote annotation) {
		return new AnnotationNoteDialog(contentProvider, destination, annotationController, annotation);
	}

	/**
	 * Returns an AnnotationSettingsController, not an AnnotationNoteDialog. It is built from the
	 * same content provider and callback types as createNoteEditor, but without a note.
	 */
	public AnnotationSettingsController createNoteViewer(NoteContentProvider contentProvider, BaseBookPresenter.NoteView notePopup,
			AnnotationNoteDialog.NoteDialogCallbacks callbacks) {
		return new AnnotationSettingsController(contentProvider, notePopup, callbacks);
	}
}
