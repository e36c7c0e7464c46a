/*
 * Renders drawing exercises as static previews, scaling each question's SVG answer to the web view
 * width and laying it over its background image. Each preview gets a toolbar with editor, view,
 * picture, print and reset links. renderExercise chooses the SVG and the image by answer mode, and
 * buildPreview sizes and wraps the result with help from buildSvgOrFallback and convertSvg.
 * Per-question placeholders are resolved in the shared buffer before the next question is
 * appended. The answer block is replaced by a solved or unsolved label taken from the exercise's
 * processed flag.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.AppContext;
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
import ch.miretec.ilp.book.mo.ILPQuestion;
import ch.miretec.ilp.imageannotation.SvgAnnotations;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SvgPreviewRenderer extends ExerciseRenderer {
    private static Logger log;

    static {
        SvgPreviewRenderer.log = Logger.getLogger(SvgPreviewRenderer.class);
    }

    @Override
    public void renderExercise(final ILPExercise exercise, final ExerciseAnswerMode answerMode) throws SchemaException {
        this.answerMode = answerMode;
        final BookRepository repo = BookRepository.getInstance();
        final StringBuffer buf = new StringBuffer(400);
        if (exercise.getText() != null && exercise.getText().length() > 0) {
            String text = String.format(Locale.ENGLISH, "<div class='exerciseText'>%s</div>", exercise.getText());
            buf.append(text);
        }
        for (final ILPQuestion question : exercise.getQuestions()) {
            String icon = "";
            String svg = "";
            ILPAnswer userAnswer = null;
            // The user answer is looked up in every mode but its SVG is used only outside solution
            // mode, so the solution view starts from an empty SVG. Its links are still appended
            // below.
            final ILPAnswer solution = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_USER, (AbstractCoreDataModel) question);
            if (solution != null) {
                userAnswer = solution;
            }
            ILPAnswer correctAnswer = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_CORRECT, (AbstractCoreDataModel) question);
            ILPAnswer tpl = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, (AbstractCoreDataModel) question);
            if (answerMode != ExerciseAnswerMode.EXERCISE_ANSWER_SOLUTION && userAnswer != null && userAnswer.getText() != null) {
                svg = userAnswer.getText();
            }
            // Outside user mode the background comes from the correct answer's src. It falls back
            // to the template answer when that yields nothing and becomes empty when neither has
            // one.
            if (correctAnswer != null && answerMode != ExerciseRenderer.ExerciseAnswerMode.EXERCISE_ANSWER_USER) {
                icon = TextUtils.substringBetween(correctAnswer.getText(), "src=\"", "\"");
            }
            if ((icon == null || icon.length() == 0) && tpl != null) {
                icon = TextUtils.substringBetween(tpl.getText(), "src=\"", "\"");
            }
            icon = ((icon == null) ? "" : icon);
            if (question.getText() != null) {
                String text = String.format(Locale.ENGLISH, "<div class='questionText'>%s</div>", question.getText());
                buf.append(text);
            }
            buf.append("<div class='toolbar noAnnotationInside'>");
            this.appendFullscreenEditorLink(buf);
            // The fullscreen view link appears only when there is an image to view.
            if (icon.length() > 0) {
                this.appendFullscreenViewLink(buf);
            }
            // Buttons for picking and taking a picture are left out in quiz mode.
            if (!session.isQuizMode()) {
                session.appendPickPictureButton(buf);
                session.appendTakePictureButton(buf);
            }
            this.appendPrintLink(buf);
            buf.append("<div class='right'>");
            this.appendResetQuestionLink(buf);
            buf.append("</div>");
            buf.append("</div>");
            if (userAnswer != null && userAnswer.hasLinks()) {
                session.appendLinks(userAnswer.getLinks(), buf);
            }
            svg = this.buildPreview(svg, icon);
            // The mode code goes into the CSS class, and the reference is a placeholder resolved
            // below together with the rest of the buffer.
            String text = String.format(Locale.ENGLISH, "<div class='noAnnotationInside fullscreenDrawing mode%d' data-question-reference='%s' alt='%s'>%s</div>&nbsp;&nbsp;", this.answerMode.getCode(), "${question.reference}", Localizer.getCommon().get("label.fullscreen.edit"), svg);
            buf.append(text);
            // Resolving over the whole buffer on each iteration touches only this question's
            // placeholders, since earlier ones are already replaced. Deferring it would give every
            // question the last reference and image.
            String mobileHtml = buf.toString().replace("${question.reference}", question.getReference());
            String hiddenCss = "";
            // Without an image, any ${mode.css} placeholder becomes display:none and hides its
            // element.
            if (StringUtils.isBlank(icon)) {
                hiddenCss = "display:none;";
            }
            mobileHtml = mobileHtml.replace("${mode.css}", hiddenCss).replace("${exercise.image.url}", icon);
            buf.setLength(0);
            buf.append(mobileHtml);
        }
        this.renderPage(exercise, "exerciseSVGTemplate.html", buf, answerMode);
    }

    /**
     * Does nothing on exercise change; all preview markup is produced by renderExercise.
     */
    @Override
    public void onExerciseChanged(final ILPExercise exercise) throws ILPException {
    }

    private String buildPreview(String svg, final String icon) {
        float w = 1024.0f;
        // Width defaults to 1024 and is otherwise the web view width less 40, so 840 gives 800.
        if (this.webView != null && this.webView.getSize() != null) {
            w = this.webView.getSize().width - 40.0f;
        }
        // The SVG's own size is the fallback native size. A loadable image size overrides it, and
        // load failures are only logged.
        CGSize size = SvgAnnotations.getSvgSize(svg);
        float iw = size.width;
        float ih = size.height;
        if (icon.length() > 0) {
            try {
                CGSize imageSize = ImageTools.loadImageSize(icon);
                if (imageSize != null) {
                    iw = imageSize.width;
                    ih = imageSize.height;
                } else {
                    SvgPreviewRenderer.log.warn(String.format(Locale.ENGLISH, "Could not get image size with url: %s. Might be an invalid grafic format.", icon));
                }
            } catch (Exception ex) {
                SvgPreviewRenderer.log.warn(String.format(Locale.ENGLISH, "Could not get scaled image size with url: %s. Reason: %s", icon, ex.getMessage()));
            }
        }
        // Height keeps the native aspect ratio, so a 1600 by 1200 image at width 800 gives
        // 1200*800/1600 = 600.
        final float h = ih * w / iw;
        svg = this.buildSvgOrFallback(svg, w, h, iw, ih);
        // The background URL is left as the ${exercise.image.url} placeholder for renderExercise
        // to fill, and %.0f rounds the size to whole pixels.
        String template = "<div class='svgPreview' style='background: url(%s) no-repeat; background-size: %.0fpx %.0fpx;'>%s</div>";
        svg = String.format(Locale.ENGLISH, template, "${exercise.image.url}", w, h, svg);
        return svg;
    }

    private String buildSvgOrFallback(final String svg, final float w, final float h, final float iw, final float ih) {
        // A null or empty SVG yields an empty single-layer SVG at the preview size. Locale.ENGLISH
        // keeps a dot as the decimal separator in the %f values.
        if (svg == null || svg.length() == 0) {
            String defaultSvg = "<svg width=\"%f\" height=\"%f\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title></g></svg>";
            defaultSvg = String.format(Locale.ENGLISH, defaultSvg, w, h);
            return defaultSvg;
        }
        return this.convertSvg(svg, w, h, iw, ih);
    }

    public String convertSvg(String svg, final float w, final float h, final float iw, final float ih) {
        // JSON annotations are converted and show the sketchpad preview message. Other annotations
        // are stripped before resizing, and unannotated SVG is resized directly from iw by ih to w
        // by h.
        if (SvgAnnotations.hasAnnotation(svg)) {
            if (SvgAnnotations.isAnnotationJson(svg)) {
                svg = SvgConverter.buildSvgOrFallback(svg, w, h, iw, ih);
                AppContext.getInstance().getMenu().showMessage("message.exercise.sketchpad.preview.svg", new Object[0]);
            } else {
                svg = SvgAnnotations.stripAnnotation(svg);
                svg = SvgAnnotations.resizeSvg(svg, w, h, iw, ih);
            }
        } else {
            svg = SvgAnnotations.resizeSvg(svg, w, h, iw, ih);
        }
        return svg;
    }

    @Override
    protected void appendQuestionAnswers(final ILPExercise exercise, final StringBuffer buf) {
        // Instead of listing answers, the block shows a localized solved or unsolved label chosen
        // by exercise.isProcessed().
        buf.append("<div class='answerBlock'>");
        String text = exercise.isProcessed() ? Localizer.getCommon().get("label.exercisesFilter.solved.solved") : Localizer.getCommon().get("label.exercisesFilter.solved.unsolved");
        buf.append(text);
        buf.append("</div>");
    }
}
