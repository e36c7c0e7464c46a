package ch.miretec.ilp.book.course;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.UiListener;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.misc.TransactionManager;

import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Keeps no instance state beyond the static logger; every lookup and save goes through the
 * PersistenceManager and BookRepository singletons.
 */
public class ResourceEmbedder {

    private static final Logger logger = Logger.getLogger(ResourceEmbedder.class);

    /**
     * Reports progress to an optional listener and stops at the first exception that escapes an
     * issue; that exception is logged and not rethrown. A course with no issues does nothing.
     */
    public void embedCourseResources(ILPCourseDef course, UiListener uiListener) {
        logger.info("Starting to embedd resource references of course: " + course.getCourseId() + ", " + course.getReference());
        // Kept as a float so x / count is a fractional division; two ints would give 0 for every
        // issue but the last.
        float count = course.getIssues().size();
        int x = 1;
        try {
            for (final ILPIssueDef issue : course.getIssues()) {
                if (uiListener != null) {
                    // Progress is set before the issue is processed, so with 4 issues the listener
                    // sees 0.25, 0.5, 0.75 and 1.0, the last as the fourth issue starts.
                    uiListener.setProgress(x / count);
                    x++;
                }
                embedIssueResources(issue);
            }
            logger.info("Finished embeding referenced resources of course: " + course.getCourseId());
        } catch (Exception e) {
            logger.error("Could not embed referenced resources of course: " + course, e);
        }
    }

    /**
     * The three transactions are independent: a rollback in one does not undo the commits of the
     * others. Inside them each item catches its own Throwable, so one failing item is logged and
     * neither stops the loop nor rolls back the transaction.
     */
    public void embedIssueResources(final ILPIssueDef issue) {
        // An issue without an issue id is refreshed through its DAO first; if that fails it is
        // only logged and embedding goes on with the object as it stands.
        if (issue.getIssueId() == null) {
            try {
                PersistenceManager.getInstance().getIssueDefDao().refresh(issue);
            } catch (SQLException e) {
                logger.error("Could not refresh issue: " + issue, e);
            }
        }

        try {
            // ORMLite commits when call() returns normally and rolls back on an exception; only
            // failures outside the per-topic catch, such as reading the topic list, can cause a
            // rollback here.
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable() {
                @Override
                public Object call() throws Exception {
                    return embedTopics();
                }

                public Void embedTopics() throws Exception {
                    for (ILPTopic topic : issue.getTopics()) {
                        try {
                            embedTopicResources(topic, PATTERN_EMBED, issue);
                        } catch (Throwable e) {
                            logger.warn("Could not embed referenced resources of topic: " + topic, e);
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            logger.error("Error embedding reference of topics in issue: " + issue, e);
        }

        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable() {
                @Override
                public Object call() throws Exception {
                    return embedExercises();
                }

                public Void embedExercises() throws Exception {
                    for (ILPExercise exercise : issue.getExercises()) {
                        try {
                            embedExerciseResources(exercise, PATTERN_EMBED, issue);
                        } catch (Throwable e) {
                            logger.warn("Could not embed referenced resources of exercise: " + exercise, e);
                        }

                        // Questions and answers are processed even when rewriting the exercise's
                        // own text failed, since each level has its own catch.
                        for (ILPQuestion question : exercise.getQuestions()) {
                            try {
                                embedQuestionResources(question, PATTERN_EMBED, issue);
                            } catch (Throwable e) {
                                logger.warn("Could not link referenced resources of question: " + question, e);
                            }
                            for (ILPAnswer answer : question.getAnswers()) {
                                try {
                                    embedAnswerResources(answer, PATTERN_EMBED, issue);
                                } catch (Throwable e) {
                                    logger.warn("Could not link referenced resources of answer: " + answer, e);
                                }
                            }
                        }
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            logger.error("Error embedding references in exercises in issue: " + issue, e);
        }

        try {
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable() {
                @Override
                public Object call() throws Exception {
                    return embedCss();
                }

                public Void embedCss() throws Exception {
                    // Only resources in the CSS resource group are taken; embedCssResources logs
                    // its own failures, so one bad stylesheet does not stop the rest.
                    for(ILPResource css : BookRepository.getInstance().findResourcesOfIssue(issue, new ILPResource.ResourceGroup[]{ILPResource.ResourceGroup.RESOURCE_GROUP_CSS})) {
                        embedCssResources(css);
                    }
                    return null;
                }
            });
        } catch (SQLException e) {
            logger.error("Error embedding referenced resources of css's in issue: " + issue, e);
        }
    }

    /**
     * Only the topic's attached resource is rewritten; a topic without one is skipped.
     */
    protected void embedTopicResources(ILPTopic topic, String linkPattern, ILPIssueDef issue) {
        ILPResource resource = topic.getResource();
        if (resource == null) {
            return;
        }
        embedResourceReferences(resource, issue);
    }

    /**
     * Null or empty text is skipped and nothing is saved; otherwise the rewritten text is written
     * back and the exercise row updated. Questions and answers below follow the same steps with
     * their own DAOs.
     */
    protected void embedExerciseResources(ILPExercise exercise, String linkPattern, ILPIssueDef issue) {
        String text = exercise.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }

        try {
            exercise.setText(embedHtmlLinks(text, issue));
            PersistenceManager.getInstance().getExerciseDao().update(exercise);
        } catch (Exception e) {
            logger.error("Could not embed resources in exercise: " + exercise, e);
        }
    }

    protected void embedQuestionResources(ILPQuestion question, String linkPattern, ILPIssueDef issue) {
        String text = question.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }

        try {

            question.setText(embedHtmlLinks(text, issue));

            PersistenceManager.getInstance().getQuestionDao().update(question);

        } catch (Exception e) {
            logger.error("Could not embed resources in question: " + question, e);
        }
    }

    protected void embedAnswerResources(ILPAnswer answer, String linkPattern, ILPIssueDef issue) {
        String text = answer.getText();
        if (StringUtils.isEmpty(text)) {
            return;
        }

        try {
            answer.setText(embedHtmlLinks(text, issue));

            PersistenceManager.getInstance().getAnswerDao().update(answer);
        } catch (Exception e) {
            logger.error("Could not embed resources in answer: " + answer, e);
        }

    }

    /**
     * A null data string passes through embedHtmlLinks as null and is saved that way.
     */
    private void embedResourceReferences(ILPResource resource, ILPIssueDef issue) {

        if (resource == null) {
            return;
        }

        String text = resource.getDataString();
        try {
            resource.setDataString(embedHtmlLinks(text, issue));
            PersistenceManager.getInstance().getResourceDao().update(resource);
        } catch (Exception e) {
            logger.error("Could not embed resources in resource: " + resource, e);
        }
    }

    /**
     * Group 1 is the element name, group 2 the attribute name and group 3 the value between the
     * quotes; the lazy quantifiers pick the first href, src or xlink:href after the element name.
     * For <img class="x" src="img/a.png"> the groups are img, src and img/a.png.
     */
    private static final String PATTERN_EMBED = "<(image|link|img|source|a|script)[^>]*?(xlink:href|href|src)=['\"]([^>]*?)['\"]";

    public String embedHtmlLinks(String text, ILPIssueDef issue) {
        if (text == null) {
            return null;
        }

        // Compiled on every call and case-insensitive, so <IMG SRC="..."> also matches.
        Pattern pattern = Pattern.compile(PATTERN_EMBED, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        StringBuffer sb = new StringBuffer(text.length());
        int index = 0;
        while (matcher.find()) {

            String elementName = TextUtils.safeSubstring(text, matcher.start(1), matcher.end(1));
            String attrName = TextUtils.safeSubstring(text, matcher.start(2), matcher.end(2));
            String link = TextUtils.safeSubstring(text, matcher.start(3), matcher.end(3));
            // The character closing the match is the link's own quote, reused so the inserted URL
            // and the added data-original attribute are quoted the same way.
            String q = Character.toString(text.charAt(matcher.end() - 1));

            // prepare link
            String decodedLink = TextUtils.urlDecode(link);

            // rewrite only links to resources, skipping html files, empty links and inline images
            if (decodedLink.endsWith(".html") || StringUtils.isEmpty(decodedLink) || decodedLink.startsWith("data:image/")) {
                // Skipping leaves index where it was, so the skipped tag is copied unchanged
                // together with the next chunk of text.
                continue;
            }

            // check for href and src to remove local url prefix
            String resLink = null;
            boolean isAsset = false;
            boolean isResourceLink = false;
            boolean preserveLink = false;
            // The comparison is case-sensitive, so xlink:href and attribute names in other cases
            // skip this block and use the decoded link unchanged.
            if ("href".equals(attrName) || "src".equals(attrName)) {
                if (decodedLink.startsWith("http://localhost/asset/")) {

                    resLink = TextUtils.substringAfter(decodedLink, "http://localhost/asset/");
                    isAsset = true;
                } else {
                    isAsset = false;
                }

                if (decodedLink.startsWith("http://localhost/resource/")) {
                    resLink = TextUtils.substringAfter(decodedLink, "http://localhost/resource/");
                    isResourceLink = true;
                }

                // external links are left untouched
                if (decodedLink.startsWith("http") && !decodedLink.startsWith("http://localhost")) {
                    preserveLink = true;
                }
                // remove scheme and host to locate file
                if (decodedLink.startsWith("http://localhost/")) {
                    resLink = TextUtils.substringAfter(decodedLink, "http://localhost/");
                }

            }
            if (resLink == null) {
                resLink = decodedLink;
            }

            // replace slashes (for css)
            resLink = resLink.replace("\\", "/");

            if (!preserveLink) {
                // replace resource link by backend url
                ILPResource res = findResourceForLink(resLink, isAsset, issue);
                // A link that is unresolved, or that was already an asset or resource link, is
                // never replaced; for these two kinds the lookup result does not matter.
                if (res == null || isResourceLink || isAsset) {
                    resLink = decodedLink.trim();
                    // Warns only for links that look like local files; page links, external URLs,
                    // mailto links and links starting with the configured URL prefix are expected
                    // to stay unresolved.
                    if (!(resLink.contains(".html") || resLink.contains(".xhtml") || resLink.startsWith("http://localhost")
                            || resLink.startsWith("data:image/") || resLink.startsWith("“")
                            || resLink.startsWith("mailto:")|| resLink.startsWith(AuthSettings.getInstance().getUrlPrefix())
                            || resLink.startsWith("www.") || resLink.startsWith("http://") || resLink.startsWith("https://"))) {
                        logger.warn("No resource found for link: " + resLink + " in issue: " + issue);
                    }
                } else {
                    // keep the original url in an additional 'data-original' attribute
                    sb.append(text.substring(index, matcher.start(3)));
                    sb.append(buildResourceUrl(res) + q);
                    sb.append(" data-original=" + q + decodedLink);
                    index = matcher.end(3);
                }
            }
        }
        // The tail after the last replaced match is always appended, so the buffer is empty only
        // for empty input, in which case the input is returned.
        sb.append(text.substring(index, text.length()));

        if (sb.length() > 0) {
            return sb.toString();
        } else {
            return text;
        }
    }

    /**
     * Rewrites url(...) values first, then normalizes font families, then saves once; a null data
     * string fails in the regex matcher and only leads to a logged error.
     */
    public void embedCssResources(ILPResource css) {
        try {
            String text = rewriteCssUrls(css);

            css.setDataString(normalizeFontFamilies(text));

            PersistenceManager.getInstance().getResourceDao().update(css);
        } catch (Exception e) {
            logger.error("Could not update resource with embedded css values: " + css, e);
        }
    }

    /**
     * Group 1 is everything inside the parentheses, quotes included, so a resolved link is
     * replaced by the bare primary key: url("img/a.png") becomes url(42). Unresolved links keep
     * their original text.
     */
    private String rewriteCssUrls(ILPResource css) {
        String text = css.getDataString();

        Pattern pattern = Pattern.compile("url[\\s]*\\(([^\\)]*)\\)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);

        StringBuffer sb = new StringBuffer(text.length());
        int index = 0;
        while (matcher.find()) {
            String link = TextUtils.unquote(TextUtils.safeSubstring(text, matcher.start(1), matcher.end(1))).trim();
            // Absolute, www and inline image URLs are left alone and not looked up.
            if (link.toLowerCase().startsWith("https://") ||
                    link.toLowerCase().startsWith("http://") ||
                    link.toLowerCase().startsWith("www") || link.contains("data:image/")) {
                continue;
            }
            ILPResource res = findResourceForLink(link, false, css.getIssue());
            if (res == null) {
                // try to remove leading relative directory
                if (link.startsWith("./") || link.startsWith("../")) {
                    link = TextUtils.afterFirstMatch(link, "/");
                    res = findResourceForLink(link, false, css.getIssue());
                }
            }
            if (res != null) {
                sb.append(text.substring(index, matcher.start(1)));
                sb.append(res.getPk());
                index = matcher.end(1);
            } else {
                logger.warn("No resource found to link with value: " + link);
            }
        }
        // The buffer stays empty when no url(...) was replaced, and the original text is returned
        // untouched.
        if (sb.length() > 0) {
            sb.append(text.substring(index, text.length()));
            return sb.toString();
        }
        return text;
    }

    /**
     * Each value runs up to a semicolon or newline and is rebuilt family by family. font-family:
     * "Arial", MyFont, sans-serif; becomes 'Arial','<hash of MyFont>',sans-serif with the
     * semicolon kept, because the semicolon lies outside the group.
     */
    public String normalizeFontFamilies(String css) {

        Pattern pattern = Pattern.compile("font-family:\\s?([^;\\n]*)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(css);
        StringBuffer sb = new StringBuffer(css.length());
        int idx = 0;
        while (matcher.find()) {
            String value = matcher.group(1);
            List<String> families = TextUtils.splitToList(value, ",");
            List<String> familiesOut = new ArrayList<String>();
            for (String family : families) {
                family = StringUtils.trim(family);
                if (family.startsWith("\"") || family.startsWith("\'")) {
                    family = TextUtils.unquote(family);
                }
                // String.matches needs the whole name to match and is case-sensitive, so arial or
                // Arial Narrow fall through to the hash branch.
                if (family.matches("Helvetica|Times New Roman|Arial Black|Comic Sans MS|Lucida Sans Unicode|Trebuchet MS|Courier New|Lucida Console|Georgia|Arial|Impact|Verdana|Palatino Linotype|Tahoma")) {
                    familiesOut.add("'" + family + "'");
                } else if (family.matches("sans-serif|sans|serif|cursive|fantasy|monospace")) {
                    familiesOut.add(family);
                } else {
                    // use hash for custom families
                    familiesOut.add("'" + family.hashCode() + "'");
                }
            }
            String fontfamily = TextUtils.join(familiesOut, ",");
            sb.append(css.substring(idx, matcher.start(1)));
            sb.append(fontfamily);
            idx = matcher.end(1);
        }
        if (sb.length() > 0) {
            sb.append(css.substring(idx, css.length()));
            return sb.toString();
        }
        return css;
    }

    /**
     * Search order: by identifier (assets) or by href in the issue, then the same in the course's
     * first issue when the course is not issue-based licensed, then href "assets/" + link in the
     * issue, then href with an encoded last segment. For img/a.png the third step looks for
     * assets/img/a.png. Any exception is logged and null or the last found value is returned.
     */
    public ILPResource findResourceForLink(String link, boolean isAsset, ILPIssueDef issue) {
        ILPResource resource = null;

        try {
            if (link.startsWith("http://localhost/")) {
                link = TextUtils.substringAfter(link, "http://localhost/");
            }
            if (isAsset) {
                // locate asset in current issue
                resource = BookRepository.getInstance().getResourceByIdentifier(link, issue);
            } else {
                // locate resource by href in current issue
                resource = BookRepository.getInstance().getResourceByHref(link, issue);
            }

            if (resource == null) {
                // try to find first issue in course for non issue-based licensed course
                ILPIssueDef firstIssue = issue.getCourse().firstIssue();
                if (!issue.getCourse().isIssueBasedLicensed() && !firstIssue.equals(issue)) {
                    // locate referenced resource in first issue
                    if (isAsset) {
                        resource = BookRepository.getInstance().getResourceByIdentifier(link, firstIssue);
                    } else {
                        resource = BookRepository.getInstance().getResourceByHref(link, firstIssue);
                    }
                }
            }

            if (resource == null) {
                // This fallback always searches by href in the current issue, even for assets.
                resource = BookRepository.getInstance().getResourceByHref("assets/" + link, issue);
            }

            if (resource != null) {
                return resource;
            }

            // make sure the last url part is encoded
            String[] split = link.split("/");
            // Spaces are percent-encoded, e.g. "my file.png" becomes "my%20file.png"; only the last
            // segment is encoded and only the current issue is searched with it.
            split[split.length - 1] = URLEncoder.encode(split[split.length - 1], "UTF-8").replace("+", "%20");
            // Rejoins the segments with slashes; split drops trailing empty segments, so img/ is
            // looked up as img.
            String encodedLink = "";
            for (int i = 0; i < split.length; i++) {
                if (i < (split.length - 1)) {
                    encodedLink += split[i] + "/";
                } else {
                    encodedLink += split[i];
                }
            }
            // try to locate resource with encoded url
            link = encodedLink;
            resource = BookRepository.getInstance().getResourceByHref(encodedLink, issue);
        } catch (Exception e) {
            logger.error("Could not fetch resource to modify link: " + link, e);
        }
        return resource;
    }

    /**
     * Returns an empty string when no resource is found.
     */
    public String resourceUrlForLink(String link, boolean isAsset, ILPIssueDef issue) {
        return buildResourceUrl(findResourceForLink(link, isAsset, issue));
    }

    /**
     * parseResourcePk reads the last path segment of this URL back, so both must keep the pk as
     * the final segment.
     */
    public String buildResourceUrl(ILPResource resource) {
        if (resource != null) {
            return "http://localhost/database/resource/pk/" + resource.getPk();
        } else {
            return "";
        }
    }

    /**
     * Returns null for URLs not in resource form; otherwise the repository looks the pk up and may
     * throw SchemaException.
     */
    public ILPResource findResourceByUrl(String url) throws SchemaException {
        Integer pk = parseResourcePk(url);
        if (pk != null) {
            return BookRepository.getInstance().getResourceByPk(pk);
        } else {
            return null;
        }
    }

    public boolean isResourceUrl(String url) {
        return url.contains("database/resource/pk") && TextUtils.isSignedInteger(url.substring(url.lastIndexOf("/")
                + 1));
    }

    public Integer parseResourcePk(String url) {
        if (isResourceUrl(url)) {
            // The default null is returned if the digits cannot be turned into an Integer.
            return NumberParser.parseInteger(url.substring(url.lastIndexOf("/") + 1), null);
        } else {
            return null;
        }
    }
}
