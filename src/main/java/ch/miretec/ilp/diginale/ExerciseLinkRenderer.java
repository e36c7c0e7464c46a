/*
 * Changes how an exercise links back to its topic. If the exercise has no explicit topic reference
 * and its tag yields a topic number after the first ".", the topic is looked up by that number
 * within the exercise's issue. It is then rendered as a local topic anchor showing the number and
 * title. In every other case, including a failed lookup, ExerciseView's reference is used.
 */
package ch.miretec.ilp.diginale;

import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.board.ExerciseView;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPTopic;

import org.apache.commons.lang3.StringUtils;

public class ExerciseLinkRenderer extends ExerciseView {
	
	@Override
	public String buildTopicReference(ILPExercise exercise) throws SchemaException {
        String topicNumber = TextUtils.afterFirstMatch(exercise.getTag(), ".");
        if (StringUtils.isBlank(exercise.getTopicReference()) && StringUtils.isNotBlank(topicNumber)) {
	        // The lookup uses only the topic number and the issue; the other criteria are passed
	        // as null.
	        ILPTopic topic = BookRepository.getInstance().findTopic(null, topicNumber, null, null, exercise.getIssue());
	        if (topic != null) {
	        	// returns something like: <a href='http://localhost/topic/...' class='topicBackreference'>&nbsp;9.12 Title</a>
	        	return String.format("<a href='%s' class='topicBackreference'>&nbsp;%s %s</a>", String.format("http://localhost/topic/%s", PersistenceManager.getInstance().toUrlString(topic)), topicNumber, topic.getTitle());
	        }
        }
        // Also reached when no topic has the parsed number.
        return super.buildTopicReference(exercise);
    }

}
