/*
 * Reads Code, Redeemed and a nested meta object from one JSON response. The meta key must hold an
 * object, because ResponseMeta dereferences its argument.
 */
package ch.miretec.ilp.base.license;

public class CodeRedemption {

    private String code;

    private String redeemed;

    private ResponseMeta meta;



    public CodeRedemption() {
        super();
    }

    public CodeRedemption(org.json.JSONObject jo) {
        this();
        this.code = jo.optString("Code");
        this.redeemed = jo.optString("Redeemed");
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }


}
