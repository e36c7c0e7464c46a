/*
 * Shows an image in a WebView and lets the user view, draw on and save annotations over it.
 * onCreate inflates the layout, then initViews binds the buttons and wraps the WebView in a
 * JavaScript bridge and resource handler, then loadIntentData reads the launching intent's extras,
 * looks up the issue, topic, exercise and image, and builds an ImageAnnotationController tied to
 * that bridge. The controller field is shared by the button listeners and the WebView client, and
 * it stays null when no topic, exercise or image is found. The controller is opened either in view
 * mode or directly in edit mode.
 */
package ch.miretec.ilp.android.base.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import ch.miretec.ilp.android.base.BaseWebActivity;
import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.extensions.WebViewController;
import ch.miretec.ilp.android.base.helper.DialogHelper;
import ch.miretec.ilp.android.base.provider.WebResourceHandler;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.browser.IlpJavaScriptBridge;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.imageannotation.ImageAnnotationController;
import ch.miretec.ilp.imageannotation.ImageAnnotationStrategy;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.UiConstants;

import org.apache.log4j.Logger;

public class ImageAnnotationDialog extends BaseWebActivity {

	/**
	 * Built only in loadIntentData. The edit, save, clear and undo listeners and onPageFinished
	 * all call it without a null check.
	 */
	private ImageAnnotationController annotationController;

	protected WebPlayer browserHolder;
	private ImageButton closeButton;
	private ImageButton saveButton;
	private ImageButton editButton;
	private ImageView undoButton;
	private ImageView clearButton;
	private WebResourceHandler resourceLoader;

	public static Logger logger = Logger
			.getLogger(ImageAnnotationDialog.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The layout and views are set up before super.onCreate runs, because initViews needs the
		// inflated views for findViewById.
		setContentView(ResourceIds.LayoutIds.imageAnnotationDialog);

		initViews();

		loadIntentData();

		super.onCreate(savedInstanceState);
	}

	private void initViews() {
		// Read once here and captured by the save listener, with false used when the property is
		// unset.
		final boolean annotationEnabled = AppProperties.getInstance()
				.getBoolean("ILPView.image.annotation", false);

		closeButton = (ImageButton) findViewById(ResourceIds.ItemIds.closeButton);
		saveButton = (ImageButton) findViewById(ResourceIds.ItemIds.saveButton);
		editButton = (ImageButton) findViewById(ResourceIds.ItemIds.editButton);

		undoButton = (ImageView) findViewById(ResourceIds.ItemIds.undoButton);
		clearButton = (ImageView) findViewById(ResourceIds.ItemIds.clearButton);

		// webView is an inherited field. The WebViewController gets a null event bus, so this
		// bridge is wired to no EventBus.
		webView = (WebView) findViewById(ResourceIds.ItemIds.annotationWebView);
		webView.getSettings().setBuiltInZoomControls(true);
		browserHolder = new IlpJavaScriptBridge(new WebViewController(webView,
				this, null));
		// Serves every request the WebView makes, through interceptResource.
		resourceLoader = new WebResourceHandler(browserHolder);
		setupWebChromeClient(webView);

		Bitmap close = (Bitmap) AppProperties.getInstance()
				.getImage("icons/common/close_off.png").getImage();
		closeButton.setImageBitmap(close);
		Bitmap save = (Bitmap) AppProperties.getInstance()
				.getImage("icons/exercises/save.png").getImage();
		saveButton.setImageBitmap(save);
		Bitmap edit = (Bitmap) AppProperties.getInstance()
				.getImage(UiConstants.textMarkingOnIcon).getImage();
		editButton.setImageBitmap(edit);
		// Save stays hidden until edit mode is entered, either by the edit button or by direct
		// annotation in loadIntentData.
		saveButton.setVisibility(View.GONE);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// Puts the dialog into the same button state as the direct-annotation branch of
		// loadIntentData, then opens the controller for editing.
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
				saveButton.setVisibility(View.VISIBLE);
				annotationController.open(true);
			}
		});
		// The save button always closes the dialog, but it writes content only when the annotation
		// property was true at setup.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (annotationEnabled) {
					annotationController.saveContent();
				}
				finish();
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				annotationController.clearNote();
			}
		});
		// Despite its field name, this button calls toggleVisibility on the controller.
		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				annotationController.toggleVisibility();
			}
		});
	}

	private void loadIntentData() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			String imageResourceHref = bundle.getString("imageResourceHref");
			String realIssueTitle = bundle.getString("issueReference");
			String refIssueTitle = bundle.getString("issueId");
			String realCourseTitle = bundle.getString("courseId");
			String refCourseTitle = bundle.getString("courseReference");
			String exerciseName = bundle.getString("xPath");
			String imageAnnotationSVG = bundle.getString("imageAnnotationSvg");
			// A missing key yields -1, and the checks below skip the database lookup for any
			// negative key.
			int topicPK = bundle.getInt("topic.pk", -1);
			int exercisePK = bundle.getInt("exercise.pk", -1);
			// Null when the extra is absent. It is passed unchanged to the topic and exercise
			// controllers.
			ImageAnnotationStrategy.EditorType annotationDirectType = (ImageAnnotationStrategy.EditorType) bundle
					.get("annotationDirectType");

			BookRepository bookRepository = BookRepository.getInstance();
			ILPIssueDef issue = null;
			ILPTopic topic = null;
			ILPExercise exercise = null;
			ImageResource img = null;
			// All three lookups share one try block, so a failure in the issue lookup also leaves
			// topic and exercise null.
			try {
				// The argument order is: the "issueId" extra, then "issueReference", "courseId"
				// and "courseReference".
				issue = bookRepository.findIssueByIdAndReference(refIssueTitle,
						realIssueTitle, realCourseTitle, refCourseTitle);
				if (topicPK >= 0) {
					topic = PersistenceManager.getInstance()
							.getTopicDao().queryForId(topicPK);
				}
				if (exercisePK >= 0) {
					exercise = PersistenceManager.getInstance()
							.getExerciseDao().queryForId(exercisePK);
				}
			} catch (Exception ex) {
				logger.warn("Could not fetch issue, topic or exercise", ex);
			}
			// The image is looked up first as an issue resource by fuzzy name, then as a global
			// cached image. Only SchemaException from the first lookup is caught here.
			if (imageResourceHref != null) {
				try {
					// get image resource
					ILPResource res = bookRepository.findResourceByFuzzyName(
							imageResourceHref, issue);
					if (res != null) {
						// The image is named by the resource's own href, not by the requested
						// name.
						img = ImageResource.fromBytesNamed(res.getData(), res.getHref());
					}
				} catch (SchemaException ex) {
					logger.warn("Could not get resource with name: "
							+ imageResourceHref + " for issue: "
							+ (issue != null ? issue.getTitle() : null));
				}
				if (img == null) {
					// get global resource
					img = ImageResource.fromCache(imageResourceHref);
					if (img == null) {
						logger.warn("Could not load image from path "
								+ imageResourceHref);
					}
				}
			} else {
				logger.warn("No image found with imageResourceHref: "
						+ imageResourceHref);
			}

			// Topic wins over exercise, and exercise over a bare image. For example, if topic 5
			// and exercise 7 both load, only the topic controller is built and the exercise is
			// ignored.
			if (topic != null) {
				annotationController = new ImageAnnotationController(topic,
						img, exerciseName, annotationDirectType);
			} else if (exercise != null) {
				annotationController = new ImageAnnotationController(exercise,
						img, exerciseName, annotationDirectType);
			} else if (img != null) {
				annotationController = new ImageAnnotationController(
						img, null);
			}
			if (annotationController == null) {
				logger.error("No image, topic or exercise defined");
				// Without a controller, the rest of the setup is skipped and the buttons that
				// need it are hidden.
				editButton.setVisibility(View.GONE);
				clearButton.setVisibility(View.GONE);
				undoButton.setVisibility(View.GONE);
				return;
			}

			annotationController.setBrowser(browserHolder);
			// A path such as "/img/map.png" opens the annotation read-only. A relative name keeps
			// the default.
			if (imageResourceHref != null && imageResourceHref.startsWith("/")) {
				annotationController.setReadOnly(true);
			}

			// A non-blank SVG passed in the intent is loaded as the note text before the
			// controller is opened.
			if (!TextUtils.isBlankString(imageAnnotationSVG)) {
				ILPNote note = new ILPNote();
				note.setText(imageAnnotationSVG);
				annotationController.setNote(note);
			}

			// When direct annotation is off, the image opens for viewing and edit decides later.
			// When it is on, the dialog starts in the state the edit button would produce.
			if (!ApplicationSettings.getInstance().isDirectImageAnnotation()) {
				saveButton.setVisibility(View.GONE);
				annotationController.open(false);
			} else {
				closeButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
				annotationController.open(true);
			}

			if (AppProperties.getInstance().getBoolean(
					"ILPView.image.annotation", false)) {
				// Because of ||, getExercise is asked only when getTopic returns null.
				// Edit stays visible if either call returns non-null.
				if (annotationController.getTopic() != null
						|| annotationController.getExercise() != null) {
					; // keep edit button visible
				} else {
					editButton.setVisibility(View.GONE);
				}
			} else {
				editButton.setVisibility(View.GONE);
			}
		} else {
			// The annotationController stays null here and no button is hidden.
			logger.error("Could not initialize Image Annotation View Controller, intent is null");
		}
	}

	/**
	 * Every resource request goes through interceptResource, and every page finish hands control
	 * back to the controller through finishEditor.
	 */
	protected void setupWebChromeClient(WebView webView) {
		webView.setWebChromeClient(new WebChromeClient());

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				logger.debug("Image annotation web view start to load");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				return interceptResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// finishEditor runs after every page finish in this WebView.
				annotationController.finishEditor();
				super.onPageFinished(view, url);
			}

			// SSL errors are handed to the app's menu object, which must be a DialogHelper or the
			// cast fails.
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				((DialogHelper) AppContext.getInstance().getMenu())
						.handleSslError(view, handler, error);
			}
		});
	}

	/**
	 * A null response leaves the WebView to load the URL by its normal means. Only the warning
	 * records that case.
	 */
	protected WebResourceResponse interceptResource(WebView view, String url) {
		WebResourceResponse response = resourceLoader.handleRequest(url);
		if (response == null) {
			logger.warn("No response for url: " + url);
		}
		return response;
	}

	/**
	 * Also strips every view, including the WebView, from the window's decor view as the activity
	 * finishes.
	 */
	@Override
	public void finish() {
		super.finish();
		((ViewGroup) getWindow().getDecorView()).removeAllViews();
		super.finish();
	}
}
