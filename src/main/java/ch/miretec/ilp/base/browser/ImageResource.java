/*
 * Wraps a decoded image object, optionally with its source bytes and a name, and builds instances
 * from bytes, from a cache directory under the image-resources base path, or from bundled
 * resources. All decoding and loading goes through the application context's resource helper. Each
 * factory sets the cached flag, and that flag decides whether dispose, also run from finalize,
 * hands the image back to the helper. Lookup helpers try several locations in a fixed order and
 * return null when none yields an image.
 */
package ch.miretec.ilp.base.browser;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.ProgramInfo;

import java.io.File;
import java.net.URL;

import org.apache.log4j.Logger;

public class ImageResource {
	private static Logger logger = Logger.getLogger(ImageResource.class);

	public static String getBasePath() {
		return ProgramInfo.getImageResourcesDir();
	}

	public static ImageResource fromBytes(byte[] bytes) {
		return fromBytesNamed(bytes, null);
	}

	/**
	 * The name may be null, as fromBytes passes. The bytes are kept so getSize can still measure
	 * them when decoding gives no image.
	 */
	public static ImageResource fromBytesNamed(byte[] bytes, String name) {
		ImageResource rv = new ImageResource();
		rv.setBytes(bytes);
		rv.setName(name);
		rv.setImage(AppContext.getInstance().getResourceHelper().decodeImage(bytes));
		rv.cached = true;
		return rv;
	}

	public static ImageResource fromRawBytes(byte[] bytes) {
		return null;
	}

	public static ImageResource fromCache(String name) {
		Object image = AppContext.getInstance().getResourceHelper().loadImageFile(name);
		// A miss returns null rather than an empty resource, which lets loadImage fall through to
		// bundled resources.
		if (image != null) {
			ImageResource rv = new ImageResource();
			rv.setImage(image);
			rv.setName(name);
			rv.cached = true;
			return rv;
		}
		return null;
	}

	public static boolean fileExists(String name) {
		return new File(name).exists();
	}

	public static ImageResource fromDirectory(String imageName, String directories) {
		return fromFile((new File(directories, imageName)).toString());
	}

	public static ImageResource fromFile(String filename) {
		Object image = AppContext.getInstance().getResourceHelper().loadBundledImage(filename);
		if (image != null) {
			ImageResource rv = new ImageResource();
			rv.setImage(image);
			rv.setName(filename);
			// Bundled images are marked uncached, so dispose leaves them alone.
			rv.cached = false;
			return rv;
		}
		return null;
	}

	public static URL getUrl(String bpath) {
		if (bpath == null)
			return null;
		// Backslashes become forward slashes before conversion, so icons\a.png is handed on as
		// icons/a.png.
		bpath = bpath.replace("\\", "/");
 		return AppContext.getInstance().getResourceHelper().toUrl(bpath);
	}

	public static ImageResource loadFromResources(String name) {
		return AppContext.getInstance().getResourceHelper().loadFullSizeImage(name);
	}

	public static ImageResource loadFromLibrary(String name) {
		return AppContext.getInstance().getResourceHelper().loadThumbnail(name);
	}

	public static ImageResource loadImage(String name) {
		if (name == null)
			return null;

		// The cache directory is tried first, as getBasePath()/name; only on a miss is the name
		// loaded as a bundled resource.
		ImageResource rv = fromCache(new File(getBasePath(), name).toString());
		if (rv == null) {
			rv = fromFile(name);
		}
		return rv;
	}

	public static boolean imageExists(String name) {
		if (name == null)
			return false;

		// Only the local file system is checked, the base path first and then the name as given;
		// bundled resources that loadImage could load are not seen here.
		if (fileExists(new File(getBasePath(), name).toString())) {
			return true;
		}
		return fileExists(name);
	}

	/**
	 * Tries, in order: dirs/name through loadImage, the name alone, dirs/name as a bundled
	 * resource, then icons/dirs and icons/books/dirs unless dirs already starts with "icons". The
	 * first non-null result wins. For name "a.png" and dirs "maps", the last two tries are
	 * icons/maps/a.png and icons/books/maps/a.png. dirs must not be null, since startsWith is
	 * called on it.
	 */
	public static ImageResource loadImageWithFallback(String name, String dirs) {
		ImageResource rv = loadImage((new File(dirs, name)).toString());

		if (rv == null) {
			rv = loadImage(name);
		}
		if (rv == null) {
			rv = fromDirectory(name, dirs);
		}
		if (rv == null) {
			if (!dirs.startsWith("icons"))
				rv = fromDirectory(name, "icons/" + dirs);
		}
		if (rv == null) {
			if (!dirs.startsWith("icons"))
				rv = fromDirectory(name, "icons/books/" + dirs);
		}
		return rv;
	}

	public static boolean imageExistsWithFallback(String name, String dirs) {
		if (imageExists(new File(dirs, name).toString())) {
			return true;
		}
		if (imageExists(name)) {
			return true;
		}
		if (imageExists((new File(dirs, name)).toString())) {
			return true;
		}

		if (!dirs.startsWith("icons") && imageExists((new File("icons/" + dirs, name)).toString())) {
			return true;
		}
		if (!dirs.startsWith("icons") && imageExists((new File("icons/books/" + dirs, name)).toString())) {
			return true;
		}
		return false;
	}

	private byte[] bytes;
	private Object image;
	private boolean cached;
	private String name = "";

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getImage() {
		return image;
	}

	public void setImage(Object image) {
		this.image = image;
	}

	/**
	 * Only images from fromBytesNamed or fromCache are released. The field is then cleared, so a
	 * later call, such as the one from finalize, does not release it again. Failures are logged,
	 * not thrown.
	 */
	public void dispose() {
		try {
			if (image != null && cached) {
				AppContext.getInstance().getResourceHelper().dispose(image);
				image = null;
			}
		} catch (Exception e) {
			logger.warn("Error while disposing image in finalize: " + e);
		}
	}

	public CGSize getSize() {
		try {
			if (image != null)
				return AppContext.getInstance().getResourceHelper().getImageSize(image);
			
			if (bytes != null) {
				return AppContext.getInstance().getResourceHelper().getImageSize(bytes);
			}
		} catch (Exception e) {
			logger.warn("Could not get image size: " + e);
		}

		// With no image and no bytes, or when measuring fails, a zero size is returned instead of
		// null.
		return new CGSize(0.0F, 0.0F);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		dispose();
	}
}
