/*
 * Stores one resource of a course issue (HTML page, media file, document and so on) as a row of
 * the ZILPRESOURCE table through ORMLite annotations. The row holds the raw bytes, a plain-text
 * copy for indexing, the media type, integer group and reference codes, and links to its issue and
 * topic. fillData_mediaType is the usual way content enters: it calls setData and setSizeBytes,
 * then builds the plain text for HTML and text types. On the platform that
 * ProgramInfo.isOtherPlatform reports, payloads of 1 MB or more go to files that CourseSettings
 * locates, and the getters read them back only when sizeBytes is that large. The nested enums
 * convert the stored codes, and link rows and download state are handled by PersistenceManager and
 * ResourceDownloader.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.ByteData;
import ch.miretec.ilp.base.browser.StringScanner;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.download.ResourceDownloader;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Persistent resource of an issue (HTML, media, documents, ...) stored in the ZILPRESOURCE table.
 */

@DatabaseTable(tableName = ILPResource.TABLE_NAME)
public class ILPResource extends AbstractCoreDataModel {
  /**
   * One logger shared by the entity and its nested enums, which also log unknown codes and media
   * types through it.
   */
  private static Logger logger = Logger.getLogger(ILPResource.class);
  public static final String TABLE_NAME = "ZILPRESOURCE";

  public static final String IDENTIFIER_FIELD_NAME = "ZIDENTIFIER";
  public static final String HREF_FIELD_NAME = "ZHREF";
  public static final String MEDIATYPE_FIELD_NAME = "ZMEDIATYPE";
  public static final String RESOURCE_GROUP_FIELD_NAME = "ZGROUP";
  public static final String RESOURCE_REFERENCE_FIELD_NAME = "ZREFERENCETYPE";
  public static final String DATA_FIELD_NAME = "ZDATA";
  public static final String PLAINDATA_FIELD_NAME = "ZPLAINDATA";
  public static final String LASTUPDATE_FIELD_NAME = "ZLASTUPDATE";
  public static final String ISSUE_FK_FIELD_NAME = "ZISSUE";
  public static final String TOPIC_FK_FIELD_NAME = "ZTOPIC";
  public static final String DOWNLOADURL_FIELD_NAME = "ZDOWNLOADURL";

  public static final String TITLE_FIELD_NAME = "ZTITLE";
  public static final String SIZEBYTES_FIELD_NAME = "ZSIZEBYTES";
  public static final String ORDER_FIELD_NAME = "ZORDER";
  
  /**
   * Compared together with issue in equals and hashCode, so two resources with the same identifier
   * in different issues are distinct.
   */
  @DatabaseField(columnName = "ZIDENTIFIER", index = true, canBeNull = true)
  private String identifier;

  /**
   * ORMLite loads the referenced issue automatically whenever this row is read, following nested
   * foreign references at most three levels deep.
   */
  @DatabaseField(columnName = "ZISSUE", index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
  private ILPIssueDef issue;

  @DatabaseField(columnName = "ZTOPIC", index = true, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, canBeNull = true)
  private ILPTopic topic;

  @DatabaseField(columnName = "ZDOWNLOADURL", index = true, canBeNull = true)
  private String downloadUrl;
  
  @DatabaseField(columnName = "ZHREF", index = true, canBeNull = true)
  private String href;

  @DatabaseField(columnName = "ZMEDIATYPE", index = true, canBeNull = true)
  private String mediaType;
  
  /**
   * Code of a ResourceGroup; read it through getResourceGroup, which maps null to
   * RESOURCE_GROUP_UNDEFINED.
   */
  @DatabaseField(columnName = "ZGROUP", index = true, canBeNull = true)
  private Integer resourceGroupType;

  /**
   * Code of a ResourceReference; getResourceReference maps null to RESOURCE_REFERENCE_UNDEFINED.
   */
  @DatabaseField(columnName = "ZREFERENCETYPE", index = true, canBeNull = true)
  private Integer resourceReferenceType;
  
  @DatabaseField(columnName = "ZTITLE", index = true, canBeNull = true)
  private String title;
  
  /**
   * Holds the bytes only when they are kept in the database; when setData sends a payload to the
   * external file, this field is set to null.
   */
  @DatabaseField(columnName = "ZDATA", dataType = DataType.BYTE_ARRAY, canBeNull = true)
  private byte[] data;
  
  // plain text version (stripped from all HTML)
  @DatabaseField(columnName = "ZPLAINDATA", dataType = DataType.BYTE_ARRAY, canBeNull = true)
  private byte[] plainData;

  @DatabaseField(columnName = "ZLASTUPDATE", canBeNull = true)
  private DateTime lastUpdate;

  /**
   * Besides reporting size, this value decides whether getData and getPlainData look for an
   * external file, so it must be set for every payload of 1 MB or more.
   */
  @DatabaseField(columnName = "ZSIZEBYTES", canBeNull = true)
  private Long sizeBytes; // in bytes

  /**
   * Sort position among resources; may be null.
   */
  @DatabaseField(columnName = "ZORDER", index = true, canBeNull = true)
  private Long order;
  
  // temporary attribute, not persisted -----
  private Boolean selected;
  
  // Start: getters / setters
  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public String getHref() {
    return href;
  }

  public void setHref(String href) {
    this.href = href;
  }

 
  public String getMediaType() {
    return mediaType;
  }

  public void setMediaType(String mediaType) {
    // Every media type change recomputes the group, overwriting a group set earlier; to force
    // another group, call setResourceGroup after this.
    this.mediaType = mediaType;
    fixResourceGroup();
  }
  
  public Integer getResourceGroupType() {
    return resourceGroupType;
  }
  
  public void setResourceGroupType(Integer resourceGroupType) {
    this.resourceGroupType = resourceGroupType;
  }
  
  public ResourceGroup getResourceGroup() {
    // A stored code that no constant matches is logged by ResourceGroup.get and also comes back as
    // RESOURCE_GROUP_UNDEFINED.
    return resourceGroupType != null ? ResourceGroup.get(getResourceGroupType()) : ResourceGroup.RESOURCE_GROUP_UNDEFINED;
  }
  
  public void setResourceGroup(ResourceGroup resourceGroup) {
    setResourceGroupType(resourceGroup.getCode());
  }
  
  public ResourceGroup detectResourceGroup() {
    return ResourceGroup.fromMediaType(getMediaType());
  }
  
  public void fixResourceGroup() {
    // An unknown or empty media type resets the group to RESOURCE_GROUP_UNDEFINED.
    setResourceGroup(detectResourceGroup());   
  }
  
  public Integer getResourceReferenceType() {
    return resourceReferenceType;
  }
  
  public void setResourceReferenceType(Integer resourceReferenceType) {
    this.resourceReferenceType = resourceReferenceType;
  }
  
  public ResourceReference getResourceReference() {
    return resourceReferenceType != null ? ResourceReference.get(getResourceReferenceType()) : ResourceReference.RESOURCE_REFERENCE_UNDEFINED;
  }
  
  public void setResourceReference(ResourceReference resourceReference) {
    setResourceReferenceType(resourceReference.getCode());
  }
  
  /**
   * A database failure is logged and gives null rather than an empty list, so callers must tell
   * "lookup failed" apart from "no topics".
   */
  public List<ILPTopic> getReferencingTopics() {
    try {
      return PersistenceManager.getInstance().findTopicsByResource(this);
    } catch (SQLException e) {
      logger.error("Could not fetch referencingTopics", e);
    }
    return null;    
  }

  /**
   * Gives null if the lookup failed or found nothing; otherwise a topic of the given issue if one
   * exists, or else the first topic returned.
   */
  public ILPTopic getFirstReferencingTopicPreferringIssue(ILPIssueDef issue) {
    List<ILPTopic> topics = getReferencingTopics();
    if (topics == null) {
      return null;
    }

    // prefer the topic from the same issue if possible
    for (ILPTopic topic : topics) {
      // Each referencing topic must have a non-null issue, or this call throws
      // NullPointerException.
      if (topic.getIssue().equals(issue)) {
        return topic;
      }
    }
  
    // otherwise take the first one available (if any)
    return topics.size() > 0 ? topics.get(0) : null;
  }
  
  public List<ILPExercise> getReferencingExercises() {
    try {
      return PersistenceManager.getInstance().findExercisesByResource(this);
    } catch (SQLException e) {
      logger.error("Could not fetch referencingExercises", e);
    }
    return null;    
  }


  /**
   * Same selection as for topics: null on failure or no match, a same-issue exercise first,
   * otherwise the first in the list; each exercise needs a non-null issue.
   */
  public ILPExercise getFirstReferencingExercisePreferringIssue(ILPIssueDef issue) {
    List<ILPExercise> exercises = getReferencingExercises();
    if (exercises == null) {
      return null;
    }

    // prefer the exercise from the same issue if possible
    for (ILPExercise exercise : exercises) {
      if (exercise.getIssue().equals(issue)) {
        return exercise;
      }
    }
  
    // otherwise take the first one available (if any)
    return exercises.size() > 0 ? exercises.get(0) : null;
  }

  public DateTime getLastUpdate() {
    return lastUpdate;
  }

  public void setLastUpdate(DateTime lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  /**
   * A null Date leaves the current value untouched, whereas the DateTime overload would store
   * null.
   */
  public void setLastUpdate(Date lastUpdate) {
    if (lastUpdate != null) {
      this.lastUpdate = new DateTime(lastUpdate);
    }
  }

  /**
   * 1024 * 1024 = 1,048,576 bytes; a payload of exactly this length already counts as large,
   * because the checks use >=.
   */
  private static final int MAX_BLOB_SIZE = 1024 * 1024; // 1 MB
  
  public byte[] getData() {
    // check if we have to fetch the data from the external complex blob
    if (ProgramInfo.isOtherPlatform() && sizeBytes != null && sizeBytes >= MAX_BLOB_SIZE) {
      try {
        // The first try is the file CourseSettings assigns to this resource; if it is missing, the
        // fallback is the file for this href under the course's first issue.
        File complexBlobFile = CourseSettings.getInstance().getResourceFile(this);
        if (complexBlobFile.exists()) {
          return FileHelper.readFileBytes(complexBlobFile);
        } else {
          // try accessing the file outside the course blob
          File issueResourceFile =
              CourseSettings.getInstance().getIssueResourceFile(BookRepository.getInstance().getFirstIssue(getIssue().getCourse()),
                  getHref());
          // If neither file exists, or reading throws, the method falls through to the field,
          // which is null when setData moved the bytes out.
          if (issueResourceFile.exists()) {
            return FileHelper.readFileBytes(issueResourceFile);
          } else {
            logger.warn("No external blob found for data with href: " + href);
          }
        }
      } catch (Exception e) {
        logger.error("Could not read resource data in external blob for href: " + getHref(), e);
      }
    }
    return data;
  }

  public String getDataString() {
    byte[] data = getData();
    // Decodes as UTF-8 and returns an empty string, not null, when there are no bytes.
    return data != null ? new String(data, Charset.forName("UTF-8")) : "";
  }
  
  /**
   * A null argument throws NullPointerException here, before setData runs.
   */
  public void setDataString(String data) {
    setData(data.getBytes(Charset.forName("UTF-8")));
  }
  
  public void setData(byte[] data) {
    // Only the array length is checked here: a 2 MB array goes to the file and leaves data null,
    // but getData finds it again only if sizeBytes is also set to at least 1 MB.
    if (ProgramInfo.isOtherPlatform() && data != null && data.length >= MAX_BLOB_SIZE) {
      // The field is cleared before the write, so a failed write is only logged and the bytes are
      // lost from both places.
      this.data = null;
      // save it in the external complex blob
      try {
        File complexBlobFile = CourseSettings.getInstance().getResourceFile(this);
        FileHelper.writeBytes(complexBlobFile, data);
      } catch (IOException e) {
        logger.error("Could not store resource data in external blob for href: " + getHref(), e);
      }
    } else {
      this.data = data;
    }
  }

  public void setData(ByteData data) {
    setData(data.getData());
  }

  /**
   * Follows getData: it tries the plain-text resource file, then the plain-text file for this href
   * under the first issue, then the field, again gated by sizeBytes rather than the plain-text
   * length.
   */
  public byte[] getPlainData() {
    // check if we have to fetch the plain data from the external complex blob
    if (ProgramInfo.isOtherPlatform() && sizeBytes != null && sizeBytes >= MAX_BLOB_SIZE) {
      try {
        File complexBlobFile = CourseSettings.getInstance().getPlainResourceFile(this);
        if (complexBlobFile.exists()) {
          return FileHelper.readFileBytes(complexBlobFile);
        } else {
          // try accessing the file outside the course blob
          File issueResourceFile =
              CourseSettings.getInstance().getPlainIssueResourceFile(BookRepository.getInstance().getFirstIssue(getIssue().getCourse()),
                  getHref());
          if (issueResourceFile.exists()) {
            return FileHelper.readFileBytes(issueResourceFile);
          } else {
            // The warning is only logged when the field is empty as well, since a small plain text
            // can still sit in the database while sizeBytes is large.
            if (plainData == null) {
              logger.warn("No external blob found for plain data with href: " + href);
            }
          }
        }
      } catch (Exception e) {
        logger.error("Could not read resource plain data in external blob for href: " + getHref(), e);
      }
    }
    return plainData;
  }
  
  public String getPlainDataString() {
    byte[] plainData = getPlainData();
    return plainData != null ? new String(plainData, Charset.forName("UTF-8")) : "";
  }

  public void setPlainData(byte[] plainData) {
    // Same size rule as setData, applied to the plain-text length and written to the plain-text
    // file.
    if (ProgramInfo.isOtherPlatform() && plainData != null && plainData.length >= MAX_BLOB_SIZE) {
      this.plainData = null;
      // save it in the external complex blob
      try {
        File complexBlobFile = CourseSettings.getInstance().getPlainResourceFile(this);
        FileHelper.writeBytes(complexBlobFile, plainData);
      } catch (IOException e) {
        logger.error("Could not store resource plain data in external blob for href: " + getHref(), e);
      }
    } else {
      this.plainData = plainData;
    }
  }
  
  public void setPlainDataString(String plainData) {
    setPlainData(plainData.getBytes(Charset.forName("UTF-8")));
  }
  
  /**
   * Sets the bytes and size in that order, because later getPlainData calls read sizeBytes to
   * decide where to look; plain text is built only for text/html, text/plain and
   * application/xhtml+xml.
   */
  public void fillData_mediaType(ByteData resourceBytes, String mediaType, File fullResourceFile)  {
    setData(resourceBytes);
    // A null resourceBytes throws before this line in setData; this call is outside the try block,
    // so the exception reaches the caller.
    setSizeBytes((long) resourceBytes.getLength());

    if (mediaType != null) {
      try {
        // check if we have to build the plainData
        if (mediaType.equals("text/html") || mediaType.equals("text/plain") || mediaType.equals("application/xhtml+xml")) {
          // check if we have to save the fullResourceFile plainData 
          if (fullResourceFile != null && fullResourceFile.exists()) {
            // A file given by the caller and present on disk is stored as the plain data as it is,
            // and the HTML parsing below is then skipped.
            setPlainData(ByteData.fromFile(fullResourceFile).getData());           
          }
          // if not, parse the HTML 
          if (getPlainData() == null) {
            // The HTML is parsed only when no plain data could be found, including any left from
            // an earlier call.
            String htmlString = resourceBytes.toString();
            // store the plain text of the <body> content
            String body = null;  
            // Case-insensitive, so tags such as "<BODY class=x>" are matched too.
            StringScanner scanner = StringScanner.of(htmlString);
            scanner.setCaseSensitive(false);
            // Scans up to the opening body tag, consumes it, then moves up to the closing ">" of
            // that tag, so attributes such as class=x are skipped.
            if (scanner.scanUpToString("<body", null) && scanner.scanString("<body", null)) {
              scanner.scanUpToString(">", null);
              // Keeps the text after the character at the scanner position, that is, from just
              // after the ">" to the end of the document.
              body = scanner.getString().substring(scanner.getPosition() + 1);
            }
            // A missing body tag, or a body of at most one character (for example "<body>" at the
            // very end), falls back to converting the whole document.
            if (body ==null || body.length() <= 1) {
              // if we cannot find or parse the part inside the body, index the whole html 
              body = htmlString;
            } 
            
            // Stored as UTF-8, so it matches how getPlainDataString decodes it.
            setPlainData(TextUtils.trimNull(HtmlText.toPlainText(body)).getBytes(Charset.forName("UTF-8")));
          }
        }
      } catch (Exception e) {
        logger.error("Could not fillData for resource: " + this, e);
      }
    }
  }

  public ILPIssueDef getIssue() {
    return issue;
  }

  public void setIssue(ILPIssueDef issue) {
    this.issue = issue;
  }

  public ILPTopic getTopic() {
    return topic;
  }

  public void setTopic(ILPTopic topic) {
    this.topic = topic;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  public void setDownloadUrl(String downloadUrl) {
    this.downloadUrl = downloadUrl;
  }
  
  /**
   * Asks ResourceDownloader whether a local copy exists; no stored field of this class is read
   * here.
   */
  public boolean isAssetDownloaded() {
    return ResourceDownloader.getInstance().isDownloadedExternally(this);
  }
  
  /**
   * A resource counts as an asset exactly when it has a download URL, whatever the href.
   */
  public boolean isAssetResource() { 
    return downloadUrl != null;
  }
  
  public boolean isExternalDownloadable() {
    if (TextUtils.isEmpty(href)) {
      return false;
    }
    // exclude local links
    if (href.startsWith("http://localhost")) {
      return false;
    }
    // exclude streaming platforms like YouTube and Vimeo; other resources need a known mediaType
    return (!(href.contains("www.youtube.com") || href.contains("youtu.be") || href.contains("vimeo.com"))) && !TextUtils.isEmpty(getMediaType());
  }
  
  /**
   * The download URL wins over the href when both are set, the same choice getResourceIconCss
   * makes.
   */
  public String downloadOrHrefUrl() {
    return getDownloadUrl() != null ? getDownloadUrl() : getHref(); 
  }

  /**
   * Each state carries a localization key for its label and a CSS class for styling.
   */
  public enum ResourceDetailState {
    RESOURCE_STATE_UNDEFINED("resourceDetail.label.status.undefined", "statusUndefined"),
    RESOURCE_STATE_READY_TO_DOWNLOAD("resourceDetail.label.status.readyToDownload", "statusReadyToDownload"),
    RESOURCE_STATE_ONLY_STREAM_AVAILABLE("resourceDetail.label.status.onlyStreamAvailable", "statusOnlyStreamAvailable"),
    RESOURCE_STATE_SAVED_LOCALLY("resourceDetail.label.status.savedLocally", "statusSavedLocally"),
    RESOURCE_STATE_INVALID_SOURCE("resourceDetail.label.status.invalidSource", "statusInvalidSource");
    
    private String localizable;
    private String cssClass;
    
    ResourceDetailState(String localizable, String cssClass) {
      this.localizable = localizable;
      this.cssClass = cssClass;
    }
    
    public String getLocalizable() {
      return localizable;
    }

    public String getCssClass() {
      return cssClass;
    }
  }

  /**
   * The checks run in priority order: a local copy gives SAVED_LOCALLY, a downloadable asset or
   * external link gives READY_TO_DOWNLOAD, and everything else gives ONLY_STREAM_AVAILABLE;
   * UNDEFINED and INVALID_SOURCE are never returned here.
   */
  public ResourceDetailState getResourceState() {
    ResourceDownloader resourceDownloader = ResourceDownloader.getInstance();
    if (resourceDownloader.isDownloadedExternally(this)) {
      return ResourceDetailState.RESOURCE_STATE_SAVED_LOCALLY;
    } else { 
      // The download-allowed check applies only to asset resources; an external link that passes
      // isExternalDownloadable is ready whatever ResourceDownloader answers.
      if ((resourceDownloader.isDownloadAllowed(this) && isAssetResource()) || isExternalDownloadable()) {
        return ResourceDetailState.RESOURCE_STATE_READY_TO_DOWNLOAD;
      } else {
        return ResourceDetailState.RESOURCE_STATE_ONLY_STREAM_AVAILABLE;
      }
    }
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Returns 0 when unset, while the data getters read the field directly and treat null as small.
   */
  public Long getSizeBytes() {
    return sizeBytes != null ? sizeBytes : 0L;
  }


  public void setSizeBytes(Long sizeBytes) {
    this.sizeBytes = sizeBytes;
  }

  public Long getOrder() {
    return order;
  }
  
  public void setOrder(Long order) {
    this.order = order;
  }
  
  /**
   * selected is not persisted, so it starts as null after loading and reads as false until set.
   */
  public Boolean isSelected() {
    return selected != null && selected;
  }
  
  public void setSelected(Boolean selected) {
    this.selected = selected;
  }
  
  // --------------
  
  public void addTopicObject(ILPTopic topic) throws SQLException {
    // Each call inserts a new link row; the DAO's create throws SQLException if the insert fails.
    ILPTopic_Resource topicResource = new ILPTopic_Resource(topic, this);
    PersistenceManager.getInstance().getTopicResourceDao().create(topicResource);
  }
  
  /**
   * Like addTopicObject, but writes the link to the exercise link table.
   */
  public void addExerciseObject(ILPExercise exercise) throws SQLException {
    ILPExercise_Resource exerciseResource = new ILPExercise_Resource(exercise, this);
    PersistenceManager.getInstance().getExerciseResourceDao().create(exerciseResource);
  }


  
  public enum MediaType {
    IMAGE_TOPIC,
    IMAGE_EXERCISE,
    VIDEO,
    AUDIO,
    DOCUMENT;
  }

  /**
   * Documents get an icon class from their file extension; every other group uses its own CSS
   * class, for example "resourceVideo" for video.
   */
  public String getResourceIconCss() {
    ResourceGroup group = getResourceGroup();
    String css = null;
    if (group.equals(ResourceGroup.RESOURCE_GROUP_DOCUMENT)) {
      // calc suffix
      String suffix = TextUtils.getExtension(getDownloadUrl() != null ? getDownloadUrl() : getHref());

      // With no extension (for example an href that ends in a folder), the method logs and returns
      // an empty string instead of a class.
      if (TextUtils.isEmpty(suffix)) {
        logger.warn("Could not extract suffix from resource with identifier: " + getIdentifier() + " No icon will be displayed");
        return "";
      }
      
      css = getResourceCssClassFromSuffix(suffix); 
    } else {
      css = group.getCssClass();
    }
    return css;
  }
  

  
  /**
   * Matching ignores case: "PDF" becomes "pdf", is in the list and yields "resource" followed by
   * the capitalized suffix; "zip" is not in the list and yields "resourceOther".
   */
  public static String getResourceCssClassFromSuffix(String suffix) {
    List<String> docParsedTypes = Arrays.asList("doc", "docx", "dot", "dotx", "odt", "ost", "ott", "pdf", "pot", "ppt", "pptx", "pst", "xls", "xlsx", "xlt", "xltx");
    return docParsedTypes.contains(suffix.toLowerCase()) ? "resource" + TextUtils.capitalize(suffix.toLowerCase()) : "resourceOther";
  }
  
  /**
   * The integer code is what ZGROUP stores, so existing codes must not be renumbered; the CSS
   * class feeds getResourceIconCss.
   */
  public enum ResourceGroup {
   RESOURCE_GROUP_UNDEFINED(0, "resourceUndefined"),
   RESOURCE_GROUP_AUDIO(1, "resourceAudio"),
   RESOURCE_GROUP_VIDEO(2, "resourceVideo"),
   RESOURCE_GROUP_IMAGE(3, "resourceImage"),
   RESOURCE_GROUP_DOCUMENT(4, "resourceDocument"), 
   RESOURCE_GROUP_FONT(5, "resourceFont"),
   RESOURCE_GROUP_HTML(6, "resourceHtml"),
   RESOURCE_GROUP_CSS(7, "resourceCss"),
   RESOURCE_GROUP_PLAINTEXT(8, "resourcePlaintext"),
   RESOURCE_GROUP_JS(9, "resourceJS"),
   RESOURCE_GROUP_ZIP(10, "resourceZip");

    private int code;
    private String cssClass;
    
    /**
     * Filled once when the enum class loads, giving code-to-constant lookup without scanning the
     * values.
     */
    private static final Map<Integer, ResourceGroup> lookup
    = new HashMap<Integer, ResourceGroup>();
    
    static {
        for (ResourceGroup r : EnumSet.allOf(ResourceGroup.class)) {
             lookup.put(r.getCode(), r);
        }
   }
    
   ResourceGroup(int code, String cssClass) {
     this.code = code;
     this.cssClass = cssClass;
   }
   
   public int getCode() {
     return code;
   }

   public String getCssClass() {
     return cssClass;
   }
   
   public String localizedName() {
      return Localizer.getCommon().get("label.resourceGroup." + getCode());
   }
   
   public String localizedPluralName() {
     return Localizer.getCommon().get("label.resourceGroup.plural." + getCode());
   }
   
   /**
    * An unknown code such as 42 is logged and mapped to RESOURCE_GROUP_UNDEFINED, so this never
    * returns null.
    */
   public static ResourceGroup get(int code) {
     ResourceGroup group = lookup.get(code);
     if (group == null) {
       logger.error("Undefined resourceGroup code: " + code + ", defaulting to " + RESOURCE_GROUP_UNDEFINED.name());
       return RESOURCE_GROUP_UNDEFINED;
     }
     return group;
   }

   /**
    * Unlike get(int), an unknown numeric string gives null, and a non-numeric string throws
    * NumberFormatException from parseInt.
    */
   public static ResourceGroup get(String code) {
     int codeInt = Integer.parseInt(code);
     return lookup.get(codeInt);
   }

   /**
    * Checks run top to bottom and the first match wins, so exact types are tested before the
    * broader prefix tests; null or empty gives UNDEFINED without a warning.
    */
   public static ResourceGroup fromMediaType(String mediaType) {
     if (mediaType != null && !mediaType.isEmpty()) {
       // application/x-httpd-php counts as HTML here, but fillData_mediaType builds no plain text
       // for it.
       if (mediaType.equals("text/html") || mediaType.equals("application/xhtml+xml") || mediaType.equals("application/x-httpd-php")) {
         return RESOURCE_GROUP_HTML; 
       } else if (mediaType.equals("text/css")) {
         return RESOURCE_GROUP_CSS; 
       } else if (mediaType.equals("text/plain")) {
         return RESOURCE_GROUP_PLAINTEXT;
       } else if (mediaType.equals("text/javascript") || mediaType.equals("application/javascript")) {
         return RESOURCE_GROUP_JS;
       } else if (mediaType.startsWith("audio/") || mediaType.equals("application/mp3")) {
        return RESOURCE_GROUP_AUDIO; 
       } else if (mediaType.startsWith("video/") ||  mediaType.equals("application/mp4") ) {
         return RESOURCE_GROUP_VIDEO; 
       } else if (mediaType.startsWith("image/")) {
         return RESOURCE_GROUP_IMAGE; 
       } else if (mediaType.startsWith("font/") || mediaType.equals("application/font-woff") 
           || mediaType.equals("application/font-ttf") || mediaType.equals("application/x-font-ttf")
           || mediaType.equals("application/vnd.ms-opentype")) {
         // application/vnd.ms-opentype is caught here as a font before the application/vnd. prefix
         // below could classify it as a document.
         return RESOURCE_GROUP_FONT; 
       } else if (mediaType.equals("application/zip")) {
    	   // application/zip is grouped with documents, not with RESOURCE_GROUP_ZIP.
    	   return RESOURCE_GROUP_DOCUMENT;
       } else if (mediaType.equals("application/msword") || mediaType.equals("application/pdf") || 
           mediaType.equals("text/richtext") || mediaType.startsWith("application/vnd.")) {
         // The application/vnd. prefix covers the remaining vendor types, for example spreadsheet
         // and presentation formats.
         return RESOURCE_GROUP_DOCUMENT; 
       } else {
         logger.warn("Unrecognized mimeType for resourceGroup: " + mediaType);
         return RESOURCE_GROUP_UNDEFINED;
       }
     }
     return RESOURCE_GROUP_UNDEFINED;
   }
  }

  /**
   * Records which kind of content refers to the resource; the integer code is what ZREFERENCETYPE
   * stores.
   */
  public enum ResourceReference {
    RESOURCE_REFERENCE_UNDEFINED(0),
    RESOURCE_REFERENCE_TOPIC(1),
    RESOURCE_REFERENCE_USER_TOPIC(2),
    RESOURCE_REFERENCE_EXERCISE_TEXT(3),
    RESOURCE_REFERENCE_QUESTION_TEXT(4),
    RESOURCE_REFERENCE_ANSWER_TEMPLATE(5),
    RESOURCE_REFERENCE_ANSWER_CORRECT(6),
    RESOURCE_REFERENCE_ANSWER_USER(7),
    RESOURCE_REFERENCE_ISSUE(8);
    
    private int code;

    private static final Map<Integer, ResourceReference> lookup
    = new HashMap<Integer, ResourceReference>();
    
    static {
        for (ResourceReference r : EnumSet.allOf(ResourceReference.class)) {
             lookup.put(r.getCode(), r);
        }
   }
    
   ResourceReference(int code) {
     this.code = code;
   }
   
   public int getCode() {
     return code;
   }

   /**
    * Like ResourceGroup.get(int), an unknown code is logged and falls back to
    * RESOURCE_REFERENCE_UNDEFINED.
    */
   public static ResourceReference get(int code) {
     ResourceReference reference = lookup.get(code);
     if (reference == null) {
       logger.error("Undefined resourceReference code: " + code + ", defaulting to " + RESOURCE_REFERENCE_UNDEFINED.name());
       return RESOURCE_REFERENCE_UNDEFINED;
     }
     return reference;
   }

   /**
    * Parses the string first; an unknown number gives null and non-numeric text throws
    * NumberFormatException.
    */
   public static ResourceReference get(String code) {
     int codeInt = Integer.parseInt(code);
     return lookup.get(codeInt);
   }
   
   /**
    * Only the topic and user-topic references belong in the topic table of contents.
    */
   public boolean showInTopicToc() {
     return this.equals(RESOURCE_REFERENCE_TOPIC) || this.equals(RESOURCE_REFERENCE_USER_TOPIC);
   }

   /**
    * The exact complement of showInTopicToc, so UNDEFINED and ISSUE also show in the exercise
    * table of contents.
    */
   public boolean showInExerciseToc() {
     return !showInTopicToc();
   }
}
  
  // ---------------------------------------------------------------------------

  @Override
  public String toString() {
    // Prints the issue and topic objects through their own toString, which in turn may print
    // nested references.
    return "ILPResource [identifier=" + identifier + ", href=" + href
        + ", mediaType=" + mediaType 
        + ", pk=" + pk 
        + ", issue=" + issue
        + ", topic=" + topic
        + "]";
  }

  @Override
  public int hashCode() {
    // Combines the superclass hash with identifier and issue, the same fields equals compares, so
    // equal resources hash alike.
    final int prime = 31;
    int result = super.hashCode();
    result = prime * result + ((identifier == null) ? 0 : identifier.hashCode());
    result = prime * result + ((issue == null) ? 0 : issue.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    // The superclass check comes first, so two resources are equal only if it accepts them and
    // their identifier and issue match.
    if (!super.equals(obj)) {
      return false;
    }
    // Exact class comparison, so an instance of a subclass never equals a plain ILPResource.
    if (getClass() != obj.getClass()) {
      return false;
    }
    ILPResource other = (ILPResource) obj;
    if (identifier == null) {
      if (other.identifier != null) {
        return false;
      }
    } else if (!identifier.equals(other.identifier)) {
      return false;
    }
    if (issue == null) {
      if (other.issue != null) {
        return false;
      }
    } else if (!issue.equals(other.issue)) {
      return false;
    }
  
    return true;
  }

  /**
   * Returns a constant class name that does not depend on this resource's fields.
   */
  public String getExternalVideoIconCss() {
    return "resourceVideoExternal";
  }
  
}
