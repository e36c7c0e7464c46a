/*
 * Turns the proxy choices in AuthSettings into JVM-wide system properties and a default
 * Authenticator, so later URL connections in the process follow them. applyProxySettings either
 * switches to the operating system's proxies or sets or clears the HTTP/HTTPS and SOCKS host, port
 * and credential properties. addProxyAuthHeader runs it again, then adds a Basic
 * Proxy-Authorization header when an HTTP proxy with credentials is configured.
 */
package ch.miretec.ilp.base.text;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AuthSettings;

/**
 * Helper to apply proxy credentials to a connection.
 *
 * Check if there is user name and password.
 * Sets Credentials for basic auth
 *
 */
public class ProxyConfigurator {
	private static Logger logger=Logger.getLogger(ProxyConfigurator.class);

	/**
	 * In system-proxy mode it returns right after setting the flag, leaving host, port and
	 * credential properties from an earlier call as they were; otherwise proxySet starts as false
	 * and becomes true only when an HTTP or SOCKS proxy is configured.
	 */
	public void applyProxySettings() {
		// apply always proxy settings
		if (AuthSettings.getInstance().isUseSystemProxy()) {
			System.setProperty("java.net.useSystemProxies", "true");
			return;
		}

		// disable system proxy configuration
		System.setProperty("java.net.useSystemProxies", "false");
		System.getProperties().put("proxySet", "false");

		if (AuthSettings.getInstance().hasHttpProxy()) {
			try {
				// Logs only when the configured host or port differs from the current system
				// property, so repeated calls with unchanged settings stay quiet; any exception
				// here is ignored so logging cannot stop the configuration.
				if ((AuthSettings.getInstance().getHttpProxyHost()!=null&&!AuthSettings.getInstance().getHttpProxyHost().equals(System.getProperty("http.proxyHost")))||
						(AuthSettings.getInstance().getHttpProxyPort()!=null&&!AuthSettings.getInstance().getHttpProxyPort().equals(System.getProperty("http.proxyPort")))) {
					logger.info("Setting proxyHost: "+AuthSettings.getInstance().getHttpProxyHost()+", proxyPort: "+AuthSettings.getInstance().getHttpProxyPort()+", proxyUsername: "+AuthSettings.getInstance().getHttpProxyUsername());
				}
			} catch (Exception e) {
			}
			System.getProperties().put("proxySet", "true");

			// HTTPS uses the same host and port as HTTP.
			System.setProperty("http.proxyHost", AuthSettings.getInstance().getHttpProxyHost());
			System.setProperty("http.proxyPort", AuthSettings.getInstance().getHttpProxyPort());
			System.setProperty("https.proxyHost", AuthSettings.getInstance().getHttpProxyHost());
			System.setProperty("https.proxyPort", AuthSettings.getInstance().getHttpProxyPort());

			if (AuthSettings.getInstance().hasHttpProxyAuth()) {
				Authenticator.setDefault(new ProxyAuthenticator(AuthSettings.getInstance().getHttpProxyUsername(), AuthSettings.getInstance().getHttpProxyPassword()));
			}
		} else {
			// Empty strings overwrite values left by an earlier call when no HTTP proxy is
			// configured.
			System.setProperty("http.proxyHost", "");
			System.setProperty("http.proxyPort", "");
			System.setProperty("https.proxyHost", "");
			System.setProperty("https.proxyPort", "");
		}

		// Socks proxy config
		if (AuthSettings.getInstance().hasSocksProxy()) {
			logger.info("Setting socksProxyHost: "+AuthSettings.getInstance().getSocksProxyHost()+", socksProxyPort: "+AuthSettings.getInstance().getSocksProxyPort());
			System.getProperties().put("proxySet", "true");

			System.setProperty("socksProxyHost", AuthSettings.getInstance().getSocksProxyHost());
			System.setProperty("socksProxyPort", AuthSettings.getInstance().getSocksProxyPort());
			if (AuthSettings.getInstance().hasSocksProxyAuth()) {
				System.setProperty("java.net.socks.username", AuthSettings.getInstance().getSocksProxyUsername());
				System.setProperty("java.net.socks.password", AuthSettings.getInstance().getSocksProxyPassword());
				// Authenticator.setDefault is process-wide and keeps only the last instance, so
				// when both HTTP and SOCKS credentials exist the SOCKS pair replaces the HTTP
				// pair.
				Authenticator.setDefault(new ProxyAuthenticator(AuthSettings.getInstance().getSocksProxyUsername(), AuthSettings.getInstance().getSocksProxyPassword()));
			}
		} else {
			System.setProperty("socksProxyHost", "");
			System.setProperty("socksProxyPort", "");
			System.setProperty("java.net.socks.username", "");
			System.setProperty("java.net.socks.password", "");
		}
	}

	/**
	 * Add a Proxy-Authorization header to the HTTP Connection if username and password are available
	 */
	public void addProxyAuthHeader(URLConnection urlConnection) {
		// ensure proxy settings are valid
		applyProxySettings();

		// Settings are reapplied on every call so the header matches the current AuthSettings; the
		// header value is Basic plus the encoded user:password in US-ASCII, and a null connection
		// gets only the settings side effect.
		if (AuthSettings.getInstance().hasHttpProxy()&&AuthSettings.getInstance().hasHttpProxyAuth()) {
			String encoded=Base64Encoder.encode(AuthSettings.getInstance().getHttpProxyUsername()+":"+AuthSettings.getInstance().getHttpProxyPassword(), Charset.forName("US-ASCII"));
			if (urlConnection!=null)
				urlConnection.setRequestProperty("Proxy-Authorization", "Basic "+encoded);
		}
	}

	/**
	 * Holds one fixed credential pair; its private constructor is reachable only from
	 * ProxyConfigurator.
	 */
	public class ProxyAuthenticator extends Authenticator {
		private PasswordAuthentication pa;

		private ProxyAuthenticator(String user, String pw) {
			// A null password becomes an empty char array, since PasswordAuthentication cannot
			// take null.
			pa=new PasswordAuthentication(user, pw==null?new char[] {}:pw.toCharArray());
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			// only the proxy gets the credentials; SOCKS5 asks with requestor type SERVER
			return getRequestorType()==RequestorType.PROXY||"SOCKS5".equals(getRequestingProtocol())?pa:null;
		}
	}

}
