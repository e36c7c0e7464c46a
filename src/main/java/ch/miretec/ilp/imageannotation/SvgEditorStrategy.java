/*
 * Chooses the SVG editor's HTML templates by platform and starts the editor in its web view.
 * finishEditor runs setupEditor, then sets the usage-info text except on the other platform. It
 * then calls loadSvg with the SVG from buildSvgContent and the background image URL, and marks the
 * strategy dirty. buildSvgContent sizes a new drawing from the background image and, on Mac OS,
 * adds invisible rectangles.
 */
package ch.miretec.ilp.imageannotation;

import ch.miretec.ilp.base.app.Localizer;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.text.ImageTools;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Thin wrapper of {@link ImageAnnotationStrategy} for the SVG editor setup.<br>
 * The SVG editor is launched with saved annotations or a background image for annotation.
 *
 * @see SvgAnnotations
 */

public class SvgEditorStrategy extends ImageAnnotationStrategy {

  /**
   * Every template path is fixed once, at class initialisation, from ProgramInfo.isOtherPlatform
   * and the operating system. The other platform takes precedence over Mac OS, and only the main
   * and structure templates have Mac variants.
   */
  private static final String mainTemplate = ProgramInfo.isOtherPlatform() ?
                                             "templates/img/imageAnnotationMethodDrawTemplate.html" :
                                             SystemUtils.IS_OS_MAC ?
                                             "templates/img/imageAnnotationSVGEditMacImagesSetTemplate.html" :
                                             "templates/img/imageAnnotationSVGEditTemplate.html";
  private static final String metaTemplate = ProgramInfo.isOtherPlatform() ?
                                             "templates/img/imageAnnotationMethodDrawMeta.html" :
                                             "templates/img/imageAnnotationSVGEditMeta.html";
  private static final String stylesTemplate = ProgramInfo.isOtherPlatform() ?
                                               "templates/img/imageAnnotationMethodDrawStyles.html" :
                                               "templates/img/imageAnnotationSVGEditStyles.html";
  private static final String scriptsTemplate = ProgramInfo.isOtherPlatform() ?
                                                "templates/img/imageAnnotationMethodDrawScripts.html" :
                                                "templates/img/imageAnnotationSVGEditScripts.html";
  private static final String structureTemplate = ProgramInfo.isOtherPlatform() ?
                                                  "templates/img/imageAnnotationMethodDrawStructureTemplate.html" :
                                                  SystemUtils.IS_OS_MAC ?
                                                  "templates/img/imageAnnotationSVGEditMacStructureTemplate.html" :
                                                  "templates/img/imageAnnotationSVGEditStructureTemplate.html";


  SvgEditorStrategy ( ResourceStore issue , ImageResource resource , String name , String content , ImageAnnotationController controller ) {
    super(issue,resource,name,content,controller);
  }

  @Override
  public String getMetaTemplate() {
    return metaTemplate;
  }

  @Override
  public String getStylesTemplate () {
    return stylesTemplate;
  }

  @Override
  public String getScriptsTemplate () {
    return scriptsTemplate;
  }

  @Override
  public String getStructureTemplate () {
    return structureTemplate;
  }

  @Override
  public void finishEditor() {

    if (!webView.runScript("setupEditor();")) {
      logger.error("Could not setupEditor: " + "setupEditor();");
    }

    if (!ProgramInfo.isOtherPlatform()) {
      // Single quotes in the localized text are escaped so it fits inside the quoted script
      // argument.
      String cmd = String.format("setUsageInfoDialogText('%s');", TextUtils.escapeSingleQuote(
          Localizer.getCommon().get("message.dialog.svgeditor.usage.info")));
      if (!webView.runScript(cmd)) {
        logger.error("Could not setUsageInfoDialogText(): " + cmd);
      }
    }

    String urlString = getResourceUrl();
    // Backslashes are doubled so paths that contain them survive the single-quoted script string.
    String resourceUrl = urlString.replace("\\", "\\\\");
    String s = buildSvgContent();
    // Single quotes in the SVG become double quotes before flattening, so the markup cannot end
    // the single-quoted loadSvg argument early.
    String content = TextUtils.flattenQuotes(s.replace("'", "\""));
    String command = "loadSvg ('%s', '%s', '%s') ;";

    // Locale.ENGLISH is passed, though only %s placeholders are used here.
    command = String.format(Locale.ENGLISH, command, label, content, resourceUrl);
    if (!webView.runScript(command)) {
      logger.error("Could not loadSvg: " + command);
    }

    super.setDirty(true);

  }

  /**
   * Returns the SVG to load. The size comes from the background image and defaults to 800 by 600
   * when there is no URL or no size. A blank annotation yields an empty one-layer SVG of that
   * size. A stored annotation is passed through stripAnnotation, and any other non-blank content
   * is returned unchanged.
   */
  private String buildSvgContent() {
    String annotation = content;
    String urlString = getResourceUrl();
    CGSize s = null;
    if (!TextUtils.isEmpty(urlString)) {
      s = ImageTools.loadImageSize(urlString);
    }
    float widthPx = 800;
    float heightPx = 600;
    if (s != null) {
      widthPx = s.width;
      heightPx = s.height;
    }
    if (StringUtils.isBlank(annotation)) {
      // For an 800 by 600 image, the rectangles are 1200 high and 10 wide, placed at x -800 and x
      // 1600 with y -300, and fully transparent.
      if (SystemUtils.IS_OS_MAC) {
        // on Mac OS X the svg data gets two invisible rectangles
        annotation = String.format("<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title><rect id=\"svg_2\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/><rect id=\"svg_1\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/></g></svg>",
            (int) widthPx,
            (int) heightPx,
            ((int) heightPx) * 2,
            (-1) * ((int) widthPx),
            ((int) heightPx) * 2,
            ((int) widthPx) * 2);
      }
      else {
        annotation = String.format("<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g><title>Layer 1</title></g></svg>",
            (int) widthPx,
            (int) heightPx);
      }
    }
    else if (SvgAnnotations.hasAnnotation(annotation)) {
      annotation = SvgAnnotations.stripAnnotation(annotation);

      // String.replace inserts the rectangles before every </svg>. For an 800 by 600 image they
      // are 3000 high at x -800 and x 3200, larger than those in a new drawing.
      if (SystemUtils.IS_OS_MAC) {
        //insert the two rectangles
        annotation = annotation.replace("</svg>", String.format("<rect id=\"svg_2\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/><rect id=\"svg_1\" height=\"%d\" width=\"10\" x=\"%d\" y=\"-300\" opacity=\"0\" stroke-width=\"5\" fill=\"#FF0000\"/></svg>",
            (int) heightPx * 5,
            (-1) * (int) widthPx,
            (int) heightPx * 5,
            (int) widthPx * 4));
      }
    }
    return annotation;
  }

  @Override
  public String getName() {
    return "SVG editor annotation strategy";
  }

}
