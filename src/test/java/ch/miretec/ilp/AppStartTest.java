/*
 * Runs the app under Robolectric against a local asset server started as a separate Java process,
 * then checks the HTML that the app's first visible WebView was given. startServer picks a free
 * port, launches the server with its log in target, and waits until the port accepts connections
 * before it sets the ilp.host system property. stopServer clears that property and destroys the
 * process. standIn and launchWith let other test classes reuse the same server lifecycle and
 * launch sequence.
 */
package ch.miretec.ilp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * The app starts as a device launches it, with its servers' stand-in on loopback, and shows the
 * portal; choosing the membership lists the catalog's courses.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class AppStartTest {

	static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding port 0 makes the OS assign a free port, and closing the socket releases it for
		// the server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		server = new ProcessBuilder(java, "stubs/asset-server/AssetServer.java", String.valueOf(port), "stubs/asset-server/files",
				"tools/sqm-values.properties").redirectErrorStream(true).redirectOutput(new File("target/asset-server.log")).start();
		// Polls every 200 ms for up to 60 seconds; a failed connection means the server is not
		// listening yet, and the assertion fails the class once the deadline passes.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception notYet) {
				assertTrue("asset server stand-in did not start", System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
		}
		// Set only after a probe connection succeeded.
		System.setProperty("ilp.host", "http://127.0.0.1:" + port);
	}

	@AfterClass
	public static void stopServer() {
		System.clearProperty("ilp.host");
		server.destroy();
	}

	/** The stand-in for another test class: {@code @ClassRule public static ExternalResource server = AppStartTest.standIn();} */
	public static ExternalResource standIn() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				startServer();
			}

			@Override
			protected void after() {
				stopServer();
			}
		};
	}

	/** The app started, then the steps taken as AppStart takes them, each until the app settles. */
	public static Activity launchWith(String... steps) {
		Activity activity = AppStart.launch();
		for (String step : steps) {
			AppStart.onMain(() -> AppStart.takeStep(activity, step));
			AppStart.settle();
		}
		return activity;
	}

	@Test
	public void startShowsThePortalWithTheCatalogsCourses() {
		Activity activity = AppStart.launch();
		String[] html = new String[1];
		// A one-element array is used because a lambda can assign to an element of an effectively
		// final local but not to the local itself.
		AppStart.onMain(() -> html[0] = pageOnScreen(activity));
		assertTrue(html[0], html[0].contains("ilp://portalV2/membershipSelection"));

		AppStart.onMain(() -> AppStart.takeStep(activity, "link:http://portalV2/membershipSelection?value=IHK"));
		AppStart.settle();
		AppStart.onMain(() -> html[0] = pageOnScreen(activity));
		assertTrue(html[0], html[0].contains("Kaufleute für Büromanagement") && html[0].contains("Industriekaufleute"));
	}

	static String pageOnScreen(Activity activity) {
		WebView web = AppStart.visibleWebViews(activity).get(0);
		// This is the HTML last passed to loadDataWithBaseURL, not a rendered page, so the
		// assertions match markup such as link targets.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}
}
