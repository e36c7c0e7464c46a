/*
 * Provides the shared steps of an issue import: loading a possibly encrypted XML export, reading
 * its header, deciding whether an issue or entry is newer than local data, locating an issue's
 * group elements and saving the issue's sync time. A subclass calls loadDocument, then readHeader,
 * whose timestamp needsSync relies on, then one of the get* finders and finally saveIssue. Header
 * values and courseDef live in instance fields, so one instance carries the state of the last
 * document it read. restoreTime is static and so applies to every instance while a backup restore
 * is in progress.
 */
package ch.miretec.ilp.book.importer2;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.DateHelper;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.dao.PersistenceManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class IssueSyncBase  {

    protected static Logger logger = Logger.getLogger(IssueSyncBase.class);

    /**
     * Filled by readHeader; the device and application fields are assigned only when their
     * elements exist, so on a reused instance they keep the values of an earlier document.
     */
    protected Float version;
    protected Date timestamp;
    protected String type;

    protected String systemName;
    protected String systemVersion;
    protected String guid;
    protected String platform;
    protected String model;
    protected String deviceName;

    protected String appName;
    protected String appVersion;
    protected Date installationDate;
    protected int starts;

    private ILPCourseDef courseDef = null;

    /** While a backup is restored, the time of the restore; else null. */
    private static Date restoreTime;

    /**
     * Set while a backup is restored (null after): each entry read then counts as changed at that time, so that it
     * replaces the local one, newer or not, and stays the newest in the next synchronisation.
     */
    public static void setRestoreTime(Date time) {
        restoreTime = time;
    }

    /** The entry's lastUpdate, or the restore's time while a backup is restored. */
    protected Date lastUpdateOf(XmlElement element) {
        return restoreTime != null ? restoreTime : element.getDate("lastUpdate", (Date) null);
    }

    /**
     * loads the xml data from file and performs a couple of base checks
     */
    public XmlDocument loadDocument(String filePath, DesEncrypter encrypter) {
        XmlDocument doc = null;
        try {
            File file =  new File(filePath);
            // A missing file gives null with a warning instead of an exception.
            if (!file.exists()) {
                logger.warn(String.format(Locale.ENGLISH, "No document found for filePath: %s", filePath));
                return null;
            }
            // An encrypted parse failure is only logged; a null encrypter goes straight to the
            // plain parse.
            if (encrypter != null) {
                try {
                    doc = XmlDocument.loadFiltered(file, true, encrypter);
                } catch (Exception e) {
                    // try without, maybe the export was unencrypted then
                    logger.error(String.format(Locale.ENGLISH, "Error parsing xml data from encrypted file: %s", filePath));
                }
            }
            // Reached when there was no encrypter or the decrypting parse produced nothing; an
            // exception here is logged and null is returned.
            if (doc == null) {
                // try unencrypted then
                doc = XmlDocument.load(file);
            }
        }
        catch (Exception ex) {
            ErrorLog.logError(String.format(Locale.ENGLISH, "Error parsing xml data from file: %s", filePath), ex);
        }

        return doc;
    }

    /**
     * Any load failure is logged with the URL minus its query and gives null.
     */
    public XmlDocument loadDocument(URL url) {
        XmlDocument doc = null;
        try {
            doc = XmlDocument.loadUrl(url);
        }
        catch (Exception ex) {
            ErrorLog.logError(String.format(Locale.ENGLISH, "Error parsing xml data from file: %s", TextUtils.urlWithoutQuery(url)), ex);
        }

        return doc;
    }

    public boolean readHeader(XmlDocument doc) {

        // A null root falls back to a content element; when both are missing the document is
        // rejected with false.
        XmlElement contentEle = doc.getRoot();
        if (contentEle == null) {
            contentEle = doc.selectFirst("content", null);
        }
        if (contentEle == null) {
            logger.error(String.format(Locale.ENGLISH, "File has an invald document structure for importing: %s", doc));
            return false;
        }

        // A missing version reads as 1.0, and a missing timestamp as the current time.
        version = contentEle.getFloat("version", 1.0f);
        type = contentEle.getTextValue("type", null);
        timestamp = contentEle.getDate("timestamp", new Date());

        XmlElement deviceEle = contentEle.selectFirst("device", (XmlElement) null);
        if (deviceEle != null) {
            systemName = deviceEle.getTextValue("systemName", (String) null);
            systemVersion = deviceEle.getTextValue("systemVersion", "");
            guid = deviceEle.getTextValue("guid", (String) null);
            platform = deviceEle.getTextValue("platform", (String) null);
            model = deviceEle.getTextValue("model", (String) null);
            deviceName = deviceEle.getTextValue("name", (String) null);
        }

        XmlElement appEle = contentEle.selectFirst("application", (XmlElement) null);
        if (appEle != null) {
            appName = appEle.getTextValue("name", (String) null);
            appVersion = appEle.getTextValue("version", "");
            installationDate = appEle.getDate("installationDate", (Date) null);
            starts = appEle.getInteger("starts", 0);
        }

        return true;
    }

    /**
     * An issue that was never synchronised always needs a sync; otherwise the header timestamp is
     * checked against lastSync with DateHelper.isNotBefore, so readHeader must have run first.
     */
    public boolean needsSync(ILPIssueDef issueDef) {

        DateTime lastSync = issueDef.getLastSync();
        if (lastSync == null) {
            return true;
        }

        return DateHelper.isNotBefore(timestamp, lastSync.toDate());
    }

    public boolean isTopicModified(ILPTopic topic, Date timeStamp) {
        return isModifiedSince(topic.getLastUpdate(), timeStamp);
    }

    public boolean isNoteModified(ILPNote note, Date timeStamp) {
        return isModifiedSince(note.getLastUpdate(), timeStamp);
    }

    /**
     * Compares the answer's lastUpdate with the incoming time; a null local lastUpdate always
     * counts as modified.
     */
    public boolean isAnswerModified(ILPAnswer answer, Date timeStamp) {
        return isModifiedSince(answer.getLastUpdate(), timeStamp);
    }

    /**
     * Tries the cloud decrypter first and then a plain parse, ignoring both exceptions; false only
     * when neither yields a document.
     */
    public static boolean isParsable(File file) {
        XmlDocument doc = null;
        boolean ok = true;
        try {
            File checkedFile =  file;
            doc = XmlDocument.loadFiltered(checkedFile, true, AuthSettings.getInstance().createCloudEncrypter());
        } catch (Exception ex) {
            // ignore
        }

        if (doc == null) {
            try {
                doc = XmlDocument.load(file);
            } catch (Exception ex) {
                // ignore
            }
        }

        if (doc == null) {
            ok = false ;
        }
        return ok;
    }

    /**
     * Shared by the three is*Modified checks: a local entry never updated always loses to the
     * incoming one.
     */
    private boolean isModifiedSince(DateTime lastUpdate, Date timeStamp) {
        if (lastUpdate == null) {
            return true;
        }
        return DateHelper.isNotBefore(timeStamp, lastUpdate.toDate());
    }

    public List<XmlElement> getTopics(XmlDocument doc, ILPIssueDef defDao) {
        return findGroupElements("topics", "topic", doc, defDao);
    }

    public List<XmlElement> getNotes(XmlDocument doc, ILPIssueDef defDao) {
        return findGroupElements("notes", "note", doc, defDao);
    }

    public List<XmlElement> getAnswers(XmlDocument doc, ILPIssueDef defDao) {
        return findGroupElements("answers", "answer", doc, defDao);
    }

    public List<XmlElement> getExercises(XmlDocument doc, ILPIssueDef defDao) {
        return findGroupElements("exercises", "exercise", doc, defDao);
    }

    /**
     * Returns an empty list instead of null when the element has no link children, so callers can
     * loop without a check.
     */
    public List<XmlElement> getLinks(XmlElement ele) {
        List<XmlElement> linkEle = ele.selectChildren("link");
        return linkEle == null ? new ArrayList<>() : linkEle;
    }



    public List<XmlElement> getLinksOrEmpty(XmlElement ele) {
        List<XmlElement> linkEle = ele.selectChildren("link");
        return linkEle == null ? new ArrayList<>() : linkEle;
    }

    public List<XmlElement> getLinkElements(XmlElement parentEle) {
        List<XmlElement> eles = parentEle.selectChildren("link");
        return eles == null ? new ArrayList<>() : eles;
    }


    /**
     * Walks course elements matching the issue's courseId, then issue elements matching issueId,
     * and returns the children named ele of the first matching issue holding a groupId element. A
     * differing course or issue reference is only warned about. When nothing matches, the result
     * is an empty list, and any exception during the walk is logged and also gives an empty list.
     */
    public List<XmlElement> findGroupElements(String groupId, String ele, XmlDocument doc, ILPIssueDef issueDef) {
        try {
            XmlElement contentEle = doc.getRoot();
            List<XmlElement> courseEles = contentEle.selectChildren("course");
            if (courseEles == null || courseEles.isEmpty()) {
                logger.error("Imported document does not have courses");
                return new ArrayList<>();
            }

            for (XmlElement courseEle : courseEles) {
                String importedCourseID = courseEle.selectFirst("courseId", (XmlElement) null).getText();
                String importedConditionId = courseEle.selectFirst("reference", (XmlElement) null).getText();
                if (!importedCourseID.equals(issueDef.getCourse().getCourseId())) {
                    continue;
                }

                if (!importedConditionId.equals(issueDef.getCourse().getReference())) {
                    logger.warn(String.format(Locale.ENGLISH,
                            "imported document does not match expected courseReference, continuing anyway: %s, %s",
                            importedConditionId, issueDef.getCourse().getReference()));
                }

                List<XmlElement> issueEles = courseEle.selectChildren("issue");
                // A matching course without issue elements is skipped, so a later course element
                // with the same courseId can still match.
                if (issueEles == null) {
                    // ok, course has no issues yet
                    continue;
                }

                // find the one we are looking for
                for (XmlElement issueEle : issueEles) {
                    String importedIssueID = issueEle.selectFirst("issueId", (XmlElement) null).getText();
                    String importedIssueReference = issueEle.selectFirst("reference", (XmlElement) null).getText();
                    if (!importedIssueID.equals(issueDef.getIssueId())) {
                        continue;
                    }
                    // Objects.equals here treats a null reference on both sides as a match.
                    if (!Objects.equals(importedIssueReference, issueDef.getReference())) {
                        logger.warn(String.format(Locale.ENGLISH, "imported document does not match expected issueReference, continuing anyway: %s, %s",
                                importedIssueReference, issueDef.getReference()));
                    }

                    XmlElement questionsEle = issueEle.selectFirst(groupId, (XmlElement) null);
                    // A matching issue without this group does not end the search; later issue
                    // elements are still checked.
                    if (questionsEle != null) {
                        // This may be null when the group element has no children of that name,
                        // which callers such as importIssue check for.
                        return questionsEle.selectChildren(ele);
                    }
                }
            }

            logger.warn(String.format(Locale.ENGLISH, "No %s found for issue: %s, %s", groupId, issueDef.getIssueId(), issueDef.getReference()));
        }
        catch (Exception ex) {
            logger.error("Could not fetchGroup: " + groupId + " for issue: " + issueDef, ex);
        }

        return new ArrayList<>();
    }

    /**
     * Sets lastSync to now only on request; a failed database update is logged and shown as a
     * message instead of being thrown, so the caller cannot tell it failed.
     */
    public void saveIssue(ILPIssueDef issueDef, boolean updateLastSync) {
        if (updateLastSync) {
            issueDef.setLastSync(new DateTime());
        }
        try {
            PersistenceManager.getInstance().getIssueDefDao().update(issueDef);
        }
        catch (Exception ex) {
            ErrorLog.logException("Error saving issue for synched data", ex);
            AppContext.getInstance().getMenu().showMessage("message.synchronize.error", new Object[0]);
        }
    }

    public ILPCourseDef getCourseDef() {
        return courseDef;
    }

    public void setCourseDef(ILPCourseDef courseDef) {
        this.courseDef = courseDef;
    }
}
