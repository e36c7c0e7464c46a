/*
 * Maps a token endpoint reply with snake_case fields, such as access_token and expires_in, plus a
 * meta object into fields. Getters cover the meta, the id token, the access token and the expiry.
 */
package ch.miretec.ilp.base.license;

public class TokenResponse {

    private String tokenType;

    private String scope;

    private String refreshToken;

    private ResponseMeta meta;

    private String idToken;

    private String accessToken;

    private double expiresIn;



    public TokenResponse() {
        super();
    }

    public TokenResponse(org.json.JSONObject jo) {
        this();
        this.tokenType = jo.optString("token_type");
        this.scope = jo.optString("scope");
        this.refreshToken = jo.optString("refresh_token");
        // The meta key must hold an object, because ResponseMeta dereferences its argument.
        this.meta = new ResponseMeta(jo.optJSONObject("meta"));
        this.idToken = jo.optString("id_token");
        this.accessToken = jo.optString("access_token");
        // expires_in is NaN when absent, so an expiry computed from it is NaN too.
        this.expiresIn = jo.optDouble("expires_in");
    }

    public ResponseMeta getMeta() {
        return this.meta;
    }

    public String getIdToken() {
        return this.idToken;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public double getExpiresIn() {
        return this.expiresIn;
    }


}
