package ch.miretec.ilp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import ch.miretec.ilp.android.application.dihkdiginale.DIHKdiginaleV2MainActivity;
import ch.miretec.ilp.android.base.extensions.ExtendedWebView;
import ch.miretec.ilp.android.base.extensions.SynchronousJavascriptInterface;
import ch.miretec.ilp.base.auth.LoggedIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app in Robolectric, the Android host here, the way a device launches it (the main thread
 * runs on its own, so the app's modal dialogs wait for a tap as on a device), then takes the
 * steps given in the system property "steps" (separated by ";;"): "link:URL" (a tap on a link in the
 * page on screen), "tap:ID" (or the text or description of a view without an id, ID/N the n-th clickable
 * in ID; PARENT>ID the view ID inside PARENT), "hold:ID" (a long press, as tap), "type:ID=TEXT", "pick:ID=TEXT" (the item of a list or spinner, a list's row by its text, #N item N),
 * "dialog:N" (a tap on button N, from 0, of the dialog on screen), "select:TEXT" (the text selected in
 * the page), "menu:ID" (an item of the page's text selection menu), "page:SCRIPT" (input in the page,
 * with an engine), "touch:X,Y" (a finger's tap on the page at that point), "back", "home" (the app left), "tab:ID" (a sidebar tab) and "login:USER" (what a
 * login leaves, see LoggedIn).
 * After the start and after each step it prints the screen and writes each visible WebView's HTML
 * and a PNG of the window (with an engine, of each page too) to target/start/. README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = AppStart.ScriptRecordingWebView.class, qualifiers = "w1024dp-h768dp")
public class AppStart {

	/**
	 * Robolectric's WebView, keeping every script the app runs in a page, in order. With an engine
	 * (-Dengine=chromium, or engine set by a test) each page runs in a headless Chromium of its own,
	 * with the page's scripts, the app's scripts and the objects the app hands the page, as on a
	 * device; the step "page:SCRIPT" is then the user's input in the page on top.
	 */
	@Implements(WebView.class)
	public static class ScriptRecordingWebView extends ShadowWebView {
		final List<String> scripts = new ArrayList<String>();
		final Map<String, Object> interfaces = new java.util.LinkedHashMap<String, Object>();
		ch.miretec.ilp.board.Chromium chromium;

		@Implementation
		@Override
		protected void loadUrl(String url) {
			// a script runs in the page on screen, as a browser runs it: no page load, no load callbacks
			if (url != null && url.startsWith("javascript:")) {
				scripts.add(url.substring("javascript:".length()));
				// the page's answer when the app asks it for the selected text
				if (selection != null && url.contains("ILP_GetTextSelection()")) {
					((SynchronousJavascriptInterface) getJavascriptInterface("SynchronousJavascriptInterface")).setValue(selection);
				}
				run(url.substring("javascript:".length()));
				return;
			}
			super.loadUrl(url);
			// a page from the network is requested through the page's client first, as a browser does,
			// then fetched with the page's cookies; the page keeps showing its address
			if (url != null && url.matches("https?://.*") && getWebViewClient() != null
					&& getWebViewClient().shouldInterceptRequest(page, url) == null) {
				fetch(url);
			}
		}

		static void fetch(String url) {
			try {
				java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(5000);
				String cookie = android.webkit.CookieManager.getInstance().getCookie(url);
				if (cookie != null) {
					connection.setRequestProperty("Cookie", cookie);
				}
				String text = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("fetched " + url + ": " + text.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
			} catch (Exception e) {
				System.out.println("(not fetched: " + url + ": " + e + ")");
			}
		}

		@org.robolectric.annotation.RealObject
		WebView page;

		@Implementation
		@Override
		protected void addJavascriptInterface(Object object, String name) {
			interfaces.put(name, object);
			super.addJavascriptInterface(object, name);
			// an object added after the page's engine was made is in the pages loaded from then on, as on a device
			if (chromium != null) {
				try {
					chromium.bind(object, name);
				} catch (Exception e) {
					throw new IllegalStateException("The page engine failed", e);
				}
			}
		}

		/** With an engine, the page is shown in its Chromium, which gets the page's objects first. */
		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
			// the page finishes once, when pageEngine tells the client, after the page is in (as a device's does)
			performNoPageLoadClientCallbacks();
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			if (pagesSeen.containsKey(page)) {
				performSuccessfulPageLoadClientCallbacks();
			}
			if (engine) {
				try {
					if (chromium == null) {
						chromium = new ch.miretec.ilp.board.Chromium();
						// each request of the page (its scripts, styles and images) goes to the page's client, as on a device
						chromium.client = url -> getWebViewClient() != null ? getWebViewClient().shouldInterceptRequest(page, url) : null;
						engines.add(chromium);
						for (String name : interfaces.keySet()) {
							chromium.bind(interfaces.get(name), name);
						}
					}
					chromium.show(data);
				} catch (Exception e) {
					throw new IllegalStateException("The page engine failed", e);
				}
			}
		}

		/** Runs the script in the page; a failing script is reported, as a device's console would. */
		String run(String script) {
			try {
				return chromium != null ? chromium.evaluate(script) : null;
			} catch (Exception e) {
				System.out.println("(script failed in the page: " + e.getMessage() + ")");
				return null;
			}
		}
	}

	static boolean engine = "chromium".equals(System.getProperty("engine"));
	static final List<ch.miretec.ilp.board.Chromium> engines = new java.util.concurrent.CopyOnWriteArrayList<ch.miretec.ilp.board.Chromium>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			for (ch.miretec.ilp.board.Chromium chromium : engines) {
				try {
					chromium.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}));
	}

	/** The text selected in the page ("select:TEXT"), which the page gives when the app asks. */
	static String selection;

	static final File OUT = new File("target/start");

	@Test
	public void start() throws Exception {
		if (System.getProperty("ilp.host") != null) {
			LoggedIn.cognitoAt(System.getProperty("ilp.host"));
		}
		final Activity activity = launch();
		showOnMain(activity, 0, "start");
		int n = 1;
		String steps = System.getProperty("steps", "");
		for (final String step : steps.split(";;")) {
			if (step.trim().length() > 0) {
				step(activity, step.trim());
				showOnMain(activity, n++, step.trim());
			}
		}
	}

	static void showOnMain(Activity activity, int n, String title) {
		onMain(() -> {
			try {
				show(activity, n, title);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Runs on the main thread, as the system delivers input there, and waits for it. */
	static void onMain(Runnable runnable) {
		final Throwable[] failure = new Throwable[1];
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		new android.os.Handler(Looper.getMainLooper()).post(() -> {
			try {
				runnable.run();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				done.countDown();
			}
		});
		try {
			// a modal dialog the input opened waits in a nested main loop, for the next step
			while (!done.await(100, java.util.concurrent.TimeUnit.MILLISECONDS)) {
				if (mainLoops() > 1) {
					return;
				}
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}

	/** onCreate, then the permission result the system gives, then the background start settles. */
	static Activity launch() {
		final Activity[] launched = new Activity[1];
		// the device's screen, in Android's resource qualifiers (-Dscreen=w1280dp-h800dp-land for a tablet)
		if (System.getProperty("screen") != null) {
			org.robolectric.RuntimeEnvironment.setQualifiers(System.getProperty("screen"));
		}
		onMain(() -> launched[0] = Robolectric.buildActivity(DIHKdiginaleV2MainActivity.class).setup().get());
		final Activity activity = launched[0];
		activities.clear();
		controllers.clear();
		activities.add(activity);
		// the device is on Wi-Fi, as this machine is on its network (the cloud uses mobile networks only when the settings allow it)
		shadowOf((android.net.ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setNetworkInfo(
				android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
						android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
		// as a device's log would, show a crash before the app's own handler ends the process
		final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			error.printStackTrace();
			appHandler.uncaughtException(thread, error);
		});
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
			int[] grants = new int[request.requestedPermissions.length];
			java.util.Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
			onMain(() -> activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants));
		}
		settle();
		return activity;
	}

	/** Waits until the main thread is idle and no thread runs the app's code, for a while. */
	static void settle() {
		long end = System.currentTimeMillis() + 120000;
		int quiet = 0;
		while (quiet < 10 && System.currentTimeMillis() < end) {
			onMain(AppStart::pageEngine);
			onMain(AppStart::startOwnActivities);
			try {
				// the main thread is still busy ending the step's message right after it
				Thread.sleep(150);
			} catch (InterruptedException e) {
				return;
			}
			// the host's clock stands still unless moved: time passes as on a device
			ShadowSystemClock.advanceBy(Duration.ofMillis(150));
			// nothing due on the main thread (messages posted for later wait for their time)
			boolean idle = Looper.getMainLooper().getQueue().isIdle() && !appBusy();
			quiet = idle ? quiet + 1 : 0;
		}
		if (quiet < 10) {
			String busy = busyThread();
			System.out.println("(still busy after two minutes: " + (busy != null ? busy : "the main thread") + ")");
		}
	}

	/** The app's activities on screen, the first one launched first. */
	static final List<Activity> activities = new ArrayList<Activity>();

	static final Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();

	/**
	 * An activity of its own that the app starts is started as the system would (others stay listed);
	 * one that finished is ended, and its window goes.
	 */
	static void startOwnActivities() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity.isFinishing() && controllers.containsKey(activity)) {
				controllers.remove(activity).pause().stop().destroy();
				activities.remove(activity);
				continue;
			}
			android.content.Intent next = shadowOf(activity).peekNextStartedActivity();
			if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(activity.getPackageName())) {
				shadowOf(activity).getNextStartedActivity();
				try {
					org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric
							.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
					controllers.put(controller.get(), controller);
					activities.add(controller.get());
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	static final Map<WebView, Object> pagesSeen = new java.util.WeakHashMap<WebView, Object>();

	/**
	 * The part of a browser engine that the pages need and Robolectric's WebView leaves out: it tells
	 * the page's client that a page finished loading, and follows the page's onload navigation.
	 */
	static void pageEngine() {
		List<WebView> webViews = new ArrayList<WebView>();
		for (View root : roots()) {
			collectWebViews(root, webViews, false);
		}
		for (WebView web : webViews) {
			ShadowWebView shadow = shadowOf(web);
			// the page's navigations, which a device's WebView hands its client
			ch.miretec.ilp.board.Chromium chromium = shadow instanceof ScriptRecordingWebView ? ((ScriptRecordingWebView) shadow).chromium : null;
			for (String url : chromium != null ? chromium.calls() : new ArrayList<String>()) {
				if (!shadow.getWebViewClient().shouldOverrideUrlLoading(web, url)) {
					web.loadUrl(url);
				}
			}
			Object page = shadow.getLastLoadDataWithBaseURL();
			if (!pagesSeen.containsKey(web)) {
				shadow.performSuccessfulPageLoadClientCallbacks();
			} else if (page == null || page == pagesSeen.get(web)) {
				continue;
			}
			pagesSeen.put(web, page);
			if (page != null && shadow.getWebViewClient() != null) {
				shadow.getWebViewClient().onPageStarted(web, shadow.getLastLoadDataWithBaseURL().baseUrl, null);
				shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadDataWithBaseURL().baseUrl);
				java.util.regex.Matcher onload = java.util.regex.Pattern.compile("<body[^>]*onload=\"location.href='([^']+)'")
						.matcher(shadow.getLastLoadDataWithBaseURL().data);
				if (chromium == null && onload.find() && !shadow.getWebViewClient().shouldOverrideUrlLoading(web, onload.group(1))) {
					web.loadUrl(onload.group(1));
				}
			}
		}
	}

	/** A thread is busy when it runs, or waits on the network, in the app's code. */
	static boolean appBusy() {
		return busyThread() != null;
	}

	static String busyThread() {
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			StackTraceElement[] stack = entry.getValue();
			if (entry.getKey() == Thread.currentThread() || entry.getKey().getState() != Thread.State.RUNNABLE || stack.length == 0
					|| stack[0].getMethodName().equals("nativePollOnce")) {
				continue;
			}
			for (StackTraceElement frame : stack) {
				if (frame.getClassName().startsWith("ch.miretec.ilp.") && !frame.getClassName().startsWith("ch.miretec.ilp.AppStart")) {
					return entry.getKey().getName() + " at " + stack[0] + " in " + frame;
				}
			}
		}
		return null;
	}

	/** A step taken as a user takes it ("dialog:N" answers the dialog on screen), until the app settles. */
	static void step(Activity activity, String step) throws Exception {
		if (step.startsWith("dialog:")) {
			answerDialog(Integer.parseInt(step.substring(7)));
		} else {
			onMain(() -> takeStep(activity, step));
		}
		settle();
	}

	static void takeStep(Activity activity, String step) {
		if (step.startsWith("link:")) {
			String url = step.substring(5);
			// the page on top: a course's page lies over the portal's, a dialog's over both
			List<WebView> shown = visibleWebViews(activity);
			WebView web = shown.get(shown.size() - 1);
			ShadowWebView shadow = shadowOf(web);
			if (!shadow.getWebViewClient().shouldOverrideUrlLoading(web, url)) {
				web.loadUrl(url);
			}
		} else if (step.startsWith("page:")) {
			List<WebView> webViews = visibleWebViews(activity);
			ScriptRecordingWebView page = (ScriptRecordingWebView) shadowOf(webViews.get(webViews.size() - 1));
			System.out.println("page: " + page.run(step.substring(5)));
		} else if (step.startsWith("touch:")) {
			// a finger on the page on top at X,Y (the view's pixels): down and up, as the screen hands them to the view
			List<WebView> shown = visibleWebViews(activity);
			WebView web = shown.get(shown.size() - 1);
			String[] at = step.substring(6).split(",");
			long now = android.os.SystemClock.uptimeMillis();
			for (int action : new int[] { android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP }) {
				web.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, Float.parseFloat(at[0]), Float.parseFloat(at[1]), 0));
			}
		} else if (step.startsWith("tap:")) {
			View view = find(activity, step.substring(4));
			// a row of a list is tapped as the list's item
			View row = view;
			while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) {
				row = (View) row.getParent();
			}
			if (row.getParent() instanceof android.widget.AdapterView) {
				android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
				int position = list.getPositionForView(row);
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
			} else {
				view.performClick();
			}
		} else if (step.startsWith("hold:")) {
			find(activity, step.substring(5)).performLongClick();
		} else if (step.startsWith("type:")) {
			String[] idAndText = step.substring(5).split("=", 2);
			((TextView) find(activity, idAndText[0])).setText(idAndText[1]);
		} else if (step.startsWith("pick:")) {
			String[] idAndText = step.substring(5).split("=", 2);
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) find(activity, idAndText[0]);
			for (int i = 0; i < list.getCount(); i++) {
				// a list's row is found by the text it shows, also while it is scrolled away
				View row = list instanceof android.widget.ListView ? list.getAdapter().getView(i, null, list) : null;
				if (idAndText[1].equals(String.valueOf(list.getItemAtPosition(i))) || row != null && showsText(row, idAndText[1]) || idAndText[1].equals("#" + i)) {
					list.setSelection(i);
					if (row != null) {
						list.performItemClick(row, i, list.getItemIdAtPosition(i));
					}
				}
			}
		} else if (step.startsWith("tab:")) {
			((ch.miretec.ilp.android.base.TabBarHolder) ch.miretec.ilp.settings.AppState.getInstance().getEnvironment()
					.findHolderById(step.substring(4))).getImageView().performClick();
		} else if (step.startsWith("login:")) {
			try {
				LoggedIn.as(activity, step.substring(6));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} else if (step.startsWith("select:")) {
			selection = step.substring(7);
		} else if (step.startsWith("menu:")) {
			// a tap on an item of the text selection menu of the page on top
			List<WebView> shown = visibleWebViews(activity);
			ExtendedWebView web = (ExtendedWebView) shown.get(shown.size() - 1);
			ActionMode mode = web.startActionMode(null);
			web.getCallback().onActionItemClicked(mode, mode.getMenu().findItem(
					activity.getResources().getIdentifier(step.substring(5), "id", activity.getPackageName())));
		} else if (step.equals("back")) {
			// the back key goes to the window on top: a dialog, else the activity
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				dialog.onBackPressed();
			} else {
				Activity top = activity;
				for (Activity shown : activities) {
					top = shown.isFinishing() ? top : shown;
				}
				top.onBackPressed();
			}
		} else if (step.equals("home")) {
			// the home key: the app left, its activity paused and stopped as the system does
			new android.app.Instrumentation().callActivityOnPause(activity);
			new android.app.Instrumentation().callActivityOnStop(activity);
			System.out.println("home: the app left (paused and stopped)");
		} else {
			throw new IllegalArgumentException("Unknown step: " + step);
		}
	}

	/**
	 * A tap on button n (from 0) of the dialog on screen. The app's modal dialogs wait in a nested
	 * main loop that the tap ends with a throw, as on a device; the host takes that throw for a crash
	 * of the main looper and holds the main thread, so after such a tap the looper is let go on, as
	 * the device's does.
	 */
	/** How many main loops run on the main thread: more than one while a modal dialog waits. */
	static int mainLoops() {
		int loops = 0;
		for (StackTraceElement frame : Looper.getMainLooper().getThread().getStackTrace()) {
			loops += frame.getClassName().equals("android.os.Looper") && frame.getMethodName().equals("loop") ? 1 : 0;
		}
		return loops;
	}

	static void answerDialog(int n) throws Exception {
		int loops = mainLoops();
		ShadowPausedLooper.setIgnoreUncaughtExceptions(true);
		onMain(() -> {
			List<View> buttons = new ArrayList<View>();
			collectButtons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), buttons);
			buttons.get(n).performClick();
		});
		Field service = ShadowPausedLooper.class.getDeclaredField("looperControlService");
		service.setAccessible(true);
		Object control = service.get(shadowOf(Looper.getMainLooper()));
		Field state = control.getClass().getDeclaredField("state");
		state.setAccessible(true);
		for (int i = 0; loops > 1 && i < 100 && !String.valueOf(state.get(control)).equals("CRASHED"); i++) {
			Thread.sleep(50);
		}
		if (String.valueOf(state.get(control)).equals("CRASHED")) {
			state.set(control, Enum.valueOf(state.getType().asSubclass(Enum.class), "UNPAUSED"));
			java.lang.reflect.Method task = control.getClass().getDeclaredMethod("executeControlTask", Runnable.class);
			task.setAccessible(true);
			task.invoke(control, (Runnable) () -> { });
		}
		ShadowPausedLooper.setIgnoreUncaughtExceptions(false);
	}

	/** The dialog's buttons in the order they show, as its button numbers count them. */
	static void collectButtons(View view, List<View> buttons) {
		if (view instanceof android.widget.Button && view.isShown()) {
			buttons.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collectButtons(((ViewGroup) view).getChildAt(i), buttons);
		}
	}

	/** The visible view with that id name; a button without an id is found by its text, an icon by its description. */
	static View find(Activity activity, String idName) {
		if (idName.matches(".+/\\d+")) {
			// the n-th (from 0) clickable view inside the one named, for icons without id or description
			List<View> clickable = new ArrayList<View>();
			collectClickable(find(activity, idName.substring(0, idName.lastIndexOf('/'))), clickable);
			return clickable.get(Integer.parseInt(idName.substring(idName.lastIndexOf('/') + 1)));
		}
		int id = activity.getResources().getIdentifier(idName.replaceAll(".*>", ""), "id", activity.getPackageName());
		if (idName.contains(">")) {
			// a view by its id inside the one named before ">", where several shown views have that id
			return findShownById(find(activity, idName.substring(0, idName.lastIndexOf('>'))), id);
		}
		for (View root : roots()) {
			View view = id != 0 ? findShownById(root, id) : findByText(root, idName);
			if (view != null && view.isShown()) {
				return view;
			}
		}
		throw new IllegalArgumentException("No visible view with id " + idName);
	}

	/** Several fragments may hold a view with the id, hidden but one. */
	static View findShownById(View view, int id) {
		View found = view.getId() == id && view.isShown() ? view : null;
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = findShownById(((ViewGroup) view).getChildAt(i), id);
		}
		return found;
	}

	static boolean showsText(View view, String text) {
		boolean shows = view instanceof TextView && text.contentEquals(((TextView) view).getText());
		for (int i = 0; !shows && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			shows = showsText(((ViewGroup) view).getChildAt(i), text);
		}
		return shows;
	}

	static void collectClickable(View view, List<View> found) {
		if (view.isShown() && view.isClickable() && !(view instanceof ViewGroup)) {
			found.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collectClickable(((ViewGroup) view).getChildAt(i), found);
		}
	}

	static View findByText(View view, String text) {
		CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		if (shown != null && text.contentEquals(shown) && view.isShown()) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findByText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	static List<View> roots() {
		List<View> roots = new ArrayList<View>();
		try {
			Class<?> global = Class.forName("android.view.WindowManagerGlobal");
			Object instance = global.getMethod("getInstance").invoke(null);
			Field views = global.getDeclaredField("mViews");
			views.setAccessible(true);
			roots.addAll((List<View>) views.get(instance));
		} catch (Exception e) {
			throw new IllegalStateException("no window list", e);
		}
		return roots;
	}

	static List<WebView> visibleWebViews(Activity activity) {
		List<WebView> found = new ArrayList<WebView>();
		for (View root : roots()) {
			collectWebViews(root, found, true);
		}
		return found;
	}

	static void collectWebViews(View view, List<WebView> found, boolean visibleOnly) {
		if (visibleOnly && !view.isShown()) {
			return;
		}
		if (view instanceof WebView) {
			found.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectWebViews(((ViewGroup) view).getChildAt(i), found, visibleOnly);
			}
		}
	}

	static void show(Activity activity, int n, String title) throws Exception {
		OUT.mkdirs();
		StringBuilder out = new StringBuilder();
		out.append("==== ").append(n).append(": ").append(title).append('\n');
		out.append("activity: ").append(activity.getClass().getName()).append('\n');
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog:\n");
			describe(dialog.getWindow().getDecorView(), out, "  ");
		}
		List<View> roots = roots();
		for (View root : roots) {
			if (dialog == null || root != dialog.getWindow().getDecorView()) {
				describe(root, out, "");
			}
		}
		// the activities the app started since, as another app would get them (a chooser holds its intent)
		for (Activity shown : activities) {
			if (shown != activity && !shown.isFinishing()) {
				out.append("activity: ").append(shown.getClass().getName()).append('\n');
			}
			for (android.content.Intent started; (started = shadowOf(shown).getNextStartedActivity()) != null;) {
				android.content.Intent inner = started.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
				out.append("started: ").append(started).append(' ').append(started.getExtras()).append(inner != null ? " " + inner.getExtras() : "")
						.append('\n');
			}
		}
		int w = 0;
		for (WebView web : visibleWebViews(activity)) {
			ShadowWebView shadow = shadowOf(web);
			String url = shadow.getLastLoadedUrl();
			ShadowWebView.LoadDataWithBaseURL data = shadow.getLastLoadDataWithBaseURL();
			String html = data != null ? data.data : shadow.getLastLoadData() != null ? shadow.getLastLoadData().data : null;
			// with an engine, the page as it stands now, after its scripts and the user's input
			if (shadow instanceof ScriptRecordingWebView && ((ScriptRecordingWebView) shadow).chromium != null) {
				html = ((ScriptRecordingWebView) shadow).run("document.documentElement.outerHTML");
			}
			out.append("webview ").append(idName(web)).append(" url: ").append(url != null ? url : data != null ? data.baseUrl : null).append('\n');
			if (html != null) {
				File file = new File(OUT, n + "-webview-" + w + ".html");
				Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
				out.append("  html written to ").append(file.getPath()).append('\n');
			}
			// with an engine, the page as the engine draws it (this host's WebView draws none)
			if (shadow instanceof ScriptRecordingWebView && ((ScriptRecordingWebView) shadow).chromium != null) {
				File file = new File(OUT, n + "-webview-" + w + ".png");
				Files.write(file.toPath(), ((ScriptRecordingWebView) shadow).chromium.screenshot());
				out.append("  page drawn to ").append(file.getPath()).append('\n');
			}
			// what the app changed in the page since, through the page's script functions
			if (shadow instanceof ScriptRecordingWebView && !((ScriptRecordingWebView) shadow).scripts.isEmpty()) {
				List<String> scripts = ((ScriptRecordingWebView) shadow).scripts;
				File file = new File(OUT, n + "-webview-" + w + "-scripts.js");
				Files.write(file.toPath(), (String.join(";\n", scripts) + "\n").getBytes(StandardCharsets.UTF_8));
				out.append("  ").append(scripts.size()).append(" scripts the app ran in the page written to ").append(file.getPath()).append('\n');
				scripts.clear();
			}
			w++;
		}
		View window = activity.getWindow().getDecorView();
		if (window.getWidth() > 0 && window.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File png = new File(OUT, n + "-screen.png");
			try (FileOutputStream stream = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			}
			out.append("screen written to ").append(png.getPath()).append('\n');
		}
		// the app's log file is written through a buffer: flush it before the copy
		for (java.util.Enumeration<?> appenders = org.apache.log4j.Logger.getRootLogger().getAllAppenders(); appenders.hasMoreElements();) {
			Object appender = appenders.nextElement();
			if (appender instanceof org.apache.log4j.WriterAppender) {
				((org.apache.log4j.WriterAppender) appender).setImmediateFlush(true);
			}
		}
		org.apache.log4j.Logger.getRootLogger().info("==== screen " + n + ": " + title);
		File log = findLog(activity.getFilesDir().getParentFile());
		if (log != null) {
			Files.copy(log.toPath(), new File(OUT, "app.log").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			out.append("app log copied to target/start/app.log\n");
		}
		System.out.print(out);
	}

	static File findLog(File dir) {
		File[] files = dir != null ? dir.listFiles() : null;
		for (int i = 0; files != null && i < files.length; i++) {
			File found = files[i].isDirectory() ? findLog(files[i]) : files[i].getName().endsWith(".log") ? files[i] : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void describe(View view, StringBuilder out, String indent) {
		if (!view.isShown()) {
			return;
		}
		String id = idName(view);
		// an icon without text (a course tab) shows its description
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		boolean anonymousButton = id == null && (text == null || text.length() == 0) && view.isClickable() && !(view instanceof ViewGroup);
		if (id != null || (text != null && text.length() > 0) || anonymousButton) {
			out.append(indent).append(view.getClass().getSimpleName()).append(anonymousButton ? " (clickable)" : "");
			if (id != null) {
				out.append(" #").append(id);
			}
			if (text != null && text.length() > 0) {
				out.append(" \"").append(text).append('"');
			}
			out.append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), out, indent + "  ");
			}
		}
	}

	static String idName(View view) {
		if (view.getId() == View.NO_ID) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Exception e) {
			return null;
		}
	}
}
