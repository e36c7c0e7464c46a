/*
 * Imports the answers of one issue from an exported XML document into the database, resolving each
 * answer's exercise and question through the course mapping. importIssue loads and checks the
 * document with the IssueSyncBase helpers and skips it unless forced or due. It then runs
 * importAnswer for every answer element inside one ORMLite transaction and finally saves the
 * mapped issue. importAnswer finds or creates the source exercise, maps it to the target exercise,
 * finds or creates the question and answer, and overwrites the answer only when the incoming entry
 * counts as modified. The course definition must be set before any mapping runs.
 */
package ch.miretec.ilp.book.importer2;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.exceptions.CheckedException;
import ch.miretec.ilp.base.exceptions.ExceptionFormatter;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.book.course.CourseMappingManager;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.PersistenceManager;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPQuestion;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class AnswerSync extends IssueSyncBase {

    private static Logger logger = Logger.getLogger(AnswerSync.class);

    /**
     * Reset at the start of each transaction and incremented only at the end of importAnswer, so
     * answers skipped for a missing exercise mapping are not counted.
     */
    private int answerCount;

    public void importIssue(final ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup, String filePath, final boolean updateLastSync, ILPCourseDef courseDef, final boolean forceSync) throws CheckedException {

        // Set first because importAnswer maps exercises against getCourseDef().
        setCourseDef(courseDef);

        // Tries the cloud decryption first; loadDocument falls back to a plain parse and returns
        // null on a missing or unreadable file, which ends the import quietly.
        final XmlDocument doc = super.loadDocument(filePath, AuthSettings.getInstance().createCloudEncrypter());
        if (doc == null) return;

        // readHeader must run before needsSync, since it fills the timestamp that needsSync
        // compares and the type logged below.
        if (!readHeader(doc)) return;

        if (!forceSync && !needsSync(issue)) {
            return;
        }
        logger.info(String.format(Locale.ENGLISH, "Importing %s for issue: %s", type, issue.getIssueId()));

        // Answers are looked up under the source issue but questions are searched under this
        // mapped issue.
        final ILPIssueDef mappedIssueDef = CourseMappingManager.getInstance().mapIssue(getCourseDef(), issue);
        try {
            // All answers are written in one transaction, so a failure in any answer rolls back
            // the whole issue; the exception is logged and rethrown as CheckedException, and
            // saveIssue is then not reached, leaving lastSync unchanged.
            TransactionManager.callInTransaction(PersistenceManager.getInstance().getConnectionSource(),
                    new Callable<Void>() {
                        public Void call() throws Exception {

                            answerCount = 0;
                            List<XmlElement> answerEles = AnswerSync.this.getAnswers(doc, issue);
                            // A null list means the issue's answers group held no answer children;
                            // an empty list simply imports nothing.
                            if (answerEles != null) {
                                for (XmlElement ele : answerEles) {
                                    importAnswer(ele, issue, mappedIssueDef);
                                }
                                logger.debug(String.format(Locale.ENGLISH, "Imported %d answers  of issue: %s / %s into %s / %s", answerCount, issue.getIssueId(), issue.getReference(), mappedIssueDef.getIssueId(), mappedIssueDef.getReference()));
                            }
                            return null;
                        }
                    });
        } catch (Exception ex) {
            String logMsg = ExceptionFormatter.formatWithCauseLines("Could not parse answers of issue " + issue.getIssueId() + ": " + ex.getMessage(), ex);
            logger.error(logMsg, ex);
            throw new CheckedException("Error parsing answers", ex);
        }
        // Runs after the transaction has committed; lastSync moves to now only when updateLastSync
        // is set.
        saveIssue(mappedIssueDef, updateLastSync);
    }

    /**
     * Returns null, writing no answer, when the exercise has no mapping; a source exercise created
     * just before then still stays in the transaction.
     */
    public ILPAnswer importAnswer(XmlElement answerEle, ILPIssueDef issue, ILPIssueDef mappedIssue) throws SchemaException, SQLException, IOException {
        BookRepository br = BookRepository.getInstance();

        // Searched under the unmapped issue, because the exported reference and id belong to the
        // source course.
        ILPExercise srcExericse = findExercise(answerEle, issue);
        if (srcExericse == null) {
            // create it first, before the mapping is done
            srcExericse = new ILPExercise();
            srcExericse.setIssue(issue);
            srcExericse.setExerciseId(answerEle.getTextValue("exerciseId", (String) null));
            srcExericse.setReferenceNormalized(answerEle.getTextValue("exerciseReference", (String) null));
            srcExericse.setGroup(answerEle.getInteger("exerciseGroup", (Integer) null));
            srcExericse.setType(answerEle.getInteger("exerciseType", (Integer) null));

            PersistenceManager.getInstance().getExerciseDao().create(srcExericse);
        }

        // The mapping may return the source exercise itself or an exercise of another course.
        ILPExercise exercise = CourseMappingManager.getInstance().mapExercise(getCourseDef(), srcExericse);
        if (exercise == null) {
            logger.warn("Could not find a mapping for exercise: " + srcExericse);
            return null;
        }

        ILPQuestion question = findQuestion(answerEle, exercise, mappedIssue);
        if (question == null) {
            // find the target question by number instead of reference
            if (!srcExericse.equals(exercise)) {
                ILPQuestion sourceQuestion = findQuestion(answerEle, srcExericse, issue);
                if (sourceQuestion != null) {
                    question = BookRepository.getInstance().findQuestionByNumber(sourceQuestion.getNumber(), exercise);
                }
            }
        }
        // A missing questionNumber gives 0 here.
        if (question == null) {
            question = new ILPQuestion();
            question.setExercise(exercise);
            question.setReferenceNormalized(answerEle.getTextValue("questionReference", (String) null));
            question.setNumber(answerEle.getInteger("questionNumber", 0));

            PersistenceManager.getInstance().getQuestionDao().create(question);
        }

        // Type and number form the lookup key, defaulting to the user type and 0, so two answer
        // elements with the same type and number under one question write to the same row.
        ILPAnswer.AnswerType answerType = ILPAnswer.AnswerType.get(answerEle.getInteger("answerType", ILPAnswer.AnswerType.ANSWER_TYPE_USER.getCode()));
        Integer number = answerEle.getInteger("number", 0);
        ILPAnswer answer = br.findAnswer(answerType, number, (AbstractCoreDataModel) question);
        if (answer == null) {
            answer = new ILPAnswer();
            answer.setQuestion(question);
            answer.setAnswerType(answerType);
            answer.setNumber(number);

            PersistenceManager.getInstance().getAnswerDao().create(answer);
        }

        // During a backup restore this is the restore time, so the entry is treated as modified.
        Date timeStamp = lastUpdateOf(answerEle);
        // True when the local answer has no lastUpdate yet or when isModifiedSince accepts the
        // incoming time; otherwise answer, exercise, question and links keep their stored values.
        if (isAnswerModified(answer, timeStamp)) {
            answer.setReference(answerEle.getTextValue("reference", (String) null));
            answer.setCorrect(answerEle.getBoolean("correct", (Boolean) null));
            answer.setText(answerEle.getTextValue("text", (String) null));
            answer.setFeedbackText(answerEle.getTextValue("feedbackText", (String) null));
            answer.setLastUpdate(timeStamp);
            answer.setScore(answerEle.getFloat("score", (Float) null));
            answer.setEasyness(answerEle.getFloat("easyness", (Float) null));
            answer.setAnswerTimeSecs(answerEle.getFloat("answerTimeSecs", (Float) null));
            answer.setRepetitionInDays(answerEle.getFloat("repetitionInDays", (Float) null));
            answer.setAnswerDeleted(answerEle.getBoolean("deleted", (Boolean) null));

            // Exercise and question state travel on each answer element, so for several modified
            // answers of one exercise the one written last sets these values.
            exercise.setProcessed(answerEle.getBoolean("exerciseProcessed", (Boolean) null));
            exercise.setRating(answerEle.getFloat("exerciseRating", (Float) null));
            exercise.setSubGroupCode(answerEle.getInteger("exerciseSubGroup", 0));
            exercise.setProcessedDate(answerEle.getDate("exerciseProcessedDate", (Date) null));
            exercise.setDueDate(answerEle.getDate("exerciseDueDate", (Date) null));
            exercise.setLastAccess(answerEle.getDate("exerciseLastAccess", (Date) null));
            exercise.setBookmarkColorIndex(answerEle.getInteger("bookmarkColorIndex", (Integer) null));

            question.setAnswered(answerEle.getBoolean("questionAnswered", (Boolean) null));

            // first remove all links
            List<XmlElement> linkEles = getLinks(answerEle);
            // The answer's links collection can be null, as on an answer just created, and is then
            // skipped; otherwise the stored links are removed so that the links end up matching
            // the document.
            if (answer.getLinks() != null) {
                CloseableIterator<ILPLink> iterator = answer.getLinks().closeableIterator();
                try {
                    while (iterator.hasNext()) {
                        answer.removeLinksObject(iterator.next());
                        PersistenceManager.getInstance().getAnswerDao().update(answer);
                    }
                } finally {
                    iterator.close();
                }
            }
            // now add them from scratch
            for (XmlElement linkEle : linkEles) {
                ILPLink link = new ILPLink();
                link.setName(linkEle.getTextValue("name", ""));
                link.setLinkType(ILPLink.LinkType.get(linkEle.getInteger("type", ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL.getCode())));
                link.setUrl(linkEle.getTextValue("url", ""));
                link.setCreationDate(linkEle.getDate("creationDate", (Date) null));
                link.setAnswer(answer);

                PersistenceManager.getInstance().getLinkDao().create(link);
            }
        }

        // These writes run for every answer, modified or not.
        PersistenceManager.getInstance().getAnswerDao().update(answer);
        PersistenceManager.getInstance().getExerciseDao().update(exercise);
        PersistenceManager.getInstance().getQuestionDao().update(question);

        logger.debug(String.format(Locale.ENGLISH, "Updated answer %d for exercise: %s", number, exercise.getExerciseId()));

        question.setAnswers(null);
        exercise.setQuestions(null);
        // Counted only for answers that reached this point.
        answerCount++;
        return answer;
    }

    /**
     * Looks up by exerciseReference first and falls back to exerciseId, both within the exercise
     * group, which defaults to code 0 when absent; returns null when neither matches.
     */
    public ILPExercise findExercise(XmlElement ele, ILPIssueDef issueDef) throws SchemaException {

        BookRepository br = BookRepository.getInstance();
        String reference = ele.getTextValue("exerciseReference", (String) null);
        String exerciseId = ele.getTextValue("exerciseId", (String) null);
        ILPExercise.ExerciseGroup exerciseGroup = ILPExercise.ExerciseGroup.get(ele.getInteger("exerciseGroup", 0));
        ILPExercise exercise = br.findExerciseByReference(reference, issueDef, exerciseGroup);
        return exercise != null ? exercise : br.findExercise(exerciseId, issueDef, exerciseGroup);
    }

    /**
     * Looks up by questionReference first and then by questionNumber only when the element carries
     * one; unlike creation in importAnswer, an absent number is not treated as 0.
     */
    public ILPQuestion findQuestion(XmlElement ele, ILPExercise exercise, ILPIssueDef mappedIssue) throws SchemaException {
        BookRepository br = BookRepository.getInstance();

        ILPQuestion question = br.findQuestionByReference(ele.getTextValue("questionReference", (String) null), exercise);
        if (question == null) {
            Integer number = ele.getInteger("questionNumber", (Integer) null);
            if (number != null) {
                question = br.findQuestionByNumber(number, exercise);
            }
        }

        return question;
    }
}
