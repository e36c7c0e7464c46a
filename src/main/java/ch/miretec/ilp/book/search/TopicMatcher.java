/*
 * Finds the first topic whose resource data string contains a regular-expression match. A course
 * is searched issue by issue in iteration order, and an issue topic by topic. Each method closes
 * its ORMLite CloseableIterator in finally, even when it returns early. Failures while iterating
 * are logged, and the method returns null or the hit found so far.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;

import com.j256.ormlite.dao.CloseableIterator;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TopicMatcher {
    private static Logger log = Logger.getLogger(TopicMatcher.class);

    /**
     * Calls findFirstTopicInIssue inside the try, so a bad regular expression thrown there is
     * caught here, logged, and turned into null. The pattern is compiled again for every issue
     * visited.
     */
    public ILPTopic findFirstTopicInCourse(String regexp, ILPCourseDef course) {
        CloseableIterator<ILPIssueDef> iterator = course.getIssues().closeableIterator();
        try {
            while (iterator.hasNext()) {
                ILPIssueDef issueI = iterator.next();
                ILPTopic topic = this.findFirstTopicInIssue(regexp, issueI);
                if (topic != null) {
                    return topic;
                }
            }
        }
        catch (Exception ex) {
            log.error("Could not fetch first issue in course: " + course.getCourseId(), ex);
        }
        finally {
            // Closing releases the underlying database cursor. A close failure is only logged, so
            // it never replaces the return value.
            if (iterator != null) {
                try {
                    iterator.close();
                }
                catch (IOException ex) {
                    log.warn("Could not close issues: " + ex.getMessage());
                }
            }
        }
        return null;
    }

    public ILPTopic findFirstTopicInIssue(String regexp, ILPIssueDef issue) {
        ILPTopic topicHit = null;
        // Compiled before the try, so a PatternSyntaxException reaches the caller directly when
        // this method is called on its own.
        Pattern pattern = Pattern.compile(regexp);
        CloseableIterator<ILPTopic> iterator = issue.getTopics().closeableIterator();
        try {
            while (iterator.hasNext()) {
                ILPTopic topicI = iterator.next();
                // Topics without a resource are skipped rather than matched against.
                ILPResource resource = topicI.getResource();
                if (resource != null) {
                    Matcher matcher = pattern.matcher(resource.getDataString());
                    // find looks for a match anywhere in the data, so the pattern "intro" matches
                    // "an introduction". matches would require the whole string to fit.
                    if (matcher.find()) {
                        topicHit = topicI;
                    }
                    // Stops at the first hit, so later topics are never loaded.
                    if (topicHit != null) {
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            log.error("Could not fetch first topic in issue: " + issue.getIssueId(), ex);
        }
        finally {
            if (iterator != null) {
                try {
                    iterator.close();
                }
                catch (IOException ex) {
                    log.warn("Could not close topics: " + ex.getMessage());
                }
            }
        }
        return topicHit;
    }
}
