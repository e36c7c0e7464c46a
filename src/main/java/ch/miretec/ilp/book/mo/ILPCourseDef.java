/*
 * Maps one course row of the ZILPCOURSEDEF table through ORMLite and adds lookups on top of it.
 * Plain columns have getters, several of which supply defaults. The issue and property foreign
 * collections are created on demand. Every property read goes through
 * propertyForTarget_name_defaultProperty, which queries BookRepository and falls back from the
 * exact target to RCP (for WIN and MAC) and then to ALL. The typed readers, portal titles, layout
 * flags and the hash sit on that method. buildMd5, updateMd5 and verifyMd5 share the md5 column:
 * updateMd5 stores a hash that verifyMd5 later recomputes and compares. Identity combines the
 * superclass check with courseId and reference.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.app.AppUtils.TargetType;
import ch.miretec.ilp.base.auth.LicenseFactory.AuthorizationState;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.course.BookConstants.ContentState;
import ch.miretec.ilp.book.course.CourseAccess;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Tabelle: ZILPCOURSEDEF
 */
@DatabaseTable(tableName = ILPCourseDef.TABLE_NAME)
public class ILPCourseDef extends AbstractCoreDataModel {

  /** persistente Felder */
  public static final String TITLE_FIELD_NAME = "ZTITLE";
  /**
   * Column names are shared between the field annotations below and any code that refers to these
   * columns by name, so renaming a constant renames the column.
   */
  public static final String PRODUCTID_FIELD_NAME = "ZPRODUCTID";
  public static final String SKU_FIELD_NAME = "ZSKU";
  public static final String PRINTCODE_FIELD_NAME = "ZPRINTCODE";
  public static final String EDITION_FIELD_NAME = "ZEDITION";
  public static final String TABORDER_FIELD_NAME = "ZTABORDER";
  public static final String MANDANTID_FIELD_NAME = "ZMANDANTID";
  public static final String CATALOGNAME_FIELD_NAME = "ZCATALOGNAME";
  public static final String LANGUAGECODE_FIELD_NAME = "ZLANGUAGECODE";
  public static final String ISBN_FIELD_NAME = "ZISBN";
  public static final String PUBLISHDATE_FIELD_NAME = "ZPUBLISHDATE";
  public static final String AUTHORS_FIELD_NAME = "ZAUTHORS";
  public static final String ABSTRACT_FK_FIELD_NAME = "ZABSTRACT";
  public static final String AUTH_STATE_FIELD_NAME = "ZAUTHSTATE";
  public static final String COURSEID_FIELD_NAME = "ZCOURSEID";
  public static final String REFERENCE_FIELD_NAME = "ZREFERENCE";
  public static final String MD5_FIELD_NAME = "ZMD5";
  public static final String CONTENT_STATE_FIELD_NAME = "ZCONTENTSTATE";

  /** logger */
  private static final Logger logger = Logger.getLogger(ILPCourseDef.class);

  /** Tabellenname */
  public static final String TABLE_NAME = "ZILPCOURSEDEF";

  /** Titel */
  @DatabaseField(columnName = TITLE_FIELD_NAME, canBeNull = true)
  private String title;

  /** Produkt */
  @DatabaseField(columnName = PRODUCTID_FIELD_NAME, canBeNull = true, index = true)
  private String productId;

  /** Artikelnummer */
  @DatabaseField(columnName = SKU_FIELD_NAME, canBeNull = true, index = true)
  private String sku;

  /** PrintCode */
  @DatabaseField(columnName = PRINTCODE_FIELD_NAME, canBeNull = true)
  private String printCode;

  /** Ausgabe */
  @DatabaseField(columnName = EDITION_FIELD_NAME, canBeNull = true, index = true)
  private Integer edition;

  /** Sortierung */
  @DatabaseField(columnName = TABORDER_FIELD_NAME, canBeNull = true)
  private Integer tabOrder;

  /** ISBN */
  @DatabaseField(columnName = ISBN_FIELD_NAME, canBeNull = true, index = true)
  private String isbn;

  /** Mandant */
  @DatabaseField(columnName = MANDANTID_FIELD_NAME, canBeNull = true, index = true)
  private String mandantId;

  /** Katalog */
  @DatabaseField(columnName = CATALOGNAME_FIELD_NAME, canBeNull = true)
  private String catalogName;

  /** Sprache */
  @DatabaseField(columnName = LANGUAGECODE_FIELD_NAME, canBeNull = true, index = true)
  private String languageCode;

  /** Publikationsdatum */
  @DatabaseField(columnName = PUBLISHDATE_FIELD_NAME, canBeNull = true)
  private DateTime publishDate;

  /** Autoren */
  @DatabaseField(columnName = AUTHORS_FIELD_NAME, canBeNull = true)
  private String authors;

  /** Eigenes Modell für das Abstract */
  @DatabaseField(canBeNull = true, foreign = true, columnName = ABSTRACT_FK_FIELD_NAME, index = true)
  private ILPAbstract ilpAbstract;

  /** Authorisierungs-Status */
  @DatabaseField(columnName = AUTH_STATE_FIELD_NAME, canBeNull = true, index = true)
  private Integer authState;

  /** Kurs-ID */
  @DatabaseField(columnName = COURSEID_FIELD_NAME, canBeNull = false, index = true)
  private String courseId;

  /** Referenz */
  @DatabaseField(columnName = REFERENCE_FIELD_NAME, canBeNull = false, index = true)
  private String reference;

  /** Verifikation des gesamten Kurses */
  @DatabaseField(columnName = MD5_FIELD_NAME, canBeNull = true)
  private String md5;

  /** Laden-/Content Status */
  @DatabaseField(columnName = CONTENT_STATE_FIELD_NAME, canBeNull = true, index = true)
  private Integer contentState;

  /**
   * Loaded eagerly whenever the course row is read, ordered by the ZORDER column of the issue
   * table; getIssues rebuilds it when the field is null.
   */
  @ForeignCollectionField(orderColumnName = "ZORDER", eager = true)
  private ForeignCollection<ILPIssueDef> issues;

  /**
   * Not eager, so iterating this collection queries the property table each time; getProperties
   * creates it when ORMLite has not assigned one.
   */
  @ForeignCollectionField
  private ForeignCollection<ILPProperty> properties;

  /**
   * Default constructor.
   */
  public ILPCourseDef() {
  }

  /**
   * Constructor with attributes.
   */
  public ILPCourseDef(String courseId_, String reference_) {
    // Sets the two columns declared canBeNull = false, so a course built this way can be inserted;
    // all other fields stay null until set, and several getters map null to a default.
    super();
    courseId = courseId_;
    reference = reference_;
  }

  public String getCourseId() {
    return courseId;
  }

  public void setCourseId(String courseId) {
    this.courseId = courseId;
  }

  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  /**
   * Joins the two identifying columns with an underscore, e.g. courseId "C1" and reference "R2"
   * give "C1_R2"; a null part appears as the text "null".
   */
  public String getCourseId_reference() {
    return courseId + "_" + reference;
  }

  public String getAuthors() {
    return authors;
  }

  public String getAuthorsAsHtml() {
    // Null authors become an empty string, and each newline becomes a break tag, e.g. "\nA\nB"
    // becomes "<br/>A<br/>B"; the loop then drops leading tags until the trimmed text no longer
    // starts with one, leaving "A<br/>B".
    String result = TextUtils.trimNull((getAuthors() != null ? getAuthors() : "").replace("\n", "<br/>"));
    // führende Zeilenumbrüche entfernen
    while(result.trim().startsWith("<br/>"))
      result = TextUtils.afterFirstMatch(result, "<br/>");
    return result;
  }

  public void setAuthors(String authors) {
    this.authors = authors;
  }

  public DateTime getPublishDate() {
    return publishDate;
  }

  public void setPublishDate(DateTime publishDate) {
    this.publishDate = publishDate;
  }

  public String getPrintCode() {
    return printCode;
  }

  public void setPrintCode(String printCode) {
    this.printCode = printCode;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSku() {
    return sku;
  }

  public void setSku(String sku) {
    this.sku = sku;
  }

  public String getProductId() {
    return productId;
  }

  public void setProductId(String productId) {
    this.productId = productId;
  }

  public Integer getTabOrder() {
    // Null is reported as -1, so callers comparing tab orders always get a number.
    return tabOrder == null ? -1 : tabOrder;
  }

  public void setTabOrder(Integer tabOrder) {
    this.tabOrder = tabOrder;
  }

  public Integer getEdition() {
    // Null edition is reported as 0, which getPrintCodeOrEdition also relies on.
    return (edition == null) ? 0 : edition;
  }

  public void setEdition(Integer edition) {
    this.edition = edition;
  }

  public String getPrintCodeOrEdition() {
    // A non-blank print code wins; otherwise the edition is used as text, so with neither set the
    // result is "0".
    return (StringUtils.isNotBlank(getPrintCode())) ? getPrintCode() : "" + getEdition();
  }

  public ILPAbstract getIlpAbstract() {

    try {
      // The foreign abstract normally holds only its id until refreshed, so a null text is taken
      // as not yet loaded; a failed refresh is logged and the partly loaded object is returned.
      if (ilpAbstract != null && ilpAbstract.getText() == null)
        PersistenceManager.getInstance().getAbstractDao().refresh(ilpAbstract);
    } catch (SQLException e) {
      String msg = String.format(Locale.ENGLISH, "Cannot refresh ILPAbstract. Message: %s", e.getMessage());
      logger.error(msg);
    }
    return ilpAbstract;
  }

  public void setIlpAbstract(ILPAbstract ilpAbstract) {
    this.ilpAbstract = ilpAbstract;
  }

  public ForeignCollection<ILPIssueDef> getIssues() {
    if (issues == null) {
      try {
        // assignEmptyForeignCollection finds the field by its name, so the literal "issues" must
        // match the field; both refresh calls then load the rows. If the assignment fails, the
        // method returns null.
        PersistenceManager.getInstance().getCourseDefDao().assignEmptyForeignCollection(this, "issues");
        issues.refreshCollection();
        issues.refreshAll();
      } catch (SQLException e) {
        logger.error("Could not create empty foreign collection for course.issues", e);
      }
    }
    return issues;
  }

  public void setIssues(ForeignCollection<ILPIssueDef> issues) {
    this.issues = issues;
  }

  public void refreshIssuesCollection() {
    // Only clears the field; the next getIssues call builds and loads a fresh collection.
    this.issues = null;
  }

  public ILPIssueDef firstIssue() {
    try {
      // Repository failures are logged and reported as null, the same as a course without issues.
      return BookRepository.getInstance().getFirstIssue(this);
    } catch (SchemaException e) {
      logger.error("Could not fetch first issue of course: " + this, e);
    }
    return null;
  }

  public ILPIssueDef getForceLoadIssue() {
    // The issue id comes from the current target's property with the usual fallback; a missing or
    // blank value means no forced issue.
    String issueId = propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "forceLoadIssueId",
      null);
    if (issueId != null) {
      try {
        return BookRepository.getInstance().findIssueByIds(issueId, getCourseId(), getReference());
      } catch (SchemaException e) {
        logger.error("Could not fetch forceLoad issue with issueId: " + issueId + " for coruse: " + this, e);
      }
    }
    return null;
  }

  /**
   * Licensing is per course as soon as either SKU or product id is non-empty; isIssueBasedLicensed
   * is its exact complement.
   */
  public boolean isCourseBasedLicensed() {
    return StringUtils.isNotEmpty(getSku()) || StringUtils.isNotEmpty(getProductId());
  }

  public boolean isIssueBasedLicensed() {
    return !isCourseBasedLicensed();
  }

  public boolean hasSplittedIssues() {
    // Any one of the three split properties, resolved with target fallback and not blank, marks
    // the issues as split.
    boolean result = (propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "issueAutoSplit", null) != null)
        || (propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "issueSplitExpression", null) != null)
        || (propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "issueSplitLevel", null) != null);
    return result;
  }

  public ForeignCollection<ILPProperty> getProperties() {
    if (properties == null) {
      try {
        // Same lazy creation as getIssues but without refreshAll; a failed assignment leaves the
        // field null.
        PersistenceManager.getInstance().getCourseDefDao().assignEmptyForeignCollection(this, "properties");
        properties.refreshCollection();
      } catch (SQLException e) {
        logger.error("Could not create empty foreign collection for course.properties", e);
      }

    }
    return properties;
  }

  public void setProperties(ForeignCollection<ILPProperty> properties_) {
    properties = properties_;
  }

  public void pruneSpecificTargetPropertiesNamed(String propName) {
    List<ILPProperty> pruneProps = new ArrayList<>();
    // Nothing can be pruned when the properties collection could not be created.
    if (getProperties() == null) {
      return;
    }
    // Entries targeting ALL are kept, so only target-specific overrides of propName are collected.
    for (ILPProperty prop : getProperties()) {
      if (!prop.getTargetType().equals(TargetType.TARGET_TYPE_ALL) && prop.getKey().equals(propName)) {
        pruneProps.add(prop);
      }
    }
    try {
      // All collected entries are deleted in one call; a failure is logged and nothing is thrown
      // to the caller.
      PersistenceManager.getInstance().getPropertyDao().delete(pruneProps);
    } catch (SQLException e) {
      logger.error("Could not delete properties to be pruned having name: " + propName, e);
    }
  }

  public ILPProperty propertyForTarget_name(TargetType targetType_, String name_) {
    // Same lookup with no default, but an unresolved name is logged as a warning with course,
    // target and name.
    ILPProperty result = propertyForTarget_name_defaultProperty(targetType_, name_, null);
    if (result == null) {
      String msg = String.format(Locale.ENGLISH, "No property defined on course: %s, target: %s named: %s", courseId,
        targetType_.name(), name_);
      logger.warn(msg);
    }
    return result;
  }

  public ILPProperty propertyForExactTarget_name(TargetType targetType_, String name_) throws SchemaException {
    // Exact-target lookup without any fallback; SchemaException reaches the caller instead of
    // being logged.
    return BookRepository.getInstance().findProperty(name_, this, targetType_);
  }

  /**
   * Sucht zuerst eine Property für das exakte Target, für WIN/MAC danach für RCP und zuletzt für ALL.
   */
  public ILPProperty propertyForTarget_name_defaultProperty(TargetType targetType_, String name_,
      ILPProperty defaultProperty) {
    // Example: asking for WIN when the list holds only RCP and ALL entries finds no match in the
    // first loop and returns the RCP entry from the second. Asking for ALL runs only the first
    // loop. If several entries share a target, the first in the repository's order wins.
    ILPProperty result = defaultProperty;
    try {
      List<ILPProperty> list = BookRepository.getInstance().findProperties(name_, this);
      for (ILPProperty prop : list) {
        if (prop.getTargetType().equals(targetType_)) {
          result = prop;
          return result;
        }
      }
      if ((targetType_ == TargetType.TARGET_TYPE_WIN) || (targetType_ == TargetType.TARGET_TYPE_MAC)) {
        for (ILPProperty prop : list) {
          if (prop.getTargetType().equals(TargetType.TARGET_TYPE_RCP)) {
            result = prop;
            return result;
          }
        }
      }
      // Skipped for ALL because the first loop has already looked for that target.
      if (targetType_ != TargetType.TARGET_TYPE_ALL) {
        for (ILPProperty prop : list) {
          if (prop.getTargetType().equals(TargetType.TARGET_TYPE_ALL)) {
            result = prop;
            return result;
          }
        }
      }
    } catch (SchemaException e) {
      // Repository errors fall through to the given default, so callers cannot tell an error from
      // an absent property.
      logger.error("Could not fetch properties with name: " + name_ + " on course: " + this, e);
    }
    return result;
  }

  public boolean propertyBooleanForTarget_name_defaultValue(TargetType targetType_, String name_, boolean dflt_) {
    boolean result = dflt_;
    ILPProperty prop = propertyForTarget_name_defaultProperty(targetType_, name_, null);
    // A missing property or blank value keeps the default; a value that boolValue cannot parse is
    // logged and also yields the default.
    if ((prop != null) && (StringUtils.isNotBlank(prop.getValue()))) {
      try {
        result = prop.boolValue();
      } catch (Exception e) {
        logger.error("Could not parse property: " + name_ + ". Returning default: " + dflt_, e);
      }
    }
    return result;
  }

  public float propertyFloatForTarget_name_defaultValue(TargetType targetType_, String name_, float dflt_) {
    float result = dflt_;
    ILPProperty prop = propertyForTarget_name_defaultProperty(targetType_, name_, null);
    // Same rules as the boolean reader: a value of "  " counts as blank and returns dflt_ without
    // parsing.
    if ((prop != null) && (StringUtils.isNotBlank(prop.getValue()))) {
      try {
        result = prop.floatValue();
      } catch (Exception e) {
        logger.error("Could not parse property: " + name_ + ". Returning default: " + dflt_, e);
      }
    }
    return result;
  }

  public int propertyIntForTarget_name_defaultValue(TargetType targetType_, String name_, int dflt_) {
    int result = dflt_;
    ILPProperty prop = propertyForTarget_name_defaultProperty(targetType_, name_, null);
    // Same rules again; any exception from intValue, not only a number format error, is caught and
    // gives the default.
    if ((prop != null) && (StringUtils.isNotBlank(prop.getValue()))) {
      try {
        result = prop.intValue();
      } catch (Exception e) {
        logger.error("Could not parse property: " + name_ + ". Returning default: " + dflt_, e);
      }
    }
    return result;
  }

  public String propertyStringForTarget_name_defaultValue(TargetType targetType_, String name_, String dflt_) {

    String result = dflt_;
    ILPProperty prop = propertyForTarget_name_defaultProperty(targetType_, name_, null);
    // No parsing here, but a blank stored value is still treated as absent, so "portal.title" set
    // to "" yields the given default.
    if ((prop != null) && (StringUtils.isNotBlank(prop.getValue())))
      result = prop.stringValue();
    return result;
  }

  public boolean hasPropertyForTarget_name_value(TargetType targetType_, String name_, String value_) {

    // Unlike the readers above, this matches target, key and value exactly with no fallback, and
    // it iterates the course's own collection rather than querying BookRepository.
    CloseableIterator<ILPProperty> it = getProperties().closeableIterator();
    try {
      while (it.hasNext()) {
        ILPProperty prop = it.next();
        if (prop.getTargetType().equals(targetType_) && prop.getKey().equals(name_) && prop.getValue().equals(value_))
          return true;
      }
    }
    finally {
      // The finally block closes the iterator even on the early return, releasing its database
      // cursor; a close failure is ignored.
      if (it != null)
        try {
          it.close();
        } catch (IOException e) {
          // nothing to do ...
        }
    }
    return false;
  }

  public boolean hasPropertyForTarget_name(TargetType targetType_, String name_) {

    // Same exact-target scan as the value check, but any value counts.
    CloseableIterator<ILPProperty> it = getProperties().closeableIterator();
    try {
      while (it.hasNext()) {
        ILPProperty prop = it.next();
        if (prop.getTargetType().equals(targetType_) && prop.getKey().equals(name_))
          return true;
      }
    }
    finally {
      if (it != null)
        try {
          it.close();
        } catch (IOException e) {
          // nothing to do ...
        }
    }
    return false;
  }

  public void addClassificationObject(ILPClassification classification) throws SQLException {
    // Each call inserts a new link row; nothing here checks for an existing link, and SQLException
    // reaches the caller.
    ILPCourseDef_Classification refl = new ILPCourseDef_Classification(this, classification);
    PersistenceManager.getInstance().getCourseDefClassificationDao().create(refl);
  }

  public void removeClassificationsObject(ILPClassification clazz) {
    // Removal is delegated to the repository, which is given both the classification and this
    // course.
    BookRepository.getInstance().unlinkClassification(clazz, this);
  }

  public ILPClassification classificationForType_name(ILPClassification.ClassificationType type_, String name_)
      throws SchemaException {
    return BookRepository.getInstance().findCourseClassificationByName(type_, name_, this);
  }

  public List<ILPClassification> classificationsForType(ILPClassification.ClassificationType type) {
    try {
      return BookRepository.getInstance().findCourseClassificationsOfType(type, this);
    } catch (SchemaException e) {
      // Errors are logged and reported as an empty list, so callers can iterate the result
      // directly.
      logger.error("Could fetch classifications of course: " + this, e);
    }
    return new ArrayList<>();
  }

  public boolean hasClassification(ILPClassification clazz) {
    try {
      // Looks up this course's classification with the same type and name and compares it by
      // equals; no match or a repository error gives false.
      return clazz.equals(classificationForType_name(clazz.getClassificationType(), clazz.getName()));
    } catch (SchemaException e) {
      logger.error("Could not check for classification: " + clazz + " on course: " + this, e);
    }
    return false;
  }

  public void addGrantedGroupObject(ILPGroup group) throws SQLException {
    // Same linking pattern as classifications, inserting a row into the course–group join table.
    ILPCourseDef_Group refl = new ILPCourseDef_Group(this, group);
    PersistenceManager.getInstance().getCourseDefGroupDao().create(refl);
  }

  public void removeGrantedGroupObject(ILPGroup group) {
    BookRepository.getInstance().unlinkCourseFromGroup(group, this);
  }

  public boolean isUpdateAvailable() {
    boolean result = false;
    // The non-short-circuit OR still calls isUpdateAvailable on every issue after one returns
    // true.
    ForeignCollection<ILPIssueDef> issues_ = getIssues();
    for (ILPIssueDef issue : issues_) {
      result = result | issue.isUpdateAvailable();
    }
    return result;
  }

  public String getMandantId() {
    return mandantId;
  }

  public void setMandantId(String mandantId) {
    this.mandantId = mandantId;
  }

  public String getCatalogName() {
    return catalogName;
  }

  public void setCatalogName(String catalogName) {
    this.catalogName = catalogName;
  }

  public String getMandantCatalogKey() {
    // Both parts are required; mandant "M1" with catalog "Main" gives "M1_Main", while a missing
    // part is logged and gives null.
    if (catalogName == null) {
      logger.error("No catalogName defined on course: " + this);
      return null;
    }
    if (mandantId == null) {
      logger.error("No mandantId defined on course: " + this);
      return null;
    }
    return mandantId + "_" + catalogName;
  }

  public String getLanguageCode() {
    // A blank or missing language code is reported as "DE".
    return StringUtils.isNotBlank(languageCode) ? languageCode : "DE";
  }

  public void setLanguageCode(String languageCode) {
    this.languageCode = languageCode;
  }

  public String getIsbn() {
    return isbn;
  }

  public void setIsbn(String isbn) {
    this.isbn = isbn;
  }

  public String getIsbnOrReference() {
    // Falls back from a non-blank ISBN to the reference and finally to "-", so the result is never
    // null.
    return StringUtils.isNotBlank(getIsbn()) ? getIsbn() : getReference() != null ? getReference() : "-";
  }

  public String portalOrCourseTitle() {
    // The course title is the fallback only when the portal title property is missing or blank.
    return propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "portal.title", getTitle());
  }

  public String portalTitle() {
    return propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "portal.title", "");
  }

  public String portalOrCourseSubTitle() {
    // Falls back to the abstract's title, which may first refresh the abstract from the database
    // through getIlpAbstract.
    return propertyStringForTarget_name_defaultValue(
      TargetType.detectCurrent(),
      "portal.subtitle",
      getIlpAbstract() != null && getIlpAbstract().getTitle() != null ? getIlpAbstract().getTitle() : "");
  }

  public String portalSubTitle() {
    return propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(), "portal.subtitle", "");
  }

  public Integer getAuthState() {
    return authState;
  }

  public AuthorizationState getAuthorizationState() {
    // A stored code is mapped through fromCode; only a null column gives the undefined state
    // directly.
    if (authState == null) {
      return AuthorizationState.AUTHORIZATION_STATE_UNDEFINED;
    }
    return AuthorizationState.fromCode(authState.intValue());
  }

  public void setAuthState(Integer authState) {
    this.authState = authState;
  }

  public void setAuthorizationState(AuthorizationState aState) {
    // Stores the enum's integer code, the same value getAuthorizationState maps back.
    setAuthState(aState.getCode());
  }

  public Integer getContentState() {
    return contentState;
  }

  public ContentState getContentStateEnum() {
    if (contentState == null) {
      return ContentState.CONTENT_STATE_UNDEFINED;
    }
    return ContentState.fromCode(contentState.intValue());
  }

  public void setContentState(Integer contentState) {
    this.contentState = contentState;
  }

  public void setContentState(ContentState contentState_) {
    this.contentState = contentState_.getCode();
  }

  public void updateContentState() {
    // Full loading is tested first, so a course that passes both checks is marked fully loaded
    // rather than partly loaded.
    if (CourseAccess.isFullyLoaded(this)) {
      setContentState(ContentState.CONTENT_STATE_FULLY_LOADED);
    } else if (CourseAccess.hasAnyContent(this)) {
      setContentState(ContentState.CONTENT_STATE_PARTIALLY_LOADED);
    } else {
      setContentState(ContentState.CONTENT_STATE_NOT_LOADED);
    }
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  /**
   * Bildet einen MD5-Hash über Kurs-ID, Referenz, Artikelnummer und die Autorisierungs-Properties.
   * <p/>
   * Verändert sich einer dieser Werte, stimmt der gespeicherte Hash nicht mehr.
   * 
   * @return der MD5-Hash
   */
  public String buildMd5() {
    // The hash input is a fixed prefix, the course id, the reference behind a literal marker, the
    // SKU or "", the access-policy properties, and a fixed suffix. Properties resolve for the
    // target detected at call time, so the same row can hash differently on another target.
    StringBuffer parts = new StringBuffer("_:s\u00f6SN\u2211");
    parts.append(getCourseId());
    // A null reference is formatted as the text "null" rather than skipped, so a hash built before
    // the reference is set will not match one built after.
    parts.append(String.format(Locale.ENGLISH, "nc;%s", reference));
    parts.append(getSku() != null ? getSku() : "");
    parts.append(propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(),
      "AuthorizationAccessPolicy", ""));
    parts.append(propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(),
      "AuthorizationAccessPolicy.numberOfAllowedAccesses",
      ""));
    parts.append(propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(),
      "AuthorizationAccessPolicy.restrictedTag", ""));
    parts.append(propertyStringForTarget_name_defaultValue(TargetType.detectCurrent(),
      "AuthorizationAccessPolicy.restrictedTag", ""));
    parts.append("^dfW0");
    return TextUtils.md5Hex(parts.toString());
  }

  public void updateMd5() {
    // Only assigns the field; the stored row keeps its old hash until the course is saved.
    md5 = buildMd5();
  }

  /**
   * Verifiziert den MD5-Hash
   * 
   * @return TRUE, wenn der Hash mit den gegebenen Werten verifiziert ist
   */
  public boolean verifyMd5() {
    // A course without a stored hash never verifies.
    if (md5 == null)
      return false;
    String encHash = buildMd5();
    boolean result = md5.equals(encHash);
    if (!result)
      logger.debug(String.format("Verification failed on course: %s", getCourseId()));
    return result;
  }

  public boolean isFixedLayout() {
    // Both layout flags default to false when the property is missing, blank or unparsable.
    return this.propertyBooleanForTarget_name_defaultValue(TargetType.detectCurrent(), "fixedLayout", false);
  }

  public boolean hasEditableFields() {
    return this.propertyBooleanForTarget_name_defaultValue(TargetType.detectCurrent(), "editableFields",
      false);
  }

  public boolean hasSyncData() {
    boolean result = false;
    // Stops at the first issue with a last sync time, so one synced issue is enough.
    for (ILPIssueDef issue : getIssues()) {
      if (issue.getLastSync() != null) {
        result = true;
        break;
      }
    }
    return result;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Combines the superclass hash with the same two columns that equals compares, so equal
    // courses hash alike.
    int result = super.hashCode();
    result = prime * result + ((courseId == null) ? 0 : courseId.hashCode());
    result = prime * result + ((reference == null) ? 0 : reference.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    // The superclass comparison runs before the class check; the two columns are then compared
    // with null treated as equal only to null.
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    ILPCourseDef other = (ILPCourseDef) obj;
    if (courseId == null) {
      if (other.courseId != null)
        return false;
    } else if (!courseId.equals(other.courseId))
      return false;
    if (reference == null) {
      if (other.reference != null)
        return false;
    } else if (!reference.equals(other.reference))
      return false;
    return true;
  }

  @Override
  public String toString() {
    // Used in the log messages of this class, so course id, reference and pk appear in every
    // logged error.
    return "ILPCourseDef [courseId=" + courseId + ", reference=" + reference + ", pk=" + pk + "]";
  }

}
