/*
 * Exports a user's answers for one issue to a synchronization file. exportIssueAnswers loads the
 * issue's exercises for a group in order and gathers every user answer of their questions. It
 * hands them to buildAnswersElement, which wraps each element built by buildAnswerElement under an
 * answers element. The inherited exportIssue then nests that element in course and issue elements
 * and writes the file. buildAnswersElement resets and fills the exportedCount field, which
 * exportIssueAnswers reads afterwards for its log line, so the two calls must stay in that order.
 */
package ch.miretec.ilp.book.export;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlNavigator;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.sharing.GroupXmlExport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class AnswerSynchExporter extends SynchExporter {

	private static Logger logger = Logger.getLogger(AnswerSynchExporter.class);

	/**
	 * Number of answer elements added by the latest buildAnswersElement call; answers whose
	 * element came back null are not counted.
	 */
	private int exportedCount;
	
	/**
	 * upToDateChangedCount only goes into the log message and has no effect on what is exported. A
	 * null issue, an issue without exercises in the group, a query failure or a failed write all
	 * return without marking the issue synced.
	 */
	public void exportIssueAnswers(ILPIssueDef issue, ILPExercise.ExerciseGroup group, String type, String filename, long upToDateChangedCount) {
		if (issue == null) {
			return;
		}
		List<ILPExercise> exercises;
		final BookRepository repository = BookRepository.getInstance();
		try {
			// Exercises come back ordered by "order", so answers in the file follow exercise
			// order, then question order within each exercise.
			exercises = repository.findExercisesSorted(issue, group, "order");
			if(exercises.isEmpty()){
				return;
			}
		} catch (SchemaException e) {
			// A schema failure is logged and shown to the user through the menu, and nothing is
			// written.
			logger.error("Could not select answers of issue: "+issue.getIssueId()+" for exporting with exerciseGroup: "+group, e);
			AppContext.getInstance().getMenu().showMessage("message.synchronize.error");
			return;
		}

		final List<ILPAnswer> answers = new ArrayList<ILPAnswer>();
		for (ILPExercise exercise : exercises) {
			for (ILPQuestion question : exercise.getQuestions()) {
				answers.addAll(question.getUserAnswers());
			}
		}

		// No group and no transaction are passed, so no sharingId is written and no group links
		// are rewritten.
		if (!exportIssue(issue, buildAnswersElement(answers, null, null), type, filename)) {
			return;
		}
		// exportedCount here is the value set by the buildAnswersElement call just made.
		logger.info(String.format(Locale.ENGLISH, "Exported %d (%d changed) answers %s of issue: %s", exportedCount, upToDateChangedCount, type, issue.getIssueId()));

		// The issue is marked synced with the current time once the file is saved.
		markIssueSynced(issue, new DateTime());
	}

	/**
	 * sharedGroup and transaction are passed through to each buildAnswerElement call; with a null
	 * transaction both are ignored. Example: five answers where one throws while being built give
	 * a timestamp child plus four answer children, and exportedCount ends at 4.
	 */
	public XmlElement buildAnswersElement(List<ILPAnswer> answers, ILPGroup sharedGroup,
			ILPSharingTransaction transaction) {
		final XmlElement answersElement = XmlNavigator.createElement("answers");
		// This timestamp belongs to the answers payload; writeExportFile adds a second one in the
		// content root.
		answersElement.addChild(XmlNavigator.createElement("timestamp", NumberParser.formatTimestamp(new Date())));

		// Reset on every call so the count reflects only this list.
		exportedCount = 0;
		for (ILPAnswer answer : answers) {
			final XmlElement answerElement = buildAnswerElement(answer, sharedGroup, transaction);
			if (answerElement != null) {
				answersElement.addChild(answerElement);
				exportedCount++;
			}
		}

		return answersElement;
	}

	/**
	 * Returns the answer element, or null when any step outside the per-link handling throws; the
	 * caller skips nulls. Question and exercise are resolved before the try, so a failure there is
	 * not caught here and reaches the caller.
	 */
	protected XmlElement buildAnswerElement(ILPAnswer answer, ILPGroup sharedGroup, ILPSharingTransaction transaction) {
		final ILPQuestion question = answer.getQuestion();
		final ILPExercise exercise = question.getExercise();
		XmlElement answerElement = XmlNavigator.createElement("answer");

		try {
			// export exercise attributes
			answerElement.addChild(XmlNavigator.createElement("exerciseId", exercise.getExerciseId()));
			answerElement.addChild(XmlNavigator.createElement("exerciseReference", exercise.getReference()));

			// Values passed through toStringOrDefault get an empty-string default, so these
			// elements are always present, while the guarded ones below are written only when
			// their value is non-null.
			answerElement.addChild(XmlNavigator.createElement("exerciseGroup", NumberParser.toStringOrDefault(exercise.getGroup(), "")));
			answerElement.addChild(XmlNavigator.createElement("exerciseType", NumberParser.toStringOrDefault(exercise.getType(), "")));
			if (exercise.getSubGroup() != null) {
				answerElement.addChild(XmlNavigator.createElement("exerciseSubGroup", NumberParser.toStringOrDefault(exercise.getSubGroup().getCode(), "")));
			}
			answerElement.addChild(XmlNavigator.createElement("exerciseProcessed", NumberParser.formatBoolean(exercise.isProcessed())));
			if (exercise.getRating() != null) {
				answerElement.addChild(XmlNavigator.createElement("exerciseRating", NumberParser.toStringOrDefault(exercise.getRating(), "")));
			}
			answerElement.addChild(XmlNavigator.createElement("bookmarkColorIndex", NumberParser.toStringOrDefault(exercise.getBookmarkColorIndex(), "")));

			if (exercise.getProcessedDate() != null) {
				answerElement.addChild(XmlNavigator.createElement("exerciseProcessedDate", NumberParser.formatDate(exercise.getProcessedDate())));
			}

			if (exercise.getDueDate() != null) {
				answerElement.addChild(XmlNavigator.createElement("exerciseDueDate", NumberParser.formatDate(exercise.getDueDate())));
			}

			if (exercise.getLastAccess() != null) {
				answerElement.addChild(XmlNavigator.createElement("exerciseLastAccess", NumberParser.formatDate(exercise.getLastAccess())));
			}

			// export question attributes
			answerElement.addChild(XmlNavigator.createElement("questionReference", question.getReference()));
			answerElement.addChild(XmlNavigator.createElement("questionAnswered", NumberParser.formatBoolean(question.isAnswered())));
			answerElement.addChild(XmlNavigator.createElement("questionNumber", NumberParser.toStringOrDefault(question.getNumber(), "")));

			// export answer attributes
			answerElement.addChild(XmlNavigator.createElement("reference", answer.getReference()));
			answerElement.addChild(XmlNavigator.createElement("correct", NumberParser.formatBoolean(answer.isCorrect())));
			answerElement.addChild(XmlNavigator.createElement("answerType", NumberParser.toStringOrDefault(answer.getType(), "")));
			answerElement.addChild(XmlNavigator.createElement("number", NumberParser.toStringOrDefault(answer.getNumber(), "")));
			if (answer.getEasyness() != null) {
				answerElement.addChild(XmlNavigator.createElement("easyness", NumberParser.toStringOrDefault(answer.getEasyness(), "")));
			}
			if (answer.getScore() != null) {
				answerElement.addChild(XmlNavigator.createElement("score", NumberParser.toStringOrDefault(answer.getScore(), "")));
			}
			if (answer.getAnswerTimeSecs() != null) {
				answerElement.addChild(XmlNavigator.createElement("answerTimeSecs", NumberParser.toStringOrDefault(answer.getAnswerTimeSecs(), "")));
			}
			if (answer.getRepetitionInDays() != null) {
				answerElement.addChild(XmlNavigator.createElement("repetitionInDays", NumberParser.toStringOrDefault(answer.getRepetitionInDays(), "")));
			}
			if (answer.getAnswerDeleted() != null) {
				answerElement.addChild(XmlNavigator.createElement("deleted", NumberParser.formatBoolean(answer.getAnswerDeleted())));
			}
			answerElement.addChild(XmlNavigator.createElement("lastUpdate", NumberParser.formatDate(answer.getLastUpdate())));
			if (answer.getText() != null) {
				// \p{Cntrl} removes ASCII control characters, including line breaks and tabs, from
				// the answer text; the feedback text below is written unchanged.
				answerElement.addChild(XmlNavigator.createElement("text", answer.getText().replaceAll("\\p{Cntrl}", "")));
			}
			if (answer.getFeedbackText() != null) {
				answerElement.addChild(XmlNavigator.createElement("feedbackText", answer.getFeedbackText()));
			}
			// export links
			XmlElement linkElement;

			// Each link has its own try, so a link that fails is logged and left out while the
			// other links and the answer itself are still exported. Name and url are optional;
			// type and creation date are always written.
			for (ILPLink link : answer.getLinks()) {
				try {
					linkElement = XmlNavigator.createElement("link");
					if (link.getName() != null) {
						linkElement.addChild(XmlNavigator.createElement("name", link.getName()));
					}
					if (link.getUrl() != null) {
						linkElement.addChild(XmlNavigator.createElement("url", link.getUrl()));
					}
					linkElement.addChild(XmlNavigator.createElement("type", NumberParser.toStringOrDefault(link.getType(), "")));
					linkElement.addChild(XmlNavigator.createElement("creationDate", NumberParser.formatDate(link.getCreationDate())));
					answerElement.addChild(linkElement);
				} catch (Exception e) {
					logger.warn("Clould not export link for answer"+answer.getText());
				}
			}
			
			// add sharing reference
			if (transaction != null) {
				ILPSharing sharing = answer.sharingInTransaction(transaction);
				if (sharing != null) {
					answerElement.addChild(XmlNavigator.createElement("sharingId", sharing.getSharingID()));
				} else {
					logger.warn("Could not find any sharings for answer "+answer);
				}
				// add group parts, if exporting a shared group
				GroupXmlExport.rewriteLinks(answerElement, sharedGroup, transaction);
			}
		} catch (Exception e) {
			logger.warn("Could not export answer: "+answer, e);
			answerElement = null;
		}
		
		return answerElement;
	}
}
