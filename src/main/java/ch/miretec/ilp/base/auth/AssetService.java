/*
 * Requests file information, download tokens and download URLs from an asset server for a user
 * signed in through an AuthenticationService, and downloads files with FileDownloader. Each
 * request logs in first through the inherited login or loginInternally, then posts form or JSON
 * data to serverUrl plus an endpoint ("ping", "fileinfo", "token"), passing the service's current
 * valid token. buildDownloadUrl reduces a reference to a server-relative path, gets an access
 * token through getFileAccessToken (with one retry after a fresh login) and appends it as the "t"
 * query parameter. Download failures are kept in the error field until clearError, and configure
 * must run before any request because every endpoint URL starts with serverUrl.
 */
package ch.miretec.ilp.base.auth;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.auth.LicenseFactory.LicenseState;
import ch.miretec.ilp.base.license.FileDownload;
import ch.miretec.ilp.base.license.FileList;
import ch.miretec.ilp.base.browser.FileInfo;
import ch.miretec.ilp.base.browser.ServerError;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileDownloader;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service which allows to access assets (including resources) on server
 * (as logged in user)
 */
public class AssetService extends LicenseServiceClient {

	private static Logger logger = Logger.getLogger(AssetService.class);
	private String serverUrl;
	/**
	 * Last download failure recorded by doDownloadFile; a later successful download does not reset
	 * it, only setError or clearError change it.
	 */
	private ServerError error;
	/**
	 * Marker that can appear in file references; the path helpers below strip it before a path is
	 * sent to the server.
	 */
	private final String assetServerPlaceholder = "{assetServer}";

	public void configure(String appId, String secret, String gateway, 
			String serverUrl, String authenticationServiceId, String deviceManagementUrl) {

		// The inherited client is configured first, then the asset server base URL is stored for
		// building every endpoint URL.
		super.configure(appId, secret, gateway, authenticationServiceId);
		setServerUrl(serverUrl);
	}
	
	/**
	 * Ping GRAND server to test connectivitiy
	 * @return Has ping succeeded?
	 */
	public boolean ping(AuthenticationService authService) {

		// Any exception, including one from getValidToken or the post, is logged and turned into
		// false; a post that completes counts as success whatever its response contains.
		try {
			
			final float timeout = 6.0F;
			String url = String.format("%s/%s", getServerUrl(), "ping");
			
			postForm(url, null, timeout, authService.getValidToken());
			return true;
		} catch (Exception e) {
			ErrorLog.logException("Error in AssetSevice ping", e);
			return false;
		}
	}	
	
	/**
	 * Get information about file in given path on server
	 * @param file
	 * @param authService Authentication service
	 * @return File info
	 */
	public List<FileInfo> getFileInfo(String file, AuthenticationService authService) {

		// Reuses the batch request, so the result is empty when login fails and null when an
		// exception occurs.
		List<String> files = new ArrayList<String>();
		files.add(file);
		
		return getFileInfos(files, authService);
	}

	/**
	 * Get information about files in given paths
	 * @param files Paths of files
	 * @param authService Authentication service
	 * @return List of file information objects
	 */
	public List<FileInfo> getFileInfos(List<String> files, AuthenticationService authService) {
		
		try {
		
			// Login failure gives an empty list, while an exception below gives null, so callers
			// must handle both.
			if (!loginInternally(authService)) {
				logger.warn(String.format("Could not login user: %s for accessTokenForFile", authService.getUsername()));
				return new ArrayList<FileInfo>();
			}
			
			Map<String, Object> params = new HashMap<String, Object>();
			// The path list becomes a JSON array under "Files" when the map is turned into a
			// JSONObject.
			params.put("Files", files);
			
			final JSONObject payload = new JSONObject(params);
			String url = String.format("%s/%s", getServerUrl(), "fileinfo");
			final float timeout = 6.0F;
			
			JSONObject result = postJson(url, payload, timeout, authService.getValidToken());
			return parseFileInfos(result);
			
		} catch(Exception e) {
			logger.error("Could not get file infos", e);
		}
		return null;
	}

	/**
	 * Create access token for given file using given username and password
	 * @param file File path
	 * @param deviceId License code sent with the request
	 * @param appId App identifier (catalog)
	 * @param username Username
	 * @param password Password
	 * @param authService Authentication service
	 * @return File download information or null
	 */
	public FileDownload getFileAccessToken(String file, String deviceId, String appId, String username, String password, AuthenticationService authService) {
		
		try {
			
			// The password may be a license code: buildDownloadUrl passes the stored license code
			// here.
			if (!login(username, password, authService)) {
				logger.warn(String.format("Could not login user: %s for accessTokenForFile", username));
				return null;
			}
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("file", TextUtils.urlDecode(file));
			// device_id carries the inherited authServiceId, while the deviceId argument is sent
			// as license_code.
			params.put("device_id", authServiceId);
			// Blank or null optional values are left out of the request entirely.
			if (StringUtils.isNotBlank(deviceId)) {
				params.put("license_code", deviceId);
			}
			if (StringUtils.isNotBlank(appId)) {
				params.put("ProductSKU", appId);
			}
			
			String url = String.format("%s/%s", getServerUrl(), "token");
			final float timeout = 6.0F;
			
			JSONObject result = postForm(url, params, timeout, authService.getValidToken());
			FileList fileList = new FileList(result);
			FileDownload info = null;
			
			// Two checks must pass: the response meta must report success, then the first returned
			// file must too; later files in the list are never examined.
			if (fileList.getMeta().getStatus() == LicenseState.kLicenseStateSuccess.getCode()) {

				if (fileList.getFiles() != null && fileList.getFiles().size() > 0) {
					info = fileList.getFiles().get(0);
				}
				if (info != null) {
					if (LicenseState.fromCode((int)info.getStatus()) == LicenseState.kLicenseStateSuccess) {
						return info;
					}
					
					logger.warn(String.format(Locale.ENGLISH, "Could not fetch an assetToken for file: %s. Reason: %s", file, LicenseState.fromCode((int)info.getStatus())));
					return null;
				}
			}

			// Reached when the meta status is not success, or when it is success but no file came
			// back.
			logger.warn(String.format(Locale.ENGLISH, "Could not fetch an assetToken for file: %s. Reason: %s", file, fileList.getMeta().getStatus()));
			
		} catch (Exception e) {

			logger.error("Could not get an asset token for file: " + file, e);
		}
		
		return null;
	}
	
	/**
	 * Create access tokens for given files using given username and password
	 * @param files File paths
	 * @param deviceId License code sent with the request
	 * @param appId App identifier (catalog)
	 * @param username Username
	 * @param password Password
	 * @param authService Authentication service
	 * @return File list
	 */
	public FileList getFileAccessTokens(List<String> files, String deviceId, String appId, String username, String password, AuthenticationService authService) {
		
		try {
			
			if (!login(username, password, authService)) {
				logger.warn(String.format("Could not login user: %s for accessTokesForFiles", username));
				return null;
			}
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("device_id", authServiceId);
			// Emptiness is tested with length() here, so a null deviceId or appId throws and ends
			// in the communication-error FileList below.
			if (deviceId.length() > 0) {
				params.put("license_code", deviceId);
			}
			if (appId.length() > 0) {
				params.put("ProductSKU", appId);
			}
			
			List<Map<String, Object>> fileParams = new ArrayList<Map<String, Object>>();
			// Each path is sent as its own {"file": path} object inside the "files" array, after
			// cutting at the placeholder.
			for (String file : files) {
				String relativeFile = TextUtils.substringAfterOrDefault(file, assetServerPlaceholder, file);
				Map<String, Object> aFile = new HashMap<String, Object>();
				aFile.put("file", relativeFile);
				fileParams.add(aFile);
			}
			params.put("files", fileParams);
			final JSONObject payload = new JSONObject(params);
			
			String url = String.format("%s/%s", getServerUrl(), "token");
			// Uses a timeout of 30 instead of the 6 used for single requests, since many files are
			// requested at once.
			final JSONObject result = postJson(url, payload, 30.0F, authService.getValidToken());
			// After a successful login this never returns null: a null response or an exception
			// becomes a FileList carrying kLicenseStateCommunicationError.
			if (result != null) {					
				return new FileList(result);
			} else {
				return new FileList(buildStatusResponse(LicenseState.kLicenseStateCommunicationError, null));
			}
			
		} catch (Exception e) {

			logger.error("Could not get asset tokens", e); 
			return new FileList(buildErrorResponse(e, LicenseState.kLicenseStateCommunicationError));
		}
		
	}
		
	
	public String buildRelativePath(String file) {

		final String fileWithoutServer = TextUtils.substringAfterOrDefault(file, assetServerPlaceholder, file);
		// Cutting at serverUrl is tried on the original reference, with the placeholder-stripped
		// version as fallback, so an absolute URL on this server is handled before the
		// placeholder.
		String relativePath = TextUtils.substringAfterOrDefault(file, getServerUrl(), fileWithoutServer); // with absolute path
		relativePath = TextUtils.substringBefore(relativePath, "?");
		// Guarantees a leading slash, e.g. a remaining "docs/a.pdf" becomes "/docs/a.pdf".
		if (!relativePath.startsWith("/")) {
			relativePath = "/" + relativePath;
		}
		return relativePath;
	}
	
	/**
	 * Returns null when no access token can be obtained or the URL cannot be built; exceptions are
	 * logged, not thrown.
	 */
	public URL buildDownloadUrl(String file, String deviceId, String username, String appId, AuthenticationService authService) {
		
		URL urlForFile = null;
		
		try {
			String  relativePath = file;
			
			// Only references starting with "http" are cut at serverUrl; the placeholder and the
			// query are then removed as in buildRelativePath.
			if (file.startsWith("http")) {
				relativePath = TextUtils.substringAfterOrDefault(relativePath, getServerUrl(), file);
			}
			relativePath = TextUtils.substringAfterOrDefault(relativePath, assetServerPlaceholder, relativePath);
			relativePath = TextUtils.substringBefore(relativePath, "?");
			
			if (!relativePath.startsWith("/")) {
				relativePath = "/" + relativePath;
			}
			
			// The stored license code serves as the password for both login attempts below.
			String licenseCode = authService.getLicenseCode();
			// A mismatching username is only logged; the token request still uses the given
			// username.
			if (StringUtils.isNotEmpty(username) && !username.equals(authService.getUsername())) {
				logger.warn("Potential error on username, not the same: " + username + ", " + authService.getUsername());
			}

			FileDownload info = getFileAccessToken(relativePath, deviceId, appId, username, licenseCode, authService);
			String accessToken = null;
			if (info != null && StringUtils.isNotEmpty(info.getAccessToken())) {
				accessToken = info.getAccessToken();
			} else {
				logger.warn(String.format("Could not get an accessToken for download of %s. File might not exist on server.", relativePath));
				
				// One retry: a fresh login followed by a second token request; if that also fails
				// the method returns null.
				if (!login(username, licenseCode, authService)) {
					logger.warn(String.format("Could not login user: %s for buildAssetServerURLFromLocalURLString", username));
					return null;
				}
				
				info = getFileAccessToken(relativePath, deviceId, appId, username, licenseCode, authService);
				if (info != null && StringUtils.isNotEmpty(info.getAccessToken())) {
					accessToken = info.getAccessToken();
				} else {
					// still not working
					logger.error("Refetching not working");
					return null;
				}
			}
			
			// Uses the field directly; with serverUrl S, path "/a.pdf" and token T the result is S
			// + "/a.pdf?t=" + T.
			String assetServerURLString = String.format(Locale.ENGLISH, "%s%s?t=%s", serverUrl, relativePath, accessToken);
			urlForFile = new URL(assetServerURLString);
 
		} catch (Exception e) {
			logger.warn("Could not create asset server url, reason: " + e);
		}
		return urlForFile;
	}
	
	/**
	 * Parse result from file info service
	 * @param result Parsed result
	 * @return File list
	 */
	public List<FileInfo> parseFileInfos(JSONObject result) {

		// Never returns null: a null result gives an empty list, and a parse failure keeps the
		// entries gathered before it.
		List<FileInfo> files = new ArrayList<FileInfo>();
		if (result == null) {
			return files;
		}
		
		int errors = 0;
		
		try {
			// getJSONArray throws when "FileInfo" is missing, and the catch below then returns the
			// empty list.
			final JSONArray entities = result.getJSONArray("FileInfo");
			if (entities != null) {
				for (int i = 0; i < entities.length(); i++) {
					final JSONObject anEntity = entities.getJSONObject(i);
					final String resourcetype = anEntity.optString("resourcetype");
					
					// Only entries with status 200 count; a directory adds each entry of its
					// "files" array, a file adds itself, other types are skipped. A missing status
					// throws and stops the loop, dropping the remaining entries.
					if ("dir".equals(resourcetype) && anEntity.getInt("status") == 200) { 
						final JSONArray filesInDir = anEntity.optJSONArray("files");
						if (filesInDir != null) {
							for (int ii = 0; ii < filesInDir.length(); ii++) {
								errors += parseFileInfo(filesInDir.getJSONObject(ii), files);
							}
						}						
					}
					if ("file".equals(resourcetype) && anEntity.getInt("status") == 200) { 						
						errors += parseFileInfo(anEntity, files);
					}
				}
			}
		} catch (Exception e) {
			logger.warn("Could not get file infos from JSON response, reason: " + e);
		}
		
		// errors counts entries reported by parseFileInfo as having no path; exceptions inside it
		// are logged there and not counted.
		if (errors > 0) {
			logger.warn(String.format(Locale.ENGLISH, "Got %d errors while receiving filesInfo", errors));
		}
		return files;
	}
	
	/**
	 * Parse file info
	 * @param file File
	 * @param result Result list
	 * @return Errors
	 */
	public int parseFileInfo(JSONObject file, List<FileInfo> result) {
		
		int errors = 0;
		
		try {
			
			String filename = "";
			
			// getString throws when "path" is absent, and the catch below then skips the entry
			// without counting an error.
			final String path = file.getString("path");
			if (path != null) {
				filename = (new File(path)).getName();
			} else {
				logger.error(String.format(Locale.ENGLISH, "Could not get filename of element %d in fileInfo service. Possibly contains Umlaut", result.size() + 1));
				errors++;
			}
			
			// contentlength is required; a missing value throws and the entry is skipped.
			int contentLength = file.getInt("contentlength");
			// id and displayName fall back to the file name when absent or JSON null; a blank id
			// also falls back below.
			String id = file.isNull("id") ? filename : file.getString("id");
			String displayName = file.isNull("displayname") ? filename : file.getString("displayname");
			String contentType = file.optString("contenttype");
			
			if (StringUtils.isBlank(id)) {
				id = filename;
			}
			// Without a content type, NumberParser.getMimeType derives one from the file name.
			if (StringUtils.isEmpty(contentType)) {
				contentType = NumberParser.getMimeType(filename);
			}
			
			final String lastModifiedString = file.optString("lastmodified");
			final Date lastModified = lastModifiedString != null ? NumberParser.parseDate(lastModifiedString) : null;

			// Entries with an empty file name or id are dropped without adding an error.
			if (filename.length() > 0 && id.length() > 0) {
				result.add(FileInfo.create(filename, id, displayName, contentType, Long.valueOf(contentLength), lastModified));
			}
			
		} catch(Exception e) {
			logger.warn("Could not handle file result, reason: " + e);
		}
		
		return errors;
	}
	
	public void downloadFile(final URL assetServerURL, final String destPath, UiListener uiListener, int timeoutInMs, DesEncrypter decrypter) {
		doDownloadFile(assetServerURL, destPath, uiListener, timeoutInMs, decrypter);
	}
	
	/**
	 * Download a file from AssetServer
	 * @param url Asset server url
	 * @param destinationPath Destination path
	 * @param uiListener UI update listener
	 */
	public void doDownloadFile(final URL url, final String destinationPath, UiListener uiListener, int timeoutInMs, DesEncrypter decrypter) {
		
		// Query-free copy of the URL used only in log and error messages, so the access token in
		// "t" stays out of them.
		URL cleanUrl = null;
		
		try {
			cleanUrl = new URL(TextUtils.urlWithoutQuery(url));
		} catch (MalformedURLException e) {
			logger.error("Could not grab file from url " + url + ", reason: " + e);
		}
		logger.debug("Downloading file: " + cleanUrl);
		
		try {
			
			FileDownloader downloader = new FileDownloader(decrypter);
			// The full URL, including its token, is what gets downloaded.
			boolean success = downloader.download(url, destinationPath, uiListener, timeoutInMs);
			
			// A reported failure sets a ServerError with the localized not-found message and keeps
			// the destination file; only an exception deletes it below.
			if (!success) {
				logger.warn("Could not download file: " + cleanUrl + ". Error code: " + downloader.getStatusCode() + ". Message: " + downloader.getStatusMessage());
				
				Map<String, String> userInfo = new HashMap<String, String>();
				userInfo.put("localizedDescription", Localizer.getCommon().get("message.asset.resourceNotFound"));
				setError(new ServerError("AssetClient", 1, userInfo));
			}
			
		} catch (Exception e) {
			String msg = String.format(Locale.ENGLISH, "Can't downloadFile with HttpDownloadUtility. FilePath: %s, destinationPath: %s. Excepion: %s", TextUtils.stripQuery(cleanUrl.getPath()), destinationPath, TextUtils.stripQuery(e.getMessage()));
			logger.error(msg);
			Map<String, String> userInfo = new HashMap<String, String>();
			userInfo.put("localizedDescription", TextUtils.stripQuery(e.getLocalizedMessage()));
			setError(new ServerError("AssetClient", 1, userInfo));
			
			FileHelper.deleteFile(destinationPath);
		}
		
		// Runs after success and failure alike, resetting the listener to the loading label and
		// zero progress.
		if (uiListener != null) {
			uiListener.showMessage(Localizer.getCommon().get("label.progress.loading"));
			uiListener.setProgress(0.0F);
		}
	}
	
	/**
	 * Stays true after a failure until clearError is called, because successful downloads leave
	 * error untouched.
	 */
	public boolean hasError() {
		return getError() != null;
	}
	
	public ServerError getError() {
		return error;
	}

	public void setError(ServerError error) {
		this.error = error;
	}

	public void clearError() {
		this.error = null;
	}
	
	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

}
