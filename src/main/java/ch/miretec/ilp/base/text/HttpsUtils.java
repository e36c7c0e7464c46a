package ch.miretec.ilp.base.text;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * TLS settings for outgoing connections. Plain http connections are left as they are. Turning the
 * certificate check off is only done where the "skipSSLValidation" setting asks for it.
 */
public class HttpsUtils {

	private static Logger logger = Logger.getLogger(HttpsUtils.class);

	/** Gives an https connection a TLS socket factory with the platform's trusted certificates. */
	public static void configureHttps(URLConnection connection) {
		if (connection instanceof HttpsURLConnection) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, null, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
			} catch (GeneralSecurityException e) {
				logger.warn("Could not configure TLS for " + TextUtils.stripQuery(connection.getURL().toString()), e);
			}
		}
	}

	public static void configureSsl(URLConnection connection) {
		configureHttps(connection);
	}

	public static void applyHttpsSettings(URLConnection connection) {
		configureHttps(connection);
	}

	public static void prepareConnection(URLConnection connection) {
		configureHttps(connection);
	}

	/** Accepts any certificate and host name on an https connection. */
	public static void disableSslValidation(URLConnection connection) {
		if (!(connection instanceof HttpsURLConnection)) {
			return;
		}
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { trustAll }, null);
			HttpsURLConnection https = (HttpsURLConnection) connection;
			https.setSSLSocketFactory(context.getSocketFactory());
			https.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
		} catch (GeneralSecurityException e) {
			logger.warn("Could not turn off certificate checks for " + TextUtils.stripQuery(connection.getURL().toString()), e);
		}
	}

	public static void skipSslValidation(URLConnection connection) {
		disableSslValidation(connection);
	}
}
