/*
 * Imports topics from spreadsheet rows and, once all rows are in, can rewrite each topic's HTML so
 * that capitalized words and phrases naming other topics become crosslinks. importFromUrl stores
 * the course, issue and crosslink flag in fields before reading, and both hasContent and
 * crosslinkTopics depend on them. Each row yields a topic with an HTML resource, a plain-text
 * copy, a tag and website links; reimporting a title reuses the existing topic. onParsed runs
 * after all rows and calls crosslinkTopics in its own transaction. formatTitle, classificationOf
 * and fetchTopicsToFinalize are hooks that a subclass can override.
 */
package ch.miretec.ilp.book.importer;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.CharacterSet;
import ch.miretec.ilp.base.browser.StringScanner;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.h.ImportException;
import ch.miretec.ilp.base.text.HtmlText;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class TopicCsvImporter extends AbstractCsvImporter {

    private static Logger log = Logger.getLogger(TopicCsvImporter.class);

    public static String LIST_SEPARATOR = ";";
    /**
     * Marks words that must not be crosslinked; the marker is stripped from the plain text and
     * from the rewritten HTML.
     */
    public static String BLANK_MARKER = "___";

    private ILPIssueDef issue;
    private ILPCourseDef course;
    private boolean crosslinkEnabled;
    /**
     * Order given to the next row's topic; importFromUrl resets it to 1, so topics are numbered 1,
     * 2, 3 in row order.
     */
    int orderCounter = 0;

    @Override
    public Object readObject() throws CheckedException {
        ILPTopic result;
        result = hasContent();
        return result;
    }

    public TopicCsvImporter() throws IOException {
        super();
    }

    public ILPTopic hasContent() throws CheckedException {
        try {
            BookRepository repo = BookRepository.getInstance();

            int colCount = this.getCsvReader().getColumnCount();
            String[] linkNames = null;

            // At least three columns are required (title, HTML text and URLs); with fewer, null is
            // returned and the row is skipped.
            if (colCount < 3) {
                log.error("File has to few columns for ILPBasicDefinitionGrabber");
                return null;
            }

            String colTitle = getStringValue(0);
            String colText = TextUtils.trimNull(getStringValue(1));
            // formatTitle and classificationOf both see the raw first-column value, so a subclass
            // can derive the title and the aspect from the same cell.
            String title = this.formatTitle(colTitle);
            ILPIssueDef commentChar = this.getCommentChar();

            //check if topic with this name already exists
            ILPTopic topic;
            // Topics are matched by formatted title within the issue and the first match is
            // reused, so reimporting a file updates topics instead of duplicating them.
            List<ILPTopic> topics = repo.getTopicsByTitleInIssue(title, commentChar);
            if (topics.size() >= 1) {
                topic = topics.get(0);
            } else {
                topic = new ILPTopic();
                topic.setIssue(commentChar);
                topic.setTitle(title);
                topic.setAccessPath("");
                topic.setType(ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML.getCode());

                // A new topic gets an empty XHTML resource linked both ways; topic and resource
                // are created before their data is filled in and are updated at the end.
                ILPResource resource = new ILPResource();
                resource.setMediaType("application/xhtml+xml");
                resource.setIssue(commentChar);

                topic.setResource(resource);
                resource.setTopic(topic);

                PersistenceManager.getInstance().getTopicDao().create(topic);
                PersistenceManager.getInstance().getResourceDao().create(resource);
            }
            // Text and order are set on reused topics too, so the latest row wins.
            topic.getResource().setDataString(colText);
            topic.setOrder(this.orderCounter++);
            topic.setLevel(1);

            // Plain data: title and definition without markup

            String plainText = HtmlText.toPlainText(colText);
            // Markers are dropped, so the plain copy reads "title: text" without them.
            plainText = plainText.replace(BLANK_MARKER, "");

            String plainData = String.format(Locale.ENGLISH, "%s: %s", title, plainText);
            topic.getResource().setPlainDataString(plainData);

            //Aspect and Tag
            String aspect = classificationOf(colTitle);
            // A non-blank aspect links the topic to an aspect classification and becomes its tag;
            // otherwise the issue title is the tag.
            if (StringUtils.isNotBlank(aspect)) {
                topic.linkWithClassificationType_name(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT, aspect);
                topic.setTag(aspect);
            } else if (topic.getIssue() != null) {
                topic.setTag(topic.getIssue().getTitle());
            }

            //create links under this topic: URLs in the third column, names in the fourth
            String urlCell = getStringValue(2);
            String nameCell = getStringValue(3);

            String[] links;
            // The URL and name cells hold one entry per line, paired by position; a missing name
            // becomes an empty string.
            if (urlCell.length() > 0) {
                links = urlCell.split("\n");
            } else {
                links = null;
            }
            if (nameCell.length() > 0) {
                linkNames = nameCell.split("\n");
            }

            // Existing links are replaced only when the URL cell has entries; an empty cell leaves
            // them as they are.
            if (links != null) {
                //remove existing website links to avoid duplicates
                if (topic.getLinks() != null) {
                    // ORMLite iterators keep database resources open until they are closed, hence
                    // the finally block.
                    CloseableIterator<ILPLink> itr = topic.getLinks().closeableIterator();
                    try {
                        while (itr.hasNext()) {
                            ILPLink link = itr.next();
                            // Only website links are removed; links of other types stay.
                            if (link.getType() == ILPLink.LinkType.LINK_TYPE_WEBSITE.getCode()) {
                                topic.removeLinksObject(link);
                                PersistenceManager.getInstance().getTopicDao().update(topic);
                            }
                        }
                    } finally {
                        if (itr != null) {
                            itr.close();
                        }
                    }
                }

                for (int i = 0; i < links.length; i++) {
                    ILPLink newLink = new ILPLink();
                    String link = (linkNames != null && linkNames.length > i) ? linkNames[i] : "";
                    newLink.setName(link);
                    newLink.setType(ILPLink.LinkType.LINK_TYPE_WEBSITE.getCode());

                    String url = links[i];
                    if (url != null && !url.startsWith("http")) {
                        url = "http://" + url;
                    }

                    newLink.setUrl(url);
                    newLink.setTopic(topic);
                    PersistenceManager.getInstance().getLinkDao().create(newLink);
                }
            }

            // Both topic and resource are written, because text and plain text live on the
            // resource while order, level and tag live on the topic.
            PersistenceManager.getInstance().getTopicDao().update(topic);
            PersistenceManager.getInstance().getResourceDao().update(topic.getResource());

            return topic;
        } catch (Exception e) {
            log.error("Could not build object of line " + this.getLineNumber() + ": " + e);
            throw new CheckedException(e);
        }
    }

    /**
     * Identity hook; a subclass may reshape the first-column text into the stored title.
     */
    public String formatTitle(String title) {
        return title;
    }

    /**
     * Hook that returns no aspect by default, so the topic tag falls back to the issue title.
     */
    public String classificationOf(String title) {
        return null;
    }

    /**
     * Returns the issue field, which new topics are filed under and searched within; it is null
     * when no issue was set.
     */
    public ILPIssueDef getCommentChar() {
        if (this.getIssue() != null) {
            return this.getIssue();
        } else {
            return null;
        }
    }

    @Override
    public void onParsed() {
        super.onParsed();
        // Crosslinking failures are logged and not rethrown, so the imported topics stand even if
        // linking fails.
        if (this.isCrosslinkEnabled()) {
            try {
                TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(), new Callable<Void>() {

                    @Override
                    public Void call() throws Exception {
                        crosslinkTopics();
                        return null;
                    }
                });
            } catch (SQLException e) {
                log.error("Could not parse crosslink definitions.", e);
            }
        }
    }

    /**
     * Rewrites each topic's HTML by scanning it as alternating separator runs and words.
     * Separators are copied, with newlines followed by <br/>, and lowercase words are copied
     * unchanged. Other words are looked up as topic titles, first alone, then joined with the one
     * or two words before them. A match on another topic replaces the word or phrase with an
     * anchor to that topic's title. The result is wrapped in the localized start and end
     * templates, the topic's links are appended as a list, and topic and resource are saved.
     */
    public void crosslinkTopics() {
        BookRepository repo = BookRepository.getInstance();

        // Whitespace and punctuation separate words; everything else forms a word.
        CharacterSet chars = CharacterSet.whitespace().plus(CharacterSet.punctuation());
        String start = Localizer.getCommon().get("html.topicHtmlTemplate.start");
        String end = Localizer.getCommon().get("html.topicHtmlTemplate.end");

        List<ILPTopic> topics = null;
        try {
            topics = this.fetchTopicsToFinalize();
        } catch (SchemaException e) {
            log.error("Could not fetch topics to finalize", e);
            return;
        }
        for (ILPTopic each : topics) {
            try {
                log.debug("Processing topic: " + each.getTitle());

                int count = 0;
                String txt = each.getResource().getDataString();
                StringBuffer oneTopic = new StringBuffer(txt.length());
                StringScanner sc = StringScanner.of(txt);
                sc.setCharacterSet(null);

                String title = each.getTitle();
                // The start template is formatted with the HTML-escaped topic title.
                title = String.format(Locale.ENGLISH, start, HtmlText.escapeHtml(title));
                oneTopic.append(title);
                // two holds the previous word and three the one before it; they feed the two- and
                // three-word phrase lookups and are cleared after a link, so linked words are not
                // reused.
                String three = null;
                String two = null;

                while (!sc.isAtEnd()) {
                    boolean skip = false;
                    StringScanner.StringResult s = new StringScanner.StringResult();
                    if (sc.scanCharactersFromSet(chars, s)) {
                        String out = s.text;
                        // A separator run containing the marker is written as one space and sets
                        // skip, so the word after it is copied without a lookup.
                        if (out.contains(BLANK_MARKER)) {
                            out = " "; //replace with a space instead
                            skip = true;
                        }
                        if (out.contains("\n")) {
                            out = String.format(Locale.ENGLISH, "%s<br/>", out);
                        }
                        oneTopic.append(out);
                        // At the end of the text no word follows the separators, so the loop ends
                        // here.
                        if (sc.isAtEnd()) {
                            continue;
                        }
                    }
                    sc.scanUpToCharactersFromSet(chars, s);
                    String one = s.text;
                    if (StringUtils.isBlank(one)) {
                        continue;
                    }

                    String oneN = normalizeTitle(one);

                    // Words that start in lowercase after normalization are never looked up.
                    if (TextUtils.startsWithLowerCase(oneN)) {
                        oneTopic.append(one);
                        three = two;
                        two = one;
                    } else {
                        // marked words are written without the marker and not linked
                        if (skip || (one.startsWith(BLANK_MARKER) && one.endsWith(BLANK_MARKER))) {
                            three = two;
                            two = one.replace(BLANK_MARKER, "");
                            oneTopic.append(two);
                            continue;
                        }

                        count = oneN.length();
                        // First comes an exact-length search: a single hit is taken, while several
                        // hits make the word ambiguous and it is copied unlinked.
                        List<ILPTopic> result = repo.searchTopics(oneN, count, false, this.issue, this.course);
                        ILPTopic matchedTopic = null;
                        if (result.size() == 1) {
                            matchedTopic = result.get(0);
                        } else {
                            if (result.size() > 1) {
                                log.debug(String.format("Found %d matches on title: %s, ignoring", result.size(), oneN));
                                oneTopic.append(one);
                                three = two;
                                two = one;
                                continue;
                            }
                        }
                        if (matchedTopic == null) {
                            // The fallback fuzzy lookup needs about 70% of the word to match, at
                            // least 3: a 10-letter word gives 7, and a 3-letter word gives 3.
                            count = (int) Math.round(Math.max(3, oneN.length() * 0.7d));
                            matchedTopic = repo.findTopicByTitle(oneN, count, true, false, this.issue, this.course);
                        }

                        //try to link on single word occurence of the topic title
                        if (this.titlesMatch(matchedTopic, oneN)) {
                            // Reference comparison: a link is made only when the hit is a
                            // different object from the topic being rewritten.
                            if (matchedTopic != each) {
                                // do crosslink
                                oneTopic.append(String.format(Locale.ENGLISH, "<a class=\"Querverweis\" href=\"http://localhost/topicTitle/%s\">%s</a>", HtmlText.escapeHtml(matchedTopic.getTitle()), one));
                                three = null;
                                two = null;
                            } else {
                                //do nothing, we match on the same topic
                                oneTopic.append(one);
                                three = two;
                                two = one;
                            }
                            continue;
                        }

                        //try to link on two word occurence of the topic title
                        String twoN = null;
                        String linkable = null;

                        if (two != null) {
                            linkable = two + " " + one;
                            twoN = normalizeTitle(linkable);
                            // For a pair, the threshold comes from the shorter word and is
                            // truncated: "Newton" and "law" give max(3, 2.1), which is 3.
                            count = (int) Math.max(3, Math.min(two.length(), one.length()) * 0.7d);
                            matchedTopic = repo.findTopicByTitle(twoN, count, true, false, this.issue, this.course);
                        } else {
                            count = 0;
                            matchedTopic = null;
                        }

                        if (this.titlesMatch(matchedTopic, twoN)) {
                            if (!matchedTopic.equals(each) && two != null) {
                                // do crosslink
                                int runner = oneTopic.lastIndexOf(two);
                                if (runner > 0) {
                                    oneTopic.delete(runner, runner + two.length());
                                }
                                oneTopic.append(String.format(Locale.ENGLISH, "<a class=\"Querverweis\" href=\"http://localhost/topicTitle/%s\">%s</a>", HtmlText.escapeHtml(matchedTopic.getTitle()), linkable));
                                two = null;
                            } else {
                                //do nothing, we match on the same topic
                                oneTopic.append(one);
                                two = one;
                            }
                            continue;
                        }

                        //try to link on three word occurence of the topic title
                        String threeN = null;
                        linkable = null;
                        if (three != null) {
                            linkable = three + " " + two + " " + one;
                            threeN = normalizeTitle(linkable);
                            // The three-word search reuses the count left from the two-word
                            // attempt.
                            matchedTopic = repo.findTopicByTitle(threeN, count, true, false, this.issue, this.course);
                        } else {
                            matchedTopic = null;
                        }
                        if (this.titlesMatch(matchedTopic, threeN)) {
                            if (!matchedTopic.equals(each) && two != null && three != null) {
                                // do crosslink
                                int runner = oneTopic.lastIndexOf(two);
                                if (runner > 0) {
                                    oneTopic.delete(runner, runner + two.length());
                                }
                                runner = oneTopic.lastIndexOf(three);
                                if (runner > 0) {
                                    oneTopic.delete(runner, runner + three.length());
                                }
                                oneTopic.append(String.format(Locale.ENGLISH, "<a class=\"Querverweis\" href=\"http://localhost/topicTitle/%s\">%s</a>", HtmlText.escapeHtml(matchedTopic.getTitle()), linkable));
                                three = null;
                                two = null;
                            } else {
                                //do nothing, we match on the same topic
                                oneTopic.append(one);
                                three = two;
                                two = one;
                            }
                            continue;
                        } else if (one != null) {
                            oneTopic.append(one);
                            three = two;
                            two = one;
                        }
                    }
                }

                // append the links
                if (each.getLinks().size() > 0) {
                    StringBuffer linksBuffer = new StringBuffer(300);
                    linksBuffer.append("<div class=\"appendedLinks\"><h3 class='Link'>Links</h3><ul>");
                    for (ILPLink eachL : each.getLinks()) {
                        String url = HtmlText.escapeHtml(eachL.getUrl());
                        String label = eachL.getName().length() > 0 ? HtmlText.escapeHtml(eachL.getName()) : url;
                        linksBuffer.append(String.format(Locale.ENGLISH, "<li class='none'><a class='ExternalLink' href='%s'>%s</a></li>", url, label));
                    }
                    oneTopic.append(linksBuffer.append("</ul></div>"));
                }

                StringBuffer finalTopic = oneTopic.append(end);
                each.getResource().setDataString(finalTopic.toString());
                PersistenceManager.getInstance().getTopicDao().update(each);
                PersistenceManager.getInstance().getResourceDao().update(each.getResource());
            } catch (Exception e) {
                // A topic that fails is logged and skipped, so the others are still rewritten.
                log.warn("Could not crosslink topic: " + each, e);
            }
        }
    }

    /**
     * With an issue set, all its topics are rewritten; otherwise every topic of the course is,
     * ordered by title.
     */
    protected List<ILPTopic> fetchTopicsToFinalize() throws SchemaException {
        BookRepository repo = BookRepository.getInstance();
        List<ILPTopic> result;
        if (this.issue != null) {
            result = repo.getTopicsOfIssue(this.issue);
        } else {
            result = repo.getTopicsOfCourseOrdered(course, "title", 0L);
        }
        return result;
    }

    /**
     * Drops " (", ") ", ".", ": " and ";" without adding spaces, e.g. "Energy: kinetic." becomes
     * "Energykinetic".
     */
    public String normalizeTitle(String one) {
        return one.replace(" (", "").replace(") ", "").replace(".", "").replace(": ", "").replace(";", "");
    }

    // lengths may differ by at most two, optionally ignoring a trailing "(...)" part of the title
    public boolean titlesMatch(ILPTopic one, String two) {
        if (one == null) {
            return false;
        }

        boolean lengthsMatch;
        boolean lengthsMatchWithoutComment;

        // Example: the title "Energy (physics)" has 16 characters against 6 for "Energy", so this
        // check fails; the text before the last "(" is "Energy ", which after trimNull matches
        // within two.
        lengthsMatch = Math.abs(one.getTitle().length() - two.length()) <= 2;
        lengthsMatchWithoutComment = false;

        if (!lengthsMatch && one.getTitle().endsWith(")")) {
            int commentStart = one.getTitle().lastIndexOf("(");
            // commentStart must be above 0, so a title that begins with "(" is never shortened.
            if (commentStart > 0) {
                String oneN = TextUtils.trimNull(one.getTitle().substring(0, commentStart));
                lengthsMatchWithoutComment = Math.abs(oneN.length() - two.length()) <= 2;
            }
        }

        return lengthsMatch || lengthsMatchWithoutComment;
    }

    /**
     * The fields are set before reading starts, because hasContent, onParsed and crosslinkTopics
     * read them during the import.
     */
    public void importFromUrl(URL anURL, ILPCourseDef aCourse, ILPIssueDef anIssue, boolean shallCrosslink) throws ImportException {
        log.info("Importing definitions...");
        this.orderCounter = 1;
        this.setCourse(aCourse);
        this.setIssue(anIssue);
        this.setCrosslinkEnabled(shallCrosslink);
        super.importFromUrl(anURL, 1800, false);
    }

    public void setCourse(ILPCourseDef course) {
        this.course = course;
    }

    public ILPIssueDef getIssue() {
        return issue;
    }

    public void setIssue(ILPIssueDef issue) {
        this.issue = issue;
    }

    public boolean isCrosslinkEnabled() {
        return crosslinkEnabled;
    }

    public void setCrosslinkEnabled(boolean crosslinkEnabled) {
        this.crosslinkEnabled = crosslinkEnabled;
    }
}
