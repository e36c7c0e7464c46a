/*
 * Holds a token, an identity ID, an update time and a request ID read from JSON. A null argument
 * is accepted and leaves the strings null and updated at 0.0.
 */
package ch.miretec.ilp.base.license;

public class Session {

    private String token;

    private String identityId;

    private double updated;

    private String requestId;



    public Session() {
        super();
    }

    public Session(org.json.JSONObject jo) {
        this();
        if (jo != null) {
            this.token = jo.optString("Token");
            this.identityId = jo.optString("IdentityId");
            this.updated = jo.optDouble("Updated");
            this.requestId = jo.optString("RequestID");
        }
    }

    public String getToken() {
        return this.token;
    }

    public String getIdentityId() {
        return this.identityId;
    }


}
