/*
 * Keeps a bounded back/forward trail of visited topic positions for a book presenter and moves the
 * presenter's topic view along it. push records each visited topic and node position, while back
 * and forward pull an entry from NavigationHistory, load its topic from the database and select it
 * in the host's view. The suspended flag is set after forward and makes the next push of a
 * different topic drop the forward entries.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.ui.NavigationHistory;
import ch.miretec.ilp.book.mo.ILPTopic;

import java.sql.SQLException;

import org.apache.log4j.Logger;

public class HistoryNavigator {

	private static Logger logger = Logger.getLogger(HistoryNavigator.class);

	private boolean suspended;

	private NavigationHistory history = new NavigationHistory();

	private BaseBookPresenter host;

	/**
	 * Builds a navigator bound to the host, with the history capped at maxSize entries.
	 */
	static HistoryNavigator create(int maxSize, BaseBookPresenter host) {
		HistoryNavigator navigator = new HistoryNavigator(host);
		navigator.history.setMaxSize(maxSize);
		return navigator;
	}

	private HistoryNavigator(BaseBookPresenter host) {
		this.host = host;
	}

	void push(ILPTopic topic, Integer position) {
		NavigationPosition navigationPosition = NavigationPosition.create(topic.getPk(), position);
		// Matching is by topic pk only, so a different position in the same topic still counts as
		// the peeked entry.
		if (!navigationPosition.equals(history.peekForward())) {
			if (suspended) {
				history.clearForward();
				suspended = false;
			}
		}
		// The position is pushed in every case; only the forward-entry clearing depends on
		// suspended.
		history.push(navigationPosition);
		hideLoading();
	}

	void back() {
		navigateTo((NavigationPosition) history.goForward());
		// Runs after navigateTo, and also when goForward returned null.
		history.removeBack();
	}

	void forward() {
		navigateTo((NavigationPosition) history.goBack());
		suspended = true;
	}

	private void navigateTo(NavigationPosition object) {
		if (object == null) {
			return;
		}
		// Node index is set before selectTopic, so the selection sees the stored position; a
		// database failure is only logged and leaves the view unchanged.
		try {
			ILPTopic topic = PersistenceManager.getInstance().getTopicDao().queryForId(object.getTopicPk());
			this.host.setNodeIndex(object.getPosition());
			((TopicView.TopicViewHost) host.getBookView()).selectTopic(topic);
		} catch (SQLException e) {
			logger.error("Could not get topic with pk: " + object.getTopicPk(), e);
		}
	}

	private void hideLoading() {
		((TopicView.TopicViewHost) this.host.getBookView()).hideLoading();
	}

	public boolean canGoBack() {
		return history.hasBack();
	}

	public boolean canGoForward() {
		return history.hasForward();
	}

	void resetSuspended() {
		suspended = false;
	}
}
