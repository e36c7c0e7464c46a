/*
 * Manages user-created topics placed beside or beneath the topic passed to the constructor:
 * editable HTML pages, link topics, renaming and deletion. New topics come from createChildTopic,
 * which persists a topic row at the anchor's order with a sub-order offset that halves for each
 * topic already at that order. createPageTopic and addUrlTopic then attach a new resource and
 * persist both through saveTopic, which also touches the issue. Validation and storage failures
 * are reported with the menu's message keys and end in null or an early return. loadTemplates
 * fills the page-name list from the course's template directory, with the empty-page label first,
 * for use as a template name.
 */
package ch.miretec.ilp.board;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.book.course.CourseSettings;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.settings.AppState;

import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Creates, edits and deletes user topics next to or below a given ILPTopic.
 */
public class UserTopicController {
    private static Logger logger = Logger.getLogger(UserTopicController.class);
    /**
     * Template names for the page chooser; the list is empty until loadTemplates runs, and its
     * first entry is the localized empty-page label, which createPageTopic treats as no template.
     */
    private List<String> pageNames = new ArrayList<String>();
    /**
     * Anchor topic: new topics are placed next to or below it, and its issue's course selects the
     * template directory.
     */
    private ILPTopic topic;

    public UserTopicController(ILPTopic topic) {
        this.topic = topic;
    }

    private String getCourseDir() {
        return CourseSettings.getInstance().getTopicTemplatesDirectory(topic.getIssue().getCourse());
    }

    /**
     * Only a null or empty title is rejected, so a title of spaces passes. Returns null when the
     * title check, topic creation or resource storage fails.
     */
    public ILPTopic createPageTopic(String pageTitle, String templateName) {
        if (pageTitle == null || pageTitle.length() == 0) {
            AppContext.getInstance().getMenu().showMessage("message.userTopic.title.empty");
            return null;
        }
        ILPTopic nextTopic = createChildTopic(pageTitle, ILPTopic.TopicType.TOPIC_TYPE_EDITABLE_HTML);
        if (nextTopic == null) {
            return null;
        }
        ILPResource resource = new ILPResource();
        resource.setIssue(nextTopic.getIssue());
        nextTopic.setTitle(pageTitle);
        resource.setMediaType("application/xhtml+xml");
        String body = String.format("");
        // A template is read from the template directory as <name>.html only when the name is not
        // blank and is not the empty-page label; a read error is logged and the page starts empty.
        if (StringUtils.isNotBlank(templateName) && !templateName.equals(Localizer.getCommon().get("label.userTopic.emptyPage"))) {
            try {
                String path = String.format("%s/%s.html", getCourseDir(), templateName);
                body = FileHelper.readFileText(new File(path));
            } catch (IOException e) {
                logger.error("Could not load templateFile: " + templateName, e);
            }
        }
        resource.setDataString(body);
        try {
            // The resource row is created before the topic refers to it, and saveTopic then
            // updates both.
            PersistenceManager.getInstance().getResourceDao().create(resource);
            nextTopic.setResource(resource);
        } catch (SQLException e) {
            logger.error("Could not create page resource: " + pageTitle, e);
            AppContext.getInstance().getMenu().showWarning("message.store.error");
            return null;
        }
        saveTopic(nextTopic);
        return nextTopic;
    }

    /**
     * The topic must already have a resource, and its media type is reset to XHTML on every
     * rename.
     */
    public void renameTopic(String title, ILPTopic updateTopic) {
        if (title == null || title.length() == 0) {
            AppContext.getInstance().getMenu().showMessage("message.userTopic.title.empty");
            return;
        }
        updateTopic.setTitle(title);
        ILPResource resource = updateTopic.getResource();
        resource.setMediaType("application/xhtml+xml");
        saveTopic(updateTopic);
    }

    public void deleteTopic(ILPTopic deleteTopic) {
        try {
            // Only user topics can be deleted; book topics return without any message.
            if (deleteTopic.isUserTopic() == false) {
                return;
            }
            deleteTopic.getIssue();
            // 1: Resource
            PersistenceManager.getInstance().getResourceDao().delete(deleteTopic.getResource());

            // 2: Notes
            ForeignCollection<ILPNote> notes = deleteTopic.getNotes();
            // Notes are removed one by one through the repository, after the resource and before
            // the topic.
            boolean hasNotes = (notes != null && notes.size() > 0);
            if (hasNotes) {
                for (ILPNote note : deleteTopic.getNotes()) {
                    BookRepository.getInstance().deleteNote(note);
                }
            }
            // 3: topic
            if (deleteTopic.getLastUpdate() != null) { // mark deleted instead of removing
                deleteTopic.setLastUpdate(new Date());
                deleteTopic.setTopicDeleted(true);
                deleteTopic.setResource(null);
                BookRepository.getInstance().updateTouchDate(deleteTopic.getIssue());
                PersistenceManager.getInstance().getTopicDao().update(deleteTopic);
            } else {
                PersistenceManager.getInstance().getTopicDao().delete(deleteTopic);
            }
        } catch (Exception e) {
            // A null topic fails at isUserTopic and is logged here as null.
            logger.error("Could not delete user topic: " + (deleteTopic != null ? deleteTopic.getTitle() : deleteTopic), e);
            AppContext.getInstance().getMenu().showWarning("message.internalError");
        }
    }

    public ILPTopic addUrlTopic(String titleText, String urlText) {
        ILPTopic addTopic = null;
        try {
            if (titleText == null || titleText.length() == 0) {
                AppContext.getInstance().getMenu().showMessage("message.userTopic.title.empty");
                return null;
            }
            if (urlText == null || urlText.length() == 0) {
                AppContext.getInstance().getMenu().showMessage("message.userTopic.url.empty");
                return null;
            }
            urlText = AppUtils.toUserDataUri(urlText);
            addTopic = createChildTopic(titleText, ILPTopic.TopicType.TOPIC_TYPE_LINK);
            if (addTopic == null) {
                return null;
            }
            final String urlPrefix = AppProperties.getInstance().getTrimmedString("ILPBase.application.url.scheme", "") + "://";
            if (!urlText.startsWith("http://") && !urlText.startsWith("https://") && !urlText.startsWith("file:/") && !urlText.startsWith("userData://") && !urlText.startsWith(urlPrefix)) {
                urlText = "http://" + urlText;
            }
            if (!urlText.startsWith("http") && !urlText.startsWith(urlPrefix)) {
                File resourceFile = FileHelper.toLocalFile(urlText);
                urlText = AppState.getInstance().getEnvironment().resolveUploadPath(resourceFile.getAbsolutePath(), addTopic.getIssue());
            }
            ILPResource resource = new ILPResource();
            resource.setIssue(addTopic.getIssue());
            resource.setDataString(urlText);
            addTopic.setResource(resource);
            // The resource is stored before the final save, so the topic update refers to an
            // existing resource row.
            PersistenceManager.getInstance().getResourceDao().create(resource);
            addTopic.setResource(resource);
            saveTopic(addTopic);
        } catch (Exception e) {
            logger.error("Could not add URL page with url: " + urlText, e);
            AppContext.getInstance().getMenu().showWarning("message.internalError");
            return null;
        }
        return addTopic;
    }

    /**
     * Unlike addUrlTopic, errors here are only logged with no warning, and local paths are not
     * moved to the upload path.
     */
    public void editUrlTopic(String titleText, String urlText, ILPTopic topic) {
        try {
            if (titleText == null || titleText.length() == 0) {
                AppContext.getInstance().getMenu().showMessage("message.userTopic.title.empty");
                return;
            }
            if (urlText == null || urlText.length() == 0) {
                AppContext.getInstance().getMenu().showMessage("message.userTopic.url.empty");
                return;
            }
            urlText = AppUtils.toUserDataUri(urlText);
            // For a local file the user is asked about uploading, but the reply does not change
            // what is stored.
            if (urlText.startsWith("file:/")) {
                AppContext.getInstance().getMenu().askQuestion("question.uploadFileToCloud");
            }
            if (!urlText.startsWith("http://") && !urlText.startsWith("https://") && !urlText.startsWith("file:/") && !urlText.startsWith("userData://") && !urlText.contains("://")) {
                urlText = "http://" + urlText;
            }
            topic.setTitle(titleText);
            topic.getResource().setDataString(urlText);
            saveTopic(topic);
        } catch (Exception e) {
            logger.error("Could not edit URL page with url: " + urlText, e);
        }
    }

    /**
     * Updates the topic and then its resource; after a SQL failure a warning is shown and the
     * issue is still touched, while a touch failure is only logged.
     */
    private void saveTopic(ILPTopic updateTopic) {
        try {
            PersistenceManager.getInstance().getTopicDao().update(updateTopic);
            PersistenceManager.getInstance().getResourceDao().update(updateTopic.getResource());
        } catch (SQLException e) {
            AppContext.getInstance().getMenu().showWarning("message.store.error");
        }
        try {
            BookRepository.getInstance().updateTouchDate(updateTopic.getIssue());
        } catch (SchemaException e) {
            logger.warn("Could not touch issue: " + updateTopic.getIssue() + "because of: " + e);
        }
    }

    /**
     * Creates and persists the new topic, and returns null after showing a warning on any failure.
     */
    private ILPTopic createChildTopic(String title, ILPTopic.TopicType type) {
        BookRepository repository = BookRepository.getInstance();
        ILPTopic childTopic = new ILPTopic();
        childTopic.setTitle(title);
        childTopic.setUserTopic(true);
        childTopic.setReference(ProgramInfo.randomUuid());
        // If the anchor already has children, the new topic becomes its child one level deeper;
        // otherwise it becomes a sibling at the same level under the anchor's parent.
        boolean alreadyHasChildren = this.topic.getChildren() != null && this.topic.getChildren().size() > 0;
        childTopic.setOrder(this.topic.getOrder());
        childTopic.setType(type.getCode());
        try {
            // The offset halves for each topic already at this order, 1073741823 for none,
            // 536870911 for one and 268435455 for two, and is added to the anchor's sub-order,
            // where null counts as 0. Each insert thus lands nearer the anchor than earlier ones,
            // and from 30 topics at that order the offset is 0.
            int nextSubOrder = 1073741823 / (int) Math.pow(2, repository.countTopicsOfIssueAtOrder(this.topic.getOrder(), this.topic.getIssue()));
            childTopic.setSubOrder((this.topic.getSubOrder() != null ? this.topic.getSubOrder() : 0) + nextSubOrder);
            childTopic.setLevel(alreadyHasChildren ? this.topic.getLevel() + 1 : this.topic.getLevel());
            // Because this date is set, deleteTopic later soft-deletes the topic.
            childTopic.setLastUpdate(new Date());
            childTopic.setIssue(this.topic.getIssue());
            childTopic.setParent(alreadyHasChildren ? this.topic : this.topic.getParent());
            PersistenceManager.getInstance().getTopicDao().create(childTopic);
            repository.updateTouchDate(childTopic.getIssue());
        } catch (Exception e) {
            logger.error("Could not create child topic: " + e.getMessage(), e);
            AppContext.getInstance().getMenu().showWarning("message.store.error");
            return null;
        }
        return childTopic;
    }

    public void loadTemplates() {
        // Without an anchor topic or issue, the current list is kept.
        if (topic == null || topic.getIssue() == null) {
            return;
        }

        // find all .html files in the template directory
        String currentTopicDir = getCourseDir();
        // Only entries directly in the directory whose names end in .html count; subdirectories
        // are not searched.
        File[] files = new File(currentTopicDir).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".html");
            }
        });

        // listFiles returns null when the directory is missing or cannot be read, and the previous
        // list is then kept.
        if (files != null) {
            pageNames.clear();
            pageNames.add(Localizer.getCommon().get("label.userTopic.emptyPage"));
            for (File pageFile : files) {
                // Strips the extension, e.g. intro.html is listed as intro, which matches how
                // createPageTopic rebuilds the path.
                String fileName = pageFile.getName().replace(".html", "");
                pageNames.add(fileName);
            }
        }
    }

    public List<String> getPageNames() {
        return pageNames;
    }

}
