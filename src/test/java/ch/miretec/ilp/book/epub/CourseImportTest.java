/*
 * Tests that course content from a locally served epub becomes a topic tree, and that CSV
 * glossaries and exercises named by catalog execution strategies end up in the database. Before
 * each test, serve() starts an HttpServer on a free local port that answers from the served map.
 * url() adds a body to that map and returns the address to fetch it from. Each test loads a
 * catalog with the inherited loadCatalog, runs the import and then reads the results back through
 * BookRepository.
 */
package ch.miretec.ilp.book.epub;

import android.content.Context;
import android.net.ConnectivityManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.miretec.ilp.book.course.BookDbSetup;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Course content reaches the database from an epub download and from CSV tables. */
public class CourseImportTest extends BookDbSetup {

	/**
	 * Maps a request path to the bytes returned for it; any path not put here by url() gets a 404
	 * with no body.
	 */
	private final Map<String, byte[]> served = new HashMap<>();
	private HttpServer server;

	/**
	 * Runs before each test, so each test gets its own server, reachable through url() only after
	 * this has started it.
	 */
	@Before
	public void serve() throws Exception {
		// no network: the app may only fetch from this machine
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With the shadow's active network info null, the ConnectivityManager reports no active
		// network while the tests run.
		Shadows.shadowOf(network).setActiveNetworkInfo(null);
		// Port 0 lets the system pick a free port, which url() reads back from getAddress(); a
		// backlog of 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// A length of -1 sends headers with no body, as for a 404; for a body the exact byte
			// count is sent, but an empty array would give 0, which HttpServer treats as a chunked
			// response of any length.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			// Closing the exchange ends the response, so the client's read of the body can finish.
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server at once and frees its port before the next test.
		server.stop(0);
	}

	private URL url(String path, byte[] body) throws Exception {
		served.put(path, body);
		return new URL("http://localhost:" + server.getAddress().getPort() + path);
	}

	/**
	 * The %s sits inside the course after its issues; an empty string leaves just course C1 with
	 * issue I1, and the strategy tests put their executionStrategies XML there.
	 */
	private static final String CATALOG = "<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'>"
			+ "<title>Course</title><issues><issue issueId='I1'><title>Book</title></issue></issues>%s</course></catalog>";

	/**
	 * Builds the epub as an in-memory zip: the container points to OEBPS/content.opf, whose spine
	 * lists ch1 then ch2, and the NCX nests navPoint p2 inside p1.
	 */
	private static byte[] epub() throws Exception {
		String[][] files = {
				{ "META-INF/container.xml", "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container' version='1.0'><rootfiles>"
						+ "<rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>" },
				{ "OEBPS/content.opf", "<package xmlns='http://www.idpf.org/2007/opf' version='2.0' unique-identifier='id'>"
						+ "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:identifier id='id'>urn:t</dc:identifier></metadata><manifest>"
						+ "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/>"
						+ "<item id='c1' href='ch1.xhtml' media-type='application/xhtml+xml'/>"
						+ "<item id='c2' href='ch2.xhtml' media-type='application/xhtml+xml'/></manifest>"
						+ "<spine toc='ncx'><itemref idref='c1'/><itemref idref='c2'/></spine></package>" },
				{ "OEBPS/toc.ncx", "<ncx xmlns='http://www.daisy.org/z3986/2005/ncx/' version='2005-1'><navMap>"
						+ "<navPoint id='p1'><navLabel><text>Cells</text></navLabel><content src='ch1.xhtml'/>"
						+ "<navPoint id='p2'><navLabel><text>Membranes</text></navLabel><content src='ch2.xhtml'/></navPoint>"
						+ "</navPoint></navMap></ncx>" },
				{ "OEBPS/ch1.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>Cells divide.</p></body></html>" },
				{ "OEBPS/ch2.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>Membranes wrap cells.</p></body></html>" } };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip is closed by try-with-resources before toByteArray, so the finished archive is
		// written out before its bytes are read.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String[] file : files) {
				zip.putNextEntry(new ZipEntry(file[0]));
				zip.write(file[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void downloadedEpubBecomesTheTopicTreeOfItsToc() throws Exception {
		// The empty %s gives a catalog with no execution strategies.
		ILPCourseDef course = loadCatalog(String.format(CATALOG, ""), "C1", "R1");
		ILPIssueDef issue = issue(course, "I1");

		// Expects downloadIssue to return true after fetching the epub from the local server with
		// the AUTO_NUMBER access path strategy.
		assertTrue(ILPInitializer.getInstance().downloadIssue(issue, url("/book.epub", epub()), 10, false,
				EpubImporter.AccessPathStrategy.ACCESSPATH_EXTRACTION_STRATEGY_AUTO_NUMBER, 1, null, null));

		// Under AUTO_NUMBER, the top navPoint is expected at access path "1" and the one nested
		// inside it at "1.1".
		ILPTopic cells = BookRepository.getInstance().getTopicByAccessPath("1", issue);
		ILPTopic membranes = BookRepository.getInstance().getTopicByAccessPath("1.1", issue);
		assertEquals("Cells", cells.getTitle());
		assertEquals(Integer.valueOf(1), cells.getLevel());
		assertTrue(cells.getResource().getDataString().contains("Cells divide."));
		assertEquals("Membranes", membranes.getTitle());
		assertEquals(Integer.valueOf(2), membranes.getLevel());
		// The nested navPoint must become a child of the Cells topic, one level deeper.
		assertEquals(cells, membranes.getParent());
		assertEquals(Integer.valueOf(2), membranes.getOrder());
		// The inherited shown list must still be empty after the import.
		assertEquals(new ArrayList<String>(), shown);
	}

	@Test
	public void catalogStrategiesImportCsvDefinitionsAndExercises() throws Exception {
		// The glossary header is title,text,urls,names; the text for Atom names Molecule, another
		// title in the same file, which the crosslink option should turn into a link.
		URL definitions = url("/glossary.csv", ("title,text,urls,names\n"
				+ "Atom,The smallest part of a Molecule,www.example.org,Example\n"
				+ "Molecule,Atoms bound together,,\n").getBytes(StandardCharsets.UTF_8));
		// The assertions below expect this row to give exercise E1 in issue I1, in
		// ExerciseGroup.get(2), with order 1 and title Warm-up.
		URL exercises = url("/exercises.csv", ("A,B,C,D,E,F,G,H,I,J,K\n"
				+ "C1,R1,I1,R1,,E1,1,2,Warm-up,,\n").getBytes(StandardCharsets.UTF_8));
		// The group name finalizeImport is the one passed to getCourseResults below;
		// defaultIssueId G1 is the issue the glossary topics are later looked up in, and each url
		// attribute carries the local server's port.
		String strategies = "<executionStrategies><executionGroup name='finalizeImport'>"
				+ "<executionStrategy label='Glossary' class='ILPInitializer' method='importFormattedDefinitionsUsingExecutionStrategy'"
				+ " url='" + definitions + "' defaultIssueId='G1' crosslinkAndAddHTMLBody='true'/>"
				+ "<executionStrategy label='Exercises' class='ILPInitializer' method='parseExternalCSVExercisesQuestionsUsingExecutionStrategy'"
				+ " url='" + exercises + "'/></executionGroup></executionStrategies>";
		ILPCourseDef course = loadCatalog(String.format(CATALOG, strategies), "C1", "R1");

		// Runs the steps of the finalizeImport group in the order getCourseResults returns them.
		for (ExecutionContext step : BookSession.getInstance().getCourseResults(course, "finalizeImport")) {
			step.execute(null);
		}

		ILPIssueDef glossary = issue(course, "G1");
		List<ILPTopic> atoms = BookRepository.getInstance().getTopicsByTitle("Atom", glossary);
		assertEquals(1, atoms.size());
		String html = atoms.get(0).getResource().getDataString();
		assertTrue(html, html.contains("href=\"http://localhost/topicTitle/Molecule\">Molecule</a>"));
		assertEquals("http://www.example.org", atoms.get(0).getLinks().iterator().next().getUrl());
		// The plain text is expected to be the title, a colon and then the definition text.
		assertEquals("Atom: The smallest part of a Molecule", atoms.get(0).getResource().getPlainDataString());

		ILPExercise exercise = BookRepository.getInstance().findExercise("E1", issue(course, "I1"), ILPExercise.ExerciseGroup.get(2));
		assertNotNull(exercise);
		assertEquals("Warm-up", exercise.getTitle());
		assertEquals(Integer.valueOf(1), exercise.getOrder());
		// The first question's reference is expected to be the exercise id followed by -0.
		assertEquals("E1-0", exercise.getQuestions().iterator().next().getReference());
		assertEquals(new ArrayList<String>(), shown);
	}

	@Test
	public void aCsvExerciseWithoutATitleIsImportedWithTheOthers() throws Exception {
		// The second row leaves the title column empty; both E1 and E2 must still be found
		// afterwards.
		URL exercises = url("/exercises.csv", ("A,B,C,D,E,F,G,H,I,J,K\n"
				+ "C1,R1,I1,R1,,E1,1,2,Warm-up,,\n"
				+ "C1,R1,I1,R1,,E2,1,2,,,\n").getBytes(StandardCharsets.UTF_8));
		String strategies = "<executionStrategies><executionGroup name='finalizeImport'>"
				+ "<executionStrategy label='Exercises' class='ILPInitializer' method='parseExternalCSVExercisesQuestionsUsingExecutionStrategy'"
				+ " url='" + exercises + "'/></executionGroup></executionStrategies>";
		ILPCourseDef course = loadCatalog(String.format(CATALOG, strategies), "C1", "R1");

		for (ExecutionContext step : BookSession.getInstance().getCourseResults(course, "finalizeImport")) {
			step.execute(null);
		}

		assertNotNull(BookRepository.getInstance().findExercise("E1", issue(course, "I1"), ILPExercise.ExerciseGroup.get(2)));
		assertNotNull(BookRepository.getInstance().findExercise("E2", issue(course, "I1"), ILPExercise.ExerciseGroup.get(2)));
	}

	@Test
	public void aCatalogDeletingAResourceTheIssueLacksAddsNone() throws Exception {
		// The issue has no resource old.pdf, so the delete='true' entry must not create one.
		ILPCourseDef course = loadCatalog("<catalog mandantId='m1' name='c' version='1'><course courseId='C1' reference='R1'>"
				+ "<title>Course</title><issues><issue issueId='I1'><title>Book</title>"
				+ "<resources><resource identifier='old.pdf' delete='true'/></resources></issue></issues></course></catalog>", "C1", "R1");

		assertNull(BookRepository.getInstance().getResourceByIdentifier("old.pdf", issue(course, "I1")));
	}
}
