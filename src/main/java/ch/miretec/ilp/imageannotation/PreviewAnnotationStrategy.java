/*
 * Shows an image with its stored annotation in a web view. loadEditor fills the structure template
 * with the image URL and with the annotation SVG minus its embedded JSON comment, then loads the
 * page against the application base URL. finishEditor then zooms the view to fit and marks the
 * strategy dirty.
 */
package ch.miretec.ilp.imageannotation;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;

import java.net.URL;
import java.util.Locale;

public class PreviewAnnotationStrategy extends ImageAnnotationStrategy {

    PreviewAnnotationStrategy(ResourceStore browser, ImageResource resource, String content, String annotationReference, ImageAnnotationController controller) {
        super(browser, resource, content, annotationReference, controller);
    }

    @Override
    public void loadEditor() {
        String structureTemplateText = buildHtml();
        String html = structureTemplateText.replace("${image.src}", getResourceUrl());
        // stripAnnotation returns "" for blank content, so an image without a note shows no
        // overlay.
        String data = SvgAnnotations.stripAnnotation(content);
        html = html.replace("${annotation.svg}", data);
        if(html != null) {
            html = AppUtils.resolveUrl(html);
            URL baseUrl = AppUtils.getBaseUrl();
            webView.loadHtmlWithBaseUrl(html, baseUrl);
        }
    }

    @Override
    public void finishEditor() {
        zoomToFit(false);
        super.setDirty(true);

    }

    public void zoomToFit(boolean zoomIn) {
        // handle zoomIn and zoomOut
        CGSize viewport = this.webView.getSize();

        // The fit scale is the smaller of the width and height ratios; e.g. an 800x600 viewport
        // and a 400x400 image give min(2, 1.5) = 1.5.
        float scale = SvgAnnotations.computeFitScale(getResourceUrl(), viewport);
        // Without zoomIn the scale is capped at 1, so that 1.5 becomes 1 and small images are not
        // enlarged.
        if(!zoomIn && scale > 1) {
            scale = 1;
        }
        // Locale.ENGLISH keeps a decimal point in the script, e.g. "zoom(0.500000);".
        String command = String.format(Locale.ENGLISH, "zoom(%f);", scale);
        boolean isSuccess = this.webView.runScript(command);
        if(!isSuccess) {
            logger.warn("Could not set zoomFit: " + command);
        }
    }

    @Override
    public String getName() {
        return "Preview annotation strategy";
    }

    @Override
    public String getMetaTemplate() {
        return "templates/img/imageViewerMeta.html";
    }

    @Override
    public String getStylesTemplate() {
        return "templates/img/imageViewerStyles.html";
    }

    @Override
    public String getScriptsTemplate() {
        return "templates/img/imageViewerScripts.html";
    }

    @Override
    public String getStructureTemplate() {
        return "templates/img/imageViewerStructureTemplate.html";
    }

}
