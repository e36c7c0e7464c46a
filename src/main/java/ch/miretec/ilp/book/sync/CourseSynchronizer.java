package ch.miretec.ilp.book.sync;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.browser.SystemInfo;
import ch.miretec.ilp.base.cloud.CloudService;
import ch.miretec.ilp.base.cloud.CloudServiceType;
import ch.miretec.ilp.base.cloud.RemotePaths;
import ch.miretec.ilp.base.cloud.SharingService;
import ch.miretec.ilp.base.cloud.SyncFolders;
import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.export.AnswerSynchExporter;
import ch.miretec.ilp.book.export.NoteExporter;
import ch.miretec.ilp.book.export.TopicExporter;
import ch.miretec.ilp.book.export.UserTopicExporter;
import ch.miretec.ilp.book.importer2.AnswerSync;
import ch.miretec.ilp.book.importer2.ExerciseImporter;
import ch.miretec.ilp.book.importer2.IssueSyncBase;
import ch.miretec.ilp.book.importer2.NoteImporter;
import ch.miretec.ilp.book.importer2.TopicAttributeImporter;
import ch.miretec.ilp.book.importer2.UserTopicImporter;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTransientIssueDef;

import com.j256.ormlite.dao.CloseableIterator;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class CourseSynchronizer {
    
    private static Logger logger = Logger.getLogger(CourseSynchronizer.class);

    /**
     * Each kind is a file base name, "<issue path>/<kind>.xml", used both locally and on the
     * cloud. Answer files use the group content type instead.
     */
    public static String userTopicsKind = "userTopics";
    public static String topicAttributesKind = "topicAttributes";
    public static String noteSummariesKind = "note_summaries";
    public static String noteSidenotesKind = "note_sidenotes";
    public static String noteMarkersKind = "note_markers";
    public static String noteImagesKind = "note_images";
    public static String noteEditableKind = "note_editable";
    
    static CourseSynchronizer instance = null;
    
    private Set<ILPCourseDef> coursesInProgress = new HashSet<ILPCourseDef>();
    private boolean synchronizingAll = false;
    
    public static CourseSynchronizer getInstance() {
        if (instance == null) {
            // Created on the first call and kept from then on.
            instance = new CourseSynchronizer();
        }
        return instance;
    }
    
    /**
     * Synchronize all issues in all courses currently used by the user.
     * 
     * @param sync true means no background thread is used.
     * @param waitUntilDone true means waiting while another full synchronization is running.
     */
    public void synchronizeAll(final boolean sync, final boolean waitUntilDone) {
        if (BookSession.getInstance().isReadOnly() == true) {
            logger.info("Synchronization disabled while eTest is active.");
            return;
        }
        if (sync == true) {
            // With sync true this runs on the calling thread; otherwise it runs on a new thread
            // and the caller returns at once.
            synchronizeAllCourses(waitUntilDone);
        } else {
            new Thread(new Runnable() {

                public void run() {
                    synchronizeAllCourses(waitUntilDone);
                }
                
            }).start();
        }
    }
    protected void synchronizeAllCourses(boolean waitUntilDone) {
        // Only a single full sync round is allowed, others are ignored.
        synchronized (coursesInProgress) {
			// A second caller either polls every 100 ms until the running full sync clears the
			// flag, or warns and leaves. An interrupt is swallowed and polling goes on. The
			// monitor of coursesInProgress is held while sleeping, so other callers block on it.
			while (this.synchronizingAll == true) {
				if (waitUntilDone == true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						
					}
				} else {
			        logger.warn("Synchronizing all courses currently in progress, skipping");
					AppContext.getInstance().getMenu().showWarning("message.cloud.synch.running");
			        return;					
				}
			}
			this.synchronizingAll = true;
		}

        try {

			// Set here and cleared in the finally block, so the flag is reset on every exit from
			// this try, including a Throwable.
			this.synchronizingAll = true;
			logger.info("Synchronizing all courses");

	        Date startTime = new Date();
	        BookRepository dao = BookRepository.getInstance();
	        if (getStorage() != null) {
		        if ( (getStorage().isUsable() == false) || (getStorage().isLinked() == false) ) {
	                // This is only a warning and the run goes on. synchronizeIssueList marks each
	                // issue deferred while the storage is unusable or unlinked.
	                logger.warn("Could not synchronize all courses, cloud service is not available. Setting issues to deferred");
		        }
	        }
	        try {
	            List<ILPCourseDef> courses = dao.findCourses();
	            ILPCourseDef currentCourse = BookSession.getInstance().getCourse();
	            if (currentCourse != null) {
	            	// Removing before inserting at 0 keeps the current course from being synced
	            	// twice. The remove relies on ILPCourseDef.equals.
	            	courses.remove(currentCourse);
	            	// make sure the current course is synched as first course.
	            	courses.add(0, currentCourse);
	            }
	            for (ILPCourseDef course : courses) {
                    // Each course runs synchronously, so the deferred-issue count below sees the
                    // result of every course. A course already being synced elsewhere is skipped
                    // by synchronizeCourse.
                    synchronizeCourse(course, true);
	            }
	            
	            // Verify success of full sync.
	            List<ILPIssueDef> issuesMarkedForDeferredSync = BookRepository.getInstance().getDeferredSyncIssues();

	            int deferredIssueCount = issuesMarkedForDeferredSync.size();
	            // The last full sync date is recorded only when no issue is left deferred.
	            if (deferredIssueCount > 0) {
	                logger.warn(String.format("Could not synchronizing data of all courses (took %s, set %d issues deferred", 
	                        NumberParser.formatElapsed(startTime), deferredIssueCount));
	            } else {
	                logger.info(String.format("Finished synchronizing data of all courses, that took %s", 
	                        NumberParser.formatElapsed(startTime)));
	                AuthSettings.getInstance().setLastFullSyncDate(new Date());
	                // a full synchronisation is the last synchronisation too (the cloud page shows both)
	                AuthSettings.getInstance().setLastPartialSyncDate(new Date());
	            }

	            finishSynchronization(issuesMarkedForDeferredSync);
	            
	            
	        } catch (Throwable ex) {
	        	
	            ErrorLog.logException("Could not synchronize all courses", ex);
	            String serviceName = AuthSettings.getInstance().getLinkedCloudService().getDisplayName();
	            AppContext.getInstance().getMenu().showNotice("message.synchronize.failed", serviceName);
	            
	        }

		} finally {

			this.synchronizingAll = false;
			
		}
        
    }
    
    public boolean isSynchronizingAll() {
    	return this.synchronizingAll;
    }
	
	public void synchronizeCourse(final ILPCourseDef def, final boolean sync) {
		if (isCourseInProgress(def)) {
			logger.warn("Synchronization currently in progress, skipping: " + def.getCourseId());
			return;
		}
        if (sync == true) {
        	
            synchronizeCourseData(def);
        
        } else {
        	
            new Thread(new Runnable() {
                public void run() {
                    synchronizeCourseData(def);
                }
                
			}).start();
            
        }
    }		
    
    /**
     * Synchronize data for a course in a cloud service.
     *   
     * @param def
     */
    protected void synchronizeCourseData(ILPCourseDef def) {
        boolean claimed = false;
    	
        try {
	        // Returns before the course is claimed.
	        if (def.getIssues() == null) return; // Something wrong.
			
	        // This check is the one that claims the course. The check in synchronizeCourse runs
	        // before a background thread starts and does not hold the claim.
	        if (markCourseInProgress(def) == false) {
				logger.warn("Synchronization currently in progress, skipping: " + def.getCourseId());
				return;
			}
	        claimed = true;
	
	        // List of all remote files for this course
	        List<String> remoteCourseFiles = null;
	        
	        logger.info("Synchronizing course: " + def.getCourseId());
	        
	        // Verify if there are any files added on the remote site
	        if (AppContext.getInstance().getFolders().isConnected() == true) {
	            
	            String synchCloudFolderPath = getCoursePath(def);
	            // Check if any files are on the cloud and not yet imported in OBE. (timestamp of file > initial touchDate from server)
		        DateTime lastSync = BookRepository.getInstance().getLastSyncDate(def);
				DateTime lastSyncForUpdate = BookRepository.getInstance().getLastSyncDateForUpdate(def);
				DateTime lastTouchDate = BookRepository.getInstance().getTouchDate(def);
	            
				// Missing dates default to DateTime(0L), so lastSync is never null after this line.
				if (lastSync == null) lastSync = new DateTime(0L);
				if (lastSyncForUpdate == null) lastSyncForUpdate = new DateTime(0L);
				
				remoteCourseFiles = getStorage().listFiles(synchCloudFolderPath, true, lastSyncForUpdate);
				
				boolean noRemoteChanges = remoteCourseFiles.size() == 0 ? true : false;
	            // With no touch date the course counts as synced; otherwise lastSync must be
	            // strictly after the touch date.
	            boolean alreadySynced = lastSync != null && ( (lastTouchDate == null) || (lastSync.toDate().after(lastTouchDate.toDate())) ) ? true : false;
	            // The course is skipped only when both hold: nothing is listed remotely and the
	            // local sync is newer than the touch date.
	            if (noRemoteChanges == true && alreadySynced == true) {
	                // Nothing to sync.                
	                logger.info("Nothing new to sync for " + def.getCourseId());				
	                return;
	            }	
	        }
			
	        // The resolved latest issue is synced before all others and skipped in the loop below
	        // by equals.
	        ILPIssueDef latestIssue = CourseSettings.getInstance().resolveIssue(def);
	        // Explicitly synchronize latest issue, limit impact of following sync
	        if (latestIssue != null) {	        	
	        	synchronizeIssue(latestIssue, true);
	        }
			
	        for (ILPIssueDef issue : def.getIssues()) {
	        	// skip synching because we do it before the loop.
	            if (issue.equals(latestIssue)) continue;
	            
	            // Verify if there are any files added on this issue - if none, change nothing on this issue.
	            if (AppContext.getInstance().getFolders().isConnected() == true) {
	                String synchCloudFolderPath = getIssuePath(issue);
	                
	                List<String> issueFiles = new ArrayList<String>();			
	                // Only listed paths that contain this issue's folder count. For example, issue
	                // path "synch/c1/r1/i1/r2/" matches any listed path containing that text.
	                // remoteCourseFiles is only filled when the connection check above was true.
	                Iterator<String> i = remoteCourseFiles.iterator();      
	                while (i.hasNext()) {
	                	String filename = i.next();
	                    if (filename.contains(synchCloudFolderPath)) {
	                    	issueFiles.add(filename);
	                     }
	                }				
	                
					DateTime lastSync = issue.getLastSync();
					if (lastSync == null) lastSync = new DateTime(0L);
	                // An issue is left alone only when its touch date is missing or not after
	                // lastSync, and no remote file falls under its folder. Its lastSync is then
	                // stamped with a fresh DateTime and stored.
	                boolean noRemoteChanges = ( (issue.getTouchDate() == null) || (issue.getTouchDate().toDate().after(lastSync.toDate()) == false) ) && issueFiles.size() <= 0;
	                if (noRemoteChanges == true) {
	    				issue.setLastSync(new DateTime());
	    				PersistenceManager.getInstance().getIssueDefDao().update(issue);
	                    continue;
	                }
	            }
	
	            synchronizeIssue(issue, true);
	            
	        }
	        logger.info("Finished synchronizing course: " + def.getCourseId());		        
	
        } catch (Exception ex) {
            
            ErrorLog.logException("Could not synchronize course: " + def.getCourseId(), ex);
            
        } finally {

            // Runs on every exit from the try, including the early returns and a caught exception.
            // The claim is released only when this call made it.
            if (claimed == true)
            unmarkCourseInProgress(def);            
            
        }        
    }
    
    /**
     * Synchronize user data of active issue.
     * @param sync true means no background thread is used.
     */
    public void synchronizeCurrentIssues(final boolean sync, final boolean setContentChanged) {

        BookRepository dao = BookRepository.getInstance();
        final List<ILPIssueDef> activeIssues = new ArrayList<ILPIssueDef>();
        try {
            List<ILPCourseDef> courses = dao.findCourses();

            CloudServiceType.CloudServiceKind linkedService = AuthSettings.getInstance().getLinkedCloudService();
            if ( ! linkedService.equals(CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE) ) {
	            if (getStorage().isUsable() == false) {
	                logger.warn("Could not synchronize current issue of all courses, cloud service is not available. Setting issues to deferred");
	            }
            }

            for (ILPCourseDef course : courses) {
                ILPIssueDef issue = CourseSettings.getInstance().findIssue(course.getCourseId(), course.getReference(), null);
                if ( (issue != null) && (CourseAccess.hasIssueContent(issue) == true) ) {
                    activeIssues.add(issue);
                }
            }
            synchronizeIssues(activeIssues, sync, setContentChanged);
        } catch (Exception ex) {
            logger.error("Could not synchronize current issues, reason: " + ex);
        } 
        // Runs even after an exception, using the issues gathered so far. With sync false the
        // issues are still being processed on their own thread when this runs, so their deferred
        // flags may not reflect that run yet.
        finishSynchronization(activeIssues);
    }
    
    public void resetLastSyncForAllCourses() {
        // Find loaded or all licensed issues.
	    List<ILPCourseDef> courses = null;
	    try {
	        courses = BookRepository.getInstance().findLicensedOrLoadedCourses();
	    } catch (SchemaException ex) {
	        logger.warn("Could not list of loaded or licensed courses");
	        return;
	    }
	    
	    Iterator<ILPCourseDef> i = courses.iterator();
	    while (i.hasNext()) {
	        ILPCourseDef courseDef = i.next();
	        
	        // A failed update is logged and the loop moves on to the next issue.
	        Iterator<ILPIssueDef> j = courseDef.getIssues().iterator();
	        while (j.hasNext()) {
	            ILPIssueDef issueDef = j.next();
	            issueDef.setLastSync(new DateTime(0L));
	            try {
                    PersistenceManager.getInstance().getIssueDefDao().update(issueDef);
                } catch (SQLException ex) {
                    logger.warn("Could not set lastSync to distant past for course: " + courseDef.getCourseId() + "issue: " + issueDef.getIssueId());
                }
	        }
	    }    
    }
    
    private void finishSynchronization(final List<ILPIssueDef> listIssue) {
        CloudService cloud = getStorage();
        
        // Were all issues synched or are some marked as 'deferredSynch'?
        boolean allIssuesSynched = true;
        
        Iterator<ILPIssueDef> iter = listIssue.iterator();
        while (iter.hasNext()) {
            ILPIssueDef issueDef = iter.next();
            
            if (issueDef.isDeferredSync() == true) {
                allIssuesSynched = false;
                break;
            }
        }
        // The state is set to connected whether or not all issues synced; only the message
        // differs. An empty list counts as fully synced. A message is shown only while a cloud
        // service is linked.
        cloud.setState(CloudServiceType.ConnectionState.CLOUD_STATE_CONNECTED);

        String serviceName = AuthSettings.getInstance().getLinkedCloudService().getDisplayName();
        if ( ! AuthSettings.getInstance().getLinkedCloudService().equals(CloudServiceType.CloudServiceKind.CLOUD_SERVICE_NONE)) {
            if (allIssuesSynched) {
                AppContext.getInstance().getMenu().showMessage("message.synchronize.finished", serviceName);
            } else {
                AppContext.getInstance().getMenu().showMessage("message.synchronize.failed", serviceName);
            }
        }            
    }
    
    public void exportCourseData(ILPCourseDef def) {
        try {
            for (ILPIssueDef issue : def.getIssues()) {
                exportIssueData(issue, true); 
            }
        } catch (Throwable ex) {
            logger.warn("Could not synchronize data for course: " + ex.getMessage());
        }
    }
    
    public void exportAllCourses() {  
    	try {
    		List<ILPCourseDef> courses = BookRepository.getInstance().findCourses();
    		for(ILPCourseDef course : courses) {
    			exportCourseData(course);    			
    		}
    	} catch(Exception ex) {
    		logger.error("Could not export all for all courses", ex);
    	}
    }

    /**
     * Synchronize only one issue with the cloud service.  
     * 
     * @param activeIssue
     * @param sync true means no background thread is used.
     */
    public void synchronizeIssue(ILPIssueDef activeIssue, boolean sync) {
        // Null does nothing. The single issue is synced with the navigator refresh enabled.
        if (activeIssue == null) return;
        final List<ILPIssueDef> activeIssues = new ArrayList<ILPIssueDef>();
        activeIssues.add(activeIssue);
        synchronizeIssues(activeIssues, sync, true);
    }
    
    /**
     * Synchronize issues with the cloud service.  
     * 
     * @param listIssue
     * @param setContentChanged if true, the navigator is refreshed for each synchronized issue.
     */
    public void synchronizeIssues(final List<ILPIssueDef> listIssue, boolean sync, final boolean setContentChanged) {
        if (sync == true) {
            synchronizeIssueList(listIssue, setContentChanged);
        } else {
            new Thread(new Runnable() {

                public void run() {
                    synchronizeIssueList(listIssue, setContentChanged);
                }
                
            }).start();
        }
    }
    private void synchronizeIssueList(final List<ILPIssueDef> listIssue, boolean setContentChanged) {
        if (BookSession.getInstance().isReadOnly() == true) {
            logger.info("Synchronization disabled while eTest is active.");
            return;
        }
        // Read once, so every issue in this list uses this value even if the connection changes
        // during the loop.
        boolean connected = getStorage().isConnected();
        Iterator<ILPIssueDef> i = listIssue.iterator();
        while (i.hasNext()) {
            ILPIssueDef issue = i.next();

            // Make sure that the course of the issue can be loaded.
            if (issue.getCourse() == null) {
                try {
                    PersistenceManager.getInstance().getIssueDefDao().refresh(issue);
                } catch (SQLException ex) {
                    logger.error("Could not refresh issue: " + issue, ex);
                }
            }
            
            // Returning here ends the whole list, not only this issue, and later issues are not
            // processed. The other returns in this loop behave the same way.
            if (issue.getCourse() == null) {
                // Still not loaded, give up, not initialized.                
                logger.warn("Got an issue without course, skipping: " + issue);
                return;
            }

            if (connected == true) {
            	
                // Counts as ready when external access is not allowed at all, or when the folders
                // report ready. Otherwise the folder config is cleared and the sharing service
                // re-initialized before the usable and linked check.
                boolean isInitializedForSync = ( (SystemInfo.getInstance().isExternalAccessAllowed() == false) ||
                		(AppContext.getInstance().getFolders().isReady() == true) ) ? true : false;
                // Needs to be a successfully logged in syn account
                if ( ! isInitializedForSync ) { 
                	AppContext.getInstance().getFolders().setConfig(null);
                	// Try again to authorize the cloud service
                	SharingService.getInstance().initialize();
                }

                // The deferred flag is persisted now. finishSynchronization later reads it to
                // choose the finished or failed message.
                if ( (getStorage().isUsable() == false) || (getStorage().isLinked() == false) ) {
                    // The following will be updated in the finished sync phase, if some issues are marked as 
                    // 'deferredSync = true' 
                    setDeferredSync(issue, true);
                    logger.info("Set issue " + issue + " to deferred");
                    return;
                }
                if (isCloudPresent(issue) == false) {
                    logger.error("Could not prepare cloud session");
                    return;
                }
                if (downloadIssueFiles(issue) == false) {
                    logger.error("Could not download files for issue " + issue.getIssueId());
                    return;
                }
                // The deferred flag is cleared only after both folders exist and the download
                // succeeded.
                setDeferredSync(issue, false);
            }
            
            // Import runs synchronously before export, so downloaded files reach the database
            // before local data is written back out.
            boolean hasSynchronizedData = hasSynchronizedData(issue);
            // Synchronize data to local ObeData, but do it synchronously.
            if (hasSynchronizedData == true) {
                importIssue(issue, null, false);
            } else {
                // Mark that something has been synched locally.
                issue.setLastSync(new DateTime());
                try {
                    PersistenceManager.getInstance().getIssueDefDao().update(issue);
                } catch (SQLException ex) {
                    logger.warn("Could not update lastSync for issue" + issue.getIssueId());
                }
            }
            // Synchronize data from ObeData to the cloud.
            if (connected == true) {
                // Upload happens only when connected; otherwise the files are only written
                // locally.
                exportAndUploadIssue(issue);
                getStorage().setState(CloudServiceType.ConnectionState.CLOUD_STATE_CONNECTED);
            } else {
                exportIssue(issue);
            }
            
            if (setContentChanged == true) {
                // Refresh navigator for the issue.
                AppContext.getInstance().getIssueReloadHandler().handle(
                        issue.getCourse().getReference(), 
                        issue.getCourse().getCourseId(), 
                        issue.getIssueId(), 
                        issue.getReference());
            }
         }
    }
    
    protected void setDeferredSync(ILPIssueDef issue, boolean deferred) {
        try {
            issue.setDeferredSync(deferred);
            PersistenceManager.getInstance().getIssueDefDao().update(issue);
        } catch (SQLException ex) {
            logger.error("Could not update issue " + issue.getReference() + ", reason: " + ex);
        }        
    }
    
    /**
     * Export all synchronized data of an issue to XML files. These files are used for synchronizing with a cloud storage.
     *
     */
    public void exportIssue(ILPIssueDef issue) {
        exportIssueData(issue, true);
    }
    
    public void exportIssueData(ILPIssueDef issue, boolean sync) {
        if (issue == null) {
            logger.warn("ExportAll: issue is null");
            return;
        }
        // Create the local folder structure of the issue before exporting.
        String path = getSynchFile(issue, topicAttributesKind).getAbsolutePath();
        FileHelper.createParentDirectories(path);
        
        logger.info(">>> Exporting synchronized data for issue: " + issue.getIssueId());
        
        // Each kind is exported in its own try, so one failure does not stop the others. With sync
        // false each kind runs on its own thread and this method returns before they finish.
        try { exportTopicAttributes(issue, sync); } catch (Exception ex) { logger.error("Could not export topicAttributes: " + ex); }
        try { exportUserTopics(issue, sync); } catch (Exception ex) { logger.error("Could not export userTopicAttributes: " + ex); }
        try { exportMarkerNotes(issue, sync); } catch (Exception ex) { logger.error("Could not export markerNotes: " + ex); }
        try { exportSideNotes(issue, sync); } catch (Exception ex) { logger.error("Could not export sideNotes: " + ex); }
        try { exportEditableFields(issue, sync); } catch (Exception ex) { logger.error("Could not export editableFields: " + ex); }
        try { exportSummaryNotes(issue, sync); } catch (Exception ex) { logger.error("Could not export summaryNotes: " + ex); }
        try { exportImageAnnotations(issue, sync); } catch (Exception ex) { logger.error("Could not export image annotation: " + ex); }
        
        try {
            List<ILPExercise.ExerciseGroup> groups = BookRepository.getInstance().findExerciseGroups(issue);
            for (ILPExercise.ExerciseGroup group : groups) {
                try { exportAnswers(issue, group, sync); } catch (Exception ex) { logger.error("Could not export answers for exerciseGroup: " + group, ex); }
            }
        } catch (SchemaException ex) {
            logger.error("Could not fetch exerciseGroups", ex);
        }
        
        if (sync == true) {
            logger.debug(">>> Finished exporting synchronizedData for issue " + issue.getIssueId());
        }
    }
    
    /**
     * Export all synchronized data of an issue to ".xml" files and upload them to the cloud.
     * Then wait until the pending list is processed.
     *  
     * @param activeIssue
     */
    protected void exportAndUploadIssue(ILPIssueDef activeIssue) {
        try {
            // The start time is taken before exporting, so files written by the export count as
            // modified since it and get uploaded.
            Date startTime = new Date();
            exportIssueData(activeIssue, true);
            uploadIssueFiles(activeIssue, startTime);
            // Wait until pending list processed
            getStorage().processPendingList();
        } catch (Exception ex) {
            ErrorLog.logException(String.format("Could not export and upload all for issue: %s", activeIssue.getIssueId()), ex);
        } finally {
            // The storage is refreshed even when the export or upload fails.
            getStorage().refresh();            
        }           
    }
    
    /**
     * Import data of the course. 
     *
     */
    public void importCourseData(ILPCourseDef prototype, boolean setContentChanged) { 
        importCourse(prototype, prototype, setContentChanged);
    }
    
    /**
     * Import course according to the prototype course, which is passed on to the importers.
     * @param prototype
     * @param course
     * @param setContentChanged
     */
    public void importCourse(ILPCourseDef prototype, ILPCourseDef course, boolean setContentChanged) {
        logger.info(String.format(Locale.ENGLISH, "Importing synchronizedData for course: %s, reference: %s", 
                course.getCourseId(), course.getReference()));

        Iterator<ILPIssueDef> iter = course.getIssues().iterator();
        while (iter.hasNext()) {
            ILPIssueDef issue = iter.next();
            
            // When the course is not the prototype, reset lastSync to the distant past so that all files get imported.
            if (!course.equals(prototype)) {
                // Set on the in-memory issue only; it is not stored here.
                issue.setLastSync(DateHelper.epoch());
            }
            importIssue(issue, prototype, setContentChanged);
        }
        logger.info("All imported");
    }

    /**
     * Import data of a single issue. 
     * 
     * @param issue
     * @param setContentChanged if true, is passed a setContentChanged message on the import data. This may affect the current active issue,
     * so it can be used to reload the current content.
     */
    public void importIssue(ILPIssueDef issue, ILPCourseDef prototype, boolean setContentChanged) { 
        logger.info(String.format(Locale.ENGLISH, "Importing synchronizedData for issue: %s, reference: %s", 
                issue.getIssueId(), issue.getReference()));

        // These kinds import without replacing existing entries. Topic attributes go last, with
        // replaceExisting true.
        importUserTopics(issue, false, prototype, setContentChanged);
        importNotes(issue, ILPNote.NoteType.NOTE_TYPE_SUMMARY, CourseSynchronizer.noteSummariesKind, false, prototype, setContentChanged);
        importNotes(issue, ILPNote.NoteType.NOTE_TYPE_SIDENOTE, CourseSynchronizer.noteSidenotesKind, false, prototype, setContentChanged);
        importNotes(issue, ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT, CourseSynchronizer.noteMarkersKind, false, prototype, setContentChanged);
        importNotes(issue, ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD, CourseSynchronizer.noteEditableKind, false, prototype, setContentChanged);
        importNotes(issue, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE, CourseSynchronizer.noteImagesKind, false, prototype, setContentChanged);

        try {
            List<ILPExercise.ExerciseGroup> groups = BookRepository.getInstance().findExerciseGroups(issue);
            for (ILPExercise.ExerciseGroup group : groups) {
                try { importAnswers(issue, group, false, prototype, setContentChanged); } catch (Exception ex) { logger.error("Could not import synchronized answers for exerciseGroup: " + group, ex); }
            }
        } catch (SchemaException ex) {
            logger.error("Could not fetch exerciseGroups", ex);
        }
        importTopicAttributes(issue, true, prototype, setContentChanged);
    }

    /** 
     * Export topic attributes of a issue to an XML file.
     * 
     * @param def
     */
    public void exportTopicAttributes(final ILPIssueDef def, boolean sync) {
    	// Transient issues are never exported.
    	if (def instanceof ILPTransientIssueDef) return;
    	if (sync == true) {
    		writeTopicAttributes(def);
    	} else {
            new Thread(new Runnable() {
                public void run() {
                    writeTopicAttributes(def);
                }
            }).start();
    	}
    }
    protected void writeTopicAttributes(ILPIssueDef def) {
        String exportKind = CourseSynchronizer.topicAttributesKind;
        TopicExporter exporter = new TopicExporter();
    	try {
            String filename = getSynchFile(def, exportKind).getAbsolutePath();
            FileHelper.createParentDirectories(filename);
            if (this.hasRemoteChanges(filename, def) == false) {
                logger.debug(String.format(Locale.ENGLISH, "Topic attributes " + exportKind + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            // Export happens only when rows changed after the file's last-modified time. Zero rows
            // leaves the file as it is.
            long responses = BookRepository.getInstance().countTopicsUpdatedSince(def, getFileTimestamp(filename));
            if (responses == 0) {
                logger.debug(String.format(Locale.ENGLISH, "Topic attributes " + exportKind + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            exporter.exportTopics(def, exportKind, filename, responses);            
            
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not export topicAttributes. Issue: %s", def.getIssueId()), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.error");
            
        }
    }
    
    /**
     * File.lastModified returns 0L for a missing file instead of throwing, so a file that is not
     * there yet also gives DateTime(0L) on the normal path.
     */
    private DateTime getFileTimestamp(String path) {
        DateTime timestamp = null;
        try {
            timestamp = new DateTime(new File(path).lastModified());
        } catch (Exception ex) {
            timestamp = new DateTime(0L);
            logger.warn("File not existing for lastModified, returning distant past: " + path, ex);
        }
        return timestamp;
    }

    
    /** 
     * Import topic attributes from an XML file into a databases table.
     * 
     * @param replaceExisting if topic attributes should be replaced during import.
     * @param setContentChanged if true, is passed a setContentChanged message on the import data. This can affect the current active issue.
     */
    public void importTopicAttributes(final ILPIssueDef def, boolean replaceExisting, ILPCourseDef prototype, boolean setContentChanged) {
        try {
            String filename = getSynchFile(def, CourseSynchronizer.topicAttributesKind).getAbsolutePath();
            if (FileHelper.fileExists(filename) == false) {
                logger.debug(String.format(Locale.ENGLISH, "No topic attributes stored to import for issue: %s", 
                        def.getIssueId()));
                return;
            }
            // With setContentChanged true the file is imported even when it is not newer than
            // lastSync.
            if ( (setContentChanged == false) && (hasLocalChanges(filename, def) == false) ) {
                logger.debug(String.format(Locale.ENGLISH, "Topics already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            TopicAttributeImporter importer = new TopicAttributeImporter();
            importer.importTopicAttributes(def, filename, replaceExisting, prototype, setContentChanged);
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not import topic attributes for issue: %s", def.getIssueId()), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.import.failed");
            
        } 
    }
    
    /** 
     * Export user topics of a issue to an XML file.
     * 
     * @param def
     */
    public void exportUserTopics(final ILPIssueDef def, final boolean sync) {
        logger.debug("Exporting user topics for issue: " + def.getIssueId());
        if (def instanceof ILPTransientIssueDef) return;
        if (sync == true) {
            writeUserTopics(def);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    writeUserTopics(def);
                }
            }).start();
        }
    }
    protected void writeUserTopics(ILPIssueDef def) {
        String exportKind = CourseSynchronizer.userTopicsKind;
        UserTopicExporter exporter = new UserTopicExporter();
        try {
            String filename = getSynchFile(def, exportKind).getAbsolutePath();
            FileHelper.createParentDirectories(filename);
            if (this.hasRemoteChanges(filename, def) == false) {
                logger.debug(String.format(Locale.ENGLISH, "UserTopics " + exportKind + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            
            long responses = BookRepository.getInstance().countUserTopicsUpdatedSince(def, getFileTimestamp(filename));
            if (responses == 0) {
                logger.debug(String.format(Locale.ENGLISH, "User Topic attributes " + exportKind + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            exporter.exportUserTopics(def, exportKind, filename, responses);            
            
            
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not export userTopics. Issue: %s", def.getIssueId()), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.error");
        }
    }
    
    /** 
     * Import user topic attributes from an XML file into a databases table.
     * 
     * @param replaceExisting if topic attributes should be replaced during import.
     * @param setContentChanged if true, is passed a setContentChanged message on the import data. This can affect the current active issue.
     */
    public void importUserTopics(final ILPIssueDef def, boolean replaceExisting, ILPCourseDef prototype, boolean setContentChanged) {
        try {
            String filename = getSynchFile(def, CourseSynchronizer.userTopicsKind).getAbsolutePath();
            if (FileHelper.fileExists(filename) == false) {
                logger.debug(String.format(Locale.ENGLISH, "No user topics stored to import for issue: %s", 
                        def.getIssueId()));
                return;
            }
            // With setContentChanged true the file is imported even when it is not newer than
            // lastSync.
            if ( (setContentChanged == false) && (hasLocalChanges(filename, def) == false) ) {
                logger.debug(String.format(Locale.ENGLISH, "User topics already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            UserTopicImporter importer = new UserTopicImporter();
            importer.importUserTopics(def, filename, replaceExisting, prototype, setContentChanged);
            
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not user topics attributes for issue: %s", def.getIssueId()), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.import.failed");
            
        } 
    }    

    /** 
     * Export side notes of a issue to an XML file.
     * 
     * @param def
     */
    public void exportSideNotes(ILPIssueDef def, boolean sync) {
        exportNotes(def, ILPNote.NoteType.NOTE_TYPE_SIDENOTE, CourseSynchronizer.noteSidenotesKind, sync);
    }

    /**
     * Import notes from files into the database.
     * 
     * @param noteType
     * @param contentType
     * @param replaceExisting
     */
    public void importNotes(final ILPIssueDef def, ILPNote.NoteType noteType, String contentType, boolean replaceExisting, ILPCourseDef prototype, boolean setContentChanged) {
        try {
            String filename = getSynchFile(def, contentType).getAbsolutePath();
            if (FileHelper.fileExists(filename) == false) {
                logger.debug(String.format(Locale.ENGLISH, "No notes stored to import for issue: %s", 
                        def.getIssueId()));
                return;
            }
            // With setContentChanged true the file is imported even when it is not newer than
            // lastSync.
            if ( (setContentChanged == false) && (hasLocalChanges(filename, def) == false) ) {
                logger.debug(String.format(Locale.ENGLISH, "Notes " + contentType + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            NoteImporter importer = new NoteImporter();
            importer.importNotes(def, noteType, filename, replaceExisting, prototype, setContentChanged);
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not import notes with contentType: %s for issue: %s", contentType, def.getIssueId()), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.import.failed");
            
        } 
    }
    
    protected void writeNotes(ILPIssueDef def, ILPNote.NoteType noteType, String filePrefix) {
        NoteExporter exporter = new NoteExporter();
        try {
            String filename = getSynchFile(def, filePrefix).getAbsolutePath();
            FileHelper.createParentDirectories(filename);
            if (this.hasRemoteChanges(filename, def) == false) {
                logger.debug(String.format(Locale.ENGLISH, "Notes " + filePrefix + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }            
            long responses = BookRepository.getInstance().countNotesUpdatedSince(def, getFileTimestamp(filename));
            if (responses == 0) {
                logger.debug(String.format(Locale.ENGLISH, "Notes " + filePrefix + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            exporter.exportNotes(def, noteType, filePrefix, filename, responses);
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not export notes. Issue: %s, noteType: %s, contentType: %s", def.getIssueId(), noteType, filePrefix), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.error");
            
        }
    }    
    
    /** 
     * Export summary notes of a issue to an XML file.
     * 
     * @param def
     */
    public void exportSummaryNotes(ILPIssueDef def, boolean sync) {
        exportNotes(def, ILPNote.NoteType.NOTE_TYPE_SUMMARY, CourseSynchronizer.noteSummariesKind, sync);
    }

    /** 
     * Export image annotations of a issue to an XML file.
     * 
     * @param def
     */
    public void exportImageAnnotations(ILPIssueDef def, boolean sync) {
        exportNotes(def, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE, CourseSynchronizer.noteImagesKind, sync);
    }

    /** 
     * Export marker notes of a issue to an XML file.
     * 
     * @param def
     */
    public void exportMarkerNotes(ILPIssueDef def, boolean sync) {
        exportNotes(def, ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT, CourseSynchronizer.noteMarkersKind, sync);
    }

    /** 
     * Export editable fields of a issue to an XML file.
     * 
     * @param def
     */
    public void exportEditableFields(ILPIssueDef def, boolean sync) {
        exportNotes(def, ILPNote.NoteType.NOTE_TYPE_EDITABLE_FIELD, CourseSynchronizer.noteEditableKind, sync);
    }
    
    protected void exportNotes(final ILPIssueDef def, final ILPNote.NoteType noteType, final String filePrefix, boolean sync) {
        if (def instanceof ILPTransientIssueDef) return;
        if (sync == true) {
            writeNotes(def, noteType, filePrefix);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    writeNotes(def, noteType, filePrefix);
                }
            }).start();
        }
    }
    
    /** 
     * Export user answers of an exercise group to cloud storage files.
     * 
     * @param def
     * @param group
     */
    public void exportAnswers(final ILPIssueDef def, final ILPExercise.ExerciseGroup group, boolean sync) {
        if (def instanceof ILPTransientIssueDef) return;

        final String filePrefix = CourseSynchronizer.contentTypeOf(group);
        if (sync == true) {
            writeAnswers(def, group, filePrefix);
        } else {
            new Thread(new Runnable() {
                public void run() {
                    writeAnswers(def, group, filePrefix);
                }
            }).start();
        }
    }  
    protected void writeAnswers(ILPIssueDef def, ILPExercise.ExerciseGroup group, String filePrefix) {
    	AnswerSynchExporter exporter = new AnswerSynchExporter();
        try {
            String filename = getSynchFile(def, filePrefix).getAbsolutePath();
            FileHelper.createParentDirectories(filename);
            if (this.hasRemoteChanges(filename, def) == false) {
                logger.debug(String.format(Locale.ENGLISH, "Answers " + filePrefix + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }            
            long responses = BookRepository.getInstance().countNewAnswers(def, getFileTimestamp(filename), group);
            if (responses == 0) {
                logger.debug(String.format(Locale.ENGLISH, "Answers " + filePrefix + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }

            // write the answers into the file
            exporter.exportIssueAnswers(def, group, filePrefix, filename, responses);            
            
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not export answers. Issue: %s, exerciseGroup: %s, contentType: %s", 
                    def.getIssueId(), 
                    group.name(), 
                    filePrefix), ex);
            
            AppContext.getInstance().getMenu().showNotice("message.synchronize.error");
            
        }
    }

    /** 
     * Import user answers of an exercise group from an XML file.
     * 
     * @param def
     * @param group
     * @param setContentChanged if true, is passed a setContentChanged message on the import data. This may lead to refresh the current active issue.
     */
    public void importAnswers(final ILPIssueDef def, ILPExercise.ExerciseGroup group, boolean replaceExisting, ILPCourseDef prototype, boolean setContentChanged) {
        try {
            String filename = getSynchFile(def, CourseSynchronizer.contentTypeOf(group)).getAbsolutePath();
            if ( FileHelper.fileExists(filename) == false ) {
                logger.debug(String.format(Locale.ENGLISH, "No answers (%s) stored to import for issue: %s", 
                        group.name(),
                        def.getIssueId()));
                return;
            }
            // With setContentChanged true the file is imported even when it is not newer than
            // lastSync.
            if ( (setContentChanged == false) && (hasLocalChanges(filename, def) == false) ) {
                logger.debug(String.format(Locale.ENGLISH, "Answers " + group + " already up to date for issue: %s", 
                        def.getIssueId()));
                return;
            }
            AnswerSync importer = new AnswerSync();
            importer.importIssue(def, group, filename, replaceExisting, prototype, setContentChanged);
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not import answers for issue: %s", def.getIssueId()), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.import.failed");
            
        } 
    }

    /**
     * Get synchronization content ID for an exercise group.
     *  
     * @param group
     * @return the content type of the group
     */
    public static String contentTypeOf(ILPExercise.ExerciseGroup group) {
   		// Answer files for a group are named after its content type.
   		return group.getContentType();
    }
    
    /** 
     * Import exercises and questions of an issue from a URL.
     */
    public void importExercises(final ILPIssueDef def, ILPExercise.ExerciseGroup group, URL url, ILPCourseDef prototype) {
        try {
            ExerciseImporter importer = new ExerciseImporter();
            importer.importIssueFromUrl(def, group, url);
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not import exercises and questions for issue: %s", def.getIssueId()), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.import.failed");
            
        } 
    }     

    /** 
     * Import all exercises and questions of a course from a URL.
     */
    public void importCourseExercises(final ILPCourseDef def, ILPExercise.ExerciseGroup group, URL url, UiListener listener, ILPCourseDef prototype) {
        try {
            ExerciseImporter importer = new ExerciseImporter();
            importer.importCourse(def, group, url, listener);
        } catch (Throwable ex) {
            
            ErrorLog.logException(String.format(Locale.ENGLISH, "Could not import exercises and questions for course: %s", def.getCourseId()), ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.import.failed");
            
        } 
    }    
    
    /**
     * Remove all entries of course that have some content.
     * 
     * @param def
     */
    public void removeCourseSynchData(ILPCourseDef def) {
        logger.info(String.format(Locale.ENGLISH, "Removing all synchronizedData for course: %s, reference: %s", 
                def.getCourseId(), def.getReference()));
        for (ILPIssueDef issue : def.getIssues()) {
            if (CourseAccess.hasIssueContent(issue) == true) {                
                removeIssueData(issue);
            }
        }       
    }
    /**
     * For each issue, backup the content to the synchBackup folder
     * and remove all entries.
     * 
     * @param def
     */
    public void backupAndRemoveCourseData(ILPCourseDef def) {
        logger.info(String.format(Locale.ENGLISH, "Removing all synchronizedData for course and create backup: %s, reference: %s", 
                def.getCourseId(), def.getReference()));
        Date backupTimestamp = new Date();
    	// One timestamp is used for the whole course, so all its issues are backed up under the
    	// same timestamp.
    	logger.info("Creating backup of synched data into " + SyncFolders.getBackupFolder(backupTimestamp));
        for (ILPIssueDef issue : def.getIssues()) {
            if (CourseAccess.hasIssueContent(issue) == true) {                
                clearIssueData(issue, backupTimestamp);
            }
        }       
    }
    
    /**
     * Remove all synchronized data of an issue.
     *
     */
    public void removeIssueData(ILPIssueDef issue) {
        clearIssueData(issue, null);
    }
    /**
     * Remove all synchronized data of an issue, after creating a backup if a backup timestamp is given.
     *
     */
    public void clearIssueData(ILPIssueDef issue, Date backupTimestamp) {
        if (backupTimestamp != null) {
            // The backup runs before any file is deleted.
            setBackupDate(issue, backupTimestamp);
        }
        
        logger.info(String.format(Locale.ENGLISH, "Removing all synchronizedData for issue: %s, reference: %s", 
                issue.getIssueId(), issue.getReference()));
        // Each delete is wrapped on its own in deleteIssueDataFile, so one failure does not stop
        // the rest.
        deleteIssueDataFile(issue, CourseSynchronizer.topicAttributesKind);
        deleteIssueDataFile(issue, CourseSynchronizer.userTopicsKind);
        deleteIssueDataFile(issue, CourseSynchronizer.noteMarkersKind);
        deleteIssueDataFile(issue, CourseSynchronizer.noteSidenotesKind);
        deleteIssueDataFile(issue, CourseSynchronizer.noteSummariesKind);
        deleteIssueDataFile(issue, CourseSynchronizer.noteEditableKind);
        deleteIssueDataFile(issue, CourseSynchronizer.noteImagesKind);
        
        try {
            List<ILPExercise.ExerciseGroup> groups = BookRepository.getInstance().findExerciseGroups(issue);
            for (ILPExercise.ExerciseGroup group : groups) {
                try { deleteIssueDataFile(issue, CourseSynchronizer.contentTypeOf(group)); } catch (Exception ex) { logger.error("Could not delete synchronized answers for exerciseGroup: " + group, ex); }
            }
        } catch (SchemaException ex) {
            logger.error("Could not fetch exerciseGroups", ex);
        }
    }

    /**
     * Delete an XML file from the issue synch folder.
     */
    public void deleteIssueDataFile(ILPIssueDef issue, String fileSuffix) {
        try {
            String filename = getSynchFile(issue, fileSuffix).getAbsolutePath();
            FileHelper.deleteFile(filename);
        } catch (Throwable ex) {
            ErrorLog.logException("Error removing synchronized data", ex);
        }
    }

    protected boolean downloadIssueFiles(ILPIssueDef def) {
        
        String synchCloudFolderPath = getIssuePath(def);
        List<String> listCloudFiles = AppContext.getInstance().getFolders().listFolder(synchCloudFolderPath);
                        
        // Download everything that matches when listing cloud files
        List<String> filesToUpdate = new ArrayList<String>();

        String fileName;
        
        // Optional files that are downloaded if they are listed on the cloud
        List<String> optionalFiles = new ArrayList<String>();
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteSidenotesKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteEditableKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteSummariesKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteImagesKind));
        
        List<String> optionalExercisesFiles = new ArrayList<String>();
        optionalExercisesFiles.add(String.format("%s%s.xml", synchCloudFolderPath, "exercise_comprehension"));
        optionalExercisesFiles.add(String.format("%s%s.xml", synchCloudFolderPath, "exercise_flashcards"));
        optionalExercisesFiles.add(String.format("%s%s.xml", synchCloudFolderPath, "exercise_interactive"));
        optionalExercisesFiles.add(String.format("%s%s.xml", synchCloudFolderPath, "exercise_knowledge_use"));

        Iterator<String> iter1 = listCloudFiles.iterator();
        while (iter1.hasNext()) {
            fileName = iter1.next();
            
            // Download all "userTopics" files in course
            if (StringUtils.endsWithIgnoreCase(fileName, String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.userTopicsKind))) {
                filesToUpdate.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.userTopicsKind));
            }     
            
            // Download all "noteMarkersKind" files in course
            if (StringUtils.endsWithIgnoreCase(fileName, String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteMarkersKind))) {
                filesToUpdate.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteMarkersKind));
            }     
            
            // Download all "noteSidenotesKind" etc. files in course
            Iterator<String> iter2 = optionalFiles.iterator();
            while (iter2.hasNext()) {
                String fileInList = iter2.next();
                if (StringUtils.endsWithIgnoreCase(fileName, fileInList)) {
                    filesToUpdate.add(fileInList);
                }
            }
            
            // Download all "topicAttributes" files in course
            if (StringUtils.endsWithIgnoreCase(fileName, String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.topicAttributesKind))) {
                filesToUpdate.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.topicAttributesKind));
            }
            
            // Download all "exercise_group" etc. files in course
            Iterator<String> iterTest = optionalExercisesFiles.iterator();
            while (iterTest.hasNext()) {
                String  testFileInList = iterTest.next();
                if (StringUtils.endsWithIgnoreCase(fileName, testFileInList)) {
                    filesToUpdate.add(testFileInList);
                }
            }

            // For example, a listed ".../exercise_group_12.xml" yields "12" and adds "<issue
            // path>exercise_group_12.xml". The name is added only when regexGroup1 gives a
            // non-null group.
            String txt = TextUtils.regexGroup1(fileName, "[\\s\\S]*exercise_group_([0-9]*)\\.xml");
           
            String fileNmae = String.format("%s%s%s.xml", synchCloudFolderPath, "exercise_group_", txt);
            if(txt != null) {
                filesToUpdate.add(fileNmae);
            }
            
        }
        
        if (AuthSettings.getInstance().isCloudSyncMedia() == true) {
            List<String> cloudFiles = listStoredFiles(def);
            String userPath = RemotePaths.getUserPath();
            Iterator<String> iter = cloudFiles.iterator();
            while (iter.hasNext()) {
                String cloudFile = iter.next();
                // Paths under the user path are made relative to it before download; other paths
                // are passed on as listed.
                if (StringUtils.startsWithIgnoreCase(cloudFile, userPath) == true) {
                    cloudFile = TextUtils.substringAfter(cloudFile, userPath);
                }
                filesToUpdate.add(cloudFile);
            }
        }
                
        // With nothing to fetch no call is made and the result is true.
        if (filesToUpdate.size() > 0) {
            return uploadFiles(filesToUpdate);
        }
        return true;
    }
    
    protected boolean uploadFiles(List<String> listFiles) {
        return AppContext.getInstance().getFolders().download(listFiles, true);
    }
    
	/**
	 * Upload the local synchronization files of the issue that changed since
	 * the start time or that are not yet on the cloud.
	 * 
	 * @param def
	 * @param startTime time when the export started, files newer than that need to be uploaded.
	 */
    protected void uploadIssueFiles(ILPIssueDef def, Date startTime) {
        // Create relative issue path.
        String synchCloudFolderPath = getIssuePath(def);

        File synchFolder = AppContext.getInstance().getFolders().getLocalRoot(); 
        
        List<String> listCloudFiles = AppContext.getInstance().getFolders().listFolder(synchCloudFolderPath);
        
        List<String> justFileNames = new ArrayList<String>();
        String fileName, fileNameAux;
        Iterator<String> iter1 = listCloudFiles.iterator();
        while (iter1.hasNext()) {
            fileName = iter1.next();
            // Only bare file names are kept, so the not-yet-uploaded check compares names, not
            // paths.
            fileNameAux = StringUtils.substringAfterLast(fileName, "/");
            justFileNames.add(fileNameAux);
        }      

        // List of files that may not have changed, but that should be created on the cloud if they are available.
        List<String> filesToUpdate = new ArrayList<String>();
        
        // Files that may not exist and that are tested for existence before uploading
        List<String> optionalFiles = new ArrayList<String>();
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.userTopicsKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteMarkersKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteSummariesKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteEditableKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteSidenotesKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.noteImagesKind));
        optionalFiles.add(String.format("%s%s.xml", synchCloudFolderPath, CourseSynchronizer.topicAttributesKind));

        Iterator<String> iter2 = optionalFiles.iterator();
        while (iter2.hasNext()) {
            String optionalFile = iter2.next();
            // Optional names are relative to the local root; a name with no local file is skipped.
            File f = new File(synchFolder, optionalFile);
            if (f.exists() == true) {
                // If file is changed, but also if not yet uploaded.
                if ( (DateHelper.isFileModifiedSince(f, startTime) == true) || (justFileNames.contains(f.getName()) == false) ) {
                    filesToUpdate.add(optionalFile);
                }
            }
        }
        
        // Upload all "exercise_???" files in course
        File[] listFiles = new File(synchFolder, synchCloudFolderPath).listFiles( new FilenameFilter() {

            public boolean accept(File directory, String fileName) {
                if (fileName.contains("exercise_") == true) {
					return true;
                } else return false;
            }
            
        });
        
        if (listFiles != null) {
            for (File file : listFiles) {
            	// If file is changed, but also if not yet uploaded.
                if ( (DateHelper.isFileModifiedSince(file, startTime) == true) || (justFileNames.contains(file.getName()) == false) ) {
                    filesToUpdate.add(String.format("%s%s", synchCloudFolderPath, file.getName()));
                }
            }
        }
        
        if (AuthSettings.getInstance().isCloudSyncMedia() == true) {
            filesToUpdate.addAll(listIssueFiles(def));
        }
        updateLastSync(filesToUpdate, def);
    }
    
    /**
     * Upload the files and set the date returned by the cloud as lastSync of the issue and as lastModified of the local files.
     * @param filesToUpdate
     * @param def
     */
    
    protected void updateLastSync(List<String> filesToUpdate, ILPIssueDef def) {
        Date lastModified = AppContext.getInstance().getFolders().upload(filesToUpdate, true);
        // Cloud may have set a lastModified date, always update local lastModified to remote server date, so that all are equal.
        if (lastModified != null) {
            // A null date from the upload leaves lastSync and the file times unchanged. lastSync
            // is set on the object here and not stored.
            def.setLastSync(lastModified);
            for (String path : filesToUpdate) {
                FileHelper.setLastModified(AppContext.getInstance().getFolders().fullPath(path), lastModified);
            }
        }
    }
    
    /**
     * Ensure that there is a structure on the remote server on which files can just get uploaded
     * @param def
     * @return true if both folders were created
     */
    protected boolean isCloudPresent(ILPIssueDef def) {
        String synchCloudFolderPath = getIssuePath(def);
		String userFilePath = CourseAccess.getUserDataPath(def);
		
        // Both folders are always requested. The result is true only if both calls succeed.
        boolean created = AppContext.getInstance().getFolders().createFolder(synchCloudFolderPath);
        boolean userFileCreated = AppContext.getInstance().getFolders().createFolder(userFilePath);
        return created && userFileCreated;
    }
    
    protected synchronized boolean markCourseInProgress(ILPCourseDef def) {
    	// Membership relies on ILPCourseDef.equals and hashCode.
    	if (coursesInProgress.contains(def) == false) {
    		coursesInProgress.add(def);
    		return true;
    	}
    	return false;
    }
    protected synchronized void unmarkCourseInProgress(ILPCourseDef def) {
        if (coursesInProgress.contains(def) == true) {
        	coursesInProgress.remove(def);
        }
    }    
    protected synchronized boolean isCourseInProgress(ILPCourseDef def) {
    	return coursesInProgress.contains(def);
    }
    

    /**
     * Verify if an issue has synchronized data.
     *   
     * @param def
     * @return true if the issue folder contains an ".xml" file.
     */
    public boolean hasSynchronizedData(ILPIssueDef def) {
        try {
            // A missing folder makes list() return null, which gives false.
            File issueFolder = getIssueFolder(def);
            String[] entries = issueFolder.list();
            if (entries != null) {
                for (String entry : entries) {
                    if (StringUtils.endsWith(entry, ".xml") == true) return true;
                }
            }
        } catch (Exception ex) {
            ErrorLog.logException("Error detecting synchronized data", ex);
            AppContext.getInstance().getMenu().showNotice("message.synchronize.error");
        }
        return false;
    }

    public boolean hasCourseSynchronizedData(ILPCourseDef courseDef) {
    	
        boolean hasSynchdData = false;
		// The iterator is closed in finally, also on the early return, because an open
		// CloseableIterator keeps its database resources.
		CloseableIterator<ILPIssueDef> it = courseDef.getIssues().closeableIterator();
		
		try {
			
        	while (it.hasNext()) {
                ILPIssueDef issueDef = it.next();
                hasSynchdData |= this.hasSynchronizedData(issueDef);
                if (hasSynchdData) {
                	return true;
                }
        	}
        	
        	return hasSynchdData;
        	
        } finally {
        
        	if(it != null) {
		        try {
					it.close();
				} catch (IOException e) {
					logger.error(String.format(Locale.ENGLISH, "Cannot close the CloseableIterator while iterating the issues of course: %s . Error message: %s ", courseDef.getCourseId(), e.getMessage()));
				}
        	}
        	
        }
    }
    /**
     * Used before import. A missing file means there is nothing to import. With no lastSync every
     * existing file counts as changed; otherwise only a file newer than lastSync does.
     */
    protected boolean hasLocalChanges(String path, ILPIssueDef def) {
        File f = new File(path);
        if (f.exists() == false) return false;

        if (def.getLastSync() != null) {
            return FileUtils.isFileNewer(f, def.getLastSync().toDate());
        } else {
            return true;
        }
    }
    /**
     * Used before export. This is true when no local file exists yet or the file is older than the
     * issue's touch date. With no touch date it is false and the export is skipped.
     */
    protected boolean hasRemoteChanges(String path, ILPIssueDef def) {
        File f = new File(path);
        if (f.exists() == false) return true;

        if (def.getTouchDate() != null) {
            return FileUtils.isFileOlder(f, (def.getTouchDate().toDate()));
        } else {
            return false;
        }
    }    
    
    
    /**
	 * Get the local folder where the synchronized data of the issue is stored.
	 * 
	 * @param def
	 * @return the issue folder
	 */
    public File getIssueFolder(ILPIssueDef def) {
        return new File(AppContext.getInstance().getFolders().getLocalRoot(), this.getIssuePath(def));
    }
    
    /**
     * Returns a file with a known filePath and kind, without actually creating the file.
     * 
     * @param fileKind
     * @param def
     * @return the synch file
     */
    public File getSynchFile(ILPIssueDef def, String fileKind) {
        return new File(AppContext.getInstance().getFolders().getLocalRoot(), getFilePath(fileKind, def));
    }
    
	/**
	 * Relative path of the issue folder, keyed by course id, course reference,
	 * issue id and issue reference.
	 * 
	 * @param issueDef
	 * @return the issue path
	 */
    public String getIssuePath(ILPIssueDef issueDef) {
        // For example, course "c1", reference "r1", issue "i1", reference "r2" gives
        // "synch/c1/r1/i1/r2/".
        return String.format("%s/%s/", "synch", this.getIssueKey(issueDef));
    }
   
    public String getCourseKey(ILPCourseDef def) {
        return String.format("%s/%s", def.getCourseId(), def.getReference());        
    }
    public String getCoursePath(ILPCourseDef def) {
		// For example, "synch/c1/r1/"; the issue paths of this course start with it.
        return String.format("%s/%s/", "synch", this.getCourseKey(def));
    }
    
    /**
     * Returns a path to the issue synchronization files, keyed by course id, course reference, issue id and issue reference.
     * Files for remote storage are based on this key and are stored into the synch folder. 
     *
     * @param issueDef
     * @return the issue key
     */
    public String getIssueKey(ILPIssueDef issueDef) {
        // Needs the issue's course loaded, which is why synchronizeIssueList refreshes an issue
        // without one.
        return String.format("%s/%s/%s/%s", issueDef.getCourse().getCourseId(), issueDef.getCourse().getReference(), issueDef.getIssueId(), issueDef.getReference());        
    }

    /**
     * Get path to the synchronized data of an issue.
     * 
     * @param fileKind
     * @param def
     * @return relative path of the file.
     */
    public String getFilePath(String fileKind, ILPIssueDef def) {
        // With the trailing slash of the issue path this gives
        // "synch/c1/r1/i1/r2//userTopics.xml". File folds the doubled separator when it builds the
        // path.
        return String.format("%s/%s.xml", getIssuePath(def), fileKind);
    }   

    /**
     * Lists the files of the user data folder of the issue on the cloud server.
     */    
    public List<String> listStoredFiles(ILPIssueDef def) {	
        String path = CourseAccess.getUserDataPath(def);
        return AppContext.getInstance().getFolders().listFolder(path);
    }   
    
    
    
    /**
     * Lists all files that this issue has locally in its user data folder.
     * Result contains the "relative" path for uploading them to the cloud.
     */    
    public List<String> listIssueFiles(ILPIssueDef def) {
        List<String> files = new ArrayList<String>();
        String path = CourseAccess.getUserDataPath(def);
        File d = new File(AppContext.getInstance().getFolders().getLocalRoot(), path);
        if (d.exists() == false) return files;
        
        // The listing is recursive. Directories are dropped below, and each remaining file is
        // converted by relativeSyncPath.
        Collection<File> collection = FileUtils.listFiles(d, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
        Iterator<File> i = collection.iterator();
        while (i.hasNext()) {
            File f = i.next();
            if ( (f.exists() == true) && (f.isDirectory() == false) ) {
                files.add(SyncFolders.relativeSyncPath(f.getAbsolutePath()));
            }
        }
        return files;
    }   
    
    
    
    
    
    private CloudService getStorage() {
        // This is the same object as getFolders(), so state set through either is shared.
        return AppContext.getInstance().getFolders();
    }
    
    /**
     * Back up the synch folder of this issue.
     * 
     * @param issue the issue
     * @param backupDate timestamp of the backup folder
     */
    public void setBackupDate(ILPIssueDef issue, Date backupDate) {
    	SyncFolders.backupIssueFolder(this.getIssueKey(issue), backupDate);
    }
    
    public List<SynchBackup> listSynchBackups() {
        List<SynchBackup> synchBackups = new ArrayList<SynchBackup>(); 
        
        String backupFolderPath = SyncFolders.getSynchBackupFolder();
        
        if (FileHelper.isNonEmptyDirectory(backupFolderPath)) {
        	File backupFolder = new File(backupFolderPath);
        	File[] synchBackupFolders = backupFolder.listFiles();
    		   
	        for (int i = synchBackupFolders.length - 1; i >= 0; i--) { // Reverse order
	    		File synchBackupFolder = synchBackupFolders[i];
	        
			    // Folders whose name does not parse as a date, or that hold no parsable ".xml"
			    // file at any depth, are not listed.
			    Date folderDate = NumberParser.parseDateSafely(synchBackupFolder.getName());
			    if (folderDate != null && containsSynchData(synchBackupFolder)) {
			    	synchBackups.add(new SynchBackup(folderDate));
			    }
			}
        }
                
        return synchBackups;
    }
    
    private boolean containsSynchData(File folder) {
    	if (folder.isDirectory()) {
	    	File[] files = folder.listFiles();
	    	boolean hasSynchFiles = false;
	    	// Searches depth-first and stops at the first parsable ".xml" file. An empty folder
	    	// gives false.
	    	for (File file : files) {
	    		hasSynchFiles = containsSynchData(file);
	    		if (hasSynchFiles == true) {
	    			break;
	    		}
	    	}
	    	return hasSynchFiles;
    	} else {
    		if (folder.exists() && folder.getName().endsWith(".xml")) {
    			return IssueSyncBase.isParsable(folder);
    		}
    		return false;
    	}
    }
    
    public void removeSynchBackup(String folderName) {
    	String synchBackupPath = SyncFolders.getSynchBackupFolder();
        File synchBackupFolder = new File(synchBackupPath, folderName);
        logger.info("remove synch backup file at path: " + synchBackupFolder.getAbsolutePath());
        
        FileHelper.deleteFile(synchBackupFolder.getAbsolutePath());
    }
    
    public boolean restoreSynchBackups(List<SynchBackup> backups) {
    	List<ILPCourseDef> courses = null;
    	try {
    		courses = BookRepository.getInstance().findCourses();
     	} catch (SchemaException ex) {
			logger.warn("Could not fetch all courses for restoreSynchBackups");
			return false;
		} 	
    	try {
	    	// Backups are restored in list order. Each restore wipes the synch folder and all
	    	// courses are reimported after it, so the files of the last backup stay on disk. A
	    	// failed restore returns false at once and leaves later backups untouched.
	    	for (SynchBackup backup : backups) {
	    		if (!restoreBackup(backup)) {
	    			return false;
	    		}
	    		// the backup's data comes back as it was, as changed now
	    		IssueSyncBase.setRestoreTime(new Date());
	    		for (ILPCourseDef courseDef: courses) {
	    			importCourseData(courseDef, true); 
	    			// touched, so that the next export writes the restored entries and the sync uploads them
	    			for (ILPIssueDef issue : courseDef.getIssues()) {
	    				BookRepository.getInstance().updateTouchDate(issue);
	    			}
	    		}
	    	}
    	} catch (Exception ex) {
			logger.warn("Could not restore synchBackupFiles.", ex);
			return false;
    	} finally {
    		IssueSyncBase.setRestoreTime(null);
    	}
    	return true;
    }

    private boolean restoreBackup(SynchBackup backup) {		
    	File backupFolder = new File(SyncFolders.getSynchBackupFolder(), backup.getFolderName());
    	File synchFolder = new File (SyncFolders.getSynchFolder());
    	
    	try {
    		// Delete all files in the synch folder before copying the backup.
    		FileUtils.cleanDirectory(synchFolder);
	    	for (File bkpFile: backupFolder.listFiles()) {
	    		if (bkpFile.isDirectory() == true) {
	    			// With preserveFileDate false the copies carry the copy time as last-modified,
	    			// so hasLocalChanges sees them as newer than any earlier lastSync.
	    			FileUtils.copyDirectory(bkpFile, new File(synchFolder, bkpFile.getName()), false);
	    		}
	    	}
    	} catch (IOException ex) {
			logger.error(String.format(Locale.ENGLISH, "Could not restore synchBackupFiles of folder: %s", backup.getFolderName()), ex);
			return false;
    	}
    	return true;
    }

}
