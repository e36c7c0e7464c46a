/*
 * Copies a file, a stream or a byte array into a folder on external storage and can open the
 * result in another app with an ACTION_VIEW intent. The target folder is the "resourcePath"
 * preference appended to the storage root, or a folder named after the app brand when that
 * preference is empty; copyStreamToStorage always uses the brand folder. openUrl and openBytes
 * store the data first and open only a non-null result. copyUrlToStorage returns a FileProvider
 * content Uri, saveBytesToStorage a plain file Uri, and most failures are logged and end in a null
 * result instead of an exception.
 */
package ch.miretec.ilp.android.base.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ImageSaver {

    private static Logger logger = Logger.getLogger(ImageSaver.class);

    /**
     * The activity supplies permission checks, shared preferences, the package name and
     * startActivity, and is held for this object's whole lifetime.
     */
    private Activity activity;

    public ImageSaver(Activity activity) {
        this.activity = activity;
    }

    /**
     * The Uri from copyUrlToStorage goes to openUri only when it is not null. It is null on every
     * failure path of the copy.
     */
    public void openUrl(URL urlForView, String mimeType) {
        Uri uri = copyUrlToStorage(urlForView);
        if (uri == null) {
            return;
        }
        openUri(uri, mimeType);
    }

    /**
     * Unlike copyUrlToStorage, no runtime permission check runs before the write; only storage
     * writability gates it.
     */
    public void openBytes(byte[] filebytes, String filename, String mimeType) {
        Uri uri = saveBytesToStorage(filebytes, filename);
        if (uri == null) {
            return;
        }
        openUri(uri, mimeType);
    }

    private void openUri(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // setFlags replaces any earlier flags and addFlags then adds to them, so both flags are
        // set; the read grant lets the viewer open the content Uri.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        this.activity.startActivity(intent);
    }

    /*
     * Copy a file internally to external storage so that other applications can
     * read it.
     *
     * @param urlForView the internal url of the file to be copied
     *
     * Note: The file is stored in the format:
     * {storagePath}{resourcePath}/{filename}, or
     * {storagePath}/{brand}/{filename} if no resource path is set
     *
     * @return URI of the copied file
     *
     * @return null if an error occurred
     */
    public Uri copyUrlToStorage(URL urlForView) {
		// Check permissions (only necessary for API >= 23)
		if (Build.VERSION.SDK_INT >= 23) {
			// These checks run only on API 23 and above, where storage permissions are granted at
			// runtime; a missing one ends the copy before any file is touched.
			if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				logger.error("Could not copy file to external storage, missing permission for READ");
				return null;
			}
			if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				logger.error("Could not copy file to external storage, missing permission for WRITE");
				return null;
			}
		}

		FileChannel src = null;
        FileChannel dst = null;
        Uri uriForView = null;

        try {
            String storage = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            // When storage is not writable nothing is copied, and the method logs completion with
            // a null Uri and returns null.
            if (Environment.getExternalStorageDirectory().canWrite()) {

                Uri srcUri = Uri.parse(urlForView.toString());
                String[] segments = srcUri.toString().split("/");
                String filename = segments[segments.length - 1];

                // The preference value is concatenated directly onto the storage path, so it has
                // to begin with a separator; the brand fallback adds one itself.
                String resDir = PreferenceManager
                        .getDefaultSharedPreferences(activity).getString(
                                "resourcePath", "");
                if (resDir == null || resDir.length() <= 0) {
                    resDir = File.separator
                            + AppContext.getInstance().getBrand();
                }

                File animationfolder = new File(storage + resDir);
                if (!animationfolder.exists()) {
                    // mkdir creates only one directory level; if it fails, opening the output file
                    // later throws and the catch block logs it.
                    animationfolder.mkdir();
                }

                File source = new File(srcUri.getPath());
                File dest = new File(animationfolder, filename);
                // A missing source file is not treated as an error: no copy happens and null is
                // returned.
                if (source.exists()) {
                    src = new FileInputStream(source).getChannel();
                    dst = new FileOutputStream(dest).getChannel();
                    // transferFrom writes src.size() bytes starting at position 0; opening the
                    // FileOutputStream first truncates any existing file with the same name.
                    dst.transferFrom(src, 0, src.size());

                    String fileprovider = activity.getPackageName();

                    // getUriForFile maps dest to a content Uri under an authority built from the
                    // package name, so other apps read it through the provider.
                    uriForView = FileProvider.getUriForFile(activity, "com.example."
                            + fileprovider + ".fileprovider", dest);

                }
            }

            logger.info("Saving file to external storage complete, stored under: "
                    + uriForView);
        } catch (Exception e) {
            logger.error("Could not save file to external storage: " + TextUtils.urlWithoutQuery(urlForView), e);
        } finally {
            // Closing in finally releases both channels on success and failure alike; a close
            // failure is only logged as a warning.
            try {
                if (src != null)
                    src.close();
                if (dst != null)
                    dst.close();
            } catch (IOException e) {
                logger.warn("Could not close File I/O Streams");
            }
        }

        return uriForView;
    }

    /*
     * Copy the content of a stream to a file on external storage so that other
     * applications can read it.
     *
     * @param inputStream the stream to be copied, closed afterwards
     *
     * @param fileName the name of the target file
     *
     * Note: The file is stored in the format:
     * {storagePath}/{brand}/{filename}
     *
     * @return the absolute path of the target file
     *
     * @return null if the permissions are missing or the storage is not writable
     */
    public String copyStreamToStorage(InputStream inputStream, String fileName) {

		// Check permissions (only necessary for API >= 23)
		if (Build.VERSION.SDK_INT >= 23) {
			// Both permissions are checked before aborting so each missing one gets its own log
			// line; the user is then shown a message by its label key.
			boolean permissionGranted = true;
			if (activity.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				logger.error("Could not copy file to external storage, missing permission for READ");
				permissionGranted = false;
			}
			if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				logger.error("Could not copy file to external storage, missing permission for WRITE");
				permissionGranted = false;
			}
			if (!permissionGranted) {
				// Abort at this point
				AppContext.getInstance().getMenu().showMessage("label.storage.notGranted");
				return null;
			}
		}

		File dest = null;

		try {
            String storage = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            if (Environment.getExternalStorageDirectory().canWrite()) {
                String dataFolderName = AppContext.getInstance().getBrand();
                File dataFolder = new File(storage, dataFolderName);
                if (!dataFolder.exists()) {
                    dataFolder.mkdir();
                }

                dest = new File(dataFolder, fileName);

                OutputStream out = null;
                try {
                    out = new FileOutputStream(dest);

                    // Transfer bytes from in to out
                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in chunks of up to 1024 bytes until read reports no more data.
                    while ((len = inputStream.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } catch (final IOException e) {
                    logger.warn("Could not copy file to: " + dest.getPath(), e);
                    // The finally block below still runs before this null is returned, closing
                    // both streams.
                    return null;
                } finally {
                    // Close the Streams
                    try {
                        // The caller's input stream is closed here in every case, so it cannot be
                        // reused after this call.
                        inputStream.close();
                    } catch (Exception e) {
                    }

                    try {
                        out.close();
                    } catch (Exception e) {
                    }
                }

                logger.info("Saving file to external storage complete, stored under: "
                        + dest.getPath());

            }
        } catch (Exception e) {
            logger.error("Could not save file to external storage: "
                         + fileName, e);
        }

		// dest is assigned only after the permission and writability checks pass, so non-writable
		// storage yields null.
		return dest != null ? dest.getAbsolutePath() : null;
	}

	public Uri saveBytesToStorage(byte[] filebytes, String filename) {
        logger.info("Saving data to external storage");
        Uri uriForView = null;

        try {
            String storage = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            if (Environment.getExternalStorageDirectory().canWrite()) {
                String resDir = PreferenceManager.getDefaultSharedPreferences(
                        activity).getString("resourcePath", "");
                if (resDir == null || resDir.length() <= 0) {
                    resDir = File.separator
                            + AppContext.getInstance().getBrand();
                }
                File animationfolder = new File(storage + resDir);
                if (!animationfolder.exists()) {
                    animationfolder.mkdir();
                }

                File dest = new File(animationfolder, filename);

                // Commons IO creates any missing parent directories and overwrites an existing
                // file of that name.
                FileUtils.writeByteArrayToFile(dest, filebytes);

                // A plain file Uri is returned here, unlike the content Uri from copyUrlToStorage.
                uriForView = Uri.fromFile(dest);
            }
            logger.info("Saving data to external storage complete, stored under: "
                    + uriForView.toString());
        } catch (Exception e) {
            logger.error("Could not save data to external storage", e);
        }

        return uriForView;
    }
}
