/*
 * Reads one keyed property together with the response's meta object, and exposes only the meta and
 * the value. The meta key must hold an object, because ResponseMeta dereferences its argument.
 */
package ch.miretec.ilp.base.license;

public class MetaProperty {

    private double id;

    private ResponseMeta meta;

    private String modified;

    private String value;

    private String key;



    public MetaProperty() {
        super();
    }

    public MetaProperty(org.json.JSONObject jo) {
        this();
        this.id = jo.optDouble("ID");
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
        this.modified = jo.optString("Modified");
        this.value = jo.optString("Value");
        this.key = jo.optString("Key");
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    public String getValue() {
        return this.value;
    }


}
