/*
 * Connects an Android app to an S3 bucket through Cognito developer-authenticated credentials, and
 * moves files between local sync folders and bucket keys. markNoCloud hands in the Activity,
 * register resets per-session state, and authenticateUser builds one client configuration that is
 * shared by the identity provider, the caching credentials provider and the S3 client, then calls
 * refreshIdentity to set identified and the login map. uploadFile lists a folder into the shared
 * summaries cache, which isRemoteNewer, removeRemote and fetchDate search before they fall back to
 * a metadata request, and init empties it. User-data paths are encrypted on upload and decrypted
 * on download through the encrypter from AuthSettings. register must run before any transfer,
 * because s3Client, credentials and summaries are only set up from there.
 */
package ch.miretec.ilp.android.base.cloud;

import android.app.Activity;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.cloud.AmazonS3Sync;
import ch.miretec.ilp.base.cloud.CloudService;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.TextUtils;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.DeleteObjectsResult;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Path mapping (toRemotePath, toLocalPath, isUserDataPath) and the fields identified, identityId,
 * bucketName, pendingActions, developerProvider and userFolder come from AmazonS3Sync; this class
 * supplies the S3 and Cognito calls.
 */
public class S3CloudStorage extends AmazonS3Sync {

	private static Logger log = Logger.getLogger(S3CloudStorage.class);
	/**
	 * Guard for the single token-refresh retry: refreshOnTokenExpired sets it to true, and only a
	 * later failure that is not retried sets it back to false. After a successful retry, the next
	 * expired-token error is therefore logged rather than retried.
	 */
	private boolean tokenRefreshed = false;

	/**
	 * Object summaries collected by uploadFile and searched by exact key. Each listing is
	 * appended, so repeated listings of the same folder add duplicate entries; register replaces
	 * the list and init empties it.
	 */
	private List<S3ObjectSummary> summaries;
	private Activity activity;
	private CognitoCachingCredentialsProvider credentials;
	private CognitoIdentityProvider identityProvider;
	private AmazonS3Client s3Client;

	public S3CloudStorage() {
		// This is a JVM-wide system property, so S3 request signing uses version 4 for every S3
		// client in the process, not only this one.
		System.setProperty("com.amazonaws.services.s3.enableV4", "true");
	}

	@Override
	public boolean markNoCloud(Object mainClass) {
		if (mainClass instanceof Activity) {
			this.activity = (Activity) mainClass;
			return register();
		}
		log.error("UsingView is not from type Android Activity");
		return false;
	}

	public boolean register() {
		log.info("Register service implementation");
		// identified is cleared first, so a failed or skipped registration never leaves an earlier
		// session counted as identified.
		identified = false;
		// Both values feed the login map in refreshIdentity, and userFolder is also the user
		// agent, so without them nothing is built and no cache or pending map is created.
		if (developerProvider != null && this.userFolder != null) {
			pendingActions = new HashMap<String, Object>();
			summaries = new ArrayList<S3ObjectSummary>();
			return authenticateUser();
		}
		log.warn("Could not register service-implementation, licenseUsername and/or identityProviderName are empty!");
		return false;
	}

	/**
	 * Returns the identified flag as left by refreshIdentity; any exception while building the
	 * clients shows the link-failed message and returns false.
	 */
	private boolean authenticateUser() {
		try {
			identified = false;
			// Without stored credentials, nothing is rebuilt, so a previously built s3Client and
			// credentials provider stay in place.
			if(!AuthSettings.getInstance().hasCredentials()){
				log.warn("Could not get identityId and token due to user not logged in.");
				return false;
			}
			// One configuration with 5 retries, 10-second connect and socket timeouts and up to
			// 150 connections is passed to all three clients below.
			ClientConfiguration config = new ClientConfiguration();
			config.setUserAgent(userFolder);
			config.withMaxErrorRetry(5);
			config.withConnectionTimeout(10000);
			config.withSocketTimeout(10000);
			config.withMaxConnections(150);
			// The setting "ilp.host" points the cloud's hosts at another server, such as a stand-in on this machine
			String host = System.getProperty("ilp.host");
			// Only a value starting with "http:" switches the protocol; any other value of
			// ilp.host keeps the default protocol but is still used as the endpoint below.
			if (host != null && host.startsWith("http:"))
				config.setProtocol(Protocol.HTTP);
			
			// Account id and both regions come from the mandant registry, so the Cognito region
			// and the S3 region can differ.
			String accountId = AppContext.getInstance().getMandantRegistry().getValue("AMAZONS3_ACCOUNT_ID");
			Regions cognitoRegion = parseRegion(AppContext.getInstance().getMandantRegistry().getValue("AMAZON_COGNITO_REGION"));
			identityProvider = new CognitoIdentityProvider(activity, accountId, identityPoolId, config, cognitoRegion);
			
			log.info("Create credentials provider for region: " + cognitoRegion);
			credentials = new CognitoCachingCredentialsProvider(activity,identityProvider,cognitoRegion,config);
			Regions currentRegion = parseRegion(AppContext.getInstance().getMandantRegistry().getValue("AMAZON_S3_REGION"));
			String endpoint = host != null ? host : "s3.eu-central-1.amazonaws.com";
			// setEndpoint runs after setRegion, so requests go to the explicit host (ilp.host or
			// the fixed eu-central-1 endpoint) rather than to the host derived from the region.
			s3Client = new AmazonS3Client(credentials,config);
			s3Client.setRegion(Region.getRegion(currentRegion));
			s3Client.setEndpoint(endpoint);
			
			// If the network is not available, refreshIdentity returns at once, identified stays
			// false, and this method returns false without showing a message.
			refreshIdentity();
		} catch (Exception e) {
			AppContext.getInstance().getMenu().showMessage("message.cloud.linked.failed");
			log.error("Could not set authenticateUser, reason: " + e);
			return false;
		}
		return identified;
	}

	/**
	 * Works in two phases: it first fetches the Cognito identity id, then, only if that gave an
	 * id, installs the login map, refreshes the credentials and sets the app's cloud connection
	 * state. Without network access, neither the identified flag nor the connection state changes.
	 */
	public void refreshIdentity() {
		if(!SystemInfo.getInstance().isExternalAccessAllowed()){
			log.info("Could not call refresh on amazon s3 conntector, reason: Network not available");
			return;
		}
		
		try {
			log.info("Refresh Identity provider");
			identityProvider.refresh();
			identityId = credentials.getIdentityId();
			if(identityId != null){
				identified = true;
			} else {
				identified = false;
				log.error("Identity ID refresh not working, id is null");
			}
		} catch (Exception e) {
			// An exception here leaves identified unchanged, so a refresh triggered by an expired
			// token keeps the earlier true value and still goes on to the login step.
			log.warn("Could not refresh identity id, reason: " + e);
		}

		CloudService cloudService = AppContext.getInstance().getFolders();
		try {
			if(identified){
				// The login map carries two entries: the developer provider name mapped to
				// userFolder, and the Cognito identity key mapped to the token just refreshed on
				// identityProvider.
				Map<String, String> logins = new HashMap<String, String>();
				logins.put(developerProvider, userFolder);
				logins.put("cognito-identity.amazonaws.com", identityProvider.getToken());
				try {
					credentials.setLogins(logins);
					credentials.refresh();
					// Even with fresh credentials, the state is CONNECTED only when the cloud
					// service reports itself usable.
					if (cloudService.isUsable())
						cloudService.setState(CloudServiceType.ConnectionState.CLOUD_STATE_CONNECTED);
					else
						cloudService.setState(CloudServiceType.ConnectionState.CLOUD_STATE_DISCONNECTED);
				
				} catch (Exception e) {
					AppContext.getInstance().getMenu().showMessage("message.cloud.linked.failed");
					log.warn("Could not refresh identity id, reason: " + e);
				}
			} else 
				cloudService.setState(CloudServiceType.ConnectionState.CLOUD_STATE_DISCONNECTED);
			
		} catch (Exception e) {
			AppContext.getInstance().getMenu().showMessage("message.cloud.linked.failed");
			log.error("Could not set aws logins, reason: " + e);
		}
	}

	@Override
	public void clearIdentity() {
		try {
			super.clearIdentity();
			credentials.clear();
			credentials.clearCredentials();
		} catch (Exception e) {
			log.error("Could not set unlinkCloudService, reason: " + e);
		}
	}


	@Override
	public boolean uploadFile(String relativePath) {
		try {
			ListObjectsRequest request = new ListObjectsRequest();
			request.setBucketName(bucketName);
			String remoteFolder = toRemotePath(relativePath);
			// Append a trailing '/' if necessary for the prefix query parameter.
			if (!remoteFolder.endsWith("/")) 
				remoteFolder = remoteFolder.concat("/");
			
			request.setPrefix(remoteFolder);
			request.setDelimiter("/");
			
			ObjectListing list = s3Client.listObjects(request);
			if(list.getObjectSummaries().size() > 0 && summaries != null){
				log.info("List total "+list.getObjectSummaries().size()+ " S3 Objects, add to cloud cache map");
				summaries.addAll(list.getObjectSummaries());
			}
		} catch (Exception e) {
			log.warn(String.format(Locale.ENGLISH, "ListObjects for preparing cloud cache failed because of: " + e.getMessage()));			
			return false;
		}	
		return true;

	}
	

	@Override
	public boolean uploadFiles(List<String> relativePaths) {
		List<String> uploadList = new ArrayList<String>();
		
		try {
			if (relativePaths.size() == 0)
				return true;
			DesEncrypter encrypter =  AuthSettings.getInstance().createCloudEncrypter();

			for (String relativePath : relativePaths) {

				File file;
				String localFileStr;
				
				localFileStr = toLocalPath(relativePath);
				file = new File(localFileStr);
				
				boolean encryptionRequired = isUserDataPath(relativePath);
				
				File folder = file.getParentFile();
				// A failed mkdirs is only logged; the following getObject then fails and that file
				// is skipped by the inner catch.
				if(!folder.exists()){
					if(!folder.mkdirs()){
						log.warn(String.format(Locale.ENGLISH,	"Could not create folder: " + TextUtils.shortenUuid(folder.getAbsolutePath())));
					}
				}
				
				String remoteFile = toRemotePath(relativePath);
				GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, remoteFile);
				
				file = new File(localFileStr);
				// User-data files that already exist locally are never downloaded again, so local
				// edits to them are not overwritten.
				if(file.exists() && localFileStr.startsWith(SyncFolders.getUserDataFolder())){
					/* Skip download of existing user data files */
					continue;
				}
				
				/* Make download request */
				ObjectMetadata obj;
				try {
					obj = s3Client.getObject(getObjectRequest, file);
					uploadList.add(TextUtils.truncateUuid(relativePath));
					if(encryptionRequired){
						// The download is decrypted into a temporary file and copied back over the
						// downloaded file; the temporary file is deleted in every case.
						File encryptedFile = File.createTempFile("enc-", "");
						try {
							encrypter.decryptFile(file, encryptedFile);
							FileUtils.copyFile(encryptedFile,file);
						} finally {
							encryptedFile.delete();
						}
					} 
				} catch (Exception e) {
					log.warn(String.format(Locale.ENGLISH, "Error downloading "+ TextUtils.shortenUuid(getObjectRequest.getKey()) + ", reason: " + e.getMessage()));
					continue;
				}
				
				Date dateModified = obj.getLastModified();
				String localPath = toLocalPath(relativePath);
				File localdata = new File(localPath);
				Date localLastModified = new Date(localdata.lastModified());
				
				// Matching the local time to the remote last-modified time makes isRemoteNewer
				// return false for this file afterwards, since it requires the remote date to be
				// strictly after the local one.
				if (!localLastModified.equals(dateModified)) {
					log.debug("Setting new date " + dateModified + " for downloaded file " + TextUtils.shortenUuid(relativePath));
					localdata.setLastModified(dateModified.getTime());
				}
				
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not download pathFragments", e);
			return false;
		} finally{
			StringBuffer msg = new StringBuffer();
			if(uploadList.size() > 0){
				msg.append("{");
				for(String file : uploadList){
					msg.append(TextUtils.truncateUuid(file));
					msg.append("\n");
				}
				// Drops the trailing newline of the last entry before closing the brace; this runs
				// only when at least one file was recorded.
				msg.setLength(msg.length() - 1);
				msg.append("}");
				log.info("Downloaded total "+uploadList.size()+" files: "+msg.toString());
			}
		}
		return true;
	}

	@Override
	public Date getModifiedDate(List<String> relativePaths) {
		List<String> uploadList = new ArrayList<String>();
		File localFile = null;
		Date lastModified = null;

		try {
			DesEncrypter encrypter =  AuthSettings.getInstance().createCloudEncrypter();
			if (relativePaths.size() == 0)
				return null;

			for (String relativePath : relativePaths) {
				boolean isEncrypted = false;
				String markRelativePath = SyncFolders.markForUpload(relativePath);
				String remotePath = toRemotePath(relativePath);
				String localPath = toLocalPath(relativePath);
				
				// A user-data file that already exists remotely, whether found in the cache or by
				// a metadata request, is skipped and never overwritten. A non-404 service error
				// from removeRemote reaches the outer catch and ends the whole batch with null.
				if(localPath.startsWith(SyncFolders.getUserDataFolder())){
					boolean removed = removeRemote(relativePath);
					if(removed)
						continue;
				}
								
				localFile = new File(localPath);

				if (!localFile.exists()) {
					log.warn(String.format(Locale.ENGLISH, "Aborting upload: File does not exist locally: %s", localPath));
						continue;
				}
				
				isEncrypted = isUserDataPath(relativePath);
				try {
					File sourceFile;
					File encryptedFile;
					if(isEncrypted){
						// On an encryption failure, the temporary file is deleted and the
						// exception is rethrown to the catch at the end of this block, which logs
						// it and moves on to the next path.
						encryptedFile = File.createTempFile("enc-", "");
						try {
							encrypter.encryptFile(localFile, encryptedFile);
						} catch (Exception e) {
							encryptedFile.delete();
							throw e;
						}
						sourceFile = encryptedFile;
					} else {
						sourceFile = localFile;
						encryptedFile = null;
					}

					try {
						s3Client.putObject(bucketName, remotePath, sourceFile);
						
						uploadList.add(TextUtils.truncateUuid(relativePath));
						// A second request reads the object's server timestamp, since putObject is
						// not used for its result here.
						ObjectMetadata obj = s3Client.getObjectMetadata(bucketName, remotePath);
						if(obj != null && obj.getLastModified() != null)
							lastModified = obj.getLastModified();

					} catch (Exception e) {
						log.warn("Could not upload file with fragment from " + localPath + " to bucket " + bucketName + " with key " + TextUtils.shortenUuid(remotePath) + ", reason: " + e);
						// The failed upload is recorded under its marked path as false, and
						// flushPendingChanges at the end of the method handles it.
						pendingActions.put(markRelativePath, false);
						continue;
					} finally {
						// Runs even on the continue above, so the encrypted temporary copy never
						// outlives one iteration.
						if(isEncrypted)
							encryptedFile.delete();
					}
				} catch (Exception e) {
					log.warn("Could not upload file " + localPath + ", an error occured while encrypting ");
				}

				log.debug("---> Uploaded: " + TextUtils.shortenUuid(remotePath));
			}	

		} catch (Exception e) {
			log.error("Could no upload files, reason: " + e);
			return null;
			
		} finally{
			StringBuffer msg = new StringBuffer();
			if(uploadList.size() > 0){
				msg.append("{");
				for(String file : uploadList){
					msg.append(TextUtils.shortenUuid(file));
					msg.append("\n");
				}
				msg.setLength(msg.length() - 1);
				msg.append("}");
				log.info("Uploaded total "+uploadList.size()+" files: "+msg.toString());
			}
		}
		flushPendingChanges();
		return lastModified;
	}

	/** 
	 * Checks for remote file if lastModified time on remote is newer 
	 * than local lastModified time
	 *  
	 * @return boolean (true if yes)
	 */
	@Override
	public boolean isRemoteNewer(String relativePath) {
		String remotePath = toRemotePath(relativePath);
		S3ObjectSummary summary = sanitizeLastSegment(remotePath);	
		String localPath = toLocalPath(relativePath);
		File localFile = new File(localPath);
		if(!localFile.exists())
			return true;
		
		Date localDate = new Date(localFile.lastModified());

		if (summary == null) {
			try {
				GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucketName, remotePath);
				ObjectMetadata md = s3Client.getObjectMetadata(request);
				
				if (md != null)
					return md.getLastModified().after(localDate);
				return false;
				
			} catch (Exception e) {
				log.warn("Could not make get request for file " + localPath + ", reason: " + e.getMessage());
				return false;
			}
		}

		return summary.getLastModified().after(localDate);
	}

	@Override
	public boolean removeRemote(String relativePath) throws AmazonServiceException {
		String remotePath = toRemotePath(relativePath);
		S3ObjectSummary summary = sanitizeLastSegment(remotePath);
		
		if (summary != null)
			return true;
		
		remotePath = toRemotePath(relativePath);
		GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucketName, remotePath);
		ObjectMetadata obj = null;
		try {
			obj = s3Client.getObjectMetadata(request);
		
		} catch(AmazonServiceException e){
			if (e.getStatusCode() == 404)
				return false;
			
			log.warn(String.format(Locale.ENGLISH, "Cannot check if the file " + remotePath + " exists on remote because of " + e.getMessage()));
			throw e;
		}

		if (obj != null)
			return true;
		else
			return false;
	}
	
	@Override
	public Date fetchDate(String remotePath, boolean metaDataSummary) {
		Date lastModified = null;
		S3ObjectSummary summary = null;
		if(metaDataSummary)
			summary = sanitizeLastSegment(remotePath);
		else 
			summary = null;
		if (summary != null)
			return summary.getLastModified();
		
		GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucketName, remotePath);
		try {
			ObjectMetadata obj = s3Client.getObjectMetadata(request);
			if (obj != null) 
				lastModified = obj.getLastModified();
			
		} catch (Exception e) {
			log.warn(String.format(Locale.ENGLISH, "Cannot check if the file " + remotePath + " exists on remote because of " + e.getMessage()));
		}

		return lastModified;
	}

	@Override
	public List<String> listFileNames(String relativePath) {
		String remoteFolder = toRemotePath(relativePath);
		// Delegates to the inherited listFilesAll with false and the mapped remote folder.
		return listFilesAll(remoteFolder, false);
	}

	@Override
	public Map<String,Object> fetchMetadata(String relativeFilePath, boolean recursively) {
		Map<String,Object> metadata = new HashMap<String, Object>();
		
		String remoteFolder = toRemotePath(relativeFilePath);
		// Append a trailing '/' if necessary for the prefix query parameter.
		if (!remoteFolder.endsWith("/")) remoteFolder = remoteFolder.concat("/");
		
		ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(bucketName);
		request.setPrefix(remoteFolder);
		if(!recursively)
			request.setDelimiter("/");
		
		ObjectListing list = null;
		try {
			list = s3Client.listObjects(request);
		} catch (Exception e) {
			log.warn("Could not list objects, reason: " + e.getMessage());
			return metadata;
		} 
		
		for(S3ObjectSummary summary : list.getObjectSummaries()){
			Map<String,Object> meta = new HashMap<String, Object>();
			meta.put("size", summary.getSize());
			meta.put("dateModified", summary.getLastModified());
			// Inside the loop, but only the first pass appends the slash, because the variable
			// keeps the result.
			if(!relativeFilePath.endsWith("/"))
				relativeFilePath += "/";
			
			String cloudKey = summary.getKey().replace(remoteFolder, relativeFilePath);
			if(!summary.getKey().equals(remoteFolder))
				metadata.put(cloudKey, meta);
		}
		return metadata;
	}
	
	@Override 
	public List<String> listFiles(String relativePath, boolean recursive, DateTime sinceDate) {
		List<String> list = new ArrayList<String>();
		String remotePath = toRemotePath(relativePath);
		// Append a trailing '/' if necessary for the prefix query parameter.
		if (!remotePath.endsWith("/")) 
			remotePath = remotePath.concat("/");
		
		ListObjectsRequest request = new ListObjectsRequest();
		request.setBucketName(bucketName);
		request.setPrefix(remotePath);
		if(!recursive)
			request.setDelimiter("/");
		
		ObjectListing listing = null;
		try {
			listing = s3Client.listObjects(request);
			
		} catch (Exception e) {
			if(!refreshOnTokenExpired(e)){
				tokenRefreshed = false;
				log.warn("Could not list objects, reason: " + e);
				return list;
			} else {
				return listFiles(relativePath, recursive, sinceDate);
			}
		} 
		
		if(listing == null)
			return list;
		
		List<S3ObjectSummary> objectSummaries = listing.getObjectSummaries();
		for(S3ObjectSummary summary : objectSummaries){
			if(sinceDate == null || summary.getLastModified().after(new Date(sinceDate.getMillis()))){
				list.add(summary.getKey());
			}
		}
		return list;
	}

	@Override
	public boolean deleteRemoteFiles(List<String> remoteKeys) {
		int count = remoteKeys.size();
		if(count == 0)
			return true;
		
		List<DeleteObjectsRequest.KeyVersion> keyList = new ArrayList<DeleteObjectsRequest.KeyVersion>();
		
		DeleteObjectsResult res = null;
		
		List<String> failedList = new ArrayList<String>();
		for(String key : remoteKeys){
			// failedList starts with every key, and keys reported as deleted are removed from it,
			// so what remains is exactly the set to report.
			failedList.add(key);
			keyList.add(new DeleteObjectsRequest.KeyVersion(key));
		}
		
		boolean refresh = true;
		DeleteObjectsRequest multiObjectDeleteRequest = new DeleteObjectsRequest(bucketName);
		multiObjectDeleteRequest.setKeys(keyList);
		try {
			res = s3Client.deleteObjects(multiObjectDeleteRequest); 
			
		} catch (Exception e) {
			if(!refreshOnTokenExpired(e)){
				tokenRefreshed = false;
				log.warn("Could not delete all files, reason: " + e.getMessage());
				return false;
			} else {
				return deleteRemoteFiles(remoteKeys);
			}
		} 
		
		if(res.getDeletedObjects().size() != count){
			for (DeleteObjectsResult.DeletedObject deleted : res.getDeletedObjects()) {
			    failedList.remove(deleted.getKey());
			}
		
			StringBuffer msg = new StringBuffer();
			for(String key : failedList){
				msg.append(key);
				msg.append("\n");
			}
			log.warn("Could not delete following files: " + msg.toString());
			return false;
		}
		
		return refresh;
	}

	@Override
	public boolean uploadFiles(List<File> localFiles, List<String> remoteKeys) {
		
		if(localFiles.size() != remoteKeys.size()){
			log.warn("Could not upload files, number of local files doesn't match with number of remote files");
			return false;
		}

		List<String> uploadList = new ArrayList<String>();
		File localFile = null;
		try {
			if (localFiles.size() == 0)
				return true;

			for (int i=0; i<localFiles.size(); i++) {
				
				localFile = localFiles.get(i);
				String remoteFile = remoteKeys.get(i);
				if (!localFile.exists()) {
					log.warn(String.format(Locale.ENGLISH, "Aborting upload: File does not exist locally: %s", localFile));
					return false;
				}
				
				try {
					s3Client.putObject(bucketName, remoteFile, localFile);
					
					uploadList.add(TextUtils.truncateUuid(remoteFile));
				} catch (Exception e) {
					if(!refreshOnTokenExpired(e)){
						tokenRefreshed = false;
						log.warn("Could not upload file in list from " + localFile + " to bucket " + bucketName + " with key " + TextUtils.shortenUuid(remoteFile) + ", reason: " + e);
						continue;
					} else {
						// Stepping the index back makes the loop retry the same file once after
						// the token refresh.
						i--;
						continue;
					}
					
				} 
				log.debug("---> Uploaded: " + TextUtils.shortenUuid(remoteFile));
			}	

		} catch (Exception e) {
			log.error("Could no upload files, reason: " + e);
			return false;
			
		} finally{
			StringBuffer msg = new StringBuffer();
			if(uploadList.size() > 0){
				msg.append("{");
				for(String file : uploadList){
					msg.append(TextUtils.truncateUuid(file));
					msg.append("\n");
				}
				msg.setLength(msg.length() - 1);
				msg.append("}");
				log.info("Uploaded total "+uploadList.size()+" files: "+msg.toString());
			}
		}
		flushPendingChanges();
		return true;
	}

	@Override
	public List<File> fetchFiles(List<String> remoteFiles, List<File> localFiles) {
		
		List<File> downloadedList = new ArrayList<File>();
		Map<String,File> uploadList = new HashMap<String,File>();
		
		if(remoteFiles.size() != localFiles.size()){
			log.error("Could not download files. Number of remote files doesn't match number of local files.");
			return downloadedList;
		}
		
		try {
			if (remoteFiles.size() == 0) {
				return downloadedList;
			}
			
			for (int i=0; i<remoteFiles.size(); i++) {
				
				String remoteFragmentStr = remoteFiles.get(i);
				File localFile = localFiles.get(i);
				
				/* Request object remote */
				GetObjectRequest getObjectRequest = new GetObjectRequest(bucketName, remoteFragmentStr);
				try {
					s3Client.getObject(getObjectRequest, localFile);
					downloadedList.add(localFile);
					// Keyed by remote key for the log only, so a repeated key appears once in the
					// summary even if it was downloaded twice.
					uploadList.put(remoteFragmentStr,localFile);
					
				} catch (Exception e) {
					if(!refreshOnTokenExpired(e)){
						tokenRefreshed = false;
						log.warn(String.format(Locale.ENGLISH, "Error downloading "+ TextUtils.shortenUuid(getObjectRequest.getKey()) + ", reason: " + e));
						continue;
					} else {
						// Steps back so the same key is fetched again after the one permitted
						// token refresh.
						i--;
						continue;
					}
				} 
			}
		} catch (Exception e) {
			ErrorLog.logException("Could not download files ", e);
			return downloadedList;
		} finally {
			StringBuffer msg = new StringBuffer();
			if(uploadList.size() > 0){
				msg.append("{");
				for(String key : uploadList.keySet()){
					msg.append("From: ");
					msg.append(TextUtils.truncateUuid(key));
					msg.append(" | To: "+uploadList.get(key).getAbsolutePath());
					msg.append("\n");
				}
				msg.setLength(msg.length() - 1);
				msg.append("}");
				log.info("Downloaded total "+uploadList.size()+" files: "+msg.toString());
			}
		}
		return downloadedList;
	}

	@Override
	public void init() {
		summaries.clear();
	}
	
	/**
	 * Linear search for an exact key match, returning the first matching summary, so duplicate
	 * entries from repeated listings are harmless for the result.
	 */
	private S3ObjectSummary sanitizeLastSegment(String lastSegment) {
		for (S3ObjectSummary summary : summaries) {
			if (summary.getKey().equals(lastSegment))
				return summary;
		}
		return null;
	}
	
	/**
	 * Recognizes an expired token only by this message text. It triggers refreshIdentity and
	 * returns true once, telling the caller to retry; when tokenRefreshed is already set, it
	 * returns false without refreshing.
	 */
	private boolean refreshOnTokenExpired(Exception e){
		if(e.getMessage().contains("The provided token has expired.")){
			if(!tokenRefreshed){
				log.warn("Token expired when attempting communicate with S3, trying refresh");
				refreshIdentity();
				tokenRefreshed = true;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Is connected if token can be refeshed
	 */
	@Override
	public boolean isConnected() {		
		Date dateExp = null;
		if(credentials != null)
			dateExp = credentials.getSessionCredentitalsExpiration();
		
		if(DateHelper.isNotBefore(new Date(), dateExp)){
			log.info("aws token is expired, try to refresh token.");
			boolean connected = authenticateUser();
			if(!connected){
				log.warn("Could not get aws token");
				return false;
			}
		} 	
		return true; 
	}

	@Override
	public boolean isEnabled() {
		return true;
	}	

}
