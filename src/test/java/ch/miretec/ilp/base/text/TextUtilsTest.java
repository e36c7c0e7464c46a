package ch.miretec.ilp.base.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class TextUtilsTest {

	@Test
	public void pageCommandsSplitIntoActionSegmentAndDecodedParameters() {
		String url = "http://dashboard/search/now?value=Gr%C3%BCn%20+blau&issue=12&flag#top";

		assertEquals("search", TextUtils.parseSegment(url, "http://dashboard/"));
		DefaultValueMap<String, String> params = TextUtils.parseQueryString(url);
		assertEquals("Grün  blau", params.get("value"));
		assertEquals("12", params.get("issue"));
		assertEquals("", params.get("flag"));
		assertEquals("x", params.getOrElse("missing", "x"));
		// the values of a multiple choice are joined by "$#$", which is no fragment
		assertEquals("A$#$B", TextUtils.parseQueryString("http://board/classificationSelected?value=A$#$B").get("value"));
		// the last parameter runs to the end, a missing one gives ""
		assertEquals("7", TextUtils.substringBetween("http://noteUpdate?id=3&point=7", "point=", "&"));
		assertEquals("", TextUtils.substringBetween("http://noteUpdate?id=3", "point=", "&"));
		assertNull(TextUtils.substringAfter("ABC", "X"));
		// a template value that is null leaves nothing in the page
		assertEquals("<b></b>", TextUtils.replaceFirstOccurrence("${noteTitle}", null, "<b>${noteTitle}</b>"));
	}

	@Test
	public void storedDatesAndTimestampsReadBackToTheSecond() throws Exception {
		Date date = new Date(1700000123000L);

		assertEquals(date, NumberParser.parseDate(NumberParser.formatDate(date)));
		assertEquals(date, NumberParser.parseDate(NumberParser.formatFolderDate(date)));
		assertEquals(date, NumberParser.parseSyncDate(NumberParser.formatSyncDate(date)));
		assertNull(NumberParser.parseDateSafely("not a date"));
	}
}
