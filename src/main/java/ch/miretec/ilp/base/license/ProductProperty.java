/*
 * Holds one key/value product property, with its ID and Modified text, read from a JSON object.
 * Only key and value have getters, and absent text fields become empty strings.
 */
package ch.miretec.ilp.base.license;

public class ProductProperty {

    private double id;

    private String modified;

    private String value;

    private String key;



    public ProductProperty() {
        super();
    }

    public ProductProperty(org.json.JSONObject jo) {
        this();
        this.id = jo.optDouble("ID");
        this.modified = jo.optString("Modified");
        this.value = jo.optString("Value");
        this.key = jo.optString("Key");
    }

    public String getValue() {
        return this.value;
    }

    public String getKey() {
        return this.key;
    }

}
