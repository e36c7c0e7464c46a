/*
 * Lets the user edit an annotation as an SVG file in a program outside the application. loadEditor
 * calls writeFiles, which builds the SVG text and writes it to a per-answer temp folder. If there
 * is an image resource, the SVG gets a background that references a converted copy of the image.
 * The SVG is then opened in the configured editor, the system's default application or its folder.
 * When the user takes the result over, the controller's saveContent runs; in AnswerSaveAction that
 * reads the text back through getContent. getContent rereads the file, strips the background again
 * and normalizes the SVG. svgFile and convertedFile are set only by writeFiles, so getContent
 * depends on it having run first.
 */
package ch.miretec.ilp.imageannotation;

import ch.miretec.ilp.settings.ApplicationSettings;
import ch.miretec.ilp.base.browser.ImageResource;
import ch.miretec.ilp.base.browser.ResourceStore;
import ch.miretec.ilp.base.app.AppContext;
import ch.miretec.ilp.base.text.ErrorLog;
import ch.miretec.ilp.base.text.FileHelper;
import ch.miretec.ilp.base.text.ImageTools;
import ch.miretec.ilp.base.text.NumberParser;
import ch.miretec.ilp.base.text.ProgramInfo;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class ExternalEditorStrategy extends ImageAnnotationStrategy {

    /**
     * Set by writeFiles and read back by getContent. It may be swapped for a file with a random
     * name when the first write fails.
     */
    private File svgFile;
    /**
     * Copy of the resource image in its normalized extension. Its absolute path is written into
     * the SVG, so it must be set before applyBackgroundImage runs.
     */
    private File convertedFile;
    /**
     * True opens the SVG file itself; false opens only the folder that holds it.
     */
    private boolean openExternally;

    ExternalEditorStrategy(ResourceStore browser, ImageResource resource, String content, String label, ImageAnnotationController saveAction, boolean openExternally) {
        super(browser, resource, content, label, saveAction);
        this.openExternally = openExternally;
    }

    @Override
    public void loadEditor() {
        // The files must exist before the user is asked, because the choice is made after editing
        // outside.
        writeFiles();

        AppContext.getInstance().getMenu().showMessage("message.openExternally", new Object[0]);

        int i = AppContext.getInstance().getMenu().askSelection("title.svg.external.editor", "label.svg.external.editor",
                new String[]{"label.svg.external.editor.takover", "label.svg.external.editor.abort"});

        // Only the first option takes over the edit; any other choice leaves the answer unchanged.
        if(i == 0) {
            saveAction.saveContent();
        }
    }

    public void writeFiles() {

        // Non-alphanumeric characters of the controller's file name become underscores, giving
        // each answer its own subfolder under tmp/svg.
        String folder = TextUtils.replaceNonAlnum(saveAction.buildFileName(), "_");
        String imageExtension = null;
        if (resource != null) {
            imageExtension = NumberParser.extractExtension(resource.getName());
            imageExtension = NumberParser.normalizeExtension(imageExtension);
        }

        svgFile = new File(ProgramInfo.getTmpDir() + "/svg/" + folder + "/annotation.svg");
        convertedFile = new File(ProgramInfo.getTmpDir() + "/svg/" + folder + "/annotation." + imageExtension);

        // Runs after both paths are set, because the background branch embeds convertedFile's path
        // in the content.
        if (resource != null) {
            applyBackgroundImage();
        } else {
            applyDefaultTemplate();
        }

        try {
            try {
                FileUtils.writeStringToFile(svgFile, content, "UTF8");
            } catch (Exception e) {
                logger.warn("Could not write to svg file. Might be open by another process." + e);

                // The retry uses a random file name in the same folder; svgFile now points to it,
                // so getContent reads the new file.
                int random = RandomUtils.nextInt();
                svgFile = new File(ProgramInfo.getTmpDir() + "/svg/" + folder + "/annotation" + random + ".svg");

                logger.info("Writing svg to random file: " + svgFile);

                FileUtils.writeStringToFile(svgFile, content, "UTF8");
            }

            if(resource != null) {
                File tempFile = null;
                try {
                    // The image bytes are staged in a temp file because conversion works on paths.
                    // The temp file is deleted in finally whether conversion works or not. A
                    // failed conversion is only logged and the editor still opens.
                    tempFile = File.createTempFile("image", ".tmp");
                    FileHelper.writeBytes(tempFile, resource.getBytes());

                    ImageTools.convertImage(tempFile.getAbsolutePath(), convertedFile.getAbsolutePath(), imageExtension);

                } catch (Exception e){
                    logger.error("Could not convert image to " + imageExtension, e);
                } finally {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
            }

            openInEditor();

        } catch (IOException e) {

            // Only the retry write can get here, since the first write's failures are caught
            // above. The message lists both paths for the user.
            String message = String.format(Locale.ENGLISH, "(%s | %s)", svgFile, convertedFile);

            AppContext.getInstance().getMenu().showMessage("message.image.annotation.fileError", new Object[]{message});
            logger.warn("Could not write svg file: " + svgFile + " or " + convertedFile, e);
        }
    }

    private void applyDefaultTemplate() {
        // Existing content is kept as it is. Only blank content gets the default template, with no
        // background and an 800 by 600 canvas.
        if(TextUtils.isBlankString(content)){
            this.content = resolveTemplate("templates/img/imageAnnotationExternalSVGTemplate.svg");
            this.content = this.content.replace("${backgroundTemplate}", "");
            this.content = this.content.replace("${width}", "800");
            this.content = this.content.replace("${height}", "600");
        }
    }

    private void applyBackgroundImage() {

        try {
            String backgroundTemplate = resolveTemplate("templates/img/imageAnnotationExternalSVGBackgroundImageTemplate.svg");

            // Existing content gets the background template inserted right after its first opening
            // svg tag. Blank content gets the full template with the background filled in.
            if(StringUtils.isNotBlank(content)){
                // The lazy match stops at the first closing bracket, capturing only the opening
                // tag; if no svg tag is found, no background is added.
                String svgTag = TextUtils.regexGroup1(content, "(<svg[^>]*?>)");
                if(svgTag != null){
                    content = TextUtils.replaceFirstOccurrence(svgTag, svgTag + "\n" + backgroundTemplate, content);
                }

            } else {
                this.content = resolveTemplate("templates/img/imageAnnotationExternalSVGTemplate.svg");
                this.content = this.content.replace("${backgroundTemplate}", backgroundTemplate);
            }

            // Sizes are truncated to int, so 640.7 by 480.2 becomes 640 and 480. The id is the
            // marker that getContent looks for to strip the background again.
            this.content = this.content.replace("${width}", String.valueOf((int) resource.getSize().width));
            this.content = this.content.replace("${height}", String.valueOf((int) resource.getSize().height));
            this.content = this.content.replace("${path}", convertedFile.getAbsolutePath());
            this.content = this.content.replace("${id}", "bg_image_57123");

        } catch (Exception e) {
            logger.error("Could not set svg with background image.", e);
        }
    }

    private void openInEditor() {
        // On systems other than Windows and macOS, the files are written but nothing is opened.
        if (SystemUtils.IS_OS_WINDOWS || SystemUtils.IS_OS_MAC) {

            // A configured draw editor path takes precedence; without one, the SVG file is handed
            // to the resource helper.
            if(openExternally) {
                if (ApplicationSettings.getInstance().hasDrawEditorPath()) {
                    openWithInkscape();
                } else {
                    AppContext.getInstance().getResourceHelper().loadFile(svgFile);
                }
            } else {
                AppContext.getInstance().getResourceHelper().loadFile(svgFile.getParentFile());
            }
        }
    }


    private void openWithInkscape() {

        String file = ApplicationSettings.getInstance().getDrawEditorPath();
        // The command is the configured path and the SVG path joined by one space; a launch
        // failure is only logged.
        String combined = file + " " + svgFile;

        try {
            Runtime.getRuntime().exec(combined);
            logger.info("Open svg: " + svgFile.getName() + " with configured inkscape path: " + ApplicationSettings.getInstance().getDrawEditorPath());
        } catch (IOException e) {
            logger.error("Could not open svg: " + svgFile + ", with inkscape path: " + file);
        }
    }

    @Override
    public String getContent() {
        try {
            // Reads the file as it was left by the external editor, so edits saved there are
            // picked up here.
            String data = FileHelper.readFileText(svgFile);

            XmlDocument document = null;
            try {
                document = new XmlDocument(data);
            } catch (XmlException e) {
                logger.warn("Could not parse svg at:" + svgFile.getAbsolutePath());
            }
            String xml = null;
            if (document != null) {
                XmlElement root = document.getRoot();
                // Removes the background again. A top-level g whose id contains the marker, or
                // that holds an image with such an id, has release called on it, and the root is
                // serialized anew. A match through an image only breaks the image loop, so later
                // groups are still checked and a later match overwrites xml.
                List<XmlElement> elements = root.selectElements("g");
                if(elements != null) {
                    for (XmlElement element : elements) {
                        String id = element.getAttribute("id").getValue();
                        if(id != null && id.contains("bg_image_57123")){
                            element.release();
                            xml = root.toXmlString();
                            break;
                        } else {
                            List<XmlElement> images = element.selectElements("image");
                            if(images != null){
                                for(XmlElement image : images){
                                    String imageId = image.getAttribute("id").getValue();
                                    if(imageId != null && imageId.contains("bg_image_57123")){
                                        element.release();
                                        xml = root.toXmlString();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // unparseable svg content is not returned
                data = null;
            }

            // If no background group was found, the raw file text is used unchanged.
            if (xml != null) {
                data = xml;
            }

            // Size and viewBox are each filled from the other, then apostrophes are replaced and
            // encoded, in this order.
            data = SvgAnnotations.addSizeFromViewBox(data);

            data = SvgAnnotations.addViewBoxFromSize(data);

            data = SvgAnnotations.replaceApostrophes(data, "");

            data = SvgAnnotations.encodeApostrophes(data);

            return data;
        } catch (IOException e) {
            ErrorLog.logException("Could not retrieve the content of the svg file: " + svgFile, e);
            AppContext.getInstance().getMenu().showWarning("message.read.file.error", svgFile);
            return null;
        }
    }

    @Override
    public String getName() {
        return "External editor annotation strategy";
    }

    @Override
    public String getMetaTemplate() {
        return "templates/img/imageAnnotationExternalEmpty.html";
    }

    @Override
    public String getStylesTemplate() {
        return "templates/img/imageAnnotationExternalStyles.html";
    }

    @Override
    public String getScriptsTemplate() {
        return "templates/img/imageAnnotationExternalScripts.html";
    }

    @Override
    public String getStructureTemplate() {
        return "templates/img/imageAnnotationExternalStructureTemplate.html";
    }

    @Override
    public void finishEditor() {
    }

}
