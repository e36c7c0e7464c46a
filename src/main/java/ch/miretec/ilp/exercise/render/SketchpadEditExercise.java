/*
 * Shows a sketch editor for one answer in the web view, then feeds that answer's drawing into it.
 * onAnswerChanged resets three parallel lists (question reference, answer text, background image
 * URL), loads the HTML editor template and records the answer. onExerciseChanged then walks those
 * lists and runs setBackgroundImage, setupEditor and loadSketch in the page for each entry.
 * Answers that are already plain SVG get a localized message page instead and leave the lists
 * empty, so no scripts run for them. renderExercise only stores the answer mode.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.ImageTools;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.book.dao.BookRepository;
import ch.miretec.ilp.book.dao.SchemaException;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.imageannotation.SvgAnnotations;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SketchpadEditExercise extends ExerciseRenderer {
    private static Logger logger = Logger.getLogger(SketchpadEditExercise.class);

    private static String editTemplateName = "exerciseSketchpadEditAnswerTemplate.html";
    /**
     * Parallel lists read at the same index by onExerciseChanged; they stay null until
     * onAnswerChanged has run once.
     */
    private List<String> references;
    private List<String> texts;
    private List<String> imageUrls;


    @Override
    public void onAnswerChanged(ILPAnswer answer) throws SchemaException {
        BookRepository repo = BookRepository.getInstance();
        StringBuffer template = new StringBuffer(400);

        // Fresh lists on each call, so only the latest answer is kept; with a null answer they
        // stay empty and onExerciseChanged runs no scripts.
        references = new ArrayList<>(3);
        texts = new ArrayList<>(3);
        imageUrls = new ArrayList<>(3);

        if (answer == null)
            return;


        ILPAnswer imageAnswer = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, (AbstractCoreDataModel) answer.getQuestion());
        String answerText = answer.getText() != null ? answer.getText() : "";
        if (SvgAnnotations.isPlainSvg(answerText)) {
            String msg = Localizer.getCommon().get("message.exercise.svg.not.compatible");
            String html = String.format("<?xml version='1.0' encoding='utf-8'?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta content=\"http://www.w3.org/1999/xhtml; charset=utf-8\" http-equiv=\"Content-Type\"/></head><body><p style='text-align:center;font-family:Helvetica;font-size:2em;margin:5em;'>%s</p></body></html>", msg);
            webView.loadHtmlWithBaseUrl(html, null);
            return;
        }

        // The background image comes from the src attribute of the question's template answer;
        // without a template answer or a src attribute it is the empty string, which
        // calculateImageScale treats as scale 1.
        String imageSrc = imageAnswer != null ? TextUtils.substringBetween(imageAnswer.getText(), "src=\"", "\"") : "";
        imageSrc = imageSrc != null ? imageSrc : "";

        String imageUrl = AppUtils.resolveUrl(imageSrc);
        imageUrls.add(imageUrl);

        template = new StringBuffer(template.toString().replace("${question.reference}", answer.getQuestion().getReference())
                .replace("${answer.text}", answerText)
                .replace("${exercise.image.url}", imageUrl));


        template = new StringBuffer(template.append(""));
        references.add(answer.getQuestion().getReference());
        String txt = TextUtils.flattenQuotes(answerText);
        texts.add(txt);
        String templateWithScripts = localizeUrls(editTemplateName)
                .replace("${text}", template);

        String html = AppUtils.resolveUrl(templateWithScripts);
        ILPExercise exercise = answer.getQuestion().getExercise();
        html = this.replaceLanguageCode(html, exercise);

        try {
            webView.loadHtmlWithBaseUrl(html, new URL("http://bundle/"));
        } catch (MalformedURLException e) {
            logger.error("Malformed url");
        }

    }

    /**
     * Sets up background image, editor and sketch for each collected answer.
     *
     * @param exercise the exercise
     * @throws ILPException
     */
    @Override
    public void onExerciseChanged(ILPExercise exercise) throws ILPException {
        super.onExerciseChanged(exercise);

        String language = AuthSettings.getInstance().getLanguage();
        // Relies on onAnswerChanged having filled the lists first; before that, references is
        // null.
        for (int i = 0; i < references.size(); i++) {
            String reference = references.get(i);
            String text = texts.get(i);
            String imageUrl = imageUrls.get(i);
            float scale = calculateImageScale(imageUrl, webView.getSize());
            String scriptReference = escapeJsString(reference);
            String scriptImageUrl = escapeJsString(imageUrl);
            // Locale.ENGLISH keeps a decimal point in %f whatever the user's locale, e.g. scale
            // 1.1625 is written as 1.162500, which the page script reads as a number.
            String call = String.format(Locale.ENGLISH, "setBackgroundImage('%s','%s', %f)", scriptReference, scriptImageUrl, scale);
            if (!webView.runScript(call)) {
                logger.error("Could not setBackgroundImage: " + call);
            }

            call = String.format(Locale.ENGLISH, "setupEditor ('%s', '%s') ;", scriptReference, escapeJsString(language));
            if (!webView.runScript(call)) {
                logger.error("Could not setupEditor: " + call);
            }
            String editorSVG = text;
            // For an answer carrying an annotation, only the extracted annotation is given to the
            // editor.
            if (SvgAnnotations.hasAnnotation(text)) {
                editorSVG = SvgAnnotations.extractAnnotation(text);
            }
            if (StringUtils.isBlank(editorSVG)) {
                // A blank drawing becomes a minimal sketch with black primary, white secondary and
                // white background colors.
                editorSVG = "{\"colors\":{\"primary\":\"hsla(0, 0%, 0%, 1)\",\"secondary\":\"hsla(0, 0%, 100%, 1)\",\"background\":\"#FFF\"}}";
            }

            // The marker goes in before escaping so existing backslash-n pairs are not turned into
            // an escaped backslash followed by n; real newline characters are escaped to \n
            // afterwards by escapeJsString.
            String encodedText = markNewlines(editorSVG);
            encodedText = escapeJsString(encodedText);

            call = String.format(Locale.ENGLISH, "loadSketch('%s', '%s', '%s', %f);", scriptReference, encodedText, scriptImageUrl, scale);
            if (!webView.runScript(call)) {
                logger.error("Could not loadSketch: " + call);
            }
        }
    }



    /**
     * Escapes for a single-quoted JavaScript string literal: backslash, both quote kinds, CR, LF
     * and U+2028/U+2029, which would otherwise end the literal. For example it's becomes it\'s.
     * Null passes through unchanged.
     */
    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private String markNewlines(String encodedText) {
        return encodedText.replace("\\n", "===!newline!===");
    }

    /**
     * Fits the image to 93% of the view width: a view 1000 wide and an image 800 wide give
     * 1000/800*0.93 = 1.1625. A blank URL, or any exception while reading the image size, keeps
     * 1.0.
     */
    private float calculateImageScale(String imageUrl, CGSize actualSize) {
        float scale = 1.0f;
        try {
            if (StringUtils.isNotBlank(imageUrl)) {
                CGSize imageSize = ImageTools.loadImageSize(imageUrl);
                scale = actualSize.width / imageSize.width * .93f;
            }
        } catch (Exception e) {
            logger.warn(String.format("Could get scale of image with url: %s. Reason: %s", imageUrl, e));
        }
        return scale;
    }

    @Override
    public void renderExercise(ILPExercise exercise, ExerciseAnswerMode answerMode) throws SchemaException {
        this.answerMode = answerMode;
    }

}
