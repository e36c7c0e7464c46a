package ch.miretec.ilp.book.ui;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.text.DefaultValueMap;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.SearchUrls;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.browser.AnnotationApi;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.course.ResourceEmbedder;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.search.SearchHit;
import ch.miretec.ilp.book.search.TopicMatcher;
import ch.miretec.ilp.book.sync.CourseSynchronizer;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

/**
 * The logic for handling links in the selectable text view.<br>
 * The handled url can be of one of the following special protocols:
 *                 http://topicTag/xyz -> Navigation inside the app (open topic by title or tag)<br>
 *                 http://exercises/     -> Open exercises<br>
 *                 http://#toc           -> jump marks in the same page<br>
 *                 http://course/        -> navigate to course, issue, topic or topic page<br>
 *                                          id must be coded in path http://course/xyz/issueId/45<br> 
 *                 http://localhost/??   -> navigate to internal url (resource)<br>
 *                 http://logger/??      -> debug the javascript from the WebView
 */
public class WebNavigationHandler {

    private static Logger log = Logger.getLogger(WebNavigationHandler.class);
    private NavigationListener listener;
    private boolean openedExternally;


    /**
     * Constructor
     * @param listener  The {@link NavigationListener} for the navigation events
     */
    public WebNavigationHandler(NavigationListener listener) {
        this.listener = listener;
    }
    


    /**
     * Handles a navigation request from UIWebView
     * @param navigationType The type of the navigation request
     * @param urlStr The url string from the navigation request
     * @return true, if no additional url handling is necessary, otherwise false
     */
    public boolean handleNavigationRequest(SearchUrls.NavigationType navigationType, String urlStr) {
    	openedExternally = false;
    	// links to embedded content are opened in the default browser or passed on
    	if (urlStr.contains("www.youtube.com/embed") 
    			|| urlStr.contains("www.youtu.be") 
    			|| urlStr.contains("learningapps.org")) {
    		if (CourseSettings.getInstance().isOpenUrlsExternally()) {
    			try {
    				// open the url in default browser
					AppContext.getInstance().getResourceHelper().openUri(new URI(urlStr));
					openedExternally = true;
					return true;
				} catch (Exception e) {
					// unable to open in default browser
					log.error("Could not open url in default browser: " + urlStr);
					return true;
				}
    		} else {
    			listener.onPass(this);
    		}
    		return true;
    	}

    	// process the navigation request only if it is requested by user
 		return (navigationType != SearchUrls.NavigationType.UIWebViewNavigationTypeLinkClicked && navigationType != SearchUrls.NavigationType.UIWebViewNavigationTypeOther);
    }
    

    /**
     * Handles the url request in the Topic context. This is the major relevant part. 
     * @param store The controller of the web view
     * @param req The requested url {@link UrlRequest}
     * @param navigationType The type of the navigation request
     * @param currentTopic The current {@link ILPTopic}
     * @return true, if default handling of url should happen, false otherwise
     */
    public boolean handleUrlForTopic(AnnotationApi store, UrlRequest req, SearchUrls.NavigationType navigationType, ILPTopic currentTopic) {
    	try {
            BookRepository baseService = BookRepository.getInstance();
            String requestUrlStr = req.getUrl().toExternalForm();
            String urlStr = AppUtils.cleanUrl(requestUrlStr);

            if (urlStr.startsWith("file:/www.")) {
                urlStr = urlStr.replace("file:/www.", "http://www.");
                requestUrlStr = requestUrlStr.replace("file:/www.", "http://www.");
                req.setUrl(new URL(requestUrlStr));
            }

            if (urlStr.startsWith("file://www.")) {
                urlStr = urlStr.replace("file://www.", "http://www.");
                requestUrlStr = requestUrlStr.replace("file://www.", "http://www.");
                req.setUrl(new URL(requestUrlStr));
            }
            if (requestUrlStr.startsWith("about:blank")) {
                return false;
            }

            if (handleHashUrl(store, urlStr)) {
                return false;
            }
            // first of all handle navigation and return when no further handling is required
            if (handleNavigationRequest(navigationType, urlStr)) {
                return !openedExternally;
            }

            if (urlStr.startsWith("http://logger")) {
                String type = TextUtils.substringBetween(urlStr, "http://logger/", "?message=");
                String message = TextUtils.substringAfter(urlStr, "?message=");
                message = TextUtils.urlDecode(message);
                
                if (type.contentEquals("info") && AuthSettings.getInstance().getEnvironmentType() == AppUtils.EnvironmentType.ENVIRONMENT_TYPE_DEBUG) {
                    log.info(String.format(Locale.ENGLISH, "JavaScript Info: %s", message));
                } else if (type.contentEquals("error")) {
                    log.error(String.format(Locale.ENGLISH, "JavaScript Error: %s", message));
                }
                return false;
            }

            if (urlStr.startsWith("http://configure/disableContextMenu")) {
                return false;
            }

            if (urlStr.startsWith("http://configure/enableContextMenu")) {
                return false;
            }

            if (urlStr.startsWith("http://topicTitle/")) {
                String title = TextUtils.substringAfter(urlStr, "http://topicTitle/");
                title = StringEscapeUtils.unescapeHtml4(title);
                title = title.replace("\u00AD", ""); // Soft Hyphen
                // now resolve the title of the next topic and open it
                ILPTopic nextTopic = baseService.findTopicForName(currentTopic, title);
                if (nextTopic != null) {
                    listener.openTopic(this, nextTopic);
                } else {
                	log.warn(String.format(Locale.ENGLISH, "Could not resolve reference to next topic named: %s in topic: %s", title, currentTopic.getTitle()));
                }
                return false;
            }

            if (urlStr.startsWith("http://topicTag/")) {
                String tag = TextUtils.substringAfter(urlStr, "http://topicTag/");
                tag = StringEscapeUtils.unescapeHtml4(tag);
                // now resolve the topic with the tag and open it
                ILPTopic nextTopic = baseService.findTopicByFallbackName(currentTopic, tag);
                if (nextTopic != null) {
                    listener.openTopic(this, nextTopic);
                } else {
                    log.warn(String.format(Locale.ENGLISH, "Could not resolve referenced topic with tag: %s in topic: %s", tag, currentTopic.getTitle()));
                }
                return false;
            }
            
            if (urlStr.startsWith("http://exercises/") && (urlStr.endsWith("/topicReference/") || urlStr.endsWith("/topicReference"))) {
				// open the exercises referenced by the access path of the current topic
				String topicReference = currentTopic.getAccessPath();
				if (!urlStr.endsWith("/")) {
					requestUrlStr += "/";
				}
				
				UrlRequest topicReq = UrlRequest.of(new URL(requestUrlStr + topicReference));
				handleUrlForIssue(store, topicReq, navigationType, currentTopic.getIssue());
				return false;
			}
            
            if (urlStr.startsWith("http://pageNumber/")) {
                String title = TextUtils.substringAfter(urlStr, "http://pageNumber/");
                title = StringEscapeUtils.unescapeHtml4(title);
                
                ILPTopic topic = BookRepository.getInstance().findTopic(currentTopic.getIssue(), title);
                if(topic != null) {
                	String anchor = "page-" + title;
                	listener.openTopicAnchor(this, topic, anchor, null);
                
                } else {
                	AppContext.getInstance().getMenu().showMessage("message.no.topic.found", new Object[0]);
                }

                return false;
            }

            if (urlStr.startsWith("http://searchTopics/")) {
                String queryString = TextUtils.substringBetween(urlStr, "http://searchTopics/", "?ebook=");
                queryString = StringEscapeUtils.unescapeHtml4(queryString);
                queryString = queryString.replace("\u00AD", ""); // Soft Hyphen
                String searchEbook = TextUtils.substringAfter(urlStr, "?ebook=");
                boolean ebook = StringUtils.isNotBlank(searchEbook) ? searchEbook.equals("true") : false;
                // now search for the query
                listener.searchTopics(queryString, ebook);
                
                return false;
            }
            
            if (urlStr.startsWith("http://note/")) {
                return handleNoteUrl(currentTopic, urlStr);
            }

            if (urlStr.startsWith("http://noteUpdate")) {
                return updateNote(urlStr);
            }

            if (urlStr.startsWith("http://notePinnedUpdate?")) {
                return updatePinnedNote(urlStr);
            }

            if (urlStr.startsWith("http://addUserTopic")) {
                DefaultValueMap<String, String> params = TextUtils.parseQueryString(urlStr);
                String title = params.getOrElse("title", "");
                listener.openUserTopic(currentTopic, title);
                return false;
            }
            
            if (urlStr.startsWith("http://resource/")) {
                return handleUrlForIssue(store, req, navigationType, currentTopic.getIssue());
            }

            if (urlStr.startsWith("http://asset/")) {
                return handleUrlForIssue(store, req, navigationType, currentTopic.getIssue());
            }

            if (urlStr.startsWith("http://exercises/")) {
                return handleUrlForIssue(store, req, navigationType, currentTopic.getIssue());
            }

            if (urlStr.startsWith("http://viewImage/")) {
                return handleUrlForIssue(store, req, navigationType, currentTopic.getIssue());
            }

            if (urlStr.startsWith("http://tabBarOrder?")) {
                return handleUrlForIssue(store, req, navigationType, currentTopic.getIssue());
            }

            if (urlStr.startsWith("http://markSelectedText")) {
                return handleUrlForIssue(store, req, navigationType, currentTopic.getIssue());
            }

            if (urlStr.startsWith("http://course/")) {
                return handleUrlForIssue(store, req, navigationType, currentTopic.getIssue());
            }

            if (urlStr.startsWith("http://board")) {
            	return true;
            }

            if (requestUrlStr.startsWith("http://bundle/")) {
                if (requestUrlStr.equals("http://bundle/")) {
                    return true;
                }
                return false;
            }

            if (requestUrlStr.startsWith("http://localhost")) {
                if (!handleUrlForIssue(store, req, navigationType, currentTopic.getIssue())) {
                    return false;
                }
            }

            if (TextUtils.afterFirstMatch(urlStr, "http://").length() > 0 || TextUtils.afterFirstMatch(urlStr, "https://").length() > 0) {
                // create from the old request with new url to keep cache policy and timeout
                UrlRequest processedRequest = UrlRequest.create(new URL(urlStr), req.getCachePolicy(), req.getTimeout());
                
				if (SystemUtils.IS_OS_WINDOWS && urlStr.endsWith(".zip")) {
					// on windows zip files are opened with the resource helper
					AppContext.getInstance().getResourceHelper().loadFromLocation(urlStr);
					return false;
				} else {
					// links of ordinary topics are opened externally or in the webview
					if (currentTopic != null && currentTopic.getTopicType() != ILPTopic.TopicType.TOPIC_TYPE_LINK
							&& !currentTopic.isUserTopic() && !requestUrlStr.startsWith("http://localhost")) {
					    if(CourseSettings.getInstance().isOpenUrlsExternally()) {
							AppContext.getInstance().getResourceHelper().openUri(new URI(processedRequest.toString()));
						} else {
							listener.openUrl(this, processedRequest);
						}
						return false;
					}
				}
            }

            listener.onPass(this);
        } catch (Exception e) {
            log.error("Could not handle url request: " + req + ". Error: " + e.getMessage());
            return false;
        }
        
        return true;
    }

    /**
     * Handles the url request in the ILPExercise context
     * @param store The controller of the web view
     * @param req The url request.
     * @param navigationType The navigation type of the url
     * @param exercise The ILPExercise in which the url was triggered 
     * @return true, if default handling of url should happen, false otherwise
     */
    public boolean handleUrlForExercise(AnnotationApi store, UrlRequest req, SearchUrls.NavigationType navigationType, ILPExercise exercise) {
        try {

            String requestUrlStr = req.getUrl().toExternalForm();
            String urlStr = AppUtils.cleanUrl(requestUrlStr);

            if (handleHashUrl(store, urlStr)) {
                return false;
            }
            // first of all handle navigation and return when no further handling is required
            if (handleNavigationRequest(navigationType, urlStr)) {
                return !openedExternally;
            }

            if (urlStr.startsWith("http://exercises/")) {
                return handleUrlForIssue(store, req, navigationType, exercise.getIssue());
            }

            if (urlStr.startsWith("http://viewImage/")) {
                return handleUrlForIssue(store, req, navigationType, exercise.getIssue());
            }
            
            if (urlStr.startsWith("http://tabBarOrder?")) {
                return handleUrlForIssue(store, req, navigationType, exercise.getIssue());
            }

            if (urlStr.startsWith("http://markSelectedText")) {
                return handleUrlForIssue(store, req, navigationType, exercise.getIssue());
            }

            if (urlStr.startsWith("http://pageNumber/")) {
                String title = TextUtils.substringAfter(urlStr, "http://pageNumber/");
                title = StringEscapeUtils.unescapeHtml4(title);
                
                ILPTopic topic = BookRepository.getInstance().findTopic(exercise.getIssue(), title);
                if(topic != null) {
                	String anchor = "page-" + title;
                	listener.openTopicAnchor(this, topic, anchor, null);
                
                } else {
                	AppContext.getInstance().getMenu().showMessage("message.no.topic.found", new Object[0]);
                }
                

                return false;
            }
            
            if (urlStr.startsWith("http://note/")) {
                return handleNoteUrl(exercise, urlStr);
            }

            if (urlStr.startsWith("http://noteUpdate")) {
                return updateNote(urlStr);
            }

            if (urlStr.startsWith("http://notePinnedUpdate?")) {
                return updatePinnedNote(urlStr);
            }

            if (urlStr.startsWith("http://bundle/")) {
                if (requestUrlStr.equals("http://bundle/")) {
                    return true;
                }
                return true;
            }

            if (requestUrlStr.startsWith("http://localhost") && navigationType != SearchUrls.NavigationType.UIWebViewNavigationTypeOther) {
                if (!handleUrlForIssue(store, req, navigationType, exercise.getIssue())) {
                    return false;
                }
            }

            if (urlStr.startsWith("http://logger")) {
                String type = TextUtils.substringBetween(urlStr, "http://logger/", "?message=");
                String message = TextUtils.substringAfter(urlStr, "?message=");
                message = TextUtils.urlDecode(message);
                if (type.contentEquals("info") && AuthSettings.getInstance().getEnvironmentType() == AppUtils.EnvironmentType.ENVIRONMENT_TYPE_DEBUG) {
                    log.info(String.format(Locale.ENGLISH, "JavaScript Info: %s", message));
                } else if (type.contentEquals("error")) {
                    log.error(String.format(Locale.ENGLISH, "JavaScript Error: %s", message));
                }
                return false;
            }

            if (requestUrlStr.startsWith("about:blank")) {
                return false;
            }

            if (TextUtils.afterFirstMatch(urlStr, "http://").length() > 0 || TextUtils.afterFirstMatch(urlStr, "https://").length() > 0) {
                try {
                    urlStr = TextUtils.normalizeUrl(urlStr);
                    // create from the old request with new url to keep cache policy and timeout
                    UrlRequest processedRequest = UrlRequest.create(new URL(urlStr), req.getCachePolicy(), req.getTimeout());

                    if (navigationType != SearchUrls.NavigationType.UIWebViewNavigationTypeOther) {
                        listener.openUrl(this, processedRequest);
                        return false;
                    }
                } catch (MalformedURLException e) {
                    
                    log.warn("Could not navigate to internal webPage: " + urlStr, e);
                }
            }

            return true;
        } catch (Exception e) {
            log.error("Could not handle url request: " + req + ". Error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Handles the url request in the ILPIssueDef context
     * @param store The controller of the web view
     * @param req The url request.
     * @param navigationType The navigation type of the url
     * @param issue The issue in which the url was triggered 
     * @return true, if default handling of url should happen, false otherwise
     */
    public boolean handleUrlForIssue(AnnotationApi store, UrlRequest req, SearchUrls.NavigationType navigationType, ILPIssueDef issue) {
        try {

            BookRepository baseService = BookRepository.getInstance();
            String requestUrlStr = req.getUrl().toExternalForm();
            String urlStr = AppUtils.cleanUrl(requestUrlStr);

            if (handleHashUrl(store, urlStr)) {
                return false;
            }

            // first of all handle navigation and return when no further handling is required
            if (handleNavigationRequest(navigationType, urlStr)) {
                return !openedExternally;
            }
            
            if (urlStr.startsWith("http://applicationUrl")) {
                // the url to open depends on the platform parameters
                try {
                    String urlToOpen = "";
                    DefaultValueMap<String, String> params = TextUtils.parseQueryString(urlStr);
                    if (params.get("android") != null) {
                        urlToOpen = params.get("android");
                    } else if (params.get("windows") != null) {
                        urlToOpen = params.get("windows");
                    } else if (params.get("macOS") != null) {
                        urlToOpen = params.get("macOS");
                    } else {
                        // fallback: the url after the question mark
                        urlToOpen = TextUtils.afterFirstMatch(urlStr, "?");
                    }

                    boolean done = StringUtils.isNotEmpty(urlToOpen)
                            && AppContext.getInstance().getResourceHelper().openUri(new URI(urlToOpen));
                    if (!done && StringUtils.isNotBlank(params.get("playstore"))) {
                        String defaultPlaystoreUrlToOpen = params.get("playstore");
                        AppContext.getInstance().getResourceHelper().openUri(new URI(defaultPlaystoreUrlToOpen));
                    }

                } catch (Exception e) {
                    log.error("Could not open applicationUrl externally: " + urlStr, e);
                }

                return false;
            }

            if (urlStr.startsWith("http://markSelectedText")) {
                String text = TextUtils.substringAfter(urlStr, "http://markSelectedText/");
                
                final String markedText = text;
                // the listener is called in a separate thread
                new Thread(new Runnable() {
                	@Override
                	public void run() {
                		listener.onMarkSelectedText(WebNavigationHandler.this, markedText);
                	}
                }).start();
                return false;
            }

            if (urlStr.startsWith("http://resource/")) {
                String nodeTitle = TextUtils.substringAfter(urlStr, "http://resource/");
                ILPResource resource = baseService.getResourceByHref(nodeTitle, issue);

                if (resource != null) {
                    listener.openResource(this, resource);
                } else {
                    log.warn(String.format(Locale.ENGLISH, "Could not resolve resource with href: %s in issue: %s", nodeTitle, issue.getTitle()));
                }
                return false;
            }

            if (urlStr.startsWith("http://bundle/resourceSynch")) {
                DefaultValueMap<String, String> params = TextUtils.parseQueryString(urlStr);
                if (NumberParser.parseBooleanOr(params.getOrElse("openInPopup", "false"), false)) {
                    listener.openResourcePopup(this, requestUrlStr);
                    return false;
                }

                if (NumberParser.parseBooleanOr(params.getOrElse("openExternally", "false"), false)) {
                    AppContext.getInstance().getResourceHelper().openUrl(new URL(requestUrlStr));
                    return false;
                }

            }
            
            if (urlStr.startsWith("http://externalUrl")) {
                String uri = TextUtils.afterFirstMatch(urlStr, "externalUrl/");
                try {
                    AppContext.getInstance().getResourceHelper().openUri(new URI(uri));
                    return false;
                } catch (URISyntaxException e) {
                    log.error("External url: " + uri + " could not be handled correctly", e);
                }
            }

            if (urlStr.startsWith("http://asset/")) {
                String identifier = TextUtils.substringAfter(urlStr, "http://asset/");
                ILPResource resource = baseService.getResourceByIdentifier(identifier, issue);
                if (resource == null) {
                    // retry within the whole course
                    resource = baseService.getResourceByIdentifierInCourse(identifier, issue.getCourse());
                }
                if (resource != null) {
                    listener.openResource(this, resource);
                } else {
                    log.warn(String.format(Locale.ENGLISH, "Could not resolve resource with identifier: %s in issue: %s", identifier, issue.getTitle()));
                    CourseSynchronizer.getInstance().synchronizeCourse(issue.getCourse(), false);
                }
                return false;
            }
            
            if (urlStr.startsWith("http://viewImage/")) {
                String link = TextUtils.substringBetween(urlStr, "http://viewImage/", "?").replace("http://localhost/", "")
                		.replace(AppUtils.getHostUrl(), "");
                
				link = StringEscapeUtils.unescapeHtml4(link);
				link = TextUtils.urlDecode(link);
				
                String parameterList = TextUtils.substringAfter(urlStr, "?");
                String imageLinkerParams = StringEscapeUtils.unescapeHtml4(TextUtils.urlDecode(parameterList));
                int editIndex = imageLinkerParams.indexOf("&directEdit=");
                boolean preDelete = false;
                String editTarget = "";
                if (editIndex > -1) {
                    String editParameter = imageLinkerParams.substring(editIndex);
                    imageLinkerParams = imageLinkerParams.replace(editParameter, "");
                    editTarget = TextUtils.substringAfter(editParameter, "=");
                    if (editParameter.indexOf("&directEdit=preview") != 0) {
                        preDelete = true;
                    }
                }

                if (link.startsWith("file:")) {
                    // image url is a local file, so try to open the url externally
                    try {
                        AppContext.getInstance().getResourceHelper().openUrl(new URL(link));
                    } catch (Exception e) {
                        log.error("Could not open file externally: " + link, e);
                    }
                } else {
                    String animatedGifArgueImageSize = TextUtils.substringBetween(urlStr, "animatedGif=", "&");
                    boolean animatedGif = animatedGifArgueImageSize.length() > 0 ? Boolean.parseBoolean(animatedGifArgueImageSize) : false;

                    ILPResource res = null;

                    ResourceEmbedder helper = new ResourceEmbedder();
                    if (helper.isResourceUrl(link)) {
                        res = helper.findResourceByUrl(link);
                    }

                    if (res == null) {
                        res = baseService.getResourceByHrefInCourse(link, baseService.findCourseByIdAndReference(issue.getCourse().getCourseId(), issue.getCourse().getReference()));
                        log.warn("Resrouce was fetched with the old URL: " + link);
                    }

                    if (res == null) {
                        res = baseService.getResourceByHrefInCourse(link, issue.getCourse());
                        log.warn("Resrouce was fetched with the old URL: " + link);
                    }

                    if (res != null) {
                        ImageResource image;
                        if (animatedGif) {
                            image = ImageResource.fromBytes(res.getData());
                        } else {
                            image = ImageResource.fromBytesNamed(res.getData(), res.getHref());
                        }
                        image.setName(res.getHref());

                        if (!TextUtils.isEmpty(imageLinkerParams)) {
                            if (editIndex > -1) {
                                listener.openImageEdit(this, image, imageLinkerParams, preDelete, editTarget);
                            } else {
                                listener.openImageAt(this, image, imageLinkerParams);
                            }
                        } else {
                            listener.openImage(this, image);
                        }
                    } else {
                        log.warn(String.format(Locale.ENGLISH, "Could not resolve image with href: %s in issue: %s", link, issue.getIssueId()));
                    }
                }
                return false;
            }

            if (urlStr.startsWith("http://exercises/")) {
				String exercisePath = TextUtils.substringAfter(urlStr, "http://exercises/");
				
				String group = TextUtils.substringBetween(exercisePath, "group/", "/");
				ILPExercise.ExerciseGroup exerciseGroup = ILPExercise.ExerciseGroup.get(StringUtils.isBlank(group) ? TextUtils.substringBetween(exercisePath, "type/", "/") : group);
				
				List<ILPExercise> exercises = new ArrayList<>(10);
				
				String courseIdForIssue = TextUtils.substringBetween(urlStr, "course/", "/");
				String courseReferenceForIssue = TextUtils.substringBetween(urlStr, "courseReference/", "/");
				String issueToOpenId = TextUtils.substringBetween(urlStr, "issueId/", "/");
				if (StringUtils.isNotBlank(issueToOpenId)) {
					ILPCourseDef course;
					// check if url also contains course info
					if (StringUtils.isNotBlank(courseIdForIssue) && StringUtils.isNotBlank(courseReferenceForIssue)) {
						course = baseService.findCourseByIdAndReference(courseIdForIssue, courseReferenceForIssue);
					} else {
						course = issue.getCourse();
					}

					issue = baseService.findIssueByIds(issueToOpenId, course.getCourseId(), course.getReference());
					if (issue == null) {
						log.error(String.format("url: %s is wrong", requestUrlStr));
					}
				}

				String exerciseReference = TextUtils.substringBetween(exercisePath, "exerciseReferences/", "/");
				String exerciseId = TextUtils.substringBetween(exercisePath, "exerciseIds/", "/");
				String topicReference = TextUtils.substringBetween(exercisePath, "topicReference/", "/");

				exerciseId = StringEscapeUtils.unescapeHtml4(exerciseId);
				exerciseReference = StringEscapeUtils.unescapeHtml4(exerciseReference);
				topicReference = StringEscapeUtils.unescapeHtml4(topicReference);
				
				if (StringUtils.isNotBlank(exerciseId)) {
					for (String id : exerciseId.split(",")) {
						ILPExercise aExercise = baseService.findExercise(TextUtils.trimNull(id), issue, exerciseGroup);
						if (aExercise == null) {
							log.warn(String.format(Locale.ENGLISH,"No exercise found with exerciseId: %s, issue: %s.", id, issue.getIssueId()));
						} else {
							exercises.add(aExercise);
						}
					}
				} else if (StringUtils.isNotBlank(exerciseReference)) {
					for (String aReference : exerciseReference.split(",")) {
						ILPExercise aExercise = baseService.findExerciseByReference(TextUtils.trimNull(aReference), issue, exerciseGroup);
						if (aExercise == null) {
							log.warn(String.format(Locale.ENGLISH, "No exercise found with exerciseReference: %s, issue: %s.", aReference, issue.getIssueId()));
						} else {
							exercises.add(aExercise);
						}
					}
				} else if (StringUtils.isNotBlank(topicReference)) {
					exercises = baseService.findExercisesByTopic(TextUtils.trimNull(topicReference), issue, exerciseGroup);
					if (exercises.size() == 0) {
						log.warn(String.format(Locale.ENGLISH,"No exercises found with topicReference: %s, issue: %s.", topicReference, issue.getIssueId()));
					}
				} else {
					exercises = baseService.findExercisesSorted(issue, exerciseGroup, ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup));
				}

				listener.openExercises(this, exercises);
				return false;
			}
            if (urlStr.startsWith("http://tabBarOrder?")) {
                CourseTabOrderer.applyTabOrder(TextUtils.parseQueryString(urlStr));
                return false;
            }
            
            if (urlStr.startsWith("http://course/")) {
                ILPIssueDef referenceIssue = null;
                String courseId = TextUtils.substringBetween(urlStr, "http://course/", "/");
                String courseReference = TextUtils.substringBetween(urlStr, "courseReference/", "/");
                String issueId = TextUtils.substringBetween(urlStr, "issueId/", "/");
                String issueTag = TextUtils.substringBetween(urlStr, "issueTag/", "/");
                String topicTag = TextUtils.substringBetweenAny(urlStr, "topicTag/", "/?");
                String topicId = TextUtils.substringBetweenAny(urlStr, "topicId/", "/?");
                String topicTitle = TextUtils.substringBetweenAny(urlStr, "topicTitle/", "/?");
                String noteKey = TextUtils.substringBetweenAny(urlStr, "noteKey/", "/?");
                String pageNumber = TextUtils.substringBetweenAny(urlStr, "pageNumber/", "/?");
                String anchorId = TextUtils.substringBetweenAny(urlStr, "anchor/", "/?");
                String find = TextUtils.substringBetweenAny(urlStr, "topicFind/", "/?");
                topicTitle = StringEscapeUtils.unescapeHtml4(topicTitle);
                topicTitle = TextUtils.normalize(topicTitle);
                topicTitle = TextUtils.trimNull(topicTitle);

                String popupName = TextUtils.substringBetween(urlStr, "openInPopup=", "&");
                boolean openInPopup = popupName.length() > 0 ? Boolean.parseBoolean(popupName) : false;

                // now define course, issue, topic or position inside topic
                List<ILPIssueDef> courseIssues = new ArrayList<>();
                ILPCourseDef course = null;

                if (courseReference.length() > 0) {
                    course = baseService.findCourseByIdAndReference(courseId, courseReference);
                } else {
                    course = baseService.findCourseById(courseId);
                }
                if (course == null) {
                    log.warn(String.format(Locale.ENGLISH, "No course found with courseId: %s, courseReference: %s, Url: %s", courseId, courseReference, urlStr));
                    return false;
                }

                ILPTopic resourceTopic = null;
                ILPNote resourceNote = null;
                String anchor = null;
                if (anchorId.length() > 0 || find.length() > 0) {
                    if (anchorId.startsWith("#")) {
                        anchorId = anchorId.substring(1);
                    }
                    String findExpression = find;
                    if (anchorId.length() > 0) {
                        findExpression = String.format("id=\"%s\"", anchorId);
                        anchor = anchorId;
                    }
                    TopicMatcher finder = new TopicMatcher();
                    if (issueId.length() > 0) {
                        referenceIssue = baseService.findIssueByIds(issueId, course.getCourseId(), course.getReference());
                        resourceTopic = finder.findFirstTopicInIssue(findExpression, referenceIssue);
                    } else {
                        // use the current issue before the course
                        ILPIssueDef currentIssue = CourseSettings.getInstance().getCurrentIssue();
                        if (currentIssue != null && currentIssue.getCourse().equals(course)) {
                            resourceTopic = finder.findFirstTopicInIssue(findExpression, currentIssue);
                        }
                        if (resourceTopic == null) {
                            resourceTopic = finder.findFirstTopicInCourse(findExpression, course);
                        }
                    }
                } else {

                    if (issueId.length() > 0) {
                        // now get the issue
                        referenceIssue = baseService.findIssueByIds(issueId, course.getCourseId(), course.getReference());
                        if (referenceIssue != null) {
                            courseIssues.add(referenceIssue);
                        }
                    } else {
                        // if only the tag of the issue is passed, find the issue associated with the tag
                        courseIssues.addAll(baseService.getIssuesByTag(issueTag, course.getCourseId(), course.getReference()));
                    }

                    if (courseIssues.isEmpty()) {
                        courseIssues = new ArrayList<>(course.getIssues());
                        // the current issue is searched first
                        if (issue.getCourse().equals(course)) {
                            courseIssues.add(0, issue);
                        }
                    }
                    // perform a search in all course issues and use the first that is hit
                    for (ILPIssueDef courseIssue : courseIssues) {
                        if (StringUtils.isNotEmpty(topicTag)) {
                            // now get the topic by tag
                            resourceTopic = baseService.getTopicByTagInIssue(topicTag, courseIssue);
                            anchor = "topicTag-" + topicTag;
                        } else if (topicId != null && topicId.length() > 0) {
                            // now get the topic by id
                            resourceTopic = baseService.getTopicByReference(topicId, courseIssue);
                            anchor = topicId;
                        } else if (StringUtils.isNotEmpty(topicTitle)) {
                            // now search for the topic by title with different options
                            // try first to extract the number group
                            String number = TextUtils.leadingNumber(topicTitle);
                            String titleWithoutNumber = TextUtils.trimNull(TextUtils.substringAfter(topicTitle, number));

                            // check first for exact fields to exclude numbers prefix
                            if (number.length() > 0) {
                                resourceTopic = baseService.findTopic(titleWithoutNumber, number, null, null, courseIssue);
                            }

                            // now allow for more searches
                            if (resourceTopic == null) {
                                resourceTopic = baseService.findTopicByTitle(topicTitle, -2, true, true, courseIssue, courseIssue.getCourse());
                            }
                        } else if (StringUtils.isNotEmpty(pageNumber)) {
                            // resolve the topic with that page number
                            resourceTopic = baseService.findTopic(courseIssue, pageNumber);
                            anchor = "page-" + pageNumber;
                        } else {
                            // no reference given, so use the first topic
                            log.warn(String.format("Could not resolve reference to topic having tag: %s, title: %s, courseId: %s, issueId: %s, issueTag: %s. Using first topic.", topicTag, topicTitle, courseId, issueId, issueTag));

                            resourceTopic = baseService.getFirstTopic(courseIssue);
                        }

                        // And now if this is also a note from the topic
                        if (StringUtils.isNotBlank(noteKey)) {
                            resourceNote = BookRepository.getInstance().findTopicNoteByKey(resourceTopic, noteKey);
                        }

                        // exit loop if we have a topic
                        if (resourceTopic != null) {
                            break;
                        }
                    }

                }

                // if resourceTopic was already set or was found now
                if (resourceTopic != null) {
                    // topic was found
                    if (resourceNote != null) {
                        // open the note from the topic
                        listener.openNote(this, resourceNote);
                    } else {

                        if (!openInPopup) {
                            listener.openTopicAnchor(this, resourceTopic, anchor, null);
                        } else {
                            listener.openTopicPopup(this, resourceTopic);
                        }
                    }
                } else {

                    log.warn(String.format(Locale.ENGLISH, "Could not resolve reference to topic having tag: %s, anchor: %s, topicFind: %s, title: %s, courseId: %s, issueId: %s, issueTag: %s.", topicTag, anchorId, find, topicTitle, courseId, issueId, issueTag));

                    if (!CourseAccess.hasLoadedContent(course)) {
                        // show a message for courses that are not loaded
                        AppContext.getInstance().getMenu().showMessage("message.course.not.loaded", new Object[]{course.getTitle()});
                    }
                }
                return false;
            }

            if (urlStr.startsWith("http://clickCallback")) {
                DefaultValueMap<String, String> params = TextUtils.parseQueryString(urlStr);
                // http://clickCallback/?pageX=169.00000000000000&pageY=508.00000000000000&clientX=169&clientY=473
                String pageX = params.getOrElse("pageX", "undefined");
                String pageY = params.getOrElse("pageY", "undefined");
                String clientX = params.getOrElse("clientX", "undefined");
                String clientY = params.getOrElse("clientY", "undefined");

                int pX = NumberParser.parseIntOr(pageX, -1);
                int pY = NumberParser.parseIntOr(pageY, -1);

                int cX = NumberParser.parseIntOr(clientX, -1);
                int cY = NumberParser.parseIntOr(clientY, -1);

                if (pX >= 0 && pY >= 0 && cX >= 0 && cY >= 0) {
                    listener.onClick(this, pX, pY, cX, cY);
                } else {
                    log.error(String.format(Locale.ENGLISH, "Could not get valid x and y coordinates on clickCallback. pageX: %s, pageY: %s, clientX: %s, clientY: %s", pageX, pageY, clientX, clientY));
                }
                return false;
            }

			if (requestUrlStr.startsWith("http://localhost")) {
	            String fileHref = TextUtils.substringBetween(urlStr, "http://", "#");
	            String hash = TextUtils.substringBetween(urlStr, "#", "?");

	            ILPResource res = null;
	            ResourceEmbedder helper = new ResourceEmbedder();
	            if (helper.isResourceUrl(requestUrlStr)) {
	                res = helper.findResourceByUrl(requestUrlStr);
	            }

	            if (res == null) {
	                res = baseService.getResourceByHref(fileHref, issue);
	            }

				if (res != null) {
					if (res.getTopic() == null) {
						// no topic is associated with the resource
						return true;
					} else {
						if (StringUtils.isNotEmpty(hash)) {
							listener.openTopicAnchor(this, res.getTopic(), hash, null);
						} else {
							listener.openTopicInPopup(this, res.getTopic(), true);
						}
						return false;
					}
				}
			}
        } catch (Exception e) {
            log.error("Could not handle url request: " + req + ". Error: " + e.getMessage(), e);
            return false;
        }
        return true;
    }


    /**
     * Updates the pinned note with the new bounding box
     * @param urlStr The url with the parameters notePk={0}&width={0}&height={0}
     * @return always false
     */
    private boolean updatePinnedNote(String urlStr) {
        DefaultValueMap<String, String> params = TextUtils.parseQueryString(urlStr);
        String key = params.getOrElse("notePk", "");
        String width = params.getOrElse("width", "");
        String height = params.getOrElse("height", "");
        
        // verify parameters before passing to listener
        if (TextUtils.isEmpty(key)) {
            log.warn("Could not update pinned note attributes, no key received.");
            return false;
        }

        if (TextUtils.isEmpty(width) || TextUtils.isEmpty(height)) {
            log.warn("Could not update pinned note attributes, no width or height received.");
            return false;
        }

        int w = NumberParser.parseIntOr(width, 0);
        int h = NumberParser.parseIntOr(height, 0);

        if (w < 1 || h < 1) {
            log.warn(String.format(Locale.ENGLISH, "Could not update pinned note attributes, invalid width (%d) or height (%d) received.", w, h));
            return false;
        }

        // paramaters verified
        listener.updatePinnedNoteSize(this, key, w, h);
        return false;
    }

    private boolean updateNote(String urlStr) {
        urlStr = TextUtils.substringAfter(urlStr, "http://noteUpdate");
        String id = TextUtils.substringBetween(urlStr, "id=", "&");
        String xPath = TextUtils.substringBetween(urlStr, "xpath=", "&");
        String caretPos = TextUtils.substringBetween(urlStr, "point=", "&");

        String anchor = StringUtils.isNotBlank(xPath) ? xPath : caretPos;

        listener.updateNoteAnchor(this, id, anchor);

        return false;
    }

    private boolean handleNoteUrl(AbstractCoreDataModel coreAbstractCoreDataModel, String urlStr) throws SchemaException {
        BookRepository baseService = BookRepository.getInstance();
        String key = TextUtils.substringAfter(urlStr, "http://note/");

        ILPNote resourceNote = null;
        if (coreAbstractCoreDataModel instanceof ILPTopic) {
            resourceNote = baseService.findTopicNoteByKey((ILPTopic) coreAbstractCoreDataModel, key);
        } else if (coreAbstractCoreDataModel instanceof ILPExercise) {
            resourceNote = baseService.findExerciseNoteByKey((ILPExercise) coreAbstractCoreDataModel, key);
        }

        if (resourceNote != null) {
            listener.openNote(this, resourceNote);
        } else {
            log.warn(String.format(Locale.ENGLISH, "Could not resolve note with key: %s in abstract core model: %s", key, coreAbstractCoreDataModel.toString()));
        }
        return false;
    }


    protected boolean handleHashUrl(AnnotationApi store, String urlStr) {
        if (urlStr.startsWith("http://#")) {
            String section = TextUtils.afterFirstMatch(urlStr, "http://#");
			store.scrollToAnchor(section);
            return true;
        }

        return false;
    }

    /**
     * Listener for the webview navigation
     */
    public interface NavigationListener {
        /**
         * This is called if a link shall be passed on
         * @param navigationHandler The sender
         */
        void onPass(WebNavigationHandler navigationHandler);
        /**
         * The user has clicked on a text in the webview
         * @param navigationHandler The sender
         * @param pageX the pageX in html context
         * @param pageY the pageY in html context
         * @param clientX the clientX in html context
         * @param clientY the clientY in html context
         */
        void onClick(WebNavigationHandler navigationHandler, int pageX, int pageY, int clientX, int clientY);

        /**
         * The webview shall load a new webview
         * @param navigationHandler The sender
         * @param request The request to the view
         */
        void openUrl(WebNavigationHandler navigationHandler, UrlRequest request);

        /**
         * Show the image in a fullscreen popup
         * @param navigationHandler The sender
         * @param image The image to show
         */
        void openImage(WebNavigationHandler navigationHandler, ImageResource image);

        /**
         * Show the image in a fullscreen popup at a specified x,y,scale position
         * @param navigationHandler The sender
         * @param image The image to show
         * @param queryString queryString with parameter x=10&y=20&scale=0.1
         */
        void openImageAt(WebNavigationHandler navigationHandler, ImageResource image, String queryString);

        /**
         * Open the given image for editing.
         *
         * @param navigationHandler The sender
         * @param image             The new image
         * @param queryString       The query string
         * @param preDelete         True, if the direct edit parameter is not a preview
         * @param editTarget        The value of the direct edit parameter
         */
        void openImageEdit(WebNavigationHandler navigationHandler, ImageResource image, String queryString, boolean preDelete, String editTarget);

        /**
         * Show the note associated with the exercise or topic
         * @param navigationHandler The sender
         * @param note The note to show
         */
        void openNote(WebNavigationHandler navigationHandler, ILPNote note);

        /**
         * Show the resource associated with the topic
         * @param navigationHandler The sender
         * @param resource The resource to show
         */
        void openResource(WebNavigationHandler navigationHandler, ILPResource resource);

        /**
         * Show the topic in a new window
         * @param navigationHandler The sender
         * @param topic The topic to show
         */
        void openTopic(WebNavigationHandler navigationHandler, ILPTopic topic);

        /**
         * Show the topic in a new window in the position of the anchor on a hit.
         * @param navigationHandler The sender
         * @param topic The topic to show
         * @param anchor The anchor inside the topic, or null
         * @param hit The searchHit data structure, or null
         */
        void openTopicAnchor(WebNavigationHandler navigationHandler, ILPTopic topic, String anchor, SearchHit hit);

        /**
         * Show the topic in a popup window
         * @param navigationHandler The sender
         * @param topic The topic to show
         * @param scrollLastPosition scrollLastPosition jump to last scrollPosition for jumping back
         */
        void openTopicInPopup(WebNavigationHandler navigationHandler, ILPTopic topic, boolean scrollLastPosition);

        /**
         * Open a list of exercises
         * @param navigationHandler The sender
         * @param exercises The list of {@link ILPExercise}s
         */
        void openExercises(WebNavigationHandler navigationHandler, List<ILPExercise> exercises);

        /**
         * A text has been marked.
         *
         * @param navigationHandler The sender
         * @param text              The marked text
         */
        void onMarkSelectedText(WebNavigationHandler navigationHandler, String text);

        /**
         * The anchor on an updated note has been moved for a given id.
         * @param navigationHandler The sender
         * @param id The id of the note that shall be updated
         * @param anchor The xpath anchor or the caret point
         */
        void updateNoteAnchor(WebNavigationHandler navigationHandler, String id, String anchor);

        /**
         * Update the pinned note size.
         * @param navigationHandler The sender
         * @param key The key of the note
         * @param width The new width in pixel
         * @param height The new height in pixel
         */
        void updatePinnedNoteSize(WebNavigationHandler navigationHandler, String key, int width, int height);

        /**
         * Open a user topic for editing the notes
         * @param topic The topic, where the note is added to
         * @param title The title for the note
         */
        void openUserTopic(ILPTopic topic, String title);


        /**
         * Searches for the given topics or all topics
         * @param searchText The search query, if empty matches all
         * @param isEBook True, if the search is for an ebook
         */
        void searchTopics(String searchText, boolean isEBook);

        /**
         * Show the topic in a popup
         * @param topic The topic to show
         */
        void openTopicPopup(WebNavigationHandler webNavigationHandler, ILPTopic topic);

        /**
         * Open internal link in popup
         * @param href The target url
         */
        void openResourcePopup(WebNavigationHandler webNavigationHandler, String href);
    }
}
