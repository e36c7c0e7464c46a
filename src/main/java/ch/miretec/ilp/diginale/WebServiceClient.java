/*
 * Holds one shared client that posts a SOAP download-tracking request and a form-encoded
 * create-user request, and builds registration bodies and single-sign-on URLs. Settings come from
 * two places: a key/value map read once when the instance is built, used for credentials and
 * secrets, and values resolved per call through the app context's registry, used for endpoints and
 * response patterns. On each call, the environment type from AuthSettings picks production or test
 * keys. The two network methods never throw from inside their try blocks: they log and return
 * false.
 */
package ch.miretec.ilp.diginale;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.browser.ErrorHolder;
import ch.miretec.ilp.base.browser.HttpRequester;
import ch.miretec.ilp.base.browser.ResponseHolder;
import ch.miretec.ilp.base.browser.ServerError;
import ch.miretec.ilp.base.browser.UrlRequest;
import ch.miretec.ilp.base.text.MapFileReader;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class WebServiceClient
{

	private static Logger logger = Logger.getLogger(WebServiceClient.class);

	/**
	 * Created eagerly when the class is first used, so the constructor's call to AppContext must
	 * already work at that point.
	 */
	private static WebServiceClient instance = new WebServiceClient();

	/**
	 * One of these labels goes into the envelope's ClientEnvironment element, as picked by
	 * getWebServiceEnvironmentLabel.
	 */
	private static String productionLabel = "PRODUCTION";
	private static String testLabel = "TEST";
	@SuppressWarnings("unused")
	private static String developmentLabel = "DEVELOPMENT";
	@SuppressWarnings("unused")
	private static String miscLabel = "MISCELLANEOUS";

	/**
	 * Constants put into the credentials section of every envelope by buildSoapEnvelope.
	 */
	private static String clientName = "ACME APP";
	private static String clientVersion = "1";
	private static String webServiceMajorVersion = "1";
	private static String webServiceMinorVersion = "0";

	/**
	 * Lookups cast each value to String, so a non-string value for a requested key would throw
	 * ClassCastException at the lookup.
	 */
	private Map<Object, Object> properties;

	private WebServiceClient()
	{
		this.properties = new HashMap<Object, Object>();
		// Replaces the empty map made on the line before; from here on, whatever readMap returns
		// is the only store that getProperty and the credential getters read.
		this.properties = new MapFileReader().readMap("dihkdiginale-remote.sqm", AppContext.getInstance().getResourceHelper());
	}

	public static WebServiceClient getInstance()
	{
		return instance;
	}

	/**
	 * Returns true only when the transport reports no error and the configured success pattern
	 * occurs somewhere in the response text. The envelope is built before the try, so a null
	 * argument, which escapeXml cannot handle, throws to the caller instead of returning false.
	 */
	public boolean sendDownloadTracking(String email, String productSku, String voucherCode)
	{
		String envelope = buildSoapEnvelope(email, productSku, voucherCode);
		UrlRequest request = new UrlRequest();

		boolean result = false;

		try
		{
			request.setUrl(new URL(getWebServiceEndpoint()));
			request.setMethod("POST");

			if (TextUtils.isNotBlankString(envelope))
			{
				ByteData body = new ByteData(envelope);
				// The arguments go value first, then header name; Content-Length is the byte
				// length of the encoded body, not the character count of the envelope.
				request.addHeaderReversed(String.format("%d", body.getLength()), "Content-Length");
				request.addHeaderReversed("application/xml", "Content-Type");
				request.setBody(body);
			}

			request.setTimeout(15.0f);

			ResponseHolder holder = new ResponseHolder();
			ErrorHolder err = new ErrorHolder();
			// Transport failures come back through the ErrorHolder, not as an exception, so
			// err.error must be checked before the returned bytes are read.
			ByteData bytes = HttpRequester.loadLogged(request, holder, err, true);
			{
				ServerError error = err.error;
				if (error != null)
				{
					logger.error(String.format(Locale.ENGLISH, "Could not send download tracking notification. NSURLConnection error: %s",
							error.getLocalizedDescription()));
					result = false;
				}
				else
				{
					// Both patterns are read per call from the environment settings, so each
					// environment can recognise its own response format.
					String soapSuccessPattern = this.getEnvironmentProperty("ECADIA_WS_API_SUCCESS_PATTERN");
					String soapMessagePattern = this.getEnvironmentProperty("ECADIA_WS_API_MESSAGE_PATTERN");

					Pattern pattern = Pattern.compile(soapSuccessPattern);
					Pattern patternMsg = Pattern.compile(soapMessagePattern);
					Matcher matcher = pattern.matcher(bytes.toString());
					Matcher matcherMsg = patternMsg.matcher(bytes.toString());

					String responseMessage = "";
					// The message pattern needs at least one capturing group; without one,
					// group(1) throws, the outer catch logs it, and result stays false.
					if (matcherMsg.find())
					{
						responseMessage = matcherMsg.group(1);
					}

					// Success depends only on the success pattern; a message match alone does not
					// count.
					result = matcher.find();

					if (result)
					{
						logger.info(String.format(Locale.ENGLISH, "Successful download tracking notification to %s for productSku: %s, message: %s",
								this.getWebServiceEndpoint(), productSku, responseMessage));
					}
					else
					{
						logger.error(String.format(Locale.ENGLISH,
								"Notify download tracking notification failed to %s for productSku: %s, message: %s", this.getWebServiceEndpoint(),
								productSku, responseMessage));
					}
				}
			}
		}
		catch (Exception e)
		{
			// result is assigned only after the pattern check, so an exception at any earlier step
			// returns false.
			logger.error(String.format(Locale.ENGLISH, "Could not send download tracking notification. Exeption occurred."), e);
		}

		return result;
	}

	/**
	 * Each value passes through TextUtils.urlEncode before it goes into the form, so characters
	 * such as '&' or '=' in an email address cannot start a new field.
	 */
	public String buildRegistrationBody(String email, String voucherCode, String sku)
	{
		return String.format(Locale.ENGLISH, "action=registerDiginale&email=%s&voucher=%s&sku=%s", TextUtils.urlEncode(email),
				TextUtils.urlEncode(voucherCode), TextUtils.urlEncode(sku));
	}

	/**
	 * idnumber is the Base64 form of the email's UTF-8 bytes. expire is the current epoch second
	 * plus ten; for example, at second 1000 it is "1010". callerhash is the MD5 hex of idnumber,
	 * expire and the shared secret joined in that order.
	 */
	public String buildSsoUrl(String ecadiaHost, String email, String sharedSecred, String redirectionPage)
	{
		String b64Encoded = "";
		try
		{
			// Both branches produce the Base64 text of the same bytes; the platform check only
			// chooses which codec call is made.
			if (ProgramInfo.isOtherPlatform())
			{
				b64Encoded = new String(Base64.encodeBase64(email.getBytes("utf-8")));
			}
			else
			{
				b64Encoded = Base64.encodeBase64String(email.getBytes("utf-8"));
			}

		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn("couldn't base64 encode username", e);
		}

		// Swaps the Base64 characters that have special meaning in URLs; for example, "ab+c/d=="
		// becomes "ab.c_d==".
		String idNumber = b64Encoded.replace("+", ".").replace("/", "_").replace("-", "=");
		String expires = String.valueOf(System.currentTimeMillis() / 1000l + 10);
		// The three parts are joined with no separator, so changing their order or adding a
		// separator changes the hash.
		String callerhash = String.valueOf(TextUtils.md5Hex(idNumber + expires + sharedSecred));
		// A null page selects the configured default page; otherwise the page is appended to the
		// discuss base URL by plain concatenation.
		String targetPage = redirectionPage == null ? this.getCommunityDefaultPage() : this.getCommunityDiscussBaseUrl() + redirectionPage;

		String result = "https://" + ecadiaHost + "?idnumber=" + idNumber + "&expire=" + expires + "&callerhash=" + callerhash + "&target_page=" + targetPage;

		return result;
	}

	/**
	 * Returns true only when the success-username pattern yields a non-blank first group. The
	 * message, exception and debug-info patterns are only logged and never change the result.
	 */
	public boolean createCommunityUser(String email, String firstName, String lastName)
	{
		String body = buildCreateUserBody(email, firstName, lastName);
		boolean result = false;
		UrlRequest request = new UrlRequest();

		try
		{
			// The security token and function name travel in the query string, and the user fields
			// travel in the POST body.
			String theUrl = String.format("%s?wstoken=%s&wsfunction=core_user_create_users&moodlewsrestformat=json", getCommunityWsEndpoint(),
					getCommunitySecurityToken());
			request.setUrl(new URL(theUrl));
			request.setMethod("POST");

			if (TextUtils.isNotBlankString(body))
			{
				ByteData data = new ByteData(body);
				request.addHeaderReversed(String.format("%d", data.getLength()), "Content-Length");
				request.addHeaderReversed("application/x-www-form-urlencoded", "Content-Type");
				request.setBody(data);
			}

			request.setTimeout(15.0f);

			ResponseHolder holder = new ResponseHolder();
			ErrorHolder err = new ErrorHolder();
			ByteData bytes = HttpRequester.loadLogged(request, holder, err, true);
			{
				ServerError error = err.error;
				if (error != null)
				{
					logger.error(String.format(Locale.ENGLISH, "Could not create community user. NSURLConnection error: %s",
							error.getLocalizedDescription()));
				}
				else
				{
					String response = bytes.toString();

					logger.info(String.format(Locale.ENGLISH, "Create community user called. Response: %s", response));
					String successResult = TextUtils.regexGroup1(response, this.getEnvironmentProperty("COMMUNITY_WS_SUCCESSFUL_USERNAME_PATTERN"));

					String message = TextUtils.regexGroup1(response, this.getEnvironmentProperty("COMMUNITY_WS_MESSAGE_PATTERN"));
					String exception = TextUtils.regexGroup1(response, this.getEnvironmentProperty("COMMUNITY_WS_EXCEPTION_PATTERN"));
					String debuginfo = TextUtils.regexGroup1(response, this.getEnvironmentProperty("COMMUNITY_WS_DEBUG_INFO_PATTERN"));

					// The checks that follow are independent, so one response can log a success, a
					// message, an exception and debug info together.
					if (TextUtils.isNotBlankString(successResult))
					{
						result = true;
						logger.info(String.format(Locale.ENGLISH, "Successful user creation in community for user: %s. full response: %s", successResult,
								message));
					}

					if (TextUtils.isNotBlankString(message))
					{
						logger.info(String.format(Locale.ENGLISH, "Message from create user webservice: %s", message));
					}

					if (TextUtils.isNotBlankString(exception))
					{
						logger.error(String.format(Locale.ENGLISH, "Exception in webservice ocurred: %s", exception));
					}

					if (TextUtils.isNotBlankString(debuginfo))
					{
						logger.info(String.format(Locale.ENGLISH, "Debug info from webservice: %s", debuginfo));
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error(String.format(Locale.ENGLISH, "Could not create community user. Exeption occurred."), e);
		}

		return result;
	}

	/**
	 * Builds one user at index 0. Username, email and idnumber all get the same encoded email,
	 * auth is fixed, and the password is inserted as the config stores it.
	 */
	private String buildCreateUserBody(String email, String firstName, String lastName)
	{
		String firstNameEnc = TextUtils.urlEncode(firstName);
		String lastNameEnc = TextUtils.urlEncode(lastName);
		String emailEnc = TextUtils.urlEncode(email);
		String password = this.getCommunityDefaultUserPassword();

		return String.format(Locale.ENGLISH,
				"&users[0][firstname]=%s&users[0][lastname]=%s&users[0][username]=%s&users[0][email]=%s&users[0][idnumber]=%s&users[0][auth]=ssourl&users[0][password]=%s",
				firstNameEnc, lastNameEnc, emailEnc, emailEnc, emailEnc, password);
	}

	/**
	 * The Created text and the nonce bytes used for the digest are the exact values placed in the
	 * header; if a new timestamp or nonce were made for either use alone, the digest would no
	 * longer match the header.
	 */
	private String buildSoapEnvelope(String emailAddress, String productId, String voucherCode)
	{
		// envelope template
		String soapTemplate = getSoapTemplate();
		// inject payload data
		soapTemplate = soapTemplate.replace("${emailAddress}", escapeXml(emailAddress));
		// Each payload value is escaped before insertion; the security and credential values below
		// are inserted unescaped.
		soapTemplate = soapTemplate.replace("${productId}", escapeXml(productId));
		soapTemplate = soapTemplate.replace("${voucherCode}", escapeXml(voucherCode));

		// create wsse section
		byte[] nonce = generateNonce();
		String nonceEnc = this.encodeNonce(nonce);
		// Joda's DateTime.toString() gives ISO-8601 text; this one string is both hashed and
		// written into Created.
		String currentDateTimeUtc = org.joda.time.DateTime.now().toString();
		String usernameTokenId = buildUsernameTokenId();
		String username = getWebServiceUsername();
		String password = getWebServicePassword();
		// The raw nonce bytes go into the digest, while the Base64 form from encodeNonce goes into
		// the Nonce element.
		String passwordDigest = this.computePasswordDigest(nonce, currentDateTimeUtc, password);

		soapTemplate = soapTemplate.replace("${usernameTokenId}", usernameTokenId);
		soapTemplate = soapTemplate.replace("${systemUsername}", username);
		soapTemplate = soapTemplate.replace("${passwordDigest}", passwordDigest);
		soapTemplate = soapTemplate.replace("${nonce}", nonceEnc);
		soapTemplate = soapTemplate.replace("${created}", currentDateTimeUtc);

		// create credentials section
		soapTemplate = soapTemplate.replace("${clientId}", clientName);
		soapTemplate = soapTemplate.replace("${clientEnvironment}", getWebServiceEnvironmentLabel());
		soapTemplate = soapTemplate.replace("${clientVersion}", clientVersion);
		soapTemplate = soapTemplate.replace("${webServiceClientMajorVersion}", webServiceMajorVersion);
		soapTemplate = soapTemplate.replace("${webServiceClientMinorVersion}", webServiceMinorVersion);

		return soapTemplate;
	}

	// keeps caller supplied values from changing the envelope's markup
	private static String escapeXml(String value)
	{
		// '&' must be replaced first, or the ampersands of entities added later would be escaped
		// again: "<" must become "&lt;", not "&amp;lt;". A null value throws.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * On an encoding failure the result stays empty and the envelope carries an empty Nonce
	 * element.
	 */
	private String encodeNonce(byte[] nonce)
	{
		String result = "";
		try
		{
			result = new String(Base64.encodeBase64(nonce), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			logger.error("Could not convert nonce bytes into nonce string", e);
		}

		return result;
	}

	/**
	 * RELEASE reads the production key, DEBUG and TEST share the test key, and any other type logs
	 * an error and returns "". The other per-environment getters below follow the same mapping.
	 */
	protected String getWebServiceUsername()
	{
		switch (AuthSettings.getInstance().getEnvironmentType())
		{
		case ENVIRONMENT_TYPE_RELEASE:
			return (String) properties.get("ECADIA_WS_API_USER_PRODUCTION");

		case ENVIRONMENT_TYPE_DEBUG:
			return (String) properties.get("ECADIA_WS_API_USER_TEST");

		case ENVIRONMENT_TYPE_TEST:
			return (String) properties.get("ECADIA_WS_API_USER_TEST");

		default:
			logger.error("Could not get Webservice Username for current environment type: " + AuthSettings.getInstance().getEnvironmentType().name());
			return "";
		}
	}

	protected String getWebServicePassword()
	{
		switch (AuthSettings.getInstance().getEnvironmentType())
		{
		case ENVIRONMENT_TYPE_RELEASE:
			// These lookups use the ECAIDA_ prefix, not the ECADIA_ prefix of the username keys,
			// so the config file must contain that exact spelling for a password to be found.
			return (String) properties.get("ECAIDA_WS_API_PASSWORD_PRODUCTION");

		case ENVIRONMENT_TYPE_DEBUG:
			return (String) properties.get("ECAIDA_WS_API_PASSWORD_TEST");

		case ENVIRONMENT_TYPE_TEST:
			return (String) properties.get("ECAIDA_WS_API_PASSWORD_TEST");

		default:
			logger.error("Could not get Webservice Password for current environment type: " + AuthSettings.getInstance().getEnvironmentType().name());
			return "";
		}
	}

	/**
	 * Endpoints and patterns are resolved through getEnvironmentProperty, not read from the file
	 * map.
	 */
	protected String getWebServiceEndpoint()
	{
		return this.getEnvironmentProperty("ECADIA_WS_API_ENDPOINT");
	}

	/**
	 * Only RELEASE reports the production label; DEBUG and TEST both report the test label.
	 */
	protected String getWebServiceEnvironmentLabel()
	{
		switch (AuthSettings.getInstance().getEnvironmentType())
		{
		case ENVIRONMENT_TYPE_RELEASE:
			return productionLabel;

		case ENVIRONMENT_TYPE_DEBUG:
			return testLabel;

		case ENVIRONMENT_TYPE_TEST:
			return testLabel;

		default:
			logger.error("Could not get Webservice Endpoint for current environment type: " + AuthSettings.getInstance().getEnvironmentType().name());
			return "";
		}
	}

	/**
	 * Reads through getProperty, so a key missing from the map yields null, not "".
	 */
	protected String getGuiUser()
	{
		switch (AuthSettings.getInstance().getEnvironmentType())
		{
		case ENVIRONMENT_TYPE_RELEASE:
			return getProperty("EXPLAINIT_USER_PRODUCTION");

		case ENVIRONMENT_TYPE_DEBUG:
			return getProperty("EXPLAINIT_USER_TEST");

		case ENVIRONMENT_TYPE_TEST:
			return getProperty("EXPLAINIT_USER_TEST");

		default:
			logger.error("Could not get GUI User for current environment type: " + AuthSettings.getInstance().getEnvironmentType().name());
			return "";
		}
	}

	/**
	 * Reads a per-environment secret from the map; an unmapped environment type returns "" after
	 * logging.
	 */
	protected String getCommunitySecretKey()
	{
		switch (AuthSettings.getInstance().getEnvironmentType())
		{
		case ENVIRONMENT_TYPE_RELEASE:
			return getProperty("COMMUNITY_SECRET_KEY_PRODUCTION");

		case ENVIRONMENT_TYPE_DEBUG:
			return getProperty("COMMUNITY_SECRET_KEY_TEST");

		case ENVIRONMENT_TYPE_TEST:
			return getProperty("COMMUNITY_SECRET_KEY_TEST");

		default:
			logger.error("Could not get community secret key for current environment type: " + AuthSettings.getInstance().getEnvironmentType().name());
			return "";
		}
	}

	/**
	 * The returned token is put into the create-user URL's wstoken parameter.
	 */
	protected String getCommunitySecurityToken()
	{
		switch (AuthSettings.getInstance().getEnvironmentType())
		{
		case ENVIRONMENT_TYPE_RELEASE:
			return getProperty("COMMUNITY_SECURITY_TOKEN_PRODUCTION");

		case ENVIRONMENT_TYPE_DEBUG:
			return getProperty("COMMUNITY_SECURITY_TOKEN_TEST");

		case ENVIRONMENT_TYPE_TEST:
			return getProperty("COMMUNITY_SECURITY_TOKEN_TEST");

		default:
			logger.error("Could not get community security token for current environment type: " + AuthSettings.getInstance().getEnvironmentType().name());
			return "";
		}
	}

	/**
	 * Uses the same RELEASE/DEBUG/TEST mapping as getGuiUser, with password keys.
	 */
	protected String getExplainItPassword()
	{
		switch (AuthSettings.getInstance().getEnvironmentType())
		{
		case ENVIRONMENT_TYPE_RELEASE:
			return getProperty("EXPLAINIT_PASSWORD_PRODUCTION");

		case ENVIRONMENT_TYPE_DEBUG:
			return getProperty("EXPLAINIT_PASSWORD_TEST");

		case ENVIRONMENT_TYPE_TEST:
			return getProperty("EXPLAINIT_PASSWORD_TEST");

		default:
			logger.error("Could not get Explain It User for current environment type: " + AuthSettings.getInstance().getEnvironmentType().name());
			return "";
		}
	}

	protected String getExplainItEndpoint()
	{
		return this.getEnvironmentProperty("EXPLAINIT_ENDPOINT");
	}

	protected String getGuiApiEndpoint()
	{
		return this.getEnvironmentProperty("ECADIA_GUI_API_ENDPOINT");
	}

	protected String getCommunityEndpoint()
	{
		return this.getEnvironmentProperty("COMMUNITY_ENDPOINT");
	}

	/**
	 * Base address for createCommunityUser; the query string is appended to it by that method.
	 */
	protected String getCommunityWsEndpoint()
	{
		return this.getEnvironmentProperty("COMMUNITY_WS_ENDPOINT");
	}

	protected String getCommunityDefaultPage()
	{
		return this.getEnvironmentProperty("COMMUNITY_DEFAULT_PAGE");
	}

	/**
	 * buildSsoUrl prefixes a non-null redirection page with this value.
	 */
	private String getCommunityDiscussBaseUrl()
	{
		return this.getEnvironmentProperty("COMMUNITY_DISCUSS_BASE_URL");
	}

	/**
	 * A single key, not chosen by environment, so every created user gets the same configured
	 * password.
	 */
	protected String getCommunityDefaultUserPassword()
	{
		return this.getProperty("COMMUNITY_DEFAULT_USER_PASSWORD");
	}

	/**
	 * Same environment mapping as the community getters, but with QD secret keys.
	 */
	protected String getQdSecret()
	{
		switch (AuthSettings.getInstance().getEnvironmentType())
		{
		case ENVIRONMENT_TYPE_RELEASE:
			return getProperty("QD_SECRET_PRODUCTION");

		case ENVIRONMENT_TYPE_DEBUG:
			return getProperty("QD_SECRET_TEST");

		case ENVIRONMENT_TYPE_TEST:
			return getProperty("QD_SECRET_TEST");

		default:
			logger.error("Could not get community security token for current environment type: " + AuthSettings.getInstance().getEnvironmentType().name());
			return "";
		}
	}

	/**
	 * Returns the Base64 form of SHA-1 over the nonce bytes followed by the created text and then
	 * the password, both in the platform's default charset. A null nonce or password makes a write
	 * throw; that is logged and "" is returned, so the envelope then carries an empty digest.
	 */
	private String computePasswordDigest(byte[] nonce, String created, String password)
	{
		String result = "";
		try
		{
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			buf.write(nonce);
			buf.write(created.getBytes());
			buf.write(password.getBytes());

			MessageDigest digester = MessageDigest.getInstance("SHA-1");
			byte[] bytes = digester.digest(buf.toByteArray());
			if (ProgramInfo.isOtherPlatform())
			{
				result = new String(Base64.encodeBase64(bytes));
			}
			else
			{
				result = Base64.encodeBase64String(bytes);
			}
		}
		catch (Exception e)
		{
			logger.error("Could not format passwort digest.", e);
		}

		return result;
	}

	/**
	 * Produces 16 random bytes; if getting the generator fails, it logs and returns null, which
	 * computePasswordDigest turns into an empty digest.
	 */
	private byte[] generateNonce()
	{
		byte[] result = null;

		try
		{
			SecureRandom rand = SecureRandom.getInstance("SHA1PRNG");
			rand.setSeed(System.currentTimeMillis());
			result = new byte[16];

			rand.nextBytes(result);
		}
		catch (Exception e)
		{
			logger.error("Could not generate nonce. Returning empty nonce", e);
		}

		return result;
	}

	/**
	 * Each envelope gets a fresh random id with the prefix "UsernameToken-".
	 */
	private String buildUsernameTokenId()
	{
		return String.format(Locale.ENGLISH, "UsernameToken-%s", ProgramInfo.randomUuid());
	}

	/**
	 * Returns null for a key that is absent from the map.
	 */
	protected String getProperty(String key)
	{
		return (String) this.properties.get(key);
	}

	/**
	 * Resolves the key using the current environment type and detected target type, passing "" as
	 * the last argument. A blank result is only warned about and is still returned to the caller.
	 */
	protected String getEnvironmentProperty(String key)
	{
		String result = AppContext.getInstance().getMandantRegistry()
				.resolveValue(key, AuthSettings.getInstance().getEnvironmentType(), TargetType.detectCurrent(), "");
		if (TextUtils.isBlankString(result))
		{
			logger.warn("No environment property value found for given key: " + key);
		}

		return result;
	}

	/**
	 * Each ${...} placeholder here must match a replace call in buildSoapEnvelope; String.replace
	 * leaves an unmatched placeholder in the text unchanged.
	 */
	private String getSoapTemplate()
	{
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:dig=\"http://ws.booking.example/acme/diginale/\">\n" + "\t<soapenv:Header>\n" + "\t\t<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">\n" + "\t\t\t\t<wsse:UsernameToken wsu:Id=\"${usernameTokenId}\">\n" + "\t\t\t\t<wsse:Username>${systemUsername}</wsse:Username>\n" + "\t\t\t\t<wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest\">${passwordDigest}</wsse:Password>\n" + "\t\t\t\t<wsse:Nonce EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">${nonce}</wsse:Nonce>\n" + "\t\t\t\t<wsu:Created>${created}</wsu:Created>\n" + "\t\t\t</wsse:UsernameToken>\n" + "\t\t</wsse:Security>\n" + "\t</soapenv:Header>\n" + "\t<soapenv:Body>\n" + "\t\t<dig:createBookingRequest>\n" + " \t\t\t<dig:Credentials>\n" + "  \t\t\t\t<dig:ClientID>${clientId}</dig:ClientID>\n" + "  \t\t\t\t<dig:ClientEnvironment>${clientEnvironment}</dig:ClientEnvironment>\n" + "  \t\t\t\t<!--Optional:-->\n" + "  \t\t\t\t<dig:ClientVersion>${clientVersion}</dig:ClientVersion>\n" + "  \t\t\t\t<dig:WebServiceClientMajorVersion>${webServiceClientMajorVersion}</dig:WebServiceClientMajorVersion>\n" + "  \t\t\t\t<!--Optional:-->\n" + "  \t\t\t\t<dig:WebServiceClientMinorVersion>${webServiceClientMinorVersion}</dig:WebServiceClientMinorVersion>\n" + "\t\t\t</dig:Credentials>\n" + "\t\t\t<dig:EMailAddress>${emailAddress}</dig:EMailAddress>\n" + "\t\t\t<dig:ProductId>${productId}</dig:ProductId>\n" + "\t\t\t<dig:VoucherCode>${voucherCode}</dig:VoucherCode>\n" + "\t\t</dig:createBookingRequest>\n" + "\t</soapenv:Body>\n" + "</soapenv:Envelope>";
	}

}
