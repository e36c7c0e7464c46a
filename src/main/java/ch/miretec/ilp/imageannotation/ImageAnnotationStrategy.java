/*
 * Base for the image annotation editors, plus the factory that picks one. createEditor chooses a
 * subclass from the requested EditorType, the application settings and the shape of the content.
 * The default loadEditor builds an HTML page from a shell template filled with the subclass's
 * meta, script, style and structure templates, then loads it into the web view. getContent reads
 * the page back by label. Subclasses may replace both steps, as the file-based external editor
 * does. resolveTemplate prefers an app-specific variant of each template.
 */
package ch.miretec.ilp.imageannotation;

import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.browser.WebPlayer;
import ch.miretec.ilp.base.app.AppProperties;
import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.TextUtils;

import java.net.URL;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The abstract editor for handling the various types of editing of image annotations.
 */
public abstract class ImageAnnotationStrategy {

    /**
     * Package visible so the subclasses log through it.
     */
    static Logger logger = Logger.getLogger(ImageAnnotationStrategy.class);

    /**
     * Chooses between the two URL forms in getResourceUrl; changed only through setImageResource.
     */
    protected boolean imageResource = false;

    protected ResourceStore webView;

    protected ImageResource resource;

    /**
     * Initial annotation text; subclasses may replace it while building their editor.
     */
    protected String content;

    /**
     * Passed to getPageContent to find the editor component in the page.
     */
    protected String label;

    private boolean dirty;

    protected ImageAnnotationController saveAction;

    ImageAnnotationStrategy(ResourceStore webView, ImageResource resource, String content, String label, ImageAnnotationController saveAction) {
        this.webView = webView;
        this.resource = resource;
        this.content = content;
        this.label = label;
        this.dirty = false;
        this.saveAction = saveAction;
    }

    /**
     * Creates an editor for drawing over image resources.
     *
     * @param webView the embedded web view.
     * @param resource the source resource.
     * @param content the initial content of the image.
     * @param label used as the id of the embedded web component in the web view.
     * @param direct false to open the preview instead of an editor.
     * @param saveAction the controller that stores the result.
     * @param customization the requested editor type; null means the default one.
     * @return an instance of the editor
     */
    public static ImageAnnotationStrategy createEditor(ResourceStore webView,
                                                       ImageResource resource,
                                                       String content,
                                                       String label,
                                                       boolean direct,
                                                       ImageAnnotationController saveAction,
                                                       EditorType customization) {

        // A missing customization is handled exactly like an explicit DEFAULT request.
        if (customization == null) {
            customization = EditorType.IMAGE_ANNOTATION_DIRECT_DEFAULT;
        }

        // Not direct, or a PREVIEW request, gives the preview regardless of settings or content.
        if (!direct || customization.equals(EditorType.IMAGE_ANNOTATION_DIRECT_PREVIEW)) {
            return new PreviewAnnotationStrategy(webView, resource, content, label, saveAction);
        }

        // Sketchpad needs either the sketchpad setting with a DEFAULT request, or an explicit
        // SKETCHPAD request. The content must also be empty or already carry an annotation.
        if (((ApplicationSettings.getInstance().isSketchpadEditor() && customization.equals(EditorType.IMAGE_ANNOTATION_DIRECT_DEFAULT))
                || (customization.equals(EditorType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD)))
                && (SvgAnnotations.hasAnnotation(content) || TextUtils.isEmpty(content))) {

            return new SketchpadStrategy(webView, resource, content, label, saveAction);

        } else if (((!ApplicationSettings.getInstance().isSketchpadEditor() && !customization.equals(EditorType.IMAGE_ANNOTATION_DIRECT_SKETCHPAD))
                || !SvgAnnotations.isPlainSvg(content))
                && !ApplicationSettings.getInstance().isSvgEditor()
                && !ApplicationSettings.getInstance().isExternalAppEditor()
                && !ApplicationSettings.getInstance().isExternalFileEditor()
                && !customization.equals(EditorType.IMAGE_ANNOTATION_DIRECT_SVGEDITOR)) {

            logger.error("Undefined configuration to create imageAnnotationEditor. Returning sketchpad as a default.");
            return new SketchpadStrategy(webView, resource, content, label, saveAction);

        } else if (ApplicationSettings.getInstance().isExternalAppEditor()) {
            return new ExternalEditorStrategy(webView, resource, content, label, saveAction, true);

        } else if (ApplicationSettings.getInstance().isExternalFileEditor()) {
            return new ExternalEditorStrategy(webView, resource, content, label, saveAction, false);
        }

        // Everything left gets the SVG editor, such as an SVG editor setting or an SVGEDITOR
        // request with no external setting.
        return new SvgEditorStrategy(webView, resource, content, label, saveAction);
    }

    public void loadEditor() {
        String html = buildHtml();
        try {
            // Checked exceptions from loadHtmlWithBaseUrl are also caught here and logged; runtime
            // errors reach the caller.
            webView.loadHtmlWithBaseUrl(html, new URL("http://bundle/"));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception malformedURLException) {
            logger.error("Could not load the editor page", malformedURLException);
        }
    }


    public abstract String getName();

    public abstract String getMetaTemplate();

    public abstract String getStylesTemplate();

    public abstract String getScriptsTemplate();

    public abstract String getStructureTemplate();

    public abstract void finishEditor();

    public String getContent() {

        try {
            // Works only when the web view is a WebPlayer. A failed cast, or any other exception,
            // yields an empty string, not null.
            String data = ((WebPlayer) webView).getPageContent(label);
            return data;
        } catch (Exception e){
            logger.debug("Could not cast webView to UIWebViewSearchWeb. Returning empty content.", e);
            return "";
        }
    }

    protected String buildHtml() {

        // Template blocks go into the shell first, so resolveUrl and the language replacement also
        // cover the text they bring in. Each replace changes every occurrence of its placeholder.
        String html = resolveTemplate("templates/img/imageAnnotationStructureTemplate.html");
        html = injectMeta(html);
        html = injectScripts(html);
        html = injectStyles(html);
        html = injectStructure(html);
        html = AppUtils.resolveUrl(html);
        html = injectLanguageCode(html);
        html = removeTitleTag(html);

        return html;
    }

    private String injectMeta(String html) {
        return html.replace("${editorMeta}", resolveTemplate(getMetaTemplate()));
    }

    private String injectScripts(String html) {
        return html.replace("${editorScripts}", resolveTemplate(getScriptsTemplate()));
    }

    private String injectStyles(String html) {
        return html.replace("${editorStyles}", resolveTemplate(getStylesTemplate()));
    }

    private String injectStructure(String html) {
        return html.replace("${editorStructure}", resolveTemplate(getStructureTemplate()));
    }

    private String removeTitleTag(String html) {
        return html.replace("${titleTag}", "");
    }

    protected String getResourceUrl() {
        String resourceUrl = "";
        if (resource != null) {
            if (imageResource) {
                resourceUrl = AppUtils.getHostUrl() + "imageresource/" + resource.getName();
            } else {
                resourceUrl = AppUtils.getHostUrl() + resource.getName();
            }
        }
        return resourceUrl;
    }

    protected String resolveTemplate(String url) {

        // Lookup order: the bundle with the app code prefixed to the file name, then the plain
        // bundle path, then the config path; null if none is found. For templates/img/x.svg and
        // app code abc, templates/img/abc_x.svg is tried first. The result is used as template
        // text by the callers.
        String path = TextUtils.substringUpToLast(url, "/");
        String filename = TextUtils.substringAfterLast(url, "/");

        String found = FileHelper.resolveBundlePath(path + "/" + AppProperties.getInstance().getString("ILPView.app.code") + "_" + filename);

        if (found == null) {
            found = FileHelper.resolveBundlePath(url);
        }

        if (found == null) {
            found = FileHelper.resolveConfigPath(url);
        }

        return found;
    }

    private String injectLanguageCode(String source) {
        return source.replace("${language.code}", AuthSettings.getInstance().getLanguage());
    }

    protected void setDirty(boolean isDirty) {
        this.dirty = isDirty;
    }

    public void setImageResource(boolean imageResource) {
        this.imageResource = imageResource;
    }

    /**
     * Editor kinds a caller can request, each with the string value used to look it up.
     */
    public enum EditorType {
        IMAGE_ANNOTATION_DIRECT_DEFAULT("default"),
        IMAGE_ANNOTATION_DIRECT_PREVIEW("preview"),
        IMAGE_ANNOTATION_DIRECT_SKETCHPAD("sketchpad"),
        IMAGE_ANNOTATION_DIRECT_SVGEDITOR("svgEditor");

        /**
         * Filled once, in the static block below, from every constant's value.
         */
        private static final Map<String, EditorType> typesByValue = new HashMap<>();

        static {
            for (EditorType type : EnumSet.allOf(EditorType.class)) {
                typesByValue.put(type.getValue(), type);
            }
        }

        private String value;

        EditorType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * An unknown or null value falls back to PREVIEW, not DEFAULT.
         */
        public static EditorType fromValue(String value) {
            EditorType editorType = typesByValue.get(value);
            if (editorType == null) {
                editorType = IMAGE_ANNOTATION_DIRECT_PREVIEW;
            }
            return editorType;
        }
    }
}
