/*
 * Helpers for SVG annotation documents, which keep their shape data as JSON inside a comment "<!--
 * lc=... lc -->" placed before "</svg>". One group of methods reads, strips and re-adds that
 * embedded JSON. Another edits the root svg's width, height and viewBox, either with regular
 * expressions or through an XmlDocument. Others compute fit scales from an image's size, take
 * image paths out of access paths, and merge two annotated SVGs by moving layer children and
 * appending JSON shape arrays. The methods that parse XML or JSON log a failure and return their
 * input or base unchanged.
 */
package ch.miretec.ilp.imageannotation;

import ch.miretec.ilp.base.app.AppUtils;
import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.text.ImageTools;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.base.xml.XmlDocument;
import ch.miretec.ilp.base.xml.XmlAttribute;
import ch.miretec.ilp.base.xml.XmlElement;
import ch.miretec.ilp.base.xml.XmlException;
import ch.miretec.ilp.base.xml.XmlText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SvgAnnotations {
    private static Logger logger = Logger.getLogger(SvgAnnotations.class);
    /**
     * Plain means the text starts with "<svg", or with that exact XML declaration and a newline
     * before "<svg", and carries no non-empty embedded annotation; null gives false.
     */
    public static boolean isPlainSvg(String svg) {
        boolean plain = false;
        if(svg==null) return plain;
        boolean beginsWithSvg = svg.startsWith("<svg") || svg.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<svg");
        boolean notContainsImageAnnotation = extractAnnotation(svg).length()<1;
        if(beginsWithSvg && notContainsImageAnnotation) plain = true;
        return plain;
    }

    public static boolean isAnnotationJson(String input) {
        // input must not be null; e.g. " {\"shapes\":[]} " is accepted after trimming, while a
        // JSON object without a "shapes" key is not.
        String json = input.trim();
        return json.startsWith("{") && json.endsWith("}") && json.contains("\"shapes\":");
    }

    public static boolean hasAnnotation(String svg) {
        String annotation = extractAnnotation(svg);
        // An empty svg counts as annotated. A null svg yields false.
        return svg != null && (annotation != null && annotation.length() > 0 || svg.equals(""));
    }

    public static String extractAnnotation(String svg) {
        return TextUtils.substringBetween(svg, "<!-- lc=", "lc -->");
    }

    /**
     * Rebuilds the marker around the extracted text and removes it; addAnnotation writes "<!--
     * lc=J lc -->", extraction yields "J " with its trailing space, so the rebuilt marker matches
     * exactly.
     */
    public static String stripAnnotation(String svg) {
        // Blank or null input gives "" and is not searched.
        if(StringUtils.isBlank(svg)) {
            return "";
        }
        String annotation = extractAnnotation(svg);
        String toRemove = new StringBuilder()
                .append("<!-- lc=")
                .append(annotation)
                .append("lc -->")
                .toString();
        return svg.replace(toRemove, "");
    }

    private static String addAnnotation(String svg, String json) {
        String toAdd = new StringBuilder()
                .append("<!-- lc=")
                .append(json)
                .append(" ")
                .append("lc -->")
                .toString();
        // Any earlier marker is removed first so that only the new JSON remains; the marker is
        // then inserted before each "</svg>" occurrence.
        String cleanSvg = SvgAnnotations.stripAnnotation(svg);
        return cleanSvg.replace("</svg>", toAdd + "</svg>");
    }

    /**
     * Text-node strings that contain an apostrophe are collected from the parsed root. Each one is
     * then replaced throughout the raw SVG text by its TextUtils.htmlEscapeQuote form, so the same
     * text elsewhere in the string changes too, and the rest of the input's formatting is kept. If
     * parsing fails, the input comes back unchanged.
     */
    static String encodeApostrophes(String svg) {
        try {
            XmlDocument doc = new XmlDocument(svg);
            List<String> textNodes = new ArrayList<String>();
            XmlElement root = doc.getRoot();
            for (XmlText textNode : root.getTextNodes()) {
                String content = textNode.getText();
                if(content.indexOf("'")>=0) {
                    textNodes.add(content);
                }
            }
            for (String textNode : textNodes) {
                svg = svg.replace(textNode, TextUtils.htmlEscapeQuote(textNode));
            }
        } catch (Exception e) {
            logger.warn("Could not get GDataXMLDocument of given svg or other exception.", e);
        }
        return svg;
    }


    /**
     * All attributes of descendants are edited in the DOM and the root is serialized again. The
     * output formatting can therefore differ from the input. On failure the input is returned
     * unchanged.
     */
    static String replaceApostrophes(String svg, String replacement) {
        try {
            XmlDocument doc = new XmlDocument(svg);
            XmlElement root = doc.getRoot();

            List<XmlAttribute> attributes = collectAttributes(root);
            for (XmlAttribute attribute : attributes) {
                String content = attribute.getText();
                if(content.indexOf("'")>=0) {
                    // E.g. a value "a'b" with replacement "_" becomes "a_b".
                    String replaced = content.replace("'", replacement);
                    attribute.setValue(replaced);
                }
            }
            svg = root.toXmlString();
        } catch (Exception e) {
            logger.warn("Could not get GDataXMLDocument of given svg or other exception.", e);
        }
        return svg;
    }

    private static List<XmlAttribute> collectAttributes(XmlElement root) {
        List<XmlAttribute> results = new ArrayList<XmlAttribute>();
        return collectAttributesRecursive(root, results);
    }

    /**
     * Depth-first, into one shared list. The root's own attributes are never added, only those
     * of its descendants.
     */
    private static List<XmlAttribute> collectAttributesRecursive(
            XmlElement node, List<XmlAttribute> results) {
        for(XmlElement child : node.getChildren()) {
            results.addAll(child.getAttributes());
            results = collectAttributesRecursive(child, results);
        }
        return results;
    }

    /**
     * Takes the smaller of the two ratios with a 10 % margin, and never returns more than 1. E.g.
     * an 800x600 viewer and a 1000x1000 image give min(0.8, 0.6) * 0.9 = 0.54, while a 400x300
     * image gives 1.8, which is capped to 1. A blank URL gives 1, and an exception leaves the
     * value reached so far.
     */
    static float computeScale(String url, CGSize viewerSize) {
        final float marginMultiplier = 0.9f; // prevent svg from covering the whole viewport
        float scale = 1;
        try {
            if(StringUtils.isNotBlank(url)) {
                CGSize size = ImageTools.loadImageSize(url);
                float scaleWidth = viewerSize.width / size.width;
                float scaleHeight = viewerSize.height / size.height;
                if(scaleWidth < scaleHeight) {
                    scale = marginMultiplier * scaleWidth;
                } else {
                    scale = marginMultiplier * scaleHeight;
                }
            } else {
                scale = 1;
            }
            if(scale > 1) {
                scale = 1;
            }
        } catch (Exception e) {
            logger.warn(String.format("Could get scale of image with url: %s. Reason: %s", url, e));
        }
        return scale;
    }

    /**
     * Unlike computeScale there is no margin, no cap at 1 and no catch, so any exception from
     * loading the image size reaches the caller.
     */
    static float computeFitScale(String url, CGSize viewportSize) {
        CGSize size = ImageTools.loadImageSize(url);
        float scaleWidth = viewportSize.width / size.width;
        float scaleHeight = viewportSize.height / size.height;
        float scale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;
        return scale;
    }

    private static String setViewBox(String input, float x, float y) {
        // Group 1 holds the svg start tag up to the viewBox opening quote, and group 2 holds the
        // closing quote; only attributes made of word characters, "=", ":", quotes, "/", "." and
        // whitespace may precede viewBox.
        Pattern pattern = Pattern.compile("(<svg [\\w\\d=:'\"/\\.\\s]*viewBox=[\"|'])[\\d\\. ]+([\"|'])");
        Matcher matcher = pattern.matcher(input);
        String result = null;
        // When a viewBox exists, its numbers are replaced by "0 0 x y" in Java float form, such as
        // "0 0 400.0 300.0".
        boolean isSvgWithoutViewBox = !matcher.find();
        if(isSvgWithoutViewBox) {
            // Without a viewBox, one is inserted after the first "<svg ". The width read back by
            // getSvgSize, which falls back to 800x600, then gives a scale for the first "<g>";
            // e.g. x 400 over width 800 puts scale(0.500000) on it.
            input = input.replaceFirst("<svg ", String.format(Locale.ENGLISH, "<svg viewBox=\"0 0 %f %f\" ", x, y));
            CGSize size = getSvgSize(input);
            float scale = x / size.width;
            result = input.replaceFirst("<g>",
                    String.format(Locale.ENGLISH, "<g transform=\"scale(%f)\">", scale));
        } else {
            // set viewBox
            result = input.replaceFirst("(<svg [\\w\\d=:'\"/\\.\\s]*viewBox=[\"|'])[\\d\\. ]+([\"|'])",
                    matcher.group(1)
                    + "0 0 " + x + " " + y
                    + matcher.group(2));
        }
        return result;
    }

    private static int[] parseViewBoxValues(String attr) {
        // Anything but exactly four space-separated parts returns all zeros; e.g. "0 0 400 300"
        // gives [0, 0, 400, 300], while "0,0,400,300" is one part and gives [0, 0, 0, 0]. Each
        // part goes through TextUtils.parseIntOrZero.
        int[] values = new int[4];
        String[] v = attr.split(" ");
        if(v.length != 4) {
            return values;
        }
        for(int i=0;i<v.length;i++) {
            values[i] = TextUtils.parseIntOrZero(v[i]);
        }
        return values;
    }

    /**
     * Only numeric width and height values on the svg start tag are replaced, and the height
     * search runs on the result of the width step. A value with a unit such as "100px" does not
     * match, and missing attributes are not added.
     */
    private static String setSizeAttributes(String input, float x, float y) {
        String result = input;
        // width
        Pattern pattern = Pattern.compile("(<svg [\\w\\d=:#\\-'\"/\\.\\s]*width=[\"|'])[\\d\\.]+([\"|'])");
        Matcher matcher = pattern.matcher(input);
        boolean hasWidth = matcher.find();
        if(hasWidth) {
            result = result.replaceFirst("(<svg [\\w\\d=:#\\-'\"/\\.\\s]*width=[\"|'])[\\d\\.]+([\"|'])",
                    matcher.group(1) + x + matcher.group(2));
        }

        // height
        pattern = Pattern.compile("(<svg [\\w\\d=:#\\-'\"/\\.\\s]*height=[\"|'])[\\d\\.]+([\"|'])");
        matcher = pattern.matcher(result);
        boolean hasHeight = matcher.find();
        if(hasHeight) {
            result = result.replaceFirst("(<svg [\\w\\d=:#\\-'\"/\\.\\s]*height=[\"|'])[\\d\\.]+([\"|'])",
                    matcher.group(1) + y + matcher.group(2));
        }

        return result;
    }

    public static CGSize getSvgSize(String svg) {
        if(StringUtils.isEmpty(svg)) {
            // Empty input, or a width or height not found as a plain number on the svg start tag,
            // gives 800x600.
            return new CGSize(800, 600);
        }
        Pattern pattern = Pattern.compile("<svg [\\w\\d=:#\\-'\"/\\.\\s]*width=[\"|']([\\d\\.]+)[\"|']");
        Matcher matcher = pattern.matcher(svg);
        boolean hasWidth = matcher.find();
        CGSize size;
        if(hasWidth) {
            float width = Float.parseFloat(matcher.group(1));
            pattern = Pattern.compile("<svg [\\w\\d=:#\\-'\"/\\.\\s]*height=[\"|']([\\d\\.]+)[\"|']");
            matcher = pattern.matcher(svg);
            boolean hasHeight = matcher.find();
            if(hasHeight) {
                float height = Float.parseFloat(matcher.group(1));
                size = new CGSize(width, height);
            } else {
                logger.warn("Could not get svgSize");
                size = new CGSize(800, 600);
            }
        } else {
            logger.warn("Could not get svgSize");
            size = new CGSize(800, 600);
        }
        return size;
    }

    /**
     * Adds viewBox "0 0 width height" only when both integer width and height are present and no
     * viewBox exists; e.g. width 400 and height 300 give "0 0 400 300". Missing sizes read as -1.
     * A parsed document is always serialized again, so formatting may change; unparsable input
     * comes back unchanged.
     */
    static String addViewBoxFromSize(String svg) {
        XmlDocument doc = null;
        try {
            doc = new XmlDocument(svg);
        } catch (XmlException e) {
            logger.warn("Could not parse svg.");
        }
        if(doc != null) {
            XmlElement root = doc.getRoot();
            int width = root.getIntegerAttribute("width", -1);
            int height = root.getIntegerAttribute("height", -1);
            String viewBox = root.getAttributeValue("viewBox", "");
            if((width >= 0 && height >= 0) && TextUtils.isEmpty(viewBox)) {
                String value = String.format("0 0 %d %d", width, height);
                XmlAttribute viewBoxAttribute = new XmlAttribute("viewBox", value);
                root.addAttribute(viewBoxAttribute);
            }
            svg = root.toXmlString();
        }

        return svg;
    }

    /**
     * Width and height are taken from the third and fourth viewBox values, e.g. "0 0 400 300"
     * gives 400 and 300. A malformed viewBox gives 0.
     */
    static String addSizeFromViewBox(String svg) {
        XmlDocument doc = null;
        try {
            doc = new XmlDocument(svg);
        } catch (XmlException e) {
            logger.warn("Could not parse svg.");
        }
        if(doc != null) {
            XmlElement root = doc.getRoot();
            int width = root.getIntegerAttribute("width", -1);
            int height = root.getIntegerAttribute("height", -1);
            String viewBox = root.getAttributeValue("viewBox", "");
            // Runs when either size is missing, and then adds both width and height from the
            // viewBox.
            if((width < 0 || height < 0) && !TextUtils.isEmpty(viewBox)) {
                int[] bounds = parseViewBoxValues(viewBox);
                int absWidth = bounds[2];
                int absHeight = bounds[3];
                XmlAttribute widthAttribute = new XmlAttribute("width", "" + absWidth);
                XmlAttribute heightAttribute = new XmlAttribute("height", "" + absHeight);
                root.addAttribute(widthAttribute);
                root.addAttribute(heightAttribute);
            }
            svg = root.toXmlString();
        }

        return svg;
    }

    /**
     * set viewBox and correct size
     */
    public static String resizeSvg(String svgContent, float targetWidth, float targetHeight, float viewBoxWidth, float viewBoxHeight) {
        // setViewBox runs first because, for an svg without a viewBox, it reads the original width
        // through getSvgSize; setSizeAttributes then overwrites width and height.
        return setSizeAttributes(setViewBox(svgContent, viewBoxWidth, viewBoxHeight), targetWidth, targetHeight);
    }

    public static String normalizeImagePath(String imagePath) {
        // localhost in url
        return imagePath.trim()
                .replaceAll("^http[s]*://localhost(:\\d+/|/)", "")
                .replaceAll("imageresource/", "")
                .replaceAll("userData://", "")
                .replace("\\", "/")
                ;
    }

    public static String getImagePath(String accessPath) {
        // Takes the text between "imagePath=" and "&"; e.g. "imagePath=img/a.png&x=1" gives
        // "img/a.png". A blank result is logged and returned as "".
        String imagePath = TextUtils.substringBetween(accessPath, "imagePath=", "&");
        if(TextUtils.isBlankString(imagePath)) {
            logger.warn("No image path in given accessPath: " + accessPath +". Returning empty string.");
            return "";
        }
        return imagePath;
    }

    public static String getImageUrl(String accessPath) {
        String imagePath = getImagePath(accessPath);
        // An access path without an image path yields only the host URL.
        return AppUtils.getHostUrl() + imagePath;
    }

    public static String mergeAnnotations(String svgBase, String svgToMergeIn) {
        try {
            XmlDocument baseDoc = new XmlDocument(svgBase);
            XmlDocument mergeDoc = new XmlDocument(svgToMergeIn);
            XmlElement baseRoot = baseDoc.getRoot();
            XmlElement mergeRoot = mergeDoc.getRoot();
            // Both roots need child elements; the first child of the base root is the layer that
            // receives all merged content.
            if(baseRoot.hasChildren() && mergeRoot.hasChildren()) {
                XmlElement baseLayer = baseRoot.getChildren().get(0);
                for (XmlElement mergeLayer : mergeRoot.getChildren()) {
                    // Each layer of the second svg loses the elements selected by "title" and its
                    // direct marker rects, and its remaining children are then moved into the base
                    // layer.
                    XmlElement layer = removeChildrenByTitle(mergeLayer, "title");
                    layer = removeMarkerRects(layer);
                    baseLayer.addChildren(layer.getChildren());
                }
                return baseRoot.toXmlString();
            } else {
                logger.warn("Merge image annotations failed. No children nodes found. Return svgBase string.");
                return svgBase;
            }


        } catch(Exception e ) {
            logger.error(String.format(Locale.ENGLISH, "Exception when trying to merge two svg. Returning svgBase. svgBase: %s; svgToMergeIn: %s",
                    svgBase, svgToMergeIn), e);
            return svgBase;
        }
    }

    private static XmlElement removeChildrenByTitle(XmlElement container, String titleQuery) {
        List<XmlElement> titles = container.selectElements(titleQuery);
        for (XmlElement title : titles) {
            title.release();
        }
        return container;
    }

    private static XmlElement removeMarkerRects(XmlElement container) {
        // Only direct children are checked, so rects nested deeper stay.
        for (XmlElement child : container.getChildren()) {
            if(isMarkerRect(child)) {
                child.release();
            }
        }
        return container;
    }

    private static boolean isMarkerRect(XmlElement child) {
        // All five attributes must be present with exactly these values, since each default (0,
        // "", -1, 0) fails its own test.
        return child.getName().equalsIgnoreCase("rect")
                && child.getIntegerAttribute("stroke-width", 0)==5
                && child.getAttributeValue("fill", "").equalsIgnoreCase("#FF0000")
                && child.getFloatAttribute("opacity", -1f) == 0
                && child.getIntegerAttribute("y", 0)==-300;
    }

    public static String mergeAnnotationJson(String svgJsonBase, String svgJsonToMergeIn) {
        // If either input lacks an embedded annotation, the base is returned unchanged.
        if(!hasAnnotation(svgJsonBase) || !hasAnnotation(svgJsonToMergeIn)) {
            return svgJsonBase;
        }
        String base = SvgAnnotations.stripAnnotation(svgJsonBase);
        String merge = SvgAnnotations.stripAnnotation(svgJsonToMergeIn);
        // mergeAnnotations catches its own errors and then returns the stripped base, so this step
        // cannot abort the merge.
        String svgMerged = mergeAnnotations(base, merge);
        try {
            String jsonBaseData = SvgAnnotations.extractAnnotation(svgJsonBase);
            String jsonMergeInData = SvgAnnotations.extractAnnotation(svgJsonToMergeIn);
            org.json.JSONObject baseJson = new org.json.JSONObject(jsonBaseData);
            org.json.JSONObject mergeJson = new org.json.JSONObject(jsonMergeInData);
            org.json.JSONArray baseShapes = baseJson.getJSONArray("shapes");
            org.json.JSONArray mergeShapes = mergeJson.getJSONArray("shapes");
            // Shapes of the second input are appended after the base ones; e.g. base [A] and merge
            // [B, C] give [A, B, C]. The merged JSON is then embedded into the merged svg.
            for (int i = 0; i < mergeShapes.length(); i++) {
                baseShapes.put(mergeShapes.get(i));
            }
            String svgJsonMerged = addAnnotation(svgMerged, baseJson.toString());
            return svgJsonMerged;
        } catch(Exception e ) {
            logger.error(String.format(Locale.ENGLISH, "Could not merge image annotation svgJson. Returning svgJsonBase. svgJsonBase: %s; svgJsonToMergeIn: %s",
                    svgJsonBase, svgJsonToMergeIn), e);
            return svgJsonBase;
        }
    }
}
