/*
 * Talks to the integration server by posting JSON bodies to the configured base URL plus an
 * endpoint name. Every endpoint except the connection check is followed by the current course's
 * lower-cased mandant id. postJson is the single transport path: it maps HTTP status codes to
 * UnauthorizedException, ServerCommunicationException or IllegalArgumentException, and parses any
 * body into a JSONObject. The login, retrieve and transmit methods build their parameter maps from
 * LoginCredentials and book data. The eTest retrieval resolves each returned entry against
 * BookRepository, and stores a non-empty result in an instance cache that keeps only one user,
 * origin and day at a time.
 */
package ch.miretec.ilp.integration.server;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.HttpsUtils;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.params.TestDescription;
import ch.miretec.ilp.integration.server.ServerCommunicationException.ServerCommunicationState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationServerClient implements IntegrationServerApi {

	private static final Logger logger = Logger.getLogger(IntegrationServerClient.class);

	/**
	 * Endpoint names appended to the server URL.
	 */
	private static final String API_CHECK = "check";
	private static final String API_LOGIN = "login";
	private static final String API_RETRIEVE_E_TEST = "retrieveETest";
	private static final String API_TRANSMIT_E_TEST = "transmitETest";

	/**
	 * Request body keys. The issueId through event keys are also read from each eTest object in a
	 * retrieve response.
	 */
	private static final String API_PARAM_USERNAME = "username";
	private static final String API_PARAM_PASSWORD = "password";
	private static final String API_PARAM_SECURE_CODE = "secureCode";
	private static final String API_PARAM_ORIGIN = "origin";
	private static final String API_PARAM_ISSUE_ID = "issueId";
	private static final String API_PARAM_EXERCISE_GROUP = "exerciseGroup";
	private static final String API_PARAM_COURSE_ID = "courseId";
	private static final String API_PARAM_COURSE_REFERENCE = "courseReference";
	private static final String API_PARAM_EVENT = "event";
	private static final String API_PARAM_ACHIEVED_POINTS = "achievedPoints";
	private static final String API_PARAM_ACHIEVED_MARK = "achievedMark";
	private static final String API_PARAM_E_TEST_XML_DATA = "eTestXmlData";
	private static final String API_PARAM_USER_AGENT = "userAgent";
	private static final String API_PARAM_LICENCE_USER = "licenceUser";
	private static final String API_PARAM_E_BOOK_DATE = "eBookDate";

	/**
	 * After cacheETests this holds at most one entry, keyed by buildCacheKey.
	 */
	private Map<String, List<TestDescription>> eTestCache = new HashMap<String, List<TestDescription>>();

	/** fetch the server url from the config. */
	private String integrationServerUrl;

	/** create client instance */
	public IntegrationServerClient() {
		// Read once per instance. When it is null, checkConnection returns false, and other calls
		// fail in postJson with INVALID_SERVICE, because a URL starting with "null/" has no
		// protocol.
		integrationServerUrl = AppContext.getInstance().getCurrentCatalog().getValue("INTEGRATION_SERVER_URL");
		logger.info("beook integration Server URL is: '" + integrationServerUrl + "'");

		if (integrationServerUrl == null) {
			logger.error("beook integration server url is not configured.");
		}

	}

	@Override
	public boolean checkConnection() throws ServerCommunicationException {
		if (integrationServerUrl == null) {
			return false;
		}

		Map<String, Object> params = new HashMap<String, Object>();

		String urlString = String.format("%s/%s", integrationServerUrl, API_CHECK);
		// Any failure here, including 401, is reported as NO_CONNECTION. A 400 answer raises
		// IllegalArgumentException, which is not caught here and reaches the caller.
		try {
			postJson(urlString, params);
		} catch (ServerCommunicationException e) {
			throw new ServerCommunicationException(
					ServerCommunicationState.SERVER_COMMUNICATION_STATE_NO_CONNECTION);
		} catch (UnauthorizedException e) {
			throw new ServerCommunicationException(
					ServerCommunicationState.SERVER_COMMUNICATION_STATE_NO_CONNECTION);
		}

		// The body is ignored; reaching this line means the server answered 200 or 204.
		return true;

	}

	@Override
	public String login(LoginCredentials credentials) throws UnauthorizedException, ServerCommunicationException {

		Map<String, Object> params = new HashMap<String, Object>();

		params.put(API_PARAM_USERNAME, credentials.getUsername());
		params.put(API_PARAM_PASSWORD, credentials.getPassword());
		params.put(API_PARAM_SECURE_CODE, credentials.getSecureCode());

		// call servers login service with credentials and mandantId to get back
		// the origin of the request.
		JSONObject json = postJson(String.format("%s/%s/%s", integrationServerUrl, API_LOGIN, getMandantIdLowerCase()),
				params);

		// A missing origin, or an empty body parsed as an empty object, gives an empty string.
		String origin = json.optString("origin", "");
		logger.info("Received login from: " + origin);
		return origin;
	}

	@Override
	public List<TestDescription> retrieveETests(LoginCredentials credentials)
			throws UnauthorizedException, ServerCommunicationException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(API_PARAM_USERNAME, credentials.getUsername());
		params.put(API_PARAM_PASSWORD, credentials.getPassword());
		params.put(API_PARAM_SECURE_CODE, credentials.getSecureCode());
		params.put(API_PARAM_ORIGIN, credentials.getOrigin());

		// The cache is consulted before any network call. Its key ignores password and secure
		// code, so the same user and origin on the same day get the stored list.
		List<TestDescription> testList = getCachedETests(credentials.getUsername(), credentials.getOrigin());

		// if the cache is valid based on the day.
		if (testList != null) {
			logger.info("Found " + testList.size() + " for user " + credentials.getUsername());
			return testList;
		}

		String urlString = String.format("%s/%s/%s", integrationServerUrl, API_RETRIEVE_E_TEST,
				getMandantIdLowerCase());
		testList = new ArrayList<TestDescription>();
		JSONObject json;
		try {
			// postJson turns HTTP 400 into IllegalArgumentException, which is read here as no
			// eTests found. The empty list returned is not cached.
			json = postJson(urlString, params);

		} catch (IllegalArgumentException e) {

			logger.warn("No eTests found for given parameters");

			// returning empty list if nothing was found
			return testList;
		}

		JSONArray eTests;

		try {
			// A response without an "eTests" array, including a blank body, yields an empty list
			// that is not cached.
			eTests = json.getJSONArray("eTests");
		} catch (JSONException e) {
			logger.error("Could not get any eTests for " + credentials.getUsername() + ", reason: " + e);

			return testList;
		}

		for (int index = 0; index < eTests.length(); index++) {

			JSONObject eTest;

			try {
				// An element that is not an object ends the method with the entries built so far,
				// and those entries are not cached.
				eTest = eTests.getJSONObject(index);
			} catch (JSONException e) {
				logger.error("Could not get any eTests for " + credentials.getUsername() + ", reason: " + e);
				return testList;
			}

			// Fetch all attributes from e test.
			String issueId = eTest.optString(API_PARAM_ISSUE_ID);
			String exerciseGroup = eTest.optString(API_PARAM_EXERCISE_GROUP);
			String courseId = eTest.optString(API_PARAM_COURSE_ID);
			String courseReference = eTest.optString(API_PARAM_COURSE_REFERENCE);
			String event = eTest.optString(API_PARAM_EVENT);

			ILPIssueDef issue = null;
			ILPCourseDef course = null;
			// A SchemaException leaves both course and issue null, and a missing course is only
			// logged, so the TestDescription can carry null course or issue.
			try {
				course = BookRepository.getInstance().findCourseByIdAndReference(courseId, courseReference);
				issue = BookRepository.getInstance().findIssueByIds(issueId, courseId, courseReference);
			} catch (SchemaException e) {
				logger.error("Could not fetch issue or course with issueId: " + issueId + " in course: " + courseId
						+ " for eTest");
			}

			if (course == null) {
				logger.error("Could not fetch course for eTest with courseId: " + courseId + " and reference: "
						+ courseReference);
			}

			// exerciseGroup must be a decimal integer string. optString gives "" for a missing
			// key, and Integer.valueOf then throws NumberFormatException out of this method.
			ILPExercise.ExerciseGroup group = ILPExercise.ExerciseGroup.get(Integer.valueOf(exerciseGroup));

			TestDescription test = new TestDescription(course, issue, group, event);

			testList.add(test);

		}

		// Only non-empty results are cached, so an empty answer is requested again on the next
		// call.
		if (!testList.isEmpty()) {
			cacheETests(credentials.getUsername(), credentials.getOrigin(), testList);
		}

		return testList;
	}

	@Override
	public void transmitETest(LoginCredentials credentials, TestDescription testDescription, String eTestXmlData,
			String achievedPoints, String achievedMark) throws UnauthorizedException, ServerCommunicationException {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put(API_PARAM_USERNAME, credentials.getUsername());
		params.put(API_PARAM_PASSWORD, credentials.getPassword());
		params.put(API_PARAM_SECURE_CODE, credentials.getSecureCode());
		// testDescription.getIssue() and its course must be non-null here. Ids and the group code
		// become strings by appending "".
		params.put(API_PARAM_COURSE_ID, testDescription.getIssue().getCourse().getCourseId() + "");
		params.put(API_PARAM_ISSUE_ID, testDescription.getIssue().getIssueId() + "");
		params.put(API_PARAM_EXERCISE_GROUP, testDescription.getGroup().getCode() + "");
		params.put(API_PARAM_EVENT, "" + testDescription.getLabel());
		params.put(API_PARAM_ACHIEVED_POINTS, achievedPoints);
		params.put(API_PARAM_ACHIEVED_MARK, achievedMark);
		params.put(API_PARAM_E_TEST_XML_DATA, eTestXmlData);

		String userAgent = ProgramInfo.getUserAgent();
		String licenceUser = AuthSettings.getInstance().getCurrentPassword();

		// Prefers the issue's last update, then its eBook date, and otherwise sends an empty
		// string.
		String eBookDate = "";
		if (testDescription.getIssue().getLastUpdate() != null) {
			eBookDate = testDescription.getIssue().getLastUpdate().toString();
		} else if (testDescription.getIssue().getEbookDate() != null) {
			eBookDate = testDescription.getIssue().getEbookDate().toString();
		}

		params.put(API_PARAM_USER_AGENT, userAgent);
		params.put(API_PARAM_LICENCE_USER, licenceUser);
		params.put(API_PARAM_E_BOOK_DATE, eBookDate);
		params.put(API_PARAM_ORIGIN, credentials.getOrigin());

		// The response body is discarded; success means a 200 or 204 answer.
		postJson(String.format("%s/%s/%s", integrationServerUrl, API_TRANSMIT_E_TEST, getMandantIdLowerCase()), params);

	}

	/**
	 * Posts the passed parameters as JSON to the given url and returns the
	 * response as a JSON object (empty if the response has no body).
	 * 
	 * @param urlString
	 * @param parameters
	 * @return a response as a JSON object
	 * @throws UnauthorizedException
	 *             If the server answers with HTTP 401
	 * @throws ServerCommunicationException
	 *             if there was an error communicating to the API
	 */
	private JSONObject postJson(String urlString, Map<String, Object> parameters)
			throws UnauthorizedException, ServerCommunicationException {
		// Returned unchanged when the body is blank, for example on 204.
		JSONObject json = new JSONObject();

		try {
			URL url = new URL(urlString);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			// Only the connect timeout is set, at 30 seconds; reading uses the connection's
			// default.
			urlConnection.setConnectTimeout(30000);

			HttpsUtils.prepareConnection(urlConnection);

			JSONObject jsonParams = new JSONObject(parameters);
			// The body is written as UTF-8.
			OutputStreamWriter os = new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8");
			try {
				os.write(jsonParams.toString());
				os.flush();
			} finally {
				os.close();
			}

			int code = urlConnection.getResponseCode();
			// HTTP 400 => Bad Request
			// HTTP 401 => Unauthorized
			// HTTP 404 => Invalid Service or Not found
			// HTTP 500 => Invalid Parameter
			if (code == 401) {
				throw new UnauthorizedException();
			} else if (code == 500) {
				throw new ServerCommunicationException(
						ServerCommunicationState.SERVER_COMMUNICATION_STATE_INVALID_PARAMETER);
			} else if (code == 404) {
				throw new ServerCommunicationException(
						ServerCommunicationState.SERVER_COMMUNICATION_STATE_INVALID_SERVICE);
			} else if (code == 400) {
				throw new IllegalArgumentException();
			} else if (code != 200 && code != 204) {
				throw new ServerCommunicationException(
						ServerCommunicationState.SERVER_COMMUNICATION_STATE_INVALID_PARAMETER);
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
			String inputLine;
			String jsonString = "";
			try {
				while ((inputLine = in.readLine()) != null) {
					// readLine drops line terminators, so lines are joined with nothing between
					// them.
					jsonString += inputLine;
				}
			} finally {
				in.close();
			}

			// A non-blank body that is not a JSON object is reported as INVALID_PARAMETER.
			if (StringUtils.isNotBlank(jsonString)) {
				try {
					json = new JSONObject(jsonString);
				} catch (JSONException e) {
					logger.error("Could not create JSON object, reason: " + e);

					throw new ServerCommunicationException(
							ServerCommunicationState.SERVER_COMMUNICATION_STATE_INVALID_PARAMETER);
				}
			}

		} catch (IOException e) {
			// Any I/O failure, such as a malformed URL or a refused connection, is reported as
			// INVALID_SERVICE.
			logger.error("Could not send HTTP request to integration server, reason: " + e);
			throw new ServerCommunicationException(
					ServerCommunicationState.SERVER_COMMUNICATION_STATE_INVALID_SERVICE);
		}

		return json;
	}

	private String getMandantIdLowerCase() {
		// Requires BookSession to have a current course with a mandant id; only the login,
		// retrieve and transmit URLs use it.
		return BookSession.getInstance().getCourse().getMandantId().toLowerCase();
	}

	private List<TestDescription> getCachedETests(String username, String origin) {

		String cacheKey = buildCacheKey(username, origin);
		return eTestCache.get(cacheKey);
	}

	private void cacheETests(String username, String origin, List<TestDescription> eTests) {

		// Only have one valid eTest cache at a time.
		eTestCache.clear();

		String cacheKey = buildCacheKey(username, origin);
		eTestCache.put(cacheKey, eTests);
	}

	/**
	 * Build a cache key for a specific user and origin, valid for the
	 * current day.
	 * 
	 * @param username
	 * @param origin
	 * @return the cache key
	 */
	private String buildCacheKey(String username, String origin) {

		// Username "u1" and origin "o1" give "u1o1" followed by today's date as dd-MM-yyyy. An
		// entry therefore stops matching once the day changes.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

		return username + origin + dateFormat.format(new Date());
	}

}
