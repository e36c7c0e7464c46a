/*
 * Prepares the sketchpad image-annotation editor by running JavaScript calls in order. It sets an
 * optional background image, sets up the editor with the current language, and loads the saved
 * sketch or a default colour configuration. The strategy is then marked dirty.
 */
package ch.miretec.ilp.imageannotation;

import ch.miretec.ilp.base.app.AuthSettings;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SketchpadStrategy extends ImageAnnotationStrategy {

  SketchpadStrategy ( ResourceStore store , ImageResource resource , String name , String annotation , ImageAnnotationController controller ) {
    super(store,resource,name,annotation,controller);
  }

  @Override
  public void finishEditor() {
    CGSize webViewSize = webView.getSize();
    String urlString = "";
    float scale = 1.f;
    // Without a resource no background is set, and loadSketch later gets an empty URL and a scale
    // of 1.
    if (resource != null) {
      urlString = getResourceUrl();
      String resourceUrl = urlString.replace("\\", "\\\\");
      scale = SvgAnnotations.computeScale(urlString, webViewSize);
      String cmd = "setBackgroundImage('%s','%s', %f)";
      // Locale.ENGLISH keeps a dot as the decimal separator in %f, e.g. 0.750000, so the script
      // can parse the scale.
      cmd = String.format(Locale.ENGLISH, cmd, label, resourceUrl, scale);
      if (!webView.runScript(cmd)) {
        logger.error("Could not setBackgroundImage: " + cmd);
      }
    }
    //set sketch pad up
    String cmd = "setupEditor('%s', '%s') ;";
    cmd = String.format(Locale.ENGLISH, cmd, label, AuthSettings.getInstance().getLanguage());

    if (!webView.runScript(cmd)) {
      logger.error("Could not setupEditor: " + cmd);
    }
    //load sketch
    String s = "";
    if (SvgAnnotations.hasAnnotation(content)) {
      s = SvgAnnotations.extractAnnotation(content);
    }
    if (StringUtils.isBlank(s)) {
      //set the default config (fix preset) since we do not have any.
      String defaultAppConfig = "{\"colors\":{\"primary\":\"hsla(0, 0%, 0%, 1)\",\"secondary\":\"hsla(0, 0%, 100%, 1)\",\"background\":\"#fbfbfb\"}}";
      s = defaultAppConfig;
    }

    //sanitize incoming data
    String meta = markNewlines(s.replace("'", "\\'") // a safeguard
        .replace("\\\"", "\\\\\"")); // the backslash of \" gets doubled
    String command = "loadSketch('%s', '%s', '%s', %f);";
    command = String.format(Locale.ENGLISH, command, label, meta, urlString.replace("\\", "\\\\"), scale);
    if (!webView.runScript(command)) {
      logger.error("Could not loadSketch: " + command);
    }

    super.setDirty(true);
  }

  /**
   * Replaces the two-character sequence backslash-n, not real line breaks, with the marker.
   */
  private String markNewlines(String s) {
    return s.replace("\\n", "===!newline!===");
  }

  @Override
  public String getName() {
    return "Sketchpad annotation strategy";
  }

  @Override
  public String getMetaTemplate() {
    return "templates/img/imageAnnotationSketchpadEditorMeta.html";
  }

  @Override
  public String getStylesTemplate() {
    return "templates/img/imageAnnotationSketchpadEditorStyles.html";
  }

  @Override
  public String getScriptsTemplate() {
    return "templates/img/imageAnnotationSketchpadEditorScripts.html";
  }

  @Override
  public String getStructureTemplate() {
    return "templates/img/imageAnnotationSketchpadEditorStructureTemplate.html";
  }
}
