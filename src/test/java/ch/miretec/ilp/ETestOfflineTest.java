package ch.miretec.ilp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.etesting.SecureCodeChecker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * With the integration server out of reach, the day's secure code of the e-test issue's book key
 * lets the user in offline, and the course's e-tests are listed; another code does not.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class)
public class ETestOfflineTest {

	@ClassRule
	public static ExternalResource server = AppStartTest.standIn();

	@Test
	public void daysSecureCodeOpensTheETestsWithoutTheServer() throws Exception {
		Activity activity = ETestTest.entryPage();
		AppStartTest.server.destroy();
		AppStartTest.server.waitFor();

		ILPIssueDef issue = ETestTest.eTestIssue();
		issue.reloadBookProperties();
		JSONArray table = new JSONArray(issue.bookPropertyStringForKey_defaultValue("ILPETest.secureCodes", ""));
		List<String> valid = new ArrayList<String>();
		String other = null;
		for (int row = 0; row < table.length(); row++) {
			for (int column = 0; column < table.getJSONArray(row).length(); column++) {
				String code = table.getJSONArray(row).getString(column);
				if (SecureCodeChecker.isValidSecureCode(code, issue)) {
					valid.add(code);
				} else {
					// other keeps the last code the checker rejects, and stays null if it rejects
					// none.
					other = code;
				}
			}
		}
		// Exactly one accepted code is required, so valid.get(0) below is that code.
		assertEquals(1, valid.size());

		String page = ETestTest.step(activity, "link:http://etesting/login?username=anna.berger&password=ohne-server&secureCode=" + other);
		assertTrue(page, page.contains("Nicht angemeldet"));
		page = ETestTest.step(activity, "link:http://etesting/login?username=anna.berger&password=ohne-server&secureCode=" + valid.get(0));
		assertTrue(page, page.contains("Offline angemeldet"));
		assertTrue(page, page.contains("etesting/selectETest?topicId=2&issueId=kb-etest&exerciseGroup=2&event=-"));
		assertFalse(page, page.contains("Zwischenpruefung"));
	}
}
