/*
 * Display settings of one annotation, read from and written to JSON: transparency, pinned state,
 * size, position and an orphaned flag. Numbers use -1 for unset and flags default to false.
 * Serialization writes only values differing from those defaults. Passing that output back to the
 * constructor restores the same state, except that any negative number comes back as -1.
 */
package ch.miretec.ilp.book.mo;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encodes / decodes presentation style preferences. Stores properties transparency, pinned, width and height as well as positions.
 */
public class ILPAnnotationPresentationStyle {

    public static Logger logger = Logger.getLogger(ILPAnnotationPresentationStyle.class);
    /**
     * Fields are package-private, so classes in the same package can change them without the
     * setters.
     */
    boolean transparent;
    boolean pinned;
    int width;
    int height;
    int positionX;
    int positionY;
    boolean orphaned;

    public ILPAnnotationPresentationStyle() {
        // An empty JSON object yields all flags false and every size and position -1.
        this(new JSONObject());
    }

    public ILPAnnotationPresentationStyle(JSONObject json) {

        // The opt methods return the given default when a key is missing or its value cannot be
        // converted.
        this.transparent = json.optBoolean("transparent", false);
        this.pinned = json.optBoolean("pinned", false);
        this.width = json.optInt("width", -1);
        this.height = json.optInt("height", -1);
        this.positionX = json.optInt("positionX", -1);
        this.positionY = json.optInt("positionY", -1);
        this.orphaned = json.optBoolean("orphaned", false);

    }

    /**
     * Only keys present in json overwrite. With width 300 stored, {"pinned":true} leaves width at
     * 300. A present key whose value cannot be converted resets that field to its default.
     */
    public void updateFromJson(JSONObject json) {
        if (json.has("transparent")) {
            this.setTransparent(json.optBoolean("transparent", false));
        }
        if (json.has("pinned")) {
            this.setPinned(json.optBoolean("pinned", false));
        }
        if (json.has("width")) {
            this.setWidth(json.optInt("width", -1));
        }
        if (json.has("height")) {
            this.setHeight(json.optInt("height", -1));
        }
        if (json.has("positionX")) {
            this.setPositionX(json.optInt("positionX", -1));
        }
        if (json.has("positionY")) {
            this.setPositionY(json.optInt("positionY", -1));
        }
        if (json.has("orphaned")) {
            this.setOrphaned(json.optBoolean("orphaned", false));
        }

    }

    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            if (this.isTransparent()) {
                json.put("transparent", true);
            }
            if (this.isPinned()) {
                json.put("pinned", true);
            }
            // A width of 0 is still written, while any negative value is treated as unset and
            // omitted. Example: width 200, height -1 and pinned give {"pinned":true,"width":200}.
            if (this.getWidth() >= 0) {
                json.put("width", this.getWidth());
            }
            if (this.getHeight() >= 0) {
                json.put("height", this.getHeight());
            }
            if (this.getPositionX() >= 0) {
                json.put("positionX", this.getPositionX());
            }
            if (this.getPositionY() >= 0) {
                json.put("positionY", this.getPositionY());
            }
            if (this.isOrphaned()) {
                json.put("orphaned", true);
            }
        } catch (JSONException e) {
            logger.warn("Could not format correct JSON String. Empty string will be returned", e);
            // Returns an empty string instead of partial JSON.
            return "";
        }
        
        return json.toString();
    }

    /**
     * Afterwards getJsonString omits both keys, so a style rebuilt from that output has no size.
     */
    public void resetWidthAndHeight() {
        this.height = -1;
        this.width = -1;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getPositionX() {
        return positionX;
    }

    public void setPositionX(int positionX) {
        this.positionX = positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public void setPositionY(int positionY) {
        this.positionY = positionY;
    }

    public boolean isOrphaned() {
        return orphaned;
    }

    public void setOrphaned(boolean orphaned) {
        this.orphaned = orphaned;
    }

}
