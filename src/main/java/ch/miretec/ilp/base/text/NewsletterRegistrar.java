/*
 * Registers an email address for a newsletter through one of two HTTP endpoints. The first fills
 * placeholders in a URL template and sends that request; the second posts a JSON subscription with
 * a Basic Authorization header. Both hand the request to HttpRequester and then read the
 * ErrorHolder first and the response status second. Each returns true only for HTTP 200, and every
 * failure, including exceptions, is logged and reported as false rather than thrown.
 */
package ch.miretec.ilp.base.text;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.browser.ErrorHolder;
import ch.miretec.ilp.base.browser.HttpRequester;
import ch.miretec.ilp.base.browser.HttpResponse;
import ch.miretec.ilp.base.browser.ResponseHolder;
import ch.miretec.ilp.base.browser.ServerError;
import ch.miretec.ilp.base.browser.UrlRequest;

public class NewsletterRegistrar {
    private static Logger logger = Logger.getLogger(NewsletterRegistrar.class);

    public NewsletterRegistrar() {
    }

    /**
     * A blank template returns false at once. Otherwise the placeholders ${gender}, ${firstname},
     * ${lastname}, ${email}, ${language}, ${subscribe}, ${organisation} and ${function} in the
     * template are replaced, and the resulting URL is requested.
     */
    public boolean registerNewsletterGoogle(String urlTemplate, String email, String firstname, String lastname, String gender, boolean subscribe, String company, String job) {
        try {
            if (TextUtils.isBlankString(urlTemplate)) {
                logger.error("No url defined to register for newsletter: kApplicationConfigNewsletterRegisterGoogleUrl");
                return false;
            }

            String firstnameEnc = TextUtils.urlEncode(firstname);
            String lastnameEnc = TextUtils.urlEncode(lastname);
            String emailEnc = TextUtils.urlEncode(email);
            String language = AuthSettings.getInstance().getLocalizedLanguage();
            language = TextUtils.urlEncode(language);
            // The subscribe flag is sent as the German word Ja or Nein.
            String subscribeStr = subscribe ? "Ja" : "Nein";
            String firmEnc = TextUtils.urlEncode(company);
            String jobEnc = TextUtils.urlEncode(job);

            String g;

            // Gender code "1" becomes Herr, any other non-null value becomes Frau, and null
            // replaces the placeholder with an empty string.
            if (gender != null) {
                g = gender.equals("1") ? "Herr" : "Frau";
                urlTemplate = urlTemplate.replace("${gender}", g);
            } else {
                urlTemplate = urlTemplate.replace("${gender}", "");
            }

            // A null encoded name or email is replaced by an empty string. If language, company or
            // job encode to null, replace throws, and the catch below turns that into false.
            String url = urlTemplate.replace("${firstname}", firstnameEnc != null ? firstnameEnc : "")
                    .replace("${lastname}", lastnameEnc != null ? lastnameEnc : "")
                    .replace("${email}", emailEnc != null ? emailEnc : "")
                    .replace("${language}", language)
                    .replace("${subscribe}", subscribeStr)
                    .replace("${organisation}", firmEnc)
                    .replace("${function}", jobEnc);

            logger.info(String.format(Locale.ENGLISH, "Registering user to newsletter: %s with firstname: %s, lastname: %s", emailEnc, firstnameEnc, lastnameEnc));
            UrlRequest request = UrlRequest.of(new URL(url));
            ResponseHolder responseHolder = new ResponseHolder();
            ErrorHolder errorHolder = new ErrorHolder();
            HttpRequester.load(request, responseHolder, errorHolder);
            HttpResponse response = responseHolder.getResponse();
            ServerError error = errorHolder.error;

            // A transport error in the error holder takes precedence; the response is examined
            // only when there is none.
            if (error != null) {
                logger.error(String.format(Locale.ENGLISH, "Could not registerNewsletter with email: %s. NSURLConnection error: %s", emailEnc, error.getLocalizedDescription()));
            } else if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                logger.info(String.format(Locale.ENGLISH, "Registered user: %s for newsletter with subscribe=%s", emailEnc, subscribeStr));
                return true;
            } else {
                logger.warn(String.format(Locale.ENGLISH, "Could not register user: %s for newsletter. Subscribe=%s. Status: %d", emailEnc, subscribeStr, Long.valueOf(response.getCode())));
            }
        } catch (Exception e) {
            // Any exception, such as a malformed template URL, is logged and yields false.
            ErrorLog.logException("Could not registerNewsLetter: ", e);
        }
        return false;
    }

    /**
     * Posts {"email_address": email, "status": "subscribed", "merge_fields": {"FNAME": firstname,
     * "LNAME": lastname}} to url. Returns false for a blank url, a transport error, any status
     * other than 200, or an exception.
     */
    public boolean registerNewsletterMailChimp(String url, String apiKey, String email, String firstname, String lastname) {
        try {
            if (TextUtils.isBlankString(url)) {
                logger.error("No url defined to register for newsletter: kApplicationConfigNewsletterRegisterGoogleUrl");
                return false;
            }

            UrlRequest request = UrlRequest.of(new URL(url));
            String header = "Basic ";
            // The credentials are the literal user ilp, a colon, a space and the key. They are
            // Base64-encoded as US-ASCII and appended to "Basic " to form the Authorization header
            // value.
            String credentials = String.format("%s: %s", "ilp", apiKey);
            String encoded = Base64Encoder.encode(credentials, Charset.forName("US-ASCII"));
            header = String.format("%s%s", header, encoded);
            request.addHeaderReversed(header, "Authorization");

            JSONObject registerMsg = new JSONObject();
            registerMsg.put("email_address", (Object) email);
            registerMsg.put("status", (Object) "subscribed");
            Map<String, String> fields = new HashMap<>();
            fields.put("FNAME", firstname);
            fields.put("LNAME", lastname);
            registerMsg.put("merge_fields", new JSONObject(fields));

            String jsonString = registerMsg.toString();
            request.setUrl(request.getUrl());
            request.setMethod("POST");
            ByteData byteData = new ByteData(jsonString);
            // Content-Length is the ByteData length of the JSON text, written as a decimal string.
            String value = String.format("%d", byteData.getLength());
            request.addHeaderReversed(value, "Content-Length");
            request.addHeaderReversed("application/json", "Content-Type");
            request.setBody(byteData);
            ResponseHolder responseHolder = new ResponseHolder();
            ErrorHolder errorHolder = new ErrorHolder();

            logger.info(String.format(Locale.ENGLISH, "Registering user to newsletter on MailChimp: %s with firstname: %s, lastname: %s", email, firstname, lastname));
            HttpRequester.loadLogged(request, responseHolder, errorHolder, true);
            ServerError error = errorHolder.error;
            HttpResponse response = responseHolder.getResponse();

            if (error != null) {
                logger.error(String.format(Locale.ENGLISH, "Could not registerNewsletter with email: %s. NSURLConnection error: %s", email, error.getLocalizedDescription()));
            } else if (response.getCode() == HttpURLConnection.HTTP_OK) {
                logger.info(String.format(Locale.ENGLISH, "Registered user: %s for newsletter", email));
                return true;
            } else {
                logger.warn(String.format(Locale.ENGLISH, "Could not register user: %s for newsletter. Status: %d", email, Long.valueOf(response.getCode())));
            }
        } catch (Exception e) {
            ErrorLog.logException("Could not registerNewsLetter: ", e);
        }
        return false;
    }
}
