/*
 * Resizes CGSize values in place against a bounding size, resolves image URLs to ImageResource
 * objects through the resource helper and the image cache, and converts image files with ImageIO.
 * Every size method changes and returns the same from object, so callers that need the original
 * size must copy it first. fitWithin chains clampHeight and clampWidth, scaleUniform picks one of
 * the scaleBy methods, and loadImageSize builds on loadImage.
 */
package ch.miretec.ilp.base.text;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.browser.ImageResource;

public class ImageTools {

	private static Logger logger = Logger.getLogger(ImageTools.class);

	/**
	 * Height is clamped first, then width on the already reduced size, so both axes end inside
	 * within with the aspect ratio kept; sizes that are already smaller stay unchanged.
	 */
	public static CGSize fitWithin(CGSize from, CGSize within) {
		return clampWidth(clampHeight(from, within), within);
	}
	
	/**
	 * Matches the axis whose size differs less from within: 300 by 100 against 200 by 200 gives
	 * differences 100 and 100, which is not strictly less, so the width is matched.
	 */
	public static CGSize scaleUniform(CGSize from, CGSize within) {
		if (Math.abs(from.width - within.width) < Math.abs((from.height - within.height))) {
			return scaleByHeight(from, within);
		} else {
			return scaleByWidth(from, within);
		}
	}

	/**
	 * A zero height is returned unchanged so the factor never divides by zero; only a height
	 * strictly above within.height is reduced.
	 */
	public static CGSize clampHeight(CGSize from, CGSize within) {
		if (from.height == 0) {
			return from;
		}
		if (from.height > within.height) {
			float factor = within.height / from.height;
			from.width *= factor;
			from.height *= factor;
		}
		return from;
	}

	/**
	 * No zero check here, and sizes are scaled up as well as down.
	 */
	public static CGSize scaleByHeight(CGSize from, CGSize within) {
		float factor = within.height / from.height;
		from.width *= factor;
		from.height *= factor;
		return from;
	}

	public static CGSize clampWidth(CGSize from, CGSize within) {
		if (from.width == 0) {
			return from;
		}
		// Uses >= where clampHeight uses >, so an equal width still goes through the factor, which
		// is then one.
		if (from.width >= within.width) {
			float factor = within.width / from.width;
			from.width *= factor;
			from.height *= factor;
		}
		return from;
	}

	public static CGSize scaleByWidth(CGSize from, CGSize within) {
		float factor = within.width / from.width;
		from.width *= factor;
		from.height *= factor;
		return from;
	}
	
	/**
	 * Tries the URL-decoded URL, then the URL as given, then cache keys with the localhost prefix
	 * removed and with imageresource/ removed as well, stopping at the first hit. On macOS and
	 * Windows that prefix is first replaced by the host URL. Exceptions, such as a malformed URL,
	 * are logged and give null.
	 */
	public static ImageResource loadImage(String urlString) {
		try {
			// replace http local host url
			if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_WINDOWS) {
				urlString = urlString.replace("http://localhost/", AppUtils.getHostUrl());
			}
			
			// load image resource with find imageResource, first with the decoded url, then with the original one
			String decodedUrl = TextUtils.urlDecode(urlString);
			ImageResource resource = AppContext.getInstance().getResourceHelper().findResourceImage(new URL(decodedUrl));
			if (resource == null) {
				resource = AppContext.getInstance().getResourceHelper().findResourceImage(new URL(urlString));
			}
			
			if (resource == null) {
				resource = ImageResource.fromCache(urlString.replace("http://localhost/", ""));
			}
			if (resource == null) {
				resource = ImageResource.fromCache(urlString.replace("http://localhost/", "").replace("imageresource/", ""));				
			}
			return resource;
		} catch (Exception ex) {
			logger.error("Could not load image with urlString: " + urlString + ". " + ex);
		}
		return null;
	}
	
	public static CGSize loadImageSize(String urlString) {
		ImageResource image = loadImage(urlString);
		if (image != null) {
			return image.getSize();
		}
		return null;
	}

	/**
	 * Returns false when ImageIO finds no writer for format. Input that ImageIO cannot decode
	 * reads as null, so write throws and the user is shown a message naming the output file. The
	 * output file is opened before reading and may be left empty.
	 */
	public static boolean convertImage(String inputFile, String outputFile, String format) {
		InputStream input = null;
		OutputStream output = null;
		boolean ok = false;
		try {
			input = new FileInputStream(inputFile);
			output = new FileOutputStream(outputFile);
			ok = ImageIO.write(ImageIO.read(input), format, output);			
		} catch (Exception ex) {
			AppContext.getInstance().getMenu().showMessage("message.image.annotation.fileError", new Object[] {outputFile});
			logger.error("Could not convert image: " + inputFile +" into: " + outputFile + ", format: " +  format, ex);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
			}
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return ok;
	}

}
