package ch.miretec.ilp.base.text;

import ch.miretec.ilp.base.auth.AzureAdService;
import ch.miretec.ilp.base.auth.LoginResult;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * The platform's access to bundled resources, images, files and the system's viewers, as
 * AppContext hands it out (the Android one is AndroidResourceHelper).
 */
public abstract class AbstractDocumentLoader {

	private static Logger logger = Logger.getLogger(AbstractDocumentLoader.class);

	public abstract Object loadBundledImage(String resourcePath);

	public abstract Object loadImageFile(String fullUrl);

	public abstract ImageResource loadFullSizeImage(String fullUrlOrImagePath);

	public abstract ImageResource loadThumbnail(String fullUrlOrImagePath);

	public abstract boolean copyInto(ResourceDescriptor resource, File outputFolder);

	public abstract boolean writeFile(String toDirectory, File fromFile);

	public abstract URL toUrl(String fileName);

	public abstract String lookupValue(String fileName, String bundle);

	public abstract Object decodeImage(byte[] rawBytes);

	public abstract InputStream getResourceStream(String fileName) throws IOException;

	public abstract InputStream openStream(String fileName, String bundle) throws IOException;

	/** Downloads a resource when needed and opens it. */
	public abstract void downloadAndOpen(Object resource);

	public abstract boolean openUri(URI uri);

	public abstract boolean openUrl(URL url);

	public abstract boolean loadFile(File file);

	/** Puts the text on the clipboard. */
	public abstract void copyToClipboard(String data);

	/** Runs the task on the UI thread. */
	public abstract void runLater(Runnable runnable);

	public abstract ImageResource createPlaceholderImage();

	public abstract CGSize getImageSize(Object encodedImage);

	public abstract ImageResource findResourceImage(URL url);

	public abstract String getBasePath();

	public abstract String encodeBytes(byte[] bytes);

	public abstract byte[] readBytes(String string);

	/** True when the network can be reached. */
	public abstract boolean isNetworkReachable();

	public abstract void checkWifiSignal();

	public abstract void dispose(Object object);

	public abstract void login(String azureAdPath, String applicationId, String returnUri, String tenantId,
			LoginResult.LoginCallback callback, AzureAdService azureAdService);

	public abstract void logout(AzureAdService azureAdService);

	/**
	 * Opens what a location names: a web url in the browser, otherwise the local file, looked up
	 * among the synchronised resources when the path itself does not exist.
	 */
	public boolean loadFromLocation(String location) {
		if (location == null) {
			return false;
		}
		if (location.startsWith("http://") || location.startsWith("https://")) {
			try {
				return openUrl(new URL(location));
			} catch (MalformedURLException e) {
				logger.warn("Could not open location: " + TextUtils.stripQuery(location), e);
				return false;
			}
		}
		File file = FileHelper.toLocalFile(location);
		if (!file.exists()) {
			try {
				URL dataUrl = FileHelper.findDataUrl(location);
				if (dataUrl != null) {
					file = FileHelper.urlToFile(dataUrl);
				}
			} catch (MalformedURLException e) {
				logger.warn("Could not resolve location: " + location, e);
			}
		}
		return loadFile(file);
	}
}
