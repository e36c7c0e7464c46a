/*
 * Imports a course catalog XML document into the book database, creating, updating or deleting
 * course definitions with their abstracts, properties, classifications, issues, issue attributes
 * and resources. handleDocument reads the root's mandant, name and version, then walks each course
 * element inside one ORMLite transaction. Per course it syncs the fields and child collections,
 * then each issue in the same way, and finally carries ebook dates over to issues that cannot be
 * downloaded. Execution strategies and resource-sync entries are not stored as rows; they are
 * handed to BookSession for their course or issue. The key-snapshot and prune helpers remove
 * properties and attributes that the catalog no longer lists.
 */
package ch.miretec.ilp.book.epub;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.ConfigEntry;
import ch.miretec.ilp.base.auth.LicenseFactory;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.text.DesEncrypter;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlAttribute;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlFileLoader;
import ch.miretec.ilp.base.xml.XmlNavigator;
import ch.miretec.ilp.book.course.BookSession;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.mo.ILPAbstract;
import ch.miretec.ilp.book.mo.ILPAttribute;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPProperty;
import ch.miretec.ilp.book.mo.ILPResource;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CourseCatalogParser extends XmlFileLoader
{
    private static Logger log = Logger.getLogger(CourseCatalogParser.class);

    /**
     * The decrypter goes to XmlFileLoader, presumably so it can read encrypted catalog files; the
     * no-argument form leaves that to the base class defaults.
     */
    public CourseCatalogParser(DesEncrypter decrypter)
    { super(decrypter); }

    public CourseCatalogParser()
    { super(); }

    /**
     * Entry point called with the loaded document. It runs every course import in one transaction
     * and reports any failure as CheckedException.
     */
    @Override
    public void handleDocument(XmlDocument document) throws CheckedException
    {
        final BookRepository repository = BookRepository.getInstance();

        XmlElement root = document.getRoot();
        // An empty mandantId means the catalog has no mandant, and existing course mandants are
        // then left alone further down.
        String mandantId = root.getAttributeValue("mandantId", "");
        String catalogName = root.getAttributeValue("name", "");
        String catalogVersion = root.getAttributeValue("version", "");

        log.info(String.format(Locale.ENGLISH, "Parsing courseCatalog, mandantId: %s, catalogName: %s, catalogVersion: %s", mandantId, catalogName, catalogVersion));

        final List<XmlElement> courses = document.getRoot().selectChildren("course");

        // An empty course list only logs a warning; the transaction still runs and imports
        // nothing.
        if (courses == null || courses.isEmpty())
        { log.warn("No courses in xml file"); }

        try
        {
            // ORMLite rolls back the whole transaction when the callable throws, so one failing
            // course undoes every course already imported from this catalog. The library reports
            // the failure as an SQLException, which is caught below.
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable()
            {
                @Override
                public Object call() throws Exception
                { return importCourses(); }

                public Void importCourses() throws Exception
                {
                    // An index loop is used so the failing course's position can be logged.
                    for (int i = 0; i < courses.size(); ++i)
                    {
                        XmlElement courseElement = courses.get(i);

                        try
                        {
                            String courseId = courseElement.getAttribute("courseId").getValue();
                            final String reference = courseElement.getAttributeValue("reference", "");
                            Date ebookDate = null;
                            // Collects the issues whose ebook date was changed in this run, keyed
                            // by issueId, for the carry-over pass after the issue loop.
                            Map<String, Date> ebookDates = new HashMap<>();


                            // A course marked delete is uninstalled and then removed only if it
                            // already exists. A failure here is logged and swallowed, so it
                            // neither aborts nor rolls back the catalog.
                            if (courseElement.getBooleanAttribute("delete", false))
                            {
                                ILPCourseDef course = repository.findCourseByIdAndReference(courseId, reference);

                                if (course != null)
                                {
                                    try
                                    {
                                        log.info(String.format("Deleting course due to catalog delete: %s, %s", courseId, reference));

                                        BookRepository.getInstance().deinstallCourse(course, null);
                                        PersistenceManager.getInstance().getCourseDefDao().delete(course);
                                    }
                                    catch (Exception e)
                                    {
                                        log.error(String.format("Could not delete course: %s, %s", courseId, reference));
                                        ErrorLog.logException("Reason: ", e);
                                    }
                                }

                                // Deleted courses skip all field and child processing.
                                continue;
                            }

                            // Fetches the existing course for this id and reference, or a new one,
                            // so every step below updates it in place.
                            ILPCourseDef course = repository.getOrCreateCourse(courseId, reference);

                            course.setPrintCode(courseElement.getAttributeValue("printCode", ""));
                            course.setPublishDate(parsePublishDate(courseElement));
                            course.setIssues(null);

                            // The course-level ebook date is parsed once and becomes the default
                            // for each of its issues. A malformed value throws and fails the whole
                            // catalog.
                            String ebookDateText = courseElement.getAttributeValue("ebookDate", (String) null);
                            if (ebookDateText != null) ebookDate = NumberParser.parseDate(ebookDateText);

                            course.setTitle(courseElement.getTextValue("title", (String) null));

                            // Only a non-empty root mandantId overwrites the course's mandant.
                            if(mandantId.length() > 0) course.setMandantId(mandantId);

                            // The catalog name comes from the inherited loaded file, not from the
                            // root's name attribute, which is only logged.
                            course.setCatalogName(file.getName());
                            course.setAuthors(courseElement.getTextValue("authors", (String) null));
                            course.setEdition(courseElement.getIntegerAttribute("edition", (Integer) null));
                            // Courses without a languageCode attribute get "DE".
                            course.setLanguageCode(courseElement.getAttributeValue("languageCode", "DE"));
                            course.setIsbn(courseElement.getAttributeValue("isbn", null));

                            // When the catalog gives no ISBN but the reference passes
                            // TextUtils.isIsbn, the reference doubles as the ISBN.
                            if (StringUtils.isBlank(course.getIsbn()) && TextUtils.isIsbn(course.getReference()))
                            { course.setIsbn(course.getReference()); }

                            // The abstract is created once and linked both ways before it is
                            // stored. Later imports overwrite its text and subtitle, with null
                            // when the elements are absent.
                            if (course.getIlpAbstract() == null)
                            {
                                ILPAbstract ilpAbstract = new ILPAbstract();

                                ilpAbstract.setText(courseElement.getTextValue("abstract", (String) null));
                                ilpAbstract.setTitle(courseElement.getTextValue("subtitle", (String) null));
                                course.setIlpAbstract(ilpAbstract);
                                ilpAbstract.setCourseDef(course);
                                PersistenceManager.getInstance().getAbstractDao().create(ilpAbstract);
                            }
                            else
                            {
                                course.getIlpAbstract().setText(courseElement.getTextValue("abstract", (String) null));
                                course.getIlpAbstract().setTitle(courseElement.getTextValue("subtitle", (String) null));
                                PersistenceManager.getInstance().getAbstractDao().update(course.getIlpAbstract());
                            }

                            // sku and productId are touched only when an identifier element
                            // exists; otherwise the stored values remain.
                            XmlElement identifierElement = courseElement.selectFirst("identifier", (XmlElement) null);
                            if (identifierElement != null)
                            {
                                course.setSku(identifierElement.getTextValue("sku", (String) null));
                                course.setProductId(identifierElement.getTextValue("productId", (String) null));
                            }

                            List<XmlElement> propertyElements = courseElement.selectChildren("properties/property");
                            // Snapshot of the property keys present before this import, so the
                            // prune step can tell which old keys the catalog dropped.
                            List<String> currentPropertyKeys = propertyKeys(course.getProperties());
                            List<String> toKeepPropertyKeys = new ArrayList<>();
                            for (XmlElement propertyElement : propertyElements)
                            {
                                String propertyKey = propertyElement.getAttributeValue("key", "");
                                String propertyValue = propertyElement.getAttributeValue("value", "");
                                // a property for all targets replaces the target-specific ones with the same key
                                AppUtils.TargetType targetType = AppUtils.parseTargetType(propertyElement.getAttributeValue("target", (String) null));
                                if (targetType == AppUtils.TargetType.TARGET_TYPE_ALL)
                                { course.pruneSpecificTargetPropertiesNamed(propertyKey); }
                                // Looks up the property for exactly this target and key. The same
                                // key can therefore exist once per target type.
                                ILPProperty property = course.propertyForExactTarget_name(targetType, propertyKey);

                                // Adding a new property to the ORMLite foreign collection also
                                // inserts its row. An existing one is written only when its value
                                // actually changed.
                                if (property == null)
                                {
                                    property = new ILPProperty();
                                    property.setTargetType(targetType);
                                    property.setKey(propertyKey);
                                    property.setValue(propertyValue);
                                    property.setCourse(course);
                                    course.getProperties().add(property);
                                }
                                else if (!property.getValue().equals(propertyValue))
                                {
                                    property.setValue(propertyValue);
                                    PersistenceManager.getInstance().getPropertyDao().update(property);
                                }

                                // Recording the key keeps every stored property with that key, for
                                // any target, out of the prune step.
                                toKeepPropertyKeys.add(property.getKey());

                                // This one property and value pair switches the course to
                                // unrestricted authorization. Issues inherit that state later in
                                // the issue loop.
                                if(propertyKey.equals("AuthorizationAccessPolicy") && propertyValue.equals("ILPUnrestrictedAccessPolicy"))
                                {
                                    course.setAuthorizationState(LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED);
                                }

                                // Content state is computed only while it is still unset, so an
                                // existing state is never recalculated here.
                                if(course.getContentState() == null)
                                { course.updateContentState(); }

                            }

                            // Old keys missing from the catalog are deleted. For example, stored
                            // keys {A, B} with a catalog listing only A removes every B property.
                            prunePropertiesNotIn(course, currentPropertyKeys, toKeepPropertyKeys);

                            List<XmlElement> classificationElements = courseElement.selectChildren("classifications/classification");

                            for (XmlElement classificationElement : classificationElements)
                            {
                                // A missing type attribute maps to ClassificationType.get(0).
                                ILPClassification.ClassificationType classificationType = ILPClassification.ClassificationType.get(classificationElement.getIntegerAttribute("type", 0));
                                String classificationName = classificationElement.getAttributeValue("name", (String) null);
                                boolean isDelete = classificationElement.getBooleanAttribute("delete", false);
                                ILPClassification classificationFound = course.classificationForType_name(classificationType, classificationName);

                                // A classification already on the course gets its blank mandant
                                // and language filled from the course. It is detached when marked
                                // delete and otherwise left as is. Either way, processing of this
                                // element ends here.
                                if(classificationFound != null)
                                {
                                    if(StringUtils.isBlank(classificationFound.getMandantId()))
                                    {
                                        classificationFound.setMandantId(course.getMandantId());
                                        PersistenceManager.getInstance().getClassificationDao().update(classificationFound);
                                    }

                                    if(StringUtils.isBlank(classificationFound.getLanguageCode()))
                                    {
                                        classificationFound.setLanguageCode(course.getLanguageCode());
                                        PersistenceManager.getInstance().getClassificationDao().update(classificationFound);
                                    }

                                    if(isDelete)
                                    {
                                        course.removeClassificationsObject(classificationFound);
                                        PersistenceManager.getInstance().getCourseDefDao().update(course);
                                    }

                                    continue;
                                }

                                // Deleting a classification the course does not have changes
                                // nothing.
                                if(isDelete) { continue; }

                                ILPClassification classification = null;

                                if (classificationFound != null)
                                { classification = classificationFound; }
                                else
                                { classification = repository.findClassificationByName(classificationType, classificationName, course.getMandantId()); }

                                // No shared match: a new classification is stored with the
                                // course's mandant and language before it is linked.
                                if(classification == null)
                                {
                                    classification = new ILPClassification();
                                    classification.setClassificationType(classificationType);
                                    classification.setName(classificationName);
                                    classification.setMandantId(course.getMandantId());
                                    classification.setLanguageCode(course.getLanguageCode());
                                    PersistenceManager.getInstance().getClassificationDao().create(classification);
                                    course.addClassificationObject(classification);
                                }
                                else
                                { course.addClassificationObject(classification); }
                            }

                            // Course-level execution groups and resource-sync entries are passed a
                            // null issue, which routes them to the course in BookSession.
                            importExecutionStrategies(courseElement, course, null);
                            importResourceSync(courseElement, course, null);

                            List<XmlElement> issueElements = courseElement.selectChildren("issues/issue");
                            // Order counts only issues that are kept. Deleted ones continue before
                            // the increment, so issues [X deleted, Y, Z] get orders 1 and 2.
                            int order = 1;
                            Iterator it1 = issueElements.iterator();

                            while (it1.hasNext())
                            {
                                int n;
                                XmlElement issueElement = (XmlElement) it1.next();


                                String issueId = issueElement.getAttribute("issueId").getValue();
                                String issueReference = issueElement.getAttributeValue("reference", (String) null);
                                // An issue without its own reference uses the course's reference,
                                // both for lookup and for deletion.
                                if (issueReference == null) issueReference = course.getReference();

                                // As with courses, a delete uninstalls and removes an existing
                                // issue. Failures are logged without aborting the import.
                                if (issueElement.getBooleanAttribute("delete", false))
                                {
                                    ILPIssueDef issue = repository.findIssueByIdAndReference(issueId, issueReference, courseId, reference);

                                    if (issue != null)
                                    {
                                        try
                                        {
                                            log.info(String.format("Deleting issue due to catalog delete: %s, %s", issueId, issueReference));

                                            BookRepository.getInstance().deinstallIssue(issue);
                                            PersistenceManager.getInstance().getIssueDefDao().delete(issue);
                                        }
                                        catch (Exception e)
                                        {
                                            log.error(String.format("Could not delete issue: %s, %s", issueId, issueReference));
                                            ErrorLog.logException("Reason: ", e);
                                        }

                                    }

                                    continue;
                                }

                                ILPIssueDef issue = repository.findOrCreateIssue(issueId, issueReference, courseId, reference);
                                issue.setOrder(new Integer(order++));
                                // Every kept issue is downloadable unless its availableForDownload
                                // attribute, handled in the attribute loop, says otherwise.
                                issue.setAvailableForDownload(true);

                                // Snapshot of the issue's attribute keys before the loop, for the
                                // same prune scheme as course properties.
                                List<String> currentAttributeKeys = attributeKeys(issue.getAttributes());
                                List<String> toKeepAttributeKeys = new ArrayList<>();

                                // each issue starts from the course's ebook date unless it defines its own
                                Date issueEbookDate = ebookDate;

                                // Known attribute names set issue fields directly. Every other XML
                                // attribute on the issue element becomes a generic key/value
                                // ILPAttribute.
                                for (XmlAttribute element : issueElement.getAttributes())
                                {
                                    String name = element.getName();
                                    String value = element.getValue();

                                    if (name.equals("issueId"))
                                    {
                                        issue.setIssueId(value);
                                        continue;
                                    }

                                    if (name.equals("reference"))
                                    {
                                        issue.setReference(value);
                                        continue;
                                    }

                                    if (name.equals("publishDate"))
                                    {
                                        // publishDate is re-read from the element through
                                        // parsePublishDate, so both of its date formats are
                                        // accepted.
                                        issue.setPublishDate(parsePublishDate(issueElement));
                                        continue;
                                    }

                                    if (name.equals("version"))
                                    {
                                        issue.setVersion(value);
                                        continue;
                                    }

                                    if (name.equals("printCode"))
                                    {
                                        issue.setPrintCode(value);
                                        continue;
                                    }

                                    if (name.equals("downloadUrl"))
                                    {
                                        issue.setDownloadUrl(TextUtils.normalizeUrl(value));
                                        continue;
                                    }

                                    if (name.equals("defaultIssue"))
                                    {
                                        // Boolean(String) is true only for "true" in any letter
                                        // case, so any other text turns these flags off.
                                        issue.setDefaultIssue(new Boolean(value));
                                        continue;
                                    }

                                    if (name.equals("availableForDownload"))
                                    {
                                        issue.setAvailableForDownload(new Boolean(value));
                                        continue;
                                    }

                                    // An empty ebookDate does not match this branch and is treated
                                    // like any other generic attribute below.
                                    if (name.equals("ebookDate") && value.length() > 0)
                                    {
                                        issueEbookDate = NumberParser.parseDate(value);
                                        continue;
                                    }

                                    ILPAttribute attribute = issue.attributeForKey(name);

                                    // An empty value deletes an existing attribute and keeps its
                                    // key off the keep list. A new key is added through the
                                    // foreign collection, which inserts it; an existing one is
                                    // updated in place.
                                    if(attribute != null && StringUtils.isEmpty(value))
                                    {
                                        PersistenceManager.getInstance().getAttributeDao().delete(attribute);
                                        continue;
                                    }
                                    else if(attribute == null)
                                    {
                                        attribute = new ILPAttribute();
                                        attribute.setKey(name);
                                        attribute.setIssueDef(issue);
                                        attribute.setValue(value);
                                        issue.getAttributes().add(attribute);
                                    }
                                    else
                                    {
                                        attribute.setValue(value);
                                        PersistenceManager.getInstance().getAttributeDao().update(attribute);
                                    }

                                    toKeepAttributeKeys.add(attribute.getKey());
                                }

                                // Attribute keys present before this import but absent from the
                                // element are deleted.
                                pruneAttributesNotIn(issue, currentAttributeKeys, toKeepAttributeKeys);

                                // An issue's ebook date only moves forward: it is set when none is
                                // stored or the new date is later. Only such changes are recorded
                                // in ebookDates.
                                if (issueEbookDate != null && (issue.getEbookDate() == null || issueEbookDate.after(issue.getEbookDate().toDate())))
                                {
                                    issue.setEbookDate(issueEbookDate);
                                    ebookDates.put(issue.getIssueId(), issueEbookDate);
                                }

                                // A blank title keeps the stored one, whereas authors is always
                                // overwritten, with null when the element is absent.
                                String t = issueElement.getTextValue("title", "");

                                if (t.trim().length() > 0)
                                { issue.setTitle(t); }

                                issue.setAuthors(issueElement.getTextValue("authors", (String) null));

                                String abstr = issueElement.getTextValue("abstract", (String) null);

                                // The abstract is changed only when the element is present. A
                                // missing abstract object is first created empty and stored, then
                                // given its text.
                                if (abstr != null)
                                {
                                    if (issue.getIlpAbstract() == null)
                                    {
                                        ILPAbstract ilpAbstract = new ILPAbstract();

                                        issue.setIlpAbstract(ilpAbstract);
                                        ilpAbstract.setIssueDef(issue);
                                        PersistenceManager.getInstance().getAbstractDao().create(ilpAbstract);
                                    }

                                    issue.getIlpAbstract().setText(abstr);
                                    PersistenceManager.getInstance().getAbstractDao().update(issue.getIlpAbstract());
                                }

                                // Only the unrestricted state propagates from course to issue; any
                                // other course state leaves the issue's state unchanged.
                                if (course.getAuthorizationState() == LicenseFactory.AuthorizationState.AUTHORIZATION_STATE_UNRESTRICTED)
                                { issue.setAuthorizationState(course.getAuthorizationState()); }

                                importResourceSync(issueElement, course, issue);

                                List<XmlElement> resourceElements = issueElement.selectChildren("resources/resource");
                                Iterator it3 = resourceElements.iterator();

                                while (it3.hasNext())
                                {
                                    XmlElement resourceElement = (XmlElement) it3.next();
                                    // Identifiers are trimmed so lookup, and creation when the
                                    // lookup fails, both use the same key.
                                    String identifier = resourceElement.getAttributeValue("identifier", (String) null);
                                    if(identifier != null) identifier = identifier.trim();
                                    boolean isDelete = resourceElement.getBooleanAttribute("delete", false);
                                    ILPResource resource = repository.getResourceByIdentifier(identifier, issue);

                                    // Deleting an existing resource first clears its issue link,
                                    // then removes the row.
                                    if (isDelete && resource != null)
                                    {
                                        resource.setIssue(null);
                                        PersistenceManager.getInstance().getResourceDao().delete(resource);
                                        continue;
                                    }

                                    // Deleting a resource the issue does not have is a no-op.
                                    if (isDelete) { continue; }

                                    // A new resource is inserted with just identifier and issue,
                                    // then gets the same field update as an existing one.
                                    if (resource == null)
                                    {
                                        resource = new ILPResource();
                                        if(identifier != null) identifier = identifier.trim();
                                        resource.setIdentifier(identifier);
                                        resource.setIssue(issue);
                                        PersistenceManager.getInstance().getResourceDao().create(resource);
                                    }

                                    resource.setDownloadUrl(resourceElement.getAttributeValue("downloadUrl", (String) null));

                                    // A sizeBytes of zero, negative or absent stores null. For
                                    // example, "2048" stores 2048L and "0" stores null.
                                    n = resourceElement.getIntegerAttribute("sizeBytes", 0);
                                    resource.setSizeBytes((n > 0) ? new Long(n) : null);

                                    resource.setTitle(resourceElement.getAttributeValue("title", (String) null));
                                    resource.setMediaType(resourceElement.getAttributeValue("mediaType", (String) null));
                                    PersistenceManager.getInstance().getResourceDao().update(resource);
                                }

                                // Issue execution groups are registered after resources and
                                // resource sync, with the issue ids filled in.
                                importExecutionStrategies(issueElement, course, issue);

                                // The checksum is recomputed only after all field, attribute and
                                // resource changes, right before the issue is saved.
                                issue.updateMd5();
                                PersistenceManager.getInstance().getIssueDefDao().update(issue);
                            }

                            course.setIssues(null);

                            // Carry-over pass: ebookDate starts as the course date and is replaced
                            // by each issue date set in this run as the iteration meets it. Issues
                            // that are not downloadable and got no new date receive the current
                            // value, so with [A newly dated, B not downloadable] in that order, B
                            // gets A's date. Before any date is known, null is passed.
                            for (ILPIssueDef issue : course.getIssues())
                            {
                                if(ebookDates.containsKey(issue.getIssueId()))
                                { ebookDate = ebookDates.get(issue.getIssueId()); }
                                else if(!issue.isAvailableForDownload())
                                {
                                    issue.setEbookDate(ebookDate);
                                    PersistenceManager.getInstance().getIssueDefDao().update(issue);
                                }
                            }

                            // The course checksum is refreshed after its issues are saved, then
                            // the course is stored and enabled in the session.
                            course.updateMd5();
                            PersistenceManager.getInstance().getCourseDefDao().update(course);
                            BookSession.getInstance().setCourseEnabled(course);
                        }
                        catch (Exception e)
                        {
                            // The course index is logged, and the rethrow ends the loop and rolls
                            // back the transaction.
                            log.error("Could not parse courseElement " + i + " in courseCatalog: " + e.getMessage(), e);
                            throw new CheckedException("Error parsing courseCatalog", e);
                        }
                    }

                    return null;
                }
            });
        }
        catch (SQLException e)
        {
            log.error("Could not store course catalog: " + e, e);
            throw new CheckedException("Error parsing courseCatalog", e);
        }

        // The count is the number of course elements, including those marked delete.
        log.info(String.format(Locale.ENGLISH, "CourseCatalog parsed with %d courses", courses.size()));
    }

    /**
     * Builds one list of ExecutionContexts per executionGroup, in document order, and registers it
     * in BookSession under the group's name, for the issue when one is given and for the course
     * otherwise.
     */
    protected void importExecutionStrategies(XmlElement xml, ILPCourseDef course, ILPIssueDef issue)
    {
        Iterator it;
        for (it = xml.selectChildren("executionStrategies/executionGroup").iterator(); it.hasNext(); )
        {
            XmlElement groupElement = (XmlElement) it.next();
            List<ExecutionContext> results = new ArrayList();
            for (Iterator it1 = groupElement.selectChildren("executionStrategy").iterator(); it1.hasNext(); )
            {
                XmlElement executionElement = (XmlElement) it1.next();
                // label, class and method define the context. Every other attribute of the
                // strategy element becomes a parameter.
                ExecutionContext ctx = ExecutionContext.create(executionElement.getAttribute("label").getValue(), executionElement.getAttribute("class").getValue(), executionElement.getAttribute("method").getValue());
                List<XmlAttribute> paramElements = executionElement.getAttributes();
                XmlNavigator pe;

                for (Iterator it2 = paramElements.iterator(); it2.hasNext(); )
                {
                    pe = (XmlNavigator) it2.next();
                    String name = pe.getName();
                    String value = ((XmlAttribute) pe).getValue();
                    if (!name.equals("label") && !name.equals("class") && !name.equals("method"))
                    { ctx.setParam(name, value); }
                }

                // Course and issue identifiers are added only when the element did not already set
                // them as attributes, so explicit values win.
                putIfAbsent(ctx, "courseId", course.getCourseId());
                putIfAbsent(ctx, "courseReference", course.getReference());

                if (issue != null)
                {
                    putIfAbsent(ctx, "issueId", issue.getIssueId());
                    putIfAbsent(ctx, "issueReference", issue.getReference());
                }

                results.add(ctx);
            }

            String groupName = groupElement.getAttribute("name").getValue();

            if (issue != null)
            { BookSession.getInstance().putIssueResults(results, issue, groupName); }
            else
            { BookSession.getInstance().putCourseResults(results, course, groupName); }
        }
    }

    /**
     * Returns the publishDate attribute as a Joda DateTime, or null when neither parser accepts
     * it.
     */
    protected org.joda.time.DateTime parsePublishDate(XmlElement element)
    {
        String s = element.getAttributeValue("publishDate", (String) null);
        Date date = null;
        try
        {
            // Values of four characters or fewer, and values the main parser rejects, fall through
            // to the alternative date parser.
            if (s != null && s.length() > 4)
            {
                date = NumberParser.parseDate(s);
            }
        }
        catch (ParseException ignored) { }

        if (date != null) return new org.joda.time.DateTime(date);
        try
        {
            date = NumberParser.parseAlternativeDate(s);
        }
        catch (ParseException ignored) { }

        return date != null ? new org.joda.time.DateTime(date) : null;
    }

    /**
     * Turns each resourceSync/file element into a ConfigEntry and attaches it to the issue if one
     * is given, otherwise to the course. Defaults are unzip, encrypt and preload off, and
     * mergeFiles on.
     */
    protected void importResourceSync(XmlElement xml, ILPCourseDef course, ILPIssueDef issue)
    {
        Iterator it;
        for (it = xml.selectChildren("resourceSync/file").iterator(); it.hasNext(); )
        {
            XmlElement fileElement = (XmlElement) it.next();
            String remoteFile = fileElement.getAttribute("remoteFile").getValue();
            String localDir = fileElement.getAttribute("localDir").getValue();

            boolean unzip = fileElement.getBooleanAttribute("unzip", false);
            boolean encrypt = fileElement.getBooleanAttribute("encrypt", false);
            boolean mergeFiles = fileElement.getBooleanAttribute("mergeFiles", true);
            boolean preload = fileElement.getBooleanAttribute("preload", false);
            // A missing target attribute is passed to parseTargetType as null.
            AppUtils.TargetType targetType = AppUtils.parseTargetType(fileElement.getAttributeValue("target", (String) null));

            ConfigEntry entry = new ConfigEntry(remoteFile, localDir, unzip, encrypt, mergeFiles, targetType, preload);

            if (issue != null)
            {
                BookSession.getInstance().addIssueAnnotation(entry, issue);
            }
            else
            {
                BookSession.getInstance().addCourseAnnotation(entry, course);
            }
        }
    }

    /**
     * Sets the parameter only when the context has no value for the key yet.
     */
    private void putIfAbsent(ExecutionContext ctx, String key, String value)
    {
        if (ctx.getString(key, null) == null)
        {
            ctx.setParam(key, value);
        }
    }

    /**
     * Returns the keys of the current properties in collection order. A key stored for several
     * targets appears once per target.
     */
    private List<String> propertyKeys(ForeignCollection<ILPProperty> properties)
    {
        List<String> propertyKeys = new ArrayList<String>(properties.size());

        for (ILPProperty property : properties)
        { propertyKeys.add(property.getKey()); }

        return propertyKeys;
    }

    /**
     * For each old key not kept, collects every property with that key and also any property with
     * an empty value, then deletes them in one batch. A SQL failure is only logged, so the import
     * goes on.
     */
    private void prunePropertiesNotIn(ILPCourseDef course, List<String> currentPropertyKeys, List<String> toKeepPropertyKeys)
    {
        for (String key : currentPropertyKeys)
        {
            if (toKeepPropertyKeys.contains(key)) { continue; }

            List<ILPProperty> toDelete = new ArrayList<>();

            for (ILPProperty property : course.getProperties())
            {

                if (property.getKey().equals(key) || StringUtils.isEmpty(property.getValue()))
                { toDelete.add(property); }
            }

            try
            { PersistenceManager.getInstance().getPropertyDao().delete(toDelete); }
            catch (SQLException e)
            { log.error("Could not delete properties to be pruned having name: " + key, e); }
        }
    }

    /**
     * Returns the keys of the issue's current attributes, for comparison after the import.
     */
    private List<String> attributeKeys(ForeignCollection<ILPAttribute> attributes)
    {
        List<String> attributeKeys = new ArrayList<>(attributes.size());

        for (ILPAttribute attribute : attributes)
        { attributeKeys.add(attribute.getKey()); }

        return attributeKeys;
    }

    /**
     * Works like prunePropertiesNotIn on issue attributes: dropped keys, plus any empty-valued
     * attribute, are deleted in one batch per key, and SQL errors are only logged.
     */
    private void pruneAttributesNotIn(ILPIssueDef issue, List<String> currentAttributeKeys, List<String> toKeepAttributeKeys)
    {
        for (String key : currentAttributeKeys)
        {
            if (toKeepAttributeKeys.contains(key)) { continue; }

            List<ILPAttribute> toDelete = new ArrayList<>();

            for (ILPAttribute attribute : issue.getAttributes())
            {

                if (attribute.getKey().equals(key) || StringUtils.isEmpty(attribute.getValue()))
                { toDelete.add(attribute); }
            }

            try
            { PersistenceManager.getInstance().getAttributeDao().delete(toDelete); }
            catch (SQLException e)
            { log.error("Could not delete attributes to be pruned having name: " + key, e); }
        }
    }
}
