/*
 * Builds UrlRequest objects for a Google search or a Wikipedia full-text search from search terms
 * and a language code. Terms are URL-encoded as UTF-8. On any failure, such as null terms, the
 * method logs and returns a request for the site's home page instead.
 */
package ch.miretec.ilp.base.text;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.browser.UrlRequest;

public class SearchUrls {

    private static Logger logger = Logger.getLogger(SearchUrls.class);

    public static enum NavigationType {

        UIWebViewNavigationTypeLinkClicked, UIWebViewNavigationTypeFormSubmitted, UIWebViewNavigationTypeBackForward, UIWebViewNavigationTypeReload,
        UIWebViewNavigationTypeFormResubmitted, UIWebViewNavigationTypeOther

    }

    public static UrlRequest buildGoogleSearchUrl(String terms, String language) {
        try {
            if (language == null || language.length() != 2) {
                language = "de";
            }
            String urlEncoded = URLEncoder.encode(terms, "utf-8");
            String urlStr = String.format(Locale.ENGLISH, "http://www.google.com/search?hl=%s&q=%s", language, urlEncoded);
            URL url = new URL(urlStr);
            return new UrlRequest(url);
        } catch (Exception e) {
            logger.error("Could not build google url: " + terms, e);
            try {
                // Null is returned only if this fallback URL cannot be built either.
                return new UrlRequest(new URL("http://google.com"));
            } catch (MalformedURLException e1) {
                return null;
            }
        }
    }

    public static UrlRequest buildWikipediaSearchUrl(String terms, String language) {
        try {
            if (language == null || language.length() != 2) {
                language = "de";
            }
            String urlEncoded = URLEncoder.encode(terms, "utf-8");
            String urlStr = String.format(Locale.ENGLISH, "http://%s.wikipedia.org/wiki/index.php?search=%s&fulltext=Suchen", language, urlEncoded);
            URL url = new URL(urlStr);
            return new UrlRequest(url);
        } catch (Exception e) {
            logger.error("Could not build wikipedia url: " + terms, e);
            try {
                return new UrlRequest(new URL("http://wikipedia.org"));
            } catch (MalformedURLException e1) {
                return null;
            }
        }
    }

}
