/*
 * Maps a WebView resource URL, with its query string removed, to a stream wrapped in a
 * WebResourceResponse, or to null when the request is skipped or nothing matches. The URL prefix
 * picks the lookup chain. Bundle URLs try image files, synced data, the resource helper, bundle
 * and config streams, then a placeholder icon. /filesystem/ URLs read a local file, and
 * image-resource URLs resolve user and shared data roots. Other localhost URLs search the book's
 * resources for the current issue, then plain file URLs. Exceptions are logged and give null.
 */
package ch.miretec.ilp.android.base.provider;

import android.webkit.WebResourceResponse;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.FileUrls;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/** 
 * Componente che gestisce le richieste di risorsa dalla WebView per l'applicazione Ilp.
 * 
 * Un soggetto di tipo WebResourceHandler legge l'url della risorsa richiesta e ne restituisce il contenuto
 * se trovato.
 */
public class WebResourceHandler {

    private static Logger log = Logger.getLogger(WebResourceHandler.class);

    private ResourceStore webBundle;

    /**
     * Costruttore
     * 
     * @param webBundle
     *            Bundle contenente le risorse web
     */
    public WebResourceHandler(ResourceStore webBundle) {
        this.webBundle = webBundle;
    }

    /**
     * Servizio di consegna della risorsa richiesta tramite url.
     * 
     * @param url
     *            L'url dell'oggetto richiesto.
     * @return Un oggetto di tipo WebResourceResponse
     */
    public WebResourceResponse handleRequest(String url) {

        // The query is stripped first, so "?v=2" never reaches the lookups, and data: URLs are
        // refused before any lookup.
        url = TextUtils.substringBefore(url, "?");
        if (url.startsWith("data:")) {
            return null;
        }

        try {
            
            if (url instanceof String) {

                if (url.startsWith("http://localhost/bundle")) {
                    // The name is taken from between the bundle prefix and a double quote, and a
                    // leading slash is removed.
                    String fileName = TextUtils.substringBetween(url, "http://localhost/bundle", "\"");
                    if (fileName.startsWith("/")) {
                        fileName = fileName.substring(1);
                    }

                    // Image names are first sought as file URLs; a miss falls through to the later
                    // sources.
                    if (FileHelper.hasImageExtension(fileName)) {
                        URL fileUrl = FileHelper.findFileUrl(fileName);
                        if (fileUrl != null) {
                            WebResourceResponse response = toResponse(fileUrl.openStream(), fileName);
                            if (response != null) return response;
                        }
                    }

                    // Names starting with resourceSynch are looked up as data URLs by the part
                    // after that word; loadFromUrl gives null for a missing URL, so the search
                    // goes on.
                    if (fileName.startsWith("resourceSynch")) {
                        URL stream = FileHelper.findDataUrl(TextUtils.afterFirstMatch(fileName, "resourceSynch"));
                        WebResourceResponse response = loadFromUrl(stream, url);
                        if (response != null) return response;
                    }

                    // The sources are tried in order and each is used only if it yields a stream;
                    // the helper stream is typed by the file name, while bundle and config streams
                    // are typed by the full URL.
                    WebResourceResponse response = toResponse(AppContext.getInstance().getResourceHelper().getResourceStream(fileName), fileName);
                    if (response != null) return response;
                    response = toResponse(FileHelper.openBundleStream(fileName), url);
                    if (response != null) return response;
                    response = toResponse(FileHelper.openConfigStream(fileName), url);
                    if (response != null) return response;
                    
                    // When nothing matched, a placeholder icon is served instead, with the debug
                    // variant outside release environments.
                    String placeholder = "icons/common/placeholder.png";
                    if (AuthSettings.getInstance().getEnvironmentType() != AppUtils.EnvironmentType.ENVIRONMENT_TYPE_RELEASE) {
                        placeholder = "icons/common/placeholder_debug.png";
                    }
             
                    log.warn("Resource not found in bundle: " + url);
                    response = toResponse(AppContext.getInstance().getResourceHelper().getResourceStream(placeholder), placeholder);
                    if (response != null) return response;
                    log.warn("Resource not found in bundle: " + url);
                    
                    return null;
                }

                // What follows /filesystem/ is opened as a local file path; a missing file throws,
                // and the outer catch turns that into null.
                if (url.startsWith("/filesystem/")) {
                    String fileName = TextUtils.afterFirstMatch(url, "/filesystem/");
                    WebResourceResponse response = toResponse(new File(fileName).toURL().openStream(), fileName);
                    if (response != null) return response;
                    return null;
                }

                if (url.startsWith(AppUtils.getHostUrl() + "imageresource/")) {
                    String fileName = TextUtils.afterFirstMatch(url, "imageresource/");

                    String userRoot = AppContext.getInstance().getFolders().getUserDataRoot().getAbsolutePath() + "/";
                    String sharedRoot = AppContext.getInstance().getFolders().getSharedDataRoot().getAbsolutePath() + "/";
                    if (fileName.startsWith("userData://")) {
                        fileName = fileName.replace("userData://", userRoot);
                    }
                    if (fileName.startsWith("sharedData://")) {
                        fileName = fileName.replace("sharedData://", sharedRoot);
                    }
                    // If ImageResource finds no image, null is returned without trying any other
                    // source.
                    ImageResource r = ImageResource.loadFromResources(fileName);
                    if (r != null) {
                        WebResourceResponse response = toResponse(new java.io.ByteArrayInputStream(r.getBytes()), fileName);
                        if (response != null) return response;
                    }
                    return null;
                }

                // Only localhost URLs go further, and an empty path after the host is refused.
                if (!url.startsWith("http://localhost/")) {
                    return null;
                }

                String path = TextUtils.substringAfter(url, "http://localhost/");

                if (path.length() == 0) {
                    return null;
                }

                // A resource URL is resolved directly first; errors there are only logged, so the
                // fuzzy search below still runs.
                ch.miretec.ilp.book.course.ResourceEmbedder re = new ch.miretec.ilp.book.course.ResourceEmbedder();
                ILPResource mr = null;
                if (re.isResourceUrl(path)) {
                    try {
                        mr = re.findResourceByUrl(path);
                    } catch (Exception e) {
                        log.warn("Could not retrieve resource by its pk: " + path, e);
                    }
                }

                ILPIssueDef issue = BookSession.getInstance().getIssue();

                // These checks come after the direct lookup, so favicon and video requests return
                // null even when a resource matched.
                if (path.endsWith("favicon.ico")) {
                    // Deactivate favicon.ico loading
                    return null;
                }

                // Deactivate video loading
                if (path.contains("/videos/")) {
                    return null;
                }

                // The fuzzy name search within the current issue runs only when the direct lookup
                // found nothing; a match is answered with its own media type and data bytes.
                if (mr == null) {
                    mr = BookRepository.getInstance().findResourceByFuzzyName(path, issue);
                }
                if (mr != null) {
                    return new WebResourceResponse(mr.getMediaType(), "UTF-8", new ByteArrayInputStream(mr.getData()));
                }

                if (mr != null) {
                    return null;
                }

                // Last resort: the path after the localhost prefix becomes a file URL, and a
                // failure to open it returns null.
                String fileName = url.replace("http://localhost/", "");
                URL fileUrl = FileUrls.toFileUrl(fileName);
                if (fileUrl == null) {
                    return null;
                }
                try {
                    return toResponse(fileUrl.openStream(), fileName);
                } catch (Exception e) {
                    log.warn("Could not load resource from url: " + url + ", reason: " + e);
                    return null;
                }
            }
        } catch (Exception e) {
            log.error("Could not load resource from url: " + url, e);
        }
        return null;
    }

    /*
     * Carica il contenuto indicato dall'url richiesto.
     */
    private WebResourceResponse loadFromUrl(URL fileUrl, String url) {
        if (fileUrl == null) {
            return null;
        }
        log.debug("loading file from url: " + url);
        try {
            return toResponse(fileUrl.openStream(), url);
        } catch (IOException e) {
            return null;
        }
    }

    /*
     * Scrive il contenuto della risorsa richiesta nell'oggetto di tipo WebResourceResponse e lo restituisce.
     */
    private WebResourceResponse toResponse(InputStream stream, String key) {
        // A null stream marks a miss, and callers then move on to their next source.
        if (stream == null) {
            return null;
        }
        WebResourceResponse response = null;
        String mediaType = NumberParser.getMimeType(key);
        // If the response cannot be built, the error is logged and null is returned, so the caller
        // tries its next source.
        try {
            response = new WebResourceResponse(mediaType, "UTF-8", stream);
        } catch (Exception e) {
            log.warn("Resource: " + key + " could not be written to response: " + e);
        }
        return response;
    }
}
