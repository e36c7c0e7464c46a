package ch.miretec.ilp.diginale;

import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.mo.ILPCourseDef;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class CourseScoreStore {

    public static CourseScoreStore instance;

	static final Logger LOG = Logger.getLogger(CourseScoreStore.class);

    private org.joda.time.b_2 clock = null;

	private org.e.c_2 scores;

	private boolean loaded;
	
	private CourseScoreStore() {
		final org.e.c_2 retrieved = fetchScores();
		
		this.setClock(new org.joda.time.b_2());

		if (retrieved != null) {
			this.scores = retrieved;
			this.loaded = true;
		} else {
			this.scores = new org.e.c_2();
			this.loaded = false;
		}
	}
	
	public static CourseScoreStore getInstance() {
        if (instance == null || instance.getClock().a(10).j()) {
            instance = new CourseScoreStore();
        }
		return instance;
	}

	private org.e.c_2 fetchScores() {
		if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
			LOG.warn("No network available to retrieve user scores.");
			return null;
		}
		if (!AuthSettings.getInstance().isLoggedIn()) {
			LOG.warn("Not logged in, so cannot retrieve user scores.");
			return null;
		}
		String password = AuthSettings.getInstance().getCurrentPassword();
		String platform = AuthSettings.getInstance().getCurrentAuthorization();

		final String scorePropertyKey = BookSession.getInstance().getCatalog().getValue("diginale.user.activity.score", password, platform);
		
		org.e.c_2 scoreProperty = null;
		if (scorePropertyKey != null) {
			try {
				scoreProperty = new org.e.c_2(scorePropertyKey);
			}
			catch (Exception e) {
				LOG.warn("Could not create JSONObject from scoresProperty with value: " + scorePropertyKey + ". returning empty object.", e);
				scoreProperty = new org.e.c_2();
			}
		} else {
			scoreProperty = new org.e.c_2();
		}
		return scoreProperty;
	}
	
	private org.e.c_2 getActivity(String sku) {
		org.e.c_2 courseActivity = null;
		try {
			if (scores.h(sku)) {
				courseActivity = scores.f(sku);
			}
			else {
				courseActivity = new org.e.c_2();
				courseActivity.b("score", 0);
				courseActivity.a("state", (Object) "undefined");
				scores.a(sku, courseActivity);
			}
		}
		catch (Exception e) {
			LOG.error("Could not get score object for sku: " + sku, e);
		}
		return courseActivity;
	}
	
	public boolean storeScores() {
		boolean updateSuccessful = false;
		try {
			final String password = AuthSettings.getInstance().getCurrentPassword();
			final String platform = AuthSettings.getInstance().getCurrentAuthorization();
			updateSuccessful = BookSession.getInstance().getCatalog().setValue(password, platform, "diginale.user.activity.score", scores.toString());
			if (updateSuccessful) {
				LOG.info("Store diginale user scores successful: " + scores.toString());
			} else {
				LOG.warn("Could not store diginale user scores successful: " + scores.toString());
			}
		} catch (Exception e) {
			LOG.error("Could not store diginale user scores.", e);
		}
		return updateSuccessful;
	}
	
	public boolean containsSku(final String sku, final List<ILPCourseDef> courseDefs) {
		for (ILPCourseDef def : courseDefs) {
			if (def.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}
	
	public int getTotalScore() {
		int totalScore = 0;
		try {
			// only scores of courses contained in the course list are counted
			final List<ILPCourseDef> courseDefs = PortalMembershipView.showRegisterOrLoginView();
			Iterator<String> iter = scores.a();
			String currentSku = null;
			while(iter.hasNext()) {
				currentSku = iter.next();
				if (!containsSku(currentSku, courseDefs)) {
					continue;
				}
				org.e.c_2 currentObject = scores.f(currentSku);
				totalScore += currentObject.d("score");
			}
		}
		catch (Exception e) {
			LOG.error("Could not calculate total user score", e);
			totalScore = 0;
		}
		return totalScore;
	}
	
	public boolean isFinished(ILPCourseDef courseDef) {
		try {
			if (scores.h(courseDef.getSku())) {
				org.e.c_2 courseActivity = scores.f(courseDef.getSku());
				return courseActivity.g("state").equalsIgnoreCase("finished");
			}
		}
		catch (Exception e) {
			LOG.warn("Could not determine if courseActivity was finished for course with sku: " + courseDef.getSku(), e);
		}
		return false;
	}
	
	public int getScore(ILPCourseDef courseDef) {
		if (!scores.h(courseDef.getSku())) {
			return -1;
		}
		int score = -1;
		try {
			org.e.c_2 courseActivity = scores.f(courseDef.getSku());
			score = courseActivity.d("score"); 
		}
		catch (Exception e) {
			LOG.warn("Could not get user score for courseActivity: " + courseDef.getSku(), e);
		}
		return score;
	}
	
	public int countFinished() {
		// only activities of courses contained in the course list are counted
		final List<ILPCourseDef> courseDefs = PortalMembershipView.showRegisterOrLoginView();
		int finishedActivitiesCount = 0;
		try {
			Iterator<String> iter = scores.a();
			String currentSku = null;
			while(iter.hasNext()) {
				currentSku = iter.next();
				if (!containsSku(currentSku, courseDefs)) {
					continue;
				}
				org.e.c_2 currentObject = scores.f(currentSku);
				final boolean isFinished = currentObject.g("state").equalsIgnoreCase("finished");
				if (isFinished) {
					finishedActivitiesCount++;
				}
			}
		}
		catch (Exception e) {
			LOG.warn("Could not determine total number of finished course activities.");
		}
		return finishedActivitiesCount;
	}
	
	public void markFinished(ILPCourseDef courseDef) {
		org.e.c_2 courseActivity = getActivity(courseDef.getSku());
		int score = getActivityScore(courseDef);
		try {
			courseActivity.b("score", score);
			courseActivity.a("state", (Object) "finished");
		}
		catch (Exception e) {
			LOG.warn("Could not set score and state.", e);
		}
	}
	
	public void resetActivity(ILPCourseDef courseDef) {
		org.e.c_2 courseActivity = getActivity(courseDef.getSku());
		try {
			courseActivity.b("score", 0);
			courseActivity.a("state", (Object) "undefined");
		}
		catch (Exception e) {
			LOG.warn("Could not remove score and state.", e);
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public static int getActivityScore(ILPCourseDef courseDef) {
		return courseDef.propertyIntForTarget_name_defaultValue(TargetType.TARGET_TYPE_ALL, "diginaleActivityScore", 0);
	}
	
	public static int countCoursesWithScore() {
		int coursesWithScore = 0;
		try {
			final List<ILPCourseDef> courseDefs = PortalMembershipView.showRegisterOrLoginView();
			for (ILPCourseDef def : courseDefs) {
				if (hasActivityScore(def)) {
					coursesWithScore++;
				}
			}
		} catch (Exception e) {
			LOG.error("Could not fetch all courses or determine if property exists.", e);
		}
		return coursesWithScore;
	}
	
	public static boolean hasActivityScore(ILPCourseDef courseDef) {
		return courseDef.hasPropertyForTarget_name(TargetType.TARGET_TYPE_ALL, "diginaleActivityScore");
	}

	public org.joda.time.b_2 getClock() {
		return this.clock;
	}
	
	public void setClock(org.joda.time.b_2 clock) {
		this.clock = clock;
	}
	
}
