/*
 * Wraps only the meta object of a response, which must be present as a JSON object.
 */
package ch.miretec.ilp.base.license;

public class MetaHolder {

    private ResponseMeta meta;



    public MetaHolder() {
        super();
    }

    public MetaHolder(org.json.JSONObject jo) {
        this();
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }


}
