/*
 * Presents one book page in a web player: it decorates the page HTML with MathJax, body classes
 * and font or zoom styles, answers the navigation callbacks coming from the page, and keeps user
 * notes (highlights, side notes and annotated images) in step between the page and the note
 * repository. Subclasses supply the issue, the shown model, note queries, layout flags and
 * findNote through abstract methods, and this class reaches notes only through them. Many methods
 * dereference webView without a null check, so attachView has to run before them. After a load,
 * refreshView either disables editable fields or populates notes, depending on pageReady and quiz
 * mode. restorePosition then consumes the pending search hit, anchor, node index or note key and
 * clears the one-shot state. Message boxes are kept in a list served through the MessageBoxHandler
 * methods.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.settings.AppState;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.UiConstants.DashboardWidget;
import ch.miretec.ilp.base.browser.CGPoint;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.PropertyMap;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.imageannotation.SvgAnnotations;
import ch.miretec.ilp.board.render.ActionLink;
import ch.miretec.ilp.board.render.MessageBox;
import ch.miretec.ilp.board.render.MessageBox.MessageBoxHandler;
import ch.miretec.ilp.board.render.MessageBox.MessageState;
import ch.miretec.ilp.board.render.MessageBox.MessageTarget;
import ch.miretec.ilp.portal.PortalV2PageBuilder;
import ch.miretec.ilp.book.authorization.LicenseManager.FeatureAccess;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.download.ResourceDownloader;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.AbstractSharingModel;
import ch.miretec.ilp.book.mo.ILPAnnotationPresentationStyle;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPNote.AnnotationColor;
import ch.miretec.ilp.book.mo.ILPNote.NoteType;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPResource.ResourceDetailState;
import ch.miretec.ilp.book.mo.ILPResource.ResourceGroup;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.ui.WebNavigationHandler;
import ch.miretec.ilp.book.ui.WebNavigationHandler.NavigationListener;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.navigation.AbstractNavigator;
import ch.miretec.ilp.navigation.EnvironmentCssClasses;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Fixed layout means notes are placed by page coordinates, and flowing layout means they are
 * placed by element XPath. That choice comes from isFixedLayout and runs through note creation,
 * population, reindexing and presentation.
 */
public abstract class BaseBookPresenter implements NavigationListener, MessageBoxHandler 
{

	private static Logger logger = Logger.getLogger(BaseBookPresenter.class);

	/**
	 * Null until attachView runs. Some methods return early on null, while others call it
	 * directly.
	 */
	protected WebPlayer webView;

	/**
	 * Set by openNote for side notes and read by restorePosition to position at that element.
	 * resetState does not clear it, so it keeps steering later restores until openNote replaces
	 * it.
	 */
	protected String sideNoteKey;
	/**
	 * Set by openNote for highlights. restorePosition uses it only when no search hit, anchor or
	 * side note key takes precedence.
	 */
	protected String highlightKey;
	
	/**
	 * When true, the next onClick places a side note at the clicked point and clears this flag
	 * first, so each pending request places at most one note.
	 */
	protected boolean pendingSelection;
	/**
	 * openNote assigns the caller's value just before navigating and resets it to false right
	 * after, so it carries that value only during the navigation call.
	 */
	protected Boolean noteChecked;

	/**
	 * refreshView uses it to choose between disabling editable fields and populating notes. It is
	 * also passed to the environment CSS classes and to populateEditableFields.
	 */
	protected boolean pageReady;

	final String courseAuthorsPlaceholder = "${course.authors}";
	final String publishDatePlaceholder = "${course.publishDate}";

	protected boolean highlightsVisible = false;
	protected boolean topicVisible = false;
	
	public BaseBookPresenter()
	{
	}
	
	/**
	 * Only redisplays when an issue exists. Without an issue, getController would hand back a
	 * fresh dashboard controller instead.
	 */
	public void reloadController()
	{
		if (this.getIssue() != null)
		{
			this.getController().display() ;
		}
	}
	
	
	/**
	 * Set together with webView in attachView.
	 */
	protected BookView view;

	/**
	 * Pending search hit. restorePosition gives it the highest priority, and resetState clears it
	 * after each restore.
	 */
	protected SearchHit location;

	/**
	 * Recomputed on every injectMathJax call and read later by startMathJax, so it reflects the
	 * last page passed through injectMathJax.
	 */
	private boolean mathJaxEnabled;

	/**
	 * Vertical scroll position saved by refreshNodeIndex. scrollToNodeIndex consumes it once, and
	 * restorePosition uses it as its last fallback before resetState clears it.
	 */
	private Integer nodeIndex;

	/**
	 * Created lazily by getSession, so callers never see null.
	 */
	private PropertyMap session;

	/**
	 * Anchor to jump to on the next restorePosition, ranked after a search hit and cleared by
	 * resetState.
	 */
	private String pendingAnchor;

	void attachView(WebPlayer webView, BookView view)
	{
		this.webView = webView;
		this.view = view;
	}

	void showUnauthorized()
	{
		String path = AppProperties.getInstance().getRequiredString("ILPView.unauthorized.text.url");
		try 
		{
			final String html = AppUtils.resolveUrl(FileHelper.readBundleText(path).replace("ilp://", "http://localhost/"));
			if (webView != null)
			{
				// The page is loaded through runInView so the web player is touched on the view
				// thread.
				AppState.getInstance().getEnvironment().runInView(new Runnable()
				{
					@Override
					public void run()
					{
						webView.loadHtmlWithAssetBaseUrl(html, true);
					}
				});
			}
		} 
		catch (Exception e) 
		{
			logger.error("Could not read html file: " + path);
			if (webView != null)
			{
				AppState.getInstance().getEnvironment().runInView(new Runnable()
				{
					@Override
					public void run()
					{
						webView.loadHtml(Localizer.getCommon().get("message.access.denied"));
					}
				});
			}
		}
	}

	/**
	 * Renders the issue information page and loads it directly on the calling thread, without
	 * runInView. It does nothing if no view is attached.
	 */
	void showIssue(ILPIssueDef issue)
	{
		PortalV2PageBuilder pageBuilder = new PortalV2PageBuilder(null);
		String html = AppUtils.resolveUrl(pageBuilder.renderIssueInfo(issue));
		WebPlayer wv = this.webView;
		if (wv != null)
		{
			wv.loadHtmlWithAssetBaseUrl(html, true);
		}
	}


	/**
	 * Normalizes namespaced MathML and optionally prepends MathJax setup to the head. For example,
	 * if the first match is "<m:math display='block'>", the prefix is m: that tag becomes "<math
	 * xmlns=... display='block'>", and every "<m:" and "</m:" loses its prefix, so "<m:mi>"
	 * becomes "<mi>". Only the first prefix found is rewritten.
	 */
	public String injectMathJax(String html)
	{
		String mathJaxScript = "";
		String mathNamespce = TextUtils.regexGroup1(html, "<([a-zA-Z]*?):math([^>]*?)>");
		if (mathNamespce != null)
		{
			html = html.replaceAll( String.format("<%s:math([^>]*?)>", mathNamespce)  , "<math xmlns=\"http://www.w3.org/1998/Math/MathML\" $1>");
			html = html.replace( String.format("<%s:", mathNamespce), "<");
			html = html.replace( String.format("</%s:", mathNamespce), "</");
		}
		
		
		// MathJax is used only when the course property useMathJax is true for the current target
		// and isOtherPlatform holds. The single & evaluates both sides.
		mathJaxEnabled = getIssue().getCourse().propertyBooleanForTarget_name_defaultValue(TargetType.detectCurrent(), "useMathJax", false) ;
		mathJaxEnabled = mathJaxEnabled & ProgramInfo.isOtherPlatform();
		
		if (mathJaxEnabled)
		{
			// A page without any <math element resets the flag, so startMathJax stays idle for it.
			if (html.contains("<math"))
			{
				String matchJaxFontFamily = this.getIssue().getCourse().propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "mathJaxFontFamily", null) ;
				// The config loads MathML input with HTML-CSS output and hides the menu and
				// messages. Because the loader URL carries delayStartupUntil=configured,
				// typesetting waits until startMathJax calls Configured. The queued function
				// removes the first div of the body twice once MathJax reaches it in its queue.
				mathJaxScript += ""
						+ "<script type='text/x-mathjax-config'>"
						+ "MathJax.Hub.Config({ showMathMenu: false, "
						+ "jax: ['input/MathML','output/HTML-CSS'], "
						+ "extensions: ['mml2jax.js'], "
						+ "messageStyle: 'none', "
						+ "}); "
						+ "MathJax.Hub.Queue(function () {" +						
						" document.body.removeChild(document.body.getElementsByTagName('div')[0]);"  +
						" document.body.removeChild(document.body.getElementsByTagName('div')[0]);"  +
						"});";
						
				// With a configured family such as X, that name is pushed to the front of the
				// normal font list, and X-bold and X-italic are pushed to the bold, italic and
				// -tex-mathit lists. This happens for both the HTML-CSS and SVG outputs.
				if (matchJaxFontFamily != null)
				{		
					mathJaxScript += ""
						+ "MathJax.Hub.Register.StartupHook('HTML-CSS Jax Ready',function () {"
						+ "  var VARIANT = MathJax.OutputJax['HTML-CSS'].FONTDATA.VARIANT;"

						// make sure fonts get found here:
						+ "  VARIANT['normal'].fonts.unshift('${matchJaxFontFamily}');"
						+ "  VARIANT['bold'].fonts.unshift('${matchJaxFontFamily}-bold');"
						+ "  VARIANT['italic'].fonts.unshift('${matchJaxFontFamily}-italic');"
						+ "  VARIANT['-tex-mathit'].fonts.unshift('${matchJaxFontFamily}-italic');"
						
						+ " });"
						+ " "
						+ "MathJax.Hub.Register.StartupHook('SVG Jax Ready',function () {"
						+ "  var VARIANT = MathJax.OutputJax.SVG.FONTDATA.VARIANT;"
						// make sure fonts get found here:
						+ "  VARIANT['normal'].fonts.unshift('${matchJaxFontFamily}');"
						+ "  VARIANT['bold'].fonts.unshift('${matchJaxFontFamily}-bold');"
						+ "  VARIANT['italic'].fonts.unshift('${matchJaxFontFamily}-italic');"
						+ "  VARIANT['-tex-mathit'].fonts.unshift('${matchJaxFontFamily}-italic');"
						+ " }); "

						;		
					
					mathJaxScript = mathJaxScript.replace("${matchJaxFontFamily}", matchJaxFontFamily) ;
				}
				// The config script is closed before the loader script is added, so the config
				// exists when MathJax.js reads it.
				mathJaxScript += "</script>";				
				mathJaxScript += "<script type='text/javascript' src='http://localhost/bundle/MathJax/MathJax.js?delayStartupUntil=configured'></script>";
			}
			else
			{
				// no mathML here
				mathJaxEnabled = false;
			}
		}

		// The scripts go right after the opening head tag. If the HTML has no head tag, it is
		// returned without them.
		String head = TextUtils.regexGroup1(html, "(<head[^>]*?>)");
		if (head != null)
		{
			html = TextUtils.replaceFirstOccurrence(head, head + "\n" + mathJaxScript, html);
		}

		return html;
	}

	/**
	 * Does nothing unless the last injectMathJax enabled MathJax. Script errors are only logged.
	 */
	void startMathJax()
	{
		try
		{
			if (mathJaxEnabled)
			{
				webView.runScript("MathJax.Hub.Configured()") ;
			}
		}
		catch (Exception ex)
		{
			logger.error("Could not start mathJax", ex);
		}
	}



	/**
	 * Appends the editor script, the editable-fields script and their stylesheet to the end of the
	 * string rather than inside the head.
	 */
	String addEditableScripts(String html) 
	{
		String ckeditorScript = "<script type='text/javascript' src='http://bundle/ckeditorEditableILP/ckeditor.js'></script>";
		html += ckeditorScript;
		String scriptBundle = "<script type='text/javascript' src='http://bundle/exercises/ILPEditableFields.min.js'></script>";
		html += scriptBundle;
		String editableCss = "<link rel='stylesheet' type='text/css' href='http://bundle/webResources/editableFields.css'/>";
		html += editableCss;

		return html;
	}

	/**
	 * Appends the read-only stylesheet link to the end of the HTML.
	 */
	protected String addReadonlyStyle(String html) 
	{
		html += String.format("<link type='text/css' href='http://localhost/bundle/exercises/readonly.css' rel='stylesheet'/>");

		return html;
	}



	/**
	 * Adds a style block and an optional viewport tag before the first </head>, and merges
	 * environment CSS classes into the body tag. The selector comes from the body class: for
	 * class="book ${app.code}  dark", the placeholder is removed, the runs of spaces collapse, and
	 * spaces become dots, giving body.book.dark. A body without a class uses the configured
	 * default class.
	 */
	public String wrapBodyHtml(String html)
	{
		final boolean isFixedLayout = isFixedLayout();

		String bodyAttributes = TextUtils.regexGroup1(html, "<body([^\\>]*)>");
		// A page without a body tag yields "<body>" as the tag to replace.
		if (bodyAttributes == null) bodyAttributes = "" ;
		String bodyTag = String.format("<body%s>", bodyAttributes);

		String bodyCssSelector = "";
		String bodyClass = "";
		boolean doubleQuotedClass = true;
		try
		{
			// The class value is looked for first in double quotes, then in single quotes.
			// doubleQuotedClass records which form matched, so the later replacement rebuilds the
			// same quoting.
			bodyClass = TextUtils.regexGroup1(bodyAttributes, "class=\"([^\\\"]*)");
			if (bodyClass != null)
			{
				doubleQuotedClass = true;
			}
			else
			{
				bodyClass = TextUtils.regexGroup1(bodyAttributes, "class='([^\\']*)");
				doubleQuotedClass = false;
			}

			if (bodyClass == null)
			{
				bodyClass = "";
			}

			if (bodyClass.length() > 0)
			{
				bodyCssSelector = String.format("body.%s", bodyClass);
			}
			else
			{
				String defaultClass = AppProperties.getInstance().getRequiredString("ILPView.ILPEBookDetailViewController.cssClassBody");
				bodyCssSelector =  String.format("body.%s", defaultClass);
			}

			// remove placeholders and spaces
			bodyCssSelector = bodyCssSelector.replaceAll("(\\$\\{[\\w\\.]*\\})", "");	
			bodyCssSelector = bodyCssSelector.replaceAll("([\\s]{2,})", " ");
			bodyCssSelector = bodyCssSelector.trim();			
			bodyCssSelector = bodyCssSelector.replace(" ", ".");
		}
		catch (Exception ex)
		{
			// On failure, the selector keeps whatever value it had reached, possibly empty, and
			// processing goes on.
			logger.warn(String.format(Locale.ENGLISH, "Could not detect body class, using application default. %s", ex));
		}


		String zoomStyle = "";
		String metaViewport = "";
		String fontStyle = "";
		// In fixed layout, size changes are made with CSS transforms anchored at the top-left
		// corner. Topic views scale by the adjusted zoom level, looked up with the player's width
		// as instance id, while other views only set the origin. A zoomable viewport meta tag is
		// added.
		if (isFixedLayout)
		{
			// The width is truncated to an int and used as the key for the adjusted zoom level.
			int instanceId = (int)webView.getSize().width;

			if (isTopicView())
			{
				float zoom = ApplicationSettings.getInstance().getAdjustedZoomLevel(getIssue().getCourse(), instanceId);
				zoomStyle = "-webkit-transform-origin: 0 0; -moz-transform-origin: 0 0; transform-origin: 0 0;";
				zoomStyle += String.format(Locale.ENGLISH, "-webkit-transform: scale(%f); -moz-transform: scale(%f); transform: scale(%f);", zoom, zoom, zoom);
			}
			else
			{
				zoomStyle = "-webkit-transform-origin: 0 0; -moz-transform-origin: 0 0; transform-origin: 0 0;";

			}
			metaViewport = "<meta name='viewport' content='width=device-width, initial-scale=1, minimum-scale=1, maximum-scale=5.0, user-scalable=yes'/>";
		}
		else
		{
			// In flowing layout, text is scaled in em instead, from the quiz font size in quiz
			// mode or the issue font scale otherwise. For example, 1.25 gives "font-size:
			// 1.2500em;".
			float scale ;
			if (isQuizMode())
			{
				scale = ApplicationSettings.getInstance().getQuizFontSize();
			}
			else
			{
				scale = ApplicationSettings.getInstance().getIssueFontScale(getIssue());
			}
			fontStyle = String.format(Locale.ENGLISH, "font-size: %.4fem;", scale);
		}

		// Template with five %s slots, filled with the selector, the app code, the font style, the
		// zoom style and the viewport tag. The %% becomes a literal % after formatting, so tables
		// get font-size:100%.
		String postFix = new StringBuilder() //
				.append("\n")
				.append("<style type=\"text/css\">")
				.append("  %s, body.%s, body { ")
				.append("     %s")
				.append("     %s")
				.append("}")
				.append(" table, td, th {font-size:100%%}")
				.append("</style>") //
				.append("     %s")
				.append("</head>")
				.toString() ;

		String appCode = AppProperties.getInstance().getRequiredString("ILPView.app.code");
		postFix = String.format(Locale.ENGLISH, postFix
				, bodyCssSelector
				, appCode
				, fontStyle
				, zoomStyle
				, metaViewport) 
				; 

		// Replacing the first </head> with a string that itself ends in </head> puts the style and
		// meta tags at the end of the head.
		html = TextUtils.replaceFirstOccurrence("</head>", postFix, html);



		try
		{
			// The environment classes are appended after any existing body class. The replacement
			// looks for the class attribute with its original quoting. If no class attribute was
			// present, the replace finds nothing, so the attribute is appended instead. For
			// example, "<body id='x'>" becomes "<body id='x' class=\"...\">".
			String appInfo = EnvironmentCssClasses.getInstance().buildCssClasses(isFixedLayout, getPageReady());
			String appBodyTag = "";
			if (bodyClass.length() > 0)
			{
				appBodyTag = String.format("class=\"%s %s\"", bodyClass, appInfo);
			}
			else
			{
				appBodyTag = String.format("class=\"%s\"", appInfo);
			}

			String replace = doubleQuotedClass ? String.format("class=\"%s\"", bodyClass) : String.format("class='%s'", bodyClass);
			String newBodyTag = bodyTag.replace(replace, appBodyTag);
			if (!newBodyTag.contains("class="))
			{
				newBodyTag = String.format("<body%s %s>", bodyAttributes, appBodyTag);
			}
			// inject into original tag
			newBodyTag = StringUtils.replace(newBodyTag, "${app.code}", appCode);

			html = TextUtils.replaceFirstOccurrence(bodyTag, newBodyTag, html);
		}
		catch (Exception ex)
		{
			logger.warn(String.format(Locale.ENGLISH, "Could not detect body class to add app and device body, using application default. %s", ex));
		}

		return html;
	}

	/**
	 * On non-other platforms, it checks H.264 support once per process state. On the other
	 * platform with swipe highlighting enabled, it activates slide selection and continuous
	 * marking, but only if a view is attached.
	 */
	public void onPageLoaded(ResourceStore store) throws ILPException
	{
		if (!ProgramInfo.isOtherPlatform())
		{
			checkH264Support();
		}
		
		if (ProgramInfo.isOtherPlatform() && ApplicationSettings.getInstance().isSwipeHighlight())
		{
			WebPlayer wv = this.webView;
			if (wv != null)
			{
				wv.activateSlideSelection();
				
				setContinuousMarking(true);

			}
		}
	}


	/**
	 * Uses the catalog-loaded flag of AuthSettings as its done marker. The flag is set only after
	 * the script call succeeded, so a failed check is tried again on the next page load.
	 */
	private void checkH264Support()
	{
		if (AuthSettings.getInstance().isCatalogLoaded() == true)
		{
			// has already been checked
			return ;
		}
		
		try
		{
			// The script result is unboxed from Boolean, so a null or non-Boolean result throws
			// and lands in the catch, leaving the settings unchanged.
			boolean script = (Boolean)webView.evaluateScript("return ILP_CanPlayHtml5VideosH264()");
			if (!script)
			{
				logger.warn("Browser does not support h264. Set \"Open resource externally\" to true.");
				// Without H.264, resources are switched to open externally and media to be
				// downloaded. Both settings persist past this page.
				ApplicationSettings.getInstance().setOpenResourcesExternally(true);
				ApplicationSettings.getInstance().setDownloadMedia(true);
			}
			else
			{
				logger.info("Browser does support h264.");				
			}
			
			AuthSettings.getInstance().setCatalogLoaded(true);
		}
		catch (Exception ex)
		{
			logger.error("Could not check for h264 support. " + ex);
		}
	}


	/**
	 * If media download is enabled and the resource is ready to download, it downloads on a
	 * background thread and then opens the resource. Otherwise it opens at once. In both paths,
	 * videos open externally when the setting asks for it, and every other resource opens inside
	 * the app.
	 */
	@Override
	public void openResource(WebNavigationHandler handler, final ILPResource resource) 
	{
		try
		{
			final AbstractNavigator navigator = AppState.getInstance().getEnvironment();

			boolean downloadMedia = ApplicationSettings.getInstance().isDownloadMedia();

			if (downloadMedia && resource.getResourceState().equals(ResourceDetailState.RESOURCE_STATE_READY_TO_DOWNLOAD))
			{
				// The download runs off the view thread, while the overlay and the opening are
				// posted back through runInView.
				Thread thread = new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try
						{
							navigator.runInView(new Runnable() 
							{
								@Override
								public void run() 
								{
									webView.showOverlayProcessing(Localizer.getCommon().get("label.progress.loading.resources"));
								}
							});

							ResourceDownloader.getInstance().downloadResource(resource, null);
						}
						finally
						{
							navigator.runInView(new Runnable() 
							{
								@Override
								public void run() 
								{
									webView.hideOverlayProcessing();

									if (resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO && ApplicationSettings.getInstance().isOpenResourcesExternally())
									{
										navigator.openResource(resource, true);
									}
									else
									{
										navigator.openResource(resource, false);
									}

								}});
						}
					}
				});

				thread.start();
			}
			else
			{
				if (resource.getResourceGroup() == ResourceGroup.RESOURCE_GROUP_VIDEO && ApplicationSettings.getInstance().isOpenResourcesExternally())
				{
					navigator.openResource(resource, true);
				}
				else
				{
					navigator.openResource(resource, false);
				}
			}			
		}
		catch (Exception ex)
		{
			logger.error("Could not load requested resource: " + resource.getHref(), ex);
			AppContext.getInstance().getMenu().showMessage("message.asset.resourceNotFound"); 
		}
	}

	@Override
	public void openImage(WebNavigationHandler handler, ImageResource image) 
	{
		AppState.getInstance().getEnvironment().showImage(image, "");
	}

	@Override
	public void searchTopics(String searchText, boolean isEbook) 
	{
		try 
		{
			AppState.getInstance().getEnvironment().searchTopics(searchText, isEbook);
		} 
		catch (Exception e)
		{
			logger.error("Could not search with searchText: " + searchText, e);
		}
	}

	@Override
	public void onMarkSelectedText(WebNavigationHandler handler, final String selectedText) 
	{
		AppState.getInstance().getEnvironment().runInView(new Runnable() 
		{
			@Override
			public void run() 
			{
				String text = webView.getTextFromEncodedRange(selectedText);
				String key = String.format(Locale.ENGLISH, "%d", DateHelper.microsSince2001());
				webView.markEncodedRange(selectedText, ApplicationSettings.getInstance().getMarkerColor(), key, isFixedLayout());

				createHighlight(selectedText, text, key);
			}
		});
	}

	@Override
	public void onClick(WebNavigationHandler handler, int l, int t, int x, int y) 
	{		
		if (this.pendingSelection)
		{
			this.setPendingSelection(false);
			this.setLocked(false);
			this.onTouchNote(new CGPoint(x, y));
			getBookView().refresh() ;
			getBookView().hideOverlay();
		}
	}

	@Override
	public void openUrl(WebNavigationHandler handler, UrlRequest request) 
	{
		AppState.getInstance().getEnvironment().openUrl(request.getUrl());
	}

	@Override
	public void openResourcePopup(WebNavigationHandler handler, String href) 
	{
		AppState.getInstance().getEnvironment().showResourcePopup(href);

	}

	public abstract ILPIssueDef getIssue() ;

	protected abstract List<ILPNote> findNotesByType(NoteType type, String orderField);
	protected abstract List<ILPNote> findNotesByPath(String accessPath, NoteType type);
	protected abstract AbstractCoreDataModel getModel();
	protected abstract List<ILPNote> getNotesOfType(NoteType noteType);

	public Integer getNodeIndex()
	{
		return nodeIndex;
	}

	public void setNodeIndex(Integer nodeIndex)
	{
		this.nodeIndex = nodeIndex;
	}

	/**
	 * Captures the current scroll position so that scrollToNodeIndex or restorePosition can return
	 * to it.
	 */
	public void refreshNodeIndex() 
	{
		WebPlayer wv = this.webView;
		if (wv != null)
		{
			nodeIndex = wv.getScrollPosition();
		}
	}

	/**
	 * One-shot: after scrolling, the saved index is cleared.
	 */
	public void scrollToNodeIndex() 
	{
		if (getNodeIndex() != null)
		{
			webView.scrollToY(getNodeIndex());
			setNodeIndex(null);
		}

	}

	public void setContinuousMarking(boolean enabled) 
	{
		WebPlayer wv = this.webView;
		if (wv != null)
		{
			wv.setContinuousMarking(enabled);
		}
	}


	/**
	 * Does nothing if either the view or the model is missing. Errors are logged without a message
	 * to the user.
	 */
	public void updateMarkerColor()
	{
		try
		{
			if (webView == null || getModel() == null)
			{
				return;
			}

			String hexColor = ApplicationSettings.getInstance().getMarkerColorHex();
			boolean fixedLayout = isFixedLayout();
			webView.setMarkerColor(hexColor, fixedLayout) ;
		}
		catch (Exception e)
		{
			logger.error("Could not update marker color: " + e);
		}
	}


	/**
	 * Deletes every highlight note of the current model. A failing delete stops the loop, but the
	 * book reload and the TOC refresh still run.
	 */
	public void removeHighlights() 
	{
		try
		{
			List<ILPNote> notes = this.getNotesOfType(NoteType.NOTE_TYPE_HIGHLIGHT) ;		
			for (ILPNote note : notes)
			{
				BookRepository.getInstance().deleteNote(note);	
			}
		}
		catch (Exception e)
		{
			ErrorLog.logException("Could not delete markers of model: " + getModel(), e);
		}
		this.reloadBook();

		// update Toc
		refreshNotesInToc();
	}



	protected abstract void reloadBook();


	/**
	 * Deletes the notes behind the marks in the current selection, then refreshes the note list in
	 * the TOC.
	 */
	public void removeSelectedMarkers()
	{
		if (webView == null)
		{
			return ;
		}

		deleteSelectedHighlights();
		refreshNotesInToc();
	}

	/**
	 * Does nothing without a view or a selection. If confirmation is requested or the selection
	 * touches no existing mark, it saves a new marker. Otherwise it recolors the note of the first
	 * marked key only: the old mark is removed, the current color is applied, the range is
	 * re-marked with the note's own path and key, and the note is stamped and saved.
	 */
	public void updateMarkers(boolean showConfirmMessage)
	{
		try
		{
			if (webView == null)
			{
				return ;
			}

			if (TextUtils.isEmpty(webView.getSelectedText()))
			{
				return;
			}

			List<String> keys = webView.getMarkedSelectionKeys();

			if (showConfirmMessage || keys == null || keys.size() == 0)
			{		
				saveMarkerFromSelection();
			}
			else 
			{
				// only update marker, maybe colorupdate
				String key = keys.get(0);
				ILPNote note = findNote(key);

				if (note != null)
				{
					webView.removeMarkedText(note.getAccessPath(), key);

					UIColor uiColor = ApplicationSettings.getInstance().getMarkerColor();
					note.setUiColor(uiColor);
					webView.markEncodedRange(note.getAccessPath(), uiColor, note.getKey(), isFixedLayout());
					note.setLastUpdate(new DateTime());

					try
					{
						// The issue's touch date is updated after the note is saved. A save
						// failure shows a warning, yet notifyNoteUpdated still runs.
						PersistenceManager.getInstance().getNoteDao().update(note);
						BookRepository.getInstance().updateTouchDate(note.getIssue());
					} 
					catch (Exception e)
					{
						ErrorLog.logException("Could not save marker: " + note.getAccessPath(), e);
						AppContext.getInstance().getMenu().showWarning("message.update.marker.failed");
					}

					notifyNoteUpdated(note);
				}
			} 
		}
		catch (Exception e)
		{
			logger.error(ExceptionFormatter.formatWithCauseLines("Could not update markers of model: " + getModel(), e)) ;
			AppContext.getInstance().getMenu().showWarning("message.update.marker.failed");
		}		
	}

	/**
	 * Tells the environment to refresh the notes shown in the TOC for this issue.
	 */
	public void refreshNotesInToc()
	{
		Map<String, Object> attributes = new HashMap<String, Object>() ;
		attributes.put("issue", getIssue()) ;
		AppState.getInstance().getEnvironment().sendEvent("refreshNotesInTOC", attributes);
	}



	/**
	 * Clears only the one-shot pending values. sideNoteKey and highlightKey survive it.
	 */
	protected void resetState()
	{
		setNodeIndex(null);
		this.setPendingSearchHit(null) ;			
		setPendingAnchor(null);
	}

	protected void deleteUserFile(String href)
	{
		String relativeFile = href.replace("userData://", AppContext.getInstance().getFolders().getUserDataFolder().getAbsolutePath());
		File file = new File(relativeFile);
		if (!file.exists() || !file.delete())
		{
			try
			{
				FileUtils.forceDelete(file);
			}
			catch (Exception e)
			{
				logger.warn("Could not delete " + file.getAbsolutePath());
			}
		}

		String relativePath = SyncFolders.relativeSyncPath(relativeFile);
		AppContext.getInstance().getFolders().removeFileRecord(relativePath);
	}


	/**
	 * Shown only when the catalog enables picture picking. ${question.reference} stays a literal
	 * placeholder in the markup.
	 */
	public void appendPickPictureButton(StringBuffer html) 
	{
		FeatureAccess FEATURE_EXERCISE_PICK_PICTURE = FeatureAccess.FEATURE_ACCESS_EXERCISE_PICK_PICTURE;
		if (BookSession.getInstance().getCatalog().isFeatureEnabled(FEATURE_EXERCISE_PICK_PICTURE))
		{
			html.append(String.format("<a href=\"javascript:pickPicture('%s') \"><img src='http://bundle/icons/exercises/pic_photos@2x.png' class='icon48' alt='%s' /></a>&#160; &#160; "
					,	"${question.reference}"
					,	Localizer.getCommon().get("label.link.file"))
					);
		}

	}

	/**
	 * Requires both the other platform and the take-picture feature.
	 */
	public void appendTakePictureButton(StringBuffer html) {
		if (ProgramInfo.isOtherPlatform())
		{
			if (BookSession.getInstance().getCatalog().isFeatureEnabled(FeatureAccess.FEATURE_ACCESS_EXERCISE_TAKE_PICTURE))
			{
				html.append(String.format("<a href=\"javascript:takePicture('%s') \"><img src='http://bundle/icons/exercises/camera@2x.png' class='icon48'  alt='%s'/></a>&#160; &#160; "
						,	"${question.reference}"
						,	Localizer.getCommon().get("label.take.picture")) 
						);
			}
		}
	}

	/**
	 * Added only for licensed sessions, floated to the right of the row.
	 */
	public void appendShareButton(StringBuffer html)
	{
		if (BookSession.getInstance().isLicensed())
		{
			html.append(String.format("<a href=\"javascript:shareUserTopic() \" style=\"float:right; margin-right:15px\"><img src='http://bundle/icons/exercises/share@2x.png' class='icon48'  alt='%s'/></a>"
					,	Localizer.getCommon().get("label.share")) 
					);			
		}
	}


	/**
	 * The URL string from PersistenceManager is both the JavaScript argument and the data-link-pk
	 * value. A link counts as an image when its MIME type is an image type. On the other platform,
	 * it also counts as an image unless its URL starts with /com.android.providers.
	 */
	private void appendLinkHtml(ILPLink link, StringBuffer html, boolean deleteIcon)
	{
		String url = PersistenceManager.getInstance().toUrlString(link);
		boolean isImage;
		String detectMimeType = NumberParser.detectMimeType(link.getUrl());
		isImage = ProgramInfo.isImageMime(detectMimeType) ;
		if (!isImage && ProgramInfo.isOtherPlatform())
		{
			isImage = !link.getUrl().startsWith("/com.android.providers");
		}

		// Images get a preview served from the host's imageresource path and end with spacing.
		// Other links get a generic icon and their file name, and end with a line break.
		if (isImage)
		{
			html.append(String.format("<a href=\"javascript:showResourceFromLink('%s') \"><img data-link-pk='%s' src='%s' class='preview' /></a>&#160; &#160; "
					, url
					, url
					, AppUtils.getHostUrl() + "imageresource/" + link.getUrl())) ;		
		}
		else
		{						
			html.append(String.format("<a href=\"javascript:showResourceFromLink('%s') \"><img data-link-pk='%s' src='http://bundle/icons/exercises/own_image@2x.png' class='icon48' alt='%s'/></a>"
					, url
					, url
					, TextUtils.getFileName(link.getUrl())));

			html.append(String.format(Locale.ENGLISH, "&#160; &#160; %s&#160; &#160; &#160; &#160; "
					, TextUtils.getFileName(link.getUrl())));			
		}

		if (deleteIcon)
		{				
			String deleteLinkFormat = "<a href=\"javascript:deleteLink('%s') \"><img src='http://bundle/icons/common/unlink@2x.png' class='icon24' alt='%s'/></a> "; 
			html.append(String.format(deleteLinkFormat
					, url
					, Localizer.getCommon().get("label.delete")
					));			
		}

		if (isImage)
		{				
			html.append("&#160; &#160;");			
		}
		else
		{			
			html.append("<br/>");			
		}
	}

	public void appendLinks(ForeignCollection<ILPLink> note2LinkList, StringBuffer result) 
	{
		appendLinksWithDelete(note2LinkList, result, true);
	}

	/**
	 * Wraps all links in one imageLinks div and follows each link with a span holding its name, or
	 * an empty span when the name is null.
	 */
	public void appendLinksWithDelete(ForeignCollection<ILPLink> links, StringBuffer result, boolean deleteIcon) 
	{
		result.append("<div class='imageLinks'>");
		for (ILPLink link : links)
		{	
			appendLinkHtml(link, result, deleteIcon);

			result.append(String.format(Locale.ENGLISH, "<span>%s</span>"
					, link.getName() != null ? link.getName() : ""
					));
		}

		result.append("</div>");
	}

	/**
	 * A note flagged as deleted sends empty content, which clears its annotation in the page. A
	 * null flag counts as not deleted. The TOC is refreshed after either update.
	 */
	public void updateNoteAnnotation(ILPNote note) 
	{
		try
		{
			if (note.getNoteDeleted() != null && note.getNoteDeleted())
			{
				webView.updateImageAnnotation(note.getAccessPath(), note.getKey(), "", isFixedLayout()) ;	
			}
			else
			{
				webView.updateImageAnnotation(note.getAccessPath(), note.getKey(), note.getText(), isFixedLayout()) ;	
			}
			refreshNotesInToc();
		} 
		catch (Exception e)
		{
			logger.error("Could not update imageAnnotation on notes", e);
		}
	}


	/**
	 * Asks ViewController for the issue's additional controller within its course. Nothing happens
	 * without an issue.
	 */
	protected void loadAdditionalController()
	{
		String additionalControllerName = resolveAdditionalController() ;
		if (getIssue() != null)
		{
			ViewController.getController(getIssue().getCourse(), additionalControllerName) ;
		}
	}

	/**
	 * Reads additionalController from the issue's attributes or properties, with defaultController
	 * as the fallback, which is also used when there is no issue.
	 */
	private String resolveAdditionalController()
	{
		return getIssue() != null ? getIssue().attributeOrPropertyStringForKey_defaultValue("additionalController", "defaultController") : "defaultController" ;
	}


	/**
	 * Uses the named controller if one is found for the course, and otherwise the course's
	 * defaultController. Without an issue, each call creates a new DefaultDashboardController.
	 */
	public ViewController getController()
	{
		if (this.getIssue() != null)
		{
			String controllerName = resolveAdditionalController() ;
			ViewController controller = ViewController.findController(this.getIssue().getCourse(), controllerName) ;
			if (controller != null)
			{
				return controller ;
			}
			else
			{
				return ViewController.getController(this.getIssue().getCourse(), "defaultController") ;
			}
		}
		else
		{
			return new DefaultDashboardController() ;
		}
	}	

	public String getSideNoteKey()
	{
		return this.sideNoteKey ;
	}

	public String getHighlightKey()
	{
		return this.highlightKey ;
	}

	public boolean getPendingSelection() 
	{
		return this.pendingSelection ;
	}

	public boolean getHighlightsVisible()
	{
		return this.highlightsVisible ;
	}

	public boolean getTopicVisible()
	{
		return this.topicVisible ;
	}

	public void setTopicVisible(boolean flag)
	{
		this.topicVisible = flag ;
	}


	public void setPendingSelection(boolean flag)
	{
		this.pendingSelection = flag ;
	}

	/**
	 * Passes the flag directly to the web player's JavaScript click callback setting.
	 */
	public void setLocked(boolean flag)
	{
		this.webView.setJavaScriptClickCallback(flag) ;
	}


	/**
	 * Places a new side note where the user tapped, stores it and shows it. In fixed layout, the
	 * position is page coordinates: viewport point plus scroll, divided by zoom. For example, a
	 * tap at (100, 50) with scroll (0, 300) and zoom 2 gives (50, 175) and the path
	 * "50.000000,175.000000". In flowing layout, the path is the XPath of the element under the
	 * point.
	 */
	public void onTouchNote(CGPoint point)
	{
		try 
		{
			final NoteType noteType = ILPNote.NoteType.NOTE_TYPE_SIDENOTE;
			final BookRepository bookRepository = BookRepository.getInstance();

			logger.debug(String.format(Locale.ENGLISH, "tap at viewport %d, %d", (int)point.x, (int)point.y));
			final boolean isFixedLayout = isFixedLayout() ;
			CGPoint scaledPoint = new CGPoint(0.0, 0.0);
			String nodePath ;
			float zoomLevel = ApplicationSettings.getInstance().getStoredZoomLevel(getIssue().getCourse());

			if (isFixedLayout)
			{				
				int offsetX = webView.getScrollX();
				int offsetY = webView.getScrollPosition();

				scaledPoint.x = (point.x + offsetX) / zoomLevel;
				scaledPoint.y = (point.y + offsetY) / zoomLevel;


				nodePath = formatPoint(scaledPoint);
			} 
			else 
			{
				nodePath = webView.getElementXPathAtPoint(point);
			}

			// An empty or missing path means no valid location, so only a warning is shown and
			// nothing is stored.
			if (nodePath == null || nodePath.length() <= 0)
			{
				AppContext.getInstance().getMenu().showWarning("message.note.wrongLocation") ;
			}
			else
			{	
				String noteKey = "" + DateHelper.microsSince2001();
				URL accessUrl = buildNoteUrl(noteKey);
				String annotationColor = AnnotationColor.ANNOTATION_COLOR_1.getCssClass();
				String languageToken = "label.postit";
				String noteTitle = Localizer.getCommon().get(languageToken);
				String noteHtml = "";

				if (isFixedLayout)
				{

					// The post-it scale is 15 divided by the course zoomScale. For example, a
					// zoomScale of 1.5 gives 10.
					float zoomScale = 15.0F / getIssue().getCourse().propertyFloatForTarget_name_defaultValue(TargetType.detectCurrent(), "zoomScale", 1.0f);
					float cssFontSize = getNoteReferenceSize();					
					webView.addPostitAtPoint(scaledPoint, zoomLevel, accessUrl, noteKey, "", noteHtml, annotationColor, "", "", false, zoomScale, cssFontSize, noteTitle);
				}
				else
				{					
					webView.addPostitAfterElementWithPosition(point, accessUrl, noteKey, "", noteHtml, annotationColor, "", "", false, noteTitle);					
				}

				// Only flowing layout needs every annotation element resized after an insert.
				if (!isFixedLayout)
				{
					webView.refreshAllAnnotationElementSizes(isFixedLayout) ;
				}

				AbstractCoreDataModel target = getModel();
				ILPNote newNote = null;

				if (target instanceof ILPTopic)
				{
					ILPTopic topic = (ILPTopic) target;
					newNote = bookRepository.createTopicNote(topic, nodePath, noteType, noteKey);
				}
				else if (target instanceof ILPExercise)
				{
					ILPExercise exercise = (ILPExercise) target;
					newNote = bookRepository.createExerciseNote(exercise, nodePath, noteType, noteKey);
				}
				newNote.setDate(new DateTime());
				newNote.setAnnotationColor(AnnotationColor.ANNOTATION_COLOR_1);
				PersistenceManager.getInstance().getNoteDao().update(newNote);

				// Node indexes of all side notes are recomputed, so the new note gets its ordering
				// index.
				reindexNotes(newNote.getNoteType());			
				
				getBookView().showNote(newNote);

			}
		}
		catch (SQLException ex)
		{
			logger.error("Could not store note: " + ex.getLocalizedMessage(), ex);
			AppContext.getInstance().getMenu().showWarning("message.update.marker.failed");
		}
		catch (MalformedURLException ex)
		{
			logger.error("Invalid url for note link: " + ex.getLocalizedMessage(), ex);
		}
		catch (Exception ex)
		{
			logger.error("Could not add note at touch point", ex);
			AppContext.getInstance().getMenu().showWarning("message.update.marker.failed");
		}
	}

	/**
	 * Uses Locale.ENGLISH so the decimal separator is a dot. A comma separator would break the
	 * comma split in parsePoint and reindexNotes.
	 */
	protected String formatPoint(CGPoint scaledPoint)
	{
		return String.format(Locale.ENGLISH, "%f,%f", scaledPoint.x, scaledPoint.y);
	}

	/**
	 * The note URL is the application's note URL prefix followed directly by the key.
	 */
	protected URL buildNoteUrl(String key) throws MalformedURLException
	{
		return new URL(String.format(Locale.ENGLISH, "%s%s", AppUtils.getNoteUrl(), key));
	}

	/**
	 * Recomputes the stored node index of every note of this type that has an access path.
	 * Fixed-layout side notes take the second comma field of the path, parsed as a decimal and truncated. All
	 * others pass the part before the first "|" to the web view. Only positive results are stored,
	 * and last update changes only when the index differs. The issue is touched once at the end,
	 * even if single notes failed.
	 */
	protected void reindexNotes(NoteType noteType)
	{
		for (ILPNote note : getNotesOfType(noteType))
		{
			if (note.getAccessPath() == null)
			{
				continue;
			}
			try
			{
				int nodeIndex;
				if (isFixedLayout() && noteType == ILPNote.NoteType.NOTE_TYPE_SIDENOTE)
				{
					String[] array = note.getAccessPath().split(",");
					// A path of "50.000000,175.000000" yields index 175, the truncated y value.
					nodeIndex = (int) Double.parseDouble(array[1].trim());
				}
				else
				{
					String absLabel = note.getAccessPath().split("\\|")[0];
					nodeIndex = webView.getNodeIndex(absLabel);
				}
				if (nodeIndex > 0)
				{
					if (note.getNodeIndex() != null && nodeIndex != note.getNodeIndex().intValue())
					{
						note.setLastUpdate(new DateTime());
					}
					note.setNodeIndex(new Integer(nodeIndex));

					try
					{
						PersistenceManager.getInstance().getNoteDao().update(note);
					}
					catch (Exception ex)
					{
						logger.error("Could not update nodeIndex on notes", ex);
					}
					continue;
				}
				logger.warn(String.format(Locale.ENGLISH, "Invalid nodeIndex received for note: %s, %s", new Object[] { note.getAccessPath(), TextUtils.abbreviate(note.getText(), 100) }));
			}
			catch (Exception ex)
			{
				logger.warn(String.format(Locale.ENGLISH, "Could not update nodeIndex received for note: %s, %s", new Object[] { note.getAccessPath(), TextUtils.abbreviate(note.getText(), 100) }));
			}
		}
		try
		{
			ILPIssueDef issue = getIssue();
			BookRepository.getInstance().updateTouchDate(issue);
		}
		catch (SchemaException ex)
		{
			logger.error("Could not touch issue for model: " + this.getModelName(), ex);
		}
	}


	/**
	 * The web player marks the selection and returns its encoded range. A null range or one
	 * starting with ERROR produces a warning and no note.
	 */
	public void saveMarkerFromSelection()
	{
		String selectedText = webView.getSelectedText();
		if (selectedText != null && selectedText.length() > 0)
		{
			String key = String.format(Locale.ENGLISH, "%d", DateHelper.microsSince2001());

			UIColor uiColor = ApplicationSettings.getInstance().getMarkerColor();
			String range = webView.markSelectedText(uiColor, key, isFixedLayout());
			if (range == null || range.startsWith("ERROR"))
			{
				logger.error(String.format(Locale.ENGLISH, "Could not detect range to save marker: %s", new Object[] { range }));
				AppContext.getInstance().getMenu().showWarning("message.update.marker.failed");
			}
			else
			{
				createHighlight(range, selectedText, key);
			}
		}
	}

	/**
	 * Creates the highlight note for the shown topic or exercise with equal creation and update
	 * times, trimmed text and the current marker color. It saves the note, reindexes highlights
	 * and broadcasts the change. Only SQLException is handled here, and other exceptions reach the
	 * caller.
	 */
	private void createHighlight(String range, String text, String key)
	{
		ILPNote note = null;
		try
		{
			AbstractCoreDataModel target = this.getModel();
			if (target instanceof ILPTopic)
			{
				final ILPTopic topic = (ILPTopic) target;
				note = BookRepository.getInstance().createTopicNote(topic, range, ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT, key);
			}
			else if (target instanceof ILPExercise)
			{
				final ILPExercise ex = (ILPExercise) target;
				note = BookRepository.getInstance().createExerciseNote(ex, range, ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT, key);
			}
			note.setDate(new DateTime());
			note.setLastUpdate(note.getDate());
			note.setText(TextUtils.trimNull(text));
			note.setUiColor(ApplicationSettings.getInstance().getMarkerColor());
			PersistenceManager.getInstance().getNoteDao().update(note);

			reindexNotes(note.getNoteType());

			notifyNoteUpdated(note);
		}
		catch (SQLException ex)
		{
			logger.error("Could not create or store note in database. Note is: " + note + ". Reason: " + ex);
			AppContext.getInstance().getMenu().showWarning("message.update.marker.failed");
		}
	}


	/**
	 * Deletes the stored note of every marked key that has text and removes its mark. A failing
	 * key is logged and the loop continues. Afterwards, highlights are reindexed and a change with
	 * a null note is broadcast. A warning appears when keys are null, or when nothing was deleted,
	 * which includes an empty key list.
	 */
	public void deleteSelectedHighlights() 
	{
		List<String> keys = webView.getMarkedSelectionKeys();
		String selectedText = TextUtils.trimNull(webView.getSelectedText());
		TextUtils.removeSpaces(selectedText).toLowerCase();
		if (keys == null)
		{
			logger.warn("Got no keys when removing markers in selectedText: " + selectedText) ;
			AppContext.getInstance().getMenu().showWarning("message.delete.markers.range");
		}
		else
		{
			boolean found = false;
			
			for (String key : keys) {
				ILPNote note = null;
				try {
					note = findNote(key);
					
					if (note != null && note.getText() != null)
					{
						webView.removeMarkedText(note.getAccessPath(), key);
						
						BookRepository.getInstance().deleteNote(note);
						found = true;
					} 
					else
					{
						logger.warn("Could not delete note with selected text: " + selectedText + ", no matching note found");
					}
				}
				catch (Exception ex)
				{
					logger.error("Could not delete note in database. Note is: " + note + ". Reason: " + ex);
				}
			}
			reindexNotes(NoteType.NOTE_TYPE_HIGHLIGHT);
			notifyNoteUpdated(null);

			if (!found)
			{
				AppContext.getInstance().getMenu().showWarning("message.delete.markers.range");
			}
		}
	}

	/**
	 * Looks up the selected text as a glossary term of the course and opens the matching topic
	 * through openTopic with no handler. Otherwise it shows an info message containing the text.
	 */
	public void openGlossaryTerm() 
	{
		String text = webView.getSelectedText() ;
		ILPTopic topic = CourseAccess.getInstance().findGlossaryTopic(text, getIssue().getCourse()) ;
		if (topic != null)
		{
			openTopic(null, topic) ;
		}
		else
		{
			AppContext.getInstance().getMenu().showInfo("message.glossary.term.not.found", text) ;
		}
	}



	/**
	 * Remembers the note's key by type so that restorePosition can position at it after
	 * navigation. It then navigates to the note's topic, or to its exercise if it has no topic.
	 */
	public void openNote(ILPNote note, Boolean isChecked) 
	{		
		if (note.getNoteType().equals(NoteType.NOTE_TYPE_SIDENOTE)) {
			this.sideNoteKey = note.getKey();			
		}
		if (note.getNoteType().equals(NoteType.NOTE_TYPE_HIGHLIGHT)) {
			this.highlightKey = note.getKey();			
		}
		
		this.noteChecked = isChecked;
		if (note.getTopic() != null) {
			AppState.getInstance().getEnvironment().navigateToTopic(note.getTopic(), null);		
		} else if (note.getExercise() != null) {
			AppState.getInstance().getEnvironment().showExercise(note.getExercise(), null);
		}
		this.noteChecked = false;
	}



	/**
	 * For highlights, only deletion is reflected, by removing the mark. For side notes, a deleted
	 * note's element is removed; otherwise title, content, color class, content-type class, style
	 * and checked state are pushed to the page. Other note types are only logged.
	 */
	public void updateNotePresentation(ILPNote note)
	{
		if (webView == null)
		{
			return ;
		}

		if (note.getNoteType().equals(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT)) {
			if (note.getNoteDeleted() != null && note.getNoteDeleted())
			{
				webView.removeMarkedText(note.getAccessPath(), note.getKey());
			}
		}
		else if (note.getNoteType().equals(ILPNote.NoteType.NOTE_TYPE_SIDENOTE)) {
			final boolean isFixedLayout = isFixedLayout() ;

			// only update presentation if marked deleted
			if (note.getNoteDeleted() != null && note.getNoteDeleted())
			{
				webView.removeElementWithId(note.getKey());
				webView.refreshAllAnnotationElementSizes(isFixedLayout) ;
				return;
			}

			String referenceKey = note.getKey() ;
			String title = note.getTitle() ;
			String html = getNoteContent(note);
			String cssColor = note.getAnnotationColor().getCssClass();
			String cssClass = note.getContentTypeEnum().getCssClass();
			String markup = note.getPresentationStyle() ;
			boolean checked = note.isChecked() ;


			String languageToken = "label.postit";
			String noteTitle = Localizer.getCommon().get(languageToken);
			// These are the values sent in flowing layout. Fixed layout replaces them with 15 over
			// the course zoomScale and the course's note reference size.
			float zoomScale = 0f;
			float cssFontSize = 8f;
			if (isFixedLayout)
			{				
				zoomScale = 15.0F / getIssue().getCourse().propertyFloatForTarget_name_defaultValue(TargetType.detectCurrent(), "zoomScale", 1.0f);
				cssFontSize = getNoteReferenceSize();

			} 

			webView.updatePostitPresentation(isFixedLayout, referenceKey, title, html, cssColor, cssClass, markup, checked, zoomScale, cssFontSize, noteTitle);
			if (!isFixedLayout)
			{
				webView.refreshAllAnnotationElementSizes(isFixedLayout) ;
			}
		}
		else
		{
			logger.warn("No updateNotePresentation implemented for this noteType: " + note.getNoteType().name());
		}


	}

	/**
	 * For link-text notes, returns the imageresource URL of the first link, or an empty string
	 * without links. Every other content type returns the note text.
	 */
	protected String getNoteContent(ILPNote note) 
	{
		String html = "";
		switch (note.getContentTypeEnum()) {
		case CONTENT_TYPE_LINK_TEXT:
			ILPLink link = note.getFirstLink(); 
			if (link != null)
			{

				html = AppUtils.getHostUrl() + "imageresource/" + link.getUrl();
			}
			break;
		case CONTENT_TYPE_RICH_TEXT:

			html = note.getText();
			break;
		default:
			html = note.getText();
			break;
		}

		return html;
	}

	/**
	 * Uses the course's noteReferenceSize when set. The default of -1 makes it fall back to 8
	 * divided by zoomScale, so a zoomScale of 2 gives 4. Without an issue, it returns 8.
	 */
	private float getNoteReferenceSize() 
	{		
		if (getIssue() == null)
		{
			return 8f;
		}
		float cssFontSize = getIssue().getCourse().propertyFloatForTarget_name_defaultValue(TargetType.detectCurrent(), "noteReferenceSize", -1);

		if (cssFontSize < 0)
		{
			cssFontSize = 8f / getIssue().getCourse().propertyFloatForTarget_name_defaultValue(TargetType.detectCurrent(), "zoomScale", 1.0f);
		}
		return cssFontSize;
	}

	@Override
	public void openNote(WebNavigationHandler handler, ILPNote note)
	{
		getBookView().showNote(note);
	}

	public abstract BookView getBookView();

	
	@Override
	public void updateNoteAnchor(WebNavigationHandler handler, final String key, final String path)
	{
		// On the other platform, the update waits 200 ms. Elsewhere it is only deferred through
		// runLater with no delay.
		int timeout = 0;
		if (ProgramInfo.isOtherPlatform())
		{
			timeout = 200;
		}
		final BaseBookPresenter presenter = this;
		AppState.getInstance().getEnvironment().runLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				try
				{
					// Stores the moved path, reindexes notes of the same type, stamps the note and
					// saves it. Flowing layout then resizes the annotation elements. Any failure
					// is only logged.
					ILPNote note = findNote(key);					
					if (note != null)
					{
						note.setAccessPath(path);

						reindexNotes(note.getNoteType());
						note.setLastUpdate(new DateTime());

						PersistenceManager.getInstance().getNoteDao().update(note);

						final boolean layoutFixed = presenter.isFixedLayout() ;
						if (!layoutFixed)
						{
							presenter.webView.refreshAllAnnotationElementSizes(layoutFixed) ;
						}
					}
				}
				catch (Exception e) 
				{
					logger.warn("Could not update note with id: " + key + ", accessPath: " + path + ". Reason: " + e);
				}
			}
		}, timeout);					
	}

	protected abstract ILPNote findNote(String name);

	@Override
	public void updatePinnedNoteSize(WebNavigationHandler handler, String noteName, int width, int height) 
	{
		ILPNote note = findNote(noteName);
		if (note == null)
		{
			try 
			{
				logger.warn(String.format(Locale.ENGLISH, "Could not resolve note with key: %s in abstract model: %s", noteName, getModel().toString() ));
			}
			catch (Exception ex) 
			{
				// do not care...
			}
			return;
		}
		
		ILPAnnotationPresentationStyle style = note.getAnnotationPresentationStyle();
		style.setWidth(width);
		style.setHeight(height);
		
		note.setAnnotationPresentationStyle(style);
		
		try
		{
			note.setLastUpdate(new DateTime());
			PersistenceManager.getInstance().getNoteDao().update(note);
			
			BookRepository.getInstance().updateTouchDate(note.getIssue());			
		}
		catch (Exception e) 
		{
			logger.error("Could not store note: " + (note.getTitle() != null ? note.getTitle() : note.getText()));
			AppContext.getInstance().getMenu().showWarning("message.note.store.error");
		}
		
		// The size refresh in flowing layout runs even when saving failed.
		final boolean layoutFixed = isFixedLayout() ;
		if (!layoutFixed)
		{
			webView.refreshAllAnnotationElementSizes(layoutFixed) ;
		}
	}	



	/**
	 * View side of the presenter. BookView adds link opening, text display, refresh, overlay and
	 * selection control to the note display operations of NoteView.
	 */
	public interface BookView extends NoteView
	{
		void openLink(BaseBookPresenter presenter, String targetUrl);
		void showText(String html);		
		void refresh();
		void hideOverlay();
		void clearSelection();
		boolean isEditing();
	}

	public interface NoteView 
	{
		void hide();
		void showNote(ILPNote note);
		void reset();
		boolean closeDialog();
	}


	public abstract boolean isInline();

	public abstract boolean isFixedLayout();

	/**
	 * Deferred by 200 ms on the other platform. A ready page, or quiz mode, skips note population;
	 * outside quiz mode it disables editable fields. A page that is not ready and not in quiz mode
	 * gets its highlights re-anchored, image annotations drawn and side notes placed. Editable
	 * fields and position restoring always run.
	 */
	public void refreshView()
	{
		int timeout = 0;

		if (ProgramInfo.isOtherPlatform())
		{
			timeout = 200;
		}				

		AbstractNavigator navigator = AppState.getInstance().getEnvironment();

		navigator.runLater(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (getPageReady() || isQuizMode())
				{
					if (!isQuizMode())
					{
						webView.disableEditableFields();
					}
				}
				else
				{
					updateHighlightAccessPaths();
					populateImageAnnotations();
					populateSideNotes();
				}
				populateEditableFields(getPageReady());

				restorePosition(false);
			}
		}, timeout);
	}

	/**
	 * Applies one pending target, in this order: search hit, anchor, side note key, highlight key,
	 * node index. resetState then clears the hit, anchor and node index. A search hit highlights
	 * its lookup text, or the search text when the lookup text is blank, and then jumps to each
	 * matched position. For example, offset 4 with 3 matches gives 4, 5 and 6.
	 */
	protected void restorePosition(boolean openNote) {

		SearchHit hit = this.location;
		if (hit != null) {

				String text = "";
				if (StringUtils.isNotBlank(hit.getLookupText())) {
					text = this.location.getLookupText();
				} else {
					text = this.location.getSearchText();
				}

				highlightSearchResult(text);
				// highlight the positioned search hits
				for (int i = 0; i < this.location.getMatchCount(); i++) {
					highlightPosition(this.location.getOffset() + i);
				}				

			} 
		else if (this.getPendingAnchor() != null && this.getPendingAnchor().length() > 0)
		{			
			this.scrollToAnchor(this.getPendingAnchor());
		}
		else if (this.getSideNoteKey() != null)
		{
			this.webView.positionAtElementWithId(this.getSideNoteKey()) ;
			// The side note itself opens only when the caller asks for it. refreshView never does.
			if (openNote)
			{
				ILPNote note = this.findNote(this.getSideNoteKey()) ;
				this.getBookView().showNote(note);
			}
		}
		else if (this.getHighlightKey() != null)
		{
			this.webView.positionAtElementWithKey(this.getHighlightKey()) ;
		}
		else if (getNodeIndex() != null)
		{
			webView.scrollToY(getNodeIndex());
		}
		
		resetState();
	}

	/**
	 * Blank text highlights nothing. Otherwise every occurrence gets the configured unpositioned
	 * style.
	 */
	private void highlightSearchResult(String text) {
		if (StringUtils.isBlank(text)) {
			return;
		}
		
		String cssStyle = AppProperties.getInstance().getJoinedString("ILPView.ILPEBookDetailViewController.cssStyleHighlightSearchResultUnpositioned");
		
		webView.highlightAllOccurrences(text, cssStyle);		
	}
	
	private void highlightPosition(int index) {
		String cssStyle = AppProperties.getInstance().getJoinedString("ILPView.ILPEBookDetailViewController.cssStyleHighlightSearchResultPositioned");
		webView.jumpToAndHighlightPosition(index, cssStyle);		
	}	
	/**
	 * Jumps to the anchor and then positions at the element with that id.
	 */
	private void scrollToAnchor(String anchor)
	{
		webView.jumpToAnchor(anchor);	
		webView.positionAtElementWithId(anchor);
	}	

	/**
	 * Re-marks every highlight that is not orphaned and has text, by searching for its text near
	 * the old path. An unchanged path needs no save. An empty result marks the note orphaned and
	 * saves it, so later runs skip it. A new path is stored. Per-note errors are only logged.
	 */
	public void updateHighlightAccessPaths()
	{
		for (ILPNote note : this.getNotesOfType(ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT))
		{
			final boolean isOrphaned = note.getAnnotationPresentationStyle().isOrphaned() ;
			if (!isOrphaned)
			{
				if (note.getText() != null && note.getText().length() != 0)
				{
					final UIColor color = note.uiColor();
					try
					{
						String oldPath = note.getAccessPath();
						String updateAccessPath = webView.markEncodedRangeHavingText(oldPath, note.getText(), color, note.getKey(), isFixedLayout());

						if (oldPath.equals(updateAccessPath))
							continue;
						if (TextUtils.isEmpty(updateAccessPath) || oldPath.equals(updateAccessPath))
						{
							// could not update access path, orphan marker
							ILPAnnotationPresentationStyle style = note.getAnnotationPresentationStyle();
							style.setOrphaned(true);
							note.setAnnotationPresentationStyle(style);
							PersistenceManager.getInstance().getNoteDao().update(note) ;
							logger.warn(String.format("Got empty updateAccessPath. Set marker note orphaned=true. Note key: %s", note.getKey()));
						} 
						else
						{
							note.setAccessPath(updateAccessPath);
							PersistenceManager.getInstance().getNoteDao().update(note) ;
							logger.info(String.format("Update access path: %s of note with key: %s", updateAccessPath, note.getKey()));
						}

					} 
					catch (Exception ex)
					{
						logger.error(String.format(Locale.ENGLISH, "Could not update note: %s", note.getKey()));
					}
				}
			}
		}
	}

	/**
	 * Draws each annotated-image note, with its annotation stripped, into the page. The page
	 * returns the content path it used. A non-blank path that differs, ignoring case, replaces the
	 * stored one and touches the issue. All returned paths are then merged per path. Any exception
	 * stops the remaining notes.
	 */
	public void populateImageAnnotations()
	{
		try
		{
			List<ILPNote> notes = getNotesOfType(NoteType.NOTE_TYPE_ANNOTATED_IMAGE);

			// unique access paths, needed for merging the annotations per path
			Set<String> accessPaths = new HashSet<String>(); 

			for (ILPNote note : notes)
			{
				String svgData = SvgAnnotations.stripAnnotation(note.getText()) ;
				String contentAccessPath = webView.updateImageAnnotation(note.getAccessPath(), note.getKey(), svgData, isFixedLayout());
				accessPaths.add(contentAccessPath);

				if (StringUtils.isNotBlank(contentAccessPath) && !note.getAccessPath().equalsIgnoreCase(contentAccessPath))
				{
					// replace with updated access path
					note.setAccessPath(contentAccessPath);
					PersistenceManager.getInstance().getNoteDao().update(note);	

					// update issue					
					BookRepository.getInstance().updateTouchDate(this.getIssue()) ;								
				}
			}


			// merge multiple svg and svgJsons into a single one
			mergeAnnotationsForPaths(accessPaths);

		} 
		catch (Exception e)
		{
			logger.error(ExceptionFormatter.formatWithCauseLines("Could not populate image annotations", e));
		}

	}
	public boolean getPageReady() 
	{
		return pageReady;
	}
	
	public void setPageReady(boolean ready)
	{
		this.pageReady = ready;
	}
	
	
	/**
	 * For each path with two or more notes, the first usable note becomes the reference and each
	 * later one is folded into its text and flagged deleted, with both saved and the issue
	 * touched. For example, plain SVG notes A, B and C give A the text merge(merge(A, B), C) and
	 * log 3 merged. Plain SVG is merged with mergeAnnotations only while the reference began as
	 * plain SVG. Otherwise notes are judged by hasAnnotation and merged as JSON.
	 */
	protected void mergeAnnotationsForPaths(Set<String> accessPaths)
	{
		try
		{
			for (String accessPath : accessPaths)
			{
				List<ILPNote> notesByPath = findNotesByPath(accessPath, NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
				if (notesByPath.size() < 2)
					continue;

				int clusterId = 0;
				ILPNote ref = null;
				String lastDrawn = "";
				boolean drawnNoteFound = false;
				for (ILPNote note : notesByPath)
				{
					String data = note.getText();

					// special case, svg root node
					if (SvgAnnotations.isPlainSvg(data) && (clusterId == 0 || drawnNoteFound))
					{						
						if (clusterId == 0)
						{
							ref = note;
							drawnNoteFound  = true;
							clusterId ++;
							lastDrawn = data;
							continue;
						}
						data =  SvgAnnotations.mergeAnnotations(lastDrawn, data);

						note.setNoteDeleted(true);
						
						ref.setText(data);
						
						PersistenceManager.getInstance().getNoteDao().update(note) ;
						PersistenceManager.getInstance().getNoteDao().update(ref) ;

						// update issue					
						BookRepository.getInstance().updateTouchDate(getIssue()) ;								

						clusterId ++;
						lastDrawn = data;
						continue;
					}
					
					if (SvgAnnotations.hasAnnotation(data))
					{						
						if (clusterId == 0)
						{
							ref = note;
							clusterId ++;
							lastDrawn = data;
							continue;
						}
						data =  SvgAnnotations.mergeAnnotationJson(lastDrawn, data);

						note.setNoteDeleted(true);

						ref.setText(data);
						
						PersistenceManager.getInstance().getNoteDao().update(note) ;
						PersistenceManager.getInstance().getNoteDao().update(ref) ;

						// update issue					
						BookRepository.getInstance().updateTouchDate(getIssue()) ;								

						clusterId ++;
						lastDrawn = data;
						continue;
					}
					logger.warn("No match, no pure svg nor svgJson.");
				}

				// clusterId counts the reference plus every note folded into it, so a value above
				// 1 means at least one merge happened.
				if (clusterId > 1)
				{						
					logger.info(clusterId + " svgs merged for accesspath: " + accessPath);
				}

			}
		} 
		catch (Exception ex)
		{
			logger.error(ExceptionFormatter.formatWithCauseLines("Could not mergeImageAnnotations for accesspaths", ex));			
		}								
	}


	/**
	 * Places all side notes in order of last update, titled with the localized label, a colon and
	 * the note title. In fixed layout, each note is placed at its parsed point using the stored
	 * zoom, and a failing note is skipped. In flowing layout, it is placed at its XPath, and a
	 * failure there ends the loop before drag-and-drop and annotation init.
	 */
	protected void populateSideNotes()
	{

		try
		{
			List<ILPNote> notes = findNotesByType(NoteType.NOTE_TYPE_SIDENOTE, "ZLASTUPDATE");
			for (ILPNote note : notes)
			{
				URL noteUrl = buildNoteUrl(note.getKey());
				String languageToken = "label.postit";
				String title = Localizer.getCommon().get(languageToken) + ": " + (note.getTitle() != null ? note.getTitle() : "");
				String insertPath = note.getAccessPath();
				String content = getNoteContent(note);

				if (isFixedLayout())
				{
					float zoomLevel = ApplicationSettings.getInstance().getStoredZoomLevel(getIssue().getCourse());
					float zoomScale = 15.0F / getIssue().getCourse().propertyFloatForTarget_name_defaultValue(TargetType.detectCurrent(), "zoomScale", 1.0f);
					float cssFontSize = getNoteReferenceSize(); 

					try {

						CGPoint referencePoint = parsePoint(insertPath);
						webView.addPostitAtPoint(referencePoint, zoomLevel, noteUrl, note.getKey(), note.getTitle(), content, note.getAnnotationColor().getCssClass(), note.getContentTypeEnum().getCssClass(), note.getPresentationStyle(), note.isChecked().booleanValue(), zoomScale, cssFontSize, title) ;
					} catch (Exception e) {

						logger.warn("Could not populate note " + note + ", reason: " + e);
					}
					continue;
				}

				webView.addPostitAtXPath(note.getAccessPath(), noteUrl, note.getKey(), note.getTitle(), content, note.getAnnotationColor().getCssClass(), note.getContentTypeEnum().getCssClass(), note.getPresentationStyle(), note.isChecked().booleanValue(), title);
			}
			// Drag and drop and the annotations init run once, after all notes are added.
			webView.activateDragAndDropPostit(isFixedLayout());			
			webView.initAnnotations() ;
		}
		catch (Exception e)
		{
			logger.error(ExceptionFormatter.formatWithCauseLines("Could not populate side notes", e));
		}		


	}

	/**
	 * Reads "x,y" as floats, so "50.000000,175.000000" gives (50, 175). A parse failure is logged,
	 * and the fields not yet set stay 0.
	 */
	private CGPoint parsePoint(String insertPath)
	{
		CGPoint point = new CGPoint(0.0, 0.0);
		try
		{

			point.x = Float.parseFloat(insertPath.split(",")[0]);
			point.y = Float.parseFloat(insertPath.split(",")[1]);
		} catch (Exception e) {
			logger.warn("Could not decode accessPath as point: " + insertPath, e);
		}
		return point;
	}



	/**
	 * Broadcasts a noteUpdated event with the issue and the note. deleteSelectedHighlights passes
	 * null for the note.
	 */
	public void notifyNoteUpdated(final AbstractSharingModel note)
	{
		Map<String, Object> attributes = new HashMap<String, Object>() ;
		attributes.put("issue", this.getIssue()) ;
		attributes.put("note", note) ;
		AppState.getInstance().getEnvironment().sendEvent("noteUpdated", attributes);
	}


	/**
	 * Hook that refreshView calls with pageReady. It is empty in this class.
	 */
	protected void populateEditableFields(boolean flag)
	{
	}


	public PropertyMap getSession()
	{
		if (this.session == null)
		{
			this.session = new PropertyMap() ;
		}
		return this.session ;
	}

	/**
	 * Reads session.quiz.mode from the session, defaulting to false.
	 */
	public boolean isQuizMode()
	{
		return this.getSession().getBooleanOrDefault("session.quiz.mode", Boolean.valueOf(false)) ;
	}


	/**
	 * Renders the course's dashboard widgets. Until the dashboard explanation has been
	 * acknowledged, an info box with a do-not-show command is queued before render runs. The
	 * renderer is given this presenter.
	 */
	public void showDashboard(ILPIssueDef item)
	{
		DashboardRenderer renderer = new DashboardRenderer(this, item) ;
		List<DashboardWidget> widgetTypes = DashboardHandler.getWidgetTypes(item.getCourse()) ;

		if (!ApplicationSettings.getInstance().isDashboardAcknowledged())
		{
			MessageBox messageBox = new MessageBox(Localizer.getText("dashboard.explanation.title"), Localizer.getText("dashboard.explanation.text"), MessageState.WEBV2_BOX_MESSAGE_STATE_INFO, true) ;
			ActionLink acknowledgeLink = new ActionLink("acknowledgedExplanation/" + "dashboard", Localizer.getText("label.doNotShow")) ;
			messageBox.addCommand(acknowledgeLink) ;
			this.showMessage(messageBox) ;
		}

		String html = renderer.render(widgetTypes) ;

		WebPlayer wv = this.webView ;
		if (wv != null)
		{
			wv.loadHtml(html) ;
		}
	}


	/**
	 * True only when the course settings open URLs externally and the target is an external URL.
	 */
	protected boolean shouldOpenExternally(String targetUrl) 
	{
		if (CourseSettings.getInstance().isOpenUrlsExternally() && AppUtils.isExternalUrl(targetUrl))
		{
			return true;
		}
		return false;
	}

	private List<MessageBox> messages = new ArrayList<MessageBox>() ;

	/**
	 * Duplicates, judged by contains, are dropped before logging. New boxes are logged and then
	 * kept until clearAll.
	 */
	public void showMessage(MessageBox message)
	{
		if (this.messages.contains(message))
			return ;

		this.logMessage(message.getText(), message.getState()) ;

		this.messages.add(message) ;
	}

	@Override
	public List<MessageBox> getMessageBoxes()
	{
		// Returns the live list, not a copy, so clearAll and showMessage affect what callers hold.
		return this.messages ;
	}

	@Override
	public void clearAll()
	{
		this.messages.clear() ;
	}
	
	/**
	 * The title and text arrive as localization keys and are translated before being queued.
	 */
	@Override
	public void show(String title, String text, MessageState state) {
		
		showPersistent(Localizer.getCommon().get(title), Localizer.getCommon().get(text), state);
	}	
	
	@Override
	public void showPersistent(String title, String text, MessageState state)
	{

		showMessage(new MessageBox(title, text, state));
	}
	
	@Override
	public void showAt(String text, String refId, MessageState messageState, MessageTarget position)
	{
		// not yet implemented.
		logger.info("No implementation yet for injecting message box.");
	}

	@Override
	public void showPersistentAt(String text, String refId, MessageState messageState, MessageTarget position) 
	{
		logger.info("No implementation yet for injectinging and preparing message box.");
	}


	@Override
	public void refreshFor(String refId)
	{
		// not yet implemented.

		logger.info("No implementation yet for showing overlay processing message.");

	}



	/**
	 * Empty text is skipped. The HTML is reduced to plain text and logged at info level for info
	 * and success, at warn or error level for those states, and not at all for any other state.
	 */
	private void logMessage(String text, MessageState messageState) 
	{
		if (StringUtils.isEmpty(text))
		{
			return;
		}
		switch (messageState) {
		case WEBV2_BOX_MESSAGE_STATE_INFO:
		case WEBV2_BOX_MESSAGE_STATE_SUCCESS:
			text = HtmlText.toPlainText(text);
			logger.info("MessageBox Info: " + text);
			break;
		case WEBV2_BOX_MESSAGE_STATE_WARN:

			text = HtmlText.toPlainText(text);
			logger.warn("MessageBox Warn: " + text);
			break;
		case WEBV2_BOX_MESSAGE_STATE_ERROR:

			text = HtmlText.toPlainText(text);
			logger.error("MessageBox Error: " + text);
			break;


		default:
			break;
		}
	}

	public void setPendingSearchHit(final SearchHit hit) {
		this.location = hit;
	}
	
	
	public String getPendingAnchor()
	{
		return pendingAnchor;
	}

	public void setPendingAnchor(String pendingAnchor)
	{
		this.pendingAnchor = pendingAnchor;
	}
	
	/**
	 * Chooses in wrapBodyHtml whether fixed layout applies the stored zoom scale or only the
	 * transform origin.
	 */
	public abstract boolean isTopicView() ;
	
	protected abstract String getModelName();
	
	/**
	 * Sends disableToc for this issue. enableToc below sends the matching enable event.
	 */
	protected void disableToc ()
	{
		Map<String, Object> attributes = new HashMap<String, Object>() ;
		attributes.put("issue", this.getIssue()) ;
		AppState.getInstance().getEnvironment().sendEvent("disableToc", attributes) ;
	}
	
	protected void enableToc ()
	{
		Map<String, Object> attributes = new HashMap<String, Object>() ;
		attributes.put("issue", this.getIssue()) ;
		AppState.getInstance().getEnvironment().sendEvent("enableToc", attributes) ;
	}
}
