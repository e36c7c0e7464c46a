/*
 * Implements the Android side of the document loader. It reads images and text from the app's
 * "resources/" asset folder, from class-loader bundles, from files and from the media store, and
 * it opens URIs and files through view intents. It also starts image picking and camera capture
 * and turns their activity results into file paths, runs Azure AD sign-in through ADAL, and
 * switches environments behind a password check. Every instance method works through the held
 * Activity for assets, the content resolver, the package manager and system services, so
 * setActivity must be called when the activity is replaced. imagePath is set by createImageFile
 * during startImageCapture and read back by handleActivityResult when the capture request returns.
 */
package ch.miretec.ilp.android.base.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import ch.miretec.ilp.android.base.ResourceIds;
import ch.miretec.ilp.android.base.dialog.LoginDialog;
import ch.miretec.ilp.android.base.dialog.NoOpCallback;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.auth.AzureAdService;
import ch.miretec.ilp.base.auth.LoginResult;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.browser.FileUrls;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceDescriptor;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.browser.UIColor;
import ch.miretec.ilp.base.browser.UIFont;
import ch.miretec.ilp.base.text.AbstractDocumentLoader;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.ExecutionStrategy;
import ch.miretec.ilp.book.course.ILPInitializer;
import ch.miretec.ilp.book.course.ResourceEmbedder;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.download.ResourceDownloader;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.settings.UiConstants;

import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Overrides the loader hooks with Android APIs and adds static helpers for fonts, colors,
 * password-guarded environment switching and the camera, picker and auth flows.
 */
public class AndroidResourceHelper extends AbstractDocumentLoader {
	private static Logger log = Logger.getLogger(AndroidResourceHelper.class);

	/**
	 * Dereferenced without a null check by nearly every instance method, so it must be set before
	 * any of them is called.
	 */
	private Activity activity;

	/**
	 * Request codes passed to startActivityForResult. handleActivityResult singles out only
	 * REQUEST_CAPTURE_IMAGE, and treats every other code, including both picker codes, through the
	 * returned intent.
	 */
	public static int REQUEST_PICK_IMAGE = 0x01;
	public static int REQUEST_CAPTURE_IMAGE = 0x02;
	public static int REQUEST_PICK_CONTENT = 0x04;

	/**
	 * Absolute path of the camera target file, set in createImageFile and consumed when the
	 * capture result arrives; it holds only the most recent capture.
	 */
	private String imagePath;

	public AndroidResourceHelper(String brandName, Activity activity) {
		this.activity = activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public Object loadBundledImage(String resourcePath) {
		InputStream inputStream = null;
		try {
			String baseUrl = TextUtils.beforeLast(resourcePath, ".");
			String suffix = TextUtils.afterLastMatch(resourcePath, ".");
			try {
				// When offline, the "@2x" high-resolution asset is tried first. baseUrl and suffix
				// are rejoined with "@2x." between them, and failure to open that asset is
				// silently ignored.
				if (AppContext.getInstance().isOffline()) {
					inputStream = getResourceStream(baseUrl + "@2x." + suffix);
				}
			} catch (IOException e) {
			}
			try {
				if (inputStream == null) {
					// getResourceStream returns null rather than throwing for a missing asset, so
					// the null checks here carry the fallback.
					inputStream = getResourceStream(resourcePath);
				}
				if (inputStream == null) {
					return null;
				}
				// decodeStream yields null for data it cannot decode, which passes straight
				// through to the caller.
				return BitmapFactory.decodeStream(inputStream);
			} catch (IOException error) {
				log.error("Could not load image named: " + resourcePath, error);
				return null;
			}
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}
	
	@Override
	public Object loadImageFile(String fullUrl) {
		File file;
		try {
			file = new File(fullUrl);
			if (AppContext.getInstance().isOffline()) {
					String baseUrl = TextUtils.beforeLast(fullUrl, ".");
					String suffix = TextUtils.afterLastMatch(fullUrl, ".");
					String path2X = baseUrl + "@2x." + suffix;
					File file2x = new File(path2X); 
					if (file2x.exists()) {
						file = file2x;
					}
			}
			if (file.exists()) {
				if (file.exists()) {
					return this.decodeBitmapFile(file.getAbsolutePath());
				}
				return null;
			}
		} catch(Exception error) {
			log.error("Could not load image from path " + fullUrl + ", reason: " + error);
		}
		return null;
	}

	/**
	 * Full-size image, unlike loadThumbnail. Any failure, including no bitmap being found, ends in
	 * the catch and returns null.
	 */
	@Override
	public ImageResource loadFullSizeImage(String fullUrlOrImagePath) {
		try {
			// The bitmap comes from decodeBitmapFile first, which fits it inside the display size,
			// so "full size" here means screen-fitted rather than raw pixel dimensions when
			// Picasso succeeds.
			Bitmap bitmap = this.loadMediaStoreBitmap(fullUrlOrImagePath);
			return createImageResource(bitmap, fullUrlOrImagePath);
		} catch(Exception error) {
			log.error("Could not get fullsize from url: "+fullUrlOrImagePath+error.toString());
			return null;
		}
	}

	@Override
	public ImageResource loadThumbnail(String fullUrlOrImagePath) {
		try {
			Bitmap bitmap = this.loadMediaStoreBitmap(fullUrlOrImagePath);
			// The thumbnail is scaled to a fixed height of 300 while keeping the aspect ratio. For
			// a 1200x900 bitmap, dimension = 900 / 300 = 3.0 and the width becomes 1200 / 3.0 =
			// 400, giving 400x300.
			int previewHeight = 300;
			float dimension = (float)bitmap.getHeight() / (float)previewHeight;
			int previewWith = (int)((float)bitmap.getWidth() / dimension);
			Bitmap previewBitmap = Bitmap.createScaledBitmap(bitmap, previewWith, previewHeight, false);
			return createImageResource(previewBitmap, fullUrlOrImagePath);
		} catch(Exception error) {
			log.error("Could not get thumbnail from path: "+fullUrlOrImagePath+error.toString());
			return null;
		}
	}

	/**
	 * Tries two sources in order: the decoded file path through decodeBitmapFile, then MediaStore
	 * with a file Uri. Returns null when both fail, and each failure is only logged at info level.
	 */
	private Bitmap loadMediaStoreBitmap(String fullUrlOrImagePath) {
		String fileName = AppUtils.fromUserDataUri(fullUrlOrImagePath);
		File savedImageFile = new File(fileName);
		Uri savedImageUri = Uri.fromFile(savedImageFile);
		Bitmap bitmap = null;
		try {
			// URL-decoding turns escapes such as "%20" into spaces before the file is read. The
			// MediaStore fallback below uses the undecoded name.
			String decodedFileName = URLDecoder.decode(fileName, "UTF-8");
			bitmap = decodeBitmapFile(decodedFileName);
		} catch(Exception error) {
			log.info("Could not get image bitmap on external storage "+error.toString());
		}
		if (bitmap == null) {
			try {
				bitmap = MediaStore.Images.Media.getBitmap(this.activity.getContentResolver(), savedImageUri);
			} catch(Exception error) {
				log.info("Could not get image bitmap on media store "+error.toString());
			}
		}
		return bitmap;
	}

	private ImageResource createImageResource(Bitmap bitmap, String fullUrlOrImage) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The bytes are the bitmap re-encoded as JPEG at quality 100, not the original file bytes.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] bytes = stream.toByteArray();
		ImageResource imageResource = null;
		if (bitmap != null) {
			imageResource = new ImageResource();
			imageResource.setImage(bitmap);
			imageResource.setName(fullUrlOrImage);
			imageResource.setBytes(bytes);
		}
		return imageResource;
	}

	@Override
	public boolean copyInto(ResourceDescriptor resource, File outputFolder) {
		AssetManager assetManager = activity.getAssets();
		File inFile = new File(resource.getDirectory(), resource.getFilename());
		File outFile = new File(outputFolder, resource.getFilename());
		try {
			FileUtils.forceMkdir(outputFolder);
			FileUtils.copyInputStreamToFile(assetManager.open(inFile.toString()), outFile);
			log.info("Databas copied successfully");
			return true;
		} catch(IOException error) {			
			if (error instanceof FileNotFoundException) {
				log.warn("Resource does not exist to copy: "+inFile);
			} else {
				log.error("Could not copy "+inFile+" to "+outFile, error);
			}
			return false;
		}		
	}

	@Override
	public boolean writeFile(String toDirectory, File fromFile) {
		log.error("Not yet implemented");
		return false;
	}

	@Override
	public URL toUrl(String fileName) {
		return findResourceUrl(fileName, "ch.miretec.ilp.config");
	}

	/**
	 * Reads from the asset folder through getResourceStream. It returns null when the asset is
	 * missing or reading fails, so callers must handle null.
	 */
	public String readTextResource(String fileName) {
		String text = null;
		try {
			InputStream stream = getResourceStream(fileName);
			if (stream != null) {
				text = FileHelper.readText(stream);
			}
		} catch(IOException error) {
			log.error("Could not read content of file: " + fileName, error);
		}
		return text;
	}

	@Override
	public String lookupValue(String fileName, String bundle) {
		String result = null;
		try {
			URL url = findResourceUrl(fileName, bundle);
			if (url != null) {
				result = FileHelper.readUrlText(url);
			}
		} catch(IOException error) {
			log.warn("Could not read content of " + fileName + " at " + bundle, error);
		}
		if (result == null) {
			result = readTextResource(fileName);
		}
		if (result == null || result.isEmpty()) {
			log.warn("Could not load bundle resource " + fileName + " from " + bundle);
		}
		return result;
	}

	@Override
	public Object decodeImage(byte[] rawBytes) {
		InputStream inputStream = new ByteArrayInputStream(rawBytes);
		return BitmapFactory.decodeStream(inputStream);
	}

	/**
	 * Maps each of the three known bundle names to a class whose class loader is searched for
	 * fileName. bundle must be non-null, because equals is called on it outside the try block. For
	 * an unknown name classToLookup stays null, the resulting exception is caught and logged, and
	 * null is returned.
	 */
	public URL findResourceUrl(String fileName, String bundle) {
		Class classToLookup = null;
		if (bundle.equals("ch.miretec.ilp.base")) {
			classToLookup = AppUtils.class;
		} else if (bundle.equals("ch.miretec.ilp.book")) {
			classToLookup = CourseAccess.class;
		} else if (bundle.equals("ch.miretec.ilp.config")) {
			classToLookup = UiConstants.class;
		} else {
			log.fatal("Could not find bundle named: "+bundle);
		}
		try {
			ClassLoader classLoader = classToLookup.getClassLoader();
			if (classLoader != null) {
				return classLoader.getResource(fileName);
			}
			log.fatal("Could not find classLoader for class: "+classToLookup);
		} catch(Exception error) {
			log.fatal("Could not resolve bundle named: "+bundle, error);
		}
		return null;
	}

	@Override
	public InputStream getResourceStream(String fileName) throws IOException {
		if (fileName == null) {
			return null;
		}
		if (fileName.startsWith("/")) {
			fileName = fileName.substring(1);
		}
		String assetPath = "resources/" + fileName;
		try {
			AssetManager assetManager = activity.getAssets();
			return assetManager.open(assetPath);
		} catch(Exception error) {
			return null;
		}
	}
	
	@Override
	public InputStream openStream(String fileName, String bundle) throws IOException {
		return getResourceStream(fileName);
	}

	@Override
	public void downloadAndOpen(Object resource) {
		if (resource instanceof ILPResource) {
			final ILPResource toLoad = (ILPResource)resource;
			if (!SystemInfo.getInstance().isExternalAccessAllowed()) {
				AppContext.getInstance().getMenu().showMessage("label.download.media.noNetwork");
				return;
			}
			String label = Localizer.getCommon().getFormatted("portal.download.resource.progress", toLoad.getTitle());
			final UiListener listener = new NoOpCallback(label);
			// onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a
			// worker thread. The resource is opened through loadFromLocation after the download
			// step returns, whatever its outcome.
			AsyncTask<Void, Integer, Void> downloader = new AsyncTask<Void, Integer, Void>() {
				@Override
				protected void onPreExecute() {
					listener.reset();
				}
				@Override
				protected Void doInBackground(Void... params) {
					ResourceDownloader.getInstance().downloadResourceWithTimeout(toLoad, listener, 60);
					return null;
				}
				@Override
				protected void onPostExecute(Void result) {
					listener.onDone();
					loadFromLocation(toLoad.getHref());
				}
			};
			downloader.execute();
		} else {
			log.fatal("Didn't receive a resource in downloadAndOpenUrlOfResource");
		}
	}

	@Override
	public boolean openUri(java.net.URI uri) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			String uriValue = uri.toString();
			if (uriValue.startsWith("file")) {
				uriValue = uriValue.replaceFirst("file:", "");
			}
			String mimeType = NumberParser.mimeTypeOfExtension(TextUtils.getExtension(uriValue));
			// a web page or store link has no file type: a browser or store takes it by its scheme
			if (mimeType.equals("application/octet-stream")) {
				intent.setData(Uri.parse(uriValue));
			} else {
				intent.setDataAndType(Uri.parse(uriValue), mimeType);
			}
			// FLAG_ACTIVITY_CLEAR_TOP replaces any other flags on the intent.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			activity.startActivity(intent);
			return true;
		} catch(Exception error) {
			log.error("Could not openURL: " + uri, error);
			return false;
		}
	}

	@Override
	public boolean openUrl(URL url) {
		try {
			java.net.URI uri = url.toURI();
			return openUri(uri);
		} catch(URISyntaxException error) {
			log.warn("Could not convert url to uri: " + TextUtils.urlWithoutQuery(url));
			return false;
		}
	}

	@Override
	public boolean loadFile(File file) {
		try {
			URL urlToFile = FileUrls.toFileUrl(file.getAbsolutePath());
			ImageSaver imageSaver = new ImageSaver(this.activity);
			String contentType = NumberParser.mimeTypeOf(urlToFile.toString());
			imageSaver.openUrl(urlToFile, contentType);
			return true;
		} catch(Exception error) {
			log.error("Could not provide file for url: "+file, error);
		}
		return false;
	}


	@Override
	@SuppressLint("NewApi")
	public void copyToClipboard(String data) {
		// The same text is used for both the plain and the HTML part of the clip. newHtmlText
		// needs a newer API level, which is why the lint check is suppressed.
		ClipboardManager clipboardManager = (ClipboardManager) this.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newHtmlText("Kopieren", data, data);
		clipboardManager.setPrimaryClip(clip);
	}

	@Override
	public void runLater(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}

	@Override
	public ImageResource createPlaceholderImage() {
		// A blank 10x10 bitmap; the resource gets no name or bytes.
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		ImageResource toLoad = new ImageResource();
		toLoad.setImage(bitmap);
		return toLoad;
	}

	@Override
	public CGSize getImageSize(Object encodedImage) {
		if (encodedImage instanceof Bitmap) {
			Bitmap bitmap = (Bitmap) encodedImage;
			return new CGSize(bitmap.getWidth(), bitmap.getHeight());
		} else if (encodedImage instanceof byte[]) {
			byte[] bytes = (byte[])encodedImage;
			InputStream inputStream = new ByteArrayInputStream(bytes);
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			return new CGSize(bitmap.getWidth(), bitmap.getHeight());
		}
		return null;
	}

	@Override
	public ImageResource findResourceImage(URL url) {
		try {
			String toResolve = TextUtils.afterLastMatch(AppUtils.cleanUrl(url.toString()), "http://");
			ResourceEmbedder embedder = new ResourceEmbedder();
			ILPResource resource = null;
			if (embedder.isResourceUrl(toResolve)) {
				resource = embedder.findResourceByUrl(toResolve);
			} else {
				ILPIssueDef currentIssue = BookSession.getInstance().getIssue();
				if (currentIssue != null) {
					resource = BookRepository.getInstance().findResourceByFuzzyName(toResolve, currentIssue);
				}
			}
			if (resource != null && resource.getData() != null) {
				return ImageResource.fromBytes(resource.getData());
			}
		} catch(SchemaException error) {
			log.error("Could not load image with url: " + url, error);
		}
		return null;
	}

	@Override
	public String getBasePath() {
		// Uses the Android-specific AppUtils, not the shared one imported above.
		return ch.miretec.ilp.android.base.AppUtils.getAndroidId(activity);
	}

	@Override
	public String encodeBytes(byte[] bytes) {
		// NO_WRAP keeps the output on one line, and readBytes decodes with the same flag so the
		// two round-trip.
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	@Override
	public byte[] readBytes(String string) {
		return Base64.decode(string, Base64.NO_WRAP);
	}

	/**
	 * Sizes of 0,0 ask decodeScaledBitmap to fit the image inside the display.
	 */
	public Bitmap decodeBitmapFile(String fileName) {
		return decodeScaledBitmap(fileName, 0, 0);
	}
	
	/**
	 * Picasso's synchronous get() may not run on the main thread, so decoding is submitted to an
	 * executor while the caller blocks on the future. The calling thread still waits for the
	 * result. Returns null for a null name or when the future fails.
	 */
	public Bitmap decodeScaledBitmap(String fileName, int rawWidth, int rawHeight) {
		if (fileName == null) {
			return null;
		}
		class ScaledImageRunner implements Callable<Bitmap> {
			Bitmap decodeBitmap() throws Exception {
				try {
					Picasso loader = Picasso.with(activity);
					// Only when both sizes are zero is the image fitted inside the display size
					// keeping its aspect ratio. Otherwise it is resized to exactly rawWidth x
					// rawHeight.
					if (rawWidth == 0 && rawHeight == 0) {
						WindowManager wm = activity.getWindowManager();
						Display display = wm.getDefaultDisplay();
						Point size = new Point();
						display.getSize(size);
						int width = size.x;
						int height = size.y;
					    return loader.load("file:" + fileName).resize(width, height).centerInside().get();
					}
					return loader.load("file:" + fileName).resize(rawWidth, rawHeight).get();
				} catch(Exception error) {
					// If Picasso fails, the file is decoded at its full resolution with no
					// scaling.
					return BitmapFactory.decodeFile(fileName);
				}
			}
			@Override
			public Bitmap call() throws Exception {
				return decodeBitmap();
			}	
		}
		try {
			ScaledImageRunner task = new ScaledImageRunner();
			ExecutorService executor = Executors.newFixedThreadPool(4);
			Future<Bitmap> future = executor.submit(task);
			// shutdown lets the one submitted task finish and then releases the pool's threads, so
			// each call uses a new pool.
			executor.shutdown();
			return future.get();
		} catch(Exception error) {
			log.warn("Could not decode or rotate bitmap: "+fileName+"\n"+error.toString()+"\nReturning unmodified bitmap.");
		}
		return null;
	}

	/**
	 * Styles other than the three listed stay NORMAL, and "Roboto" is requested through the
	 * "sans-serif" family name. Any exception, such as a null font or name, returns
	 * Typeface.DEFAULT.
	 */
	public static Typeface createTypeface(UIFont font) {
		try {
			int fontStyle = Typeface.NORMAL;
			switch(font.getStyle()) {
			case Bold:
				fontStyle = Typeface.BOLD;
				break;
			case Italics:
				fontStyle = Typeface.ITALIC;
				break;
			case BoldItalics:
				fontStyle = Typeface.BOLD_ITALIC;
				break;
			}
			String typefaceName = font.getFontName();
			if (typefaceName.equals("Roboto")) {
				typefaceName = "sans-serif";
			}
			return Typeface.create(typefaceName, fontStyle);
		} catch(Exception error) {
			log.error("Could not create typeface from font: "+font+". "+error);
			return Typeface.DEFAULT;
		}
	}

	/**
	 * Fractions are scaled by 255 and truncated, so 0.5 gives (int)127.5 = 127 and 1.0 gives 255;
	 * inputs are expected within 0..1. A null color returns -1, which as an ARGB int is opaque
	 * white.
	 */
	public static int toAndroidColor(UIColor color) {
		if (color == null) {
			log.warn("UIColor is null. that's bad! returning android color int value -1");
			return -1;
		}
		int fAlpha = (int)(color.getAlpha() * 255);
		int fRed = (int)(color.getRedFraction() * 255);
		int fGreen = (int)(color.getGreenFraction() * 255);
		int fBlue = (int)(color.getBlueFraction() * 255);
		return Color.argb(fAlpha, fRed, fGreen, fBlue);
	}

	@Override
	public boolean isNetworkReachable() {
		ConnectivityManager cm = (ConnectivityManager)this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		boolean reachable = false;
		if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
			reachable = true;
			try {
				InetAddress address = InetAddress.getByName("www.google.com");
				boolean equals = address.equals("");
				if (equals) {
					reachable = false;
				}
			} catch (UnknownHostException ex) {
				try {
					InetAddress address = InetAddress.getByName("www.company.example");
					boolean equals = address.equals("");
					if (equals) {
						reachable = false;
					}
				} catch (UnknownHostException ex_ch) {
					reachable = false;
				}
			}
		}
		return reachable;
	}

	@Override
	public void checkWifiSignal() {
			try {
				WifiManager wifiManager = (WifiManager)this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int rssi = wifiInfo.getRssi();
				int level = WifiManager.calculateSignalLevel(rssi, 100);
				if (level < 30) {
					log.error("Wifi signal level is only "+level+" / 100");
				} else if (level < 50) {
					log.warn("Wifi signal level is only "+level+" / 100");
				}
			} catch(Exception error) {
				log.warn("Could not check wifi signal level");
			}
	}

	@Override
	public void dispose(Object object) {
	}

	/**
	 * True when at least one installed activity resolves a VIEW intent for the URI.
	 */
	public boolean canHandleUri(String nativeUri) {
		Uri uri = Uri.parse(nativeUri);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager packageManager = this.activity.getPackageManager();
		List<ResolveInfo> appList = packageManager.queryIntentActivities(intent, 0);
		return !appList.isEmpty();
	}

    public void startImagePicker(Fragment fragment) {
	 	// Below KitKat the pick intent is wrapped in a chooser and uses REQUEST_PICK_IMAGE; later
	 	// versions use REQUEST_PICK_CONTENT. handleActivityResult treats both codes the same way.
	 	AppContext.getInstance().setSynchronizeEnabled(true);
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        	String label = fragment.getResources().getString(ResourceIds.StringIds.chooseImage);
        	Intent chooser = Intent.createChooser(intent, label);
        	fragment.startActivityForResult(chooser, REQUEST_PICK_IMAGE);
        } else {
        	fragment.startActivityForResult(intent, REQUEST_PICK_CONTENT);
        }
	}

	public void startImageCapture(Fragment fragment) {
 		AppContext.getInstance().setSynchronizeEnabled(true);
 		// Nothing happens unless some app can capture images. The target file is created first so
 		// that imagePath is set before the camera starts.
 		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(this.activity.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException error) {
            	log.error("Could not create image file."+error.toString());
            }
            if (photoFile != null) {
            	String packageName = this.activity.getPackageName();
                // Provider authority built from the package name: for package "org.sample.app" it
                // is "ch.miretec.ilp.org.sample.app.fileprovider".
                String authority = "ch.miretec.ilp" + "."+packageName+".fileprovider";
            	// getUriForFile throws IllegalArgumentException unless a FileProvider is declared
            	// for this authority and covers the file's directory.
            	Uri photoURI = FileProvider.getUriForFile(this.activity, authority, photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                fragment.startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
            }
        }
	}

    private File createImageFile() throws IOException {
        // Builds "<brand>_JPEG_<yyyyMMdd_HHmmss>_.jpg" in the public DCIM folder. Only the path is
        // created, not the file, and two captures within the same second get the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        AppContext appContext = AppContext.getInstance();
        String brand = appContext.getBrand();
        File image = new File(storageDir, brand + "_" + imageFileName + ".jpg");
        imagePath = image.getAbsolutePath();
        return image;
    }

	/**
	*  @return null or target filename to display
	*/
	public String handleActivityResult(int requestCode, int resultCode, Intent intent) {
		// A non-OK result code always returns null, including a cancelled capture.
		String result = null;
		Activity activity = this.activity;
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CAPTURE_IMAGE) {
	            // The capture branch reads the file's EXIF data, asks the media scanner to index
	            // the new photo and returns imagePath.
	            ExifInterface exif = null; 
	            try {
	                exif = new ExifInterface(imagePath);
	            } catch (Exception error) {
	            	log.info("Could not create ExifInterface"+error.toString());
	            }
	            // the orientation is read but not applied
	            if (exif != null) {
					exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	            }
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	            File f = new File(imagePath);
	            Uri contentUri = Uri.fromFile(f);
	            mediaScanIntent.setData(contentUri);
	            this.activity.sendBroadcast(mediaScanIntent);
	            result = imagePath;
			} else if (intent != null) {
				Uri uri = intent.getData();
				String contentType = NumberParser.mimeTypeOf(uri.toString());
				if (contentType.equals("")) {
					contentType = this.activity.getContentResolver().getType(uri);
				}
				if (!contentType.startsWith("image")) {
					result = TextUtils.afterLastMatch(TextUtils.parentPath(uri.toString()), ":/") + "/" + getDisplayFileName(uri);
				} else {
					result = getFilePathFromUri(uri);
				}
				ImageSaver imageSaver = new ImageSaver(this.activity);
				try {
					InputStream inputStream = this.activity.getContentResolver().openInputStream(uri);
					String copy = imageSaver.copyStreamToStorage(inputStream, getDisplayFileName(uri));
					if (copy != null) {
						result = copy;
					}
				} catch(Exception error) {
					log.error("Could not provide file for url: "+uri, error);
				}
			}
		}
		return result;
	}

	/**
	 * Reads the DATA column of the first row. getColumnIndexOrThrow throws when the column is
	 * absent, and the cursor is closed in every case.
	 */
	private String getFilePathFromUri(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.getContentResolver().query(contentUri, proj, null, null, null);
		try {
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}

	/**
	 * For content URIs the provider's DISPLAY_NAME is used. Otherwise, or when it is missing, the
	 * last path segment is taken, so "/storage/pics/cat.jpg" gives "cat.jpg".
	 */
	private String getDisplayFileName(Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
    		Cursor cursor = null;
    		cursor = this.activity.getContentResolver().query(uri, null, null, null, null);
    		try {
    			if (cursor != null && cursor.moveToFirst()) {
    				result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
    			}
    		} finally {
    			if (cursor != null) {
    				cursor.close();
    			}
    		}
    	}
    	if (result == null) {
    		result = uri.getPath();
    		int cut = result.lastIndexOf('/');
    		if (cut != -1) {
    			result = result.substring(cut + 1);
    		}
    	}
		return result;
	}

	@Override
	public void login(String azureAdPath, final String applicationId, String returnUri, final String tenantId, final LoginResult.LoginCallback callback, final AzureAdService azureAdService) {
		boolean validateAuthority = false;
		final AuthenticationContext authContext = new AuthenticationContext(activity, tenantId, validateAuthority);
		azureAdService.setTokenData(authContext);
		AuthenticationCallback<AuthenticationResult> listener = new AuthenticationCallback<AuthenticationResult>() {
			@Override
    		@ExecutionStrategy
			public void onSuccess(AuthenticationResult t) {
				LoginResult result;
				// On success the refresh token is kept as the session key, the license code is
				// cleared, and the license service is logged in with the access token.
				if (t.getStatus().equals(AuthenticationResult.AuthenticationStatus.Succeeded)) {
					String accessToken = t.getAccessToken();
					String sessionKey = t.getRefreshToken();
					Date expires = t.getExpiresOn();
					String username = t.getUserInfo().getDisplayableId();
					azureAdService.setAccessToken(accessToken);
					azureAdService.setSessionKey(sessionKey);
					azureAdService.setAccessTokenExpiry(expires);
					azureAdService.setUsername(username);
					azureAdService.setLicenseCode(null);
					BookSession.getInstance().getCatalog().getLicenseService().loginWithIdToken(accessToken, azureAdService);
					result = new LoginResult(true, "");
				} else {
					String errorMessage = "Could not authenticate on Azure AD, reason: " + t.getErrorDescription();
					log.error(errorMessage);
					logout(azureAdService);
					result = new LoginResult(false, errorMessage);
				}
				// A non-succeeded status still reaches callback.onSuccess, carrying a failed
				// LoginResult; only exceptions go to onFailure.
				callback.onSuccess(result);
			}

			@Override
    		@ExecutionStrategy
			public void onError(Exception exc) {
				String errorMessage = "Could not authenticate on Azure AD, reason: " + exc.getMessage();
				log.error(errorMessage);
				logout(azureAdService);
				LoginResult result = new LoginResult(false, errorMessage);
				callback.onFailure(result);
			}
		};
		authContext.acquireToken(azureAdPath, applicationId, returnUri, null, PromptBehavior.Auto, null, listener);
	}

	 @Override
	 public void logout(AzureAdService azureAdService) {
	 	if (StringUtils.isNotBlank(azureAdService.getUsername()) && azureAdService.getTokenData() != null) {
			try {
		        AuthenticationContext authContext = (AuthenticationContext)azureAdService.getTokenData();
		 		log.info("Logout from Azure AD");
		 		authContext.getCache().removeAll();
		 		azureAdService.clearSession();
			} catch(Exception exc) {
				log.error("Could not logout from azure AD", exc);
			}
	 	}
	 }

	/**
	 * Must be forwarded from the activity's onActivityResult for ADAL to finish an interactive
	 * sign-in. The current auth service must be an AzureAdService, and nothing happens before
	 * login has stored a context.
	 */
	public void handleAuthResult(int requestCode, int resultCode, Intent data) {
		AuthSettings authSettings = AuthSettings.getInstance();
		AzureAdService azureAdService = (AzureAdService)authSettings.getCurrentService();
		Object tokenData = azureAdService.getTokenData();
		AuthenticationContext authContext = (AuthenticationContext)tokenData;
		if (authContext != null) {
			authContext.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Receives the outcome of the password dialog in guardWithPassword.
	 */
	public static interface PasswordCallback {
		void onAccepted();
		void onRejected();
	}

	/**
	 * The password argument is the target environment name, and nothing happens if it already
	 * equals the current one. When the internal password is already verified the app restarts at
	 * once without calling the callback; otherwise a dialog asks first. The callback may be null.
	 */
	public static void guardWithPassword(final Activity activity, final String password, final PasswordCallback callback) {
		if (!password.equals(AuthSettings.getInstance().getEnvironmentType().name())) {
			AuthSettings authSettings = AuthSettings.getInstance();
			if (authSettings.verifyInternalPassword()) {
				restartWithEnvironment(password);
			} else {
				LoginDialog.LoginListener listener = new LoginDialog.LoginListener() {
					@Override
					public void onConfirmed() {
						AuthSettings authSettings = AuthSettings.getInstance();
						if (authSettings.verifyInternalPassword()) {
							if (callback != null) {
								callback.onAccepted();
							}
							restartWithEnvironment(password);
						} else {
							AppContext context = AppContext.getInstance();
							String text = Localizer.getCommon().get("message.invalid.password");
							context.getMenu().showMessage(text);
							if (callback != null) {
								callback.onRejected();
							}
						}
					}
				};
				LoginDialog loginDialog = new LoginDialog(activity, listener, "");
				loginDialog.setContentView(ResourceIds.LayoutIds.loginDialog);
				loginDialog.show();
			}
		}
	}

    /**
     * The new environment is set before logoutBeforeEnvironmentChange runs and the simple UI
     * settings are cleared. exitApp comes last, after all settings have been changed.
     */
    public static void restartWithEnvironment(String name) {
      	AuthSettings authSettings = AuthSettings.getInstance();
        authSettings.setEnvironmentTypeByName(name);
        AppUtils.EnvironmentType environmentType = authSettings.getEnvironmentType();
        ILPInitializer.getInstance().logoutBeforeEnvironmentChange();
		ApplicationSettings appSettings = ApplicationSettings.getInstance();
		appSettings.clearSimpleUi();
    	String newEnv = environmentType.name();
    	log.info("Restarting app in 1s due to environment change to: " + newEnv);
		ch.miretec.ilp.android.base.AppUtils.exitApp();
	}
}
