/*
 * Converts stored sketch answers into SVG sized for a given frame. convertSvg dispatches on the
 * content. JSON drawings from the sketch editor are rebuilt as SVG by buildSvgOrFallback, SVG with
 * an embedded annotation has it stripped and is then resized, and other SVG is resized directly.
 * buildSvgOrFallback scales every shape from the original drawing size to the frame, per axis, and
 * hands each shape to a writer chosen by its className. Each writer appends its elements into the
 * shared StringBuffer.
 */
package ch.miretec.ilp.exercise.render;

import ch.miretec.ilp.base.browser.CGSize;
import ch.miretec.ilp.base.text.TextUtils;
import ch.miretec.ilp.imageannotation.SvgAnnotations;

import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SvgConverter extends SvgPreviewRenderer {
    private static Logger logger = Logger.getLogger(SvgConverter.class);


    @Override
    public String convertSvg(String svg, float frameWidth, float frameHeight, float oldOriginalWidth, float originalOldHeight) {
        if (SvgAnnotations.isAnnotationJson(svg)) {
            svg = buildSvgOrFallback(svg, frameWidth, frameHeight, oldOriginalWidth, originalOldHeight);
        } else if (SvgAnnotations.hasAnnotation(svg)) {
            svg = SvgAnnotations.stripAnnotation(svg);
            svg = SvgAnnotations.resizeSvg(svg, frameWidth, frameHeight, oldOriginalWidth, originalOldHeight);
        } else {
            svg = SvgAnnotations.resizeSvg(svg, frameWidth, frameHeight, oldOriginalWidth, originalOldHeight);
        }
        return svg;
    }

    static String buildSvgOrFallback(String jsonString, float frameWidth, float frameHeight, float oldOriginalWidth, float originalOldHeight) {
        StringBuffer sb = new StringBuffer(1000);

        // Independent x and y factors: a 400x300 frame from an 800x600 original gives 0.5 and 0.5,
        // so point (100,50) is written as (50,25); the writers truncate coordinates with int
        // casts.
        CGSize scale = new CGSize(frameWidth/oldOriginalWidth, frameHeight/originalOldHeight);
        // Frame width and height are truncated to whole numbers, e.g. 400.7 is written as 400.
        sb.append(String.format(Locale.ENGLISH, "<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g>", (int)frameWidth, (int)frameHeight ));
        JSONObject model;
        try {
            model = new JSONObject(jsonString);
            JSONArray shapes = model.getJSONArray("shapes");
            for (int i = 0; i < shapes.length(); i++) {
                JSONObject shape = shapes.getJSONObject(i);
                String className = shape.getString("className");
                JSONObject data = shape.getJSONObject("data");
                // The id is XML-escaped once here, and the writers insert it as given.
                String id = StringEscapeUtils.escapeXml10(shape.getString("id"));
                if (className.equals("LinePath")) {
                    appendLinePath(sb, data, id, scale);
                } else if (className.equals("Line")) {
                    appendLine(sb, data, id, scale);
                } else if (className.equals("Text")) {
                    appendText(sb, data, id, scale);
                } else if (className.equals("Image")) {
                    appendImage(sb, data, id, scale);
                } else if (className.equals("Rectangle")) {
                    appendRectangle(sb, data, id, scale);
                } else  {
                    // An unknown shape is skipped so the remaining shapes still convert.
                    logger.warn("Undefined sketchpad element, ignoring: " + className);
                }
            }
        } catch (JSONException e) {
            // On a parse error, shapes already written are kept and the closing tags below are
            // still appended, so the result is always a closed svg element; it is empty if the
            // JSON itself cannot be parsed.
            logger.error("Could not convert Literally Canvas to SVG", e);
        }
        sb.append("</g></svg>");
        return sb.toString();

    }

    /**
     * Writes one path: the first point becomes M and later points become L, e.g. points
     * [[10,20],[30,40]] at scale 1 give d="M10,20 L30,40 ". Stroke width is pointSize unscaled,
     * unlike Line and Rectangle.
     */
    private static void appendLinePath(StringBuffer sb, JSONObject data, String id, CGSize scale) throws JSONException {
        boolean smooth = data.getBoolean("smooth");
        int order = data.getInt("order");
        int pointSize = data.getInt("pointSize");
        int tailSize = data.getInt("tailSize");
        String pointColor = StringEscapeUtils.escapeXml10(data.getString("pointColor"));

        JSONArray points = data.getJSONArray("pointCoordinatePairs");
        boolean first = true;
        for (int j = 0; j < points.length(); j++) {
            JSONArray point = points.getJSONArray(j);
            int x = (int)(point.getInt(0) * scale.width);
            int y = (int)(point.getInt(1) * scale.height);
            if (first) {
                sb.append(String.format(Locale.ENGLISH, "<path "));
                if (smooth) {
                    // Smooth only adds round line caps; the points are still joined by straight
                    // segments.
                    sb.append(String.format(Locale.ENGLISH, " stroke-linecap=\"round\""));
                }
                sb.append(String.format(Locale.ENGLISH, " d=\"M%d,%d ", x, y));
                first = false;
            } else {
                sb.append(String.format(Locale.ENGLISH, "L%d,%d ", x, y));
            }
        }
        sb.append(String.format(Locale.ENGLISH, "\" id=\"%s\"  stroke-width=\"%s\" stroke=\"%s\" fill=\"none\"/>", id, pointSize, pointColor));
    }
    private static void appendLine(StringBuffer sb, JSONObject data, String id, CGSize scale) throws JSONException {
        int x1 = (int)(data.getInt("x1") * scale.width);
        int y1 = (int)(data.getInt("y1") * scale.height);
        int x2 = (int)(data.getInt("x2") * scale.width);
        int y2 = (int)(data.getInt("y2") * scale.height);
        // Stroke width uses the horizontal factor only: 5 at factor 0.5 gives (int)2.5 = 2.
        int strokeWidth = (int)(data.getInt("strokeWidth") * scale.width);
        String color = StringEscapeUtils.escapeXml10(data.getString("color"));
        String capStyle = data.getString("capStyle");
        Object dashObj = data.get("dash");
        JSONArray endCapShapes = data.getJSONArray("endCapShapes");

        sb.append(String.format(Locale.ENGLISH, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" id=\"%s\"  stroke-width=\"%s\" stroke=\"%s\" fill=\"none\"",
                x1, y1, x2, y2, id, strokeWidth, color));
        // A dash pattern is written only for an array with at least two entries; only the first
        // two are used and they are not scaled, so [4,2] gives stroke-dasharray="4,2".
        if (dashObj instanceof JSONArray) {
            JSONArray dash = (JSONArray)dashObj;
            if (dash.length() > 1) {
                int d1 = dash.getInt(0);
                int d2 = dash.getInt(1);
                sb.append(String.format(Locale.ENGLISH, " stroke-dasharray=\"%d,%d\"", d1, d2));
            }
        }
        if (capStyle.equals("round")) {
            sb.append(String.format(Locale.ENGLISH, " stroke-linecap=\"round\""));
        }
        sb.append("/>");

        if (endCapShapes.length() > 1) {
            //                    "endCapShapes": ["none", "arrow"],
            String first = endCapShapes.optString(0);
            String last = endCapShapes.optString(1);
            // Only a second entry of "arrow" adds a head at (x2,y2); the start cap is not drawn.
            // The angle uses the scaled, truncated coordinates, so the head lines up with the
            // drawn line.
            if (last.equals("arrow")) {
                float angle = (float)Math.atan2(y2-y1, x2-x1);
                appendArrowHead(sb, x2, y2, angle, color, strokeWidth, scale);
            }
        }
    }
    private static void appendRectangle(StringBuffer sb, JSONObject data, String id, CGSize scale) throws JSONException {
        int x = (int) (data.getInt("x") * scale.width);
        int y = (int) (data.getInt("y") * scale.height);
        int width = (int) (data.getInt("width") * scale.width);
        int height = (int) (data.getInt("height") * scale.height);
        int strokeWidth = (int) (data.getInt("strokeWidth") * scale.width);
        String strokeColor = data.getString("strokeColor");
        String fillColor = data.getString("fillColor");
        sb.append(String.format(Locale.ENGLISH, "<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" id=\"%s\" style=\"stroke-width:%s;stroke:%s;fill:%s\" />",
                x, y, width, height, id, strokeWidth, StringEscapeUtils.escapeXml10(strokeColor), StringEscapeUtils.escapeXml10(fillColor)));
    }
    /**
     * Draws a filled triangle: two corners half the stroke width on either side of the end point,
     * perpendicular to the line, and a tip one stroke width further along it. For end (100,0),
     * angle 0 and stroke 4 the corners are (100,2) and (100,-2) and the tip is (104,0). The color
     * arrives already escaped.
     */
    private static void appendArrowHead(StringBuffer sb, float endX, float endY, float angle, String color, float strokeWidth, CGSize scale) {
        float segment = strokeWidth;
        float axisWidth = Math.max(segment * 2.2f, 5);
        float axisHeight = segment;

        sb.append(String.format(Locale.ENGLISH, "<path d=\"M%f,%f ", endX + Math.cos(angle + (float) Math.PI / 2) * segment / 2, endY + Math.sin(angle + (float)Math.PI / 2) * segment / 2));
        sb.append(String.format(Locale.ENGLISH, "L%f,%f ", endX + Math.cos(angle) * axisHeight, endY + Math.sin(angle) * axisHeight));
        sb.append(String.format(Locale.ENGLISH, "L%f,%f ", endX + Math.cos(angle - (float)Math.PI/2)*segment/2, endY + Math.sin(angle - (float)Math.PI/2)*segment/2));
        sb.append(String.format(Locale.ENGLISH, "Z\" stroke=\"%s\" stroke-width=\"%f\"/>", color, segment));
    }

    private static void appendText(StringBuffer sb, JSONObject data, String id, CGSize scale) throws JSONException {
        int x = (int)(data.getInt("x") * scale.width);
        int y = (int)(data.getInt("y") * scale.height);
        String text = data.getString("text");
        String color = StringEscapeUtils.escapeXml10(data.getString("color"));
        String font = data.getString("font");
        // Bold and italic are detected by substring. For font "bold 18px Arial" the weight is
        // bold, the style normal, and the family "Arial", taken from the text after "px". A size
        // that cannot be parsed falls back to 10.
        String weight = font.contains("bold") ? "bold" : "normal";
        String style = font.contains("italic") ? "italic" : "normal";
        String fontSizeStr = font.replace("italic", "").replace("bold", "");
        float fontSize = TextUtils.parseFloatOr(fontSizeStr, 10f);
        String fontFamily = TextUtils.trimNull(TextUtils.substringAfter(fontSizeStr,"px"));
        // Stroke is fixed at width 0 and #000, the shape's color becomes the fill, and the text
        // content is XML-escaped.
        sb.append(String.format(Locale.ENGLISH, "<text xml:space=\"preserve\" text-anchor=\"left\" font-family=\"%s\" font-weight=\"%s\"  font-style=\"%s\"  font-size=\"%s\" id=\"%s\" x=\"%s\" y=\"%s\" stroke-width=\"%s\" stroke=\"%s\" fill=\"%s\">%s</text>",
                fontFamily, weight, style, fontSize, id, x, y,  "0", "#000", color, StringEscapeUtils.escapeXml10(text)));
    }

    private static void appendImage(StringBuffer sb, JSONObject data, String id, CGSize scale) throws JSONException {
        // Image shapes are not converted
    }
}
