/*
 * Keeps each course's score and state in one JSON map keyed by SKU, read from and written back to
 * the catalog user property "diginale.user.activity.score". getInstance hands out a shared
 * instance and rebuilds it when there is none, when it is over ten minutes old, or when the
 * current password no longer equals the value captured at construction. Each entry holds a "score"
 * int and a "state" string. markFinished and resetActivity change the map in memory only, so
 * storeScores must be called to persist them. Totals and finished counts only include SKUs found
 * in the membership course list.
 */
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

    /**
     * Created and replaced by getInstance. Because it is public, other code can also read or
     * overwrite it directly.
     */
    public static CourseScoreStore instance;

	static final Logger LOG = Logger.getLogger(CourseScoreStore.class);

    /**
     * Construction time of this instance, which getInstance compares against a ten-minute
     * lifetime.
     */
    private org.joda.time.DateTime clock = null;

	/**
	 * Maps SKU to an object holding "score" and "state". It is never null after construction, even
	 * when nothing could be fetched.
	 */
	private org.json.JSONObject scores;

	/**
	 * True only when fetchScores returned an object. A missing or unparsable property still counts
	 * as loaded, with an empty map.
	 */
	private boolean loaded;

	/** The user whose scores these are: a login or logout fetches them anew. */
	private final String user = AuthSettings.getInstance().getCurrentPassword();
	
	private CourseScoreStore() {
		final org.json.JSONObject retrieved = fetchScores();
		
		// The clock is set even when the fetch fails, so a failed load is retried only after ten
		// minutes or after the captured value changes.
		this.setClock(new org.joda.time.DateTime());

		if (retrieved != null) {
			this.scores = retrieved;
			this.loaded = true;
		} else {
			this.scores = new org.json.JSONObject();
			this.loaded = false;
		}
	}
	
	public static CourseScoreStore getInstance() {
        // Example: an instance built at 10:00 is still returned at 10:09 and rebuilt on the first
        // call after 10:10. StringUtils.equals treats two nulls as equal, so repeated calls while
        // logged out do not refetch.
        if (instance == null || instance.getClock().plusMinutes(10).isBeforeNow()
                || !org.apache.commons.lang3.StringUtils.equals(instance.user, AuthSettings.getInstance().getCurrentPassword())) {
            instance = new CourseScoreStore();
        }
		return instance;
	}

	/**
	 * Returns null only when there is no network or no login. A missing property or invalid JSON
	 * yields an empty object, which the constructor treats as a successful load.
	 */
	private org.json.JSONObject fetchScores() {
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

		final String scorePropertyValue = BookSession.getInstance().getCatalog().getUserProperty("diginale.user.activity.score", password, platform);
		
		org.json.JSONObject scoreProperty = null;
		if (scorePropertyValue != null) {
			try {
				scoreProperty = new org.json.JSONObject(scorePropertyValue);
			}
			catch (Exception e) {
				LOG.warn("Could not create JSONObject from scoresProperty with value: " + scorePropertyValue + ". returning empty object.", e);
				scoreProperty = new org.json.JSONObject();
			}
		} else {
			scoreProperty = new org.json.JSONObject();
		}
		return scoreProperty;
	}
	
	/**
	 * When the SKU is absent, a default entry with score 0 and state "undefined" is inserted.
	 * Callers therefore get the stored object and change it in place. It returns null only if
	 * reading the entry throws.
	 */
	private org.json.JSONObject getActivity(String sku) {
		org.json.JSONObject courseActivity = null;
		try {
			if (scores.has(sku)) {
				courseActivity = scores.getJSONObject(sku);
			}
			else {
				courseActivity = new org.json.JSONObject();
				courseActivity.put("score", 0);
				courseActivity.put("state", "undefined");
				scores.put(sku, courseActivity);
			}
		}
		catch (Exception e) {
			LOG.error("Could not get score object for sku: " + sku, e);
		}
		return courseActivity;
	}
	
	/**
	 * Sends the whole map as a single JSON string. On a refused write or an exception it returns
	 * false and leaves the in-memory map as it was.
	 */
	public boolean storeScores() {
		boolean updateSuccessful = false;
		try {
			final String password = AuthSettings.getInstance().getCurrentPassword();
			final String platform = AuthSettings.getInstance().getCurrentAuthorization();
			updateSuccessful = BookSession.getInstance().getCatalog().setUserProperty(password, platform, "diginale.user.activity.score", scores.toString());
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
	
	/**
	 * Linear scan comparing SKUs with equals, so each definition's SKU must be non-null.
	 */
	public boolean containsSku(final String sku, final List<ILPCourseDef> courseDefs) {
		for (ILPCourseDef def : courseDefs) {
			if (def.getSku().equals(sku)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Any exception, such as an entry without an int "score", discards the partial sum and returns
	 * 0. Example: with {A: score 5, B: score 3} and only A in the membership list, the result is
	 * 5.
	 */
	public int getTotalScore() {
		int totalScore = 0;
		try {
			// only scores of courses contained in the course list are counted
			final List<ILPCourseDef> courseDefs = PortalMembershipView.findMembershipCourses();
			Iterator<String> iter = scores.keys();
			String currentSku = null;
			while(iter.hasNext()) {
				currentSku = iter.next();
				if (!containsSku(currentSku, courseDefs)) {
					continue;
				}
				org.json.JSONObject currentObject = scores.getJSONObject(currentSku);
				totalScore += currentObject.getInt("score");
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
			if (scores.has(courseDef.getSku())) {
				org.json.JSONObject courseActivity = scores.getJSONObject(courseDef.getSku());
				// The comparison ignores case, so "Finished" also counts. An absent SKU or a
				// malformed entry gives false.
				return courseActivity.getString("state").equalsIgnoreCase("finished");
			}
		}
		catch (Exception e) {
			LOG.warn("Could not determine if courseActivity was finished for course with sku: " + courseDef.getSku(), e);
		}
		return false;
	}
	
	public int getScore(ILPCourseDef courseDef) {
		if (!scores.has(courseDef.getSku())) {
			// -1 marks "no entry"; an existing but unreadable entry also yields -1. This keeps
			// both cases apart from a stored score of 0.
			return -1;
		}
		int score = -1;
		try {
			org.json.JSONObject courseActivity = scores.getJSONObject(courseDef.getSku());
			score = courseActivity.getInt("score"); 
		}
		catch (Exception e) {
			LOG.warn("Could not get user score for courseActivity: " + courseDef.getSku(), e);
		}
		return score;
	}
	
	public int countFinished() {
		// only activities of courses contained in the course list are counted
		final List<ILPCourseDef> courseDefs = PortalMembershipView.findMembershipCourses();
		int finishedActivitiesCount = 0;
		try {
			Iterator<String> iter = scores.keys();
			String currentSku = null;
			while(iter.hasNext()) {
				currentSku = iter.next();
				if (!containsSku(currentSku, courseDefs)) {
					continue;
				}
				org.json.JSONObject currentObject = scores.getJSONObject(currentSku);
				final boolean isFinished = currentObject.getString("state").equalsIgnoreCase("finished");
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
		org.json.JSONObject courseActivity = getActivity(courseDef.getSku());
		// The score is the course definition's fixed "diginaleActivityScore" value, not an
		// increment, so marking the same course twice gives the same result.
		int score = getActivityScore(courseDef);
		try {
			courseActivity.put("score", score);
			courseActivity.put("state", "finished");
		}
		catch (Exception e) {
			LOG.warn("Could not set score and state.", e);
		}
	}
	
	public void resetActivity(ILPCourseDef courseDef) {
		// The entry is kept with default values rather than removed, so getScore afterwards
		// returns 0, not -1.
		org.json.JSONObject courseActivity = getActivity(courseDef.getSku());
		try {
			courseActivity.put("score", 0);
			courseActivity.put("state", "undefined");
		}
		catch (Exception e) {
			LOG.warn("Could not remove score and state.", e);
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public static int getActivityScore(ILPCourseDef courseDef) {
		// Yields 0 when the property is missing. hasActivityScore tells this apart from an
		// explicit 0.
		return courseDef.propertyIntForTarget_name_defaultValue(TargetType.TARGET_TYPE_ALL, "diginaleActivityScore", 0);
	}
	
	/**
	 * Counts membership courses that define "diginaleActivityScore". After an exception, it
	 * returns the count reached so far.
	 */
	public static int countCoursesWithScore() {
		int coursesWithScore = 0;
		try {
			final List<ILPCourseDef> courseDefs = PortalMembershipView.findMembershipCourses();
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

	public org.joda.time.DateTime getClock() {
		return this.clock;
	}
	
	public void setClock(org.joda.time.DateTime clock) {
		this.clock = clock;
	}
	
}
