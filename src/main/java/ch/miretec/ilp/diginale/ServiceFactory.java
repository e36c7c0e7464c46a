package ch.miretec.ilp.diginale;

import ch.miretec.ilp.base.browser.StatusUpdater;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.board.TopicView;
import ch.miretec.ilp.board.BaseBookPresenter.NoteView;
import ch.miretec.ilp.portal.PortalController;
import ch.miretec.ilp.settings.ComponentFactory;

/**
 * Overrides the ComponentFactory hooks so that this module's own exercise view, portal controller and
 * topic view are built.
 */
public class ServiceFactory extends ComponentFactory
{

	@Override
	public ExerciseView createExerciseView()
	{
		return new ExerciseLinkRenderer();
	}

	@Override
	public PortalController createPortalController(StatusUpdater statusUpdater, NoteView home)
	{
		return new PortalMembershipView(statusUpdater, home);
	}

	@Override
	public TopicView createTopicView()
	{
		return new DiginaleUrlHandler();
	}
}
