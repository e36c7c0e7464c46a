package ch.miretec.ilp.base.browser;

/**
 * The implementation in this package sends each call to the page as script text and logs failures
 * instead of throwing.
 */
public interface StatusUpdater extends AnnotationApi
{
   /**
    * This method sets the status of a course.<br>
    */
	void setCourseStatus(String courseId,String barTitle,String status,String message);
	
    /**
     * This method sets the status of an issue.<br>
     */
	void setIssueStatus(int issueId,String statusValue,String message);
	
	 /**
	  * This method updates the states of the course action buttons.<br>
	  */
	 void updateCourseActionButtonStates(String lblActivate,String lblDownload,String lblCancelDownload, String lblAddToShelf, String lblRemoveFromShelf, String lblDelete, String lblPause, String lblResume);


}
