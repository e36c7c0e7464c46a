/*
 * Drives an in-page SVG editor for drawing over an exercise's background image. onAnswerChanged
 * resets the per-answer lists and derives the drawing size from the question's template image and
 * the web view. It then prepares the SVG to edit and loads the platform-specific editor page.
 * onExerciseChanged must follow it: it reads the lists filled there and calls editor scripts that
 * set up the editor and load each SVG with its question reference and image URL. renderExercise
 * only records the answer mode.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.exceptions.ILPException;
import ch.miretec.ilp.base.text.ImageTools;
import ch.miretec.ilp.base.text.ProgramInfo;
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

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class SvgEditorRenderer extends ExerciseRenderer {
    private static Logger log = Logger.getLogger(SvgEditorRenderer.class);
    /**
     * The three lists are parallel, so entry n of each belongs to the same answer. They stay null
     * until onAnswerChanged first runs.
     */
    private List<String> answerReferences;
    private List<String> answerTexts;
    private List<String> imageUrls;
    private String templatePath;

    public SvgEditorRenderer() {
        // Picks the method-draw template on the platform ProgramInfo reports as other, an
        // images-set editor variant on macOS, and the standard editor elsewhere.
        this.templatePath = ProgramInfo.isOtherPlatform() ? "templates/img/imageAnnotationMethodDrawTemplate.html" : (SystemUtils.IS_OS_MAC ? "svgedit/ilp-svg-editor-images-set.html" : "svgedit/ilp-svg-editor.html");
    }

    @Override
    public void onAnswerChanged(ILPAnswer info) throws SchemaException {
        CGSize full;
        BookRepository repo = BookRepository.getInstance();
        // 800 by 600 is used for both the canvas and the native image size when no template image
        // size can be loaded.
        float w = 800.0f;
        float h = 600.0f;
        float iw = 800.0f;
        float ih = 600.0f;
        StringBuffer buf = new StringBuffer(400);
        // The lists are recreated before the null check, so a null answer leaves them empty and
        // onExerciseChanged then loads nothing.
        this.answerReferences = new ArrayList<String>(3);
        this.answerTexts = new ArrayList<String>(3);
        this.imageUrls = new ArrayList<String>(3);
        if (info == null) {
            return;
        }
        ILPAnswer tpl = repo.findFirstAnswer(ILPAnswer.AnswerType.ANSWER_TYPE_TEMPLATE, (AbstractCoreDataModel) info.getQuestion());
        String icon = null;
        if (tpl != null) {
            // The image URL is the first src attribute value in the template answer's HTML. With
            // no template, an empty string is resolved instead.
            icon = TextUtils.substringBetween(tpl.getText(), "src=\"", "\"");
        }
        icon = AppUtils.resolveUrl(icon == null ? "" : icon);
        this.imageUrls.add(icon);
        // When the image size is known, the canvas is the image scaled uniformly into the web view
        // and then fitted within it. iw and ih keep the native image size for conversion.
        CGSize imgSize = ImageTools.loadImageSize(icon);
        if (imgSize != null) {
            iw = imgSize.width;
            ih = imgSize.height;
            full = this.webView.getSize();
            CGSize win = ImageTools.scaleUniform(imgSize, full);
            win = ImageTools.fitWithin(win, full);
            w = win.width;
            h = win.height;
        }
        String svg = info.getText();
        // A blank answer gets an empty single-layer SVG of canvas size. For example, at 800 by 600
        // the macOS variant adds two transparent rectangles 1200 high at x -800 and x 1600.
        if (StringUtils.isBlank(svg)) {
            // on macOS two invisible rectangles are placed outside the visible area
            svg = (!SystemUtils.IS_OS_MAC ? String.format("<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title></g></svg>", (int) w, (int) h) : String.format("<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title><rect id=\"svg_2\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/><rect id=\"svg_1\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/></g></svg>", (int) w, (int) h, 2 * (int) h, -1 * (int) w, 2 * (int) h, 2 * (int) w));
        }
        // JSON annotation data is checked first and converted to SVG, and the sketchpad preview
        // message is shown. On failure a warning is logged and the raw text is kept.
        if (SvgAnnotations.isAnnotationJson(svg)) {
            try {
                svg = SvgConverter.buildSvgOrFallback(svg, w, h, iw, ih);
                AppContext.getInstance().getMenu().showMessage("message.exercise.sketchpad.preview.svg", new Object[0]);
            } catch (Exception ex) {
                SvgEditorRenderer.log.warn(String.format("Could get convert sketchpad answer to svg. Reason: %s", ex), ex);
            }
        } else if (SvgAnnotations.hasAnnotation(svg)) {
            try {
                svg = SvgAnnotations.stripAnnotation(svg);
                if (SystemUtils.IS_OS_MAC) {
                    svg = svg.replace("</svg>", String.format("<rect id=\"svg_2\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/><rect id=\"svg_1\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/></svg>", 5 * (int) h, -1 * (int) w, 5 * (int) h, 4 * (int) w));
                }
            } catch (Exception ex) {
                SvgEditorRenderer.log.warn(String.format("Could not edit answer-svg with Json comment. Reason: %s", ex), ex);
            }
        }
        final String mobileHtml = buf.toString().replace("${question.reference}", info.getQuestion().getReference()).replace("${answer.text}", svg).replace("${exercise.image.url}", icon);
        buf.setLength(0);
        buf.append(mobileHtml);
        this.answerReferences.add(info.getQuestion().getReference());
        // Quotes are flattened before storing because onExerciseChanged embeds the text in a
        // single-quoted script argument.
        svg = TextUtils.flattenQuotes(svg);
        this.answerTexts.add(svg);
        // The editor page is looked up in the config resources by templatePath, and its URLs are
        // resolved before loading.
        String html = AppContext.getInstance().getResourceHelper().lookupValue(this.templatePath, "ch.miretec.ilp.config");
        html = AppUtils.resolveUrl(html.replace("${text}", buf));
        try {
            // The fixed base URL lets relative resources in the page resolve. The URL constructor
            // forces handling of MalformedURLException, which is only logged.
            this.webView.loadHtmlWithBaseUrl(html, new URL("http://bundle/"));
        } catch (MalformedURLException ex) {
            SvgEditorRenderer.log.error("Malformed url");
        }
    }

    @Override
    public void onExerciseChanged(ILPExercise exercise) throws ILPException {
        // Order matters for each entry: setupEditor runs first, then the usage text (except on the
        // other platform), then loadSvg. A failed script is logged and the next one still runs.
        for (int n = 0; n < this.answerReferences.size(); ++n) {
            // All three arguments are escaped for ECMAScript because they are inserted into
            // single-quoted string literals.
            final String question = StringEscapeUtils.escapeEcmaScript(this.answerReferences.get(n));
            final String svg = StringEscapeUtils.escapeEcmaScript(TextUtils.flattenQuotes(this.answerTexts.get(n)));
            final String url = StringEscapeUtils.escapeEcmaScript(this.imageUrls.get(n));
            String js = "setupEditor();";
            if (!this.webView.runScript(js)) {
                SvgEditorRenderer.log.error("Could not setupEditor: " + js);
            }
            if (!ProgramInfo.isOtherPlatform()) {
                String usageInfo = Localizer.getCommon().get("message.dialog.svgeditor.usage.info");
                // Single quotes are escaped because the text sits inside a single-quoted script
                // argument.
                usageInfo = TextUtils.escapeSingleQuote(usageInfo);
                js = String.format("setUsageInfoDialogText('%s');", usageInfo);
                if (!this.webView.runScript(js)) {
                    SvgEditorRenderer.log.error("Could not setUsageInfoDialogText(): " + js);
                }
            }
            js = String.format(Locale.ENGLISH, "loadSvg ('%s', '%s', '%s') ;", question, svg, url);
            if (!this.webView.runScript(js)) {
                SvgEditorRenderer.log.error("Could not loadSvg: " + js);
            }
        }
    }

    @Override
    public void renderExercise(final ILPExercise exercise, final ExerciseAnswerMode answerMode) throws SchemaException {
        // Only the mode is recorded; the editor page itself is built by onAnswerChanged.
        this.answerMode = answerMode;
    }
}
